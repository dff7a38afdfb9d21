package com.evdero.plugin.gauss;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.gauss.component.ExplainGaussView;
import com.evdero.plugin.gauss.component.TableGaussProperty;
import com.evdero.plugin.gauss.web.GaussAdapter;
import com.evdero.plugin.gauss.web.GaussWorker;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

/**
 * GaussDB plugin implementation.
 */
public class GaussPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    private static final String JDBC_PREFIX = "jdbc:gaussdb://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/gauss.xml";
    private static final String ICON_PATH = "/META-INF/images/gauss.png";
    private static final int DEFAULT_PORT = 5432;

    // Properties that should not be stored in dbOpt (used directly)
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of(
            "user", "password"
    );

    // ========== Shared Common Methods ==========

    /**
     * Get unique plugin identifier.
     */
    @Override
    public String getName() {
        return "db-gauss";
    }

    /**
     * Get plugin display name.
     */
    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.gauss.displayName");
    }

    /**
     * Get plugin provider name.
     */
    @Override
    public String getProvider() {
        return "Evdero";
    }

    /**
     * Get plugin category.
     */
    @Override
    public String getCategory() {
        return ResourceBundleHolder.tr("Plugin.category.database");
    }

    /**
     * Get plugin description.
     */
    @Override
    public String getDescription() {
        return ResourceBundleHolder.tr("Plugin.gauss.description");
    }

    // ========== TabPlugin Extension Methods ==========

    /**
     * Get list of supported database types.
     */
    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The code "11" must match the code passed to buildDbOpt and createDbCfg in parseJdbcUrl.
        return List.of(
                new TabPluginDbType(
                        "11",
                        ResourceBundleHolder.tr("Plugin.gauss.dbType.server"),
                        DbMode.SERVER,
                        DEFAULT_PORT,
                        CONFIG_PATH,
                        ICON_PATH
                )
        );
    }

    /**
     * Get JDBC adapter for the given database type.
     */
    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        return new GaussAdapter();
    }

    // ========== WebPlugin Extension Methods ==========

    /**
     * Get list of supported database types for sql-web.
     */
    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(
                new WebPluginDbType("11", ResourceBundleHolder.tr("Plugin.gauss.dbType.server"))
        );
    }

    /**
     * Create a worker for handling database operations.
     */
    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new GaussWorker(memo);
    }

    // ========== Factory Methods ==========

    /**
     * Create table property component for a specific table.
     */
    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database,
                                              String sessionId, String schemaName, String tableName) {
        return new TableGaussProperty(database, sessionId, schemaName, tableName);
    }

    /**
     * Create explain view component.
     */
    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainGaussView();
    }

    // ========== JdbcUrlParser Implementation ==========

    /**
     * Check if this parser supports the given JDBC URL.
     */
    @Override
    public boolean supports(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    /**
     * Parse a JDBC URL into connection configuration.
     * <p>URL form: jdbc:gaussdb://host:port/sid?user=xxx&password=xxx</p>
     *
     * @param jdbcUrl the JDBC URL to parse
     * @return parsed connection configuration
     */
    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // Precondition: supports(jdbcUrl) is true; a URL without the prefix is cut at the wrong
        // offset and a null URL throws.
        String remaining = jdbcUrl.substring(JDBC_PREFIX.length());

        // Handle both "?" and ";" as parameter start
        String endpointPart = remaining;
        String propertyPart = "";

        // A '?' takes precedence, so a ';' after a '?' stays inside the property text unchanged.
        int querySeparator = remaining.indexOf('?');
        if (querySeparator >= 0) {
            endpointPart = remaining.substring(0, querySeparator);
            propertyPart = remaining.substring(querySeparator + 1);
        } else {
            // Semicolon format: jdbc:gaussdb://host:port/sid;user=xxx;password=xxx
            int semicolonIndex = remaining.indexOf(';');
            if (semicolonIndex >= 0) {
                endpointPart = remaining.substring(0, semicolonIndex);
                propertyPart = remaining.substring(semicolonIndex + 1);
                // Convert semicolons to ampersands for consistent processing
                propertyPart = propertyPart.replace(";", "&");
            }
        }

        // Parse host:port/sid segment
        String[] hostAndDb = endpointPart.split("/", 2);
        // The limit of 2 keeps any further ':' in the port text, which then fails in parseInt.
        String[] hostPort = hostAndDb[0].split(":", 2);

        String dbHost = hostPort[0];
        // A non-numeric port throws NumberFormatException; a missing or blank port falls back to
        // 5432, e.g. "h/db" gives port 5432.
        Integer dbPort = (hostPort.length > 1 && !hostPort[1].isBlank())
                ? Integer.parseInt(hostPort[1])
                : DEFAULT_PORT;
        // Everything after the first '/' becomes the sid, so "h:1/a/b" gives "a/b"; a missing or
        // blank sid becomes null.
        String dbSid = (hostAndDb.length > 1 && !hostAndDb[1].isBlank())
                ? hostAndDb[1]
                : null;

        // Parse query properties
        Map<String, String> properties = propertyPart.isBlank()
                ? new HashMap<>()
                : JdbcParserUtil.parseProperties(propertyPart);

        // Extract user/password (standard names first, then UID/PWD)
        String dbUser = firstNonBlank(
                properties.remove("user"),
                properties.remove("UID")
        );
        String dbPwd = firstNonBlank(
                properties.remove("password"),
                properties.remove("PWD")
        );

        // user and password were already removed above; the exclusion set also keeps them out of
        // dbOpt if parsing is changed later.
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, EXCLUDED_PROPERTIES, "11", getClass().getResourceAsStream(CONFIG_PATH));

        return DbCfg.createDbCfg("11", null, dbHost, dbPort, dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    // ========== Lifecycle ==========

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
    }

    /**
     * Create the main tab content for this plugin.
     */
    @Override
    public Tab createTab() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(
                new Label(getDisplayName()),
                new Label(getDescription())
        );

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

    /**
     * Returns null when both values are null or blank, never an empty string.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return (second != null && !second.isBlank()) ? second : null;
    }
}
