package com.evdero.plugin.db2;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.db2.component.ExplainDb2View;
import com.evdero.plugin.db2.component.TableDb2Property;
import com.evdero.plugin.db2.web.Db2Adapter;
import com.evdero.plugin.db2.web.Db2Worker;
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
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * DB2 plugin wiring.
 *
 * <p>Purpose: exposes Db2 as a tab plugin and web plugin implementation, and parses DB2 JDBC URLs.</p>
 * <p>Inputs: Plugin lifecycle callbacks from the host application.</p>
 * <p>Outputs: Db2 plugin metadata, worker/adapter factories, and UI entry points.</p>
 */
@Slf4j
public class Db2Plugin implements TabPlugin, WebPlugin, JdbcUrlParser {
    /**
     * supports() checks this prefix, and parseJdbcUrl cuts off exactly its length, so a URL passed
     * to parseJdbcUrl must already have passed supports().
     */
    private static final String JDBC_PREFIX = "jdbc:db2://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/db2.xml";
    private static final String ICON_PATH = "/META-INF/images/db2.png";
    /**
     * Used for the advertised type and whenever a parsed URL has no port or a blank one.
     */
    private static final int DEFAULT_PORT = 50000;
    /**
     * User and password go into their own DbCfg fields, so they are passed to buildDbOpt as the
     * excluded keys.
     */
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    @Override
    public String getName() {
        return "db-db2";
    }

    @Override
    public String getDisplayName() {
        return tr("Plugin.db2.displayName");
    }

    @Override
    public String getProvider() {
        return "Evdero";
    }

    @Override
    public String getCategory() {
        return tr("Plugin.category.database");
    }

    @Override
    public String getDescription() {
        return tr("Plugin.db2.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The code "61" has to match getSupportedDbTypes and the code written by parseJdbcUrl.
        return List.of(
                new TabPluginDbType("61", tr("Plugin.db2.dbType.server"), DbMode.SERVER, DEFAULT_PORT, CONFIG_PATH, ICON_PATH)
        );
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        return new Db2Adapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("61", tr("Plugin.db2.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new Db2Worker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId,
                                             String schemaName, String tableName) {
        return new TableDb2Property(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainDb2View();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // jdbc:db2://host:port/database[:options]
        String remaining = jdbcUrl.substring(JDBC_PREFIX.length());
        // The limit of 2 splits only at the first slash. For example, "h:50001/SAMPLE:user=a;"
        // becomes "h:50001" and "SAMPLE:user=a;", and any later slashes stay in the database part.
        String[] hostAndDatabase = remaining.split("/", 2);
        String[] hostPort = hostAndDatabase[0].split(":", 2);

        String dbHost = hostPort[0];
        // A missing or blank port gives 50000. A port that is not a number makes parseInt throw
        // NumberFormatException.
        Integer dbPort = hostPort.length > 1 && !hostPort[1].isBlank() ?
                Integer.parseInt(hostPort[1]) : DEFAULT_PORT;

        String dbSid = null;
        Map<String, String> properties = Map.of();
        if (hostAndDatabase.length > 1) {
            ParsedDatabasePart parsedPart = parseDatabasePart(hostAndDatabase[1]);
            // The name is stored with a leading slash, so "SAMPLE" becomes "/SAMPLE". A blank name
            // gives null.
            dbSid = parsedPart.databaseName().isBlank() ? null : "/" + parsedPart.databaseName();
            properties = parsedPart.properties();
        }

        String dbUser = properties.get("user");
        String dbPwd = properties.get("password");

        // The option definitions are read from this plugin's own db2.xml resource.
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, EXCLUDED_PROPERTIES,
                "61", getClass().getResourceAsStream(CONFIG_PATH));

        return DbCfg.createDbCfg("61", null, dbHost, dbPort, dbSid,
                dbUser, dbPwd, "0", 0, dbOpt);
    }

    private ParsedDatabasePart parseDatabasePart(String databasePart) {
        String normalized = databasePart == null ? "" : databasePart.trim();
        if (normalized.isEmpty()) {
            return new ParsedDatabasePart("", Map.of());
        }
        // A colon takes precedence, and a semicolon is used only when there is no colon. For
        // example, "SAMPLE;user=a" gives the name "SAMPLE" and the properties "user=a".
        int propertySeparatorIndex = normalized.indexOf(':');
        if (propertySeparatorIndex < 0) {
            int semicolonIndex = normalized.indexOf(';');
            if (semicolonIndex >= 0) {
                propertySeparatorIndex = semicolonIndex;
            }
        }
        String databaseName = normalized;
        String propertyPart = "";
        if (propertySeparatorIndex >= 0) {
            databaseName = normalized.substring(0, propertySeparatorIndex);
            propertyPart = normalized.substring(propertySeparatorIndex + 1);
        }
        // A second leading colon and all trailing semicolons are removed. Then semicolons become
        // ampersands, so "user=a;password=b;" reaches parseProperties as "user=a&password=b".
        propertyPart = propertyPart.strip();
        if (propertyPart.startsWith(":")) {
            propertyPart = propertyPart.substring(1);
        }
        while (propertyPart.endsWith(";")) {
            propertyPart = propertyPart.substring(0, propertyPart.length() - 1);
        }
        return new ParsedDatabasePart(databaseName,
                propertyPart.isBlank() ? Map.of() : JdbcParserUtil.parseProperties(propertyPart.replace(";", "&")));
    }

    @Override
    public void onLoad() {
        // no-op
    }

    @Override
    public void onUnload() {
        // Deregister DB2 JDBC drivers loaded by this plugin's classloader
        try {
            // Comparing class loaders leaves drivers from the application or other plugins
            // registered. Any exception is logged rather than rethrown, so unloading still
            // completes.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                if (driver.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(driver);
                    log.info("Deregister driver: {}", driver.getClass().getName());
                }
            }
        } catch (Exception e) {
            log.error("Error deregistering Db2 drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        // A simple placeholder tab holding the display name and description, with 12-pixel spacing
        // and 16-pixel padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(new Node[]{new Label(getDisplayName()), new Label(getDescription())});

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

    /**
     * Pairs the database name, which may be empty, with its property map, which is empty when
     * there are no options.
     */
    private record ParsedDatabasePart(String databaseName, Map<String, String> properties) {
    }
}
