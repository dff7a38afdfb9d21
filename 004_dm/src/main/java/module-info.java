/**
 * Declares the DM plugin module and its dependencies on the host modules, JavaFX, JSqlParser and
 * SLF4J. It opens the view package so FXML can inject fields, and registers DMPlugin as both a
 * Plugin service and a WebPlugin service, along with a language bundle provider.
 */
module db.dameng {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;

    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;
    requires javafx.controls;
    requires javafx.fxml;
    opens com.evdero.plugin.dm.component to javafx.fxml, javafx.base;

    exports com.evdero.plugin.dm.web;
    uses java.sql.Driver;

    // 服务实现
    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.dm.DMPlugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.dm.DMPlugin;
    // 提供语言包
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.dm.i18n.DMBundleProvider;
}
