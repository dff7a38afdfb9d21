/*
 * Registers Hive support with the application: it reports one database type with code "12",
 * creates the Hive-specific adapter, worker, table-property and explain views, and turns
 * jdbc:hive2 URLs into a DbCfg. URL parsing splits the string into host, port and database, the
 * semicolon session settings, and the settings after "?", then pulls the credentials out of both
 * setting groups. Callers are expected to check supports() first, because parseJdbcUrl does no
 * null or prefix check of its own.
 */
package com.evdero.plugin.hive;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.hive.component.ExplainHiveView;
import com.evdero.plugin.hive.component.TableHiveProperty;
import com.evdero.plugin.hive.web.HiveAdapter;
import com.evdero.plugin.hive.web.HiveWorker;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

/**
 * Hive 插件入口实现。
 * <p>
 * 该类同时实现 {@link TabPlugin}、{@link com.evdero.web.base.WebPlugin} 和 {@link JdbcUrlParser}。
 */
public class HivePlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    private static final String JDBC_PREFIX = "jdbc:hive2://";

    private static final String CONFIG_PATH = "/META-INF/jdbc/hive.xml";

    private static final String ICON_PATH = "/META-INF/images/hive.png";

    /**
     * Used both as the advertised port of the database type and as the fallback when a URL gives
     * no port, or an empty one after ':'.
     */
    private static final int DEFAULT_PORT = 10000;

    /**
     * Passed to buildDbOpt with the options map, although user and password are already removed
     * from that map before the call.
     */
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    @Override
    public String getName() {
        return "db-hive";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.hive.displayName");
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
        return ResourceBundleHolder.tr("Plugin.hive.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The code "12" also appears in getSupportedDbTypes and parseJdbcUrl, and these
        // occurrences go together.
        return List.of(
                new TabPluginDbType("12", ResourceBundleHolder.tr("Plugin.hive.dbType.server"), DbMode.SERVER, DEFAULT_PORT, CONFIG_PATH, ICON_PATH)
        );
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        return new HiveAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("12", ResourceBundleHolder.tr("Plugin.hive.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new HiveWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName, String tableName) {
        return new TableHiveProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainHiveView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        // A null URL returns false instead of throwing, and the prefix match is case-sensitive.
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // A null URL throws here, and so does a string shorter than the prefix.
        String suffix = jdbcUrl.substring(JDBC_PREFIX.length());
        // Hive configuration settings follow "?" (host:port/db;session settings?configuration).
        int queryIndex = suffix.indexOf('?');
        String confPart = queryIndex >= 0 ? suffix.substring(queryIndex + 1) : "";
        suffix = queryIndex >= 0 ? suffix.substring(0, queryIndex) : suffix;
        String hostPart = suffix;
        String propertyPart = "";

        int semicolonIndex = suffix.indexOf(';');
        // 统一将 jdbc:hive2 的分号配置转换为普通 query，再复用共享属性解析器。
        if (semicolonIndex >= 0) {
            hostPart = suffix.substring(0, semicolonIndex);
            propertyPart = suffix.substring(semicolonIndex + 1).replace(";", "&");
        }

        String[] dbSplit = hostPart.split("/", 2);
        String[] hostSplit = dbSplit[0].split(":", 2);
        String host = hostSplit[0];
        // A non-numeric port throws NumberFormatException.
        Integer port = hostSplit.length > 1 && !hostSplit[1].isBlank() ? Integer.parseInt(hostSplit[1]) : DEFAULT_PORT;
        // A URL with no path or an empty one, such as "h:10000/", uses the database name
        // "default".
        String sid = dbSplit.length > 1 && !dbSplit[1].isBlank() ? dbSplit[1] : "default";

        // Blank parts never reach the parser, so a missing section gives an empty mutable map that
        // the remove calls below can still change.
        Map<String, String> props = propertyPart.isBlank() ? new HashMap<>() : JdbcParserUtil.parseProperties(propertyPart);
        Map<String, String> confs = confPart.isBlank() ? new HashMap<>() : JdbcParserUtil.parseProperties(confPart.replace(";", "&"));
        // Both aliases are removed before either is chosen, so neither leaks into dbOpt; a blank
        // "user" falls back to "UID", and then to a user given among the settings after "?".
        String user = firstNonBlank(firstNonBlank(props.remove("user"), props.remove("UID")), confs.remove("user"));
        // Password uses the same order: "password", then "PWD", then a password among the settings
        // after "?", and it is null when all of them are blank.
        String password = firstNonBlank(firstNonBlank(props.remove("password"), props.remove("PWD")), confs.remove("password"));
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(props, EXCLUDED_PROPERTIES, "12", getClass().getResourceAsStream(CONFIG_PATH));
        // The settings after "?" are kept in their own group under HiveWorker.HIVE_CONF_GROUP
        // rather than mixed into the session options, and that group is added only when something
        // is left once the credentials are taken out.
        if (!confs.isEmpty()) {
            dbOpt.put(HiveWorker.HIVE_CONF_GROUP, new LinkedHashMap<>(confs));
        }
        return DbCfg.createDbCfg("12", null, host, port, sid, user, password, "0", 0, dbOpt);
    }

    @Override
    public void onLoad() {
        // 当前插件无需加载驱动或资源。
    }

    @Override
    public void onUnload() {
        // 当前插件无需释放额外资源。
    }

    @Override
    public Tab createTab() {
        VBox placeholder = new VBox(12);
        placeholder.setPadding(new Insets(16));
        placeholder.getChildren().addAll(new Label(getDisplayName()), new Label(getDescription()));
        Tab tab = new Tab(getDisplayName());
        tab.setContent(placeholder);
        return tab;
    }

    /**
     * Whitespace-only strings count as absent, and null comes back when neither argument has text,
     * so the nested calls pick the first usable value of three.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second != null && !second.isBlank() ? second : null;
    }
}
