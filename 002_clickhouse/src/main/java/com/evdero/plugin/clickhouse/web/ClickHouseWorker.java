/*
 * Bridges the plugin's generic worker operations to a ClickHouse server over JDBC. It opens
 * connections through whichever java.sql.Driver the plugin's module layer or class loader
 * provides, and keeps each connection in a Session under a random id. Catalog requests are
 * answered by querying the system.databases, system.tables, system.columns and
 * system.data_skipping_indices tables. Most public operations first resolve a connection through
 * getConnection, which reopens a closed one from the session's stored DbCfg. execute returns at
 * most 50 rows and parks an unfinished result set in the session under an rsId, so loadMoreData
 * can page through it until it runs out or closeResultSet releases it. Statements and result sets
 * are registered under the caller's execution id, and every close path unregisters them again.
 */
package com.evdero.plugin.clickhouse.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * Worker for one ClickHouse plugin instance: it owns a single ClickHouseAdapter, passed to the
 * base class in the constructor, and serves any number of sessions held in the inherited
 * sessionMap.
 */
@Slf4j
public class ClickHouseWorker extends AbstractWorker {

    /**
     * Used by defaultPort when the configuration gives no port or port 0 and the protocol is not
     * https.
     */
    private static final int DEFAULT_HTTP_PORT = 8123;

    /**
     * Used by defaultPort when the configuration gives no port or port 0 and the protocol is
     * https, compared case-insensitively.
     */
    private static final int DEFAULT_HTTPS_PORT = 8443;

    /**
     * The adapter's root object types as enum names with underscores turned into spaces, so
     * MATERIALIZED_VIEW is held as "MATERIALIZED VIEW". getObjectsFast passes these names to
     * getObjectList, and normalizeObjectType there turns the spaces back into underscores before
     * binding.
     */
    private final List<String> rootTypes;

    public ClickHouseWorker(Memo memo) {
        super(memo, new ClickHouseAdapter());
        // Built once here from adapter.getRootTypes(), so it reflects the adapter as it was at
        // construction.
        this.rootTypes = Stream.of(adapter.getRootTypes())
                .map(Enum::name)
                .map(name -> name.replace("_", " "))
                .toList();
    }

    /**
     * Builds the driver properties and the JDBC URL from the same DbCfg, opens a connection and
     * registers it as a new Session under a fresh random id. That id is the result the caller uses
     * for every later call. A driver failure is logged and returned as a failed result carrying
     * the driver's message, not thrown.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = buildConnectionProperties(dbCfg);
        String jdbcUrl = buildJdbcUrl(dbCfg);
        try {
            Connection conn = connectWithDriver(jdbcUrl, props);
            // connectWithDriver throws when no driver accepts the URL, so this null check only
            // guards against a null return from it.
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // Autocommit is forced on because commit here is a no-op and rollback is reported as
            // unsupported, so every statement must take effect on its own.
            conn.setAutoCommit(true);
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to ClickHouse", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Drops the old session before anything else, so a failure while closing cannot leave it
     * reachable. Its tracked result sets are closed first and then its connection, with each
     * failure only logged. The method then delegates to connect, so the caller receives a
     * brand-new session id, and a failed connect leaves no session at all.
     */
    @Override
    public Result<String> reconnect(DbCfg dbCfg, String oldSessionId) {
        Session oldSession = sessionMap.remove(oldSessionId);
        if (oldSession != null) {
            oldSession.clearResult();
            Connection oldConnection = oldSession.getConnection();
            if (oldConnection != null) {
                oldSession.getResultSetMap().values().forEach(rs -> {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        log.error("Failed to close ClickHouse statement", e);
                    }
                });
                try {
                    oldConnection.close();
                } catch (SQLException e) {
                    log.error("Failed to close ClickHouse connection during reconnect", e);
                }
            }
        }
        return connect(dbCfg);
    }

    /**
     * The session is removed from the map before any checks. A missing connection or a failed
     * close is therefore still reported as a failure, but the session id is already unusable. The
     * last schema is remembered only when a name is given and the configuration has a non-blank
     * id, because memo keys it by that id.
     */
    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String lastSchema) {
        Session session = sessionMap.remove(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        session.clearResult();
        Connection connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }
        if (lastSchema != null) {
            DbCfg dbCfg = session.getDbCfg();
            if (dbCfg.getId() != null && !dbCfg.getId().isBlank()) {
                memo.saveLastSchema(dbCfg.getId(), lastSchema);
            }
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.error("Failed to close ClickHouse connection", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CloseConnectionFailed").formatted(e.getMessage()));
        }
        log.info("ClickHouse connection closed");
        return ResultGenerator.genOkResult();
    }

    /**
     * Runs the adapter's schema-switch statement on the session's own connection. The adapter's
     * default schema is updated only after that statement succeeds, so the two cannot drift apart
     * on failure. This method does not go through getConnection, so a closed connection is not
     * reopened here and the SQLException is reported instead.
     */
    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(adapter.getChangeSchemaSQL(schemaName));
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Resolves a live connection for the session. An open connection is returned as is. A closed
     * or missing one is replaced by a new connection built from the session's stored DbCfg and
     * attached to the session. Any SQLException, or a missing session, yields null, which callers
     * translate into SessionInvalid.
     */
    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection conn = session.getConnection();
        try {
            if (conn != null && !conn.isClosed()) {
                return conn;
            }
            // Connection lost or closed: open a new one with the stored configuration
            DbCfg dbCfg = session.getDbCfg();
            conn = connectWithDriver(buildJdbcUrl(dbCfg), buildConnectionProperties(dbCfg));
            if (conn == null) {
                return null;
            }
            // The replacement connection gets the same autocommit setting as connect applies, so
            // transactional behaviour does not change after a silent reconnect.
            conn.setAutoCommit(true);
            session.setConnection(conn);
            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to ClickHouse", e);
            return null;
        }
    }

    /**
     * Lists user databases as schemas, using the database name for both the schema id and the
     * schema name. A column that fails to map is logged and leaves that field null instead of
     * aborting the whole list. Errors that DbUtil raises as runtime exceptions become a failed
     * result.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = """
                SELECT name
                FROM system.databases
                WHERE name NOT IN ('system', 'INFORMATION_SCHEMA', 'information_schema', '_temporary_and_external_tables')
                ORDER BY name
                """;
        try {
            List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
                DBSchema schema = new DBSchema();
                try {
                    schema.setSchemaName(rs.getString("name"));
                    schema.setSchemaId(rs.getString("name"));
                } catch (SQLException e) {
                    log.error("Failed to map ClickHouse database", e);
                }
                return schema;
            });
            return ResultGenerator.genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get ClickHouse databases", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Lists tables, views and materialized views from system.tables. Each engine is collapsed into
     * one of the three type names by the same CASE expression that the optional type filter
     * repeats. Both filters are bound as parameters. objectTypes must not be null, because isEmpty
     * is called on it; an empty list means no type filter. For example, ["Materialized View"]
     * binds "MATERIALIZED_VIEW" and keeps only MaterializedView engines.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            StringBuilder sql = new StringBuilder("""
                    SELECT database AS schema_name,
                           name AS object_name,
                           CASE
                               WHEN engine = 'View' THEN 'VIEW'
                               WHEN engine = 'MaterializedView' THEN 'MATERIALIZED_VIEW'
                               ELSE 'TABLE'
                           END AS object_type,
                           comment
                    FROM system.tables
                    WHERE database NOT IN ('system', 'INFORMATION_SCHEMA', 'information_schema', '_temporary_and_external_tables')
                      AND NOT startsWith(name, '.inner_id.')
                    """);
            // Parameters are appended in the same order as the placeholders added to the SQL,
            // schema first and then types, so the two must stay in step.
            List<Object> params = new java.util.ArrayList<>();
            if (StringUtils.isNotBlank(schemaName)) {
                sql.append(" AND database = ?");
                params.add(normalizeIdentifier(schemaName));
            }
            if (!objectTypes.isEmpty()) {
                // Builds one placeholder per requested type, so three types produce "(?,?,?)".
                String placeholders = objectTypes.stream()
                        .map(type -> "?")
                        .collect(java.util.stream.Collectors.joining(",", "(", ")"));
                sql.append("""
                    AND CASE
                            WHEN engine = 'View' THEN 'VIEW'
                            WHEN engine = 'MaterializedView' THEN 'MATERIALIZED_VIEW'
                            ELSE 'TABLE'
                         END IN""").append(placeholders);
                params.addAll(objectTypes.stream().map(this::normalizeObjectType).toList());
            }
            sql.append(" ORDER BY object_type, object_name");
            List<DbObject> objectList = DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbObject dbObject = new DbObject();
                try {
                    dbObject.setSchemaName(rs.getString("schema_name"));
                    dbObject.setObjectName(rs.getString("object_name"));
                    // valueOf needs ObjectType to contain TABLE, VIEW and MATERIALIZED_VIEW. A
                    // mismatch throws IllegalArgumentException, which reaches the RuntimeException
                    // handler below and fails the whole listing.
                    dbObject.setObjectType(ObjectType.valueOf(rs.getString("object_type")));
                    dbObject.setComment(rs.getString("comment"));
                    // The id hashes type, schema and name, so it differs from the two-part hash
                    // used for the same object by getTables and getTableAndView.
                    dbObject.setObjectId(Objects.hash(dbObject.getObjectType(), dbObject.getSchemaName(), dbObject.getObjectName()));
                } catch (SQLException e) {
                    log.error("Failed to map ClickHouse object", e);
                }
                return dbObject;
            });
            return ResultGenerator.genOkResult(objectList);
        } catch (RuntimeException e) {
            log.error("Failed to get ClickHouse object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Reuses getObjectList with the adapter's exportable types as plain enum names, which
     * normalizeObjectType leaves unchanged apart from trimming and upper-casing.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        List<String> objectTypes = ((ClickHouseAdapter) adapter).exportableType().stream().map(Enum::name).toList();
        return getObjectList(sessionId, schemaName, objectTypes);
    }

    /**
     * Lists only objects whose engine is not a view or a materialized view, optionally limited to
     * one schema. Unlike getObjectList, it does not exclude the system databases or the .inner_id.
     * tables.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        StringBuilder sql = new StringBuilder("""
                SELECT database, name, comment, engine, total_rows
                FROM system.tables
                WHERE engine NOT IN ('View', 'MaterializedView')
                """);
        List<Object> params = new java.util.ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND database = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append(" ORDER BY name");
        try {
            List<DbTable> tables = DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbTable table = new DbTable();
                try {
                    table.setSchemaName(rs.getString("database"));
                    table.setName(rs.getString("name"));
                    table.setObjectId(Objects.hash(table.getSchemaName(), table.getName()));
                    table.setComment(rs.getString("comment"));
                    // The engine name is stored in the tablespace field; getTableAndView does the
                    // same for single tables.
                    table.setTablespace(rs.getString("engine"));
                    // getLong returns 0 when total_rows is NULL, so engines that do not track row
                    // counts show 0 here.
                    table.setRowCount(rs.getLong("total_rows"));
                } catch (SQLException e) {
                    log.error("Failed to map ClickHouse table", e);
                }
                return table;
            });
            return ResultGenerator.genOkResult(tables);
        } catch (RuntimeException e) {
            log.error("Failed to get ClickHouse tables", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Looks up one object by its unquoted schema and name. It reads the columns for every kind of
     * object, then decides between a view and a table from the engine. Views carry their
     * create_table_query as the definition. Tables instead get a row count when one is present,
     * plus their data-skipping indices. A missing row becomes TableOrViewNotFound with the
     * caller's original, unnormalized name.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String normalizedSchema = normalizeIdentifier(schemaName);
        String normalizedObject = normalizeIdentifier(objectName);
        String sql = """
                SELECT database, name, engine, comment, total_rows, create_table_query
                FROM system.tables
                WHERE database = ? AND name = ?
                """;
        try {
            // The row is copied into a map so that the result set can be released before the
            // columns and indices are queried on the same connection.
            Map<String, Object> tableRow = DbUtil.queryForObject(conn, sql, List.of(normalizedSchema, normalizedObject), rs -> {
                Map<String, Object> row = new LinkedHashMap<>();
                try {
                    row.put("database", rs.getString("database"));
                    row.put("name", rs.getString("name"));
                    row.put("engine", rs.getString("engine"));
                    row.put("comment", rs.getString("comment"));
                    row.put("total_rows", rs.getObject("total_rows"));
                    row.put("create_table_query", rs.getString("create_table_query"));
                } catch (SQLException e) {
                    log.error("Failed to map ClickHouse object row", e);
                }
                return row;
            });
            // A null result is treated as no matching row in system.tables.
            if (tableRow == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName));
            }
            List<DbColumn> columns = getColumns(normalizedSchema, normalizedObject, conn);
            String engine = Objects.toString(tableRow.get("engine"), "");
            // Both engine names are compared case-insensitively. A MaterializedView is returned as
            // a DbView, so it never receives a row count or indices.
            if ("View".equalsIgnoreCase(engine) || "MaterializedView".equalsIgnoreCase(engine)) {
                DbView view = new DbView();
                view.setSchemaName(normalizedSchema);
                view.setName(normalizedObject);
                view.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
                view.setComment((String) tableRow.get("comment"));
                view.setDefinition((String) tableRow.get("create_table_query"));
                view.getColumns().addAll(columns);
                return ResultGenerator.genOkResult(view);
            }
            DbTable table = new DbTable();
            table.setSchemaName(normalizedSchema);
            table.setName(normalizedObject);
            table.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
            table.setComment((String) tableRow.get("comment"));
            table.setTablespace(engine);
            Object totalRows = tableRow.get("total_rows");
            // total_rows may come back null or as any Number subtype. In the null case the row
            // count is simply left unset, unlike getTables, which reports 0.
            if (totalRows instanceof Number number) {
                table.setRowCount(number.longValue());
            }
            table.getColumns().addAll(columns);
            table.getIndices().addAll(getIndices(normalizedSchema, normalizedObject, conn));
            return ResultGenerator.genOkResult(table);
        } catch (RuntimeException e) {
            log.error("Failed to get ClickHouse table/view", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Loads every data-skipping index in the schema (a null table name drops the table filter) and
     * returns the first one whose name matches after unquoting. The list comes sorted by index
     * name, and that sort keeps the SQL's table order, so when two tables share an index name, the
     * one whose table name sorts first wins. No match yields NotFound.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        return getIndices(normalizeIdentifier(schemaName), null, conn).stream()
                .filter(index -> Objects.equals(index.getIndexName(), normalizeIdentifier(indexName)))
                .findFirst()
                .map(ResultGenerator::genOkResult)
                .orElseGet(() -> ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound")));
    }

    /**
     * Always fails with NotImplemented; no constraint lookup is attempted.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    /**
     * Returns ClickHouse's stored create_table_query as the DDL and ignores the option argument. A
     * missing object and an empty query text both yield the same UnsupportedObjectType failure,
     * because the mapper result is null or blank in either case.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = """
                SELECT create_table_query
                FROM system.tables
                WHERE database = ? AND name = ?
                """;
        try {
            String definition = DbUtil.queryForObject(conn, sql, List.of(normalizeIdentifier(dbObject.getSchemaName()), normalizeIdentifier(dbObject.getObjectName())), rs -> {
                try {
                    return rs.getString("create_table_query");
                } catch (SQLException e) {
                    log.error("Failed to read ClickHouse DDL", e);
                    return null;
                }
            });
            if (StringUtils.isBlank(definition)) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(dbObject.getObjectName()));
            }
            return ResultGenerator.genOkResult(definition);
        } catch (RuntimeException e) {
            log.error("Failed to load ClickHouse DDL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Runs one statement and returns either its update count or its first page of rows. If rows
     * remain, the result set, and with it the statement, stays open and is stored in the session
     * under the returned rsId. Otherwise both are closed before returning. SQL errors return the
     * SQL state and error code alongside the message.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Trailing semicolons are stripped and the cleaned text is written back into the wrapper,
        // so the history entry and later users of the wrapper see exactly what was executed.
        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        String executionId = sqlWrapper.getExecutionId();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            // The timer starts after the prepare step. The reported duration therefore covers
            // parameter binding, execution and fetching the first page, but not preparation.
            long t1 = System.currentTimeMillis();
            List<Object> params = sqlWrapper.getInParams() == null ? List.of() : sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, params.get(i));
            }
            // The statement is registered under the execution id before it runs, so it is tracked
            // for the whole execution. Every later close path unregisters it.
            registerStatement(executionId, stmt);
            boolean isResultSet = stmt.execute();
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            Table defaultTable = sqlWrapper.getDefaultTable();
            // getUpdateCount returns -1 when the statement produced a result set or there are no
            // more results, so it is clamped to 0.
            dbData.setUpdateCount(Math.max(stmt.getUpdateCount(), 0));
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                populateColumns(dbData, metaData);

                // A virtual row-id column is added only for simple selects with a known default
                // table. It is appended only if every column it refers to is already in the
                // result, so rows can later be identified by those columns.
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    String tableName = normalizeIdentifier(defaultTable.getName());
                    String schemaName = defaultTable.getSchemaName() == null ? null : normalizeIdentifier(defaultTable.getSchemaName());
                    DbData.Column rowIdColumn = getVirtualRowId(conn, schemaName, tableName);
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        dbData.addColumn(rowIdColumn);
                    }
                }
                // Fetch the first page of at most 50 rows
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                    }
                    dbData.addRow(row);
                    // The size check runs after the row is added, so a full page holds exactly 50
                    // rows. Cancellation is checked after each row, and stopping for it sets the
                    // pause flag instead of failing.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        break;
                    }
                }

                try {
                    // isAfterLast is true only once next() has run past the end. If exactly 50
                    // rows remain, the loop stops on the row-count check first, an rsId is kept,
                    // and the next loadMoreData returns an empty page and then closes everything.
                    // An empty result is closed at once.
                    if (rs.isAfterLast() || dbData.getRows().isEmpty()) {
                        dbData.setRsId(null);
                        closeTrackedResultSet(rs, executionId);
                    } else {
                        // Keep the result set open for further paging; the statement must not be closed
                        String rsId = UUIDUtil.randomString();
                        // The session stores the execution id next to the result set, so
                        // loadMoreData and closeResultSet can unregister the right entries later.
                        session.addResultSet(rsId, rs, executionId);
                        dbData.setRsId(rsId);
                        // Clearing the local reference stops the finally block from closing the
                        // statement, which now belongs to the stored result set.
                        stmt = null;
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    dbData.setRsId(null);
                    closeTrackedResultSet(rs, executionId);
                }
            } else {
                // Statements without a result set are closed right away. Clearing the reference
                // keeps the finally block from closing it a second time.
                safeCloseStatement(stmt, executionId);
                stmt = null;
            }
            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            // Always false because autocommit is on, so nothing ever waits for a commit.
            dbData.setUncommitted(false);

            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("ClickHouse execution failed", e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            log.error("Failed to process ClickHouse data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            // Reached on success paths that did not hand the statement off, and on every
            // exception, so a failed statement is closed and unregistered.
            if (stmt != null) {
                safeCloseStatement(stmt, executionId);
            }
        }
    }

    /**
     * Binds each inner list positionally and adds it as one batch entry, then runs the whole batch
     * on one prepared statement. The sum of the per-entry counts is reported. A negative sum, for
     * example three entries each reporting -2 (JDBC's SUCCESS_NO_INFO) giving -6, is replaced by
     * the number of parameter rows, 3. An empty params list executes an empty batch and reports 0.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        String executionId = sqlWrapper.getExecutionId();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Registered under the execution id before binding. Both the success and the failure
            // path unregister it explicitly, while try-with-resources does the actual close.
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                }
                pstmt.addBatch();
            }
            int[] updateCounts = pstmt.executeBatch();
            int updateCount = IntStream.of(updateCounts).sum();
            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount < 0 ? params.size() : updateCount);
            dbData.setUncommitted(false);
            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);

            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("ClickHouse batch execution failed", e);
            DbData dbData = new DbData();
            if (e instanceof SQLException sqlException) {
                dbData.setSqlState(sqlException.getSQLState());
                dbData.setErrorCode(sqlException.getErrorCode());
            }
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    /**
     * Fetches the next page of up to 50 rows from a result set that execute parked in the session.
     * The result set is registered again under its stored execution id, so the cancellation check
     * below applies to this call too. Exhaustion, an unsupported isAfterLast, or any error removes
     * the result set from the session and closes it together with its statement.
     */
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
        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Fetch the next page of at most 50 rows
            while (rs.next()) {
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                }
                dbData.addRow(row);
                if (dbData.getRows().size() >= 50) {
                    break;
                }
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    break;
                }
            }

            // Unlike execute, an empty page does not end paging by itself; only isAfterLast, or an
            // exception from it, releases the result set.
            try {
                if (rs.isAfterLast()) {
                    dbData.setRsId(null);
                    session.removeResultSet(rsId);
                    closeTrackedResultSet(rs, executionId);
                } else {
                    dbData.setRsId(rsId);
                }
            } catch (SQLFeatureNotSupportedException e) {
                dbData.setRsId(null);
                session.removeResultSet(rsId);
                closeTrackedResultSet(rs, executionId);
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more ClickHouse data", e);
            session.removeResultSet(rsId);
            closeTrackedResultSet(rs, executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process ClickHouse rows", e);
            session.removeResultSet(rsId);
            closeTrackedResultSet(rs, executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Succeeds without doing anything, since every statement is already committed by autocommit.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        return ResultGenerator.genOkResult();
    }

    /**
     * Always fails: with autocommit on there is nothing pending to undo.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Searchable requests use the inherited cacheTypes list; others use the space-separated root
     * type names. Both go through getObjectList's type filter.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        return getObjectList(sessionId, schemaName, searchable ? cacheTypes : rootTypes);
    }

    /**
     * Reads the columns straight from system.columns after unquoting both names. An unknown table
     * yields an empty list, not a failure.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            return ResultGenerator.genOkResult(getColumns(normalizeIdentifier(schemaName), normalizeIdentifier(tableName), conn));
        } catch (RuntimeException e) {
            log.error("Failed to get fast ClickHouse columns", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Releasing an rsId that is unknown or already released succeeds, so the call can be repeated
     * safely. The execution id is read before the entry is removed from the session.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String executionId = session.getExecutionId(rsId);
        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }
        closeTrackedResultSet(rs, executionId);
        return ResultGenerator.genOkResult();
    }

    /**
     * Prefixes the cleaned SQL with EXPLAIN and binds parameters with plain setObject rather than
     * processInParam. The plan rows are then turned into text by the inherited
     * buildExplainPlainText. The statement is not registered under an execution id, and both it
     * and its result set are closed by try-with-resources.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ExplainData explainData = new ExplainData();
        String sql = normalizeSql(sqlWrapper.getSql());
        try (PreparedStatement ps = conn.prepareStatement("EXPLAIN " + sql)) {
            List<Object> params = sqlWrapper.getInParams() == null ? List.of() : sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                explainData.setPlainText(buildExplainPlainText(rs));
                return ResultGenerator.genOkResult(explainData);
            }
        } catch (SQLException e) {
            log.error("Failed to explain ClickHouse SQL", e);
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), explainData);
        }
    }

    /**
     * The user is set only when non-blank, but a password is passed whenever it is non-null, even
     * when empty. Options from every group are merged into one flat set, so the same key in a
     * later group overwrites an earlier one. Null and blank values are skipped.
     */
    private Properties buildConnectionProperties(DbCfg dbCfg) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        if (dbCfg.getDbOpt() != null) {
            // "protocol" is part of the JDBC URL, not a driver property
            dbCfg.getDbOpt().values().forEach(optionGroup -> optionGroup.forEach((key, value) -> {
                if (value != null && !value.toString().isBlank() && !"protocol".equals(key)) {
                    props.setProperty(key, value.toString());
                }
            }));
        }
        return props;
    }

    private String buildJdbcUrl(DbCfg dbCfg) {
        String host = StringUtils.isNotBlank(dbCfg.getDbHost()) ? dbCfg.getDbHost() : "localhost";
        String protocol = getProtocol(dbCfg);
        int port = dbCfg.getDbPort() == null || dbCfg.getDbPort() == 0 ? defaultPort(protocol) : dbCfg.getDbPort();
        String databaseName = dbCfg.getDbSid() == null ? "" : dbCfg.getDbSid();
        // Only one leading slash is removed, so "//db" becomes "/db".
        if (databaseName.startsWith("/")) {
            databaseName = databaseName.substring(1);
        }
        return "jdbc:clickhouse:" + protocol + "://" + host + ":" + port + "/" + databaseName;
    }

    /**
     * A driver found in the module layer that throws, while no driver there connects, propagates
     * that exception out of tryDriversFromLoader. In that case the class-loader fallback is never
     * tried.
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        // Prefer drivers from the plugin's module layer, then fall back to its class loader
        ModuleLayer layer = getClass().getModule().getLayer();
        if (layer != null) {
            Connection conn = tryDriversFromLoader(ServiceLoader.load(layer, java.sql.Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }
        Connection conn = tryDriversFromLoader(ServiceLoader.load(java.sql.Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }
        throw new SQLException("No suitable ClickHouse driver found for " + url);
    }

    /**
     * Asks each discovered driver in turn. A driver returns null for URLs it does not handle, so a
     * null simply moves on to the next driver. A connection wins immediately. If none connects,
     * the last SQLException seen is rethrown; if every driver merely declined, the result is null.
     */
    private Connection tryDriversFromLoader(ServiceLoader<java.sql.Driver> serviceLoader, String url, Properties props) throws SQLException {
        SQLException lastException = null;
        for (java.sql.Driver driver : serviceLoader) {
            try {
                Connection conn = driver.connect(url, props);
                if (conn != null) {
                    return conn;
                }
            } catch (SQLException e) {
                lastException = e;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return null;
    }

    /**
     * Trims the identifier and strips one pair of matching double quotes or backticks, so "
     * `events` " becomes events. A lone quote character is returned unchanged because its length
     * is 1, and mixed quotes such as "name` are left as they are. Null passes through as null.
     */
    private String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        String normalized = identifier.trim();
        if ((normalized.startsWith("\"") && normalized.endsWith("\"")) || (normalized.startsWith("`") && normalized.endsWith("`"))) {
            return normalized.length() > 1 ? normalized.substring(1, normalized.length() - 1) : normalized;
        }
        return normalized;
    }

    /**
     * Maps system.columns rows in ordinal order. The column's objectId is its position, and its
     * value holds the default expression. Nullability is read from the type text alone, so
     * "Nullable(String)" counts as nullable and "String" does not. The schema and table names are
     * copied from the arguments rather than read from the row.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT name, type, position, default_expression, comment
                FROM system.columns
                WHERE database = ? AND table = ?
                ORDER BY position
                """;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbColumn column = new DbColumn();
            try {
                String typeName = rs.getString("type");
                column.setSchemaName(schemaName);
                column.setTableName(tableName);
                column.setName(rs.getString("name"));
                column.setObjectId(rs.getInt("position"));
                column.setTypeName(typeName);
                column.setType(adapter.getSqlType(typeName));
                column.setNullable(typeName != null && typeName.startsWith("Nullable("));
                column.setValue(rs.getString("default_expression"));
                column.setComment(rs.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to map ClickHouse column", e);
            }
            return column;
        });
    }

    /**
     * Loads the data-skipping indices of a schema, or of one table when tableName is non-blank.
     * Each type is combined with its granularity, for example minmax with granularity 4 becomes
     * "minmax GRANULARITY 4". Rows without a name are dropped, and the rest are sorted by index
     * name. That sort keeps the SQL's per-table order among equal names.
     */
    private List<DbTable.Index> getIndices(String schemaName, String tableName, Connection conn) {
        StringBuilder sql = new StringBuilder("""
                SELECT database, table, name, expr, type, granularity
                FROM system.data_skipping_indices
                WHERE database = ?
                """);
        List<Object> params = new java.util.ArrayList<>(List.of(schemaName));
        if (StringUtils.isNotBlank(tableName)) {
            sql.append(" AND table = ?");
            params.add(tableName);
        }
        sql.append("\nORDER BY table, name");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbTable.Index index = new DbTable.Index();
            try {
                index.setSchemaName(rs.getString("database"));
                index.setTableName(rs.getString("table"));
                index.setIndexName(rs.getString("name"));
                index.setObjectId(Objects.hash(index.getSchemaName(), index.getTableName(), index.getIndexName()));
                String typeName = rs.getString("type");
                int granularity = rs.getInt("granularity");
                // wasNull must come right after getInt, because getInt returns 0 for NULL, and a
                // NULL granularity leaves just the bare type.
                if (rs.wasNull()) {
                    index.setType(typeName);
                } else {
                    index.setType(typeName + " GRANULARITY " + granularity);
                }
                index.setColumnNames(parseIndexExpression(rs.getString("expr")));
            } catch (SQLException e) {
                log.error("Failed to map ClickHouse index", e);
            }
            return index;
        }).stream()
                .filter(index -> index.getIndexName() != null)
                .sorted(Comparator.comparing(DbTable.Index::getIndexName))
                .toList();
    }

    /**
     * Arrays, structs and JAVA_OBJECT columns skip the base handling altogether. Every other type
     * goes to the base implementation, which receives the caller's consumer as its fallback; in
     * this class that consumer is processSelfData.
     */
    @Override
    protected void processData(ResultSetMetaData metaData, int i, ResultSet rs, Session session, DbData.Row row,
                               BiConsumer<String, Integer> consumer) throws SQLException, IOException {
        int columnType = metaData.getColumnType(i);
        // Arrays, Java objects and structs are read directly as serializable values
        if (columnType == Types.JAVA_OBJECT || columnType == Types.STRUCT || columnType == Types.ARRAY) {
            processSelfData(i, rs, row);
        } else {
            super.processData(metaData, i, rs, session, row, consumer);
        }
    }

    /**
     * Appends exactly one value per call, null on a read error, so each row stays aligned with its
     * columns even when a single cell fails.
     */
    private void processSelfData(Integer index, ResultSet rs, DbData.Row row) {
        try {
            Object value = rs.getObject(index);
            if (value instanceof java.sql.Array || value instanceof Struct || (value != null && value.getClass().isArray())) {
                row.add(toSerializableExportValue(value));
            } else {
                row.add(toSerializableExportValue(value));
            }
        } catch (SQLException e) {
            log.error("Failed to read ClickHouse value", e);
            row.add(null);
        }
    }

    /**
     * Always fails with NotImplemented; no blob streaming is offered.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    /**
     * Only the "Connection" option group can set the protocol. A missing map, a missing group, or
     * a null or blank value all fall back to http. buildConnectionProperties drops the protocol
     * key from every group, so it reaches the driver only through the URL.
     */
    private String getProtocol(DbCfg dbCfg) {
        if (dbCfg.getDbOpt() == null) {
            return "http";
        }
        Map<String, Object> connectionOptions = dbCfg.getDbOpt().get("Connection");
        if (connectionOptions == null) {
            return "http";
        }
        Object protocol = connectionOptions.get("protocol");
        return protocol == null || protocol.toString().isBlank() ? "http" : protocol.toString();
    }

    /**
     * Only "https", in any letter case, selects 8443; any other protocol string falls back to
     * 8123.
     */
    private int defaultPort(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
    }

    /**
     * Turns display names into ObjectType names, so " materialized view" becomes
     * "MATERIALIZED_VIEW".
     */
    private String normalizeObjectType(String objectType) {
        return objectType == null ? null : objectType.trim().replace(' ', '_').toUpperCase();
    }

    /**
     * Turns an index expression into a list of column names. One pair of enclosing parentheses is
     * removed and the rest is split on commas, trimming parts and dropping blanks. So "(a, b)"
     * gives [a, b], "a" gives [a], and "()" or a blank string gives an empty list.
     */
    private List<String> parseIndexExpression(String expression) {
        if (expression == null || expression.isBlank()) {
            return List.of();
        }
        String normalized = expression.trim();
        if (normalized.startsWith("(") && normalized.endsWith(")")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        if (normalized.isBlank()) {
            return List.of();
        }
        if (!normalized.contains(",")) {
            return List.of(normalized);
        }
        return Stream.of(normalized.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
    }

    /**
     * The JDBC 1-based position i is stored as the zero-based index i - 1. Precision is used as
     * the column length.
     */
    private void populateColumns(DbData dbData, ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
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
    }

    /**
     * Null becomes an empty string, and trailing semicolons are removed one by one with trimming
     * in between, so "SELECT 1 ; ;" becomes "SELECT 1".
     */
    private String normalizeSql(String sql) {
        String normalized = sql == null ? "" : sql.trim();
        while (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * The statement is fetched before the result set is closed, because JDBC's getStatement may
     * throw on a closed result set. The result-set entry is unregistered even if closing fails.
     * The statement is then closed and unregistered; when it could not be resolved, its
     * registration is still removed.
     */
    private void closeTrackedResultSet(ResultSet rs, String executionId) {
        Statement statement = null;
        try {
            statement = rs.getStatement();
        } catch (SQLException e) {
            log.debug("Failed to resolve ClickHouse statement from result set", e);
        }
        try {
            rs.close();
        } catch (SQLException e) {
            log.error("Failed to close ClickHouse result set", e);
        } finally {
            unregisterResultSet(executionId);
        }
        if (statement != null) {
            safeCloseStatement(statement, executionId);
        } else {
            unregisterStatement(executionId);
        }
    }

    /**
     * Unregistering happens in finally, so a statement that fails to close still stops being
     * tracked under its execution id.
     */
    private void safeCloseStatement(Statement statement, String executionId) {
        try {
            statement.close();
        } catch (SQLException e) {
            log.error("Failed to close ClickHouse statement", e);
        } finally {
            unregisterStatement(executionId);
        }
    }
}
