/**
 * Declares the Snowflake plugin module and its dependencies on the host, shared, web and editor
 * modules. It registers SnowflakePlugin under both plugin service interfaces and adds a resource
 * bundle provider.
 */
module db.snowflake {
    requires com.evdero.sqlife;

    // 公共组件
    requires com.evdero.common;

    // Web 基础模块
    requires com.evdero.web;

    // 代码编辑区组件
    requires com.evdero.codearea;

    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.snowflake.web;

    // FXMLLoader needs reflective access to inject the @FXML fields of the component classes.
    opens com.evdero.plugin.snowflake.component to javafx.fxml;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin
            with com.evdero.plugin.snowflake.SnowflakePlugin;

    provides com.evdero.web.base.WebPlugin
            with com.evdero.plugin.snowflake.SnowflakePlugin;

    provides java.util.spi.ResourceBundleProvider
            with com.evdero.plugin.snowflake.i18n.SnowflakeBundleProvider;
}
