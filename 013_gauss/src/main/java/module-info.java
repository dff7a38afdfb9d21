/**
 * Declares the plugin module: it reads the application, common and web modules and JavaFX, exports
 * the web package, opens the component package to FXML injection, and registers GaussPlugin as
 * both a Plugin and a WebPlugin, plus a bundle provider.
 */
@SuppressWarnings("requires-transitive-automatic")
module db.gauss {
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

    exports com.evdero.plugin.gauss.web;
    opens com.evdero.plugin.gauss.component to javafx.fxml, javafx.base;

    uses java.sql.Driver;
    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.gauss.GaussPlugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.gauss.GaussPlugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.gauss.i18n.GaussBundleProvider;
}
