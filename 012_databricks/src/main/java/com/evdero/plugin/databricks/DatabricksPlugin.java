package com.evdero.plugin.databricks;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.databricks.component.ExplainDatabricksView;
import com.evdero.plugin.databricks.component.TableDatabricksProperty;
import com.evdero.plugin.databricks.web.DatabricksAdapter;
import com.evdero.plugin.databricks.web.DatabricksWorker;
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

/**
 * Databricks DB plugin.
 */
@Slf4j
public class DatabricksPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    /**
     * Checked by supports and cut off by its length in parseJdbcUrl.
     */
    private static final String JDBC_PREFIX = "jdbc:databricks://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/databricks.xml";
    private static final String ICON_PATH = "/META-INF/images/databricks.png";
    /**
     * Used when the URL gives no port, or gives an empty one after the ':'.
     */
    private static final int DEFAULT_PORT = 443;
    /**
     * These keys are left out of the driver options because parseJdbcUrl already carries them as
     * the catalog, user and password fields of DbCfg.
     */
    private static final Set<String> EXCLUDED_PROPERTIES =
            Set.of("ConnCatalog", "UID", "PWD", "user", "password");

    @Override
    public String getName() {
        return "db-databricks";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.databricks.displayName");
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
        return ResourceBundleHolder.tr("Plugin.databricks.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // getSupportedDbTypes and parseJdbcUrl use the same "64" code, so changing it in only one
        // place would make them disagree.
        return List.of(new TabPluginDbType(
                "64",
                ResourceBundleHolder.tr("Plugin.databricks.dbType.server"),
                DbMode.SERVER,
                DEFAULT_PORT,
                CONFIG_PATH,
                ICON_PATH));
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // Returns a new adapter on every call; the type code, client and session id are not used.
        return new DatabricksAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("64", ResourceBundleHolder.tr("Plugin.databricks.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new DatabricksWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(
            String dbTypeCode,
            Database database,
            String sessionId,
            String schemaName,
            String tableName) {
        return new TableDatabricksProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainDatabricksView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        // Null input gives false, and the match is case-sensitive.
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // Precondition: the URL starts with JDBC_PREFIX. For a shorter or null URL this line
        // throws.
        String rest = jdbcUrl.substring(JDBC_PREFIX.length());
        String hostPart = rest;
        String propsPart = "";

        // Everything after the first ';' is treated as properties, so "host:443/sales;UID=a" splits
        // into "host:443/sales" and "UID=a".
        int semi = rest.indexOf(';');
        if (semi >= 0) {
            hostPart = rest.substring(0, semi);
            propsPart = rest.substring(semi + 1);
        }

        String path = null;
        // Only the host part is searched for '/', so a slash inside a property value is not taken
        // as a path. For example, "h/s;HttpPath=/sql/x" gives the path "s".
        int slash = hostPart.indexOf('/');
        if (slash >= 0) {
            path = hostPart.substring(slash + 1).trim();
            hostPart = hostPart.substring(0, slash);
        }

        // The limit of 2 keeps all text after the first ':' as the port. "h:443" gives host "h"
        // and port 443, "h" or "h:" gives port 443, and a port that is not a number throws
        // NumberFormatException.
        String[] hostPort = hostPart.split(":", 2);
        String dbHost = hostPort[0];
        Integer dbPort = (hostPort.length > 1 && !hostPort[1].isBlank())
                ? Integer.parseInt(hostPort[1])
                : DEFAULT_PORT;

        // Trailing ';' characters are removed so that "UID=a;" does not leave an empty pair once
        // ';' is turned into '&'.
        while (propsPart.endsWith(";")) {
            propsPart = propsPart.substring(0, propsPart.length() - 1);
        }
        Map<String, String> props = propsPart.isBlank()
                ? new HashMap<>()
                : new HashMap<>(JdbcParserUtil.parseProperties(propsPart.replace(";", "&")));

        // The URL path names the schema, as in the driver's URL and as connect writes it back,
        // unless ConnSchema is given as a property
        if (path != null && !path.isBlank() && !props.containsKey("ConnSchema")) {
            props.put("ConnSchema", path);
        }

        // The catalog becomes dbSid with a leading slash, so ConnCatalog=main gives "/main". A
        // missing or blank catalog gives null.
        String dbSid = props.containsKey("ConnCatalog") && !props.get("ConnCatalog").isBlank()
                ? "/" + props.get("ConnCatalog")
                : null;
        // UID takes priority over user, and PWD over password. Blank values count as absent, so if
        // both are blank the result is null.
        String dbUser = firstNonBlank(props.get("UID"), props.get("user"));
        String dbPwd = firstNonBlank(props.get("PWD"), props.get("password"));

        // The ConnSchema property, including one taken from the path, is not excluded, so it ends
        // up among these options.
        Map<String, Map<String, Object>> dbOpt =
                JdbcParserUtil.buildDbOpt(props, EXCLUDED_PROPERTIES, "64", getClass().getResourceAsStream(CONFIG_PATH));
        return DbCfg.createDbCfg("64", null, dbHost, dbPort, dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            // Only drivers whose class this plugin's class loader loaded are removed, so drivers
            // from other loaders stay registered. Any exception ends the loop and is logged.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver d = drivers.nextElement();
                if (d.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(d);
                    log.info("Deregister driver: {}", d.getClass().getName());
                }
            }
        } catch (Exception e) {
            log.error("Error deregistering Databricks drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(16));
        box.getChildren().addAll(
                new Label(getDisplayName()),
                new Label(getDescription())
        );
        // The tab title and the first label both show the translated display name.
        Tab tab = new Tab(getDisplayName());
        tab.setContent(box);
        return tab;
    }

    /**
     * Returns the first argument that is non-null and not blank (whitespace-only counts as blank),
     * otherwise null.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }
}
