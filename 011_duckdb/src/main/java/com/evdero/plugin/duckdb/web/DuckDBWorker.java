/*
 * Serves the DuckDB backend: it opens JDBC connections into sessions keyed by random ids, lists
 * catalog objects, rebuilds CREATE statements from DuckDB's catalog functions, and runs user SQL
 * in pages of 50 rows. connect and getConnection build driver properties the same way and open
 * connections through connectWithDriver, which asks ServiceLoader drivers directly. In-memory
 * sessions after the first get a duplicate of the static sharedConn, which disconnect clears when
 * its own session closes. Connections run with auto-commit off, and a session's dirty flag, set by
 * changing statements, decides whether reading a result to its end commits; unfinished result sets
 * are parked in the session for loadMoreData.
 */
package com.evdero.plugin.duckdb.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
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
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.plugin.duckdb.utils.DuckUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * Worker for DuckDB on top of AbstractWorker with a DuckDBAdapter; the inherited sessionMap,
 * adapter and memo hold the open sessions, the dialect helpers and the query history used below.
 */
@Slf4j
public class DuckDBWorker extends AbstractWorker {
    /**
     * Names of the adapter's root object types with underscores turned into spaces, so a constant
     * FOO_BAR becomes "FOO BAR"; getObjectsFast passes this list as the object_type filter of
     * getObjectList.
     */
    private final List<String> rootTypes = Stream.of(adapter.getRootTypes())
            .map(Enum::name)
            .map(name -> name.replace("_", " "))
            .toList();

    /**
     * 内存模式共享连接：同一进程内的 :memory: 库只关联一个后台库实例。
     */
    private static Connection sharedConn;

    /**
     * Binds the worker to the given memo and a new DuckDBAdapter, which supplies name quoting, SQL
     * type mapping, root types, the default schema and table DDL for the methods below.
     */
    public DuckDBWorker(Memo memo) {
        super(memo, new DuckDBAdapter());
    }

    /**
     * Opens a new session for dbCfg and returns its random session id. The connection runs with
     * auto-commit off, so statements stay in a transaction that commit, rollback or an auto-commit
     * execute ends. A driver failure comes back as a failed result carrying the driver's message.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbPwd())) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        // The options of duckdb.xml go to the driver as configuration settings.
        if (dbCfg.getDbOpt() != null) {
            // Every option group is flattened into one Properties object with values turned into
            // text; a key that appears in more than one group keeps the value of the group
            // iterated last.
            dbCfg.getDbOpt().values().forEach(map -> map.forEach((key, value) -> props.setProperty(key, String.valueOf(value))));
        }

        String dbHost = dbCfg.getDbHost();
        String jdbcUrl;
        // Only "mem:" in any case is treated as in-memory here; an empty host gives the same URL
        // by plain concatenation but does not go through the shared-connection branch below.
        if ("mem:".equalsIgnoreCase(dbHost)) {
            jdbcUrl = "jdbc:duckdb:";
        } else {
            jdbcUrl = "jdbc:duckdb:" + dbHost;
        }

        try {
            Connection conn;
            // In-memory sessions share one database: the first connect opens it and stores it in
            // sharedConn, and later ones obtain another connection to that same instance by
            // calling the driver's duplicate method.
            if ("mem:".equalsIgnoreCase(dbHost)) {
                if (sharedConn == null) {
                    conn = connectWithDriver(jdbcUrl, props);
                    sharedConn = conn;

                } else {
                    try {
                        var clazz = sharedConn.getClass();
                        // getDeclaredMethod looks only at the runtime class itself, so this relies
                        // on that class declaring duplicate; setAccessible allows the call even
                        // when the method is not public.
                        var method = clazz.getDeclaredMethod("duplicate");
                        method.setAccessible(true);
                        var c = method.invoke(sharedConn);
                        conn = (Connection) c;
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        log.error("Failed to duplicate DuckDB in-memory connection, falling back to shared connection", e);
                        // When duplication fails, conn stays null and connect returns the
                        // ConnectFailed message below instead of opening a session.
                        conn = null;
                    }
                }
            } else {
                conn = connectWithDriver(jdbcUrl, props);
            }
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }

            // Auto-commit is turned off on every session connection, which lets changes stay
            // uncommitted until an explicit commit, rollback or auto-commit execute.
            conn.setAutoCommit(false);

            // The session keeps dbCfg so that getConnection can reopen the same database if the
            // connection is later found closed.
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to DuckDB", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String lastSchema) {
        var conn = getConnection(sessionId);
        // The comparison must happen before super.disconnect, which may close and drop the
        // session; sharedConn is cleared only when the disconnect reports code 200.
        boolean isMain = conn == sharedConn;
        var result = super.disconnect(sessionId, rollback, lastSchema);
        if (result.getCode() == 200 && isMain) {
            sharedConn = null;
        }
        return result;
    }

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
            // Single quotes in the name are doubled so it fits the string literal, e.g. o'x
            // becomes 'o''x'; a null name becomes the text "null".
            stmt.execute("SET SCHEMA '" + String.valueOf(schemaName).replace("'", "''") + "'");
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the session's connection, reopening it from the stored DbCfg when it is null or
     * closed; an unknown session id or a failed reopen gives null, which callers report as
     * SessionInvalid. A reopened connection has auto-commit off, replaces the one stored in the
     * session, and is opened through connectWithDriver even for an in-memory config, not
     * duplicated from sharedConn.
     */
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }

        Connection conn = session.getConnection();
        try {
            // Checking isClosed here lets every caller that goes through getConnection get a
            // working connection without handling reconnection itself.
            if (conn == null || conn.isClosed()) {
                var dbCfg = session.getDbCfg();
                Properties props = new Properties();
                if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
                    props.setProperty("user", dbCfg.getDbUser());
                }
                if (StringUtils.isNotBlank(dbCfg.getDbPwd())) {
                    props.setProperty("password", dbCfg.getDbPwd());
                }
                if (dbCfg.getDbOpt() != null) {
                    dbCfg.getDbOpt().values().forEach(map -> map.forEach((key, value) -> props.setProperty(key, String.valueOf(value))));
                }
                String dbPath = dbCfg.getDbHost();
                String jdbcUrl;
                // Reconnecting reads the path from dbHost as connect does. A blank value or "mem:"
                // (any case) maps to the in-memory URL "jdbc:duckdb:". Anything else is appended
                // to the URL as a file path.
                if ("mem:".equalsIgnoreCase(dbPath) || StringUtils.isBlank(dbPath)) {
                    jdbcUrl = "jdbc:duckdb:";
                } else {
                    jdbcUrl = "jdbc:duckdb:" + dbPath;
                }
                conn = connectWithDriver(jdbcUrl, props);
                if (conn == null) {
                    return null;
                }
                conn.setAutoCommit(false);
                // The new connection is stored so later calls on this session reuse it instead of
                // reconnecting again.
                session.setConnection(conn);
            }
        } catch (SQLException e) {
            // Reconnect failures are only logged; the null return makes the caller fail with
            // SessionInvalid.
            log.error("Failed to reconnect to DuckDB", e);
            return null;
        }
        return conn;
    }

    /**
     * Finds a driver through ServiceLoader: first the Driver providers of this class's module
     * layer, when the class runs in a named layer, then those visible to its class loader. The
     * first connection a driver accepts is returned. A driver error during the layer search ends
     * the search at once without trying the class loader, and when no driver accepts the URL at
     * all a SQLException naming the URL is thrown.
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        ModuleLayer layer = getClass().getModule().getLayer();
        if (layer != null) {
            Connection conn = tryDriversFromLoader(ServiceLoader.load(layer, Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }
        Connection conn = tryDriversFromLoader(ServiceLoader.load(Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }
        throw new SQLException("No suitable DuckDB driver found for " + url);
    }

    /**
     * Asks each driver in turn; a null return means the driver does not take this URL, and the
     * next one is tried. A driver that throws is passed over too, but if no later driver connects,
     * the last such exception is rethrown. Example: driver A throws X, driver B returns null, so X
     * is thrown; with no failures and no takers the result is null.
     */
    private Connection tryDriversFromLoader(ServiceLoader<Driver> serviceLoader, String url, Properties props) throws SQLException {
        SQLException lastException = null;
        for (Driver driver : serviceLoader) {
            try {
                Connection conn = driver.connect(url, props);
                if (conn == null) {
                    continue;
                }
                return conn;
            } catch (SQLException e) {
                lastException = e;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return null;
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = """
                SELECT schema_name FROM information_schema.schemata where catalog_name not in ('system', 'temp')""";
        List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
            DBSchema schema = new DBSchema();
            try {
                schema.setSchemaName(rs.getString("schema_name"));
            } catch (SQLException e) {
                log.error("Failed to get schema", e);
            }
            return schema;
        });

        return ResultGenerator.genOkResult(schemaList);
    }

    @Override
    public Result<List<DbObject>> getObjectList(final String sessionId, final String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Two copies of the schema name are bound to the two "?" placeholders in the EXTENSION
        // and SECRET branches. Those rows get the requested schema as their schema_name,
        // so the outer schema filter keeps them. Any placeholder added inside the union must also
        // get a matching parameter at the right position here.
        List<Object> params = new ArrayList<>();
        params.add(schemaName);
        params.add(schemaName);

        // 合并所有DuckDB对象类型的查询结果
        String sql = """
                SELECT * FROM (
                    SELECT
                        table_name AS object_name,
                        table_schema AS schema_name,
                        'TABLE' AS object_type,
                        NULL AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM information_schema.tables
                    WHERE table_type = 'BASE TABLE'
                    UNION ALL
                    SELECT
                        table_name AS object_name,
                        table_schema AS schema_name,
                        'VIEW' AS object_type,
                        NULL AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM information_schema.views
                    WHERE table_catalog NOT IN ('system', 'temp')
                    UNION ALL
                    SELECT
                        function_name AS object_name,
                        schema_name,
                        'FUNCTION' AS object_type,
                        MIN(COALESCE(comment, function_type)) AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM duckdb_functions()
                    WHERE internal = FALSE
                    GROUP BY schema_name, function_name
                    UNION ALL
                    SELECT
                        sequence_name AS object_name,
                        schema_name,
                        'SEQUENCE' AS object_type,
                        comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM duckdb_sequences()
                    UNION ALL
                    SELECT
                        index_name AS object_name,
                        schema_name,
                        'INDEX' AS object_type,
                        NULL AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM duckdb_indexes()
                    UNION ALL
                    SELECT
                        extension_name AS object_name,
                        ? AS schema_name,
                        'EXTENSION' AS object_type,
                        description AS comment,
                        loaded,
                        installed
                    FROM duckdb_extensions()
                    WHERE extension_name != ''
                    UNION ALL
                    SELECT
                        type_name AS object_name,
                        schema_name,
                        'TYPE' AS object_type,
                        COALESCE(comment, logical_type) AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM duckdb_types()
                    WHERE internal = FALSE
                        AND type_oid IS NOT NULL
                    UNION ALL
                    SELECT
                        name AS object_name,
                        ? AS schema_name,
                        'SECRET' AS object_type,
                        CASE
                            WHEN provider IS NULL OR provider = '' THEN type
                            WHEN type IS NULL OR type = '' THEN provider
                            ELSE type || ' / ' || provider
                        END AS comment,
                        TRUE AS loaded,
                        TRUE AS installed
                    FROM duckdb_secrets()
                ) AS all_objects
                WHERE 1 = 1
                """;

        // Each appended fragment relies on the text before it for spacing: the text block ends
        // with a newline and the schema fragment ends with a space, while the type list ends with
        // ")" which needs no space before ORDER BY.
        if (StringUtils.isNotBlank(schemaName)) {
            sql += "    AND schema_name = ? ";
            params.add(schemaName);
        }
        if (!objectTypes.isEmpty()) {
            // One placeholder per requested type, e.g. ["TABLE", "VIEW"] gives "(?,?)"; the types
            // are bound after the schema parameter, in list order, matching the order of the
            // placeholders in the text.
            String typeFilter = objectTypes.stream().map(type -> "?").collect(Collectors.joining(",", "(", ")"));
            sql += "    AND object_type IN %s".formatted(typeFilter);
            params.addAll(objectTypes);
        }

        sql += "ORDER BY object_type, object_name";
        List<DbObject> allObjects = DbUtil.queryForList(conn, sql, params, rs -> {
            DbObject dbObject = new DbObject();
            try {
                dbObject.setObjectName(rs.getString("object_name"));
                dbObject.setSchemaName(rs.getString("schema_name"));
                // ObjectType.valueOf requires each object_type literal of the union to name an
                // enum constant; an unknown name throws IllegalArgumentException, which the
                // SQLException handler here does not catch.
                dbObject.setObjectType(ObjectType.valueOf(rs.getString("object_type")));
                // The id hashes type, schema and name, so the same object gets the same id on
                // every listing, and a table and a sequence of equal name get different ids.
                dbObject.setObjectId(Objects.hash(dbObject.getObjectType(), dbObject.getSchemaName(), dbObject.getObjectName()));
                dbObject.setComment(rs.getString("comment"));
                // Only extension rows carry real loaded and installed values; all other object
                // types report TRUE for both. installed is stored as the object's status.
                dbObject.setLoaded(rs.getBoolean("loaded"));
                dbObject.setStatus(rs.getBoolean("installed"));
            } catch (SQLException e) {
                log.error("Failed to get object data", e);
            }
            return dbObject;
        });
        return ResultGenerator.genOkResult(allObjects);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(final String sessionId, final String schemaName) {
        // Limits export to tables and views by passing that type filter to getObjectList.
        return getObjectList(sessionId, schemaName, List.of("TABLE", "VIEW"));
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = """
                SELECT table_name, table_schema
                FROM information_schema.tables
                WHERE table_schema = ? AND table_type = 'BASE TABLE'
                """;
        List<DbTable> tables = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("table_name"));
                table.setSchemaName(rs.getString("table_schema"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });
        return ResultGenerator.genOkResult(tables);
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // 获取列信息
        List<DbColumn> allColumns = getColumns(schemaName, objectName, conn);
        if (allColumns.isEmpty()) {
            // TableNotFound is a format string that receives the object name.
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }

        // 先查询表，查询视图
        String sql = """
                SELECT table_name, table_schema
                FROM information_schema.tables
                WHERE table_schema = ? AND table_name = ? AND table_type = 'BASE TABLE'
                """;
        List<DbTable> tableList = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("table_name"));
                table.setSchemaName(rs.getString("table_schema"));
                // Table and view ids hash only schema and name, unlike getObjectList, which also
                // hashes the object type, so the two methods give one object different ids.
                table.setObjectId(Objects.hash(schemaName, objectName));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });
        if (!tableList.isEmpty()) {
            // Schema and name match exactly, but tables of the same name in several attached
            // catalogs can give more than one row; only the first is used.
            DbTable dbTable = tableList.getFirst();
            dbTable.getColumns().addAll(allColumns);
            dbTable.getConstraints().addAll(getConstraints(schemaName, objectName, conn));
            dbTable.getIndices().addAll(getIndexes(schemaName, objectName, conn));
            return ResultGenerator.genOkResult(dbTable);
        }

        sql = """
                SELECT table_name, table_schema, view_definition
                FROM information_schema.views
                WHERE table_schema = ? AND table_name = ?
                """;
        List<DbView> viewList = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbView view = new DbView();
            try {
                view.setName(rs.getString("table_name"));
                view.setSchemaName(rs.getString("table_schema"));
                view.setObjectId(Objects.hash(schemaName, objectName));
                view.setDefinition(rs.getString("view_definition"));
            } catch (SQLException e) {
                log.error("Failed to get view", e);
            }
            return view;
        });
        if (!viewList.isEmpty()) {
            DbView dbView = viewList.getFirst();
            dbView.getColumns().addAll(allColumns);
            return ResultGenerator.genOkResult(dbView);
        }
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
    }

    /**
     * Reads the columns of one table or view in ordinal order; the ordinal position becomes the
     * column's objectId and every column gets the given schema and table names.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT column_name, data_type, character_maximum_length, numeric_precision,
                       numeric_scale, is_nullable, column_default, ordinal_position
                FROM information_schema.columns
                WHERE table_schema = ? AND table_name = ?
                ORDER BY ordinal_position
                """;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbColumn column = new DbColumn();
            try {
                column.setName(rs.getString("column_name"));
                column.setSchemaName(schemaName);
                column.setTableName(tableName);
                column.setObjectId(rs.getInt("ordinal_position"));
                String dataType = rs.getString("data_type");
                int precision = rs.getInt("numeric_precision");
                int scale = rs.getInt("numeric_scale");
                int maxLength = rs.getInt("character_maximum_length");
                // data_type is already the complete type, e.g. DECIMAL(10,2); numeric_precision
                // counts bits for integer and floating types, so nothing is appended.
                column.setTypeName(dataType);
                column.setType(adapter.getSqlType(dataType));
                // Length prefers character_maximum_length when it is positive and otherwise uses
                // numeric_precision; getInt returns 0 for SQL NULL, so DECIMAL(10,2) gets length
                // 10 with scale 2, and a type with neither value gets length 0.
                column.setLength(maxLength > 0 ? (long) maxLength : precision);
                column.setScale(scale);
                // Nullability is true only for the text YES in any case.
                column.setNullable("YES".equalsIgnoreCase(rs.getString("is_nullable")));
                column.setValue(rs.getString("column_default"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return column;
        });
    }

    /**
     * Key, unique, check and foreign-key constraints (NOT NULL is a column property). Their type
     * is the constraint map's value; key constraints carry their column list as the condition.
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT constraint_name, constraint_type, expression, constraint_column_names,
                       referenced_table, referenced_column_names
                FROM duckdb_constraints()
                WHERE schema_name = ? AND table_name = ? AND constraint_type <> 'NOT NULL'
                ORDER BY constraint_index
                """;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbTable.Constraint constraint = new DbTable.Constraint();
            try {
                constraint.setName(rs.getString("constraint_name"));
                constraint.setSchemaName(schemaName);
                constraint.setTableName(tableName);
                // Constraint ids hash schema, table and constraint name, so equally named
                // constraints on two tables get different ids.
                constraint.setObjectId(Objects.hash(schemaName, tableName, constraint.getName()));
                constraint.setType(rs.getString("constraint_type"));
                // The names are copied into an ArrayList because getArrayValues returns
                // unmodifiable lists.
                constraint.setColumnNames(new ArrayList<>(getArrayValues(rs.getArray("constraint_column_names"))));
                String expression = rs.getString("expression");
                // Check constraints keep their expression; key constraints, whose expression is
                // null, get their columns joined instead, e.g. [id, dept_id] gives "id, dept_id".
                constraint.setCondition(expression != null ? expression : String.join(", ", constraint.getColumnNames()));
                if (rs.getString("referenced_table") != null) {
                    // Only the referenced table name is read, so the referenced schema is taken to
                    // be the constraint's own schema; referenced columns are joined with ", " as
                    // above.
                    constraint.setRefSchema(schemaName);
                    constraint.setRefTable(rs.getString("referenced_table"));
                    constraint.setRefColumns(String.join(", ", getArrayValues(rs.getArray("referenced_column_names"))));
                }
            } catch (SQLException e) {
                log.error("Failed to get DuckDB constraint", e);
            }
            return constraint;
        });
    }

    /** Indexes created on the table; their columns are read from the index expressions. */
    private List<DbTable.Index> getIndexes(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT index_name, is_unique, is_primary, expressions
                FROM duckdb_indexes()
                WHERE schema_name = ? AND table_name = ?
                ORDER BY index_name
                """;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbTable.Index index = new DbTable.Index();
            try {
                index.setIndexName(rs.getString("index_name"));
                index.setSchemaName(schemaName);
                index.setTableName(tableName);
                // Index ids hash schema and index name only, so the table does not enter the id.
                index.setObjectId(Objects.hash(schemaName, index.getIndexName()));
                index.setUnique(rs.getBoolean("is_unique"));
                index.setPrimaryIndex(rs.getBoolean("is_primary"));
                // expressions reads like [dept_id, '"name"'].
                for (String expression : rs.getString("expressions").replaceAll("^\\[|]$", "").split(",\\s*")) {
                    // The outer brackets are cut from the whole string first; each item then loses
                    // one pair of enclosing single quotes and then one pair of double quotes, so
                    // '"name"' becomes name and dept_id stays as is. A comma inside an expression
                    // splits it into two entries.
                    index.getColumnNames().add(expression.replaceAll("^'|'$", "").replaceAll("^\"|\"$", ""));
                }
            } catch (SQLException e) {
                log.error("Failed to get DuckDB index", e);
            }
            return index;
        });
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    @Override
    public Result<DbType> getType(String sessionId, String schemaName, String typeName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = """
                SELECT schema_name, type_name, type_oid, logical_type, comment
                FROM duckdb_types()
                WHERE schema_name = ?
                    AND type_name = ?
                    AND internal = FALSE
                    AND type_oid IS NOT NULL
                """;
        DbType dbType = DbUtil.queryForObject(conn, sql, List.of(schemaName, typeName), rs -> {
            DbType type = new DbType();
            try {
                type.setSchemaName(rs.getString("schema_name"));
                type.setTypeName(rs.getString("type_name"));
                type.setObjectId(rs.getInt("type_oid"));
                type.setTypeCode(rs.getString("logical_type"));
                type.setComment(rs.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to get DuckDB type", e);
            }
            return type;
        });

        if (dbType == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TypeNotFound").formatted(typeName));
        }
        return ResultGenerator.genOkResult(dbType);
    }


    @Override
    public Result<String> loadDDL(final String sessionId, final DbObject dbObject, final ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        String qualifiedName = getQualifiedName(schemaName, objectName, option.isWithSchema());

        String ddl = switch (dbObject.getObjectType()) {
            case TABLE -> {
                // The table path reuses getTableAndView and the adapter's table DDL, so when the
                // name resolves to a view there the result is null.
                Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, objectName);
                if (result.getCode() == 200 && result.getData() instanceof DbTable) {
                    yield adapter.getTableDDL((DbTable) result.getData(), option);
                }
                yield null;
            }
            case VIEW -> {
                // Schema and name are inlined as literals with single quotes doubled, e.g. o'x
                // becomes 'o''x'; a null name becomes the text null.
                String sql = "SELECT view_definition FROM information_schema.views WHERE table_schema = '%s' AND table_name = '%s'"
                        .formatted(String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));
                String viewDef = DbUtil.queryForString(conn, sql);
                // DuckDB stores the whole CREATE VIEW statement, so only its query is kept; a
                // missing view gives a definition of the text "null".
                yield "CREATE VIEW " + qualifiedName + " AS\n" + String.valueOf(viewDef).replaceFirst("(?is)^CREATE\\s+VIEW\\s+.*?\\s+AS\\s+", "");
            }
            // Functions, sequences and types follow withSchema; index DDL is DuckDB's stored text
            // and secret DDL uses the bare secret name, so neither reads the option.
            case FUNCTION -> getFunctionDDL(conn, schemaName, objectName, option.isWithSchema());
            case SEQUENCE -> getSequenceDDL(conn, schemaName, objectName, option.isWithSchema());
            case INDEX -> getIndexDDL(conn, schemaName, objectName);
            case TYPE -> getTypeDDL(conn, schemaName, objectName, option.isWithSchema());
            case SECRET -> getSecretDDL(conn, objectName);
            default -> null;
        };

        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Passes each part separately through adapter.regularize with true and joins them with a dot;
     * the schema is left out when withSchema is false or the schema is blank.
     */
    private String getQualifiedName(String schemaName, String objectName, boolean withSchema) {
        String regularizedObjectName = adapter.regularize(objectName, true);
        if (withSchema && !StringUtils.isBlank(schemaName)) {
            return adapter.regularize(schemaName, true) + "." + regularizedObjectName;
        }
        return regularizedObjectName;
    }

    /**
     * Rebuilds CREATE FUNCTION for a user macro from duckdb_functions(), one overload per row in
     * oid order. All rows must share one function_type, so a name with rows of two types returns
     * null, as do a missing name and a query error. One overload follows the name directly, while
     * several go on indented lines separated by commas, e.g. f(a) AS a + 1 and f(a, b) AS a + b
     * give CREATE FUNCTION f then (a) AS a + 1, and (a, b) AS a + b; each on its own line.
     */
    private String getFunctionDDL(Connection conn, final String schemaName, final String functionName, boolean withSchema) {
        String sql = """
                SELECT function_type, parameters, parameter_types, macro_definition
                FROM duckdb_functions()
                WHERE schema_name = ?
                    AND function_name = ?
                    AND internal = FALSE
                ORDER BY function_oid
                """;
        List<String> overloads = new ArrayList<>();
        String functionType = null;

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, functionName);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String currentFunctionType = rs.getString("function_type");
                    if (functionType == null) {
                        functionType = currentFunctionType;
                    } else if (!Objects.equals(functionType, currentFunctionType)) {
                        return null;
                    }
                    overloads.add(buildMacroOverload(
                            currentFunctionType,
                            getArrayValues(rs.getArray("parameters")),
                            getArrayValues(rs.getArray("parameter_types")),
                            rs.getString("macro_definition")
                    ));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get DuckDB function DDL", e);
            return null;
        }

        if (overloads.isEmpty()) {
            return null;
        }

        StringBuilder ddl = new StringBuilder("CREATE FUNCTION ")
                .append(getQualifiedName(schemaName, functionName, withSchema));
        if (overloads.size() == 1) {
            ddl.append(overloads.getFirst());
        } else {
            ddl.append("\n    ").append(String.join(",\n    ", overloads));
        }
        ddl.append(";");
        return ddl.toString();
    }

    /**
     * Formats one overload as (parameters) AS body; only the function type table_macro, in any
     * case, puts TABLE before the body, e.g. parameter n with body SELECT n gives (n) AS TABLE
     * SELECT n.
     */
    private String buildMacroOverload(String functionType, List<String> parameterNames, List<String> parameterTypes, String macroDefinition) {
        StringBuilder overload = new StringBuilder("(");
        overload.append(formatFunctionParameters(parameterNames, parameterTypes));
        overload.append(") AS");
        if ("table_macro".equalsIgnoreCase(functionType)) {
            overload.append(" TABLE ");
        } else {
            overload.append(" ");
        }
        overload.append(macroDefinition);
        return overload.toString();
    }

    /**
     * Pairs names and types by position; a type is appended only when it is present, not blank and
     * not the text null in any case, so untyped parameters stay bare. Example: names [a, b] with
     * types [INTEGER, NULL] give "a INTEGER, b". Types beyond the last name are ignored, and no
     * names give an empty string.
     */
    private String formatFunctionParameters(List<String> parameterNames, List<String> parameterTypes) {
        if (parameterNames == null || parameterNames.isEmpty()) {
            return "";
        }

        StringBuilder params = new StringBuilder();
        for (int i = 0; i < parameterNames.size(); i++) {
            String parameterName = parameterNames.get(i);
            params.append(parameterName);
            if (parameterTypes != null && i < parameterTypes.size()) {
                String parameterType = parameterTypes.get(i);
                if (StringUtils.isNotBlank(parameterType) && !"null".equalsIgnoreCase(parameterType)) {
                    params.append(" ").append(parameterType);
                }
            }
            if (i < parameterNames.size() - 1) {
                params.append(", ");
            }
        }
        return params.toString();
    }

    /**
     * Turns a JDBC array into a list of strings, keeping null elements as null, and frees the
     * array in the finally block, also when getArray throws. A null array gives an empty list, and
     * a backing value that is not an Object[] becomes a one-element list of its toString. Both
     * kinds of result list are unmodifiable.
     */
    private List<String> getArrayValues(Array sqlArray) throws SQLException {
        if (sqlArray == null) {
            return List.of();
        }
        try {
            Object rawValues = sqlArray.getArray();
            if (rawValues instanceof Object[] objectArray) {
                return Arrays.stream(objectArray)
                        .map(value -> value == null ? null : value.toString())
                        .toList();
            }
            return List.of(rawValues.toString());
        } finally {
            sqlArray.free();
        }
    }

    /**
     * Rebuilds CREATE SEQUENCE from the first matching row of duckdb_sequences(), writing
     * increment, minimum, maximum and start explicitly and CYCLE only when set. Example: increment
     * 1, min 1, max 100, start 1 gives CREATE SEQUENCE s INCREMENT BY 1 MINVALUE 1 MAXVALUE 100
     * START 1;. A missing sequence or a query error returns null.
     */
    private String getSequenceDDL(Connection conn, final String schemaName, final String sequenceName, boolean withSchema) {
        String sql = """
                SELECT start_value, min_value, max_value, increment_by, cycle
                FROM duckdb_sequences()
                WHERE schema_name = ?
                    AND sequence_name = ?
                """;
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, sequenceName);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                StringBuilder ddl = new StringBuilder("CREATE SEQUENCE ")
                        .append(getQualifiedName(schemaName, sequenceName, withSchema))
                        .append(" INCREMENT BY ").append(rs.getLong("increment_by"))
                        .append(" MINVALUE ").append(rs.getLong("min_value"))
                        .append(" MAXVALUE ").append(rs.getLong("max_value"))
                        .append(" START ").append(rs.getLong("start_value"));
                if (rs.getBoolean("cycle")) {
                    ddl.append(" CYCLE");
                }
                ddl.append(";");
                return ddl.toString();
            }
        } catch (SQLException e) {
            log.error("Failed to get DuckDB sequence DDL", e);
            return null;
        }
    }

    /**
     * Returns the sql text DuckDB keeps for the index unchanged; the schema is only a filter and
     * the text is not requalified. A missing index or a query error gives null.
     */
    private String getIndexDDL(Connection conn, final String schemaName, final String indexName) {
        String sql = """
                SELECT sql
                FROM duckdb_indexes()
                WHERE schema_name = ?
                    AND index_name = ?
                """;
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, indexName);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("sql");
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get DuckDB index DDL", e);
        }
        return null;
    }

    /**
     * Recovers a type's definition by asking DuckDB for typeof of a NULL cast to the type, and
     * puts that text after AS. The cast always names the schema so the lookup finds the right
     * type, while the CREATE TYPE name follows withSchema. A blank answer gives null.
     */
    private String getTypeDDL(Connection conn, final String schemaName, final String typeName, boolean withSchema) {
        String typeExpression = "SELECT typeof(NULL::" + getQualifiedName(schemaName, typeName, true) + ")";
        String typeDefinition = DbUtil.queryForString(conn, typeExpression);
        if (StringUtils.isBlank(typeDefinition)) {
            return null;
        }
        return "CREATE TYPE " + getQualifiedName(schemaName, typeName, withSchema) + " AS " + typeDefinition + ";";
    }

    /**
     * Rebuilds CREATE SECRET, with PERSISTENT when the row says so, from the first row of
     * duckdb_secrets() with this name, parsing its secret_string into key/value pairs. TYPE and
     * PROVIDER come first, then the other keys in their order of appearance, upper-cased, skipping
     * blank values; name, scope and serializable are dropped. Example:
     * type=s3;provider=config;region=eu gives (TYPE s3, PROVIDER config, REGION 'eu'); after the
     * name.
     */
    private String getSecretDDL(Connection conn, final String secretName) {
        String sql = """
                SELECT persistent, secret_string
                FROM duckdb_secrets()
                WHERE name = ?
                """;
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, secretName);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                LinkedHashMap<String, String> secretParts = parseSecretString(rs.getString("secret_string"));
                String type = secretParts.remove("type");
                String provider = secretParts.remove("provider");
                secretParts.remove("name");
                secretParts.remove("scope");
                secretParts.remove("serializable");

                StringBuilder ddl = new StringBuilder("CREATE ");
                if (rs.getBoolean("persistent")) {
                    ddl.append("PERSISTENT ");
                }
                ddl.append("SECRET ").append(adapter.regularize(secretName, true)).append(" (");

                // hasOption tracks whether anything was written yet, so a comma is placed only
                // between options and never before the first, whichever options are present.
                boolean hasOption = false;
                if (StringUtils.isNotBlank(type)) {
                    ddl.append("TYPE ").append(formatSecretIdentifier(type));
                    hasOption = true;
                }
                if (StringUtils.isNotBlank(provider)) {
                    if (hasOption) {
                        ddl.append(", ");
                    }
                    ddl.append("PROVIDER ").append(formatSecretIdentifier(provider));
                    hasOption = true;
                }
                for (Map.Entry<String, String> entry : secretParts.entrySet()) {
                    if (StringUtils.isBlank(entry.getValue())) {
                        continue;
                    }
                    if (hasOption) {
                        ddl.append(", ");
                    }
                    ddl.append(entry.getKey().toUpperCase(Locale.ROOT))
                            .append(" ")
                            .append(formatSecretLiteral(entry.getValue()));
                    hasOption = true;
                }
                ddl.append(");");
                return ddl.toString();
            }
        } catch (SQLException e) {
            log.error("Failed to get DuckDB secret DDL", e);
            return null;
        }
    }

    /**
     * Splits the string on semicolons and each part at its first equals sign, trimming key and
     * value; parts without an equals sign are skipped. A repeated key keeps its last value but its
     * first position in the map. Example: "type=s3; region = eu;x" gives {type=s3, region=eu};
     * blank input gives an empty map.
     */
    private LinkedHashMap<String, String> parseSecretString(String secretString) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (StringUtils.isBlank(secretString)) {
            return values;
        }
        for (String part : secretString.split(";")) {
            int separator = part.indexOf('=');
            if (separator >= 0) {
                values.put(part.substring(0, separator).trim(), part.substring(separator + 1).trim());
            }
        }
        return values;
    }

    /**
     * Plain identifiers such as s3 or config stay bare; anything else, e.g. my-provider or 12abc,
     * is written by formatSecretLiteral, which may still leave a number bare.
     */
    private String formatSecretIdentifier(String value) {
        if (value.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return value;
        }
        return formatSecretLiteral(value);
    }

    /**
     * Integers and decimals such as -3 or 1.5, and true or false in any case, stay bare; every
     * other value is single-quoted with inner quotes doubled, e.g. it's becomes 'it''s'. Forms
     * such as 1e5 or .5 do not match the pattern and are quoted.
     */
    private String formatSecretLiteral(String value) {
        if (value.matches("-?\\d+(\\.\\d+)?") || "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }


    @Override
    public Result<DbData> execute(final String sessionId, final SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql().trim();
        log.info("Executing SQL: {}", sql);
        String executionId = sqlWrapper.getExecutionId();

        try {
            // The statement is not in try-with-resources because its result set may outlive this
            // call while parked for loadMoreData.
            PreparedStatement stmt = conn.prepareStatement(sql);
            // 参数绑定
            long t1 = System.currentTimeMillis();
            var params = sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, params.get(i));
            }

            // Registered under the execution id before it runs; each exit path below, success or
            // failure, calls unregisterStatement for that id.
            registerStatement(executionId, stmt);
            boolean isResultSet = stmt.execute();
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            // For a statement that returns rows the JDBC update count is -1.
            dbData.setUpdateCount(stmt.getUpdateCount());
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                // The statement closes with its result set, which may stay parked for loadMoreData.
                stmt.closeOnCompletion();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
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
                // A single-table select gets a row id over the table's key, so that its rows can be
                // edited with the adapter's insert, update and delete statements.
                Table defaultTable = sqlWrapper.getDefaultTable();
                // Only a simple select with a known table gets a row id; when the query names no
                // schema the adapter's default schema is used.
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    DbData.Column rowIdColumn = getVirtualRowId(conn, Objects.requireNonNullElse(defaultTable.getSchemaName(),
                            adapter.getDefaultSchema()), defaultTable.getName());
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        // The driver reports no table names; here every column is the table's.
                        dbData.getColumns().forEach(column -> column.setTableName(rowIdColumn.getTableName()));
                        dbData.addColumn(rowIdColumn);
                    }
                }

                // 处理结果集
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // Each column goes through processData; ARRAY and STRUCT columns, and any
                        // column the base class passes to the callback, are converted by
                        // processSelfData by column index.
                        processData(metaData, i, rs, session, row, (typeName, index) -> {
                            processSelfData(index, session, rs, row, metaData);
                        });
                    }
                    dbData.addRow(row);
                    // The page size is 50: the fiftieth row ends the loop before the cancel check,
                    // so a full page is never marked paused.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    // Cancellation is checked after each row. The page is marked paused, and the
                    // rows read so far are still returned.
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }
                try {
                    // Only a fully read result set is closed. If no changes are pending, the
                    // commit ends the read transaction; a dirty session keeps its transaction open
                    // for an explicit commit or rollback. The driver has no isAfterLast: the loop
                    // stops early only on a cancel or a full page.
                    if (!dbData.isPause() && dbData.getRows().size() < 50) {
                        // A page with fewer than 50 rows and no cancel means the result ended, so
                        // the result set and statement are closed and no rsId is returned.
                        rs.close();
                        stmt.close();
                        dbData.setRsId(null);
                        // isChange is tested as well because the dirty flag for this very
                        // statement is set only further down.
                        if (!session.isDirty() && !DuckUtil.isChange(sqlWrapper)) {
                            conn.commit();
                        }
                    } else {
                        // Reached with a full page or after a cancel; exactly 50 rows with nothing
                        // after still lands here, and the next loadMoreData then returns an empty
                        // page and closes it. The result set is parked under a new random id.
                        String rsId = UUIDUtil.randomString();
                        session.addResultSet(rsId, rs);
                        dbData.setRsId(rsId);
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    // When the driver reports one of these calls as unsupported, the result set is
                    // closed and no rsId is returned.
                    rs.close();
                    dbData.setRsId(null);
                }
            } else {
                // No result set: only the update count is returned and the statement is closed
                // now.
                stmt.close();
            }
            if (DuckUtil.isChange(sqlWrapper)) {
                // A changing statement marks the session dirty, which holds back the end-of-result
                // commits in execute and loadMoreData until commit or rollback clears the flag.
                session.setDirty(true);
            }
            dbData.setUncommitted(session.isDirty());

            if (sqlWrapper.isAutoCommit()) {
                // Auto-commit commits everything pending on the connection, including changes of
                // earlier statements, and resets the dirty flag.
                conn.commit();
                session.setDirty(false);
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            // 保存历史记录
            if (sqlWrapper.isRemember()) {
                // History records the trimmed SQL with its start time and duration under the
                // config's identifier.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            try {
                // The rollback lets the connection run the next statement; a failing rollback is
                // only logged and the original error is still returned.
                conn.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback DuckDB transaction", ex);
            }
            log.error("SQL execution failed", e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (Exception e) {
            // Other exceptions, such as an IOException from row processing, get the same rollback
            // but carry no SQLState or error code.
            try {
                conn.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback DuckDB transaction", ex);
            }
            log.error("SQL execution failed", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbData> executeBatch(final String sessionId, final SqlWrapper sqlWrapper, final List<List<Object>> params) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql();
        String executionId = sqlWrapper.getExecutionId();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                }
                pstmt.addBatch();
            }
            DbData dbData = new DbData();
            dbData.setUpdateCount(Arrays.stream(pstmt.executeBatch()).sum());
            // Same rule as execute: a changing statement marks the session dirty until a commit.
            if (DuckUtil.isChange(sqlWrapper)) {
                session.setDirty(true);
            }
            dbData.setUncommitted(session.isDirty());
            if (sqlWrapper.isAutoCommit()) {
                conn.commit();
                session.setDirty(false);
                dbData.setUncommitted(false);
            }
            dbData.setDuration(System.currentTimeMillis() - t1);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            try {
                conn.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback DuckDB transaction", ex);
            }
            log.error("Batch execution failed", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            unregisterStatement(executionId);
        }
    }

    @Override
    public Result<DbData> loadMoreData(final String sessionId, final String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResultSet"));
        }
        // The execution id stored with the result set is reused, so the cancel check below works
        // with the original execution's id.
        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, rs, session, row, (typeName, index) -> {
                        processSelfData(index, session, rs, row, metaData);
                    });
                }
                dbData.addRow(row);
                if (dbData.getRows().size() >= 50) {
                    break;
                }
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
            }
            try {
                if (!dbData.isPause() && dbData.getRows().size() < 50) {
                    dbData.setRsId(null);
                    // When the last row has been read, the result set is removed from the session
                    // and closed with its statement. A commit follows only when nothing is pending.
                    Statement owner = rs.getStatement();
                    session.removeResultSet(rsId).close();
                    owner.close();
                    // The commit that ends the read transaction happens only when the session is
                    // clean, so pending changes stay open for an explicit commit or rollback.
                    if (!session.isDirty()) {
                        conn.commit();
                    }
                    unregisterResultSet(executionId);
                } else {
                    dbData.setRsId(rsId);
                }
            } catch (SQLFeatureNotSupportedException e) {
                // On an unsupported-feature error the result set is removed from the session and
                // closed, and no rsId is returned.
                dbData.setRsId(null);
                session.removeResultSet(rsId).close();
                unregisterResultSet(executionId);
            }

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process DuckDB row data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // LOB values longer than the preview were parked by toBlobClip or by the host's reader.
        Blob blob = session.getBlob(blobId);
        try {
            if (blob != null) {
                return ResultGenerator.genOkResult(new ByteArrayInputStream(blob.getBytes(1, (int) blob.length())));
            }
            InputStream stream = session.getStream(blobId);
            if (stream == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
            }
            stream.reset();
            return ResultGenerator.genOkResult(stream);
        } catch (SQLException | IOException e) {
            log.error("Failed to read DuckDB LOB", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    protected void processData(ResultSetMetaData metaData, int i, ResultSet rs, Session session, DbData.Row row,
                               BiConsumer<String, Integer> consumer) throws SQLException, IOException {
        int columnType = metaData.getColumnType(i);
        if (columnType == Types.ARRAY || columnType == Types.STRUCT) {
            processSelfData(i, session, rs, row, metaData);
            return;
        }
        super.processData(metaData, i, rs, session, row, consumer);
    }

    /**
     * Reads the column as a plain object and adds its converted value to the row; on a read or
     * conversion error it adds null instead, so the row keeps one entry per column.
     */
    private void processSelfData(Integer index, Session session, ResultSet rs, DbData.Row row, ResultSetMetaData metaData) {
        try {
            row.add(normalizeDuckValue(rs.getObject(index), metaData.getColumnType(index), session));
        } catch (SQLException | IOException e) {
            log.error("Failed to get DuckDB column data", e);
            row.add(null);
        }
    }

    /**
     * Converts a driver value for the row: a Blob becomes a BlobClip that may park the full LOB, a
     * byte array of a binary column becomes an inline BlobClip, and JDBC arrays, structs and Java
     * arrays go to toSerializableExportValue; anything else passes through. The binary check comes
     * first, so a byte array of another column type is handled as an array.
     */
    private Object normalizeDuckValue(Object value, int columnType, Session session) throws SQLException, IOException {
        if (value == null) {
            return null;
        }
        if (value instanceof Blob blob) {
            return toBlobClip(session, blob, Types.BLOB);
        }
        if (value instanceof byte[] bytes && (columnType == Types.BINARY || columnType == Types.VARBINARY || columnType == Types.LONGVARBINARY)) {
            BlobClip blobClip = new BlobClip(bytes);
            blobClip.setType(columnType);
            return blobClip;
        }
        if (value instanceof Array || value instanceof Struct || value.getClass().isArray()) {
            return toSerializableExportValue(value);
        }
        return value;
    }

    /**
     * Keeps at most 1024 bytes inline. A longer Blob gets its first 1024 bytes as a preview, is
     * parked in the session under a new id for getDataInputStream and is marked not fully loaded,
     * so 3000 bytes give a 1024-byte preview. A shorter one is copied whole and not parked.
     */
    private BlobClip toBlobClip(Session session, java.sql.Blob blob, int columnType) throws SQLException {
        String blobId = UUIDUtil.randomString();
        BlobClip blobClip = new BlobClip(session.getSessionId(), blobId);
        blobClip.setType(columnType);
        if (blob.length() > 1024L) {
            blobClip.setContent(blob.getBytes(1, 1024));
            session.addBlob(blobId, blob);
            blobClip.setFullLoaded(false);
        } else {
            blobClip.setContent(blob.getBytes(1, (int) blob.length()));
            blobClip.setFullLoaded(true);
        }
        return blobClip;
    }

    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            Connection conn = session.getConnection();
            if (conn != null && !conn.isClosed()) {
                conn.commit();
                session.setDirty(false);
            }
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            Connection conn = session.getConnection();
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
                session.setDirty(false);
            }
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult();
    }

    // ==================== 编辑器快速获取方法 ====================

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        return getObjectList(sessionId, schemaName, rootTypes);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        return ResultGenerator.genOkResult(getColumns(schemaName, tableName, conn));
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session != null) {
            session.removeResultSet(rsId);
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql();
        String explainSql = "EXPLAIN " + sql;

        try (PreparedStatement ps = conn.prepareStatement(explainSql)) {
            List<Object> params = sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameter positions start at 1, so list index i binds to position i + 1.
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder plan = new StringBuilder();
                while (rs.next()) {
                    // Column 1 is the plan's key (physical_plan), column 2 the plan itself.
                    plan.append(rs.getString(2)).append("\n");
                }
                ExplainData explainData = new ExplainData();
                explainData.setPlainText(plan.toString());
                return ResultGenerator.genOkResult(explainData);
            }
        } catch (SQLException e) {
            log.error("Failed to explain SQL", e);
            // As in execute: a failed statement aborts the transaction, which must be rolled back
            // before the session can run anything else.
            try {
                conn.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback DuckDB transaction", ex);
            }
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }
}
