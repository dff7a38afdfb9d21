/**
 * Declares the Hive plugin module and its dependencies, and registers HivePlugin as both a general
 * plugin and a web plugin, along with a resource bundle provider.
 */
module db.hive {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;

    requires com.fasterxml.jackson.databind;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    requires javafx.controls;
    requires javafx.fxml;

    exports com.evdero.plugin.hive.web;

    // Opened so that FXMLLoader can inject the view's private @FXML fields.
    opens com.evdero.plugin.hive.component to javafx.fxml, javafx.base;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.hive.HivePlugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.hive.HivePlugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.hive.i18n.HiveBundleProvider;
}
