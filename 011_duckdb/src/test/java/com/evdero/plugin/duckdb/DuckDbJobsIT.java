/*
 * Runs the DuckDB plug-in's jobs against real DuckDB databases. Setup builds a file database in a
 * temporary directory once, with tables, constraints, indexes, a view, a sequence, a macro, an
 * enum type and a second schema. Other tests use in-memory databases. The worker and session sid
 * opened in setup are shared by most tests, and some of those tests add tables (note, ledger) or
 * change one (proj) in that file. Type code 59 is the file-database type and 60 the in-memory one,
 * as the parse and file-chooser checks show.
 */
package com.evdero.plugin.duckdb;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JobRunner;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job of the DuckDB plug-in, run through the plug-in as the start loads it. */
class DuckDbJobsIT {

  /**
   * The first entry of PLUGINS is used as the DuckDB plug-in.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  /**
   * The desktop app's client, cast to LocalClient, opens and closes the shared session and
   * supplies the adapter.
   */
  static final LocalClient CLIENT = (LocalClient) DesktopApp.client;

  /**
   * JUnit creates the static directory once for the whole class, so every test sees the same
   * app.duckdb.
   */
  @TempDir
  static Path dir;
  static String url;
  static AbstractWorker worker;
  static String sid;

  @BeforeAll
  static void createDatabase() {

    url = "jdbc:duckdb:" + dir.resolve("app.duckdb");
    worker = PLUGIN.web().createWorker("59", DesktopApp.MEMO);
    // Opened on the file URL with worker type 59; this session is shared by most tests below.
    sid = ok(CLIENT.connect(worker, cfg(url)));
    // The statements run in order because each may depend on earlier ones: emp references dept,
    // the view reads emp, and the index on s2.t2 needs the schema and table first.
    for (String sql : List.of(
            "CREATE TABLE dept (id INTEGER PRIMARY KEY, title VARCHAR)",
            "CREATE TABLE emp (id INTEGER PRIMARY KEY, name VARCHAR NOT NULL UNIQUE, salary DECIMAL(10,2) DEFAULT 0,"
                    + " photo BLOB, dept_id INTEGER REFERENCES dept(id), CHECK (salary >= 0))",
            "CREATE TABLE proj (id INTEGER, title VARCHAR, budget INTEGER)",
            "CREATE INDEX idx_emp_name ON emp(name)",
            "INSERT INTO emp (id, name) SELECT i, 'n' || i FROM range(1, 121) t(i)",
            "CREATE VIEW v_emp AS SELECT id, name FROM emp",
            "CREATE SEQUENCE seq_emp START 10",
            "CREATE MACRO twice(x) AS x * 2",
            "CREATE TYPE mood AS ENUM ('sad', 'happy')",
            "CREATE SCHEMA s2",
            "CREATE TABLE s2.t2 (a INTEGER)",
            "CREATE INDEX idx_t2 ON s2.t2(a)")) {
      ok(worker.execute(sid, new SqlWrapper(sql)));
    }
    // One commit after all statements makes them visible to the other sessions that later tests
    // open on the same file.
    ok(worker.commit(sid));
  }

  @AfterAll
  static void close() {

    CLIENT.disconnect(sid);
  }

  static DbCfg cfg(String jdbcUrl) {

    // Parses a JDBC URL through the loaded plug-ins into a DbCfg, which takes its type and host
    // from the URL.
    return DesktopApp.parse(PLUGINS, jdbcUrl);
  }

  static AbstractAdapter adapter() {

    // The adapter for type 59, fetched over the shared session.
    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("59", CLIENT, sid);
  }

  @Test
  void loadedParsedAndTabAndFileRules() throws Exception {

    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    assertEquals("DuckDB Plugin", plugin.get("displayName").asText());
    // The code list is rewritten as a quoted JSON array: "[59, 60]" loses its spaces, gets a quote
    // after "[", around each comma and before "]", and becomes ["59","60"].
    assertEquals("[\"59\",\"60\"]", plugin.get("webDbTypes").findValuesAsText("code").toString().replace(" ", "").replace("[", "[\"")
            .replace(",", "\",\"").replace("]", "\"]"));
    // The file path becomes the host, an empty path gives "mem:", and ":memory:" selects type 60.
    assertEquals("/data/app.duckdb", cfg("jdbc:duckdb:/data/app.duckdb").getDbHost());
    assertEquals("mem:", cfg("jdbc:duckdb:").getDbHost());
    assertEquals("60", cfg("jdbc:duckdb::memory:").getDbType());
    // A URL no plug-in knows makes parse exit with code 2.
    assertEquals("2", start("parse", "jdbc:nosuch:x")[0]);

    DesktopApp.startFx();
    assertEquals("DuckDB Plugin", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
    assertEquals(List.of("*.duckdb", "*.db"), PLUGIN.plugin().getFileChooserPatterns("59"));
    assertEquals("DuckDB Database Files(*.duckdb)", PLUGIN.plugin().getFileChooserDescription("59"));
    File db = Files.createFile(dir.resolve("other.db")).toFile();
    // A .db file is accepted, while a .csv file and a directory are not.
    assertTrue(PLUGIN.plugin().validateFileSelection("59", db));
    assertFalse(PLUGIN.plugin().validateFileSelection("59", Files.createFile(dir.resolve("x.csv")).toFile()));
    assertFalse(PLUGIN.plugin().validateFileSelection("59", dir.toFile()));
    assertEquals(List.of("*.*"), PLUGIN.plugin().getFileChooserPatterns("60"));
  }

  @Test
  void parsedUrlsOpenTheirDatabasesAndSessions() {

    AbstractWorker w = PLUGIN.web().createWorker("60", DesktopApp.MEMO);
    // Memory sessions share one in-memory database.
    String first = ok(w.connect(cfg("jdbc:duckdb:")));
    ok(w.execute(first, new SqlWrapper("CREATE TABLE m (x INTEGER)")));
    ok(w.commit(first));
    // The second connect uses the other memory URL and still sees m, which only the first session
    // created and committed.
    String second = ok(w.connect(cfg("jdbc:duckdb::memory:")));
    assertEquals(List.of("m"), ok(w.getTables(second, "main")).stream().map(DbTable::getName).toList());
    ok(w.disconnect(second, false, null));
    ok(w.disconnect(first, false, null));
    // A file session: schema switch, a reconnect to the same file, disconnect.
    String file = ok(w.connect(cfg(url)));
    ok(w.setDefaultSchema(file, "s2"));
    failed(w.setDefaultSchema(file, "nope"), "nope");
    // reconnect on the same file returns a new session id. The check below shows the old id is no
    // longer valid afterwards.
    String again = ok(w.reconnect(cfg(url), file));
    assertTrue(ok(w.getTables(again, "main")).stream().anyMatch(t -> t.getName().equals("emp")));
    failed(w.getSchemaList(file), "session is invalid");
    ok(w.disconnect(again, true, "main"));
    // A file under a directory that does not exist fails to open, with "missing" in the message.
    failed(w.connect(cfg("jdbc:duckdb:" + dir.resolve("missing/x.duckdb"))), "missing");
  }

  @Test
  void browse() {

    assertEquals(List.of("main", "s2"), ok(worker.getSchemaList(sid)).stream().map(s -> s.getSchemaName()).toList());
    // Each entry is compared as schema.name:KIND, in the order returned.
    assertEquals(List.of("main.idx_emp_name:INDEX", "main.dept:TABLE", "main.emp:TABLE", "main.proj:TABLE", "main.v_emp:VIEW"),
            names(ok(worker.getObjectList(sid, "main", List.of("TABLE", "VIEW", "INDEX")))));
    assertEquals(List.of("s2.idx_t2:INDEX", "s2.t2:TABLE"), names(ok(worker.getObjectList(sid, "s2", List.of("TABLE", "INDEX")))));
    // The exportable objects are the tables and the view, without the index.
    assertEquals(List.of("main.dept:TABLE", "main.emp:TABLE", "main.proj:TABLE", "main.v_emp:VIEW"),
            names(ok(worker.getExportableObjects(sid, "main"))));
    assertTrue(names(ok(worker.getObjectsFast(sid, "main", false)))
            .containsAll(List.of("main.twice:FUNCTION", "main.seq_emp:SEQUENCE", "main.mood:TYPE")));

    DbTable emp = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(sid, "main", "emp")));
    // DECIMAL keeps its precision and scale in the type name while its type code is Types.DECIMAL.
    assertEquals(List.of("INTEGER", "VARCHAR", "DECIMAL(10,2)", "BLOB", "INTEGER"),
            emp.getColumns().stream().map(c -> c.getTypeName()).toList());
    assertEquals(Types.DECIMAL, emp.getColumns().get(2).getType());
    // The check constraint carries its expression as the condition; for the other kinds the
    // condition holds the column name.
    assertEquals(List.of("PRIMARY KEY id", "UNIQUE name", "FOREIGN KEY dept_id", "CHECK (salary >= 0)"),
            emp.getConstraints().stream().map(c -> c.getType() + " " + c.getCondition()).toList());
    assertEquals("dept", emp.getConstraints().get(2).getRefTable());
    assertEquals(List.of("name"), emp.getIndices().getFirst().getColumnNames());
    assertEquals(2, assertInstanceOf(DbView.class, ok(worker.getTableAndView(sid, "main", "v_emp"))).getColumns().size());
    // Missing tables and types fail with "not found" messages that carry the asked-for name.
    failed(worker.getTableAndView(sid, "main", "nope"), "not found: nope");
    assertEquals(2, ok(worker.getColumnsFast(sid, "main", "dept")).size());
    assertEquals("ENUM", ok(worker.getType(sid, "main", "mood")).getTypeCode());
    failed(worker.getType(sid, "main", "nope"), "Type not found: nope");
  }

  @Test
  void ddlOfEachObjectType() {

    ObjectOption option = new ObjectOption();
    // With a default ObjectOption the table DDL names its primary key EMP_ID_PKEY and also
    // includes the index statement, all in upper case.
    String table = ok(worker.loadDDL(sid, object("main", "emp", ObjectType.TABLE), option));
    assertTrue(table.contains("CONSTRAINT EMP_ID_PKEY PRIMARY KEY (ID)") && table.contains("CREATE INDEX IDX_EMP_NAME ON MAIN.EMP (NAME);"), table);
    String view = ok(worker.loadDDL(sid, object("main", "v_emp", ObjectType.VIEW), option));
    assertEquals("CREATE VIEW MAIN.V_EMP AS\nSELECT id, \"name\" FROM emp;", view);
    // The table and view DDL build the objects again in a new database.
    String copy = ok(worker.connect(cfg("jdbc:duckdb:" + dir.resolve("copy.duckdb"))));
    // parseBlocks splits the table and view DDL into statements, and each runs on a new
    // copy.duckdb session to show the text is valid.
    for (Block block : adapter().parseBlocks(table + view)) {
      ok(worker.execute(copy, new SqlWrapper(block.getText())));
    }
    // The macro comes back as a CREATE FUNCTION, the sequence keeps its START 10, and the index
    // DDL keeps its original lower-case text.
    assertEquals("CREATE FUNCTION MAIN.TWICE(x) AS (x * 2);", ok(worker.loadDDL(sid, object("main", "twice", ObjectType.FUNCTION), option)));
    assertTrue(ok(worker.loadDDL(sid, object("main", "seq_emp", ObjectType.SEQUENCE), option)).endsWith("START 10;"));
    assertEquals("CREATE INDEX idx_t2 ON s2.t2(a);", ok(worker.loadDDL(sid, object("s2", "idx_t2", ObjectType.INDEX), option)));
    assertEquals("CREATE TYPE MAIN.MOOD AS ENUM('sad', 'happy');", ok(worker.loadDDL(sid, object("main", "mood", ObjectType.TYPE), option)));
  }

  @Test
  void runAndPageThroughTheStart() throws Exception {

    pagesThroughTheStart(url);
  }

  @Test
  void insertAnswersItsUpdateCount() throws Exception {

    // "call" runs two jobs chained by "then" on an in-memory database. The second answer in the
    // printed output carries the insert's update count, 3.
    String printed = start("call", "jdbc:duckdb:", "execute", "CREATE TABLE t (a INT)", "then", "execute", "INSERT INTO t VALUES (1), (2), (3)")[1];
    assertEquals(3, answers(printed).get(1).at("/data/updateCount").asInt(), printed);
  }

  @Test
  void rowEditsCommitRollbackAndLobs() throws Exception {

    String id = ok(worker.connect(cfg(url)));
    // The helper edits rows and reads the BLOB, then returns the update statement it ran, keyed on
    // ID.
    assertEquals("UPDATE main.emp SET name = ? WHERE ID = ?", editRowsAndReadLob(worker, adapter(), id, "main", "emp"));
    // A query naming an unknown column fails with that name in the message.
    failed(worker.execute(id, new SqlWrapper("select nope from emp")), "nope");
    worker.disconnect(id, true, null);
  }
  @Test
  void explainByWorkerAndView() throws Exception {

    // The worker's plain plan text for a keyed lookup contains "Table: ".
    assertTrue(ok(worker.explain(sid, new SqlWrapper("select * from emp where id = 1"))).getPlainText().contains("Table: "));
    failed(worker.explain(sid, new SqlWrapper("select * from nope")), "nope");
    DesktopApp.startFx();
    ExplainView view = (ExplainView) DesktopApp.explainView(PLUGIN, cfg(url), sid, "select name from emp");
    // Either operator spelling is accepted in the view's plan text.
    assertTrue(view.getTaExplainText().getText().contains("SEQ_SCAN") || view.getTaExplainText().getText().contains("Seq Scan"));
    Path png = dir.resolve("explain.png");
    assertEquals("0", start("show", url, "explain", "select name from emp", "--snapshot", png.toString())[0]);
    assertTrue(Files.size(png) > 1000);
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewMakesAColumnNullableWithADefaultHoldingASemicolon() {

    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE note (id INTEGER, body VARCHAR NOT NULL)")));
    ok(worker.commit(sid));
    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(url), sid, "main", "note");
    sqlAfter(view, v -> {
      TableView<Object> columns = (TableView<Object>) v.lookup("#tvColumns");
      // Row 1 is body, which is made nullable and given the default 'a;b', a quoted literal that
      // holds a semicolon.
      tick(columns, "tcColNullable", 1);
      type(columns, "tcColDefault", 1, "'a;b'");
      ((Button) v.lookup("#btnSave")).fire();
    });
    // The catalog reports YES and the literal unchanged, so the semicolon did not split the saved
    // statement.
    assertEquals("[[\"YES\",\"'a;b'\"]]", rows(worker, sid, "SELECT is_nullable, column_default FROM information_schema.columns"
            + " WHERE table_name = 'note' AND column_name = 'body'"));
  }

  @Test
  void aChangeThatAnswersRowsStaysUncommittedAndAFailedBatchLeavesTheSessionUsable() {

    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE ledger (id INTEGER PRIMARY KEY)")));
    ok(worker.commit(sid));
    // An INSERT with RETURNING answers rows yet is still marked uncommitted. The rollback then
    // leaves the table empty.
    assertTrue(ok(worker.execute(sid, new SqlWrapper("INSERT INTO ledger VALUES (1) RETURNING id"))).isUncommitted());
    ok(worker.rollback(sid));
    assertEquals("[[0]]", rows(worker, sid, "SELECT count(*) FROM ledger"));
    // The batch inserts 2 twice, and the second row breaks the primary key. The count stays 0, so
    // the batch's first row is not kept either, and the query still runs on the same session.
    failed(worker.executeBatch(sid, new SqlWrapper("INSERT INTO ledger VALUES (?)"), List.of(List.of(2), List.of(2))), "duplicate key");
    assertEquals("[[0]]", rows(worker, sid, "SELECT count(*) FROM ledger"));
  }

  @Test
  void tablePropertiesViewEditsAndSaves() {

    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(url), sid, "main", "proj");
    List<DbObjectEvent> saved = new ArrayList<>();
    // The returned text is the SQL the view ran, one statement per line, and the save fires one
    // object event.
    String sql = editAndSave(view, "VARCHAR(80)", "idx_proj_budget", "budget", "pk_proj", null, "id", saved);
    assertEquals("""
            ALTER TABLE main.proj ALTER COLUMN title TYPE VARCHAR(80);
            ALTER TABLE main.proj ALTER COLUMN title DROP NOT NULL;
            ALTER TABLE main.proj ALTER COLUMN title DROP DEFAULT;
            ALTER TABLE main.proj ADD PRIMARY KEY (id);
            CREATE INDEX idx_proj_budget ON main.proj (budget);""", sql);
    assertEquals(1, saved.size());
    // Reading proj back shows that the primary key and the new index were created.
    DbTable proj = (DbTable) ok(worker.getTableAndView(sid, "main", "proj"));
    assertEquals(List.of("PRIMARY KEY"), proj.getConstraints().stream().map(DbTable.Constraint::getType).toList());
    assertEquals(List.of("idx_proj_budget"), proj.getIndices().stream().map(DbTable.Index::getIndexName).toList());
  }

  @Test
  void adapterServices() {

    AbstractAdapter adapter = adapter();
    assertTrue(List.of(adapter.getTypeNames()).containsAll(List.of("HUGEINT", "VARCHAR", "BLOB")));
    // numeric(8,2) maps to Types.DECIMAL, and Types.CHAR maps to the native name VARCHAR.
    assertEquals(Types.DECIMAL, adapter.getSqlType("numeric(8,2)"));
    assertEquals("VARCHAR", adapter.getNativeType(Types.CHAR));
    assertEquals("FOREIGN KEY", adapter.fromConstraintTypeConstant(adapter.toConstraintTypeConstant("foreign key")));
    // A hash index type comes back as BTREE after the round trip through the constant.
    assertEquals("BTREE", adapter.fromIndexTypeConstant(adapter.toIndexTypeConstant("hash")));
    assertEquals(List.of("Server", "Extensions"), adapter.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    // parseBlocks keeps 'a;b' whole and splits only at semicolons outside quotes. The comment line
    // that starts the second block is removed before comparing.
    assertEquals(List.of("SELECT 'a;b'", "CREATE TABLE t (x INTEGER)"),
            adapter.parseBlocks("SELECT 'a;b';\n-- note\nCREATE TABLE t (x INTEGER);").stream()
                    .map(b -> b.getText().replace("-- note\n", "")).toList());
    assertTrue(adapter.getCreateTableSql("s2").startsWith("CREATE TABLE s2.table_name"));
    // Extension SQL installs and then loads the extension, one statement per line.
    assertEquals("INSTALL JSON;\nLOAD JSON;\n", adapter.getCreateExtensionSql(object("main", "json", ObjectType.EXTENSION)).getSql());
    assertEquals("DROP SECRET S3_KEY", adapter.getDropSecretSql(object(null, "s3_key", ObjectType.SECRET)).getSql());
    // Mixed-case names are quoted and all-lower-case names are upper-cased.
    assertEquals("\"Mixed\"", adapter.regularize("Mixed", true));
    assertEquals("EMP", adapter.regularize("emp", true));
  }
}
