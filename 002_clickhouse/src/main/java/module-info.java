/**
 * Module declaration that exports the web package and opens the component package to javafx.fxml
 * so FXML can inject private fields. It provides the plugin class for two service interfaces, plus
 * a resource bundle provider.
 */
module db.clickhouse {
    requires com.evdero.sqlife;
    requires com.evdero.common;
    requires com.evdero.web;
    requires com.evdero.codearea;
    requires javafx.controls;
    requires javafx.fxml;
    requires net.sf.jsqlparser;
    requires org.slf4j;
    requires static lombok;

    exports com.evdero.plugin.clickhouse.web;

    opens com.evdero.plugin.clickhouse.component to javafx.fxml;

    uses java.sql.Driver;

    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.clickhouse.ClickHousePlugin;
    provides com.evdero.web.base.WebPlugin with com.evdero.plugin.clickhouse.ClickHousePlugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.clickhouse.i18n.ClickHouseBundleProvider;
}
