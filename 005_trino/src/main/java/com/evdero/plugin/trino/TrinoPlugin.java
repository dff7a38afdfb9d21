/*
 * Registers Trino as a plugin. It describes one server database type, supplies the adapter,
 * worker, table editor and explain view for it, and answers JDBC URL questions by delegating to a
 * TrinoJdbcParser. The type code "65" and CONFIG_PATH appear both in the parser and in the type
 * lists, so they must be changed together. On unload it deregisters the JDBC drivers that came
 * from its own class loader.
 */
package com.evdero.plugin.trino;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.trino.component.ExplainTrinoView;
import com.evdero.plugin.trino.component.TableTrinoProperty;
import com.evdero.plugin.trino.web.TrinoAdapter;
import com.evdero.plugin.trino.web.TrinoWorker;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.Database;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.base.JdbcUrlParser;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPlugin;
import com.evdero.web.base.WebPluginDbType;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class TrinoPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

    private static final String CONFIG_PATH = "/META-INF/jdbc/trino.xml";
    private static final String ICON_PATH = "/META-INF/images/trino.png";

    /**
     * Taken from the parser so the default port offered for new connections matches the one
     * parse() fills in when a URL has none.
     */
    private static final int DEFAULT_PORT = TrinoJdbcParser.DEFAULT_PORT;

    private final TrinoJdbcParser jdbcParser = new TrinoJdbcParser("65", CONFIG_PATH);

    @Override
    public String getName() {
        return "db-trino";
    }

    @Override
    public String getDisplayName() {
        return tr("Plugin.trino.displayName");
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
        return tr("Plugin.trino.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        return List.of(new TabPluginDbType("65", tr("Plugin.trino.dbType.server"), DbMode.SERVER, DEFAULT_PORT,
                CONFIG_PATH, ICON_PATH));
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // Auto-commit is switched on for the session before the adapter is handed out. dbTypeCode
        // is not read, since only one type is listed.
        client.setAutoCommit(sessionId, true);
        return new TrinoAdapter();
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("65", tr("Plugin.trino.dbType.server")));
    }

    @Override
    public boolean isPwdRequired() {
        // Neither a password nor a SID is demanded, which fits parseJdbcUrl accepting a URL
        // without a password or catalog.
        return false;
    }

    @Override
    public boolean isSidRequired() {
        return false;
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        // Every type code gets a TrinoWorker, because dbTypeCode is ignored.
        return new TrinoWorker(memo);
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName,
            String tableName) {
        return new TableTrinoProperty(database, sessionId, schemaName, tableName);
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainTrinoView();
    }

    @Override
    public boolean supports(String jdbcUrl) {
        return jdbcParser.supports(jdbcUrl);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        return jdbcParser.parseJdbcUrl(jdbcUrl);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            // DriverManager lists only drivers that the caller's class loader can see. Of those,
            // only drivers whose class came from this plugin's loader are deregistered, so drivers
            // owned by other loaders stay registered.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                if (driver.getClass().getClassLoader() == getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(driver);
                    log.info("Deregister driver: {}", driver.getClass().getName());
                }
            }
        } catch (SQLException e) {
            // The catch sits outside the loop, so a failed deregistration is logged and ends the
            // loop, leaving any later drivers registered.
            log.error("Error deregistering Trino drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        // Builds a simple info tab holding the display name and description, with 12 pixels of
        // spacing and 16 pixels of padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(new Label(getDisplayName()), new Label(getDescription()));

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

}
