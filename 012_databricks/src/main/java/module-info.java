/**
 * Declares the plugin module, registering DatabricksPlugin as both a Plugin and a WebPlugin
 * service, along with a resource bundle provider.
 */
module db.databricks {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;
    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.databricks.web;
    // Opened to javafx.fxml so that FXMLLoader can inject private @FXML fields such as
    // taExplainText.
    opens com.evdero.plugin.databricks.component to javafx.fxml;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin with
            com.evdero.plugin.databricks.DatabricksPlugin;
    provides com.evdero.web.base.WebPlugin with
            com.evdero.plugin.databricks.DatabricksPlugin;
    provides java.util.spi.ResourceBundleProvider with
            com.evdero.plugin.databricks.i18n.DatabricksBundleProvider;
}
