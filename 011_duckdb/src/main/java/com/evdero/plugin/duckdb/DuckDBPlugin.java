/*
 * Plugs DuckDB into the host by implementing TabPlugin, WebPlugin and JdbcUrlParser in one
 * stateless class, answering the host's requests for type lists, adapters, workers, property
 * panels, explain views, file chooser rules, URL parsing and an info tab. Two type codes run
 * through every part: "59" for a database file and "60" for an in-memory database. Most factory
 * methods ignore the code and return the same DuckDB class for both. onUnload removes the JDBC
 * drivers that were loaded by this plugin's class loader.
 */
package com.evdero.plugin.duckdb;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.duckdb.component.ExplainDuckDBView;
import com.evdero.plugin.duckdb.component.TableDuckDBProperty;
import com.evdero.plugin.duckdb.web.DuckDBAdapter;
import com.evdero.plugin.duckdb.web.DuckDBWorker;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * DuckDB desktop plugin registered through SPI.
 */
@Slf4j
public class DuckDBPlugin implements TabPlugin, WebPlugin, JdbcUrlParser {

	/**
	 * supports checks for this prefix and parseJdbcUrl cuts it off, so only the text after it
	 * decides between memory and file.
	 */
	private static final String JDBC_PREFIX = "jdbc:duckdb:";
	/**
	 * Both entries in getDbTypes point to this same resource, so file and memory mode share one
	 * configuration.
	 */
	private static final String CONFIG_PATH = "/META-INF/jdbc/duckdb.xml";

	@Override
	public String getName() {
		return "db-duckdb";
	}

	@Override
	public String getDisplayName() {
		return "DuckDB Plugin";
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
		return "Adds DuckDB file and in-memory database support as an optional plugin.";
	}

	@Override
	public List<TabPluginDbType> getDbTypes() {
		// The codes "59" and "60" here must match getSupportedDbTypes, the checks in the file
		// chooser methods and the codes that parseJdbcUrl returns.
		return List.of(
				new TabPluginDbType("59", "DuckDB File", DbMode.FILE, 0, CONFIG_PATH, "/META-INF/images/duckdb.png"),
				new TabPluginDbType("60", "DuckDB Memory", DbMode.MEMORY, 0, CONFIG_PATH, "/META-INF/images/duckdb.png")
		);
	}

	@Override
	public JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {
		// Enable auto-commit for the session
		client.setAutoCommit(sessionId, true);

		// Each call returns a new adapter, and dbTypeCode is not consulted, so file and memory
		// sessions get the same adapter once auto-commit is on.
		return new DuckDBAdapter();
	}

	@Override
	public List<WebPluginDbType> getSupportedDbTypes() {
		return List.of(
				new WebPluginDbType("59", "DuckDB File"),
				new WebPluginDbType("60", "DuckDB Memory")
		);
	}

	@Override
	public AbstractWorker createWorker(String dbTypeCode, Memo memo) {
		// Each call returns a new worker wrapping the given Memo; the type code is unused.
		return new DuckDBWorker(memo);
	}

	@Override
	public TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName, String tableName) {
		// For DuckDB, all dialect types use the same table property panel
		return new TableDuckDBProperty(database, sessionId, schemaName, tableName);
	}

	@Override
	public ExplainView createExplainView(String dbTypeCode) {
		// For DuckDB, all dialect types use the same explain view
		return new ExplainDuckDBView();
	}

	@Override
	public String getFileChooserDescription(String dbTypeCode) {
		// Only the file type gets its own filter; the memory type and any other code fall back to
		// the interface defaults.
		if ("59".equals(dbTypeCode)) {
			return "DuckDB Database Files(*.duckdb)";
		}
		return TabPlugin.super.getFileChooserDescription(dbTypeCode);
	}

	@Override
	public List<String> getFileChooserPatterns(String dbTypeCode) {
		if ("59".equals(dbTypeCode)) {
			// ".db" is accepted as well as ".duckdb", although the description above names only
			// *.duckdb.
			return List.of("*.duckdb", "*.db");
		}
		return TabPlugin.super.getFileChooserPatterns(dbTypeCode);
	}

	@Override
	public boolean validateFileSelection(String dbTypeCode, File file) {
		if ("59".equals(dbTypeCode)) {
			// isFile is false for missing paths and directories, so these are rejected along with
			// null and any other extension; endsWith is case-sensitive, so "DATA.DUCKDB" fails.
			return file != null && file.isFile() && (file.getName().endsWith(".duckdb") || file.getName().endsWith(".db"));
		}
		return TabPlugin.super.validateFileSelection(dbTypeCode, file);
	}

	@Override
	public boolean supports(String jdbcUrl) {
		// The check is null-safe; parseJdbcUrl relies on it having returned true, because it cuts
		// off the prefix without checking.
		return jdbcUrl != null && jdbcUrl.startsWith(JDBC_PREFIX);
	}

	@Override
	public DbCfg parseJdbcUrl(String jdbcUrl) {
		// Format that we are handling:
		// - jdbc:duckdb: => In-memory
		// - jdbc:duckdb::memory: => In-memory (explicit)
		// - jdbc:duckdb:/path/to/db => File-based

		String remaining = jdbcUrl.substring(JDBC_PREFIX.length());

		// Split into connection part and query string
		String[] parts = remaining.split("\\?", 2);
		// A limit of 2 leaves any later '?' in the query part; for example
		// "jdbc:duckdb:/data/a.duckdb?user=u;password=p" splits into "/data/a.duckdb" and
		// "user=u;password=p".
		String connectionPart = parts[0];

		// Parse properties from query string, ';' is treated like '&'
		Map<String, String> properties = new HashMap<>();
		if (parts.length > 1) {
			// In that example the parser receives "user=u&password=p"; without a query string,
			// properties stays the empty map and both lookups below give null.
			properties = JdbcParserUtil.parseProperties(parts[1].replace(";", "&"));
		}

		// Username and password from properties or null
		String dbUser = properties.get("user");
		String dbPwd = properties.get("password");

		// Any remainder that starts with ':' counts as in-memory, whatever follows it; a remainder
		// that is non-empty and not "memory" becomes a "59" file config whose path is the
		// remainder unchanged.
		if (connectionPart.startsWith(":")) {
			// In-memory (jdbc:duckdb::memory:)
			String dbPath = connectionPart.substring(1); // Remove leading ':'
			// Every in-memory form is given to connect as the host "mem:", which it opens as the
			// shared in-memory database.
			return DbCfg.createDbCfg("60", null, "mem:", 0, null, dbUser, dbPwd, "0", 0, null);
		}
		else if (connectionPart.isEmpty() || connectionPart.equals("memory")) {
			// In-memory without the extra ':'
			return DbCfg.createDbCfg("60", null, "mem:", 0, null, dbUser, dbPwd, "0", 0, null);
		}
		else {
			// File-based
			return DbCfg.createDbCfg("59", null, connectionPart, 0, null, dbUser, dbPwd, "0", 0, null);
		}
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onUnload() {
		try {
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Driver d = drivers.nextElement();
				// The driver's defining class loader is compared with this plugin's, so only
				// drivers shipped with the plugin are removed; drivers of the host and of other
				// plugins stay registered, while DriverManager would otherwise keep this loader
				// reachable through them.
				if (d.getClass().getClassLoader() == this.getClass().getClassLoader()) {
					DriverManager.deregisterDriver(d);
					log.info("Deregister driver: {}", d.getClass().getName());
				}
			}
		}
		catch (Exception e) {
			// The error is logged and swallowed so that unloading goes on, but a failure midway
			// leaves the remaining drivers registered.
			log.error("Error deregistering DuckDB drivers", e);
		}
	}

	@Override
	public Tab createTab() {
		// A new informational tab is built on each call, titled with getDisplayName.
		VBox content = new VBox(12);
		content.setPadding(new Insets(16));
		content.getChildren().addAll(
				new Label("DuckDB Plugin"),
				new Label("This plugin adds DuckDB file and in-memory support to SQLife.")
		);

		Tab tab = new Tab(getDisplayName());
		tab.setContent(content);
		return tab;
	}

}
