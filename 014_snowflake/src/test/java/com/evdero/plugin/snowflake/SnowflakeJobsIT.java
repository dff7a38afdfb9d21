/*
 * Exercises the Snowflake plug-in that the test kit loads into PLUGINS, covering URL parsing,
 * table DDL and diff scripts, type mapping, identifier quoting, drop statements and the table
 * view. URL points at port 1 on the local host, so any job that connects is expected to fail
 * there. Each call to adapter() takes the adapter from the first loaded plug-in. Each call to
 * orders() builds a new table, so a test can change its copy without affecting other tests.
 */
package com.evdero.plugin.snowflake;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.JobRunner;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * The Snowflake plug-in as the start loads it. No Snowflake account can be had here: connecting
 * answers with the driver's failure, and the jobs that need no server run for real.
 */
class SnowflakeJobsIT {

  /** A port where nothing listens. */
  static final String URL = "jdbc:snowflake://127.0.0.1:1/?db=SALES&user=ann&password=secret&warehouse=WH&schema=Public&loginTimeout=3";

  static AbstractAdapter adapter() {

    // Uses PLUGINS.getFirst(), so these tests depend on the Snowflake plug-in being the first one
    // loaded. The cast gives access to the AbstractAdapter methods the tests call.
    return (AbstractAdapter) PLUGINS.getFirst().plugin().getJdbcAdapter("63", DesktopApp.client, "no-session");
  }

  /** ORDERS as the worker reads it: a default, a NOT NULL column, a comment, a primary and a foreign key. */
  static DbTable orders() {

    DbTable table = new DbTable();
    table.setSchemaName("SALES_APP");
    table.setName("ORDERS");
    table.setComment("Customer's orders");
    // ID is the only column that is not nullable, so it is the only one that gets NOT NULL in the
    // expected DDL. The mixed-case placedAt comes out quoted there.
    table.getColumns().add(column(1, "ID", "NUMBER(38,0)", false, null));
    table.getColumns().add(column(2, "CUSTOMER_ID", "NUMBER(38,0)", true, null));
    table.getColumns().add(column(3, "placedAt", "TIMESTAMP_NTZ", true, "CURRENT_TIMESTAMP()"));
    table.getConstraints().add(constraint(11, "PK_ORDERS", "PRIMARY KEY", "ID"));
    // The foreign key is built on its own so its reference can be set before it is added. It sits
    // at index 1 of the constraints, which the diff test removes.
    DbTable.Constraint fk = constraint(12, "FK_CUSTOMER", "FOREIGN KEY", "CUSTOMER_ID");
    fk.setRefSchema("CRM");
    fk.setRefTable("CUSTOMERS");
    fk.setRefColumns("ID");
    table.getConstraints().add(fk);
    return table;
  }

  static DbColumn column(int id, String name, String type, boolean nullable, String value) {

    DbColumn c = new DbColumn();
    c.setObjectId(id);
    c.setName(name);
    c.setTypeName(type);
    c.setNullable(nullable);
    c.setValue(value);
    return c;
  }

  static DbTable.Constraint constraint(int id, String name, String type, String column) {

    DbTable.Constraint c = new DbTable.Constraint();
    c.setObjectId(id);
    c.setName(name);
    c.setType(type);
    // Wrapped in an ArrayList because List.of alone would give an immutable list of column names.
    c.setColumnNames(new ArrayList<>(List.of(column)));
    return c;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    listed("Snowflake", "Database", "63", 443);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // The database becomes the sid with a leading slash ("/SALES"). warehouse and schema go into
    // the Session map, and loginTimeout goes into the Connection map as the integer 3.
    assertEquals(List.of("127.0.0.1", 1, "/SALES", "ann", "secret",
                    Map.of("Session", Map.of("warehouse", "WH", "schema", "Public"), "Connection", Map.of("loginTimeout", 3))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    DBSchema listed = new DBSchema();
    listed.setSchemaName("PUBLIC");
    // The URL gives "Public", but the listed "PUBLIC" is what comes back, so the listed spelling
    // wins.
    assertEquals("PUBLIC", adapter().initDefaultSchema(List.of(listed), cfg));
    // A host-only URL with no port parses to port 443.
    assertEquals(443, DesktopApp.parse(PLUGINS, "jdbc:snowflake://acme.snowflakecomputing.com").getDbPort());
    // Nothing listens on port 1, so the connection is refused at once instead of waiting out the
    // three-second loginTimeout.
    connectFails(URL, "Connect to 127.0.0.1:1 [/127.0.0.1] failed: Connection refused");
  }

  @Test
  void tableDdlAndDiffScript() throws Exception {

    ObjectOption option = new ObjectOption();
    // With withFk off, FK_CUSTOMER is left out and only the primary key appears in the CREATE.
    option.setWithFk(false);
    // The regex strips the ALTER TABLE ... COMMENT statements that follow the CREATE, so only the
    // CREATE statement is compared.
    assertEquals("""
            CREATE TABLE SALES_APP.ORDERS (
                ID NUMBER(38,0) NOT NULL,
                CUSTOMER_ID NUMBER(38,0),
                "placedAt" TIMESTAMP_NTZ DEFAULT CURRENT_TIMESTAMP(),
                CONSTRAINT PK_ORDERS PRIMARY KEY (ID)
            );""", adapter().getTableDDL(orders(), option).replaceAll(";\\nALTER TABLE .*COMMENT[^;]*", ""));
    DbTable original = orders();
    // Round-tripping through the JSON mapper gives a separate copy, so the edits below leave
    // original as the baseline.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.setComment("Orders");
    // Index 1 is CUSTOMER_ID, which becomes SET NOT NULL. Index 2 is placedAt, whose cleared
    // default becomes DROP DEFAULT.
    current.getColumns().get(1).setNullable(false);
    current.getColumns().get(2).setValue(null);
    // This column has no counterpart in original, so it shows up as ADD COLUMN with its default.
    current.getColumns().add(column(-1, "NOTE", "VARCHAR(200)", true, "'none'"));
    current.getConstraints().remove(1);
    // Calls the worker's getTableDiffSql by name with both tables as JSON, current first and
    // original second. The expected script lists the comment first, then column changes, the added
    // column and finally the dropped constraint.
    String sql = (String) JobRunner.call(PLUGINS.getFirst().web().createWorker("63", DesktopApp.MEMO), null, null, null, "getTableDiffSql",
            List.of(JobRunner.MAPPER.writeValueAsString(current), JobRunner.MAPPER.writeValueAsString(original)));
    assertEquals("""
            ALTER TABLE SALES_APP.ORDERS SET COMMENT = 'Orders';
            ALTER TABLE SALES_APP.ORDERS ALTER COLUMN CUSTOMER_ID SET NOT NULL;
            ALTER TABLE SALES_APP.ORDERS ALTER COLUMN "placedAt" DROP DEFAULT;
            ALTER TABLE SALES_APP.ORDERS ADD COLUMN NOTE VARCHAR(200) DEFAULT 'none';
            ALTER TABLE SALES_APP.ORDERS DROP CONSTRAINT FK_CUSTOMER;
            """, sql);
  }

  @Test
  void typesTemplatesInfoQueriesAndQuoting() {

    AbstractAdapter a = adapter();
    // Precision and scale are ignored when mapping a type: NUMBER(38,0) maps to DECIMAL and
    // TIMESTAMP_LTZ(9) to TIMESTAMP. A lower-case "text" still maps to VARCHAR.
    assertEquals(List.of(Types.DECIMAL, Types.VARCHAR, Types.TIMESTAMP, Types.OTHER),
            List.of(a.getSqlType("NUMBER(38,0)"), a.getSqlType("text"), a.getSqlType("TIMESTAMP_LTZ(9)"), a.getSqlType("VARIANT")));
    assertEquals(List.of("NUMBER", "TIMESTAMP_NTZ"), List.of(a.getNativeType(Types.NUMERIC), a.getNativeType(Types.TIMESTAMP_WITH_TIMEZONE)));
    // An all-lower-case name is upper-cased and left bare. Mixed case or a space forces double
    // quotes with the case kept, and an embedded quote is doubled, as in Q"1 becoming "Q""1".
    assertEquals(List.of("ORDERS", "\"Orders\"", "\"order items\"", "\"Q\"\"1\""),
            List.of(a.regularize("orders", true), a.regularize("Orders", true), a.regularize("order items", true), a.regularize("Q\"1", true)));
    assertEquals("USE SCHEMA SALES_APP", a.getChangeSchemaSQL("sales_app"));
    // The Java date pattern is rewritten into Snowflake's format, with the three fraction digits
    // written as FF.
    assertEquals("TO_TIMESTAMP_NTZ('2024-05-18 12:11:23.854', 'YYYY-MM-DD HH24:MI:SS.FF')",
            a.getTsExpression("2024-05-18 12:11:23.854", "yyyy-MM-dd HH:mm:ss.SSS", 3));
    assertEquals(List.of("Session", "Context", "Version"), a.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    assertEquals("DROP SEQUENCE IF EXISTS CRM.SEQ_ORDERS", a.getDropSequenceSql(object("crm", "seq_orders", ObjectType.SEQUENCE)).getSql());
    // A routine is named with its argument types, from the signature the object list keeps as its comment.
    DbObject function = object("crm", "net", ObjectType.FUNCTION);
    // The comment holds the signature with argument names, but only the types reach the DROP
    // statement. Empty parentheses stay as ().
    function.setComment("(PRICE NUMBER, RATE FLOAT)");
    DbObject procedure = object("crm", "purge", ObjectType.PROCEDURE);
    procedure.setComment("()");
    assertEquals(List.of("DROP FUNCTION IF EXISTS CRM.NET(NUMBER, FLOAT)", "DROP PROCEDURE IF EXISTS CRM.PURGE()"),
            List.of(a.getDropFunctionSql(function).getSql(), a.getDropProcedureSql(procedure).getSql()));
    // Dropping an index has no SQL here and throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> a.getDropIndexSql(object("CRM", "I", ObjectType.INDEX)));
  }

  @Test
  void tableViewSetsAndDropsNotNull() {

    String sql = sqlAfter(tableViewOf(URL, orders()), view -> {
      // Row 0 (ID, not null) and row 1 (CUSTOMER_ID, nullable) are each flipped once.
      tick((TableView<?>) view.lookup("#tvColumns"), "tcColNullable", 0);
      tick((TableView<?>) view.lookup("#tvColumns"), "tcColNullable", 1);
    });
    // The table view's script uses MODIFY COLUMN, while the diff script above uses ALTER COLUMN.
    assertTrue(sql.contains("MODIFY COLUMN ID DROP NOT NULL;") && sql.contains("MODIFY COLUMN CUSTOMER_ID SET NOT NULL;"), sql);
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    viewsWithoutServer(URL, "GlobalStats:\n    partitionsTotal=1\nOperations:\n1:0     ->Result");
  }
}
