/**
 * Declares the DB2 plugin module, which depends on the host modules, JavaFX and the SQL parser and
 * exposes only the web package.
 */
module db.db2 {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;
    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.db2.web;

    // Lets the FXML loader inject the private @FXML fields of the views.
    opens com.evdero.plugin.db2.component to javafx.fxml;

    uses java.sql.Driver;

    // Db2Plugin is registered under both services, so the service loader can find it as either
    // one.
    provides com.evdero.common.plugin.Plugin
            with com.evdero.plugin.db2.Db2Plugin;
    provides com.evdero.web.base.WebPlugin
            with com.evdero.plugin.db2.Db2Plugin;
    provides java.util.spi.ResourceBundleProvider
            with com.evdero.plugin.db2.i18n.Db2BundleProvider;
}
