/*
 * Runs the ClickHouse plug-in from the test kit's loaded PLUGINS while no server is reachable at
 * port 1. URL parsing, table DDL, the diff script, type and index-type mapping and SQL templates
 * are checked against exact expected text. Connecting is expected to fail with the driver's
 * message. The adapter is fetched anew for each use under type code 62 with the session id
 * no-session, and events() builds the fixture table that the DDL and diff tests share.
 */
package com.evdero.plugin.clickhouse;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * The ClickHouse plug-in as the start loads it. No usable ClickHouse server can be had here:
 * connecting answers with the driver's failure, and the jobs that need no server run for real.
 */
class ClickHouseJobsIT {

  /** A port where no ClickHouse server listens. */
  static final String URL = "jdbc:clickhouse://127.0.0.1:1/analytics?user=default&password=secret&compress=true&foo=1";

  static AbstractAdapter adapter() {

    // Code 62 is the one the listing test expects for ClickHouse, and the first loaded plug-in is
    // taken to be it.
    return (AbstractAdapter) PLUGINS.getFirst().plugin().getJdbcAdapter("62", DesktopApp.client, "no-session");
  }

  /** EVENTS as the worker reads it: a nullable column, a default, a skip index read with its granularity. */
  static DbTable events() {

    DbTable table = new DbTable();
    table.setSchemaName("analytics");
    table.setName("events");
    table.getColumns().add(column(1, "id", "UInt64", false, null));
    table.getColumns().add(column(2, "name", "Nullable(String)", true, null));
    // Only at has a default, which the expected DDL writes as DEFAULT now().
    table.getColumns().add(column(3, "at", "DateTime", false, "now()"));
    DbTable.Index index = new DbTable.Index();
    index.setObjectId(11);
    index.setSchemaName("analytics");
    index.setIndexName("idx_at");
    // The granularity travels inside the type string; the diff below writes it back unchanged
    // after TYPE.
    index.setType("minmax GRANULARITY 4");
    index.setColumnNames(new ArrayList<>(List.of("at")));
    table.getIndices().add(index);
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

  @Test
  void loadedListedAndTab() throws Exception {

    listed("ClickHouse", "Database", "62", 8123);
  }

  @Test
  void parsedUrlsAndConnectWithoutServer() throws Exception {

    DbCfg cfg = DesktopApp.parse(PLUGINS, URL);
    // The expected values show the split. The known property compress becomes the boolean true
    // under Connection, the unknown foo stays the string 1 under Other, and the path keeps its
    // leading slash as the SID.
    assertEquals(List.of("127.0.0.1", 1, "/analytics", "default", "secret", Map.of("Connection", Map.of("compress", true), "Other", Map.of("foo", "1"))),
            List.of(cfg.getDbHost(), cfg.getDbPort(), cfg.getDbSid(), cfg.getDbUser(), cfg.getDbPwd(), cfg.getDbOpt()));
    DbCfg https = DesktopApp.parse(PLUGINS, "jdbc:ch:https://ch.example:8443/analytics");
    // The https form takes 8443 from the URL and records protocol https as a connection option.
    assertEquals(List.of(8443, Map.of("Connection", Map.of("protocol", "https"))), List.of(https.getDbPort(), https.getDbOpt()));
    // Without a port, 8123 is filled in, the same port the listing test expects.
    assertEquals(8123, DesktopApp.parse(PLUGINS, "jdbc:ch://ch.example/analytics").getDbPort());
    // Port 1 has no listener, so the driver's failure to create a connection is expected.
    connectFails(URL, "Failed to create connection");
  }

  @Test
  void tableDdlAndDiffScript() throws Exception {

    // Nullable(String) carries no NOT NULL clause, and a MergeTree table without a sorting key
    // gets ORDER BY tuple(). The skip index does not appear in this text.
    assertEquals("""
            CREATE TABLE analytics.events (
                id UInt64,
                name Nullable(String),
                at DateTime DEFAULT now()
            ) ENGINE = MergeTree
            ORDER BY tuple();""", adapter().getTableDDL(events(), new ObjectOption()));
    DbTable original = events();
    // A deep copy through Jackson, so edits to current leave original as the baseline for the
    // diff.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.setComment("Clicks");
    current.getColumns().get(1).setComment("Event name");
    current.getIndices().getFirst().setColumnNames(new ArrayList<>(List.of("at", "id")));
    // The worker's getTableDiffSql is called with JSON strings, current first and original second.
    String sql = (String) JobRunner.call(PLUGINS.getFirst().web().createWorker("62", DesktopApp.MEMO), null, null, null, "getTableDiffSql",
            List.of(JobRunner.MAPPER.writeValueAsString(current), JobRunner.MAPPER.writeValueAsString(original)));
    // The changed index is dropped and added again rather than altered. The column comment comes
    // through MODIFY COLUMN with the full type repeated.
    assertEquals("""
            ALTER TABLE analytics.events MODIFY COMMENT 'Clicks';
            ALTER TABLE analytics.events MODIFY COLUMN name Nullable(String) COMMENT 'Event name';
            ALTER TABLE analytics.events DROP INDEX idx_at;
            ALTER TABLE analytics.events ADD INDEX idx_at (at, id) TYPE minmax GRANULARITY 4;
            """, sql);
  }

  @Test
  void typesIndexTypesTemplatesAndInfoQueries() {

    AbstractAdapter a = adapter();
    assertEquals(List.of(Types.BIGINT, Types.VARCHAR), List.of(a.getSqlType("UInt64"), a.getSqlType("Nullable(String)")));
    // bloom_filter round-trips to MINMAX, while hash comes back as unknown.
    assertEquals(List.of("MINMAX", "unknown"), List.of(a.fromIndexTypeConstant(a.toIndexTypeConstant("bloom_filter")),
            a.fromIndexTypeConstant(a.toIndexTypeConstant("hash"))));
    assertTrue(a.getCreateTableSql("analytics").contains("analytics."));
    assertEquals(2, a.getInfoQueries().size());
    assertEquals("DROP TABLE analytics.events", a.getDropTableSql(object("analytics", "events", ObjectType.TABLE)).getSql());
  }

  @Test
  void explainAndTableViewsWithoutServer() {

    // The expected explain text is what viewsWithoutServer compares the explain view against.
    viewsWithoutServer(URL, "Expression ((Projection + Before ORDER BY))\n  ReadFromMergeTree (analytics.events)");
  }
}
