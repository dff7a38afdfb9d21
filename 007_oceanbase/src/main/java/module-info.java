/**
 * Declares the OceanBase plugin module. It exports only the web package and opens the component
 * package to JavaFX for FXML field injection. It registers OceanbasePlugin as a Plugin and a
 * WebPlugin service, and a bundle provider for translations.
 */
module db.oceanbase {
    // Required modules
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

    // Exports
    exports com.evdero.plugin.oceanbase.web;

    // Opens (for FXML and reflection)
    opens com.evdero.plugin.oceanbase.component to javafx.fxml, javafx.base;

    // Services
    uses java.sql.Driver;
    // The same class is listed under two service interfaces, so a ServiceLoader lookup of either
    // type finds it.
    provides com.evdero.common.plugin.Plugin
            with com.evdero.plugin.oceanbase.OceanbasePlugin;
    provides com.evdero.web.base.WebPlugin
            with com.evdero.plugin.oceanbase.OceanbasePlugin;
    provides java.util.spi.ResourceBundleProvider
            with com.evdero.plugin.oceanbase.i18n.OceanbaseBundleProvider;
}
