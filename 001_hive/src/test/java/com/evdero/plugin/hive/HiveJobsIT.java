/*
 * Tests the loaded Hive plug-in without a server, through the shared test kit's plug-in list. They
 * check that URLs parse into DbCfg and that connecting fails with the driver's message. They also
 * drive the adapter and worker on in-memory tables: DDL generation, the ALTER script for a changed
 * table, type mapping, quoting, statement splitting and the explain and table views that need no
 * server. orders and column build the fixture table several tests share.
 */
package com.evdero.plugin.hive;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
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

import org.junit.jupiter.api.Test;

/**
 * The Hive plug-in as the start loads it. No HiveServer2 can be had here: connecting answers with
 * the driver's failure, and the jobs that need no server run for real.
 */
class HiveJobsIT {

  /** A port where no HiveServer2 listens. */
  static final String URL = "jdbc:hive2://127.0.0.1:1/sales;UID=hive;PWD=secret;transportMode=binary;hive.fetch.task.conversion=more";

  /**
   * The adapter of the first loaded plug-in for id 12, the same id the other tests pass, with the
   * desktop client and a null third argument.
   */
  static AbstractAdapter adapter() {

    return (AbstractAdapter) PLUGINS.getFirst().plugin().getJdbcAdapter("12", DesktopApp.client, null);
  }

  /** ORDERS as the worker reads it from DESCRIBE FORMATTED: commented columns, partitions, buckets and sorting. */
  static DbTable orders() {

    // Built by hand to match what getTableAndView would fill in: three columns, one string
    // partition dt, bucketed and sorted by id into 4 buckets.
    DbTable table = new DbTable();
    table.setSchemaName("sales");
    table.setName("orders");
    table.setComment("Customer's orders");
    table.getColumns().add(column(1, "id", "bigint", "Order id"));
    table.getColumns().add(column(2, "amount", "decimal(10,2)", null));
    table.getColumns().add(column(3, "Note", "string", null));
    table.setPartitionColumns(List.of("dt"));
    table.setPartitionColumnTypes(List.of("string"));
    table.setClusterColumns(List.of("id"));
    table.setSortColumns(List.of("id"));
    table.setSortOrders(List.of("ASC"));
    table.setBucketCount(4);
    return table;
  }

  static DbColumn column(int id, String name, String type, String comment) {

    // Every fixture column is marked nullable, as the worker marks DESCRIBE columns.
    DbColumn c = new DbColumn();
    c.setObjectId(id);
    c.setName(name);
    c.setTypeName(type);
    c.setNullable(true);
    c.setComment(comment);
    return c;
  }

  @Test
  void loadedListedAndTab() throws Exception {

    // 10000 matches the port openConnection falls back to.
    listed("Hive", "Database", "12", 10000);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // Session settings land under Connection and the dotted Hive key under Other when it follows
    // ';', while UID and PWD become user and password.
    assertEquals(List.of("127.0.0.1", 1, "sales", "hive", "secret",
                    Map.of("Connection", Map.of("transportMode", "binary"), "Other", Map.of("hive.fetch.task.conversion", "more"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    // A URL with no port or database takes 10000 and default, and a user query parameter still
    // becomes the user.
    DbCfg bare = DesktopApp.parse(PLUGINS, "jdbc:hive2://hivehost?user=u");
    assertEquals(List.of(10000, "default", "u"), List.of(bare.getDbPort(), bare.getDbSid(), bare.getDbUser()));
    // Nothing listens on port 1, so connecting must fail with the refused-connection text.
    connectFails(URL, "Connection refused");
  }

  @Test
  void hiveSettingsKeepTheirPlaceInTheUrl() throws Exception {

    // A setting after '?' is parsed into the Hive configuration group, which openConnection puts
    // back after '?'.
    assertEquals(Map.of("Connection", Map.of("transportMode", "binary"), "Hive configuration", Map.of("hive.exec.parallel", "true")),
            DesktopApp.parse(PLUGINS, "jdbc:hive2://127.0.0.1:1/sales;transportMode=binary?hive.exec.parallel=true").getDbOpt());
    String url = "jdbc:hive2://127.0.0.1:1/sales?hive.fetch.task.conversion=more;hive.exec.parallel=true";
    // The failure message must quote the rebuilt URL unchanged, so the settings after '?' kept
    // their place and order.
    connectFails(url, "JDBC Uri: " + url + ":");
  }

  @Test
  void tableDdlQuotesReservedWordsInAnyCase() {

    DbTable table = orders();
    // Renaming the last column to date checks that a reserved word in lower case is backquoted
    // too.
    table.getColumns().getLast().setName("date");
    String ddl = adapter().getTableDDL(table, new ObjectOption());
    assertTrue(ddl.contains("    `date` string"), ddl);
  }

  @Test
  void tableDdlFromLoadedDetails() {

    // Only Note is backquoted, the apostrophe in the comment is doubled, and the partition,
    // cluster, sort and bucket clauses follow in that order.
    assertEquals("""
            create table sales.orders (
                id bigint comment 'Order id',
                amount decimal(10,2),
                `Note` string
            ) comment 'Customer''s orders'
            partitioned by (dt string)
            clustered by (id)
            sorted by (id ASC)
            into 4 buckets;
            """, adapter().getTableDDL(orders(), new ObjectOption()));
  }

  @Test
  void tableDiffScript() throws Exception {

    DbTable original = orders();
    // A deep copy through the JSON mapper, so changes to current leave original as it was.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.setComment("Orders");
    current.getColumns().get(1).setTypeName("decimal(12,2)");
    // A column with id -1, absent from the original, is expected to become the add columns
    // statement.
    current.getColumns().add(column(-1, "channel", "string", "Sales channel"));
    // getTableDiffSql is called by name through JobRunner with both tables as JSON, current first
    // and original second.
    String sql = (String) JobRunner.call(PLUGINS.getFirst().web().createWorker("12", DesktopApp.MEMO), null, null, null, "getTableDiffSql",
            List.of(JobRunner.MAPPER.writeValueAsString(current), JobRunner.MAPPER.writeValueAsString(original)));
    assertEquals("""
            alter table sales.orders set tblproperties('comment' = 'Orders');
            alter table sales.orders change column amount amount decimal(12,2);
            alter table sales.orders add columns (channel string comment 'Sales channel');
            """, sql);
  }

  @Test
  void typesTemplatesAndScripts() {

    AbstractAdapter a = adapter();
    assertEquals(List.of(Types.BIGINT, Types.DECIMAL, Types.VARCHAR), List.of(a.getSqlType("bigint"), a.getSqlType("decimal(10,2)"),
            a.getSqlType("string")));
    assertTrue(a.getCreateTableSql("sales").contains("sales."));
    assertEquals("drop table if exists sales.orders", a.getDropTableSql(object("sales", "orders", ObjectType.TABLE)).getSql().strip());
    assertEquals("`Note`", a.regularize("Note", true));
    // The splitter must not break on semicolons inside quotes or backquotes; the comment line is
    // dropped from the second block before comparing.
    assertEquals(List.of("select 'a;b', `c;d` from t", "insert into t values (1)"),
            a.parseBlocks("select 'a;b', `c;d` from t;\n-- note\ninsert into t values (1);").stream()
                    .map(b -> b.getText().replace("-- note\n", "")).toList());
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    viewsWithoutServer(URL, "STAGE DEPENDENCIES:\n  Stage-0 is a root stage");
  }
}
