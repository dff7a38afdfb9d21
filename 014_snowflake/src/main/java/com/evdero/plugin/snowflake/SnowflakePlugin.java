package com.evdero.plugin.snowflake;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.snowflake.component.ExplainSnowflakeView;
import com.evdero.plugin.snowflake.component.TableSnowflakeProperty;
import com.evdero.plugin.snowflake.web.SnowflakeAdapter;
import com.evdero.plugin.snowflake.web.SnowflakeWorker;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.Database;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.base.JdbcParserUtil;
import com.evdero.web.base.JdbcUrlParser;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPlugin;
import com.evdero.web.base.WebPluginDbType;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnowflakePlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    /**
     * Checked by supports and cut off the front of the URL in parseJdbcUrl, so both depend on this
     * exact, case-sensitive text.
     */
    private static final String JDBC_PREFIX = "jdbc:snowflake://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/snowflake.xml";
    private static final String ICON_PATH = "/META-INF/images/snowflake.png";
    private static final int DEFAULT_PORT = 443;
    /**
     * These query keys feed the database, user and password fields of DbCfg directly, so they are
     * kept out of the generic option map.
     */
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("db", "user", "password");

    @Override
    public String getName() {
        return "db-snowflake";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.snowflake.displayName");
    }

    @Override
    public String getProvider() {
        return "Evdero";
    }

    @Override
    public String getCategory() {
        return ResourceBundleHolder.tr("Plugin.category.database");
    }

    @Override
    public String getDescription() {
        return ResourceBundleHolder.tr("Plugin.snowflake.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The type code "63" is repeated in getSupportedDbTypes and parseJdbcUrl and must stay
        // equal in all three places.
        return List.of(new TabPluginDbType("63",
                ResourceBundleHolder.tr("Plugin.snowflake.dbType.server"),
                DbMode.SERVER,
                DEFAULT_PORT,
                CONFIG_PATH,
                ICON_PATH));
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // A new adapter is made on every call; the client and session arguments are not passed on.
        return new SnowflakeAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("63",
                ResourceBundleHolder.tr("Plugin.snowflake.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new SnowflakeWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database,
                                             String sessionId, String schemaName,
                                             String tableName) {
        return new TableSnowflakeProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainSnowflakeView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        // A null URL gives false instead of throwing, so callers can probe any string before
        // calling parseJdbcUrl.
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // Precondition: supports(jdbcUrl) is true; a null URL or one shorter than the prefix
        // throws here.
        String remaining = jdbcUrl.substring(JDBC_PREFIX.length());
        String hostPortPart = remaining;
        String queryPart = "";

        int querySeparator = remaining.indexOf('?');
        if (querySeparator >= 0) {
            hostPortPart = remaining.substring(0, querySeparator);
            queryPart = remaining.substring(querySeparator + 1);
        }

        // Anything after the first slash in the host part is dropped, so in the example
        // "myhost:8443/" becomes "myhost:8443".
        int slashIndex = hostPortPart.indexOf('/');
        if (slashIndex >= 0) {
            hostPortPart = hostPortPart.substring(0, slashIndex);
        }

        String[] hostPort = hostPortPart.split(":", 2);
        String dbHost = hostPort[0];
        // A missing or blank port falls back to 443, so "myhost" and "myhost:" both give 443; a
        // non-numeric port throws NumberFormatException.
        Integer dbPort = hostPort.length > 1 && !hostPort[1].isBlank()
                ? Integer.parseInt(hostPort[1]) : DEFAULT_PORT;

        Map<String, String> properties = queryPart.isBlank() ? Map.of()
                : JdbcParserUtil.parseProperties(queryPart);

        // The database name is stored with a leading slash, so db=SALES gives "/SALES"; an absent
        // or blank db gives null.
        String dbSid = properties.containsKey("db") && !properties.get("db").isBlank()
                ? "/" + properties.get("db") : null;
        String dbUser = properties.get("user");
        String dbPwd = properties.get("password");

        // Options are built from the parsed properties minus the excluded keys, together with the
        // snowflake.xml config read from this plugin's own resources.
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(
                properties, EXCLUDED_PROPERTIES, "63", getClass().getResourceAsStream(CONFIG_PATH));
        return DbCfg.createDbCfg("63", null, dbHost, dbPort, dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            // Only drivers whose class loader is this plugin's are removed, so drivers registered
            // by other modules stay in DriverManager.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                if (driver.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(driver);
                    log.info("Deregister driver: {}", driver.getClass().getName());
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so unloading continues even if deregistration stops
            // partway.
            log.error("Error deregistering Snowflake drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        // The tab shows only the display name and the description, stacked with 12 px spacing and
        // 16 px padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(
                new Label(getDisplayName()),
                new Label(getDescription()));

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }
}
