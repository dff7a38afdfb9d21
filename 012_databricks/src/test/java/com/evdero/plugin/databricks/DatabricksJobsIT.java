/*
 * Integration tests that load the Databricks plug-in through the shared test kit and check
 * everything that works without a reachable workspace. The checks cover URL parsing into a DbCfg,
 * the refused connect, table DDL, type and identifier mapping, the editor's generated ALTER
 * statements and the server-less views. adapter() takes the JDBC adapter from the first loaded
 * plug-in. orders() builds the sample table with the column, constraint and schema helpers. Every
 * call builds new objects, so one test's changes are never seen by another.
 */
package com.evdero.plugin.databricks;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.web.base.AbstractAdapter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * The Databricks plug-in as the start loads it. No Databricks workspace can be had here:
 * connecting answers with the driver's failure, and the jobs that need no server run for real.
 */
class DatabricksJobsIT {

  /** A port where nothing listens; the path is the schema, the catalog a property. */
  static final String URL = "jdbc:databricks://127.0.0.1:1/sales;transportMode=http;ssl=1;httpPath=/sql/1.0/warehouses/abc;"
          + "AuthMech=3;UID=token;PWD=secret;ConnCatalog=main";

  static AbstractAdapter adapter() {

    // Asks the first loaded plug-in for its adapter with id "64", the desktop client and the
    // session id "no-session", then casts it to AbstractAdapter.
    return (AbstractAdapter) PLUGINS.getFirst().plugin().getJdbcAdapter("64", DesktopApp.client, "no-session");
  }

  /** ORDERS as the worker reads it: a default, a NOT NULL column, a primary, a foreign and a check key. */
  static DbTable orders() {

    DbTable table = new DbTable();
    table.setSchemaName("sales");
    table.setName("Orders");
    // id is the only NOT NULL column, and placed is the only column with a default. The expected
    // DDL in tableDdl depends on both facts.
    table.getColumns().add(column("id", "BIGINT", false, null));
    table.getColumns().add(column("customer_id", "BIGINT", true, null));
    table.getColumns().add(column("placed", "TIMESTAMP", true, "current_timestamp()"));
    table.getConstraints().add(constraint("pk_orders", "PRIMARY KEY", List.of("id"), null));
    DbTable.Constraint fk = constraint("fk_customer", "FOREIGN KEY", List.of("customer_id"), null);
    fk.setRefSchema("crm");
    fk.setRefTable("customers");
    fk.setRefColumns("id");
    table.getConstraints().add(fk);
    // The check key lists no columns, so its condition "id > 0" carries the whole rule. This
    // follows the editor's getConstraintColumns fallback.
    table.getConstraints().add(constraint("ck_id", "CHECK", List.of(), "id > 0"));
    return table;
  }

  static DbColumn column(String name, String type, boolean nullable, String value) {

    DbColumn c = new DbColumn();
    c.setName(name);
    c.setTypeName(type);
    c.setNullable(nullable);
    c.setValue(value);
    return c;
  }

  static DBSchema schema(String name) {

    DBSchema s = new DBSchema();
    s.setSchemaName(name);
    return s;
  }

  static DbTable.Constraint constraint(String name, String type, List<String> columns, String condition) {

    DbTable.Constraint c = new DbTable.Constraint();
    c.setName(name);
    c.setType(type);
    // The columns are copied into an ArrayList, so each constraint holds a mutable list even when
    // it is given an immutable List.of.
    c.setColumnNames(new ArrayList<>(columns));
    c.setCondition(condition);
    return c;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    listed("Databricks", "Database", "64", 443);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    // The URL's path is the schema that connect writes back into the driver's URL; the catalog is the SID.
    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // The expected values are host, port 1, SID "/main" taken from ConnCatalog, user and password,
    // then the remaining properties grouped under "Connection". The URL path sales appears there
    // as ConnSchema. AuthMech and ssl are expected as numbers and transportMode as text.
    assertEquals(List.of("127.0.0.1", 1, "/main", "token", "secret",
                    Map.of("Connection", Map.of("ConnSchema", "sales", "httpPath", "/sql/1.0/warehouses/abc", "AuthMech", 3, "ssl", 1, "transportMode", "http"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    // With ConnSchema "sales" and schemas default and SALES, the expected choice is SALES, so the
    // match must ignore case.
    assertEquals("SALES", adapter().initDefaultSchema(List.of(schema("default"), schema("SALES")), cfg));
    DbCfg bare = DesktopApp.parse(PLUGINS, "jdbc:databricks://dbc.example/default;user=u");
    // The bare URL gives no port, yet 443 is expected. Its user= property is expected as the user
    // and not among the options, and only ConnSchema "default" remains there.
    assertEquals(List.of(443, "u", Map.of("Connection", Map.of("ConnSchema", "default"))), List.of(bare.getDbPort(), bare.getDbUser(), bare.getDbOpt()));
    assertEquals(null, bare.getDbSid());
    // Nothing listens on port 1, so the connect must fail with the driver's refused-connection
    // message.
    connectFails(URL, "Connect to 127.0.0.1:1 [/127.0.0.1] failed: Connection refused");
  }

  @Test
  void tableDdl() {

    AbstractAdapter a = adapter();
    ObjectOption option = new ObjectOption();
    // With foreign and check keys switched off, only the primary key may remain in the DDL below.
    option.setWithFk(false);
    option.setWithCheck(false);
    // The expected text shows the quoting rules: the mixed-case Orders is backquoted, while the
    // lower-case sales and the column names stay bare.
    assertEquals("""
            CREATE TABLE sales.`Orders` (
                id BIGINT NOT NULL,
                customer_id BIGINT,
                placed TIMESTAMP DEFAULT current_timestamp(),
                CONSTRAINT pk_orders PRIMARY KEY (id)
            );""", a.getTableDDL(orders(), option));
    String ddl = a.getTableDDL(orders(), new ObjectOption());
    // Default options must include both keys. Only the fk_ and ck_ lines are kept, and the
    // trailing comma is stripped, since either could appear before the last element.
    assertEquals(List.of("    CONSTRAINT fk_customer FOREIGN KEY (customer_id) REFERENCES crm.customers (id)", "    CONSTRAINT ck_id CHECK (id > 0)"),
            ddl.lines().filter(l -> l.contains("fk_") || l.contains("ck_")).map(l -> l.replaceAll(",$", "")).toList());
  }

  @Test
  void typesTemplatesInfoQueriesAndQuoting() {

    AbstractAdapter a = adapter();
    // The type mapping must ignore parameters and suffixes: decimal(10,2) maps to DECIMAL,
    // timestamp_ntz to TIMESTAMP, string to VARCHAR, and the complex struct<a:int> to OTHER.
    assertEquals(List.of(Types.DECIMAL, Types.TIMESTAMP, Types.VARCHAR, Types.OTHER),
            List.of(a.getSqlType("decimal(10,2)"), a.getSqlType("timestamp_ntz"), a.getSqlType("string"), a.getSqlType("struct<a:int>")));
    assertEquals(List.of("STRING", "DOUBLE"), List.of(a.getNativeType(Types.NVARCHAR), a.getNativeType(Types.REAL)));
    // Plain lower-case names stay bare. Upper case and spaces force backquotes, and a backquote
    // inside a name is doubled.
    assertEquals(List.of("orders", "`Orders`", "`order items`", "`a``b`"),
            List.of(a.regularize("orders", true), a.regularize("Orders", true), a.regularize("order items", true), a.regularize("a`b", true)));
    assertEquals("USE SCHEMA `Sales`", a.getChangeSchemaSQL("Sales"));
    // A six-digit fraction pattern must come out as three-digit SSS, matching the millisecond
    // value that is passed in.
    assertEquals("TO_TIMESTAMP('2024-05-18 12:11:23.854', 'yyyy-MM-dd HH:mm:ss.SSS')",
            a.getTsExpression("2024-05-18 12:11:23.854", "yyyy-MM-dd HH:mm:ss.SSSSSS", 6));
    assertEquals(List.of("Session", "Runtime", "Configuration"), a.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    assertEquals("DROP VIEW IF EXISTS crm.v_orders", a.getDropViewSql(object("crm", "v_orders", ObjectType.VIEW)).getSql());
    // Databricks offers no index drop, so the adapter must throw rather than return SQL.
    assertThrows(UnsupportedOperationException.class, () -> a.getDropIndexSql(object("crm", "i", ObjectType.INDEX)));
  }

  @Test
  void tableViewTicksNullable() {

    DbTable table = orders();
    for (int i = 0; i < table.getColumns().size(); i++) {
      table.getColumns().get(i).setObjectId(i + 1);
    }
    // Ticking the nullable cell on rows 0 and 1 flips id to nullable and customer_id to NOT NULL.
    // getColumnAlterStatement then emits DROP NOT NULL and SET NOT NULL for them. The generated
    // SQL is passed as the failure message.
    String sql = sqlAfter(tableViewOf(URL, table), view -> {
      tick((TableView<?>) view.lookup("#tvColumns"), "tcColNullable", 0);
      tick((TableView<?>) view.lookup("#tvColumns"), "tcColNullable", 1);
    });
    assertTrue(sql.contains("ALTER COLUMN id DROP NOT NULL;") && sql.contains("ALTER COLUMN customer_id SET NOT NULL;"), sql);
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    viewsWithoutServer(URL, "== Physical Plan ==\nAdaptiveSparkPlan isFinalPlan=false");
  }
}
