/*
 * Serves GaussDB sessions for the rest of the program. connect opens a JDBC connection with
 * auto-commit off and stores it in sessionMap under a random id, and every later call finds its
 * connection by that id, reopening it when closed. Catalog reads go through read and query with
 * the SQL constants below to build schemas, object lists, tables with columns, constraints,
 * indexes, triggers and nested partitions, and DDL text. execute and executeBatch run user SQL; a
 * query result is paged PAGE_SIZE rows at a time, and loadMoreData continues it. The session's
 * dirty flag tracks uncommitted changes and decides when a read transaction may be committed.
 */
package com.evdero.plugin.gauss.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * GaussDB worker. GaussDB speaks the PostgreSQL protocol and keeps the PostgreSQL catalogs, so the
 * sessions run on a PostgreSQL protocol driver and the objects are read from {@code pg_catalog}.
 */
@Slf4j
public class GaussWorker extends AbstractWorker {

    /**
     * Rows per page and the JDBC fetch size. A page holding exactly 50 rows is kept open as if
     * more followed, even when none do.
     */
    private static final int PAGE_SIZE = 50;

    /** The object kinds of the tree, one row per object; the schema of a tablespace is the one asked for. */
    private static final String OBJECTS_SQL = """
            SELECT * FROM (
                SELECT n.nspname AS schema_name, c.relname AS object_name,
                       CASE c.relkind WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'MATERIALIZED_VIEW' WHEN 'S' THEN 'SEQUENCE'
                                      WHEN 'i' THEN 'INDEX' WHEN 'I' THEN 'INDEX' ELSE 'TABLE' END AS object_type,
                       obj_description(c.oid, 'pg_class') AS comment, TRUE AS status
                FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                WHERE c.relkind IN ('r', 'p', 'f', 'v', 'm', 'S', 'i', 'I') AND NOT c.relispartition
                UNION ALL
                SELECT n.nspname, p.proname, CASE p.prokind WHEN 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END,
                       obj_description(p.oid, 'pg_proc'), TRUE
                FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
                WHERE p.prokind IN ('f', 'p')
                UNION ALL
                SELECT n.nspname, t.tgname, 'TRIGGER', obj_description(t.oid, 'pg_trigger'), t.tgenabled <> 'D'
                FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace
                WHERE NOT t.tgisinternal
                UNION ALL
                SELECT n.nspname, o.conname, 'CONSTRAINT', obj_description(o.oid, 'pg_constraint'), o.convalidated
                FROM pg_constraint o JOIN pg_namespace n ON n.oid = o.connamespace
                WHERE o.conrelid <> 0 AND o.contype IN ('p', 'u', 'f', 'c', 'x')
                UNION ALL
                SELECT n.nspname, e.extname, 'EXTENSION', obj_description(e.oid, 'pg_extension'), TRUE
                FROM pg_extension e JOIN pg_namespace n ON n.oid = e.extnamespace
                UNION ALL
                SELECT n.nspname, t.typname, 'TYPE', obj_description(t.oid, 'pg_type'), TRUE
                FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
                WHERE t.typtype IN ('e', 'd', 'r')
                   OR t.typtype = 'c' AND EXISTS (SELECT 1 FROM pg_class r WHERE r.oid = t.typrelid AND r.relkind = 'c')
                UNION ALL
                SELECT ?, s.spcname, 'TABLESPACE', shobj_description(s.oid, 'pg_tablespace'), TRUE
                FROM pg_tablespace s
            ) o
            WHERE schema_name = ?
            """;

    /**
     * Returns one row per live user column in attnum order. attnum > 0 skips system columns, and
     * dropped columns are excluded. type_name is the declared text with modifiers, such as
     * character varying(20), and typname is the bare type name.
     */
    private static final String COLUMNS_SQL = """
            SELECT a.attnum, a.attname, format_type(a.atttypid, a.atttypmod) AS type_name, t.typname,
                   NOT a.attnotnull AS nullable, pg_get_expr(d.adbin, d.adrelid) AS default_value,
                   col_description(a.attrelid, a.attnum) AS comment, a.attinhcount > 0 AS inherited
            FROM pg_attribute a
            JOIN pg_class c ON c.oid = a.attrelid JOIN pg_namespace n ON n.oid = c.relnamespace
            JOIN pg_type t ON t.oid = a.atttypid
            LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum
            WHERE n.nspname = ? AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped
            ORDER BY a.attnum
            """;

    /** Constraints with the letters of pg_constraint.contype; %s is the filter. */
    private static final String CONSTRAINTS_SQL = """
            SELECT o.oid, o.conname, o.contype, n.nspname, c.relname,
                   ARRAY(SELECT a.attname::text FROM unnest(o.conkey) WITH ORDINALITY k(num, ord)
                         JOIN pg_attribute a ON a.attrelid = o.conrelid AND a.attnum = k.num ORDER BY k.ord) AS columns,
                   pg_get_expr(o.conbin, o.conrelid) AS check_expr, pg_get_constraintdef(o.oid) AS definition,
                   fn.nspname AS ref_schema, fc.relname AS ref_table,
                   NULLIF(array_to_string(ARRAY(SELECT a.attname FROM unnest(o.confkey) WITH ORDINALITY k(num, ord)
                         JOIN pg_attribute a ON a.attrelid = o.confrelid AND a.attnum = k.num ORDER BY k.ord), ', '), '') AS ref_columns,
                   ic.relname AS index_name
            FROM pg_constraint o
            JOIN pg_class c ON c.oid = o.conrelid JOIN pg_namespace n ON n.oid = c.relnamespace
            LEFT JOIN pg_class fc ON fc.oid = o.confrelid LEFT JOIN pg_namespace fn ON fn.oid = fc.relnamespace
            LEFT JOIN pg_class ic ON ic.oid = o.conindid AND o.contype <> 'f'
            WHERE o.contype IN ('p', 'u', 'f', 'c', 'x') AND %s
            ORDER BY position(o.contype IN 'pufcx'), o.conname
            """;

    /** Indexes with their access method; %s is the filter. */
    private static final String INDEXES_SQL = """
            SELECT ic.oid, ic.relname AS index_name, n.nspname, c.relname AS table_name, am.amname,
                   i.indisunique, i.indisprimary,
                   EXISTS (SELECT 1 FROM pg_constraint o WHERE o.conindid = i.indexrelid AND o.conrelid = i.indrelid
                           AND o.contype IN ('p', 'u')) AS is_constraint,
                   ARRAY(SELECT pg_get_indexdef(i.indexrelid, k, TRUE) FROM generate_series(1, i.indnkeyatts) k ORDER BY k) AS columns
            FROM pg_index i
            JOIN pg_class ic ON ic.oid = i.indexrelid JOIN pg_class c ON c.oid = i.indrelid
            JOIN pg_namespace n ON n.oid = c.relnamespace JOIN pg_am am ON am.oid = ic.relam
            WHERE %s
            ORDER BY ic.relname
            """;

    /**
     * The SQL decodes the tgtype bits: the 2 bit gives BEFORE, the 64 bit INSTEAD OF, and anything
     * else AFTER. concat_ws skips the NULL branches, so a tgtype with the 2, 4 and 16 bits set
     * gives timing BEFORE and event "INSERT OR UPDATE".
     */
    private static final String TRIGGERS_SQL = """
            SELECT t.oid, t.tgname, t.tgenabled <> 'D' AS enabled, pg_get_triggerdef(t.oid, TRUE) AS definition,
                   CASE WHEN t.tgtype & 2 <> 0 THEN 'BEFORE' WHEN t.tgtype & 64 <> 0 THEN 'INSTEAD OF' ELSE 'AFTER' END AS timing,
                   concat_ws(' OR ', CASE WHEN t.tgtype & 4 <> 0 THEN 'INSERT' END, CASE WHEN t.tgtype & 16 <> 0 THEN 'UPDATE' END,
                             CASE WHEN t.tgtype & 8 <> 0 THEN 'DELETE' END, CASE WHEN t.tgtype & 32 <> 0 THEN 'TRUNCATE' END) AS event,
                   obj_description(t.oid, 'pg_trigger') AS comment
            FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE NOT t.tgisinternal AND n.nspname = ? AND c.relname = ?
            ORDER BY t.tgname
            """;

    /** The partition strategy and key columns of a partitioned table. */
    private static final String PARTITION_KEY_SQL = """
            SELECT CASE pt.partstrat WHEN 'r' THEN 'range' WHEN 'l' THEN 'list' ELSE 'hash' END AS strategy,
                   ARRAY(SELECT a.attname::text FROM unnest(pt.partattrs::int2[]) WITH ORDINALITY k(num, ord)
                         JOIN pg_attribute a ON a.attrelid = pt.partrelid AND a.attnum = k.num ORDER BY k.ord) AS columns
            FROM pg_partitioned_table pt JOIN pg_class c ON c.oid = pt.partrelid JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE n.nspname = ? AND c.relname = ?
            """;

    /**
     * Reads only the direct children of the named table. composite marks a child that is
     * partitioned again. GREATEST keeps a negative row estimate at 0.
     */
    private static final String PARTITIONS_SQL = """
            SELECT ch.oid, cn.nspname, ch.relname, pg_get_expr(ch.relpartbound, ch.oid) AS bound, ch.relkind = 'p' AS composite,
                   GREATEST(ch.reltuples, 0)::int8 AS row_count
            FROM pg_inherits h
            JOIN pg_class ch ON ch.oid = h.inhrelid JOIN pg_namespace cn ON cn.oid = ch.relnamespace
            JOIN pg_class p ON p.oid = h.inhparent JOIN pg_namespace n ON n.oid = p.relnamespace
            WHERE n.nspname = ? AND p.relname = ? AND ch.relispartition
            ORDER BY ch.relname
            """;

    /** The body of CREATE TYPE (or CREATE DOMAIN for typtype 'd') of a user-defined type. */
    private static final String TYPE_SQL = """
            SELECT t.typtype, CASE t.typtype
                WHEN 'e' THEN 'as enum (' || (SELECT string_agg(quote_literal(e.enumlabel), ', ' ORDER BY e.enumsortorder)
                                              FROM pg_enum e WHERE e.enumtypid = t.oid) || ')'
                WHEN 'c' THEN 'as (' || (SELECT string_agg(quote_ident(a.attname) || ' ' || format_type(a.atttypid, a.atttypmod), ', '
                                                           ORDER BY a.attnum)
                                         FROM pg_attribute a WHERE a.attrelid = t.typrelid AND a.attnum > 0 AND NOT a.attisdropped) || ')'
                WHEN 'r' THEN 'as range (subtype = ' || (SELECT format_type(r.rngsubtype, NULL) FROM pg_range r WHERE r.rngtypid = t.oid) || ')'
                ELSE 'as ' || format_type(t.typbasetype, t.typtypmod) || CASE WHEN t.typnotnull THEN ' not null' ELSE '' END
                     || COALESCE(' default ' || t.typdefault, '')
                     || COALESCE((SELECT ' ' || string_agg(pg_get_constraintdef(o.oid), ' ') FROM pg_constraint o WHERE o.contypid = t.oid), '')
                END AS body
            FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
            WHERE n.nspname = ? AND t.typname = ?
            """;

    public GaussWorker(Memo memo) {
        super(memo, new GaussAdapter());
    }

    // ==================== Sessions ====================

    @Override
    public Result<String> connect(DbCfg dbCfg) {
        try {
            // Opens the connection first. Nothing is stored in sessionMap if the open throws.
            Connection conn = openConnection(dbCfg);
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            // The adapter resolves unqualified names through the search path, with "$user" taken as
            // the login user's schema where one exists.
            adapter.changeDefaultSchema(DbUtil.queryForString(conn, "SHOW search_path"));
            // The schema list is read on the same connection. initDefaultSchema picks the default
            // schema from it using the configuration.
            adapter.initDefaultSchema(schemas(conn), dbCfg);
            // With auto-commit off, SHOW and the schema query opened a transaction. Committing
            // ends it before the session is handed out.
            conn.commit();
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException | RuntimeException e) {
            log.error("Failed to connect to GaussDB", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Opens a connection with the PostgreSQL protocol driver of the plug-in's layer. The URL is
     * built from the configuration (the sid is the database name); auto-commit is off, so changes
     * wait for commit, an auto-commit statement or rollback.
     */
    private Connection openConnection(DbCfg dbCfg) throws SQLException {
        // The option groups are merged into one flat property set. Null and blank values are
        // dropped, and when a key appears in two groups the later group wins.
        Properties props = new Properties();
        if (dbCfg.getDbOpt() != null) {
            dbCfg.getDbOpt().values().forEach(group -> group.forEach((key, value) -> {
                if (value != null && StringUtils.isNotBlank(String.valueOf(value))) {
                    props.setProperty(key, String.valueOf(value));
                }
            }));
        }
        // user and password are set after the options, so they override any option of the same
        // name.
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbPwd())) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        String url = "jdbc:postgresql://%s:%d/%s".formatted(dbCfg.getDbHost(), Objects.requireNonNullElse(dbCfg.getDbPort(), 5432),
                Objects.requireNonNullElse(dbCfg.getDbSid(), ""));
        ModuleLayer layer = getClass().getModule().getLayer();
        // Inside a module layer the drivers are looked up in that layer; otherwise they come from
        // the class loader. The first driver that accepts the URL is used.
        Iterable<Driver> drivers = layer != null ? ServiceLoader.load(layer, Driver.class)
                : ServiceLoader.load(Driver.class, getClass().getClassLoader());
        for (Driver driver : drivers) {
            if (driver.acceptsURL(url)) {
                Connection conn = driver.connect(url, props);
                // Auto-commit is turned off at once, so every statement after this runs inside a
                // transaction that commit or rollback must end.
                conn.setAutoCommit(false);
                return conn;
            }
        }
        throw new SQLException("No PostgreSQL protocol driver found for " + url);
    }

    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            // An unknown session gives null, which callers report as SessionInvalid.
            return null;
        }
        try {
            // A closed connection is opened again with the session's configuration.
            if (session.getConnection() == null || session.getConnection().isClosed()) {
                session.setConnection(openConnection(session.getDbCfg()));
                // The new connection starts with no pending changes, so the dirty flag is cleared.
                session.setDirty(false);
            }
            return session.getConnection();
        } catch (SQLException e) {
            log.error("Failed to reconnect to GaussDB", e);
            // A failed reopen is logged and also gives null.
            return null;
        }
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        // The session is read before the connection. Once the null check passes, the session
        // exists, because getConnection gives null for an unknown id.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try (Statement stmt = conn.createStatement()) {
            // The name is regularized before it goes into the adapter's schema-change SQL.
            stmt.execute(adapter.getChangeSchemaSQL(adapter.regularize(schemaName, true)));
            // A SET is undone by a rollback of its transaction, so it is committed at once unless
            // other changes are pending.
            if (!session.isDirty()) {
                conn.commit();
                // The commit ended the transaction and with it the open cursors, so their result
                // sets are closed too.
                closeResultSets(sessionId);
            }
            // The adapter's default schema is updated only after the statement succeeds, and it
            // takes the raw name.
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            // On failure the transaction is rolled back so the session can take further
            // statements.
            rollbackQuietly(sessionId, conn);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    @Override
    public Result<Void> commit(String sessionId) {
        return endTransaction(sessionId, true);
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        return endTransaction(sessionId, false);
    }

    private Result<Void> endTransaction(String sessionId, boolean commit) {
        // A missing session fails. A null or closed connection counts as success and leaves the
        // dirty flag unchanged.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            Connection conn = session.getConnection();
            if (conn != null && !conn.isClosed()) {
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                // After either outcome nothing is pending, so the dirty flag is cleared. The open
                // result sets are closed because their cursors ended with the transaction.
                session.setDirty(false);
                closeResultSets(sessionId);
            }
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to end the transaction", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr(commit ? "CommitFailed" : "RollbackFailed") + ": " + e.getMessage());
        }
    }

    private void rollbackQuietly(String sessionId, Connection conn) {
        try {
            // A failed rollback is only logged. The result sets are closed in either case.
            conn.rollback();
        } catch (SQLException e) {
            log.error("Failed to roll back", e);
        }
        closeResultSets(sessionId);
    }

    /** A commit or rollback closes the session's cursors, so their results no longer page. */
    private void closeResultSets(String sessionId) {
        sessionMap.get(sessionId).getResultSetMap().keySet().forEach(rsId -> closeResultSet(sessionId, rsId));
    }

    // ==================== Browsing ====================

    /** Runs a catalog read on the session's connection; a failed read answers its message. */
    private <T> Result<T> read(String sessionId, Function<Connection, T> reader) {
        // A Function cannot throw checked exceptions, so an SQLException reaches this point
        // already wrapped by query in an IllegalStateException. It becomes a failed result
        // carrying its message.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            return ResultGenerator.genOkResult(reader.apply(conn));
        } catch (RuntimeException e) {
            log.error("Catalog read failed", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @FunctionalInterface
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private static <T> List<T> query(Connection conn, String sql, List<?> params, RowMapper<T> mapper) {
        // Wraps SQLException in IllegalStateException and keeps its message, which read later
        // passes back to the caller.
        return DbUtil.queryForList(conn, sql, params, rs -> {
            try {
                return mapper.map(rs);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    private static <T> T first(List<T> list) {
        // Gives null for an empty list. The get methods turn that null into a not-found failure.
        return list.isEmpty() ? null : list.getFirst();
    }

    private static List<String> names(ResultSet rs, String column) throws SQLException {
        // The SQL array is read as String[] and copied into an ArrayList. The list is mutable,
        // which partitionKey relies on for addFirst. The cast needs a text array, which the SQL
        // produces through ::text or pg_get_indexdef.
        return new ArrayList<>(Arrays.asList((String[]) rs.getArray(column).getArray()));
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        return read(sessionId, GaussWorker::schemas);
    }

    private static List<DBSchema> schemas(Connection conn) {
        // The backslash, one once the text block is read, escapes the _ wildcard of LIKE.
        // pg_toast, pg_toast_temp_1 and pg_temp_3 are therefore excluded, while a schema such as
        // pgXtoast is kept.
        return query(conn, """
                SELECT oid, nspname FROM pg_namespace
                WHERE nspname NOT LIKE 'pg\\_toast%' AND nspname NOT LIKE 'pg\\_temp\\_%'
                ORDER BY nspname
                """, List.of(), rs -> {
            DBSchema schema = new DBSchema();
            schema.setSchemaId(rs.getString("oid"));
            schema.setSchemaName(rs.getString("nspname"));
            return schema;
        });
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        // Types come as ObjectType names, or with spaces for '_' as the object search lists them.
        List<String> types = objectTypes.stream().map(type -> type.replace(' ', '_')).toList();
        // Parameter order: the schema for tablespace rows, the schema for the outer WHERE, then
        // one per type. For example, types TABLE and VIEW add "AND object_type IN (?, ?)" and give
        // the parameters [s, s, TABLE, VIEW]. An empty type list adds no filter, so every kind is
        // listed.
        List<Object> params = new ArrayList<>(List.of(schemaName, schemaName));
        params.addAll(types);
        String sql = OBJECTS_SQL + (types.isEmpty() ? "" : types.stream().map(type -> "?")
                .collect(Collectors.joining(", ", "AND object_type IN (", ")\n"))) + "ORDER BY object_type, object_name";
        return read(sessionId, conn -> query(conn, sql, params, rs -> {
            DbObject dbObject = new DbObject();
            dbObject.setSchemaName(rs.getString("schema_name"));
            dbObject.setObjectName(rs.getString("object_name"));
            // valueOf requires each label produced by OBJECTS_SQL to be an ObjectType name.
            dbObject.setObjectType(ObjectType.valueOf(rs.getString("object_type")));
            // The id is derived from type, schema and name rather than read from the catalog,
            // because the object kinds come from different catalogs.
            dbObject.setObjectId(Objects.hash(dbObject.getObjectType(), dbObject.getSchemaName(), dbObject.getObjectName()));
            dbObject.setComment(rs.getString("comment"));
            dbObject.setStatus(rs.getBoolean("status"));
            return dbObject;
        }));
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // Lists the kinds in the inherited cacheTypes. The searchable flag is not used here.
        return getObjectList(sessionId, schemaName, cacheTypes);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        // The adapter's exportable kinds are passed as enum names, which is the form getObjectList
        // accepts.
        return getObjectList(sessionId, schemaName, adapter.exportableType().stream().map(Enum::name).toList());
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        // Lists ordinary and partitioned tables. Partitions are left out.
        return read(sessionId, conn -> query(conn, """
                SELECT c.oid, c.relname, obj_description(c.oid, 'pg_class') AS comment
                FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                WHERE n.nspname = ? AND c.relkind IN ('r', 'p') AND NOT c.relispartition
                ORDER BY c.relname
                """, List.of(schemaName), rs -> {
            DbTable table = new DbTable();
            table.setSchemaName(schemaName);
            table.setName(rs.getString("relname"));
            table.setObjectId(rs.getInt("oid"));
            table.setComment(rs.getString("comment"));
            return table;
        }));
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        return read(sessionId, conn -> columns(conn, schemaName, tableName));
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Result<DbTableOrView> result = read(sessionId, conn -> tableOrView(conn, schemaName, objectName));
        // A successful read that found no object becomes a TableNotFound failure that names the
        // object.
        if (result.getCode() == 200 && result.getData() == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }
        return result;
    }

    /** A table with its columns, constraints, indexes, triggers and partitions, or a view; null when neither exists. */
    private DbTableOrView tableOrView(Connection conn, String schemaName, String objectName) {
        return first(query(conn, """
                SELECT c.oid, c.relkind, obj_description(c.oid, 'pg_class') AS comment, ts.spcname,
                       GREATEST(c.reltuples, 0)::int8 AS row_count,
                       CASE WHEN c.relkind IN ('v', 'm') THEN pg_get_viewdef(c.oid, TRUE) END AS definition
                FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                LEFT JOIN pg_tablespace ts ON ts.oid = c.reltablespace
                WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('r', 'p', 'f', 'v', 'm')
                """, List.of(schemaName, objectName), rs -> {
            // relkind is one character, so the check matches v (view) and m (materialized view).
            // Both become a DbView with its columns and definition.
            if ("vm".contains(rs.getString("relkind"))) {
                DbView view = new DbView();
                view.setSchemaName(schemaName);
                view.setName(objectName);
                view.setObjectId(rs.getInt("oid"));
                view.setDefinition(rs.getString("definition"));
                view.getColumns().addAll(columns(conn, schemaName, objectName));
                return view;
            }
            // The remaining kinds are r, p and f. They become a DbTable with columns, constraints,
            // indexes and triggers, all filtered by schema and table name.
            DbTable table = new DbTable();
            table.setSchemaName(schemaName);
            table.setName(objectName);
            table.setObjectId(rs.getInt("oid"));
            table.setComment(rs.getString("comment"));
            table.setTablespace(rs.getString("spcname"));
            table.setRowCount(rs.getLong("row_count"));
            table.getColumns().addAll(columns(conn, schemaName, objectName));
            table.getConstraints().addAll(constraints(conn, "n.nspname = ? AND c.relname = ?", schemaName, objectName));
            table.getIndices().addAll(indexes(conn, "n.nspname = ? AND c.relname = ?", schemaName, objectName));
            table.getTriggers().addAll(triggers(conn, schemaName, objectName));
            // Only a partitioned table gets a partition key and partitions. Index 0 of the key
            // holds the strategy, for example ["range", "created"] gives type range and columns
            // [created].
            if ("p".equals(rs.getString("relkind"))) {
                String[] key = partitionKey(conn, schemaName, objectName);
                table.setPartitionType(key[0]);
                table.setPartitionColumns(Arrays.asList(key).subList(1, key.length));
                table.getPartitions().addAll(partitions(conn, schemaName, objectName, key));
            }
            return table;
        }));
    }

    private List<DbColumn> columns(Connection conn, String schemaName, String tableName) {
        // Each column's object id is its attnum, so the ids follow the column positions.
        return query(conn, COLUMNS_SQL, List.of(schemaName, tableName), rs -> {
            DbColumn column = new DbColumn();
            column.setSchemaName(schemaName);
            column.setTableName(tableName);
            column.setObjectId(rs.getInt("attnum"));
            column.setName(rs.getString("attname"));
            String typeName = rs.getString("type_name");
            column.setTypeName(typeName);
            // The SQL type follows the type's own name (int4, varchar, ...); arrays keep their "[]".
            column.setType(adapter.getSqlType(typeName.endsWith("[]") ? typeName : rs.getString("typname")));
            column.setNullable(rs.getBoolean("nullable"));
            column.setValue(rs.getString("default_value"));
            column.setComment(rs.getString("comment"));
            // Marks a column that was taken from a parent table.
            column.setInherited(rs.getBoolean("inherited"));
            return column;
        });
    }

    /**
     * Constraints of the filter. Key and foreign-key constraints carry their column list as the
     * condition, a check its expression, an exclusion what follows EXCLUDE USING.
     */
    private static List<DbTable.Constraint> constraints(Connection conn, String filter, String schemaName, String name) {
        // The filter is SQL text placed into %s, and it must use exactly two placeholders, for the
        // schema and then the name. The placeholder may refer to the table or to the constraint
        // name.
        return query(conn, CONSTRAINTS_SQL.formatted(filter), List.of(schemaName, name), rs -> {
            DbTable.Constraint constraint = new DbTable.Constraint();
            constraint.setObjectId(rs.getInt("oid"));
            constraint.setSchemaName(rs.getString("nspname"));
            constraint.setTableName(rs.getString("relname"));
            constraint.setName(rs.getString("conname"));
            // The type stays as the single contype letter, and the switch below depends on that
            // letter.
            constraint.setType(rs.getString("contype"));
            constraint.setColumnNames(names(rs, "columns"));
            constraint.setCondition(switch (constraint.getType()) {
                case "c" -> rs.getString("check_expr");
                // For example, "EXCLUDE USING gist (c WITH &&)" becomes "gist (c WITH &&)". The
                // match ignores case.
                case "x" -> rs.getString("definition").replaceFirst("(?i)^EXCLUDE USING ", "");
                // Primary, unique and foreign keys carry their columns joined with ", ", for
                // example "id, name".
                default -> String.join(", ", constraint.getColumnNames());
            });
            constraint.setRefSchema(rs.getString("ref_schema"));
            constraint.setRefTable(rs.getString("ref_table"));
            constraint.setRefColumns(rs.getString("ref_columns"));
            // The index schema is set only when an index name exists, and it is then the
            // constraint's own schema.
            constraint.setIndexSchema(rs.getString("index_name") == null ? null : constraint.getSchemaName());
            constraint.setIndexName(rs.getString("index_name"));
            return constraint;
        });
    }

    private static List<DbTable.Index> indexes(Connection conn, String filter, String schemaName, String name) {
        // Like constraints, the filter takes two placeholders; it can select by table name or, as
        // getIndex does, by index name.
        return query(conn, INDEXES_SQL.formatted(filter), List.of(schemaName, name), rs -> {
            DbTable.Index index = new DbTable.Index();
            index.setObjectId(rs.getInt("oid"));
            index.setSchemaName(rs.getString("nspname"));
            index.setTableName(rs.getString("table_name"));
            index.setIndexName(rs.getString("index_name"));
            // The type holds the access method name, for example btree.
            index.setType(rs.getString("amname"));
            index.setUnique(rs.getBoolean("indisunique"));
            index.setPrimaryIndex(rs.getBoolean("indisprimary"));
            index.setConstraint(rs.getBoolean("is_constraint"));
            index.setColumnNames(names(rs, "columns"));
            return index;
        });
    }

    private static List<DbTrigger> triggers(Connection conn, String schemaName, String tableName) {
        return query(conn, TRIGGERS_SQL, List.of(schemaName, tableName), rs -> {
            DbTrigger trigger = new DbTrigger();
            trigger.setObjectId(rs.getInt("oid"));
            trigger.setSchemaName(schemaName);
            trigger.setTableName(tableName);
            trigger.setName(rs.getString("tgname"));
            // The object name repeats the trigger name, so a trigger can be handled as a DbObject.
            trigger.setObjectName(trigger.getName());
            trigger.setObjectType(ObjectType.TRIGGER);
            trigger.setStatus(rs.getBoolean("enabled"));
            trigger.setType(rs.getString("timing"));
            trigger.setEvent(rs.getString("event"));
            trigger.setComment(rs.getString("comment"));
            trigger.setDefinition(rs.getString("definition"));
            return trigger;
        });
    }

    /** The strategy of a partitioned table followed by its key columns. */
    private static String[] partitionKey(Connection conn, String schemaName, String tableName) {
        // Only the first row is used. The strategy is put in front, so index 0 is the strategy and
        // the rest are key columns in order.
        return query(conn, PARTITION_KEY_SQL, List.of(schemaName, tableName), rs -> {
            List<String> key = names(rs, "columns");
            key.addFirst(rs.getString("strategy"));
            return key.toArray(String[]::new);
        }).getFirst();
    }

    /** A partition and the schema it lives in. */
    private record Child(DbTable.Partition partition, String schemaName) {
    }

    /** The partitions of a partitioned table; a partition that is partitioned again holds its own. */
    private static List<DbTable.Partition> partitions(Connection conn, String schemaName, String tableName, String[] key) {
        // The children are read in full before any nesting is resolved, so the nested queries do
        // not run inside the row mapper.
        List<Child> children = query(conn, PARTITIONS_SQL, List.of(schemaName, tableName), rs -> {
            DbTable.Partition partition = new DbTable.Partition();
            partition.setObjectId(rs.getInt("oid"));
            partition.setName(rs.getString("relname"));
            partition.setType(key[0]);
            partition.setPartitionColumns(Arrays.asList(key).subList(1, key.length));
            partition.setHighValue(rs.getString("bound"));
            partition.setRowCount(rs.getLong("row_count"));
            partition.setComposite(rs.getBoolean("composite"));
            return new Child(partition, rs.getString("nspname"));
        });
        for (Child child : children) {
            DbTable.Partition partition = child.partition();
            // A composite child gets its own key and recursive partitions, so the depth of the
            // tree follows the nesting in the database.
            if (partition.isComposite()) {
                String[] childKey = partitionKey(conn, child.schemaName(), partition.getName());
                partition.setChildPartitionType(childKey[0]);
                partition.setChildPartitionColumns(Arrays.asList(childKey).subList(1, childKey.length));
                partition.getSubPartitions().addAll(partitions(conn, child.schemaName(), partition.getName(), childKey));
            }
        }
        return children.stream().map(Child::partition).toList();
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        // Finds an index by its name within the schema. A missing index becomes IndexNotFound.
        Result<DbTable.Index> result = read(sessionId, conn -> first(indexes(conn, "n.nspname = ? AND ic.relname = ?", schemaName, indexName)));
        if (result.getCode() == 200 && result.getData() == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        return result;
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        // Constraint names are unique per table, not per schema. When several tables share a name,
        // the first row in the query's order is returned.
        Result<DbTable.Constraint> result = read(sessionId,
                conn -> first(constraints(conn, "n.nspname = ? AND o.conname = ?", schemaName, constraintName)));
        if (result.getCode() == 200 && result.getData() == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        return result;
    }

    // ==================== DDL ====================

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        String schemaName = dbObject.getSchemaName();
        String name = dbObject.getObjectName();
        List<String> params = List.of(schemaName, name);
        // The schema prefix is added only when the option asks for it. Both parts are regularized.
        String qualified = option.isWithSchema() ? adapter.regularize(schemaName, true) + "." + adapter.regularize(name, true)
                : adapter.regularize(name, true);
        Result<String> result = read(sessionId, conn -> switch (dbObject.getObjectType()) {
            // If the name belongs to a view, tableOrView returns a DbView, the instanceof test
            // fails, and the null leads to NotFound.
            case TABLE -> tableOrView(conn, schemaName, name) instanceof DbTable table ? adapter.getTableDDL(table, option) : null;
            // A view is written as "create or replace view" and a materialized view as "create
            // materialized view", followed by the name, " as", a newline and the stored
            // definition.
            case VIEW, MATERIALIZED_VIEW -> first(query(conn, """
                    SELECT pg_get_viewdef(c.oid, TRUE) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                    WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('v', 'm')
                    """, params, rs -> (dbObject.getObjectType() == ObjectType.VIEW ? "create or replace view " : "create materialized view ")
                    + qualified + " as\n" + rs.getString(1)));
            // Every overload of the name is included, joined by ';' and a newline in oid order and
            // closed by a final ';'. With no match the aggregate still returns one row holding
            // NULL, which becomes NotFound.
            case FUNCTION, PROCEDURE -> first(query(conn, """
                    SELECT string_agg(pg_get_functiondef(p.oid), E';\\n' ORDER BY p.oid) || ';'
                    FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
                    WHERE n.nspname = ? AND p.proname = ? AND p.prokind IN ('f', 'p')
                    """, params, rs -> rs.getString(1)));
            // Triggers of the same name on several tables are returned one per line, ordered by
            // table name.
            case TRIGGER -> first(query(conn, """
                    SELECT string_agg(pg_get_triggerdef(t.oid, TRUE) || ';', E'\\n' ORDER BY c.relname)
                    FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace
                    WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal
                    """, params, rs -> rs.getString(1)));
            case INDEX -> first(query(conn, """
                    SELECT pg_get_indexdef(c.oid) || ';' FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
                    WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('i', 'I')
                    """, params, rs -> rs.getString(1)));
            // Built from pg_sequences, giving for example "create sequence s as bigint increment
            // by 1 minvalue 1 maxvalue ... start with 1 cache 1;". " cycle" is added only for a
            // cycling sequence.
            case SEQUENCE -> first(query(conn, """
                    SELECT ' as ' || data_type || ' increment by ' || increment_by || ' minvalue ' || min_value || ' maxvalue ' || max_value
                           || ' start with ' || start_value || ' cache ' || cache_size || CASE WHEN cycle THEN ' cycle' ELSE '' END
                    FROM pg_sequences WHERE schemaname = ? AND sequencename = ?
                    """, params, rs -> "create sequence " + qualified + rs.getString(1) + ";"));
            // The constraint's table comes from the join. The schema prefix follows the option, as
            // it does for qualified.
            case CONSTRAINT -> first(query(conn, """
                    SELECT c.relname, pg_get_constraintdef(o.oid) FROM pg_constraint o
                    JOIN pg_class c ON c.oid = o.conrelid JOIN pg_namespace n ON n.oid = o.connamespace
                    WHERE n.nspname = ? AND o.conname = ?
                    """, params, rs -> "alter table " + (option.isWithSchema() ? adapter.regularize(schemaName, true) + "." : "")
                    + adapter.regularize(rs.getString(1), true) + " add constraint " + adapter.regularize(name, true) + " " + rs.getString(2) + ";"));
            case TYPE -> first(query(conn, TYPE_SQL, params,
                    rs -> ("d".equals(rs.getString(1)) ? "create domain " : "create type ") + qualified + " " + rs.getString(2) + ";"));
            // The query only checks that the extension exists in the schema. The statement itself
            // is built from the two names.
            case EXTENSION -> first(query(conn, """
                    SELECT 1 FROM pg_extension e JOIN pg_namespace n ON n.oid = e.extnamespace WHERE n.nspname = ? AND e.extname = ?
                    """, params, rs -> "create extension if not exists " + adapter.regularize(name, true)
                    + " schema " + adapter.regularize(schemaName, true) + ";"));
            // Tablespaces have no schema, so only the name filters. Single quotes in the location
            // are doubled.
            case TABLESPACE -> first(query(conn, """
                    SELECT pg_get_userbyid(spcowner), pg_tablespace_location(oid) FROM pg_tablespace WHERE spcname = ?
                    """, List.of(name), rs -> "create tablespace " + adapter.regularize(name, true) + " owner " + rs.getString(1)
                    + " location '" + rs.getString(2).replace("'", "''") + "';"));
            // Any other kind throws. read catches the exception and turns it into a failed result
            // with its message.
            default -> throw new IllegalArgumentException(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(dbObject.getObjectType()));
        });
        // Every case that finds nothing gives null, which becomes one NotFound failure naming the
        // object.
        if (result.getCode() == 200 && result.getData() == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound") + ": " + name);
        }
        return result;
    }

    // ==================== Statements ====================

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql().trim();
        String executionId = sqlWrapper.getExecutionId();
        long start = System.currentTimeMillis();
        try {
            // The statement is not in a try-with-resources because a paged result must stay open.
            // Each branch below closes it when the result is done.
            PreparedStatement stmt = conn.prepareStatement(sql);
            for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, sqlWrapper.getInParams().get(i));
            }
            // With auto-commit off the driver fetches through a cursor, a page at a time.
            stmt.setFetchSize(PAGE_SIZE);
            // The statement is registered under the execution id for the whole run. finally
            // unregisters it on every exit.
            registerStatement(executionId, stmt);
            DbData dbData = new DbData();
            boolean isResultSet = stmt.execute();
            dbData.setResultSet(isResultSet);
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                // closeOnCompletion makes closing the result set close the statement as well,
                // including a result set closed later through closeResultSet.
                stmt.closeOnCompletion();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                // Metadata is 1-based, but the column index stored is 0-based.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(metaData.getColumnLabel(i));
                    column.setTypeName(metaData.getColumnTypeName(i));
                    column.setType(metaData.getColumnType(i));
                    column.setLength(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                    dbData.addColumn(column);
                }
                // A single-table select gets a row id over the table's key, so that its rows can be
                // edited with the adapter's insert, update and delete statements.
                Table table = sqlWrapper.getDefaultTable();
                if (sqlWrapper.isSimpleSelect() && table != null) {
                    DbData.Column rowIdColumn = getVirtualRowId(conn,
                            Objects.requireNonNullElse(table.getSchemaName(), adapter.getDefaultSchema()), table.getName());
                    // The row-id column is added only when hasAllRefColumns accepts the result.
                    // All columns then take its table name.
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        dbData.getColumns().forEach(column -> column.setTableName(rowIdColumn.getTableName()));
                        dbData.addColumn(rowIdColumn);
                    }
                }
                readPage(session, rs, dbData, executionId);
                // A paused page, or one holding exactly PAGE_SIZE rows, stays open under a new
                // rsId. For example, 50 rows keep an rsId even if no 51st row exists, while 49
                // rows close everything at once.
                if (dbData.isPause() || dbData.getRows().size() >= PAGE_SIZE) {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                } else {
                    rs.close();
                    stmt.close();
                    unregisterResultSet(executionId);
                }
            } else {
                dbData.setUpdateCount(stmt.getUpdateCount());
                stmt.close();
            }
            // Anything but a query may leave changes in the transaction.
            if (!sqlWrapper.isSelect()) {
                session.setDirty(true);
            }
            // An auto-commit request commits whatever is pending and leaves the session clean.
            if (sqlWrapper.isAutoCommit()) {
                conn.commit();
                session.setDirty(false);
            } else if (!session.isDirty() && dbData.getRsId() == null && session.getResultSetMap().isEmpty()) {
                // A query read to its end closes its read transaction, unless another query of the
                // session still pages: the commit would close its cursor.
                conn.commit();
            }
            // Reports whether changes still wait for commit after this statement.
            dbData.setUncommitted(session.isDirty());
            dbData.setDuration(System.currentTimeMillis() - start);
            if (sqlWrapper.isRemember()) {
                // History is saved only when the request asks for it, using the trimmed SQL and
                // the measured duration.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, start, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("SQL execution failed", e);
            // A failed statement aborts the transaction; it is rolled back so the session can go on.
            rollbackQuietly(sessionId, conn);
            // After the rollback nothing is pending, so the flag is cleared.
            session.setDirty(false);
            DbData dbData = new DbData();
            // The SQL state and error code are set only for an SQLException. An IOException
            // returns an empty DbData with its message.
            if (e instanceof SQLException sqlException) {
                dbData.setSqlState(sqlException.getSQLState());
                dbData.setErrorCode(sqlException.getErrorCode());
            }
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } finally {
            unregisterStatement(executionId);
        }
    }

    /** A null is sent untyped, so that the server takes the column's type (money takes no double). */
    @Override
    protected void processInParam(SqlWrapper sqlWrapper, int index, Connection conn, PreparedStatement ps, Object value)
            throws SQLException, IOException {
        if (value == null) {
            // JDBC parameters are 1-based, hence index + 1.
            ps.setNull(index + 1, Types.NULL);
        } else {
            super.processInParam(sqlWrapper, index, conn, ps, value);
        }
    }

    /** Reads up to a page of rows; a cancel stops before the next row and marks the page paused. */
    private void readPage(Session session, ResultSet rs, DbData dbData, String executionId) throws SQLException, IOException {
        // The cancel check runs before each row, so rows already read stay in the page.
        ResultSetMetaData metaData = rs.getMetaData();
        while (dbData.getRows().size() < PAGE_SIZE) {
            if (isCancelled(executionId)) {
                dbData.setPause(true);
                break;
            }
            if (!rs.next()) {
                break;
            }
            DbData.Row row = new DbData.Row();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // otherValue supplies the cell when processData calls back with a type name and
                // column index.
                processData(metaData, i, rs, session, row, (typeName, index) -> row.add(otherValue(rs, index)));
            }
            dbData.addRow(row);
        }
    }

    /** Arrays as lists; json, uuid, interval and the other PostgreSQL types as their text. */
    private Object otherValue(ResultSet rs, int index) {
        try {
            // Arrays go through toSerializableExportValue. Every other type is read as text, and
            // an SQLException is wrapped.
            return rs.getMetaData().getColumnType(index) == Types.ARRAY
                    ? toSerializableExportValue(rs.getArray(index)) : rs.getString(index);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String executionId = sqlWrapper.getExecutionId();
        long start = System.currentTimeMillis();
        // The row-edit statements end in RETURNING: read as generated keys, their rows leave the
        // driver's update counts in place (otherwise each counts 0).
        try (PreparedStatement stmt = conn.prepareStatement(sqlWrapper.getSql(), Statement.RETURN_GENERATED_KEYS)) {
            registerStatement(executionId, stmt);
            // Each parameter row is bound in order and added as one batch entry.
            for (List<Object> row : params) {
                for (int i = 0; i < row.size(); i++) {
                    processInParam(sqlWrapper, i, conn, stmt, row.get(i));
                }
                stmt.addBatch();
            }
            DbData dbData = new DbData();
            // The update count is the sum of the driver's counts for all entries.
            dbData.setUpdateCount(Arrays.stream(stmt.executeBatch()).sum());
            // The session is always marked dirty, and only an auto-commit request clears the flag.
            session.setDirty(true);
            if (sqlWrapper.isAutoCommit()) {
                conn.commit();
                session.setDirty(false);
            }
            dbData.setUncommitted(session.isDirty());
            dbData.setDuration(System.currentTimeMillis() - start);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sqlWrapper.getSql(), start, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Batch execution failed", e);
            // On failure the whole batch is rolled back and the flag is cleared.
            rollbackQuietly(sessionId, conn);
            session.setDirty(false);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            unregisterStatement(executionId);
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResultSet"));
        }
        // The original query's execution id is registered again, so a cancel can also stop this
        // page.
        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            dbData.setResultSet(true);
            readPage(session, rs, dbData, executionId);
            // The same rule as in execute: a full or paused page keeps the same rsId.
            if (dbData.isPause() || dbData.getRows().size() >= PAGE_SIZE) {
                dbData.setRsId(rsId);
            } else {
                // The owning statement is fetched before the result set is closed, so that it can
                // still be closed afterwards.
                Statement owner = rs.getStatement();
                session.removeResultSet(rsId).close();
                owner.close();
                unregisterResultSet(executionId);
                // Once nothing is pending and no result set pages, the read transaction is
                // committed.
                if (!session.isDirty() && session.getResultSetMap().isEmpty()) {
                    session.getConnection().commit();
                }
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        // An unknown session or rsId still answers OK. A failed close is only logged.
        if (session != null) {
            ResultSet rs = session.removeResultSet(rsId);
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("Failed to close the result set", e);
            }
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // bytea values longer than the preview were parked in the session when they were read.
        InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }
        try {
            // reset rewinds the stream to its mark, so a repeated request reads from the start
            // again. A stream that cannot reset gives the failure below.
            stream.reset();
            return ResultGenerator.genOkResult(stream);
        } catch (IOException e) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Each row of EXPLAIN is one line of the plan.
        try (PreparedStatement stmt = conn.prepareStatement("EXPLAIN " + sqlWrapper.getSql())) {
            for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                // Parameters are bound with setObject, not through processInParam, so a null is
                // not sent untyped here.
                stmt.setObject(i + 1, sqlWrapper.getInParams().get(i));
            }
            StringBuilder plan = new StringBuilder();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Each plan line is followed by a newline, so the text ends in one.
                    plan.append(rs.getString(1)).append('\n');
                }
            }
            ExplainData explainData = new ExplainData();
            explainData.setPlainText(plan.toString());
            return ResultGenerator.genOkResult(explainData);
        } catch (SQLException e) {
            log.error("Failed to explain SQL", e);
            // A failed EXPLAIN aborts the transaction, so it is rolled back and the result sets
            // are closed.
            rollbackQuietly(sessionId, conn);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }
}
