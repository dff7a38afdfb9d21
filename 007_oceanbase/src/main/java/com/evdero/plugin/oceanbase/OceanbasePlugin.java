package com.evdero.plugin.oceanbase;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.oceanbase.component.ExplainOceanbaseView;
import com.evdero.plugin.oceanbase.component.TableOceanbaseProperty;
import com.evdero.plugin.oceanbase.web.OceanbaseAdapter;
import com.evdero.plugin.oceanbase.web.OceanbaseWorker;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OceanbasePlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    private static final Logger log = LoggerFactory.getLogger(OceanbasePlugin.class);
    private static final String JDBC_PREFIX = "jdbc:oceanbase://";
    private static final String CONFIG_PATH = "/META-INF/jdbc/oceanbase.xml";
    private static final String ICON_PATH = "/META-INF/images/oceanbase.png";
    /**
     * Used both as the port advertised for the server db type and as the fallback when a parsed
     * URL gives no port or a blank one.
     */
    private static final int DEFAULT_PORT = 2881;
    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    @Override
    public String getName() {
        return "db-oceanbase";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.oceanbase.displayName");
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
        return ResourceBundleHolder.tr("Plugin.oceanbase.description");
    }

    /**
     * The code "13" must match getSupportedDbTypes and the code passed to DbCfg and buildDbOpt in
     * parseJdbcUrl.
     */
    public List<TabPluginDbType> getDbTypes() {
        return List.of(
                new TabPluginDbType(
                        "13",
                        ResourceBundleHolder.tr("Plugin.oceanbase.dbType.server"),
                        DbMode.SERVER,
                        DEFAULT_PORT,
                        CONFIG_PATH,
                        ICON_PATH
                )
        );
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        return new OceanbaseAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("13", ResourceBundleHolder.tr("Plugin.oceanbase.dbType.server")));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        return new OceanbaseWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName, String tableName) {
        return new TableOceanbaseProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainOceanbaseView();
    }

    // ==================== JdbcUrlParser 实现 ====================

    @Override
    public boolean supports(String jdbcUrl) {
        // A null URL gives false instead of throwing. Callers are expected to check this before
        // calling parseJdbcUrl.
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        // 移除 jdbc:oceanbase:// 前缀
        String body = jdbcUrl.substring(JDBC_PREFIX.length());

        // 处理查询参数
        String hostDbPart = body;
        String queryPart = "";

        // A '?' takes precedence. Only when there is none is the first ';' treated as the start of
        // the options.
        int qIndex = body.indexOf('?');
        if (qIndex >= 0) {
            hostDbPart = body.substring(0, qIndex);
            queryPart = body.substring(qIndex + 1);
        } else {
            int scIndex = body.indexOf(';');
            if (scIndex >= 0) {
                hostDbPart = body.substring(0, scIndex);
                // Semicolon-separated options are rewritten with '&' so both URL styles reach the
                // same property parser. For example, host/db;user=a;password=b yields
                // user=a&password=b.
                queryPart = body.substring(scIndex + 1).replace(";", "&");
            }
        }

        // 解析 host、port 和 sid
        String[] parts = hostDbPart.split("/", 2);
        // Limit 2 splits only at the first colon, and the split at the first slash above keeps
        // everything after it as the database part.
        String[] hostPort = parts[0].split(":", 2);

        String dbHost = hostPort[0];
        // A non-numeric port such as host:abc makes Integer.parseInt throw NumberFormatException
        // out of this method.
        Integer dbPort = hostPort.length > 1 && !hostPort[1].isBlank() ? Integer.parseInt(hostPort[1]) : DEFAULT_PORT;
        String dbSid = parts.length > 1 && !parts[1].isBlank() ? parts[1] : null;

        // 解析查询参数
        Map<String, String> props = queryPart.isBlank() ? new HashMap<>() : JdbcParserUtil.parseProperties(queryPart);

        // 提取用户名和密码
        String dbUser = firstNonBlank(props.remove("user"), props.remove("UID"));
        String dbPwd = firstNonBlank(props.remove("password"), props.remove("PWD"));

        // 将属性分类为 dbOpt（使用共享工具方法）
        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(
                props, EXCLUDED_PROPERTIES, "13",
                this.getClass().getResourceAsStream(CONFIG_PATH)
        );

        return DbCfg.createDbCfg(
                "13",
                null,
                dbHost,
                dbPort,
                dbSid,
                dbUser,
                dbPwd,
                "0",
                0,
                dbOpt
        );
    }

    // ==================== 生命周期方法 ====================

    @Override
    public void onLoad() {
    }

    /**
     * Only drivers whose class was loaded by this plugin's class loader are deregistered, so
     * drivers from other loaders stay registered. Any exception is logged and ends the loop
     * without being rethrown.
     */
    public void onUnload() {
        // 清理 OceanBase 驱动
        try {
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver d = drivers.nextElement();
                if (d.getClass().getClassLoader() == this.getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(d);
                }
            }
        } catch (Exception e) {
            log.error("Error deregistering OceanBase drivers", e);
        }
    }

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
     * Blank strings count as missing. For example, ("", "sa") gives "sa", and (null, " ") gives
     * null.
     */
    private String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) {
            return a;
        }
        if (b != null && !b.isBlank()) {
            return b;
        }
        return null;
    }
}
