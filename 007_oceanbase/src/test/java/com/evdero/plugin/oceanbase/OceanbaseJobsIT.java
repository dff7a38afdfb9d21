/*
 * Drives every job of the OceanBase plug-in against a live server, through URLs built from the
 * MYSQL_* environment settings. createDatabase drops and recreates jobsob and jobsob_other, opens
 * the shared session through CLIENT, and fills jobsob with tables, a list-partitioned table, 120
 * rows, a view, routines, a trigger and an event. close ends that session after all tests. Most
 * tests share worker and sid, and several add tables (emp2, sales2, types, types2, parent, child)
 * or alter proj, so that state carries over to later tests in the class.
 */
package com.evdero.plugin.oceanbase;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job of the OceanBase plug-in, through the plug-in as the start loads it, on MariaDB. */
class OceanbaseJobsIT {

  /**
   * The first plug-in loaded; its tab and plugins listing name it OceanBase.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  static final LocalClient CLIENT = (LocalClient) DesktopApp.client;
  /**
   * Database name passed as the schema argument of jobs and expected inside qualified names such
   * as jobsob.emp.
   */
  static final String DB = "jobsob";

  /**
   * Static, so JUnit makes one directory for the class; only the explain snapshot is written
   * there.
   */
  @TempDir
  static Path dir;
  static AbstractWorker worker;
  static String sid;

  /** A JDBC URL from the settings MYSQL_HOST, MYSQL_PORT, MYSQL_USER and MYSQL_PASSWORD. */
  static String url(String database, String password) {

    return "jdbc:oceanbase://" + System.getenv().getOrDefault("MYSQL_HOST", "127.0.0.1") + ":"
            + System.getenv().getOrDefault("MYSQL_PORT", "3306") + "/" + database + "?user="
            + System.getenv().getOrDefault("MYSQL_USER", "plugin") + "&password=" + password + "&useSSL=false";
  }

  /**
   * The password comes from MYSQL_PASSWORD, or plugin when unset; the two-argument form is called
   * directly where a wrong password is wanted.
   */
  static String url(String database) {

    return url(database, System.getenv().getOrDefault("MYSQL_PASSWORD", "plugin"));
  }

  static DbCfg cfg(String database) {

    return DesktopApp.parse(PLUGINS, url(database));
  }

  @BeforeAll
  static void createDatabase() {

    // Worker for type code "13". The admin session connects to information_schema because jobsob
    // may not exist yet.
    worker = PLUGIN.web().createWorker("13", DesktopApp.MEMO);
    String admin = ok(worker.connect(cfg("information_schema")));
    // Dropping first lets every run start from empty databases. jobsob_other holds a table outside
    // the session's own database for the cross-database row id check.
    ok(worker.execute(admin, new SqlWrapper("DROP DATABASE IF EXISTS " + DB)));
    ok(worker.execute(admin, new SqlWrapper("CREATE DATABASE " + DB)));
    ok(worker.execute(admin, new SqlWrapper("DROP DATABASE IF EXISTS " + DB + "_other")));
    ok(worker.execute(admin, new SqlWrapper("CREATE DATABASE " + DB + "_other")));
    ok(worker.execute(admin, new SqlWrapper("CREATE TABLE " + DB + "_other.elsewhere (code INT PRIMARY KEY)")));
    worker.disconnect(admin, false, null);
    // The shared session is opened through CLIENT so the adapter and the table views can use it.
    sid = ok(CLIENT.connect(worker, cfg(DB)));
    // seq_1_to_120 is not created here; the server supplies it and yields 120 numbers, so emp gets
    // ids 1..120 named n1..n120. The trigger comes after the insert, so those rows keep salary 0.
    // In sales, 2021 and 2022 share one partition.
    for (String sql : List.of(
            "CREATE TABLE dept (id INT PRIMARY KEY, title VARCHAR(50))",
            "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(100) NOT NULL, salary DECIMAL(10,2) DEFAULT 0, photo BLOB,"
                    + " dept_id INT, KEY idx_emp_name (name), CONSTRAINT fk_emp_dept FOREIGN KEY (dept_id) REFERENCES dept (id),"
                    + " CONSTRAINT ck_salary CHECK (salary >= 0)) COMMENT='staff'",
            "CREATE TABLE proj (id INT PRIMARY KEY, title VARCHAR(50), budget INT)",
            "CREATE TABLE sales (id INT, year INT) PARTITION BY LIST (year)"
                    + " (PARTITION p2020 VALUES IN (2020), PARTITION p2021 VALUES IN (2021, 2022))",
            "INSERT INTO emp (id, name) SELECT seq, CONCAT('n', seq) FROM seq_1_to_120",
            "CREATE VIEW v_emp AS SELECT id, name FROM emp",
            "CREATE FUNCTION twice(x INT) RETURNS INT DETERMINISTIC RETURN x * 2",
            "CREATE PROCEDURE touch_emp(IN n VARCHAR(100)) UPDATE emp SET name = n WHERE id = 1",
            "CREATE TRIGGER trg_emp BEFORE INSERT ON emp FOR EACH ROW SET NEW.salary = 1",
            "CREATE EVENT ev_clean ON SCHEDULE EVERY 1 DAY DO DELETE FROM proj WHERE budget < 0")) {
      ok(worker.execute(sid, new SqlWrapper(sql)));
    }
    // Commits the inserted rows so other sessions on jobsob, including those start opens, can see
    // them.
    ok(worker.commit(sid));
  }

  @AfterAll
  static void close() {

    CLIENT.disconnect(sid);
  }

  static AbstractAdapter adapter() {

    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("13", CLIENT, sid);
  }
  @Test
  void loadedWithItsBundleAndTab() throws Exception {

    // The first JSON entry of the plugins command describes this plug-in.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    assertEquals("OceanBase Plugin", plugin.get("displayName").asText());
    // findParents("code") collects each declared db type node, so exactly one type is expected,
    // with its code, name and default port.
    assertEquals("[\"13 OceanBase 2881\"]", plugin.get("dbTypes").findParents("code").stream()
            .map(t -> "\"" + t.get("code").asText() + " " + t.get("name").asText() + " " + t.get("defaultPort").asText() + "\"")
            .toList().toString());
    DesktopApp.startFx();
    assertEquals("OceanBase Plugin", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
  }

  @Test
  void parsedUrlsAndSessions() {

    // A URL separated by semicolons parses as well. Without a port, 2881 is filled in; useSSL
    // becomes a boolean under Connection, and the unknown tz goes under Other.
    DbCfg semicolons = DesktopApp.parse(PLUGINS, "jdbc:oceanbase://db.example/sales;user=app;password=pw;useSSL=true;tz=UTC");
    assertEquals("db.example 2881 sales app pw", semicolons.getDbHost() + " " + semicolons.getDbPort() + " " + semicolons.getDbSid()
            + " " + semicolons.getDbUser() + " " + semicolons.getDbPwd());
    assertEquals(Map.of("Connection", Map.of("useSSL", true), "Other", Map.of("tz", "UTC")), semicolons.getDbOpt());

    AbstractWorker w = PLUGIN.web().createWorker("13", DesktopApp.MEMO);
    String id = ok(w.connect(cfg(DB)));
    // Switching to the existing mysql database succeeds, while an unknown one fails with the
    // server's message.
    ok(w.setDefaultSchema(id, "mysql"));
    failed(w.setDefaultSchema(id, "nope"), "Unknown database 'nope'");
    // After reconnect, the old id fails to connect, while the new id still lists jobsob among its
    // schemas.
    String again = ok(w.reconnect(cfg(DB), id));
    failed(w.getSchemaList(id), "Connect failed");
    assertTrue(ok(w.getSchemaList(again)).stream().anyMatch(s -> s.getSchemaName().equals(DB)));
    ok(w.disconnect(again, true, DB));
    // url(DB, "wrong") keeps every setting except the password, so the server refuses access.
    failed(w.connect(DesktopApp.parse(PLUGINS, url(DB, "wrong"))), "Access denied");
  }

  @Test
  void browse() {

    // Names are sorted before comparing, so the server's return order does not matter.
    assertEquals(List.of("jobsob.dept:TABLE", "jobsob.emp:TABLE", "jobsob.proj:TABLE", "jobsob.sales:TABLE", "jobsob.v_emp:VIEW"),
            names(ok(worker.getObjectList(sid, DB, List.of("TABLE", "VIEW")))).stream().sorted().toList());
    // Filtering out tables and views from getObjectsFast leaves the event, procedure, trigger and
    // function.
    assertEquals(List.of("jobsob.ev_clean:EVENT", "jobsob.touch_emp:PROCEDURE", "jobsob.trg_emp:TRIGGER", "jobsob.twice:FUNCTION"),
            names(ok(worker.getObjectsFast(sid, DB, false))).stream().filter(n -> !n.endsWith("TABLE") && !n.endsWith("VIEW")).sorted().toList());
    // Nine exportable objects: four tables, the view, the function, the procedure, the trigger and
    // the event.
    assertEquals(9, ok(worker.getExportableObjects(sid, DB)).size());

    DbTable emp = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(sid, DB, "emp")));
    // Integer columns report their display width as int(11).
    assertEquals(List.of("int(11)", "varchar(100)", "decimal(10,2)", "blob", "int(11)"),
            emp.getColumns().stream().map(c -> c.getTypeName()).toList());
    // The primary key constraint carries the server's name PRIMARY.
    assertEquals(List.of("CHECK ck_salary", "FOREIGN KEY fk_emp_dept", "PRIMARY KEY PRIMARY"),
            emp.getConstraints().stream().map(c -> c.getType() + " " + c.getName()).sorted().toList());
    assertTrue(emp.getIndices().stream().anyMatch(i -> i.getIndexName().equals("PRIMARY") && i.isPrimaryIndex()));
    assertEquals("trg_emp", emp.getTriggers().getFirst().getName());
    DbTable sales = (DbTable) ok(worker.getTableAndView(sid, DB, "sales"));
    // Each partition shows its name and high value. The two-value list of p2021 is joined by a
    // comma with no space.
    assertEquals("LIST [p2020 2020, p2021 2021,2022]", sales.getPartitionType() + " "
            + sales.getPartitions().stream().map(p -> p.getName() + " " + p.getHighValue()).toList());
    assertEquals(2, assertInstanceOf(DbView.class, ok(worker.getTableAndView(sid, DB, "v_emp"))).getColumns().size());
    failed(worker.getTableAndView(sid, DB, "nope"), "not found: nope");
    assertEquals(2, ok(worker.getColumnsFast(sid, DB, "dept")).size());

    DbTable.Index index = ok(worker.getIndex(sid, DB, "idx_emp_name"));
    assertEquals("emp [name] false", index.getTableName() + " " + index.getColumnNames() + " " + index.isPrimaryIndex());
    // PRIMARY stands on every table: the first table by name answers.
    DbTable.Index primary = ok(worker.getIndex(sid, DB, "PRIMARY"));
    assertEquals("dept true", primary.getTableName() + " " + primary.isPrimaryIndex());
    // The PRIMARY constraint likewise resolves to a single key, here on id.
    DbTable.Constraint pk = ok(worker.getConstraint(sid, DB, "PRIMARY"));
    assertEquals(List.of("id"), pk.getColumnNames());
    assertEquals("dept", ok(worker.getConstraint(sid, DB, "fk_emp_dept")).getRefTable());
    failed(worker.getConstraint(sid, DB, "nope"), "nope");
  }

  @Test
  void ddlOfEachObjectType() {

    ObjectOption option = new ObjectOption();
    String table = ok(worker.loadDDL(sid, object(DB, "emp", ObjectType.TABLE), option));
    // Table DDL is lower case; the check keeps the server's back-quoted column, and the table
    // comment is appended.
    assertTrue(table.startsWith("create table jobsob.emp (\n    id int(11) not null,") && table.contains("    primary key (id),\n")
            && table.contains("constraint ck_salary check (`salary` >= 0)") && table.contains(" comment='staff'"), table);
    String sales = ok(worker.loadDDL(sid, object(DB, "sales", ObjectType.TABLE), option));
    assertTrue(sales.endsWith("partition by list (`year`) (\n    partition p2020 values in (2020),\n    partition p2021 values in (2021,2022)\n)"), sales);
    // The generated DDL builds both tables again.
    ok(worker.execute(sid, new SqlWrapper(table.replace("jobsob.emp", "jobsob.emp2").replace("fk_emp_dept", "fk_emp2").replace("ck_salary", "ck_s2"))));
    ok(worker.execute(sid, new SqlWrapper(sales.replace("jobsob.sales", "jobsob.sales2"))));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "v_emp", ObjectType.VIEW), option)).contains("VIEW `v_emp` AS select"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "twice", ObjectType.FUNCTION), option)).contains("RETURN x * 2"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "touch_emp", ObjectType.PROCEDURE), option)).contains("UPDATE emp SET name = n"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "trg_emp", ObjectType.TRIGGER), option)).contains("SET NEW.salary = 1"));
    assertTrue(ok(worker.loadDDL(sid, object(DB, "ev_clean", ObjectType.EVENT), option)).contains("EVERY 1 DAY"));
    // Indexes have no DDL of their own, and the failure names the object.
    failed(worker.loadDDL(sid, object(DB, "idx_emp_name", ObjectType.INDEX), option), "No DDL for this kind of object: idx_emp_name");
  }

  @Test
  void tableDdlKeepsFullColumnTypes() {

    String other = DB + "_other";
    // Text types, double, enum, unsigned int and a fractional timestamp must all survive the DDL
    // round trip into types2.
    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + other + ".types (a text, b mediumtext, c longtext, d double, e enum('x','y'),"
            + " f int unsigned, g timestamp(3) NULL)")));
    String ddl = ok(worker.loadDDL(sid, object(other, "types", ObjectType.TABLE), new ObjectOption()));
    ok(worker.execute(sid, new SqlWrapper(ddl.replace(other + ".types", other + ".types2"))));
    // The server's SHOW CREATE TABLE of both tables must match once each table name is replaced by
    // t.
    assertEquals(rows(worker, sid, "SHOW CREATE TABLE " + other + ".types").replace("types", "t"),
            rows(worker, sid, "SHOW CREATE TABLE " + other + ".types2").replace("types2", "t"));
  }

  @Test
  void runAndPageEditRowsAndLobs() throws Exception {

    // pagesThroughTheStart checks running and paging through start on the jobsob url.
    pagesThroughTheStart(url(DB));
    String id = ok(worker.connect(cfg(DB)));
    // The update statement the adapter builds is lower case and keyed on the primary key id.
    assertEquals("update jobsob.emp set name = ? where id = ?", editRowsAndReadLob(worker, adapter(), id, DB, "emp"));
    // The row id of a table in another database than the session's.
    assertEquals(List.of("code"), ok(worker.execute(id, new SqlWrapper("select code from jobsob_other.elsewhere")))
            .getColumns().getLast().getRefColumnNames());
    // Closing a result set makes any later loadMoreData on its rsId fail.
    String rsId = ok(worker.execute(id, new SqlWrapper("select * from emp"))).getRsId();
    ok(worker.closeResultSet(id, rsId));
    failed(worker.loadMoreData(id, rsId), "closed or unknown");
    // The SQLSTATE of an unknown column comes back in the answer's data.
    assertEquals("42S22", worker.execute(id, new SqlWrapper("select nope from emp")).getData().getSqlState());
    worker.disconnect(id, true, null);
  }

  @Test
  void explainByWorkerAndView() throws Exception {

    // The plan is JSON that names emp in its table_name field.
    assertTrue(ok(worker.explain(sid, new SqlWrapper("select * from emp where id = 1"))).getPlainText().contains("\"table_name\": \"emp\""));
    // A missing table yields an answer code other than 200; the message is not checked.
    assertNotEquals(200, worker.explain(sid, new SqlWrapper("select * from nope")).getCode());
    DesktopApp.startFx();
    ExplainView view = (ExplainView) DesktopApp.explainView(PLUGIN, cfg(DB), sid, "select name from emp");
    // The view's text starts with a [Oceanbase] heading line followed by JSON.
    assertTrue(view.getTaExplainText().getText().startsWith("[Oceanbase]\n{"));
    Path png = dir.resolve("explain.png");
    assertEquals("0", start("show", url(DB), "explain", "select name from emp", "--snapshot", png.toString())[0]);
    assertTrue(Files.size(png) > 1000);
  }

  @Test
  void tablePropertiesViewEditsAndSaves() {

    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(DB), sid, DB, "proj");
    List<DbObjectEvent> saved = new ArrayList<>();
    // The constraint type is given as the phrase UNIQUE rather than a one-letter code.
    String sql = editAndSave(view, "varchar(80)", "idx_proj_budget", "budget", "uq_proj_title", "UNIQUE", "title", saved);
    // Changing title's type emits a change clause restating the whole column, here null default
    // NULL, since proj.title was created without either.
    assertEquals("""
            alter table jobsob.proj change title title varchar(80) null default NULL;
            alter table jobsob.proj add constraint uq_proj_title unique (title);
            create index idx_proj_budget on jobsob.proj (budget);""", sql);
    assertEquals(1, saved.size());
    DbTable proj = (DbTable) ok(worker.getTableAndView(sid, DB, "proj"));
    assertEquals("varchar(80)", proj.getColumns().get(1).getTypeName());
    assertTrue(proj.getIndices().stream().anyMatch(i -> i.getIndexName().equals("idx_proj_budget")));
    assertTrue(proj.getConstraints().stream().anyMatch(c -> c.getName().equals("uq_proj_title")));
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewAddsAForeignKey() {

    // parent and child live in jobsob_other while the view's config stays on jobsob, so the
    // foreign key must name jobsob_other explicitly.
    String other = DB + "_other";
    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + other + ".parent (id INT PRIMARY KEY)")));
    ok(worker.execute(sid, new SqlWrapper("CREATE TABLE " + other + ".child (id INT PRIMARY KEY, parent_id INT)")));
    DesktopApp.startFx();
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(DB), sid, other, "child");
    // Selects the constraints tab, adds a row, and fills the new last row's name, type, columns,
    // ref schema and ref table.
    String sql = sqlAfter(view, v -> {
      ((TabPane) v.lookup(".tab-pane")).getSelectionModel().select(1);
      ((Button) v.lookup("#btnAddConstraint")).fire();
      TableView<Object> constraints = (TableView<Object>) v.lookup("#tvCons");
      int row = constraints.getItems().size() - 1;
      Map.of("tcConName", "fk_child_parent", "tcConType", "FOREIGN KEY", "tcConColumns", "parent_id", "tcConRefSchema", other,
              "tcConRefTable", "parent").forEach((column, value) -> edit(constraints, column, row, value));
      // The ref columns are picked in the cell's own editor and entered.
      v.layout();
      // Editing the last column opens its editor; after layout its list view is found by style
      // class, and Enter commits the selected id.
      constraints.edit(row, constraints.getColumns().getLast());
      ListView<String> picker = (ListView<String>) constraints.lookup(".list-view");
      picker.getSelectionModel().select("id");
      picker.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    });
    // Both the table and the referenced table are qualified with jobsob_other.
    assertEquals("alter table jobsob_other.child add constraint fk_child_parent foreign key (parent_id) references jobsob_other.parent (id);", sql);
    DesktopApp.onFx(() -> {
      ((Button) view.lookup("#btnSave")).fire();
      return null;
    });
    // After the save, the constraint exists on the server and references parent.
    assertEquals("parent", ok(worker.getConstraint(sid, other, "fk_child_parent")).getRefTable());
  }

  @Test
  void adapterServices() {

    AbstractAdapter adapter = adapter();
    assertTrue(List.of(adapter.getTypeNames()).containsAll(List.of("json", "mediumblob", "year")));
    assertEquals(Types.LONGVARCHAR, adapter.getSqlType("mediumtext"));
    assertEquals("datetime", adapter.getNativeType(Types.TIMESTAMP));
    // Keys are compared as an ordered list, so the map must keep this insertion order.
    assertEquals(List.of("PRIMARY KEY", "UNIQUE", "FOREIGN KEY", "CHECK"), List.copyOf(adapter.getTableConstraintMap().keySet()));
    // A reserved word is back-quoted.
    assertEquals("`select`", adapter.regularize("select", true));
    assertEquals(List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER,
            ObjectType.EVENT), List.of(adapter.getRootTypes()));
    // The procedure template uses the given database with a procedure_name placeholder.
    assertTrue(adapter.getCreateProcedureSql(DB).startsWith("create procedure jobsob.procedure_name"));
    // Two semicolon-terminated statements give two blocks.
    assertEquals(2, adapter.parseBlocks("select 1;\nselect 2;").size());
  }
}
