/*
 * Integration tests that load the database plug-in, build a fixture schema on a live server and
 * then drive every plug-in job against it. The shared worker and session id are set once in
 * createFixture. Most tests read through that session, while tests that change data open their own
 * connection and roll back or disconnect. Services go through JobRunner.call with JSON-encoded
 * arguments, as the web back end sends them. Command-line style chains go through start, and
 * JavaFX views are built on the FX thread after DesktopApp.startFx.
 */
package com.evdero.plugin.gauss;

import static com.evdero.testkit.PluginJobs.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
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
import java.util.Objects;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of the GaussDB plug-in, run through the plug-in as the start loads it, against the
 * PostgreSQL server named by GAUSS_HOST, GAUSS_PORT, GAUSS_DATABASE, GAUSS_USER and GAUSS_PASSWORD.
 * The fixture lives in the schema named like the user, the first entry of the default search path.
 */
class GaussJobsIT {

  /**
   * The first loaded plug-in is the one under test, and every adapter, worker and view below is
   * taken from it.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  /**
   * The desktop client is cast to its local implementation so that it can open the shared session
   * over the plug-in's own worker.
   */
  static final LocalClient CLIENT = (LocalClient) DesktopApp.client;
  static final String USER = env("GAUSS_USER", "plugin");
  /**
   * User and password travel as query parameters, which is why sessionsAndDefaultSchema can swap
   * the password with a regex on "password=".
   */
  static final String URL = "jdbc:gaussdb://%s:%s/%s?user=%s&password=%s".formatted(env("GAUSS_HOST", "127.0.0.1"),
          env("GAUSS_PORT", "5432"), env("GAUSS_DATABASE", "plugin"), USER, env("GAUSS_PASSWORD", "plugin"));
  /**
   * The script rebuilds the user's schema from scratch on each run, so earlier test writes never
   * leak into a new run. It also drops gauss_drop, which dropToggleAndCreateStatementsRun creates
   * and commits. emp gets 120 rows so that queries over it page past the 50-row first page, and
   * meas nests a list partition inside a range partition. %1$s is filled with USER.
   */
  static final String FIXTURE = """
          DROP SCHEMA IF EXISTS "%1$s" CASCADE;
          DROP SCHEMA IF EXISTS gauss_drop CASCADE;
          CREATE SCHEMA "%1$s";
          SET search_path TO "%1$s";
          CREATE TABLE dept (id integer PRIMARY KEY, title varchar(40));
          COMMENT ON TABLE dept IS 'Departments';
          COMMENT ON COLUMN dept.title IS 'Title';
          CREATE TABLE emp (id serial PRIMARY KEY, name varchar(40) NOT NULL UNIQUE,
            salary numeric(10,2) DEFAULT 0 CHECK (salary >= 0), photo bytea, dept_id integer REFERENCES dept(id),
            bonus money, tags text[]);
          COMMENT ON TABLE emp IS 'Employees';
          COMMENT ON COLUMN emp.name IS 'Full name';
          CREATE INDEX idx_emp_lower ON emp (lower(name));
          INSERT INTO emp (id, name, bonus, tags) SELECT i, 'n' || i, 5, ARRAY['a', 'b'] FROM generate_series(1, 120) i;
          CREATE TABLE proj (id integer, title text, budget integer);
          CREATE VIEW v_emp AS SELECT id, name FROM emp;
          CREATE MATERIALIZED VIEW mv_emp AS SELECT count(*) AS n FROM emp;
          CREATE SEQUENCE seq_emp START 10;
          CREATE FUNCTION twice(x integer) RETURNS integer LANGUAGE sql AS $$ SELECT x * 2; $$;
          CREATE PROCEDURE touch() LANGUAGE plpgsql AS $body$ BEGIN PERFORM 1; END $body$;
          CREATE FUNCTION emp_trim() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN NEW.name := trim(NEW.name); RETURN NEW; END $$;
          CREATE TRIGGER trg_emp BEFORE INSERT OR UPDATE ON emp FOR EACH ROW EXECUTE FUNCTION emp_trim();
          CREATE TYPE mood AS ENUM ('sad', 'happy');
          CREATE DOMAIN posint AS integer CHECK (VALUE > 0);
          CREATE TABLE meas (id int, at date) PARTITION BY RANGE (at);
          CREATE TABLE meas_2025 PARTITION OF meas FOR VALUES FROM ('2025-01-01') TO ('2026-01-01') PARTITION BY LIST (id);
          CREATE TABLE meas_2025_a PARTITION OF meas_2025 FOR VALUES IN (1, 2);
          """;

  /**
   * JUnit gives the class one temporary directory, used for the explain snapshot PNG.
   */
  @TempDir
  static Path dir;
  /**
   * Shared by all tests; tests open their own sessions on it with connect when they need
   * isolation.
   */
  static AbstractWorker worker;
  /**
   * Session opened through the client after the fixture, used by read-only tests and by tests that
   * roll back at their end.
   */
  static String sid;

  /**
   * Runs once before any test, on a throwaway session, because the fixture's SET search_path must
   * not shape later sessions.
   */
  @BeforeAll
  static void createFixture() {

    // The worker is made with the same type id that parsing a gauss URL yields ("11", as
    // loadedParsedAndTab checks).
    worker = PLUGIN.web().createWorker("11", DesktopApp.MEMO);
    String setup = ok(worker.connect(cfg(URL)));
    // The plug-in's own block parser splits the script, so dollar-quoted bodies with inner
    // semicolons (twice, touch, emp_trim) go to the server whole.
    for (Block block : adapter().parseBlocks(FIXTURE.formatted(USER))) {
      ok(worker.execute(setup, new SqlWrapper(block.getText())));
    }
    // The DDL is committed before disconnecting, so the fixture is visible to the client session
    // opened next.
    ok(worker.commit(setup));
    ok(worker.disconnect(setup, false, null));
    // Connected after the fixture, so that the user's schema heads the search path.
    sid = ok(CLIENT.connect(worker, cfg(URL)));
  }

  @AfterAll
  static void close() {

    // Only the client session is closed here; sessions opened inside tests are closed by those
    // tests.
    CLIENT.disconnect(sid);
  }

  static String env(String name, String fallback) {

    // Unset variables fall back to the local default, e.g. GAUSS_PORT unset gives "5432".
    return Objects.requireNonNullElse(System.getenv(name), fallback);
  }

  static DbCfg cfg(String jdbcUrl) {

    // Parsing goes through the host with all loaded plug-ins, so the URL prefix picks the dialect.
    return DesktopApp.parse(PLUGINS, jdbcUrl);
  }

  static AbstractAdapter adapter() {

    // The adapter is fetched anew for each call, bound to the shared client session sid.
    return (AbstractAdapter) PLUGIN.plugin().getJdbcAdapter("11", CLIENT, sid);
  }

  /** A service of the session worker's dialect, as the web back end calls it. */
  static Object service(String name, Object... args) {

    // Each argument is serialized to a JSON string with the shared mapper, matching how the web
    // back end passes service arguments. The lambda wraps the checked Jackson exception, since a
    // stream map cannot throw it.
    return JobRunner.call(worker, null, sid, null, name, List.of(args).stream().map(a -> {
      try {
        return JobRunner.MAPPER.writeValueAsString(a);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }).toList());
  }

  /**
   * Unlike the fixture loop, this runs on a caller-chosen session and commits nothing; callers
   * commit or roll back.
   */
  static void run(String id, String script) {

    for (Block block : adapter().parseBlocks(script)) {
      ok(worker.execute(id, new SqlWrapper(block.getText())));
    }
  }

  @Test
  void loadedParsedAndTab() throws Exception {

    // start returns the exit code and the output; the output's JSON array lists plug-ins, and the
    // first entry is the one checked.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    assertEquals("GaussDB", plugin.get("displayName").asText());
    assertEquals("Database", plugin.get("category").asText());
    // Semicolon-separated properties are parsed too: UID and PWD become user and password, and the
    // port falls back to 5432 when absent.
    DbCfg parsed = cfg("jdbc:gaussdb://db.example/sales;UID=u;PWD=p;sslmode=require;tcpKeepAlive=true");
    assertEquals(List.of("11", "db.example", 5432, "sales", "u", "p"),
            List.of(parsed.getDbType(), parsed.getDbHost(), parsed.getDbPort(), parsed.getDbSid(), parsed.getDbUser(), parsed.getDbPwd()));
    // Remaining properties are grouped: sslmode lands under Connection and any unknown key such as
    // tcpKeepAlive under Other.
    assertEquals(Map.of("Connection", Map.of("sslmode", "require"), "Other", Map.of("tcpKeepAlive", "true")), parsed.getDbOpt());
    assertEquals(6000, cfg("jdbc:gaussdb://h:6000/db?user=u").getDbPort());
    // The tab is a JavaFX node, so the toolkit is started and the tab is built on the FX thread.
    DesktopApp.startFx();
    assertEquals("GaussDB", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
  }

  @Test
  void sessionsAndDefaultSchema() throws Exception {

    // The regex replaces the password value up to the next "&" or the end of the URL, leaving host
    // and user intact.
    failed(worker.connect(cfg(URL.replaceAll("password=[^&]*", "password=wrong"))), "Connect failed");
    // The fixture's schema shares the user's name, so it heads the search path and is reported as
    // the default.
    assertEquals(USER, service("getDefaultSchema"));
    // One start call chains four services on one session with "then": answers 0 and 2 are the two
    // setDefaultSchema calls, 1 and 3 the two selects.
    List<JsonNode> answers = answers(start("call", URL, "setDefaultSchema", "public", "then", "execute", "select current_schema()",
            "then", "setDefaultSchema", "nope\"", "then", "execute", "select current_schema()")[1]);
    // Both reads show public: the failed switch to the quoted name nope" leaves the earlier
    // default in place.
    assertEquals(List.of("[[\"public\"]]", "[[\"public\"]]"),
            List.of(answers.get(1).at("/data/rows").toString(), answers.get(3).at("/data/rows").toString()));
    assertTrue(answers.get(2).get("msg").asText().startsWith("Failed to set the default schema"));
    // reconnect is given the old id and returns a new one, after which the old id is rejected.
    String old = ok(worker.connect(cfg(URL)));
    String id = ok(worker.reconnect(cfg(URL), old));
    failed(worker.execute(old, new SqlWrapper("select 1")), "session is invalid");
    ok(worker.disconnect(id, false, null));
    // A disconnected id is refused in the same way as a replaced one.
    failed(worker.execute(id, new SqlWrapper("select 1")), "session is invalid");
  }

  @Test
  void browse() {

    // The list must include the fixture's schema and public; other schemas on the server are
    // allowed.
    assertTrue(ok(worker.getSchemaList(sid)).stream().map(s -> s.getSchemaName()).toList().containsAll(List.of(USER, "public")));
    String s = USER + ".";
    // Expected order is by type name, then object name within a type. emp_id_seq comes from emp's
    // serial column, and the posint domain is reported as a TYPE.
    assertEquals(List.of(s + "emp_trim:FUNCTION", s + "twice:FUNCTION", s + "mv_emp:MATERIALIZED_VIEW", s + "touch:PROCEDURE",
                    s + "emp_id_seq:SEQUENCE", s + "seq_emp:SEQUENCE", s + "trg_emp:TRIGGER", s + "mood:TYPE", s + "posint:TYPE", s + "v_emp:VIEW"),
            names(ok(worker.getObjectList(sid, USER, List.of("FUNCTION", "MATERIALIZED VIEW", "PROCEDURE", "SEQUENCE", "TRIGGER",
                    "TYPE", "VIEW")))));
    // Only top-level tables appear; the partitions meas_2025 and meas_2025_a are not listed, while
    // meas is.
    assertEquals(List.of(s + "dept:TABLE", s + "emp:TABLE", s + "meas:TABLE", s + "proj:TABLE"), names(ok(worker.getTables(sid, USER)).stream()
            .map(t -> object(t.getSchemaName(), t.getName(), ObjectType.TABLE)).toList()));
    // The fast listing also yields indexes, constraints and tablespaces, and only these three
    // entries are required.
    assertTrue(names(ok(worker.getObjectsFast(sid, USER, false))).containsAll(List.of(s + "emp_pkey:INDEX", s + "emp_name_key:CONSTRAINT",
            s + "pg_default:TABLESPACE")));
    // The count follows the fixture; adding or dropping objects in FIXTURE changes it.
    assertEquals(9, ok(worker.getExportableObjects(sid, USER)).size());

    // A table name yields a DbTable, while v_emp below yields a DbView from the same call.
    DbTable emp = assertInstanceOf(DbTable.class, ok(worker.getTableAndView(sid, USER, "emp")));
    assertEquals("Employees", emp.getComment());
    // Each column prints its default; string concatenation renders a missing default as "null",
    // e.g. "name character varying(40) null".
    assertEquals(List.of("id integer nextval('emp_id_seq'::regclass)", "name character varying(40) null", "salary numeric(10,2) 0",
                    "photo bytea null", "dept_id integer null", "bonus money null", "tags text[] null"),
            emp.getColumns().stream().map(c -> c.getName() + " " + c.getTypeName() + " " + c.getValue()).toList());
    // Types are the server's constraint letters (p primary, u unique, f foreign, c check); only
    // the foreign key gets the "-> schema.table(columns)" suffix.
    assertEquals(List.of("p emp_pkey id", "u emp_name_key name", "f emp_dept_id_fkey dept_id -> " + USER + ".dept(id)",
                    "c emp_salary_check (salary >= (0)::numeric)"),
            emp.getConstraints().stream().map(c -> c.getType() + " " + c.getName() + " " + c.getCondition()
                    + (c.getRefTable() == null ? "" : " -> " + c.getRefSchema() + "." + c.getRefTable() + "(" + c.getRefColumns() + ")")).toList());
    // Indexes come sorted by name, and isConstraint is true only for the two that back the primary
    // key and unique constraint.
    assertEquals(List.of("emp_name_key btree [name] true", "emp_pkey btree [id] true", "idx_emp_lower btree [lower(name::text)] false"),
            emp.getIndices().stream().map(i -> i.getIndexName() + " " + i.getType() + " " + i.getColumnNames() + " " + i.isConstraint()).toList());
    // emp carries one trigger, and status true means enabled (dropToggleAndCreateStatementsRun
    // sees it false after disabling).
    DbTrigger trigger = emp.getTriggers().getFirst();
    assertEquals("trg_emp BEFORE INSERT OR UPDATE true", trigger.getName() + " " + trigger.getType() + " " + trigger.getEvent() + " " + trigger.isStatus());
    // meas is range-partitioned by at; its partition meas_2025 is itself list-partitioned by id.
    DbTable meas = (DbTable) ok(worker.getTableAndView(sid, USER, "meas"));
    DbTable.Partition partition = meas.getPartitions().getFirst();
    // One joined string checks both levels: the range partition's bound and child scheme, then the
    // list sub-partition's bound.
    assertEquals("range [at] meas_2025 FOR VALUES FROM ('2025-01-01') TO ('2026-01-01') list [id] meas_2025_a FOR VALUES IN (1, 2)",
            String.join(" ", meas.getPartitionType(), meas.getPartitionColumns().toString(), partition.getName(), partition.getHighValue(),
                    partition.getChildPartitionType(), partition.getChildPartitionColumns().toString(),
                    partition.getSubPartitions().getFirst().getName(), partition.getSubPartitions().getFirst().getHighValue()));
    assertTrue(assertInstanceOf(DbView.class, ok(worker.getTableAndView(sid, USER, "v_emp"))).getDefinition().contains("FROM emp"));
    // An unknown name fails rather than returning null.
    failed(worker.getTableAndView(sid, USER, "nope"), "not found: nope");
    // v_emp selects id and name, hence two columns.
    assertEquals(2, ok(worker.getColumnsFast(sid, USER, "v_emp")).size());
    assertEquals(List.of("lower(name::text)"), ok(worker.getIndex(sid, USER, "idx_emp_lower")).getColumnNames());
    assertEquals("emp_name_key", ok(worker.getConstraint(sid, USER, "emp_name_key")).getIndexName());
    failed(worker.getIndex(sid, USER, "nope"), "Index not found");
    failed(worker.getConstraint(sid, USER, "nope"), "Constraint not found");
  }

  @Test
  void ddlOfEachObjectType() {

    // One option object is shared across all calls; setWithSchema(false) below changes it only for
    // the table and function DDL.
    ObjectOption option = new ObjectOption();
    String q = USER + ".";
    // Expected text is the server's normalized form, e.g. the check becomes ((salary >=
    // (0)::numeric)), not the fixture's source text.
    Map<String, String> expected = Map.of(
            "v_emp VIEW", "create or replace view " + q + "v_emp as\n SELECT emp.id,\n    emp.name\n   FROM emp;",
            "mv_emp MATERIALIZED_VIEW", "create materialized view " + q + "mv_emp as\n SELECT count(*) AS n\n   FROM emp;",
            "idx_emp_lower INDEX", "CREATE INDEX idx_emp_lower ON " + q + "emp USING btree (lower((name)::text));",
            "seq_emp SEQUENCE", "create sequence " + q + "seq_emp as bigint increment by 1 minvalue 1 maxvalue 9223372036854775807 start with 10 cache 1;",
            "emp_salary_check CONSTRAINT", "alter table " + q + "emp add constraint emp_salary_check CHECK ((salary >= (0)::numeric));",
            "mood TYPE", "create type " + q + "mood as enum ('sad', 'happy');",
            "posint TYPE", "create domain " + q + "posint as integer CHECK ((VALUE > 0));",
            "trg_emp TRIGGER", "CREATE TRIGGER trg_emp BEFORE INSERT OR UPDATE ON emp FOR EACH ROW EXECUTE FUNCTION emp_trim();");
    // Map.of has no fixed iteration order, but each entry is checked on its own and its key is the
    // failure message.
    expected.forEach((object, ddl) -> {
      String[] nameType = object.split(" ");
      // The key's second word must be an ObjectType constant name, hence MATERIALIZED_VIEW with an
      // underscore.
      assertEquals(ddl, ok(worker.loadDDL(sid, object(USER, nameType[0], ObjectType.valueOf(nameType[1])), option)), object);
    });
    // The tablespace owner varies by server, so only the prefix is fixed; the same holds for the
    // procedure body and extension below.
    assertTrue(ok(worker.loadDDL(sid, object(USER, "pg_default", ObjectType.TABLESPACE), option)).startsWith("create tablespace pg_default owner "));
    assertTrue(ok(worker.loadDDL(sid, object(USER, "touch", ObjectType.PROCEDURE), option))
            .startsWith("CREATE OR REPLACE PROCEDURE " + q + "touch()"));
    assertTrue(ok(worker.loadDDL(sid, object("pg_catalog", "plpgsql", ObjectType.EXTENSION), option)).startsWith("create extension"));
    // A missing object fails with the name in the message.
    failed(worker.loadDDL(sid, object(USER, "nope", ObjectType.SEQUENCE), option), "Not found: nope");

    // The table's DDL builds the table again, with its keys, indexes, comments and trigger.
    option.setWithSchema(false);
    // With the schema left out, the table DDL lands in whatever schema heads the search path of
    // the session that runs it.
    String table = ok(worker.loadDDL(sid, object(USER, "emp", ObjectType.TABLE), option));
    // The function's DDL is then rewritten by replacing the user-schema prefix, so twice is
    // created in gauss_copy.
    String function = ok(worker.loadDDL(sid, object(USER, "twice", ObjectType.FUNCTION), option));
    // A separate session keeps the copy off sid and lets a rollback discard it.
    String id = ok(worker.connect(cfg(URL)));
    // gauss_copy comes first so that unqualified names are created there, and the user's schema
    // stays second so that names the DDL does not create still resolve.
    run(id, "CREATE SCHEMA gauss_copy; SET search_path TO gauss_copy, \"" + USER + "\";" + table + function.replace(q, "gauss_copy."));
    DbTable copy = (DbTable) ok(worker.getTableAndView(id, "gauss_copy", "emp"));
    assertEquals(List.of("emp_name_key", "emp_pkey", "idx_emp_lower"), copy.getIndices().stream().map(DbTable.Index::getIndexName).toList());
    assertEquals(List.of("Employees", "trg_emp"), List.of(copy.getComment(), copy.getTriggers().getFirst().getName()));
    // twice(2) returns 4, showing the function body survived the DDL round trip.
    assertEquals("[[4]]", rows(worker, id, "select gauss_copy.twice(2)"));
    // DDL is transactional on this server, so the rollback removes gauss_copy and everything made
    // in it.
    ok(worker.rollback(id));
    worker.disconnect(id, true, null);
  }

  @Test
  void runAndPageThroughTheStart() throws Exception {

    pagesThroughTheStart(URL);
  }

  @Test
  void lockSnapshotSqlRunsThroughTheStart() throws Exception {

    // "@" makes the execute run the SQL that the previous getLockSnapshotSql answer returned.
    String[] answer = start("call", URL, "getLockSnapshotSql", "then", "execute", "@");
    assertEquals("0", answer[0], answer[1]);
    // Answer 1 is the execute, and it must produce a result set.
    assertTrue(answers(answer[1]).get(1).at("/data/resultSet").asBoolean(), answer[1]);
  }

  @Test
  void rowEditsCommitRollbackAndLobs() throws Exception {

    // Own session, so the edits can be rolled back without touching sid.
    String id = ok(worker.connect(cfg(URL)));
    DbData data = ok(worker.execute(id, new SqlWrapper("select id, name, bonus, tags from emp where id < 3 order by id")));
    // money comes back as 5.0 and text[] as a JSON list.
    assertEquals("[[1,\"n1\",5.0,[\"a\",\"b\"]],[2,\"n2\",5.0,[\"a\",\"b\"]]]", JobRunner.MAPPER.valueToTree(data.getRows()).toString());
    DbData.Column rowId = data.getColumns().getLast();
    // The worker appends a ROWID column after the selected ones, tied to the primary key column
    // id.
    assertEquals(List.of("ROWID", "[id]"), List.of(rowId.getLabel(), rowId.getRefColumnNames().toString()));
    // tags is left out and the row-id column is put back at the end, so the edit wrappers see id,
    // name, bonus and then the row id.
    ArrayList<DbData.Column> columns = new ArrayList<>(data.getColumns().subList(0, 3));
    columns.add(rowId);
    String idKey = columns.get(0).getColumnKey();
    String nameKey = columns.get(1).getColumnKey();
    String bonusKey = columns.get(2).getColumnKey();
    // Edits return the row as stored: the trigger trims the name.
    SqlWrapper update = adapter().getUpdateSqlWrapper(USER, "emp", rowId, columns,
            Map.of(idKey, value(2, 2, false), nameKey, value(" two ", "n2", true), bonusKey, value(null, 5.0, true)));
    // The update returns id, name and bonus as stored: name trimmed by the trigger, bonus set to
    // null.
    assertEquals("[[2,\"two\",null]]", JobRunner.MAPPER.valueToTree(ok(worker.execute(id, update)).getRows()).toString());
    // Only id and name are given, so bonus comes back null.
    SqlWrapper insert = adapter().getInsertSqlWrapper(USER, "emp", rowId, columns,
            Map.of(idKey, value(500, null, true), nameKey, value("new", null, true)));
    assertEquals("[[500,\"new\",null]]", JobRunner.MAPPER.valueToTree(ok(worker.execute(id, insert)).getRows()).toString());
    // Deleting id 500 in the same transaction removes the row just inserted.
    SqlWrapper delete = adapter().getDeleteSqlWrapper(USER, "emp", rowId, columns, Map.of(idKey, value(500, 500, false)));
    DbData deleted = ok(worker.execute(id, delete));
    // One row deleted, and the session reports work left uncommitted.
    assertEquals(List.of(1, true), List.of(deleted.getUpdateCount(), deleted.isUncommitted()));
    ok(worker.rollback(id));
    // After the rollback, row 500 is gone and row 2 is back to "n2".
    assertEquals("[[1,\"n1\"],[2,\"n2\"]]", rows(worker, id, "select id, name from emp where id in (1, 2, 500) order by id"));
    // The same wrapper is reused and committed, so row 2 keeps "two" and a null bonus on the
    // server after this test.
    ok(worker.execute(id, update));
    ok(worker.commit(id));
    assertEquals("[[\"two\",null]]", rows(worker, id, "select name, bonus from emp where id = 2"));
    failed(worker.execute(id, new SqlWrapper("select nope from emp")), "nope");

    // 3000 bytes with only the last one set to 7, so a read that stops early or pads with zeros
    // fails the array compare.
    byte[] photo = new byte[3000];
    photo[2999] = 7;
    // The batch takes one parameter list per row; here a single row binds the byte array.
    ok(worker.executeBatch(id, new SqlWrapper("update emp set photo = ? where id = 3"), List.of(List.of(photo))));
    BlobClip clip = (BlobClip) ok(worker.execute(id, new SqlWrapper("select photo from emp where id = 3"))).getRows().getFirst().getFirst();
    // The clip is not fully loaded, so the full bytes must come from the stream.
    assertFalse(clip.isFullLoaded());
    assertArrayEquals(photo, ok(worker.getDataInputStream(id, clip.getBlobId())).readAllBytes());
    // An unknown blob id fails rather than returning an empty stream.
    failed(worker.getDataInputStream(id, "nosuch"), "no longer available");
    String rsId = ok(worker.execute(id, new SqlWrapper("select id from emp"))).getRsId();
    ok(worker.closeResultSet(id, rsId));
    // Paging after closeResultSet fails, so a closed id cannot be reused.
    failed(worker.loadMoreData(id, rsId), "result set is closed");
    // Undoes the photo update; the committed name change above stays.
    ok(worker.rollback(id));
    worker.disconnect(id, true, null);
  }

  @Test
  void aFinishedQueryLeavesAnotherPaging() {

    String id = ok(worker.connect(cfg(URL)));
    // 120 ordered ids give a first page of 1 to 50, with the rest left on the open result set.
    String rsId = ok(worker.execute(id, new SqlWrapper("select id from emp order by id"))).getRsId();
    ok(worker.execute(id, new SqlWrapper("select 1")));
    // Running another query in between does not close the first result set: the next page still
    // starts at 51.
    assertEquals("51", JobRunner.MAPPER.valueToTree(ok(worker.loadMoreData(id, rsId)).getRows()).at("/0/0").asText());
    worker.disconnect(id, true, null);
  }

  @Test
  void aQueryReadToItsEndEndsItsTransactionAfterACommitOrAFailure() throws Exception {

    // The query pages (over 50 rows); the transaction is ended by a commit (also a schema switch's),
    // or by a failed statement's rollback.
    String xact = "select pg_current_xact_id()::text";
    // Three ways of ending the paging query's transaction are tried, each in a new start chain.
    for (List<String> end : List.of(List.of("commit"), List.of("setDefaultSchema", USER), List.of("execute", "select nope"))) {
      List<String> args = new ArrayList<>(List.of("call", URL, "execute", "select id from emp", "then"));
      args.addAll(end);
      args.addAll(List.of("then", "execute", xact, "then", "execute", xact));
      List<JsonNode> answers = answers(start(args.toArray(String[]::new))[1]);
      // Answers 2 and 3 read the transaction id; equal ids would mean both reads shared one
      // transaction left open after the end step.
      assertNotEquals(answers.get(2).at("/data/rows/0/0"), answers.get(3).at("/data/rows/0/0"), answers.toString());
    }
  }

  @Test
  void batchesOfRowEditsCountTheirRows() {

    // Own session, disconnected at the end of the test.
    String id = ok(worker.connect(cfg(URL)));
    DbData data = ok(worker.execute(id, new SqlWrapper("select id, name from emp where id < 3 order by id")));
    DbData.Column rowId = data.getColumns().getLast();
    ArrayList<DbData.Column> columns = new ArrayList<>(data.getColumns());
    String idKey = columns.get(0).getColumnKey();
    String nameKey = columns.get(1).getColumnKey();
    List<List<Object>> updates = new ArrayList<>();
    List<List<Object>> inserts = new ArrayList<>();
    SqlWrapper update = null;
    SqlWrapper insert = null;
    // Two rows are built through the wrappers, and each row's bound parameters are collected for
    // one batch.
    for (int i = 1; i <= 2; i++) {
      update = adapter().getUpdateSqlWrapper(USER, "emp", rowId, columns, Map.of(idKey, value(i, i, false), nameKey, value("x" + i, "n" + i, true)));
      insert = adapter().getInsertSqlWrapper(USER, "emp", rowId, columns, Map.of(idKey, value(600 + i, null, true), nameKey, value("y" + i, null, true)));
      updates.add(update.getInParams());
      inserts.add(insert.getInParams());
    }
    // The last wrapper's SQL serves the whole batch, since both iterations produce it from the
    // same columns; each batch reports 2 rows.
    assertEquals(List.of(2, 2), List.of(ok(worker.executeBatch(id, update, updates)).getUpdateCount(),
            ok(worker.executeBatch(id, insert, inserts)).getUpdateCount()));
    worker.disconnect(id, true, null);
  }

  @Test
  void tableDiffDropsIndexesOutsideTheSearchPath() {

    String id = ok(worker.connect(cfg(URL)));
    // gauss_idx is not on the search path, so the index must be named with its schema to be
    // dropped and rebuilt.
    run(id, "DROP SCHEMA IF EXISTS gauss_idx CASCADE; CREATE SCHEMA gauss_idx; CREATE TABLE gauss_idx.t (a int, b int);"
            + " CREATE INDEX idx_x ON gauss_idx.t (a);");
    DbTable original = (DbTable) ok(worker.getTableAndView(id, "gauss_idx", "t"));
    // convertValue makes a deep copy through JSON, so editing the copy leaves the original intact
    // for the diff.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.getIndices().getFirst().setColumnNames(List.of("b"));
    // The diff script is run on the same session, and the index is reread to check that it now
    // covers b.
    run(id, (String) service("getTableDiffSql", current, original));
    assertEquals(List.of("b"), ((DbTable) ok(worker.getTableAndView(id, "gauss_idx", "t"))).getIndices().getFirst().getColumnNames());
    worker.disconnect(id, true, null);
  }

  @Test
  void explainByWorkerAndView() throws Exception {

    // The plain-text plan must mention emp; a missing table fails with its name.
    assertTrue(ok(worker.explain(sid, new SqlWrapper("select * from emp where id = 1"))).getPlainText().contains("emp"));
    failed(worker.explain(sid, new SqlWrapper("select * from nope")), "nope");
    DesktopApp.startFx();
    // The view runs its explain when built; its text area holds the result.
    ExplainView view = (ExplainView) DesktopApp.explainView(PLUGIN, cfg(URL), sid, "select name from emp");
    // The query has no filter, so the plan starts with a sequential scan, after a "[Gauss]" header
    // line.
    assertTrue(view.getTaExplainText().getText().startsWith("[Gauss]\nSeq Scan on emp"), view.getTaExplainText().getText());
    Path png = dir.resolve("explain.png");
    // The snapshot run must exit with "0" and write a PNG of over 1000 bytes.
    assertEquals("0", start("show", URL, "explain", "select name from emp", "--snapshot", png.toString())[0]);
    assertTrue(Files.size(png) > 1000);
  }

  @Test
  @SuppressWarnings("unchecked")
  void tablePropertiesViewEditsAndSaves() {

    // Table views are JavaFX nodes, so the FX toolkit must be running.
    DesktopApp.startFx();
    // proj starts with no constraints, which the constraint added below relies on.
    TableProperty view = (TableProperty) DesktopApp.tableView(PLUGIN, cfg(URL), sid, USER, "proj");
    List<DbObjectEvent> saved = new ArrayList<>();
    // All node work runs on the FX thread; only the SQL text is returned, and the save events are
    // caught through the handler list.
    String sql = DesktopApp.onFx(() -> {
      // Applying CSS and laying out inside a scene builds the skins, so lookups by "#id" can find
      // the nested tables and buttons.
      new Scene(view).getRoot().applyCss();
      view.layout();
      view.addEventHandler(DbObjectEvent.TABLE_SAVED, saved::add);
      assertTrue(((Button) view.lookup("#btnAddIndex")).isDisabled());
      TableView<DbColumn> columns = (TableView<DbColumn>) view.lookup("#tvColumns");
      // Row 1 is title (id 0, title 1, budget 2).
      edit(columns, "tcColTypeName", 1, "varchar(80)");
      edit(columns, "tcColComment", 2, "Budget");
      ((Button) view.lookup("#btnAddConstraint")).fire();
      TableView<DbTable.Constraint> constraints = (TableView<DbTable.Constraint>) view.lookup("#tvCons");
      edit(constraints, "tcConName", 0, "proj_title_key");
      edit(constraints, "tcConType", 0, "u");
      edit(constraints, "tcConColumns", 0, "title");
      // The preview text is read before save, when it holds the full script.
      String text = ((TextArea) view.lookup("#sqlArea")).getText();
      ((Button) view.lookup("#btnSave")).fire();
      return text;
    });
    String proj = USER + ".proj";
    // The type change also emits DROP NOT NULL and DROP DEFAULT for title, then the comment, then
    // the constraint; all names are schema-qualified.
    assertEquals("ALTER TABLE " + proj + " ALTER COLUMN title TYPE varchar(80);\nALTER TABLE " + proj + " ALTER COLUMN title DROP NOT NULL;\n"
            + "ALTER TABLE " + proj + " ALTER COLUMN title DROP DEFAULT;\n"
            + "COMMENT ON COLUMN " + proj + ".budget IS 'Budget';\nALTER TABLE " + proj + " ADD CONSTRAINT proj_title_key UNIQUE (title);", sql);
    // One save emits exactly one TABLE_SAVED event.
    assertEquals(1, saved.size());
    DbTable table = (DbTable) ok(worker.getTableAndView(sid, USER, "proj"));
    assertEquals(List.of("character varying(80)", "Budget", "u title"), List.of(table.getColumns().get(1).getTypeName(),
            table.getColumns().get(2).getComment(), table.getConstraints().getFirst().getType() + " " + table.getConstraints().getFirst().getCondition()));
    // The view saved through sid without committing, so this rollback restores proj for later
    // tests.
    ok(worker.rollback(sid));
  }

  @Test
  void tableDiffScript() {

    DbTable original = (DbTable) ok(worker.getTableAndView(sid, USER, "dept"));
    // A deep copy through JSON, so changes to current leave the original intact for the diff.
    DbTable current = JobRunner.MAPPER.convertValue(original, DbTable.class);
    current.setComment(null);
    DbColumn parent = new DbColumn();
    // Each new column, constraint and index gets its own negative object id, unlike the items
    // loaded from the server.
    parent.setObjectId(-1);
    parent.setName("parent_id");
    parent.setTypeName("integer");
    parent.setNullable(true);
    current.getColumns().add(parent);
    DbTable.Constraint fk = new DbTable.Constraint();
    fk.setObjectId(-2);
    fk.setName("dept_parent_fk");
    fk.setType("f");
    fk.setCondition("parent_id");
    fk.setRefSchema(USER);
    fk.setRefTable("dept");
    fk.setRefColumns("id");
    current.getConstraints().add(fk);
    DbTable.Index index = new DbTable.Index();
    index.setObjectId(-3);
    index.setIndexName("idx_dept_title");
    index.setType("hash");
    index.setColumnNames(List.of("title"));
    current.getIndices().add(index);
    current.getColumns().get(1).setComment(null);
    String sql = (String) service("getTableDiffSql", current, original);
    String dept = USER + ".dept";
    // Statements come in this order: comments, new column, foreign key, index; the column line
    // ends with a space before the semicolon.
    assertEquals("comment on table " + dept + " is null;\ncomment on column " + dept + ".title is null;\n"
            + "alter table " + dept + " add column parent_id integer ;\n"
            + "alter table " + dept + " add constraint dept_parent_fk foreign key (parent_id) references " + dept + " (id);\n"
            + "create index idx_dept_title on " + dept + " using hash (title);\n", sql);
    // Applied on sid and reread, then undone by the rollback below so that dept stays as in the
    // fixture.
    run(sid, sql);
    DbTable changed = (DbTable) ok(worker.getTableAndView(sid, USER, "dept"));
    assertEquals(List.of("null", "null", "dept_parent_fk", "hash"), List.of(String.valueOf(changed.getComment()),
            String.valueOf(changed.getColumns().get(1).getComment()),
            changed.getConstraints().getLast().getName(), changed.getIndices().getLast().getType()));
    ok(worker.rollback(sid));
  }

  @Test
  void dropToggleAndCreateStatementsRun() {

    String id = ok(worker.connect(cfg(URL)));
    // gauss_drop is dropped by FIXTURE at the start of each run, so creating it here does not
    // clash on a rerun.
    run(id, """
            CREATE SCHEMA gauss_drop; SET search_path TO gauss_drop;
            CREATE TABLE t (x int); CREATE INDEX i ON t (x); CREATE VIEW v AS SELECT x FROM t;
            CREATE MATERIALIZED VIEW m AS SELECT x FROM t; CREATE SEQUENCE q; CREATE TYPE ty AS (a int);
            CREATE FUNCTION f() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RETURN NEW; END $$;
            CREATE PROCEDURE p() LANGUAGE sql AS $$ SELECT 1 $$;
            CREATE TRIGGER tr AFTER INSERT ON t FOR EACH ROW EXECUTE FUNCTION f();""");
    // Committed so that the drops below act on stored objects.
    ok(worker.commit(id));
    DbTrigger trigger = ((DbTable) ok(worker.getTableAndView(id, "gauss_drop", "t"))).getTriggers().getFirst();
    // The trigger is disabled, checked to be off, then enabled and dropped, so each generated
    // statement has to run.
    ok(worker.execute(id, adapter().getDisableTriggerSql(trigger)));
    assertFalse(((DbTable) ok(worker.getTableAndView(id, "gauss_drop", "t"))).getTriggers().getFirst().isStatus());
    ok(worker.execute(id, adapter().getEnableTriggerSql(trigger)));
    ok(worker.execute(id, adapter().getDropTriggerSql(trigger)));
    // plpgsql already exists in pg_catalog, and this statement must still run without error.
    ok(worker.execute(id, adapter().getCreateExtensionSql(object("pg_catalog", "plpgsql", ObjectType.EXTENSION))));
    AbstractAdapter a = adapter();
    // Order matters: the index, views and sequence go before table t, and trigger function f only
    // after its trigger is gone.
    for (SqlWrapper drop : List.of(a.getDropIndexSql(object("gauss_drop", "i", null)), a.getDropViewSql(object("gauss_drop", "v", null)),
            a.getDropMaterializedViewSql(object("gauss_drop", "m", null)), a.getDropSequenceSql(object("gauss_drop", "q", null)),
            a.getDropTypeSql(object("gauss_drop", "ty", null)), a.getDropTableSql(object("gauss_drop", "t", null)),
            a.getDropFunctionSql(object("gauss_drop", "f", null)), a.getDropProcedureSql(object("gauss_drop", "p", null)))) {
      ok(worker.execute(id, drop));
    }
    // An empty type list returns objects of every kind; tablespaces are not schema objects and are
    // filtered out, so nothing may remain.
    assertEquals(List.of(), ok(worker.getObjectList(id, "gauss_drop", List.of())).stream()
            .filter(o -> o.getObjectType() != ObjectType.TABLESPACE).toList());
    worker.disconnect(id, true, null);
  }

  @Test
  void infoLocksScriptsAndExpressions() {

    AbstractAdapter a = adapter();
    // Each info query's first row has its label in the first cell; the first two are Host and
    // Server Version.
    List<String> firstRows = a.getInfoQueries().stream()
            .map(q -> JobRunner.MAPPER.valueToTree(ok(worker.execute(sid, new SqlWrapper(q.getSql()))).getRows().getFirst()).get(0).asText()).toList();
    assertEquals(List.of("Host", "Server Version"), firstRows.subList(0, 2));
    assertTrue(ok(worker.execute(sid, a.getLockSnapshotSql())).isResultSet());
    // The dollar-quoted body stays one block despite its inner semicolons, and each block's
    // trailing semicolon is stripped.
    assertEquals(List.of("CREATE FUNCTION f() RETURNS int LANGUAGE plpgsql AS $x$ BEGIN RETURN 1; END $x$", "begin", "drop table t", "end"),
            a.parseBlocks("CREATE FUNCTION f() RETURNS int LANGUAGE plpgsql AS $x$ BEGIN RETURN 1; END $x$;\nbegin;\ndrop table t;\nend;")
                    .stream().map(Block::getText).toList());
    // The timestamp expression with precision 6 goes back through to_char with microseconds (US)
    // and must match the input text exactly.
    assertEquals("[[\"2025-01-02 03:04:05.123456\"]]", rows(worker, sid, "select to_char(" + a.getTsExpression("2025-01-02 03:04:05.123456",
            "yyyy-MM-dd HH:mm:ss", 6) + ", 'YYYY-MM-DD HH24:MI:SS.US')"));
    // Mixed-case names are quoted when the flag is true, while "EMP" with false comes back
    // lower-cased.
    assertEquals(List.of(Types.VARCHAR, Types.ARRAY, "bytea", "\"Mixed\"", "emp"), List.of(a.getSqlType("varchar(20)"),
            a.getSqlType("int4[]"), a.getNativeType(Types.BLOB), a.regularize("Mixed", true), a.regularize("EMP", false)));
    // The template keeps a %s for the view name after the schema.
    assertTrue(a.getCreateViewSql("s").contains("create or replace view s.%s as"));
    // A schema whose name is part of a search path entry is still written out.
    String prefix = USER.substring(0, USER.length() - 1);
    // The prefix is USER without its last letter, e.g. "plugi" for "plugin"; it matches part of
    // the search path entry, yet it is still written out.
    assertEquals("select t.* from " + prefix + ".emp t", service("getQuerySql", object(prefix, "emp", ObjectType.TABLE), USER));
    // The default schema itself is left off, giving a bare table name.
    assertEquals("select t.* from emp t", service("getQuerySql", object(USER, "emp", ObjectType.TABLE), USER));
    // Rows are edited in the table named, not in the user's own table of the same name.
    assertEquals("select t.*, t.ctid from " + prefix + ".emp t", service("getEditSql", object(prefix, "emp", ObjectType.TABLE), USER));
  }
}
