/*
 * Exercises the Trino plug-in under type code 65 while no server is reachable at port 1. URL
 * parsing, commit and rollback, type mapping, quoting, SQL templates and row-edit statements run
 * without a server, while connect attempts are expected to fail with the driver's message. The
 * adapter is fetched per use with the session id no-session. column() builds result-set columns of
 * the orders table for the row-edit statements.
 */
package com.evdero.plugin.trino;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.web.base.AbstractAdapter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Trino plug-in as the start loads it. No Trino server can be had here: the driver connects
 * without a request, so the first job answers with its failure; the jobs that need no server run
 * for real.
 */
class TrinoJobsIT {

  /** A port where no Trino server listens. */
  static final String URL = "jdbc:trino://127.0.0.1:1/hive/sales?user=admin&password=secret&SSL=true&source=cli";

  static AbstractAdapter adapter() {

    return (AbstractAdapter) PLUGINS.getFirst().plugin().getJdbcAdapter("65", DesktopApp.client, "no-session");
  }

  /**
   * A label that differs from the name, as total for amount, marks the column as aliased; the
   * update below leaves such a column out.
   */
  static DbData.Column column(int index, String name, String label) {

    DbData.Column c = new DbData.Column();
    c.setIndex(index);
    c.setName(name);
    c.setLabel(label);
    c.setTableName("orders");
    return c;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    listed("Trino", "Database", "65", 8080);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // SSL becomes the boolean true under an SSL group, and source stays a string under Other. The
    // path /hive/sales is kept whole as the SID.
    assertEquals(List.of("127.0.0.1", 1, "/hive/sales", "admin", "secret", Map.of("SSL", Map.of("SSL", true), "Other", Map.of("source", "cli"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    DbCfg bare = DesktopApp.parse(PLUGINS, "jdbc:trino://trino.example");
    // Without a port, 8080 is filled in; without a path, the SID is empty rather than null.
    assertEquals(List.of(8080, ""), List.of(bare.getDbPort(), bare.getDbSid()));
    connectFails("jdbc:trino://127.0.0.1:1/hive?user=admin", "Failed to connect to /127.0.0.1:1");
    // Every option goes to the driver, which refuses names it does not know.
    connectFails("jdbc:trino://127.0.0.1:1/hive?user=admin&fetchSize=10", "Unrecognized connection property 'fetchSize'");
  }

  @Test
  void commitAndRollbackInAutoCommitSessions() throws Exception {

    // commit and rollback are sent in one call to the unused port, and both answers must still
    // carry code 200.
    List<String> codes = answers(start("call", "jdbc:trino://127.0.0.1:1/hive?user=admin", "commit", "then", "rollback")[1])
            .stream().map(a -> a.get("code").asText()).toList();
    assertEquals(List.of("200", "200"), codes);
  }

  @Test
  void typesTemplatesInfoQueriesAndQuoting() {

    AbstractAdapter a = adapter();
    // Precision, time zone and element parts still map to their JDBC types, and json falls back to
    // OTHER.
    assertEquals(List.of(Types.DECIMAL, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE, Types.ARRAY, Types.OTHER),
            List.of(a.getSqlType("decimal(10,2)"), a.getSqlType("timestamp(3) with time zone"), a.getSqlType("time with time zone"),
                    a.getSqlType("array(varchar)"), a.getSqlType("json")));
    // NUMERIC maps to decimal(10,2) and CLOB to varchar.
    assertEquals(List.of("decimal(10,2)", "varchar"), List.of(a.getNativeType(Types.NUMERIC), a.getNativeType(Types.CLOB)));
    // A plain name stays bare and a name with a space gets quotes. An already quoted part after
    // the catalog stays as given, and an inner quote is doubled.
    assertEquals(List.of("orders", "\"Order Items\"", "hive.\"with.dot\"", "\"my\"\"col\""),
            List.of(a.regularize("orders", true), a.regularize("Order Items", true), a.regularize("hive.\"with.dot\"", true),
                    a.regularize("my\"col", true)));
    assertTrue(a.getCreateTableSql("sales").contains("CREATE TABLE sales.table_name"));
    assertEquals(List.of("Server", "Session"), a.getInfoQueries().stream().map(q -> q.getTitle()).toList());
    // The catalog-qualified name goes into USE as given, the drop quotes the view name with a
    // space, and the rename keeps the schema on the old name only.
    assertEquals(List.of("USE hive.sales", "DROP MATERIALIZED VIEW IF EXISTS sales.\"Daily Sums\"", "ALTER TABLE sales.orders RENAME TO orders_old"),
            List.of(a.getChangeSchemaSQL("hive.sales"), a.getDropMaterializedViewSql(object("sales", "Daily Sums", ObjectType.MATERIALIZED_VIEW)).getSql(),
                    a.getRenameTableSql("sales", "orders", "orders_old").getSql()));
    // Tables are neither created nor altered from the table view.
    assertThrows(UnsupportedOperationException.class, () -> a.getTableDDL(new DbTable(), new ObjectOption()));
  }

  @Test
  void rowEditStatements() {

    AbstractAdapter a = adapter();
    // The ROWID column refers to id, so id locates the row in WHERE clauses.
    DbData.Column rowId = column(9, "id", "ROWID");
    rowId.getRefColumnNames().add("id");
    ArrayList<DbData.Column> columns = new ArrayList<>(List.of(column(0, "id", "id"), column(1, "note", "note"), column(2, "amount", "total")));
    // Values are keyed by each column's getColumnKey.
    String id = columns.get(0).getColumnKey();
    String note = columns.get(1).getColumnKey();
    String total = columns.get(2).getColumnKey();
    // A changed null is assigned; an aliased column is left out; the row is found by its original key.
    SqlWrapper update = a.getUpdateSqlWrapper("sales", "orders", rowId, columns,
            Map.of(id, value(8, 7, true), note, value(null, "n", true), total, value(3, 2, true)));
    // Traced from the expected text: id goes from 7 to 8, giving SET id = 8 and WHERE id = 7, and
    // note becomes null. amount, labelled total, is skipped, leaving the parameters [8, null, 7].
    assertEquals("UPDATE sales.orders SET id = ?, note = ? WHERE id = ?" + Arrays.asList(8, null, 7), update.getSql() + update.getInParams());
    // Only id, whose new value is non-null, is inserted; note is left out.
    SqlWrapper insert = a.getInsertSqlWrapper("sales", "orders", rowId, columns, Map.of(id, value(9, null, true), note, value(null, null, true)));
    assertEquals("INSERT INTO sales.orders (id) VALUES (?)[9]", insert.getSql() + insert.getInParams());
    // Without a ROWID column, the delete yields an empty statement.
    assertEquals(List.of("DELETE FROM sales.orders WHERE id = ?", ""), List.of(a.getDeleteSqlWrapper("sales", "orders", rowId, columns,
            Map.of(id, value(7, 7, false))).getSql(), a.getDeleteSqlWrapper("sales", "orders", null, columns, Map.of()).getSql()));
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    viewsWithoutServer(URL, "Fragment 0 [SINGLE]\n    Output layout: [orderkey]");
  }
}
