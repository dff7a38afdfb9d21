/*
 * Adds HyperSQL support to both the desktop host (TabPlugin) and the web host (WebPlugin), and
 * turns hsqldb JDBC URLs into DbCfg objects. Type code "57" is the file variant and "58" the
 * server variant. These codes recur in getDbTypes, getSupportedDbTypes, the file-chooser methods
 * and parseJdbcUrl, so a change in one place must be made in all of them. The factory methods
 * ignore their arguments and return a new adapter, worker, property view or explain view on every
 * call. onUnload deregisters the JDBC drivers that this plugin's class loader loaded.
 */
package com.evdero.plugin.hsqldb;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.hsqldb.component.ExplainHsqlDBView;
import com.evdero.plugin.hsqldb.component.TableHsqlDBProperty;
import com.evdero.plugin.hsqldb.web.HsqlDBAdapter;
import com.evdero.plugin.hsqldb.web.HsqlDBWorker;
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

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HsqlDBPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

  /**
   * supports tests for this prefix, and parseJdbcUrl cuts its length off the front of the URL.
   */
  private static final String JDBC_PREFIX = "jdbc:hsqldb:";
  /**
   * Both type entries share this resource, and parseJdbcUrl opens a fresh stream on it for
   * buildDbOpt on every call.
   */
  private static final String CONFIG_PATH = "/META-INF/jdbc/hsqldb.xml";

  @Override
  public String getName() {

    return "db-hsqldb";
  }

  @Override
  public String getDisplayName() {

    return "HyperSQL Plugin";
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

    return "Adds HyperSQL server/file database support as an optional plugin.";
  }

  @Override
  public List<TabPluginDbType> getDbTypes() {

    // Port 0 marks the file type as having no port; 9001 is also the port parseJdbcUrl uses when a
    // server URL has none.
    return List.of(new TabPluginDbType("57", "HyperSQL File", DbMode.FILE, 0, CONFIG_PATH,
            "/META-INF/images/hsqldb.png"), new TabPluginDbType("58", "HyperSQL Server",
            DbMode.SERVER, 9001, CONFIG_PATH, "/META-INF/images/hsqldb.png"));
  }

  @Override
  public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {

    return new HsqlDBAdapter();
  }

  //Web服务端
  @Override
  public List<WebPluginDbType> getSupportedDbTypes() {

    return List.of(new WebPluginDbType("57", "HyperSQL File"), new WebPluginDbType("58", "HyperSQL Server"));
  }

  @Override
  public AbstractWorker createWorker(String dbTypeCode, Memo memo) {

    return new HsqlDBWorker(memo);
  }

  @Override
  public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName, String tableName) {

    return new TableHsqlDBProperty(database, sessionId, schemaName, tableName);
  }

  @Override
  public ExplainView createExplainView(String dbTypeCode) {

    return new ExplainHsqlDBView();
  }

  @Override
  public String getFileChooserDescription(String dbTypeCode) {

    // Only the file type filters on *.script; every other code falls back to the TabPlugin
    // default.
    if ("57".equals(dbTypeCode)) {
      return "HyperSQL Database Files(*.script)";
    }

    return TabPlugin.super.getFileChooserDescription(dbTypeCode);
  }

  @Override
  public List<String> getFileChooserPatterns(String dbTypeCode) {

    if ("57".equals(dbTypeCode)) {
      return List.of("*.script");
    }

    return TabPlugin.super.getFileChooserPatterns(dbTypeCode);
  }

  @Override
  public boolean validateFileSelection(String dbTypeCode, File file) {

    if ("57".equals(dbTypeCode)) {
      // A null, missing or non-regular file is rejected, and the ".script" suffix check is
      // case-sensitive.
      return file != null && file.isFile() && file.getName().endsWith(".script");
    }

    return TabPlugin.super.validateFileSelection(dbTypeCode, file);
  }

  @Override
  public boolean supports(String jdbcUrl) {

    return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
  }

  @Override
  public DbCfg parseJdbcUrl(String jdbcUrl) {

    String remaining = jdbcUrl.substring(JDBC_PREFIX.length()); // 去掉前缀
    // Limit 2 keeps every property after the first ';' together in parts[1].
    String[] parts = remaining.split(";", 2);
    String connectionPart = parts[0];
    Map<String, String> properties = new HashMap<>();

    if (parts.length > 1) {
      // Replacing ';' with '&' lets the query-style parser read "a=1;b=2" as two pairs.
      properties = JdbcParserUtil.parseProperties(parts[1].replace(";", "&"));
    }

    String dbUser = properties.get("user");
    String dbPwd = properties.get("password");
    // 需要排除的参数
    Set<String> excludeKeys = new HashSet<>(Arrays.asList("user", "password"));

    if (!connectionPart.startsWith("hsql://") && !connectionPart.startsWith("hsqls://")) {
      String dbPath = connectionPart;

      // "file:/x" is stored as "/x", while "mem:test" keeps its prefix.
      if (connectionPart.startsWith("file:")) {
        dbPath = connectionPart.substring("file:".length());
      } else if (connectionPart.startsWith("mem:")) {
        dbPath = connectionPart; // 保留完整
      }

      Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, excludeKeys,"57", getClass().getResourceAsStream(CONFIG_PATH));
      return DbCfg.createDbCfg("57", null, dbPath, 0, null, dbUser, dbPwd, "0", 0, dbOpt);
    } else {
      // 服务器模式：hsql[s]://host[:port][/dbName]
      String protocol = connectionPart.startsWith("hsql://") ? "hsql://" : "hsqls://";
      String serverPart = connectionPart.substring(protocol.length());
      String[] hostDatabase = serverPart.split("/", 2);
      // Without a limit, "host" gives one part and so port 9001; a non-numeric port makes
      // Integer.parseInt throw NumberFormatException.
      String[] hostPort = hostDatabase[0].split(":");
      String dbHost = hostPort[0];
      Integer dbPort = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 9001;
      // The slash is put back, so ".../test" is stored as "/test"; a URL with no database part
      // gives null.
      String dbSid = hostDatabase.length > 1 ? "/" + hostDatabase[1] : null;
      Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, excludeKeys,"58", getClass().getResourceAsStream(CONFIG_PATH));
      return DbCfg.createDbCfg("58", null, dbHost, dbPort, dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }
  }

  @Override
  public void onLoad() {

  }

  @Override
  public void onUnload() {

    try {
      //移除JDBC驱动
      Enumeration<Driver> drivers = DriverManager.getDrivers();

      while (drivers.hasMoreElements()) {
        Driver d = drivers.nextElement();

        // Matching on the class loader removes only the drivers loaded by this plugin, leaving
        // those of other plugins or the host registered.
        if (d.getClass().getClassLoader() == getClass().getClassLoader()) {
          DriverManager.deregisterDriver(d);
          log.info("Deregister driver: {}", d.getClass().getName());
        }
      }
    } catch (Exception e) {
      // Failures are logged and never passed on, so unloading goes on.
      log.error("Error deregistering HsqlDB drivers", e);
    }
  }

  @Override
  public Tab createTab() {

    // Builds a static information tab that does not depend on any connection.
    VBox content = new VBox(12);
    content.setPadding(new Insets(16));
    content.getChildren().addAll(new Label("HyperSQL Plugin"), new Label("This plugin adds HyperSQL file and server support to SQLife."));

    Tab tab = new Tab(getDisplayName());
    tab.setContent(content);
    return tab;
  }
}
