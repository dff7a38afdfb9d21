/*
 * Exercises the DM plug-in under type code 09 from the test kit's first loaded plug-in, while no
 * server is reachable at port 1. adapter() serves DDL, type mapping, templates and script
 * splitting. service() and the diff call go through a fresh worker and pass each argument as a
 * JSON string. emp() builds one table with primary, unique and foreign-key constraints plus their
 * indexes, and the DDL, diff and table-view tests all reuse it. The table-view tests edit cells
 * through the test kit and compare the SQL the view produces.
 */
package com.evdero.plugin.dm;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JobRunner;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * The DM plug-in as the start loads it. No DM server can be had here: connecting answers with the
 * driver's failure, and the jobs that need no server run for real.
 */
class DmJobsIT {

  /**
   * Read once; every helper here relies on the first loaded plug-in being DM.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  /** A port where no DM server listens. */
  static final String URL = "jdbc:dm://127.0.0.1:1/DAMENG?user=SYSDBA&password=secret&schema=APP&trace=1";

  static AbstractAdapter adapter() {

    // A null session, so only calls that need no connection are made through this adapter.
    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("09", DesktopApp.client, null);
  }

  static Object service(String name, Object... args) {

    AbstractWorker worker = PLUGIN.web().createWorker("09", DesktopApp.MEMO);
    // Every argument is written as a JSON string. A serialisation failure is rethrown unchecked,
    // so the lambda can stay inside the stream.
    return JobRunner.call(worker, null, "no-session", null, name, List.of(args).stream().map(a -> {
      try {
        return JobRunner.MAPPER.writeValueAsString(a);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }).toList());
  }

  /** EMP as the worker loads it: sized type names, key and unique constraints with their indexes, a foreign key. */
  static DbTable emp() {

    DbTable table = new DbTable();
    table.setSchemaName("APP");
    table.setName("EMP");
    table.getColumns().add(column(1, "ID", "NUMBER(10)", 10, false));
    table.getColumns().add(column(2, "NAME", "VARCHAR2(20)", 20, true));
    table.getColumns().add(column(3, "DEPT_ID", "NUMBER(10)", 10, true));
    // Constraint types use the codes P, U and R.
    table.getConstraints().add(constraint(11, "PK_EMP", "P", "ID", null));
    table.getConstraints().add(constraint(12, "UK_EMP_NAME", "U", "NAME", null));
    table.getConstraints().add(constraint(13, "FK_EMP_DEPT", "R", "DEPT_ID", "DEPT"));
    // In the expected DDL only IDX_EMP_DEPT becomes a separate create index; the primary and
    // unique indexes appear only through their constraints.
    table.getIndices().add(index(21, "PK_EMP", "UNIQUE", "ID", true));
    table.getIndices().add(index(22, "UK_EMP_NAME", "UNIQUE", "NAME", false));
    table.getIndices().getLast().setConstraint(true);
    table.getIndices().add(index(23, "IDX_EMP_DEPT", "NORMAL", "DEPT_ID", false));
    return table;
  }

  static DbColumn column(int id, String name, String type, int length, boolean nullable) {

    DbColumn c = new DbColumn();
    c.setObjectId(id);
    c.setName(name);
    c.setTypeName(type);
    c.setLength(length);
    c.setNullable(nullable);
    return c;
  }

  static DbTable.Constraint constraint(int id, String name, String type, String column, String refTable) {

    DbTable.Constraint c = new DbTable.Constraint();
    c.setObjectId(id);
    c.setSchemaName("APP");
    c.setName(name);
    c.setType(type);
    c.setColumnNames(new ArrayList<>(List.of(column)));
    // The condition is set to the column name for every kind, not only for checks.
    c.setCondition(column);
    // Only foreign keys get a reference, always to APP.refTable (ID).
    if (refTable != null) {
      c.setRefSchema("APP");
      c.setRefTable(refTable);
      c.setRefColumns("ID");
    }
    return c;
  }

  static DbTable.Index index(int id, String name, String type, String column, boolean primary) {

    DbTable.Index i = new DbTable.Index();
    i.setObjectId(id);
    i.setSchemaName("APP");
    i.setIndexName(name);
    i.setType(type);
    // Only the exact type text UNIQUE marks an index unique.
    i.setUnique(type.equals("UNIQUE"));
    i.setPrimaryIndex(primary);
    i.setColumnNames(new ArrayList<>(List.of(column)));
    return i;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    listed("DM", "Database", "09", 5236);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // schema is kept under Connection, while the unknown trace lands under Other as the string 1.
    assertEquals(List.of("127.0.0.1", 1, "/DAMENG", "SYSDBA", "secret", Map.of("Connection", Map.of("schema", "APP"), "Other", Map.of("trace", "1"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    // The semicolon form with UID and PWD still yields user and password. With no port, 5236 is
    // filled in, and with no path the SID stays null.
    DbCfg bare = DesktopApp.parse(PLUGINS, "jdbc:dm://dmhost;UID=u;PWD=p");
    assertEquals(List.of(5236, "u", "p"), List.of(bare.getDbPort(), bare.getDbUser(), bare.getDbPwd()));
    assertEquals(null, bare.getDbSid());
    // Connect goes through DM's driver, which answers that no server is there.
    connectFails(URL, "error");
    // The DM-only jobs are the worker's: without a session they say so.
    assertEquals("The session is invalid or closed", ((Result<?>) service("getScheduler")).getMsg());
    // getPackage takes a schema and a name and gives the same session message.
    assertEquals("The session is invalid or closed", ((Result<?>) service("getPackage", "APP", "PKG")).getMsg());
  }

  @Test
  void tableDdlFromLoadedDetails() {

    ObjectOption option = new ObjectOption();
    // Only ID gets not null. The constraints follow the columns inside the table, and the plain
    // index comes after it.
    assertEquals("""
            create table APP.EMP (
                ID NUMBER(10) not null,
                NAME VARCHAR2(20),
                DEPT_ID NUMBER(10),
                constraint PK_EMP primary key (ID),
                constraint UK_EMP_NAME unique (NAME),
                constraint FK_EMP_DEPT foreign key (DEPT_ID) references APP.DEPT (ID)
            );
            create index IDX_EMP_DEPT on APP.EMP (DEPT_ID);
            """, adapter().getTableDDL(emp(), option));
  }

  @Test
  void tableDiffScript() {

    DbTable original = emp();
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    // Index 1 is UK_EMP_NAME and index 2 is IDX_EMP_DEPT; each gains a second column.
    current.getIndices().get(1).setColumnNames(new ArrayList<>(List.of("NAME", "ID")));
    current.getIndices().get(2).setColumnNames(new ArrayList<>(List.of("DEPT_ID", "NAME")));
    // The foreign key is renamed and pointed at CODE, so it is dropped under its old name and
    // added under the new one.
    current.getConstraints().get(2).setRefColumns("CODE");
    current.getConstraints().get(2).setCondition("DEPT_ID");
    current.getConstraints().get(2).setName("FK_EMP_DEPT2");
    String sql = (String) JobRunner.call(PLUGIN.web().createWorker("09", DesktopApp.MEMO), null, null, null, "getTableDiffSql",
            List.of(json(current), json(original)));
    // Changed indexes are dropped and created again in full. The plain index leaves an empty word
    // where UNIQUE would stand, hence the two spaces.
    assertEquals("""
            alter table APP.EMP drop constraint FK_EMP_DEPT;
            alter table APP.EMP add constraint FK_EMP_DEPT2 foreign key (DEPT_ID) references APP.DEPT (CODE);
            drop index APP.UK_EMP_NAME;
            create UNIQUE index APP.UK_EMP_NAME on APP.EMP (NAME, ID);
            drop index APP.IDX_EMP_DEPT;
            create  index APP.IDX_EMP_DEPT on APP.EMP (DEPT_ID, NAME);
            """, sql);
  }

  /**
   * Same wrapping as in service(): a JSON string, or an unchecked failure.
   */
  static String json(Object o) {

    try {
      return JobRunner.MAPPER.writeValueAsString(o);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void typesTemplatesInfoQueriesAndScripts() {

    AbstractAdapter a = adapter();
    // VARCHAR2(20) maps to VARCHAR despite its size suffix, and NUMBER maps to NUMERIC.
    assertEquals(List.of(Types.VARCHAR, Types.NUMERIC), List.of(a.getSqlType("VARCHAR2(20)"), a.getSqlType("NUMBER")));
    // The text foreign key round-trips to R, the code the fixtures use.
    assertEquals("R", a.fromConstraintTypeConstant(a.toConstraintTypeConstant("foreign key")));
    assertEquals(List.of("Server", "Versions", "Configuration", "Parameters"), a.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    assertTrue(a.getCreateTableSql("APP").contains("APP."));
    // With true, the mixed-case name comes back in double quotes.
    assertEquals("\"Mixed\"", a.regularize("Mixed", true));
    assertEquals("drop table APP.EMP", a.getDropTableSql(object("APP", "EMP", ObjectType.TABLE)).getSql().strip());
    // A procedure ends at a lone slash and keeps its inner semicolons. Other statements end at a
    // semicolon outside quotes, so 'a;b' stays whole.
    String script = """
            create table t (x int);
            create or replace procedure p as
            begin
              insert into t values (1);
              commit;
            end;
            /
            select 'a;b' from dual;
            """;
    // Texts come back without their terminators, while the procedure keeps its end;.
    assertEquals(List.of("create table t (x int)", "create or replace procedure p as\nbegin\n  insert into t values (1);\n  commit;\nend;",
            "select 'a;b' from dual"), a.parseBlocks(script).stream().map(Block::getText).toList());
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewAddsEachKindOfConstraint() {

    // sqlAfter applies the edits to the table view of emp and returns the SQL the view then
    // produces.
    String sql = sqlAfter(tableViewOf(URL, emp()), view -> {
      TableView<Object> constraints = (TableView<Object>) view.lookup("#tvCons");
      for (List<String> added : List.of(List.of("PK2", "P", "ID"), List.of("UK2", "U", "NAME"), List.of("CK2", "C", "ID > 0"),
              List.of("FK2", "R", "DEPT_ID"))) {
        ((Button) view.lookup("#btnAddConstraint")).fire();
        // Each Add appends a row, so the last index is always the new row.
        int row = constraints.getItems().size() - 1;
        edit(constraints, "tcConName", row, added.get(0));
        edit(constraints, "tcConColumns", row, added.get(2));
        if (added.get(1).equals("R")) {
          edit(constraints, "tcConRefSchema", row, "APP");
          edit(constraints, "tcConRefTable", row, "DEPT");
          edit(constraints, "tcConRefColumns", row, "ID");
        }
        // The type is set last, after the columns and, for R, the reference fields.
        edit(constraints, "tcConType", row, added.get(1));
      }
    });
    assertEquals("""
            ALTER TABLE APP.EMP ADD CONSTRAINT PK2 PRIMARY KEY (ID);
            ALTER TABLE APP.EMP ADD CONSTRAINT UK2 UNIQUE (NAME);
            ALTER TABLE APP.EMP ADD CONSTRAINT CK2 CHECK (ID > 0);
            ALTER TABLE APP.EMP ADD CONSTRAINT FK2 FOREIGN KEY (DEPT_ID) REFERENCES APP.DEPT (ID);""", sql);
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewColumnChangesAsTheAdapterWritesThem() {

    String sql = sqlAfter(tableViewOf(URL, emp()), view -> {
      TableView<Object> columns = (TableView<Object>) view.lookup("#tvColumns");
      // Row 1 is NAME; its type is widened and a comment is added.
      edit(columns, "tcColTypeName", 1, "VARCHAR2(40)");
      edit(columns, "tcColComment", 1, "Full name");
    });
    // The MODIFY repeats NULL for the nullable column, and the comment follows as a separate
    // statement.
    assertEquals("ALTER TABLE APP.EMP MODIFY NAME VARCHAR2(40) NULL;\nCOMMENT ON COLUMN APP.EMP.NAME IS 'Full name';", sql);
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    // The expected explain text is what viewsWithoutServer compares against.
    viewsWithoutServer(URL, "#NSET2: [1, 1, 0]");
  }

}
