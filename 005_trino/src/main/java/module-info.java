/**
 * Module descriptor for the Trino plugin. It registers TrinoPlugin as both a Plugin and a
 * WebPlugin service, provides a resource bundle and uses java.sql.Driver services.
 */
module db.trino {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;

    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.trino.web;

    exports com.evdero.plugin.trino.component;
    // Opened so that FXMLLoader can inject the @FXML fields and call initialize() by reflection.
    opens com.evdero.plugin.trino.component to javafx.fxml, javafx.base;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.trino.TrinoPlugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.trino.TrinoPlugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.trino.i18n.TrinoBundleProvider;
}
