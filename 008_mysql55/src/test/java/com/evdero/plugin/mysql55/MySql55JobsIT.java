/*
 * Integration tests that run each worker, adapter and view job of the MySQL 5.5 plug-in against a
 * live server reached through environment settings. A @BeforeAll step opens a short admin session
 * on information_schema to recreate DB and OTHER. It then opens the shared session sid through
 * CLIENT and fills DB with tables, a view, routines, a trigger, an event and 120 emp rows. Most
 * tests reuse worker and sid, so objects one test creates, such as emp_copy in DB or the tables in
 * OTHER, stay there for the tests after it. JavaFX tests start the toolkit first and do scene work
 * inside DesktopApp.onFx.
 */
package com.evdero.plugin.mysql55;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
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
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeTableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job of the MySQL 5.5 plug-in, through the plug-in as the start loads it, on MariaDB. */
class MySql55JobsIT {

  /**
   * The first plug-in the test kit loaded; loadedWithItsBundleAndTab asserts that it is the MySQL
   * 5.5 one.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  /**
   * The cast runs when the class initialises, so a client of another type fails every test here
   * with a ClassCastException.
   */
  static final LocalClient CLIENT = (LocalClient) DesktopApp.client;
  static final String DB = "jobs55";
  /** A second database, for tables that the listings of DB leave out. */
  static final String OTHER = DB + "_other";

  /**
   * JUnit makes one directory for the whole class; explainByWorkerAndView writes its PNG snapshot
   * into it.
   */
  @TempDir
  static Path dir;
  /**
   * Created in createDatabase and used by nearly every test, so all server work goes through this
   * one worker.
   */
  static AbstractWorker worker;
  /**
   * The shared session, opened through CLIENT before any test and closed in close(); adapter() and
   * the views look it up by this id.
   */
  static String sid;

  /** The connection settings (MYSQL_HOST, MYSQL_PORT, MYSQL_USER, MYSQL_PASSWORD) as the connect form makes them. */
  static String cfgJson(String database, String password) {

    // An unset MYSQL_PORT falls back to 3306; a value that is not a number throws
    // NumberFormatException here. dbSid carries the database name.
    return JobRunner.MAPPER.createObjectNode().put("dbType", "07")
            .put("dbHost", System.getenv().getOrDefault("MYSQL_HOST", "127.0.0.1"))
            .put("dbPort", Integer.parseInt(System.getenv().getOrDefault("MYSQL_PORT", "3306")))
            .put("dbSid", database).put("dbUser", System.getenv().getOrDefault("MYSQL_USER", "plugin"))
            .put("dbPwd", password).toString();
  }

  /**
   * Connects with the password from MYSQL_PASSWORD, or the default when it is unset; the
   * two-argument form lets a test pass a wrong one.
   */
  static String cfgJson(String database) {

    return cfgJson(database, System.getenv().getOrDefault("MYSQL_PASSWORD", "plugin"));
  }

  static DbCfg cfg(String database) {

    // Goes through the same parse step as the start, so the tests get the DbCfg a real user would.
    return DesktopApp.parse(PLUGINS, cfgJson(database));
  }

  @BeforeAll
  static void createDatabase() {

    // Type code "07" is the code the plug-in lists for its first database type, as
    // loadedWithItsBundleAndTab checks.
    worker = PLUGIN.web().createWorker("07", DesktopApp.MEMO);
    // The admin session uses information_schema because DB is about to be dropped and cannot be
    // the session's database.
    String admin = ok(worker.connect(cfg("information_schema")));
    // Dropping first removes anything a previous run left behind, such as emp_copy or OTHER's
    // tables, so each run starts from empty databases.
    ok(worker.execute(admin, new SqlWrapper("DROP DATABASE IF EXISTS " + DB)));
    ok(worker.execute(admin, new SqlWrapper("CREATE DATABASE " + DB)));
    ok(worker.execute(admin, new SqlWrapper("DROP DATABASE IF EXISTS " + OTHER)));
    ok(worker.execute(admin, new SqlWrapper("CREATE DATABASE " + OTHER)));
    // Only the admin session is closed; the worker itself stays in use for sid.
    worker.disconnect(admin, false, null);
    // Opened through CLIENT, not the worker alone, so adapter() and the views can later find the
    // session by sid.
    sid = ok(CLIENT.connect(worker, cfg(DB)));
    // The order matters: dept comes before emp because of the foreign key, and the rows are
    // inserted before trg_emp exists, so they keep salary 0. seq_1_to_120 is MariaDB's sequence
    // table, so id 7 gets name 'n7'.
    for (String sql : List.of(
            "CREATE TABLE dept (id INT PRIMARY KEY, title VARCHAR(50)) ENGINE=InnoDB",
            "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(100) NOT NULL, salary DECIMAL(10,2) DEFAULT 0, photo BLOB,"
                    + " dept_id INT, KEY idx_emp_name (name), CONSTRAINT fk_emp_dept FOREIGN KEY (dept_id) REFERENCES dept (id))"
                    + " ENGINE=InnoDB COMMENT='staff'",
            "CREATE TABLE proj (id INT PRIMARY KEY, title VARCHAR(50), budget INT) ENGINE=InnoDB",
            "CREATE TABLE sales (id INT, year INT) PARTITION BY RANGE (year)"
                    + " (PARTITION p2020 VALUES LESS THAN (2021), PARTITION pmax VALUES LESS THAN MAXVALUE)",
            "INSERT INTO emp (id, name) SELECT seq, CONCAT('n', seq) FROM seq_1_to_120",
            "CREATE VIEW v_emp AS SELECT id, name FROM emp",
            "CREATE FUNCTION twice(x INT) RETURNS INT DETERMINISTIC RETURN x * 2",
            "CREATE PROCEDURE touch_emp(IN n VARCHAR(100)) UPDATE emp SET name = n WHERE id = 1",
            "CREATE TRIGGER trg_emp BEFORE INSERT ON emp FOR EACH ROW SET NEW.salary = 1",
            "CREATE EVENT ev_clean ON SCHEDULE EVERY 1 DAY DO DELETE FROM proj WHERE budget < 0")) {
      // ok fails the whole setup on the first statement the server refuses.
      ok(worker.execute(sid, new SqlWrapper(sql)));
    }
    // The inserted rows are committed, so the other sessions the tests open can see them.
    ok(worker.commit(sid));
  }

  @AfterAll
  static void close() {

    CLIENT.disconnect(sid);
  }

  static AbstractAdapter adapter() {

    // The adapter is bound to the shared session sid through CLIENT.
    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("07", CLIENT, sid);
  }
  @Test
  void loadedWithItsBundleAndTab() throws Exception {

    // start returns an array whose second element is the printed output; the first JSON entry is
    // the first loaded plug-in.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    assertEquals("MySQL Legacy(5.5 and previous)", plugin.get("displayName").asText());
    assertEquals("07", plugin.at("/dbTypes/0/code").asText());
    assertEquals(3306, plugin.at("/dbTypes/0/defaultPort").asInt());
    // Passes only if the plug-in's resource bundle was loaded into ResourceBundleHolder.
    assertEquals("Explain failed: %s", ResourceBundleHolder.tr("ExplainFailed"));
    // createTab builds JavaFX controls, so the toolkit must be running and the call must happen on
    // the FX thread.
    DesktopApp.startFx();
    assertEquals("MySQL Legacy(5.5 and previous)", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
  }

  @Test
  void connectionConfigurationAndSessions() throws Exception {

    // The plug-in parses no URLs: the start takes the connection configuration the connect form makes.
    assertEquals("error: no plug-in supports the JDBC URL jdbc:mysql://localhost/x", start("parse", "jdbc:mysql://localhost/x")[1].strip());
    // Three calls chained with "then" run in one start on one connection; answers splits the
    // output into one JSON answer per call.
    List<JsonNode> answers = answers(start("call", cfgJson(DB), "getSchemaList", "then", "setDefaultSchema", "mysql",
            "then", "setDefaultSchema", "nope")[1]);
    assertTrue(answers.get(0).at("/data").findValuesAsText("schemaName").contains(DB));
    // Switching to an existing schema answers with code 200; switching to a missing one answers
    // with the server's error text.
    assertEquals(200, answers.get(1).get("code").asInt());
    assertTrue(answers.get(2).get("msg").asText().contains("Unknown database 'nope'"));
    AbstractWorker w = PLUGIN.web().createWorker("07", DesktopApp.MEMO);
    String id = ok(w.connect(cfg(DB)));
    // reconnect returns a new session id and invalidates the old one, which the next line checks.
    String again = ok(w.reconnect(cfg(DB), id));
    failed(w.getSchemaList(id), "session is invalid");
    ok(w.disconnect(again, true, DB));
    // A wrong password is refused at connect time, before any session exists.
    failed(w.connect(DesktopApp.parse(PLUGINS, cfgJson(DB, "wrong"))), "Access denied");
  }

  @Test
  void browse() {

    // The list is exact and ordered by type and then by name, so it holds only while DB has just
    // the objects createDatabase made.
    assertEquals(List.of("jobs55.ev_clean:EVENT", "jobs55.twice:FUNCTION", "jobs55.touch_emp:PROCEDURE", "jobs55.dept:TABLE",
            "jobs55.emp:TABLE", "jobs55.proj:TABLE", "jobs55.sales:TABLE", "jobs55.trg_emp:TRIGGER", "jobs55.v_emp:VIEW"),
            names(ok(worker.getObjectsFast(sid, DB, false))));
    assertEquals(List.of("jobs55.emp:TABLE", "jobs55.v_emp:VIEW"), names(ok(worker.getObjectList(sid, DB, List.of("TABLE", "VIEW"))))
            .stream().filter(n -> n.contains("emp")).toList());
    // The event is listed by getObjectsFast but left out of the exportable objects.
    assertFalse(names(ok(worker.getExportableObjects(sid, DB))).contains("jobs55.ev_clean:EVENT"));
    assertEquals(List.of("dept", "emp", "proj", "sales"), ok(worker.getTables(sid, DB)).stream().map(DbTable::getName).toList());

    DbTable emp = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(sid, DB, "emp")));
    // Integer columns come back with the display width the server adds, int(11), not the bare int
    // from the CREATE statement.
    assertEquals(List.of("int(11)", "varchar(100)", "decimal(10,2)", "blob", "int(11)"),
            emp.getColumns().stream().map(c -> c.getTypeName()).toList());
    assertEquals("InnoDB staff", emp.getEngine() + " " + emp.getComment());
    // idx_emp_name is an index, not a constraint, so only the primary key and the foreign key
    // appear here, in that order.
    assertEquals(List.of("PRIMARY KEY [id]", "FOREIGN KEY [dept_id]"),
            emp.getConstraints().stream().map(c -> c.getType() + " " + c.getColumnNames()).toList());
    assertEquals("dept.id", emp.getConstraints().get(1).getRefTable() + "." + emp.getConstraints().get(1).getRefColumns());
    // fk_emp_dept also shows up as an index because InnoDB creates an index for a foreign key
    // column that has none.
    assertEquals(List.of("PRIMARY", "fk_emp_dept", "idx_emp_name"), emp.getIndices().stream().map(DbTable.Index::getIndexName).toList());
    assertEquals("trg_emp BEFORE INSERT", emp.getTriggers().getFirst().getName() + " " + emp.getTriggers().getFirst().getType()
            + " " + emp.getTriggers().getFirst().getEvent());
    DbTable sales = (DbTable) ok(worker.getTableAndView(sid, DB, "sales"));
    // The partition columns keep their backquotes. The MAXVALUE partition reports MAXVALUE as its
    // high value, and p2020 reports 2021.
    assertEquals("RANGE [`year`] [p2020 2021, pmax MAXVALUE]", sales.getPartitionType() + " " + sales.getPartitionColumns() + " "
            + sales.getPartitions().stream().map(p -> p.getName() + " " + p.getHighValue()).toList());
    // The view has the two columns it selects, id and name.
    assertEquals(2, assertInstanceOf(DbView.class, ok(worker.getTableAndView(sid, DB, "v_emp"))).getColumns().size());
    failed(worker.getTableAndView(sid, DB, "nope"), "not found: nope");
    assertEquals(List.of("id", "title"), ok(worker.getColumnsFast(sid, DB, "dept")).stream().map(c -> c.getName()).toList());
    assertEquals(List.of("name"), ok(worker.getIndex(sid, DB, "idx_emp_name")).getColumnNames());
    // For a foreign key, getCondition holds the key's column list, here dept_id.
    assertEquals("FOREIGN KEY dept_id dept", ok(worker.getConstraint(sid, DB, "fk_emp_dept")).getType() + " "
            + ok(worker.getConstraint(sid, DB, "fk_emp_dept")).getCondition() + " " + ok(worker.getConstraint(sid, DB, "fk_emp_dept")).getRefTable());
    // The missing-index message starts with a capital letter, unlike the missing-table message
    // above.
    failed(worker.getIndex(sid, DB, "nope"), "Not found");
  }

  @Test
  void ddlOfEachObjectTypeAndTableDiff() throws Exception {

    // A default ObjectOption, so the DDL keeps foreign keys and comments.
    ObjectOption option = new ObjectOption();
    String table = ok(worker.loadDDL(sid, object(DB, "emp", ObjectType.TABLE), option));
    // The table DDL is lower case, with four-space indentation, and ends with the engine, charset
    // and comment; the DDL text is the failure message.
    assertTrue(table.startsWith("create table jobs55.emp (\n    id int(11) not null,") && table.contains("key idx_emp_name (name)")
            && table.endsWith("engine=InnoDB default charset=utf8mb4 comment='staff'"), table);
    // The table DDL builds the table again.
    ok(worker.execute(sid, new SqlWrapper(table.replace("jobs55.emp", "jobs55.emp_copy").replace("fk_emp_dept", "fk_copy_dept"))));
    // The other object types come back as the server's own definitions, so each check looks for a
    // fragment of its CREATE statement.
    assertTrue(ok(worker.loadDDL(sid, object(DB, "v_emp", ObjectType.VIEW), option)).contains("VIEW `v_emp` AS select"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "twice", ObjectType.FUNCTION), option)).contains("RETURN x * 2"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "touch_emp", ObjectType.PROCEDURE), option)).contains("UPDATE emp SET name = n"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "trg_emp", ObjectType.TRIGGER), option)).contains("SET NEW.salary = 1"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "ev_clean", ObjectType.EVENT), option)).contains("EVERY 1 DAY"));

    // The adapter's diff of an edited table, through the start's call.
    DbTable edited = JobRunner.MAPPER.convertValue(ok(worker.getTableAndView(sid, DB, "dept")), DbTable.class);
    // convertValue makes a deep copy, so edits to edited leave original as it was loaded.
    DbTable original = JobRunner.MAPPER.convertValue(edited, DbTable.class);
    edited.getColumns().get(1).setTypeName("varchar(80)");
    // The new column is a deep copy of column 1 carrying its varchar(80) type; it then gets its
    // own name and objectId in place of the copied ones.
    edited.getColumns().add(JobRunner.MAPPER.convertValue(edited.getColumns().get(1), com.evdero.common.dto.DbColumn.class));
    edited.getColumns().getLast().setName("code");
    edited.getColumns().getLast().setObjectId(3);
    // Arguments go edited first, then original; the answer's first element is the whole script as
    // one string.
    List<JsonNode> diff = answers(start("call", cfgJson(DB), "getTableDiffSql", JobRunner.MAPPER.writeValueAsString(edited),
            JobRunner.MAPPER.writeValueAsString(original))[1]);
    // The changed column becomes a modify clause and the new column an add clause, one statement
    // per line.
    assertEquals("alter table jobs55.dept modify title varchar(80) null default NULL ;\n"
            + "alter table jobs55.dept add code varchar(80) null default NULL;\n",
            diff.getFirst().asText());
  }

  /**
   * Creates a table in OTHER, runs the table DDL that the worker writes for it under the name
   * table_copy, and answers both tables as the server shows them, their names left out.
   */
  static List<String> recreated(String table, String definition) {

    // OTHER persists between tests, so each caller has to pass a table name not used before.
    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + OTHER + "." + table + " " + definition)));
    String ddl = ok(worker.loadDDL(sid, object(OTHER, table, ObjectType.TABLE), new ObjectOption()));
    // Only the qualified name is replaced, so the copy is built by the DDL exactly as the worker
    // wrote it.
    ok(worker.execute(sid, new SqlWrapper(ddl.replace(OTHER + "." + table, OTHER + "." + table + "_copy"))));
    // Both SHOW CREATE TABLE texts get their table names replaced by t, so equal strings mean
    // equal definitions.
    return List.of(rows(worker, sid, "SHOW CREATE TABLE " + OTHER + "." + table).replace(table, "t"),
            rows(worker, sid, "SHOW CREATE TABLE " + OTHER + "." + table + "_copy").replace(table + "_copy", "t"));
  }

  @Test
  void tableDdlKeepsFullColumnTypes() {

    // The mix covers text sizes, enum, unsigned and fractional timestamp; any type the DDL
    // shortens would make the two definitions differ.
    List<String> both = recreated("types", "(a text, b mediumtext, c longtext, d double, e enum('x','y'), f int unsigned, g timestamp(3) NULL)");
    assertEquals(both.getFirst(), both.getLast());
  }

  @Test
  void tableDdlListsRangeListAndSubpartitions() {

    // A RANGE with MAXVALUE, a LIST, and a RANGE with two HASH subpartitions each.
    List<String> partitionings = List.of("PARTITION BY RANGE (y) (PARTITION p0 VALUES LESS THAN (10), PARTITION p1 VALUES LESS THAN MAXVALUE)",
            "PARTITION BY LIST (y) (PARTITION p0 VALUES IN (1, 2), PARTITION p1 VALUES IN (3))",
            "PARTITION BY RANGE (y) SUBPARTITION BY HASH (id) SUBPARTITIONS 2 (PARTITION p0 VALUES LESS THAN (10), PARTITION p1 VALUES LESS THAN MAXVALUE)");
    for (int i = 0; i < partitionings.size(); i++) {
      // The SHOW CREATE TABLE pair is not used here; the partitions are compared through the
      // worker's own table details.
      recreated("part" + i, "(id INT, y INT) " + partitionings.get(i));
      // For each of partN and partN_copy, builds one string listing each partition's name and high
      // value with its subpartitions' names and types.
      List<String> both = List.of("part" + i, "part" + i + "_copy").stream().map(t -> ((DbTable) ok(worker.getTableAndView(sid, OTHER, t)))
              .getPartitions().stream().map(p -> p.getName() + " " + p.getHighValue() + " " + p.getSubPartitions().stream()
                      .map(sub -> sub.getName() + " " + sub.getType()).toList()).toList().toString()).toList();
      assertEquals(both.getFirst(), both.getLast());
    }
  }

  @Test
  void tableDiffWritesHashAndPlainIndexes() throws Exception {

    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + OTHER + ".indexed (title VARCHAR(20))")));
    DbTable original = JobRunner.MAPPER.convertValue(ok(worker.getTableAndView(sid, OTHER, "indexed")), DbTable.class);
    // A deep copy, so only edited receives the new indexes.
    DbTable edited = JobRunner.MAPPER.convertValue(original, DbTable.class);
    // One HASH and one BTREE index on title, named ix_hash and ix_btree.
    for (String type : List.of("HASH", "BTREE")) {
      DbTable.Index index = new DbTable.Index();
      index.setSchemaName(OTHER);
      index.setIndexName("ix_" + type.toLowerCase());
      index.setType(type);
      index.getColumnNames().add("title");
      edited.getIndices().add(index);
    }
    // The session is on DB, but the statements name OTHER explicitly, so the session's database
    // does not matter.
    String diff = answers(start("call", cfgJson(DB), "getTableDiffSql", JobRunner.MAPPER.writeValueAsString(edited),
            JobRunner.MAPPER.writeValueAsString(original))[1]).getFirst().asText();
    // HASH is written as a using hash clause, while BTREE gets no clause and relies on the server
    // default.
    assertEquals("create index ix_hash on jobs55_other.indexed (title) using hash;\n"
            + "create index ix_btree on jobs55_other.indexed (title);\n", diff);
    // After strip, splitting on ";\n" leaves the first statement without its semicolon and the
    // last one still ending in ";".
    for (String statement : diff.strip().split(";\n")) {
      // Running the statements proves that the server accepts the diff as written.
      ok(worker.execute(sid, new SqlWrapper(statement)));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewAddsAForeignKey() {

    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + OTHER + ".parent (id INT PRIMARY KEY)")));
    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + OTHER + ".child (id INT PRIMARY KEY, parent_id INT)")));
    DesktopApp.startFx();
    // The view is opened on OTHER.child with the DB settings, since the schema is passed
    // separately.
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(DB), sid, OTHER, "child");
    String sql = DesktopApp.onFx(() -> {
      // A Scene plus applyCss is needed before lookup can find the view's nodes by id.
      new Scene(view).getRoot().applyCss();
      ((Button) view.lookup("#btnAddConstraint")).fire();
      TableView<Object> constraints = (TableView<Object>) view.lookup("#tvCons");
      // The last row is the one the add-constraint button just appended.
      int row = constraints.getItems().size() - 1;
      // Map.of has no set order, so the cells are edited in any order and the SQL must not depend
      // on it.
      Map.of("tcConName", "fk_child_parent", "tcConType", "FOREIGN KEY", "tcConColumns", "parent_id", "tcConRefSchema", OTHER,
              "tcConRefTable", "parent", "tcConRefColumns", "id").forEach((column, value) -> edit(constraints, column, row, value));
      // The SQL text is read before Save is fired, so it shows what the view built from the edits.
      String text = ((TextArea) view.lookup("#sqlArea")).getText();
      ((Button) view.lookup("#btnSave")).fire();
      return text;
    });
    assertEquals("alter table jobs55_other.child add constraint fk_child_parent foreign key (parent_id) references jobs55_other.parent (id);", sql);
    // The constraint is read back from the server, so Save really ran the statement.
    assertEquals("parent", ok(worker.getConstraint(sid, OTHER, "fk_child_parent")).getRefTable());
  }

  @Test
  void runAndPageEditRowsAndLobs() throws Exception {

    // Runs and pages through a separate start, unlike the worker calls that follow.
    pagesThroughTheStart(cfgJson(DB));
    // A separate session keeps row edits and closed result sets away from sid.
    String id = ok(worker.connect(cfg(DB)));
    // The update uses placeholders and locates the row by the primary key id.
    assertEquals("update jobs55.emp set name = ? where id = ?", editRowsAndReadLob(worker, adapter(), id, DB, "emp"));
    String rsId = ok(worker.execute(id, new SqlWrapper("select * from emp"))).getRsId();
    ok(worker.closeResultSet(id, rsId));
    // Once closed, the result-set id is unknown to the worker, so paging fails.
    failed(worker.loadMoreData(id, rsId), "closed or unknown");
    // The unknown column comes back as SQLSTATE 42S22 in the data, not through ok.
    assertEquals("42S22", worker.execute(id, new SqlWrapper("select nope from emp")).getData().getSqlState());
    worker.disconnect(id, true, null);
  }

  @Test
  void explainByWorkerAndView() throws Exception {

    ExplainData plan = ok(worker.explain(sid, new SqlWrapper("select * from emp where id = 1")));
    // An equality on the primary key gives access type const through key PRIMARY.
    assertEquals("emp const PRIMARY", plan.getMysqlDetails().getFirst().getTable() + " " + plan.getMysqlDetails().getFirst().getType()
            + " " + plan.getMysqlDetails().getFirst().getKey());
    // An unknown table makes explain answer with a non-200 code instead of throwing.
    assertNotEquals(200, worker.explain(sid, new SqlWrapper("select * from nope")).getCode());
    DesktopApp.startFx();
    ExplainView view = (ExplainView) DesktopApp.explainView(PLUGIN, cfg(DB), sid, "select name from emp");
    assertTrue(view.getTaExplainText().getText().contains("emp"));
    // A plan for one table yields a single top-level row in the tree.
    assertEquals(1, DesktopApp.onFx(() -> {
      new Scene(view).getRoot().applyCss();
      return ((TreeTableView<?>) view.lookup("#ttvExplainTable")).getRoot().getChildren().size();
    }));
    // A plan with rows at depths 0, 1, 0: the depth-1 row stands under the first depth-0 row.
    ExplainData nested = new ExplainData();
    // Only the depth is set on each row; the other detail fields stay at their defaults.
    for (int depth : new int[]{0, 1, 0}) {
      nested.getMysqlDetails().add(new ExplainData.MySQLDetail());
      nested.getMysqlDetails().getLast().setDepth(depth);
    }
    // The depth-1 row goes under the row before it, so the first top-level row has one child and
    // the second has none.
    assertEquals(List.of(1, 0), DesktopApp.onFx(() -> {
      view.loadExplainData(nested);
      return ((TreeTableView<?>) view.lookup("#ttvExplainTable")).getRoot().getChildren().stream().map(c -> c.getChildren().size()).toList();
    }));
    Path png = dir.resolve("explain.png");
    // The first element of start's result is the exit status, where "0" means the snapshot was
    // written.
    assertEquals("0", start("show", cfgJson(DB), "explain", "select name from emp", "--snapshot", png.toString())[0]);
    // A PNG of the rendered view is well over 1000 bytes; an empty or failed file is not.
    assertTrue(Files.size(png) > 1000);
  }

  @Test
  void tablePropertiesViewEditsAndSaves() {

    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(DB), sid, DB, "proj");
    // Collects the events the view raises on save, so the test can count them.
    List<DbObjectEvent> saved = new ArrayList<>();
    String sql = editAndSave(view, "varchar(80)", "idx_proj_budget", "budget", "uq_proj_title", "UNIQUE", "title", saved);
    // The column change is written first, then the constraint, then the index, each ending in a
    // semicolon.
    assertEquals("""
            alter table jobs55.proj change title title varchar(80) null default NULL;
            alter table jobs55.proj add constraint uq_proj_title unique (title);
            create index idx_proj_budget on jobs55.proj (budget);""", sql);
    // A single save produces exactly one event.
    assertEquals(1, saved.size());
    // The table is reloaded from the server, so these checks see what Save actually ran.
    DbTable proj = (DbTable) ok(worker.getTableAndView(sid, DB, "proj"));
    assertEquals("varchar(80)", proj.getColumns().get(1).getTypeName());
    assertTrue(proj.getIndices().stream().anyMatch(i -> i.getIndexName().equals("idx_proj_budget")));
    assertTrue(proj.getConstraints().stream().anyMatch(c -> c.getName().equals("uq_proj_title")));

    TableProperty partitioned = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(DB), sid, DB, "sales");
    // The Partitions tab is enabled for sales, and the tree lists its two partitions, p2020 and
    // pmax.
    assertEquals(List.of(false, 2), DesktopApp.onFx(() -> {
      new Scene(partitioned).getRoot().applyCss();
      Tab tab = ((javafx.scene.control.TabPane) partitioned.lookup(".tab-pane")).getTabs().stream()
              .filter(t -> t.getText().equals("Partitions")).findFirst().orElseThrow();
      return List.of(tab.isDisable(), ((TreeTableView<?>) partitioned.lookup("#tvPartitions")).getRoot().getChildren().size());
    }));
  }

  @Test
  void adapterServices() {

    AbstractAdapter adapter = adapter();
    assertTrue(List.of(adapter.getTypeNames()).containsAll(List.of("mediumtext", "year", "enum")));
    // The base type decides the SQL type; the (10,2) and unsigned parts do not change it.
    assertEquals(Types.DECIMAL, adapter.getSqlType("decimal(10,2) unsigned"));
    assertEquals("datetime", adapter.getNativeType(Types.TIMESTAMP));
    assertEquals(List.of("PRIMARY KEY", "UNIQUE", "FOREIGN KEY"), List.copyOf(adapter.getTableConstraintMap().keySet()));
    assertEquals("UNIQUE", adapter.fromConstraintTypeConstant(adapter.toConstraintTypeConstant("unique")));
    // A reserved word is quoted with backquotes, a name with a space and capitals is quoted even
    // with false, and a plain lower-case name stays as it is.
    assertEquals("`order`", adapter.regularize("order", true));
    assertEquals("`Mixed Case`", adapter.regularize("Mixed Case", false));
    assertEquals("emp", adapter.regularize("emp", true));
    // The Java pattern becomes a MySQL format string: yyyy to %Y, MM to %m, dd to %d.
    assertEquals("str_to_date('2024-01-31', '%Y-%m-%d')", adapter.getDateExpression("2024-01-31", "yyyy-MM-dd"));
    assertTrue(adapter.getCreateTableSql(DB).startsWith("create table jobs55.table_name"));
    assertEquals("drop view jobs55.v_emp", adapter.getDropViewSql(object(DB, "v_emp", ObjectType.VIEW)).getSql());
    // Semicolons inside a quoted string or a begin ... end body do not split blocks, and each
    // block's closing semicolon is dropped.
    assertEquals(List.of("select ';'", "create procedure p() begin select 1; select 2; end"),
            adapter.parseBlocks("select ';';\ncreate procedure p() begin select 1; select 2; end;").stream().map(Block::getText).toList());
  }
}
