/*
 * Registers a single database type with both the desktop tab host and the web host, and turns JDBC
 * URLs into connection settings for it. Both hosts receive the same type code "62", and
 * parseJdbcUrl stamps that code on every DbCfg it builds. The desktop side gets table-property and
 * explain views; the web side gets an adapter and a worker. A URL goes through supports, then
 * parseJdbcUrl, which calls parse to split out host, port, scheme, database and query options.
 * onUnload deregisters JDBC drivers that came from this plugin's own class loader.
 */
package com.evdero.plugin.clickhouse;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.clickhouse.component.ExplainClickHouseView;
import com.evdero.plugin.clickhouse.component.TableClickHouseProperty;
import com.evdero.plugin.clickhouse.web.ClickHouseAdapter;
import com.evdero.plugin.clickhouse.web.ClickHouseWorker;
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

import java.net.URI;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class ClickHousePlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    /**
     * The two accepted URL prefixes. supports checks both, and parse assumes one of them matched.
     */
    private static final String JDBC_CLICKHOUSE_PREFIX = "jdbc:clickhouse:";
    private static final String JDBC_CH_PREFIX = "jdbc:ch:";
    private static final String CONFIG_PATH = "/META-INF/jdbc/clickhouse.xml";
    private static final String ICON_PATH = "/META-INF/images/clickhouse.png";
    /**
     * Used when the URL gives no port and the scheme is not https. It is also the port advertised
     * in getDbTypes.
     */
    private static final int DEFAULT_PORT = 8123;
    /**
     * User and password go into their own DbCfg fields, so they are kept out of the built option
     * string.
     */
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    @Override
    public String getName() {
        return "db-clickhouse";
    }

    @Override
    public String getDisplayName() {
        return tr("Plugin.clickhouse.displayName");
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
        return tr("Plugin.clickhouse.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The type code "62" must stay the same here, in getSupportedDbTypes and in parseJdbcUrl,
        // so the hosts and parsed configs agree.
        return List.of(new TabPluginDbType("62",
                tr("Plugin.clickhouse.dbType.server"),
                DbMode.SERVER,
                DEFAULT_PORT,
                CONFIG_PATH,
                ICON_PATH)
        );
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // Auto-commit is switched on for the session before the adapter is returned, so statements
        // run through it need no explicit commit.
        client.setAutoCommit(sessionId, true);
        return new ClickHouseAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("62", tr("Plugin.clickhouse.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new ClickHouseWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId,
                                             String schemaName, String tableName) {
        return new TableClickHouseProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainClickHouseView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        // A null URL returns false instead of throwing. Only URLs accepted here should reach
        // parseJdbcUrl, because parse picks the prefix by elimination.
        return jdbcUrl != null && (jdbcUrl.startsWith(JDBC_CLICKHOUSE_PREFIX) || jdbcUrl.startsWith(JDBC_CH_PREFIX));
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        var parsed = parse(jdbcUrl);
        // Copied into a mutable map, because parse may return an immutable Map.of().
        var properties = new HashMap<>(parsed.properties());
        if (!"http".equalsIgnoreCase(parsed.protocol())) {
            properties.put("protocol", parsed.protocol());
        }
        var dbUser = properties.get("user");
        var dbPwd = properties.get("password");
        var dbOpt = JdbcParserUtil.buildDbOpt(
                properties,
                EXCLUDED_PROPERTIES,
                "62",
                getClass().getResourceAsStream(CONFIG_PATH)
        );
        // The database keeps a leading slash in DbCfg: "sales" becomes "/sales". A missing or
        // blank database becomes null.
        var dbSid = parsed.database() == null || parsed.database().isBlank() ? null : "/" + parsed.database();
        return DbCfg.createDbCfg("62", null, parsed.host(), parsed.port(), dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            var drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                var driver = drivers.nextElement();
                // Class loaders are compared so that only drivers loaded through this plugin are
                // removed. Drivers from other loaders stay registered.
                if (driver.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(driver);
                    log.info("Deregister driver: {}", driver.getClass().getName());
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so unloading still completes.
            log.error("Error deregistering ClickHouse drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        // Builds a simple information tab that shows the display name and description.
        var content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(
                new Label(getDisplayName()),
                new Label(getDescription())
        );
        var root = new Tab(getDisplayName());
        root.setContent(content);
        return root;
    }

    private ParsedJdbcUrl parse(String jdbcUrl) {
        var remainder = jdbcUrl.startsWith(JDBC_CLICKHOUSE_PREFIX)
                ? jdbcUrl.substring(JDBC_CLICKHOUSE_PREFIX.length())
                : jdbcUrl.substring(JDBC_CH_PREFIX.length());
        // URLs without an explicit scheme default to HTTP
        var uriText = remainder.startsWith("//") ? "http:" + remainder : remainder;
        // Malformed text makes URI.create throw IllegalArgumentException, which is not caught
        // here.
        var uri = URI.create(uriText);
        var protocol = uri.getScheme() == null || uri.getScheme().isBlank() ? "http" : uri.getScheme();
        // URI.getPort returns -1 when no port is given, and that falls through to the scheme's
        // default port.
        var port = uri.getPort() > 0 ? uri.getPort() : defaultPort(protocol);
        var path = uri.getPath();
        // The leading slash is dropped, so "/a/b" gives "a/b". An empty path or "/" gives null.
        var db = path == null || path.isBlank() || "/".equals(path) ? null : path.substring(1);
        var properties = uri.getQuery() == null || uri.getQuery().isBlank()
                ? Map.<String, String>of()
                : JdbcParserUtil.parseProperties(uri.getQuery());
        return new ParsedJdbcUrl(uri.getHost(), port, protocol, db, properties);
    }

    private int defaultPort(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? 8443 : DEFAULT_PORT;
    }

    /**
     * Immutable holder that carries the parsed URL parts from parse back to parseJdbcUrl.
     */
    private record ParsedJdbcUrl(String host, int port, String protocol, String database,
                                 Map<String, String> properties) {
    }
}
