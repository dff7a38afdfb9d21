package com.evdero.plugin.dm;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.dm.component.ExplainDMView;
import com.evdero.plugin.dm.component.TableDMProperty;
import com.evdero.plugin.dm.web.DMAdapter;
import com.evdero.plugin.dm.web.DMWorker;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {
    private static final String JDBC_PREFIX = "jdbc:dm://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/dm.xml";
    private static final String ICON_PATH = "/META-INF/images/dm.png";
    private static final int DEFAULT_PORT = 5236;
    /**
     * Passed to buildDbOpt together with the URL properties that are left once the credential keys
     * have been taken out.
     */
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    @Override
    public String getName() {
        return "db-dameng";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.dameng.displayName");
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
        return ResourceBundleHolder.tr("Plugin.dameng.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        return List.of(
                new TabPluginDbType("09", ResourceBundleHolder.tr("Plugin.dameng.dbType.server"), DbMode.SERVER, DEFAULT_PORT, CONFIG_PATH, ICON_PATH)
        );
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // The type code, client and session are not used, so each call returns a new adapter that
        // has no per-session state.
        return new DMAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("09", ResourceBundleHolder.tr("Plugin.dameng.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new DMWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName, String tableName) {
        return new TableDMProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainDMView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        // A null URL returns false rather than throwing, so callers can probe any string.
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // This requires that supports returned true. A URL shorter than the prefix makes substring
        // throw, and a different prefix leaves its text cut at the wrong place.
        String remaining = jdbcUrl.substring(JDBC_PREFIX.length());
        String endpointPart = remaining;
        String propertyPart = "";

        // A '?' takes precedence. The ';' form is checked only when there is no '?'.
        int querySeparator = remaining.indexOf('?');
        if (querySeparator >= 0) {
            endpointPart = remaining.substring(0, querySeparator);
            propertyPart = remaining.substring(querySeparator + 1);
        } else {
            int semicolonIndex = remaining.indexOf(';');
            if (semicolonIndex >= 0) {
                endpointPart = remaining.substring(0, semicolonIndex);
                // Turns the ';' separators into '&' so both forms reach parseProperties in query
                // shape. For example, "h:1/DB;UID=a;PWD=b" gives the endpoint "h:1/DB" and the
                // properties "UID=a&PWD=b".
                propertyPart = remaining.substring(semicolonIndex + 1).replace(";", "&");
            }
        }

        String[] hostAndDb = endpointPart.split("/", 2);
        String[] hostPort = hostAndDb[0].split(":", 2);
        String dbHost = hostPort[0];
        // A missing or blank port falls back to 5236, so "h:/DB" and "h/DB" both give 5236. A
        // non-numeric port throws NumberFormatException.
        Integer dbPort = hostPort.length > 1 && !hostPort[1].isBlank() ? Integer.parseInt(hostPort[1]) : DEFAULT_PORT;
        // The database part keeps a leading slash: "h:1/DB" gives "/DB". When there is no path, or
        // only a blank one, the result is null.
        String dbSid = hostAndDb.length > 1 && !hostAndDb[1].isBlank() ? "/" + hostAndDb[1] : null;

        Map<String, String> properties = propertyPart.isBlank() ? new HashMap<>() : JdbcParserUtil.parseProperties(propertyPart);
        // Both remove calls run before firstNonBlank is called, so both keys leave the map even
        // when the first one wins. The credentials therefore never reach dbOpt.
        String dbUser = firstNonBlank(properties.remove("user"), properties.remove("UID"));
        String dbPwd = firstNonBlank(properties.remove("password"), properties.remove("PWD"));
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, EXCLUDED_PROPERTIES, "09", getClass().getResourceAsStream(CONFIG_PATH));
        return DbCfg.createDbCfg("09", null, dbHost, dbPort, dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                // Only drivers whose class came from this plugin's class loader are deregistered,
                // so drivers that belong to other plugins or to the host stay registered.
                if (driver.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(driver);
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so unloading continues.
            log.error("Error deregistering DM drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        VBox content = new VBox(12.0);
        content.setPadding(new Insets(16.0));
        content.getChildren().addAll(new Label(getDisplayName()), new Label(getDescription()));
        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

    /**
     * Returns the first argument that is neither null nor blank, or null when both are: ("", "x")
     * gives "x", and (" ", null) gives null.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second != null && !second.isBlank() ? second : null;
    }
}
