/*
 * Registers a legacy MySQL database type with code "07" for both the desktop tab side and the web
 * side. It hands out the helpers for that type: a worker, a JDBC adapter, a table property editor
 * and an explain view. None of these factories reads its dbTypeCode argument, and each call builds
 * a new object. On unload it deregisters every JDBC driver whose class came from this plugin's
 * class loader.
 */
package com.evdero.plugin.mysql55;

import com.evdero.common.enums.DbMode;
import com.evdero.plugin.mysql55.component.ExplainMySQL55View;
import com.evdero.plugin.mysql55.component.TableMySQL55Property;
import com.evdero.plugin.mysql55.web.MySQL55Adapter;
import com.evdero.plugin.mysql55.web.MySQL55Worker;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.Database;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPlugin;
import com.evdero.web.base.WebPluginDbType;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MySQL55Plugin implements TabPlugin, WebPlugin {

    @Override
    public String getName() {
        return "db-mysql55";
    }

    @Override
    public String getDisplayName() {
        return "MySQL Legacy(5.5 and previous)";
    }

    @Override
    public String getProvider() {
        return "Evdero";
    }

    @Override
    public String getCategory() {
        return "Database";
    }

    @Override
    public String getDescription() {
        return "Adds MySQL 5.5 and older version support as an optional plugin.";
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // The code "07" is repeated in getSupportedDbTypes, so change both together. 3306 is the
        // standard MySQL port. The two strings are classpath paths to the JDBC definition and the
        // icon.
        return List.of(new TabPluginDbType("07", "MySQL Legacy", DbMode.SERVER, 3306,
                "/META-INF/jdbc/mysql55.xml", "/META-INF/images/mysql55.png"));
    }

    @Override
    public List<WebPluginDbType> getSupportedDbTypes() {
        return List.of(new WebPluginDbType("07", "MySQL Legacy"));
    }

    @Override
    public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
        // Every call returns a fresh worker bound to the given memo, and the type code is not
        // consulted.
        return new MySQL55Worker(memo);
    }

    @Override
    public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
        // client and sessionId are not passed on, so each call returns a new adapter built with no
        // arguments.
        return new MySQL55Adapter();
    }

    @Override
    public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId,
                                             String schemaName, String tableName) {
        return new TableMySQL55Property(
                database,
                sessionId,
                schemaName,
                tableName
        );
    }

    @Override
    public ExplainView createExplainView(String dbTypeCode) {
        return new ExplainMySQL55View();
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
        try {
            // DriverManager holds registered drivers statically, so a driver left there keeps this
            // plugin's class loader reachable after unload. Only drivers whose class this plugin's
            // loader defined are removed, and drivers from the host or other plugins stay
            // registered. Any exception is logged and swallowed so unloading carries on.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver d = drivers.nextElement();
                if (d.getClass().getClassLoader() == this.getClass().getClassLoader()) {
                    DriverManager.deregisterDriver(d);
                    log.info("Deregister driver: {}", d.getClass().getName());
                }
            }
        } catch (Exception e) {
            log.error("Error deregistering MySQL 5.5 drivers", e);
        }
    }

    @Override
    public Tab createTab() {
        // A plain information tab shows the display name and the description as two labels, 12 px
        // apart inside 16 px of padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(
                new Label(this.getDisplayName()),
                new Label(this.getDescription())
        );

        Tab tab = new Tab(this.getDisplayName());
        tab.setContent(content);
        return tab;
    }

}
