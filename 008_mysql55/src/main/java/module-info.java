/**
 * Declares the plugin module, which provides MySQL55Plugin as both a Plugin and a WebPlugin
 * service, supplies a resource bundle provider and uses java.sql.Driver services.
 */
module db.mysql55 {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;
    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.mysql55.web;

    // Lets FXMLLoader inject the private @FXML fields by reflection.
    opens com.evdero.plugin.mysql55.component to javafx.fxml;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.mysql55.MySQL55Plugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.mysql55.MySQL55Plugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.mysql55.i18n.MySQL55BundleProvider;
}
