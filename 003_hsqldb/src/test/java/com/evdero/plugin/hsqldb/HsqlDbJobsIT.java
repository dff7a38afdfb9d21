/*
 * Drives every job of the HyperSQL plug-in end to end against real databases. These are a file
 * database in a JUnit temporary directory, several named in-memory databases, and a network server
 * started from the plug-in's own jar. createDatabase builds the shared worker and session once
 * before all tests, and close ends that session after them. Tests that edit shared objects, such
 * as PROJ gaining a wider TITLE, an index and a unique constraint, leave those changes for later
 * tests. Tests needing isolation open their own worker or a separate mem database, and JavaFX
 * tests start the toolkit before touching a view.
 */
package com.evdero.plugin.hsqldb;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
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
import com.evdero.testkit.PluginJobs;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job of the HyperSQL plug-in, run through the plug-in as the start loads it. */
class HsqlDbJobsIT {

  /**
   * The first plug-in PluginJobs loaded; tabAndFileChooserRules confirms by its tab text that it
   * is the HyperSQL one.
   */
  static final PluginHost.Loaded PLUGIN = PluginJobs.PLUGINS.getFirst();
  /**
   * The desktop client, cast so its connect(worker, cfg) and disconnect(sid) can be called; the
   * sessions that adapter() and the desktop views work on are opened through it.
   */
  static final LocalClient CLIENT = (LocalClient) DesktopApp.client;

  /**
   * Static, so JUnit makes one directory for the whole class; the file database, the server
   * database, the chooser test files and the explain snapshot all live in it.
   */
  @TempDir
  static Path dir;
  /**
   * JDBC URL of the shared file database, with user SA and an empty password written inline so the
   * parsed config carries the credentials.
   */
  static String url;
  /**
   * Worker shared by most tests; tests that reconnect or disconnect sessions make their own with
   * newWorker.
   */
  static AbstractWorker worker;
  /**
   * Session id of the shared connection, set by createDatabase and closed by close.
   */
  static String sid;

  @BeforeAll
  static void createDatabase() {

    // dir.resolve("db") names the database's file set inside the temporary directory, so every run
    // starts from an empty database.
    url = "jdbc:hsqldb:file:" + dir.resolve("db") + ";user=SA;password=";
    worker = newWorker();
    sid = ok(CLIENT.connect(worker, cfg(url)));
    // Creates every kind of object the browse and DDL tests expect. The INSERT numbers rows with
    // ROWNUM() over INFORMATION_SCHEMA.COLUMNS, used only as a row source, so EMP gets IDs 1..120
    // named n1..n120 as long as that view has at least 120 rows. The trigger is created after the
    // insert, so those rows keep the SALARY default 0.
    for (String sql : List.of(
            "CREATE TABLE DEPT (ID INT PRIMARY KEY, TITLE VARCHAR(50))",
            "CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(100) NOT NULL, SALARY DECIMAL(10,2) DEFAULT 0,"
                    + " PHOTO BLOB, DEPT_ID INT, CONSTRAINT FK_EMP_DEPT FOREIGN KEY (DEPT_ID) REFERENCES DEPT(ID),"
                    + " CONSTRAINT CK_SALARY CHECK (SALARY >= 0))",
            "CREATE TABLE PROJ (ID INT PRIMARY KEY, TITLE VARCHAR(50) DEFAULT 'none' NOT NULL, BUDGET INT)",
            "CREATE INDEX IDX_EMP_NAME ON EMP(NAME)",
            "INSERT INTO EMP (ID, NAME) SELECT ROWNUM(), 'n' || ROWNUM() FROM INFORMATION_SCHEMA.COLUMNS LIMIT 120",
            "CREATE VIEW V_EMP AS SELECT ID, NAME FROM EMP",
            "CREATE SEQUENCE SEQ_EMP START WITH 10 INCREMENT BY 5",
            "CREATE FUNCTION TWICE(X INT) RETURNS INT RETURN X * 2",
            "CREATE PROCEDURE TOUCH_EMP(IN N VARCHAR(100)) MODIFIES SQL DATA BEGIN ATOMIC UPDATE EMP SET NAME = N WHERE ID = 1; END",
            "CREATE TRIGGER TRG_EMP BEFORE INSERT ON EMP REFERENCING NEW ROW AS R FOR EACH ROW SET R.SALARY = 1")) {
      ok(worker.execute(sid, new SqlWrapper(sql)));
    }
    // Commits the inserted rows so the other sessions that tests open on the same url can see
    // them.
    ok(worker.commit(sid));
  }

  @AfterAll
  static void close() {

    CLIENT.disconnect(sid);
  }

  /**
   * Each call returns a new worker for type code "57" backed by DesktopApp.MEMO.
   */
  static AbstractWorker newWorker() {

    return PLUGIN.web().createWorker("57", DesktopApp.MEMO);
  }

  /**
   * Parses a JDBC URL into a connection config by handing it, with the loaded plug-ins, to
   * DesktopApp.parse, the same path any URL the tests use goes through.
   */
  static DbCfg cfg(String jdbcUrl) {

    return DesktopApp.parse(PluginJobs.PLUGINS, jdbcUrl);
  }

  /**
   * The plug-in's JDBC adapter bound to the shared session, cast to AbstractAdapter for services
   * such as parseBlocks and regularize.
   */
  static AbstractAdapter adapter() {

    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("57", CLIENT, sid);
  }

  @Test
  void tabAndFileChooserRules() throws Exception {

    // The toolkit must be running before onFx can run createTab on the FX thread.
    DesktopApp.startFx();
    Tab tab = DesktopApp.onFx(() -> PLUGIN.plugin().createTab());
    assertEquals("HyperSQL Plugin", tab.getText());
    assertEquals("HyperSQL Database Files(*.script)", PLUGIN.plugin().getFileChooserDescription("57"));
    assertEquals(List.of("*.script"), PLUGIN.plugin().getFileChooserPatterns("57"));
    // Real files are created because validation takes File objects. The same app.data rejected
    // under "57" is accepted under "58", whose only pattern is *.*.
    File script = Files.createFile(dir.resolve("app.script")).toFile();
    File other = Files.createFile(dir.resolve("app.data")).toFile();
    assertTrue(PLUGIN.plugin().validateFileSelection("57", script));
    assertFalse(PLUGIN.plugin().validateFileSelection("57", other));
    assertFalse(PLUGIN.plugin().validateFileSelection("57", dir.toFile()));
    assertFalse(PLUGIN.plugin().validateFileSelection("57", null));
    assertEquals(List.of("*.*"), PLUGIN.plugin().getFileChooserPatterns("58"));
    assertTrue(PLUGIN.plugin().validateFileSelection("58", other));
  }

  @Test
  void parsedUrlsOpenTheirDatabases() throws Exception {

    AbstractWorker w = newWorker();
    // Opens the shared file database a second time, on a new worker, while the shared session
    // still holds it, and finds EMP there.
    String file = ok(w.connect(cfg(url)));
    assertTrue(ok(w.getTables(file, "PUBLIC")).stream().anyMatch(t -> t.getName().equals("EMP")));
    // A memory database without user and password: the driver's defaults apply.
    String mem = ok(w.connect(cfg("jdbc:hsqldb:mem:jobs")));
    ok(w.execute(mem, new SqlWrapper("CREATE TABLE M (X INT)")));
    // The table made over the credential-less session shows up in a new session that names SA, so
    // both reached the same mem:jobs database.
    assertEquals(1, ok(w.getTables(ok(w.connect(cfg("jdbc:hsqldb:mem:jobs;user=SA"))), "PUBLIC")).size());
    // The same database refuses a wrong password, and the failure message must contain the
    // driver's wording.
    failed(w.connect(cfg("jdbc:hsqldb:mem:jobs;user=SA;password=wrong")), "invalid authorization");
    // A user without admin rights connects too.
    ok(w.execute(mem, new SqlWrapper("CREATE USER BOB PASSWORD 'pw'")));
    ok(w.connect(cfg("jdbc:hsqldb:mem:jobs;user=BOB;password=pw")));
    // The network server from the plug-in's own HSQLDB jar.
    int port = Integer.getInteger("hsqldb.port", 9001);
    // Server is loaded through the layer's loader for the org.hsqldb module, so it runs from the
    // plug-in's jar rather than the test class path. --no_system_exit keeps the server from ending
    // the test JVM, and --silent keeps it quiet.
    PLUGIN.layer().findLoader("org.hsqldb").loadClass("org.hsqldb.server.Server").getMethod("main", String[].class)
            .invoke(null, (Object) new String[]{"--database.0", "file:" + dir.resolve("srv"), "--dbname.0", "sales",
                    "--port", String.valueOf(port), "--silent", "true", "--no_system_exit", "true"});
    // The path part sales is the alias given by --dbname.0, so this URL reaches the srv database
    // file.
    String server = ok(w.connect(cfg("jdbc:hsqldb:hsql://localhost:" + port + "/sales;user=SA;password=")));
    assertTrue(ok(w.getSchemaList(server)).stream().anyMatch(s -> s.getSchemaName().equals("PUBLIC")));
    // A database made elsewhere keeps its syntax mode when an admin connects.
    assertEquals("[[\"false\"]]", rows(w, server, "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES WHERE PROPERTY_NAME = 'sql.syntax_ora'"));
    // An alias the server was not started with is refused with the driver's message.
    failed(w.connect(cfg("jdbc:hsqldb:hsql://localhost:" + port + "/nosuch;user=SA;password=")), "alias does not exist");
    // SHUTDOWN closes the server's sales database; its answer is not checked.
    w.execute(server, new SqlWrapper("SHUTDOWN"));
  }

  @Test
  void sessions() {

    AbstractWorker w = newWorker();
    String id = ok(w.connect(cfg(url)));
    // Switching to an existing schema succeeds, while a missing one fails with a message naming
    // it.
    ok(w.setDefaultSchema(id, "INFORMATION_SCHEMA"));
    failed(w.setDefaultSchema(id, "NOPE"), "invalid schema name: NOPE");
    // reconnect hands back a new id, and from then on the old id is refused for any job.
    String again = ok(w.reconnect(cfg(url), id));
    assertNotEquals(id, again);
    failed(w.getSchemaList(id), "session is invalid");
    // The first disconnect of the new id succeeds, and a second one finds the session already
    // invalid.
    ok(w.disconnect(again, false, "PUBLIC"));
    failed(w.disconnect(again, false, null), "session is invalid");
  }

  @Test
  void browse() {

    // The schema list comes back in name order, with the two system schemas around PUBLIC.
    assertEquals(List.of("INFORMATION_SCHEMA", "PUBLIC", "SYSTEM_LOBS"),
            ok(worker.getSchemaList(sid)).stream().map(s -> s.getSchemaName()).toList());
    // names renders each object as schema.name:TYPE; only the requested types appear, tables
    // before the view.
    assertEquals(List.of("PUBLIC.DEPT:TABLE", "PUBLIC.EMP:TABLE", "PUBLIC.PROJ:TABLE", "PUBLIC.V_EMP:VIEW"),
            names(ok(worker.getObjectList(sid, "PUBLIC", List.of("TABLE", "VIEW")))));
    assertTrue(names(ok(worker.getObjectList(sid, "PUBLIC", List.of("INDEX")))).contains("PUBLIC.IDX_EMP_NAME:INDEX"));
    // Exportable objects cover every kind setup created except the index and constraints, grouped
    // by kind: tables, view, sequence, function, procedure, trigger.
    assertEquals(List.of("PUBLIC.DEPT:TABLE", "PUBLIC.EMP:TABLE", "PUBLIC.PROJ:TABLE", "PUBLIC.V_EMP:VIEW", "PUBLIC.SEQ_EMP:SEQUENCE", "PUBLIC.TWICE:FUNCTION",
            "PUBLIC.TOUCH_EMP:PROCEDURE", "PUBLIC.TRG_EMP:TRIGGER"), names(ok(worker.getExportableObjects(sid, "PUBLIC"))));
    // With true, getObjectsFast also lists constraints such as CK_SALARY alongside the other
    // objects.
    assertTrue(names(ok(worker.getObjectsFast(sid, "PUBLIC", true))).containsAll(List.of("PUBLIC.CK_SALARY:CONSTRAINT", "PUBLIC.SEQ_EMP:SEQUENCE")));

    DbTable emp = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(sid, "PUBLIC", "EMP")));
    // Each column shows its name, type name and java.sql.Types code: 4 INTEGER, 12 VARCHAR, 3
    // DECIMAL, 2004 BLOB. The BLOB, declared without a size, reports the database's default
    // length.
    assertEquals(List.of("ID INTEGER 4", "NAME VARCHAR(100) 12", "SALARY DECIMAL(10,2) 3", "PHOTO BLOB(1073741824) 2004", "DEPT_ID INTEGER 4"),
            emp.getColumns().stream().map(c -> c.getName() + " " + c.getTypeName() + " " + c.getType()).toList());
    // Constraint types are one-letter codes c, f and p. The primary key was declared without a
    // name, so it is compared by its column list instead.
    assertEquals(List.of("c CK_SALARY", "f FK_EMP_DEPT", "p [ID]"), emp.getConstraints().stream()
            .map(c -> c.getType() + " " + (c.getType().equals("p") ? c.getColumnNames() : c.getName())).toList());
    // The first index is the primary-key index, listed ahead of IDX_EMP_NAME.
    assertTrue(emp.getIndices().getFirst().isPrimaryIndex());
    assertEquals("TRG_EMP BEFORE EACH ROW INSERT", emp.getTriggers().getFirst().getName() + " "
            + emp.getTriggers().getFirst().getType() + " " + emp.getTriggers().getFirst().getEvent());
    DbView view = assertInstanceOf(DbView.class, ok(worker.getTableAndView(sid, "PUBLIC", "V_EMP")));
    assertEquals(2, view.getColumns().size());
    // A missing object fails with a not found message that names it.
    failed(worker.getTableAndView(sid, "PUBLIC", "NOPE"), "not found: NOPE");
    assertEquals(List.of("ID", "TITLE"), ok(worker.getColumnsFast(sid, "PUBLIC", "DEPT")).stream().map(DbColumn::getName).toList());
    assertEquals(List.of("NAME"), ok(worker.getIndex(sid, "PUBLIC", "IDX_EMP_NAME")).getColumnNames());
    assertEquals("c", ok(worker.getConstraint(sid, "PUBLIC", "CK_SALARY")).getType());
    // getConstraint's message for a missing name is matched with a capital N, unlike
    // getTableAndView's.
    failed(worker.getConstraint(sid, "PUBLIC", "NOPE"), "Not found");
  }

  @Test
  void compositeKeyTableDetailsDdlAndIndex() {

    // A separate mem database keeps table P out of the shared PUBLIC schema.
    String id = ok(worker.connect(cfg("jdbc:hsqldb:mem:composite;user=SA;password=")));
    ok(worker.execute(id, new SqlWrapper("CREATE TABLE P (CODE VARCHAR(10), NR INT, PRIMARY KEY (CODE, NR))")));
    DbTable p = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(id, "PUBLIC", "P")));
    // The unnamed primary-key index is looked up by the name the table details report. getIndex
    // must return both key columns in declared order.
    assertEquals(List.of("CODE", "NR"), ok(worker.getIndex(id, "PUBLIC", p.getIndices().getFirst().getIndexName())).getColumnNames());
    String ddl = ok(worker.loadDDL(id, object("PUBLIC", "P", ObjectType.TABLE), new ObjectOption()));
    // The DDL states the composite key as a single PRIMARY KEY clause listing both columns.
    assertTrue(ddl.contains("PRIMARY KEY (CODE, NR)"), ddl);
    worker.disconnect(id, true, null);
  }

  @Test
  void ddlOfEachObjectType() {

    ObjectOption option = new ObjectOption();
    // Table DDL puts each column on its own line with a four-space indent and qualified names.
    // Each index follows as a separate statement.
    String table = ok(worker.loadDDL(sid, object("PUBLIC", "EMP", ObjectType.TABLE), option));
    assertTrue(table.startsWith("CREATE TABLE PUBLIC.EMP (\n    ID INTEGER,\n    NAME VARCHAR(100) NOT NULL,"), table);
    assertTrue(table.contains("CREATE INDEX IDX_EMP_NAME ON PUBLIC.EMP (NAME);"), table);
    // The generated DDL builds the table again elsewhere.
    String copy = ok(worker.connect(cfg("jdbc:hsqldb:mem:ddl")));
    // From each FOREIGN to the end of its line becomes a comment, because mem:ddl has no DEPT
    // table to reference. parseBlocks then splits the DDL into statements that run one by one.
    for (Block block : adapter().parseBlocks(table.replace("FOREIGN", "--"))) {
      ok(worker.execute(copy, new SqlWrapper(block.getText())));
    }
    // View DDL is rebuilt from the stored query, which comes back qualified and without the space
    // after the comma.
    assertEquals("CREATE VIEW PUBLIC.V_EMP AS\nSELECT ID,NAME FROM PUBLIC.EMP", ok(worker.loadDDL(sid, object("PUBLIC", "V_EMP", ObjectType.VIEW), option)));
    assertEquals("CREATE SEQUENCE PUBLIC.SEQ_EMP START WITH 10 INCREMENT BY 5;", ok(worker.loadDDL(sid, object("PUBLIC", "SEQ_EMP", ObjectType.SEQUENCE), option)));
    // Routine bodies are normalised the same way, so the checks look for X*2 and NAME=N rather
    // than the text as created.
    assertTrue(ok(worker.loadDDL(sid, object("PUBLIC", "TWICE", ObjectType.FUNCTION), option)).contains("RETURN X*2"));
    assertTrue(ok(worker.loadDDL(sid, object("PUBLIC", "TOUCH_EMP", ObjectType.PROCEDURE), option)).contains("UPDATE PUBLIC.EMP SET NAME=N"));
  }

  @Test
  void runAndPageThroughTheStart() throws Exception {

    pagesThroughTheStart(url);
  }

  @Test
  void repeatedInsertsAnswerTheirCounts() {

    String id = ok(worker.connect(cfg(url)));
    for (int i = 1; i <= 2; i++) {
      // Each single-row INSERT, with IDs 101 and 102, must report an update count of exactly 1 on
      // every repetition.
      assertEquals(1, ok(worker.execute(id, new SqlWrapper("INSERT INTO PROJ VALUES (" + (100 + i) + ", 'p', 1)"))).getUpdateCount());
    }
    worker.disconnect(id, true, null);
  }

  @Test
  void lobColumnsOnTheSecondPage() throws Exception {

    String lobs = "jdbc:hsqldb:mem:lobs;user=SA;password=";
    String id = ok(worker.connect(cfg(lobs)));
    // Sixty identical rows, each with a two-byte BLOB and a CLOB, are built by CREATE TABLE AS ...
    // WITH DATA. The commit lets the separate session that start opens read them.
    ok(worker.execute(id, new SqlWrapper("CREATE TABLE L AS (SELECT CAST(X'0102' AS BLOB) B, CAST('text' AS CLOB) C"
            + " FROM INFORMATION_SCHEMA.COLUMNS LIMIT 60) WITH DATA")));
    ok(worker.commit(id));
    // start's second element holds the answers: execute's first page, then loadMoreData on the
    // rsId taken from that first answer through @/rsId.
    List<JsonNode> pages = answers(start("call", lobs, "execute", "SELECT B, C FROM L", "then", "loadMoreData", "@/rsId")[1]);
    // All rows are equal, so the first row of the next page must match the first row of the first
    // page, LOB values included.
    assertEquals(pages.get(0).at("/data/rows/0"), pages.get(1).at("/data/rows/0"));
    worker.disconnect(id, true, null);
  }

  @Test
  void rowEditsCommitRollbackAndLobs() throws Exception {

    String id = ok(worker.connect(cfg(url)));
    // editRowsAndReadLob returns the update statement the adapter built, keyed on the primary key
    // ID with placeholders.
    assertEquals("UPDATE PUBLIC.EMP SET NAME = ? WHERE ID = ?", editRowsAndReadLob(worker, adapter(), id, "PUBLIC", "EMP"));
    // The SQLSTATE of a failed statement comes back in the answer's data.
    assertEquals("42501", worker.execute(id, new SqlWrapper("select nope from emp")).getData().getSqlState());
    worker.disconnect(id, true, null);
  }
  @Test
  void explainByWorkerAndView() throws Exception {

    // The plan text names the scanned table as table=EMP, and a missing table fails with the
    // driver's object-not-found message.
    assertTrue(ok(worker.explain(sid, new SqlWrapper("select * from emp where id = 1"))).getPlainText().contains("table=EMP"));
    failed(worker.explain(sid, new SqlWrapper("select * from nope")), "object not found: NOPE");
    DesktopApp.startFx();
    // explainView opens the plan view for the plug-in, config and session; its text names the
    // qualified column the query reads.
    ExplainView view = (ExplainView) DesktopApp.explainView(PLUGIN, cfg(url), sid, "select name from emp");
    assertTrue(view.getTaExplainText().getText().contains("COLUMN: PUBLIC.EMP.NAME"));
    Path png = dir.resolve("explain.png");
    // The show command with --snapshot writes a PNG and answers "0" as its first element; a file
    // over 1000 bytes counts as a rendered image.
    assertEquals("0", start("show", url, "explain", "select name from emp", "--snapshot", png.toString())[0]);
    assertTrue(Files.size(png) > 1000);
  }

  @Test
  void tablePropertiesViewEditsAndSaves() {

    DesktopApp.startFx();
    // The view edits PROJ on the shared session, so its changes remain for the rest of the class.
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(url), sid, "PUBLIC", "PROJ");
    List<DbObjectEvent> saved = new ArrayList<>();
    // editAndSave widens TITLE, adds index IDX_PROJ_BUDGET on BUDGET and unique constraint
    // UQ_PROJ_TITLE (code u) on TITLE, saves, and returns the SQL. Events fired by the save are
    // collected in saved.
    String sql = editAndSave(view, "VARCHAR(80)", "IDX_PROJ_BUDGET", "BUDGET", "UQ_PROJ_TITLE", "u", "TITLE", saved);
    // Changing TITLE's type restates, as separate ALTER COLUMN statements, the NOT NULL and
    // DEFAULT 'none' it was created with. The new constraint comes before the new index.
    assertEquals("""
            ALTER TABLE PUBLIC.PROJ ALTER COLUMN TITLE SET DATA TYPE VARCHAR(80);
            ALTER TABLE PUBLIC.PROJ ALTER COLUMN TITLE SET NOT NULL;
            ALTER TABLE PUBLIC.PROJ ALTER COLUMN TITLE SET DEFAULT 'none';
            ALTER TABLE PUBLIC.PROJ ADD CONSTRAINT UQ_PROJ_TITLE UNIQUE (TITLE);
            CREATE INDEX IDX_PROJ_BUDGET ON PUBLIC.PROJ (BUDGET);""", sql);
    assertEquals(1, saved.size());
    DbTable proj = (DbTable) ok(worker.getTableAndView(sid, "PUBLIC", "PROJ"));
    // Index 1 is TITLE, the second column of PROJ.
    assertEquals("VARCHAR(80)", proj.getColumns().get(1).getTypeName());
    assertTrue(proj.getIndices().stream().anyMatch(i -> i.getIndexName().equals("IDX_PROJ_BUDGET")));
    assertTrue(proj.getConstraints().stream().anyMatch(c -> c.getName().equals("UQ_PROJ_TITLE")));
  }

  @Test
  @SuppressWarnings("unchecked")
  void columnsAddedWithADefaultAndRenamed() throws Exception {

    String added = "jdbc:hsqldb:mem:added;user=SA;password=";
    // A fresh mem database, opened through CLIENT so the table view can work on this session.
    String id = ok(CLIENT.connect(worker, cfg(added)));
    ok(worker.execute(id, new SqlWrapper("CREATE TABLE ADDED (ID INT PRIMARY KEY)")));
    ok(worker.commit(id));
    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(added), id, "PUBLIC", "ADDED");
    // The new column is typed into row 1 (row 0 holds ID), and the view turns it into an ADD
    // COLUMN with DEFAULT 3 NULL.
    assertEquals("ALTER TABLE PUBLIC.ADDED ADD COLUMN EXTRA INTEGER DEFAULT 3 NULL;", sqlAfter(view, v -> {
      ((Button) v.lookup("#btnAddColumn")).fire();
      TableView<Object> columns = (TableView<Object>) v.lookup("#tvColumns");
      Map.of("tcColName", "EXTRA", "tcColTypeName", "INTEGER", "tcColDefault", "3").forEach((column, text) -> type(columns, column, 1, text));
    }));
    // Saving runs the ADD COLUMN, so EXTRA exists when the table is read back below.
    DesktopApp.onFx(() -> {
      ((Button) view.lookup("#btnSave")).fire();
      return null;
    });
    // The adapter's diff adds a NOT NULL column with a default and renames EXTRA.
    DbTable original = (DbTable) ok(worker.getTableAndView(id, "PUBLIC", "ADDED"));
    // Converting through the shared Jackson mapper makes an independent copy, so renaming EXTRA in
    // edited leaves the read-back table unchanged for the diff.
    DbTable edited = JobRunner.MAPPER.convertValue(original, DbTable.class);
    edited.getColumns().getLast().setName("RENAMED");
    // MORE starts as a copy of EXTRA and then gets its own name, object id, NOT NULL and default
    // 5.
    DbColumn more = JobRunner.MAPPER.convertValue(original.getColumns().getLast(), DbColumn.class);
    more.setName("MORE");
    more.setObjectId(99);
    more.setNullable(false);
    more.setValue("5");
    edited.getColumns().add(more);
    // getTableDiffSql runs through start with edited, then the read-back table, as JSON; the first
    // answer is the SQL text.
    String diff = answers(start("call", added, "getTableDiffSql", JobRunner.MAPPER.writeValueAsString(edited),
            JobRunner.MAPPER.writeValueAsString(original))[1]).getFirst().asText();
    // Statements are split on a semicolon followed by a newline and run one at a time.
    for (String sql : diff.split(";\n")) {
      ok(worker.execute(id, new SqlWrapper(sql)));
    }
    // Afterwards RENAMED keeps EXTRA's default 3 and stays nullable, while MORE has default 5 and
    // is NOT NULL; the rows are ordered by name.
    assertEquals("[[\"MORE\",\"5\",\"NO\"],[\"RENAMED\",\"3\",\"YES\"]]", rows(worker, id, "SELECT COLUMN_NAME, COLUMN_DEFAULT, IS_NULLABLE"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'ADDED' AND COLUMN_NAME <> 'ID' ORDER BY COLUMN_NAME"));
    CLIENT.disconnect(id);
  }

  @Test
  void adapterServices() {

    AbstractAdapter adapter = adapter();
    assertTrue(List.of(adapter.getTypeNames()).containsAll(List.of("VARCHAR", "INTEGER", "BLOB")));
    assertEquals(Types.VARCHAR, adapter.getSqlType("varchar(255)"));
    // A timestamp with time zone maps to plain TIMESTAMP.
    assertEquals("TIMESTAMP", adapter.getNativeType(Types.TIMESTAMP_WITH_TIMEZONE));
    // Converting the phrase to a constant and back yields the one-letter code p.
    assertEquals("p", adapter.fromConstraintTypeConstant(adapter.toConstraintTypeConstant("primary key")));
    assertEquals(Map.of("PRIMARY KEY", "p", "FOREIGN KEY", "f", "UNIQUE", "u", "CHECK", "c"), adapter.getTableConstraintMap());
    // Blocks split on semicolons that are outside string literals and outside a BEGIN ATOMIC ...
    // END body. A leading line comment stays with its statement, and the terminating semicolons
    // are dropped.
    assertEquals(List.of("CREATE TABLE a (x INT)", "-- note\nINSERT INTO a VALUES ('x;y')",
                    "CREATE PROCEDURE p() MODIFIES SQL DATA BEGIN ATOMIC INSERT INTO a VALUES (2); DELETE FROM a; END"),
            adapter.parseBlocks("CREATE TABLE a (x INT);\n-- note\nINSERT INTO a VALUES ('x;y');\n"
                    + "CREATE PROCEDURE p() MODIFIES SQL DATA BEGIN ATOMIC INSERT INTO a VALUES (2); DELETE FROM a; END;")
                    .stream().map(Block::getText).toList());
    // The trigger template uses the given schema with a table_name placeholder.
    assertTrue(adapter.getCreateTriggerSql("APP").contains("BEFORE INSERT ON APP.table_name"));
    assertEquals("DROP VIEW PUBLIC.V_EMP CASCADE;", adapter.getDropViewSql(object("PUBLIC", "V_EMP", ObjectType.VIEW)).getSql());
    // Mixed case is quoted to keep it, an all-lower name is upper-cased, and a name with a space
    // is quoted even with false.
    assertEquals("\"MixedCase\"", adapter.regularize("MixedCase", true));
    assertEquals("EMP", adapter.regularize("emp", true));
    assertEquals("\"my table\"", adapter.regularize("my table", false));
  }
}
