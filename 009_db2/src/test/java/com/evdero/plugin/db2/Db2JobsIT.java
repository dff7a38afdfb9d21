/*
 * Tests the Db2 plug-in with no server present: URL parsing, a refused connect, and the adapter,
 * worker and view jobs run on an EMP table built in memory. emp() and its helpers build EMP with
 * Db2's type codes: P, U, F and K for constraints, REG and CLUS for indexes. Each test calls emp()
 * again, so edits made in one test never reach another. The save test swaps DesktopApp.client for
 * a recording stub and restores the real client in a finally block.
 */
package com.evdero.plugin.db2;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.JobRunner;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * The Db2 plug-in as the start loads it. No Db2 server can be had here: connecting answers with
 * the driver's failure, and the jobs that need no server run for real.
 */
class Db2JobsIT {

  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  /** A port where no Db2 server listens. */
  static final String URL = "jdbc:db2://127.0.0.1:1/SAMPLE:user=db2inst1;password=secret;currentSchema=APP;traceLevel=0;";

  static AbstractAdapter adapter() {

    // No session exists without a server, so the adapter gets null and can only do work that needs
    // no connection.
    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("61", DesktopApp.client, null);
  }

  /** EMP as the worker loads it: a key, a unique constraint with its index, a foreign key, a check, a comment. */
  static DbTable emp() {

    DbTable table = new DbTable();
    table.setSchemaName("APP");
    table.setName("EMP");
    table.setComment("Employees");
    table.getColumns().add(column(1, "ID", "INTEGER", false));
    table.getColumns().add(column(2, "NAME", "VARCHAR(20)", true));
    table.getColumns().add(column(3, "DEPT_ID", "INTEGER", true));
    // The column argument becomes both the column list and the condition; for a check it is the
    // check expression instead.
    table.getConstraints().add(constraint(11, "PK_EMP", "P", "ID", null));
    table.getConstraints().add(constraint(12, "UK_EMP_NAME", "U", "NAME", null));
    table.getConstraints().add(constraint(13, "FK_EMP_DEPT", "F", "DEPT_ID", "DEPT"));
    table.getConstraints().add(constraint(14, "CK_EMP_ID", "K", "ID > 0", null));
    table.getIndices().add(index(21, "PK_EMP", "ID"));
    // The primary-key index and the constraint-backed unique index are flagged, so the DDL leaves
    // them out; only IDX_EMP_DEPT gets its own CREATE INDEX.
    table.getIndices().getLast().setPrimaryIndex(true);
    table.getIndices().add(index(22, "UK_EMP_NAME", "NAME"));
    table.getIndices().getLast().setConstraint(true);
    table.getIndices().add(index(23, "IDX_EMP_DEPT", "DEPT_ID"));
    return table;
  }

  static DbColumn column(int id, String name, String type, boolean nullable) {

    DbColumn c = new DbColumn();
    c.setObjectId(id);
    c.setName(name);
    c.setTypeName(type);
    c.setNullable(nullable);
    return c;
  }

  static DbTable.Constraint constraint(int id, String name, String type, String column, String refTable) {

    DbTable.Constraint c = new DbTable.Constraint();
    c.setObjectId(id);
    c.setSchemaName("APP");
    c.setName(name);
    c.setType(type);
    // A check ("K") gets an empty column list, and every list is a mutable ArrayList so tests can
    // change it.
    c.setColumnNames(new ArrayList<>(type.equals("K") ? List.of() : List.of(column)));
    c.setCondition(column);
    // A foreign key always refers to ID in schema APP.
    if (refTable != null) {
      c.setRefSchema("APP");
      c.setRefTable(refTable);
      c.setRefColumns("ID");
    }
    return c;
  }

  static DbTable.Index index(int id, String name, String column) {

    DbTable.Index i = new DbTable.Index();
    i.setObjectId(id);
    i.setSchemaName("APP");
    i.setIndexName(name);
    i.setType("REG");
    // A mutable list, so a test can replace or extend an index's columns.
    i.setColumnNames(new ArrayList<>(List.of(column)));
    return i;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    // Checks the listing for display name, type code "61" and default port 50000.
    listed("Db2", "Database", "61", 50000);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // The database name keeps its leading slash, and the options after the colon are split into a
    // Connection group (currentSchema) and an Other group (traceLevel).
    assertEquals(List.of("127.0.0.1", 1, "/SAMPLE", "db2inst1", "secret",
                    Map.of("Connection", Map.of("currentSchema", "APP"), "Other", Map.of("traceLevel", "0"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    // With no port in the URL, the Db2 default 50000 is used.
    assertEquals(50000, DesktopApp.parse(PLUGINS, "jdbc:db2://db2host/SAMPLE").getDbPort());
    // Connect goes through IBM's driver, which answers that no server is there.
    connectFails(URL, "SQLSTATE=08001");
  }

  @Test
  void tableDdlFromLoadedDetails() {

    ObjectOption option = new ObjectOption();
    assertEquals("""
            CREATE TABLE APP.EMP (
                ID INTEGER NOT NULL,
                NAME VARCHAR(20),
                DEPT_ID INTEGER,
                CONSTRAINT PK_EMP PRIMARY KEY (ID),
                CONSTRAINT UK_EMP_NAME UNIQUE (NAME),
                CONSTRAINT FK_EMP_DEPT FOREIGN KEY (DEPT_ID) REFERENCES APP.DEPT (ID),
                CONSTRAINT CK_EMP_ID CHECK (ID > 0)
            );
            CREATE INDEX APP.IDX_EMP_DEPT ON APP.EMP (DEPT_ID);
            COMMENT ON TABLE APP.EMP IS 'Employees';""", adapter().getTableDDL(emp(), option));
    option.setWithFk(false);
    option.setIgnoreComment(true);
    // withFk false removes the foreign key, and ignoreComment removes the COMMENT statement.
    assertTrue(!adapter().getTableDDL(emp(), option).contains("FOREIGN") && !adapter().getTableDDL(emp(), option).contains("COMMENT"));
  }

  @Test
  void tableDdlOfADescendingIndex() {

    DbTable table = emp();
    // DESC stays part of the column text and appears in the CREATE INDEX unchanged.
    table.getIndices().getLast().setColumnNames(new ArrayList<>(List.of("DEPT_ID DESC", "NAME")));
    String ddl = adapter().getTableDDL(table, new ObjectOption());
    assertTrue(ddl.contains("CREATE INDEX APP.IDX_EMP_DEPT ON APP.EMP (DEPT_ID DESC, NAME);"), ddl);
  }

  @Test
  @SuppressWarnings("unchecked")
  void tableViewWritesIndexTypesAsTheAdapterDoes() {

    TableProperty tableView = tableViewOf(URL, emp());
    // sqlAfter runs the edits on the view and returns the SQL the view shows afterwards.
    String sql = sqlAfter(tableView, view -> {
      TableView<Object> indexes = (TableView<Object>) view.lookup("#tvIndices");
      for (String type : List.of("REG", "CLUS")) {
        ((Button) view.lookup("#btnAddIndex")).fire();
        int row = indexes.getItems().size() - 1;
        edit(indexes, "tcIndexName", row, "IX_" + type);
        edit(indexes, "tcIndexType", row, type);
        edit(indexes, "tcIndexColumns", row, "NAME");
      }
    });
    // The CLUS type adds CLUSTER after the column list, and REG adds nothing.
    assertEquals("CREATE INDEX APP.IX_REG ON APP.EMP (NAME);\nCREATE INDEX APP.IX_CLUS ON APP.EMP (NAME) CLUSTER;", sql);
    // Saved where the second statement fails: the first one is rolled back and nothing is committed.
    List<String> calls = new ArrayList<>();
    AbstractClient client = DesktopApp.client;
    // A stub client that records each call: the first execute succeeds and every later one fails
    // with "refused".
    DesktopApp.client = new LocalClient() {

      @Override
      public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {

        calls.add(sqlWrapper.getSql());
        return calls.size() == 1 ? ResultGenerator.genOkResult(new DbData()) : ResultGenerator.genFailedResult("refused");
      }

      @Override
      public Result<Void> rollback(String sessionId) {

        calls.add("rollback");
        return ResultGenerator.genOkResult();
      }

      @Override
      public Result<Void> commit(String sessionId) {

        calls.add("commit");
        return ResultGenerator.genOkResult();
      }
    };
    try {
      DesktopApp.onFx(() -> {
        ((Button) tableView.lookup("#btnSave")).fire();
        return null;
      });
    } finally {
      // The real client is restored even when the save throws, so later tests are unaffected.
      DesktopApp.client = client;
    }
    // The statements are sent without their semicolons; the second fails, so a rollback follows
    // and commit is never called.
    assertEquals(List.of("CREATE INDEX APP.IX_REG ON APP.EMP (NAME)", "CREATE INDEX APP.IX_CLUS ON APP.EMP (NAME) CLUSTER", "rollback"), calls);
  }

  @Test
  void tableDiffScript() throws Exception {

    DbTable original = emp();
    // A deep copy, so changing current leaves original as loaded.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.getColumns().get(1).setTypeName("VARCHAR(40)");
    // The new indexes get negative ids, unlike the ones emp() loads.
    DbTable.Index clustered = index(-1, "IDX_EMP_NAME_ID", "NAME");
    clustered.setType("CLUS");
    current.getIndices().add(clustered);
    current.getIndices().add(index(-2, "IDX_EMP_ID", "ID"));
    // Called straight through JobRunner with null session arguments, since the diff needs no
    // server; current comes first, original second.
    String sql = (String) JobRunner.call(PLUGIN.web().createWorker("61", DesktopApp.MEMO), null, null, null, "getTableDiffSql",
            List.of(JobRunner.MAPPER.writeValueAsString(current), JobRunner.MAPPER.writeValueAsString(original)));
    assertEquals("""
            ALTER TABLE APP.EMP ALTER COLUMN NAME SET DATA TYPE VARCHAR(40);
            CREATE INDEX APP.IDX_EMP_NAME_ID ON APP.EMP (NAME) CLUSTER;
            CREATE INDEX APP.IDX_EMP_ID ON APP.EMP (ID);
            """, sql);
  }

  @Test
  void typesDropStatementsAndInfoQueries() {

    AbstractAdapter a = adapter();
    assertEquals(List.of(Types.VARCHAR, Types.INTEGER), List.of(a.getSqlType("VARCHAR(20)"), a.getSqlType("INTEGER")));
    // CLUS survives the round trip, and JDBC's tableIndexOther maps back to REG.
    assertEquals(List.of("CLUS", "REG"), List.of(a.fromIndexTypeConstant(a.toIndexTypeConstant("CLUS")),
            a.fromIndexTypeConstant(DatabaseMetaData.tableIndexOther)));
    assertEquals("F", a.fromConstraintTypeConstant(a.toConstraintTypeConstant("FOREIGN KEY")));
    assertEquals(List.of("Server", "Versions", "Configuration"), a.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    // Quoting always uses double quotes here, where the MySQL adapter uses backquotes.
    assertEquals("\"Mixed\"", a.regularize("Mixed", true));
    assertEquals(List.of("DROP TABLE APP.EMP", "DROP INDEX APP.IDX_EMP_DEPT"), List.of(a.getDropTableSql(object("APP", "EMP", ObjectType.TABLE)).getSql(),
            a.getDropIndexSql(object("APP", "IDX_EMP_DEPT", ObjectType.INDEX)).getSql()));
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    // The expected explain text is what the views should show without a server.
    viewsWithoutServer(URL, "1\tRETURN\n2\tTBSCAN");
  }

}
