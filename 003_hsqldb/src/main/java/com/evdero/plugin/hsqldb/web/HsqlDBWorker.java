/*
 * Serves HSQLDB through JDBC for the generic worker API: opening sessions, browsing catalog
 * metadata, building DDL text, running statements and paging their results. connect opens a
 * connection with auto-commit off and stores a Session under a random id in the inherited
 * sessionMap. Most other methods resolve that id through getConnection, which reopens a closed
 * connection from the stored DbCfg. Metadata comes from INFORMATION_SCHEMA views and is mapped
 * into the shared DTOs, with getTableAndView combining getColumns, getConstraints, getIndexes and
 * getTriggers. execute returns up to 50 rows and may park the open ResultSet in the session under
 * an rsId for loadMoreData and closeResultSet, while changes stay uncommitted until commit,
 * rollback or the wrapper's auto-commit rule ends the transaction.
 */
package com.evdero.plugin.hsqldb.web;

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
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * Members used here but not declared, such as sessionMap, adapter, memo, cacheTypes, processData,
 * processInParam, registerStatement and isCancelled, are inherited. One worker holds one adapter
 * and many sessions, so adapter state is shared by every session of the worker.
 */
@Slf4j
public class HsqlDBWorker extends AbstractWorker {

    /**
     * Type names for the non-searchable object tree, taken from the adapter's root ObjectType
     * values with underscores turned into spaces (a constant A_B becomes "A B"), so they can be
     * compared with catalog type text in getObjectList. Field initialisers run after super(...)
     * returns, so adapter must be set by then.
     */
    private final List<String> rootTypes = Stream.of(adapter.getRootTypes())
            .map(Enum::name).map(name -> name.replace("_", " ")).toList();

    /**
     * Maps full type names reported in INFORMATION_SCHEMA.COLUMNS.DATA_TYPE to the short names
     * used for type text. Names not listed pass through unchanged, so INTEGER stays INTEGER.
     */
    private static final Map<String, String> SHORT_TYPE_NAMES = Map.of("CHARACTER", "CHAR", "CHARACTER VARYING", "VARCHAR",
            "CHARACTER LARGE OBJECT", "CLOB", "BINARY LARGE OBJECT", "BLOB", "DOUBLE PRECISION", "DOUBLE");

    /**
     * Short type names that get a size suffix in getColumns. The test runs after the
     * SHORT_TYPE_NAMES lookup, so CHARACTER VARYING qualifies as VARCHAR, while INTEGER, DATE or
     * TIMESTAMP never get a suffix.
     */
    private static final Set<String> SIZED_TYPES = Set.of("CHAR", "VARCHAR", "CLOB", "BINARY", "VARBINARY", "BLOB", "NUMERIC", "DECIMAL");

    /**
     * Each worker builds its own HsqlDBAdapter, so schema changes made through setDefaultSchema
     * reach only this worker's adapter.
     */
    public HsqlDBWorker(Memo memo) {
        super(memo, new HsqlDBAdapter());
    }

    /**
     * Builds driver properties and a JDBC URL from the config, opens the connection through the
     * service-loaded drivers, turns auto-commit off and registers a new Session. The returned id
     * is the handle for later calls; on failure nothing is registered.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = new Properties();
        // User and password are set only when present; a null value leaves the property out rather
        // than sending an empty one.
        Optional.ofNullable(dbCfg.getDbUser()).ifPresent(user -> props.setProperty("user", user));
        Optional.ofNullable(dbCfg.getDbPwd()).ifPresent(pwd -> props.setProperty("password", pwd));
        // 设置 HSQLDB 语法模式（使用 ORA 模式兼容 Oracle）: a database that the connection creates
        // starts in ORA mode; an existing database keeps its own mode, which only an admin may change
        // (SET DATABASE SQL SYNTAX), for every user of it.
        props.setProperty("sql.syntax_ora", "true");

        // 添加连接选项
        if (dbCfg.getDbOpt() != null) {
            // getDbOpt holds groups of options, and every group is flattened into the same
            // Properties with blank values skipped. They are applied after user, password and
            // sql.syntax_ora, so an option with one of those keys replaces them. A key repeated
            // across groups keeps the value from the group visited last.
            dbCfg.getDbOpt().values().forEach(map ->
                    map.forEach((key, value) -> {
                        if (value != null && !value.toString().isBlank()) {
                            props.setProperty(key, value.toString());
                        }
                    })
            );
        }

        // HSQLDB 连接URL
        String jdbcUrl;
        // Port 0 selects the embedded database at the path (or "mem:" name) held in dbHost; any
        // other port selects server mode with dbSid (with or without a leading "/") as the alias.
        if (dbCfg.getDbPort() == 0) {
            // 嵌入式模式
            jdbcUrl = "jdbc:hsqldb:" + (dbCfg.getDbHost().startsWith("mem:") ? "" : "file:") + dbCfg.getDbHost();
        } else {
            // 服务器模式
            jdbcUrl = "jdbc:hsqldb:hsql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + Objects.toString(dbCfg.getDbSid(), "").replaceFirst("^/", "");
        }

        // Driver lookup failures and errors from setAutoCommit both land in the catch below and
        // become a failed result with the driver's message.
        try {
            // 使用动态加载的驱动连接
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }

            // HSQLDB 特定配置
            conn.setAutoCommit(false);

            // The session is stored only after auto-commit is off, so every registered connection
            // starts in manual-commit mode. Changes then wait for commit, rollback or the
            // auto-commit handling in execute and executeBatch.
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to HSQLDB", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Runs SET SCHEMA on the session's stored connection as is, without the reopen done by
     * getConnection. The name is written into the statement text unquoted, so it must already be a
     * valid identifier; HSQLDB folds unquoted names to upper case.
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
            // HSQLDB 设置当前 schema
            stmt.execute("SET SCHEMA " + schemaName);
            // The adapter's default schema changes only after SET SCHEMA succeeds, so a rejected
            // name leaves both untouched. Since the adapter is per worker, the new default applies
            // to every session of this worker.
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Resolves a session id to a usable connection, reopening it from the stored DbCfg when it is
     * null or closed. Null means the id is unknown or the reopen failed, and callers turn that
     * into SessionInvalid.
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
            if (conn == null || conn.isClosed()) {
                // 重新连接
                DbCfg dbCfg = session.getDbCfg();
                // The properties and URL are rebuilt the same way as in connect, because only the
                // DbCfg survives in the session.
                Properties props = new Properties();
                Optional.ofNullable(dbCfg.getDbUser()).ifPresent(user -> props.setProperty("user", user));
                Optional.ofNullable(dbCfg.getDbPwd()).ifPresent(pwd -> props.setProperty("password", pwd));
                // 设置 HSQLDB 语法模式
                props.setProperty("sql.syntax_ora", "true");

                if (dbCfg.getDbOpt() != null) {
                    dbCfg.getDbOpt().values().forEach(map ->
                            map.forEach((key, value) -> {
                                // Any non-null option value is copied here, including blank ones,
                                // whereas connect skips blank values.
                                if (value != null) {
                                    props.setProperty(key, value.toString());
                                }
                            })
                    );
                }

                String jdbcUrl;
                if (dbCfg.getDbPort() == 0) {
                    jdbcUrl = "jdbc:hsqldb:" + (dbCfg.getDbHost().startsWith("mem:") ? "" : "file:") + dbCfg.getDbHost();
                } else {
                    jdbcUrl = "jdbc:hsqldb:hsql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + Objects.toString(dbCfg.getDbSid(), "").replaceFirst("^/", "");
                }

                // The new connection replaces the old one in the session, so later calls reuse it;
                // work left uncommitted on the old connection is not carried over.
                conn = connectWithDriver(jdbcUrl, props);
                if (conn == null) {
                    return null;
                }
                // Auto-commit is turned off again so a reopened connection behaves like one from
                // connect.
                conn.setAutoCommit(false);
                session.setConnection(conn);
            }
            return conn;
        } catch (SQLException e) {
            // Errors from isClosed, the reconnect or setAutoCommit are logged and reported as
            // null, the same as an unknown session.
            log.error("Failed to reconnect to HSQLDB", e);
            return null;
        }
    }

    /**
     * 使用驱动加载器连接数据库
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        // 尝试从当前模块层加载
        ModuleLayer layer = getClass().getModule().getLayer();
        // A class in a named module loaded into a layer sees drivers offered as services of that
        // layer. On the class path the module is unnamed, getLayer returns null, and only the
        // class-loader lookup below runs.
        if (layer != null) {
            // If a driver in the layer throws and none connects, the exception propagates from
            // here and the class-loader fallback is not tried; only a null result falls through.
            Connection conn = tryDriversFromLoader(ServiceLoader.load(layer, Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }

        // 回退到默认加载器
        Connection conn = tryDriversFromLoader(ServiceLoader.load(Driver.class, getClass().getClassLoader()), url, props);
        // The fallback loads providers through this class's own loader rather than the thread
        // context loader.
        if (conn != null) {
            return conn;
        }

        // Reached when neither lookup found a driver accepting the URL and none threw, for example
        // when no HSQLDB driver is visible on either path.
        throw new SQLException("No suitable HSQLDB driver found for " + url);
    }

    /**
     * Offers the URL to each driver in the loader's order. By the JDBC contract a driver returns
     * null for a URL it does not handle, so the first non-null connection wins. If none connects,
     * the last SQLException is rethrown, keeping a real error such as a rejected password over the
     * silent nulls, and earlier exceptions are dropped. Null means every driver declined.
     */
    private Connection tryDriversFromLoader(ServiceLoader<Driver> serviceLoader, String url, Properties props) throws SQLException {
        SQLException lastException = null;
        for (Driver driver : serviceLoader) {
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
     * Lists every schema the SCHEMATA view returns, with no filtering. A row whose name cannot be
     * read still yields a DBSchema with a null name.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA";

        List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
            DBSchema schema = new DBSchema();
            try {
                schema.setSchemaName(rs.getString("SCHEMA_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get schema", e);
            }
            return schema;
        });
        return ResultGenerator.genOkResult(schemaList);
    }

    /**
     * Builds one UNION ALL query with a branch per object kind: tables and views, indexes,
     * constraints, sequences, routines and triggers. Each branch gets the same optional schema
     * filter and either a type filter or AND 1=0, so the number and order of branches never change
     * and the parameter list stays aligned with the placeholders. An empty objectTypes means no
     * type filtering.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Parameters are appended in the order their placeholders are written, branch by branch,
        // and bound by position at the end. Adding a placeholder without its parameter at the same
        // point shifts every later binding.
        List<String> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        // 表和视图
        sql.append("SELECT TABLE_NAME as object_name, TABLE_SCHEM as schema_name,\n")
           .append("       TABLE_TYPE as object_type, REMARKS as comment\n")
           .append("FROM INFORMATION_SCHEMA.SYSTEM_TABLES\n")
           .append("WHERE 1=1\n");

        // A blank schemaName writes no schema filter, here or in any later branch, so objects of
        // all schemas are listed. Views come from this branch too, as SYSTEM_TABLES rows whose
        // TABLE_TYPE is VIEW; no other branch lists them.
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEM = ?");
            params.add(schemaName);
        }

        // A request for TABLE also covers HSQLDB's SYSTEM TABLE rows, which are reported as TABLE
        // again when read. The list is copied first because callers such as getExportableObjects
        // pass an immutable List.of, where add would throw. Example: [TABLE, VIEW] becomes
        // TABLE_TYPE IN (?,?,?) bound to TABLE, VIEW and SYSTEM TABLE.
        if (!objectTypes.isEmpty()) {
            if (objectTypes.contains("TABLE")) {
                objectTypes = new ArrayList<>(objectTypes);
                objectTypes.add("SYSTEM TABLE");
            }
            // Every requested name goes into this IN list, including ones such as INDEX or TRIGGER
            // that are not table types and match no row in this branch.
            String types = objectTypes.stream()
                    .map(t -> "?")
                    .collect(Collectors.joining(","));
            sql.append(" AND TABLE_TYPE IN (").append(types).append(")");
            params.addAll(objectTypes);
        }

        // 索引
        sql.append("UNION ALL\n")
           .append("SELECT INDEX_NAME as object_name, TABLE_SCHEM as schema_name,\n")
           .append("       'INDEX' as object_type, TABLE_NAME as comment\n")
           .append("FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO\n")
           .append("WHERE 1=1\n");

        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEM = ?");
            params.add(schemaName);
        }
        // The index branch, whose comment column carries the owning table name, stays in the query
        // but is emptied by AND 1=0 unless INDEX was asked for. Its schema parameter was already
        // added above, so bindings still line up. SYSTEM_INDEXINFO has a row per indexed column,
        // so a multi-column index appears once per column.
        if (!objectTypes.isEmpty() && !objectTypes.contains("INDEX")) {
            sql.append(" AND 1=0");
        }

        // 约束
        sql.append("UNION ALL\n")
           .append("SELECT c.CONSTRAINT_NAME as object_name, c.TABLE_SCHEMA as schema_name,\n")
           .append("       'CONSTRAINT' as object_type, c.TABLE_NAME as comment\n")
           .append("FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c\n")
           .append("    LEFT JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS chk ON c.CONSTRAINT_NAME = chk.CONSTRAINT_NAME\n")
           .append("        AND c.TABLE_SCHEMA = chk.CONSTRAINT_SCHEMA\n")
           .append("WHERE (chk.CHECK_CLAUSE IS NULL OR NOT chk.CHECK_CLAUSE LIKE '%IS NOT NULL')\n");

        // The join to CHECK_CONSTRAINTS lets the WHERE above drop check constraints whose clause
        // ends in IS NOT NULL, so column NOT NULL rules stored as checks are not listed. Other
        // constraint kinds have a null clause and pass; like indexes, this branch is emptied
        // unless CONSTRAINT is requested.
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(schemaName);
        }
        if (!objectTypes.isEmpty() && !objectTypes.contains("CONSTRAINT")) {
            sql.append(" AND 1=0");
        }

        // 序列
        sql.append("UNION ALL\n")
           .append("SELECT SEQUENCE_NAME as object_name, SEQUENCE_SCHEMA as schema_name,\n")
           .append("       'SEQUENCE' as object_type, '' as comment\n")
           .append("FROM INFORMATION_SCHEMA.SEQUENCES\n")
           .append("WHERE 1=1\n");

        // Sequences, like the routines and triggers below, have no remarks column read here, so
        // their comment is an empty string.
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND SEQUENCE_SCHEMA = ?");
            params.add(schemaName);
        }
        if (!objectTypes.isEmpty() && !objectTypes.contains("SEQUENCE")) {
            sql.append(" AND 1=0");
        }

        // 函数和过程
        sql.append("UNION ALL\n")
           .append("SELECT ROUTINE_NAME as object_name, ROUTINE_SCHEMA as schema_name,\n")
           .append("       ROUTINE_TYPE as object_type, '' as comment\n")
           .append("FROM INFORMATION_SCHEMA.ROUTINES\n")
           .append("WHERE 1=1\n");

        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND ROUTINE_SCHEMA = ?");
            params.add(schemaName);
        }
        // Routine rows carry ROUTINE_TYPE FUNCTION or PROCEDURE, so only those two requested names
        // are bound here. Example: [TABLE, FUNCTION] gives ROUTINE_TYPE IN (?) bound to FUNCTION,
        // and a list with neither empties the branch with AND 1=0.
        if (!objectTypes.isEmpty()) {
            List<String> routineTypes = objectTypes.stream()
                    .filter(t -> t.equals("FUNCTION") || t.equals("PROCEDURE"))
                    .toList();
            if (!routineTypes.isEmpty()) {
                String types = routineTypes.stream()
                        .map(t -> "?")
                        .collect(Collectors.joining(","));
                sql.append(" AND ROUTINE_TYPE IN (").append(types).append(")");
                params.addAll(routineTypes);
            } else {
                sql.append(" AND 1=0");
            }
        }

        // 触发器
        sql.append("UNION ALL\n")
           .append("SELECT TRIGGER_NAME as object_name, TRIGGER_SCHEMA as schema_name,\n")
           .append("       'TRIGGER' as object_type, '' as comment\n")
           .append("FROM INFORMATION_SCHEMA.TRIGGERS\n")
           .append("WHERE 1=1\n");

        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TRIGGER_SCHEMA = ?");
            params.add(schemaName);
        }
        // Triggers follow the same rule, emptied unless TRIGGER is in the list.
        if (!objectTypes.isEmpty() && !objectTypes.contains("TRIGGER")) {
            sql.append(" AND 1=0");
        }

        // 执行查询
        List<DbObject> dbObjects = new ArrayList<>();
        // Every parameter, schema names and type names alike, is bound as a string in list order.
        try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // A row whose fields fail to read is still added, possibly with null fields.
                while (rs.next()) {
                    DbObject dbObject = new DbObject();
                    try {
                        dbObject.setObjectName(rs.getString("object_name"));
                        dbObject.setSchemaName(rs.getString("schema_name"));
                        dbObject.setComment(rs.getString("comment"));
                        String objectType = rs.getString("object_type");
                        if ("SYSTEM TABLE".equals(objectType)) {
                            objectType = "TABLE";
                        }
                        // ObjectType.valueOf needs the text to equal a constant name exactly,
                        // which is why SYSTEM TABLE is renamed first. Any other unmatched value
                        // throws IllegalArgumentException, which neither catch handles, so it
                        // leaves the method.
                        dbObject.setObjectType(ObjectType.valueOf(objectType));
                        // Status is set to true for every row; no validity information is queried.
                        dbObject.setStatus(true);
                    } catch (SQLException e) {
                        log.error("Failed to get object data", e);
                    }
                    dbObjects.add(dbObject);
                }
            }
        } catch (SQLException e) {
            // A failure of the combined query returns only the message, without a partial list.
            log.error("Failed to query object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        return ResultGenerator.genOkResult(dbObjects);
    }

    /**
     * Exportable kinds exclude INDEX and CONSTRAINT, so those two branches are emptied. The list
     * is immutable, which is why getObjectList copies it before adding SYSTEM TABLE.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        return getObjectList(sessionId, schemaName, List.of("TABLE", "VIEW", "SEQUENCE", "FUNCTION", "PROCEDURE", "TRIGGER"));
    }

    /**
     * Reads SYSTEM_TABLES for one schema with no TABLE_TYPE filter, so views and system tables
     * come back as DbTable too, without columns or constraints. List.of rejects null, so a null
     * schemaName throws NullPointerException before the query runs.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = "SELECT TABLE_NAME, TABLE_SCHEM, REMARKS\n" +
                "FROM INFORMATION_SCHEMA.SYSTEM_TABLES\n" +
                "WHERE TABLE_SCHEM = ?\n";

        List<DbTable> tables = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEM"));
                table.setComment(rs.getString("REMARKS"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });
        return ResultGenerator.genOkResult(tables);
    }

    /**
     * Columns are read first because COLUMNS covers tables and views alike. Then the name is tried
     * as a base or system table, which gets constraints, indexes and triggers, and otherwise as a
     * view, which gets only columns and its definition. The objectId is Objects.hash(schemaName,
     * objectName), so the same names give the same id.
     */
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

        // Names are compared exactly with the catalog, so a name stored in upper case is not found
        // when asked for in lower case. An empty column list ends the lookup early.
        List<DbColumn> allColumns = getColumns(schemaName, objectName, conn);
        if (allColumns.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }

        // 表
        String sql = "SELECT TABLE_NAME, TABLE_SCHEM, REMARKS\n" +
                     "FROM INFORMATION_SCHEMA.SYSTEM_TABLES\n" +
                     "WHERE TABLE_SCHEM = ? AND TABLE_NAME = ?\n" +
                     "    AND TABLE_TYPE IN ('TABLE', 'SYSTEM TABLE')\n";

        // The TABLE_TYPE filter keeps a view out of this branch, so a view reaches the VIEWS query
        // below.
        List<DbTable> tableList = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEM"));
                table.setObjectId(Objects.hash(schemaName, objectName));
                table.setComment(rs.getString("REMARKS"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });

        // Only the first matching row is used, since schema and name together pick one table.
        if (!tableList.isEmpty()) {
            DbTable dbTable = tableList.getFirst();
            dbTable.getColumns().addAll(allColumns);

            // 约束
            List<DbTable.Constraint> constraints = getConstraints(schemaName, objectName, conn);
            dbTable.getConstraints().addAll(constraints);

            // 索引
            List<DbTable.Index> indexes = getIndexes(schemaName, objectName, conn);
            dbTable.getIndices().addAll(indexes);

            // 触发器
            List<DbTrigger> triggers = getTriggers(schemaName, objectName, conn);
            dbTable.getTriggers().addAll(triggers);

            return ResultGenerator.genOkResult(dbTable);
        }

        // 不是表，可能是视图
        sql = "SELECT TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION\n" +
              "FROM INFORMATION_SCHEMA.VIEWS\n" +
              "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?\n";

        // VIEW_DEFINITION holds the view's query text, which is stored on the DbView as its
        // definition.
        List<DbView> viewList = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbView view = new DbView();
            try {
                view.setName(rs.getString("TABLE_NAME"));
                view.setSchemaName(rs.getString("TABLE_SCHEMA"));
                view.setObjectId(Objects.hash(schemaName, objectName));
                view.setDefinition(rs.getString("VIEW_DEFINITION"));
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

        // Reached when columns exist but the name matched neither a table type listed above nor a
        // row in VIEWS.
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
    }

    /**
     * Lists the triggers defined on one table. TRIGGER_TYPE is assembled in SQL, so BEFORE and ROW
     * give BEFORE EACH ROW, and EVENT_MANIPULATION names the event, such as INSERT.
     */
    private List<DbTrigger> getTriggers(String schemaName, String objectName, Connection conn) {
        String sql = "SELECT\n" +
                     "    TRIGGER_NAME, TRIGGER_SCHEMA, EVENT_OBJECT_TABLE as TABLE_NAME,\n" +
                     "    ACTION_TIMING || ' EACH ' || ACTION_ORIENTATION TRIGGER_TYPE, EVENT_MANIPULATION\n" +
                     "FROM INFORMATION_SCHEMA.TRIGGERS\n" +
                     "WHERE TRIGGER_SCHEMA = ? AND EVENT_OBJECT_TABLE = ?\n";
        return DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbTrigger trigger = new DbTrigger();
            try {
                trigger.setName(rs.getString("TRIGGER_NAME"));
                trigger.setSchemaName(rs.getString("TRIGGER_SCHEMA"));
                trigger.setTableName(rs.getString("TABLE_NAME"));
                trigger.setType(rs.getString("TRIGGER_TYPE"));
                trigger.setEvent(rs.getString("EVENT_MANIPULATION"));
            } catch (SQLException e) {
                log.error("Failed to get trigger", e);
            }
            return trigger;
        });
    }

    /**
     * Reads a table's or view's columns in ORDINAL_POSITION order and uses that 1-based position
     * as objectId. ResultSet.getInt returns 0 for SQL NULL, which is why the size tests below
     * check for values above 0: a VARCHAR has no numeric precision and an INTEGER no character
     * length.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection conn) {
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,\n" +
                     "       NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, ORDINAL_POSITION\n" +
                     "FROM INFORMATION_SCHEMA.COLUMNS\n" +
                     "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?\n" +
                     "ORDER BY ORDINAL_POSITION\n";

        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbColumn column = new DbColumn();
            try {
                column.setName(rs.getString("COLUMN_NAME"));
                column.setSchemaName(schemaName);
                column.setTableName(tableName);
                column.setObjectId(rs.getInt("ORDINAL_POSITION"));

                // HSQLDB reports full SQL type names; the adapter's type list uses the short ones.
                String dataType = SHORT_TYPE_NAMES.getOrDefault(rs.getString("DATA_TYPE"), rs.getString("DATA_TYPE"));
                int precision = rs.getInt("NUMERIC_PRECISION");
                int scale = rs.getInt("NUMERIC_SCALE");
                int maxLength = rs.getInt("CHARACTER_MAXIMUM_LENGTH");

                // Character and binary types get their length and DECIMAL/NUMERIC their precision
                // and scale, for example VARCHAR(100) or DECIMAL(10,2); a scale of 0 is left out,
                // giving DECIMAL(10). Other types take no size (INTEGER reports 32 bits).
                if (maxLength > 0 && SIZED_TYPES.contains(dataType)) {
                    dataType += "(" + maxLength + ")";
                } else if (precision > 0 && SIZED_TYPES.contains(dataType)) {
                    dataType += "(" + precision + (scale > 0 ? "," + scale : "") + ")";
                }

                column.setTypeName(dataType);
                // The adapter receives the sized text, such as VARCHAR(100), not the bare type
                // name.
                column.setType(adapter.getSqlType(dataType));
                // Length falls back to precision, so VARCHAR(100) gets 100, DECIMAL(10,2) gets 10
                // and INTEGER gets its reported precision of 32.
                column.setLength(maxLength > 0 ? maxLength : precision);
                column.setScale(scale);
                column.setNullable("YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")));
                // COLUMN_DEFAULT is the default expression as text, or null when the column has
                // none.
                column.setValue(rs.getString("COLUMN_DEFAULT"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return column;
        });
    }

    /**
     * Reads a table's constraints with one row per constraint column from the KEY_COLUMN_USAGE
     * join. It then groups the rows by a Constraint built from each row and collects the non-null
     * column names per group. Merging relies on DbTable.Constraint equals and hashCode treating
     * the objects built from rows of one constraint as equal, since a fresh key is built for every
     * row.
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection conn) {
        String sql = "SELECT TC.CONSTRAINT_NAME, TC.CONSTRAINT_TYPE, KCU.COLUMN_NAME,\n" +
                     "       RC.UNIQUE_CONSTRAINT_NAME, RC.UPDATE_RULE, RC.DELETE_RULE,\n" +
                     "       CHK.CHECK_CLAUSE\n" +
                     "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC\n" +
                     "LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KCU\n" +
                     "    ON TC.CONSTRAINT_NAME = KCU.CONSTRAINT_NAME AND TC.TABLE_SCHEMA = KCU.TABLE_SCHEMA\n" +
                     "LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC\n" +
                     "    ON TC.CONSTRAINT_NAME = RC.CONSTRAINT_NAME AND TC.TABLE_SCHEMA = RC.CONSTRAINT_SCHEMA\n" +
                     "LEFT JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS CHK\n" +
                     "    ON TC.CONSTRAINT_SCHEMA = CHK.CONSTRAINT_SCHEMA AND TC.CONSTRAINT_NAME = CHK.CONSTRAINT_NAME\n" +
                     "WHERE TC.TABLE_SCHEMA = ? AND TC.TABLE_NAME = ?\n" +
                     "ORDER BY TC.CONSTRAINT_NAME, KCU.ORDINAL_POSITION\n";

        List<Map<String, String>> consRows = DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                row.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                row.put("UNIQUE_CONSTRAINT_NAME", rs.getString("UNIQUE_CONSTRAINT_NAME"));
                row.put("UPDATE_RULE", rs.getString("UPDATE_RULE"));
                row.put("DELETE_RULE", rs.getString("DELETE_RULE"));
                row.put("CHECK_CLAUSE", rs.getString("CHECK_CLAUSE"));
            } catch (SQLException e) {
                log.error("Failed to get constraint data", e);
            }
            return row;
        });

        // Check constraints ending in IS NOT NULL are dropped, as in getObjectList, so NOT NULL
        // column rules do not appear as table constraints.
        return consRows.stream()
                .filter(row -> row.get("CHECK_CLAUSE") == null || !row.get("CHECK_CLAUSE").endsWith("IS NOT NULL"))
                .collect(Collectors.groupingBy(
                        row -> {
                            DbTable.Constraint cons = new DbTable.Constraint();
                            cons.setName(row.get("CONSTRAINT_NAME"));
                            cons.setSchemaName(schemaName);
                            cons.setObjectId(Objects.hash(schemaName, tableName, row.get("CONSTRAINT_NAME")));
                            cons.setTableName(tableName);
                            cons.setCondition(row.get("CHECK_CLAUSE"));
                            String type = row.get("CONSTRAINT_TYPE");
                            // Types are reduced to one-letter codes: PRIMARY KEY p, FOREIGN KEY f,
                            // UNIQUE u and CHECK c; anything else keeps its full text.
                            cons.setType(switch (type) {
                                case "PRIMARY KEY" -> "p";
                                case "FOREIGN KEY" -> "f";
                                case "UNIQUE" -> "u";
                                case "CHECK" -> "c";
                                default -> type;
                            });
                            return cons;
                        },
                        Collectors.mapping(row -> row.get("COLUMN_NAME"),
                                Collectors.filtering(Objects::nonNull, Collectors.toList()))
                )).entrySet().stream()
                .map(entry -> {
                    DbTable.Constraint cons = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    cons.setColumnNames(columnNames);
                    // Keys and unique constraints have no check clause, so their condition becomes
                    // the joined column list, for example ID, CODE. A check keeps its clause.
                    if (StringUtils.isBlank(cons.getCondition())) {
                        cons.setCondition(String.join(", ", columnNames));
                    }
                    return cons;
                }).sorted((p1, p2) -> {
                    if (p1.getType().equals(p2.getType())) {
                        return p1.getName().compareTo(p2.getName());
                    }
                    return p1.getType().compareTo(p2.getType());
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Reads a table's index rows, one per indexed column in INDEX_NAME and ORDINAL_POSITION order,
     * and folds them into one Index per name. The LinkedHashMap keeps first-seen order until
     * IndexComparator sorts the result. The IS_PRIMARY subquery gives TRUE when a primary key of
     * the same table has the index's name and NULL otherwise, which getBoolean reads as false.
     */
    private List<DbTable.Index> getIndexes(String schemaName, String tableName, Connection conn) {
        String sql = "SELECT\n" +
                     "    t.INDEX_NAME, t.NON_UNIQUE, t.TYPE, t.COLUMN_NAME, t.ORDINAL_POSITION,\n" +
                     "    (select distinct true from INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS pk\n" +
                     "        where pk.TABLE_NAME = t.TABLE_NAME and pk.TABLE_SCHEM = t.TABLE_SCHEM\n" +
                     "        and pk.PK_NAME = t.INDEX_NAME\n" +
                     "    ) as IS_PRIMARY\n" +
                     "FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO t\n" +
                     "WHERE t.TABLE_SCHEM = ? AND t.TABLE_NAME = ?\n" +
                     "ORDER BY t.INDEX_NAME, t.ORDINAL_POSITION\n";

        Map<String, DbTable.Index> indexMap = new LinkedHashMap<>();

        // The mapper returns null and its list is discarded; rows are used only for their effect
        // on indexMap.
        DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            try {
                String indexName = rs.getString("INDEX_NAME");
                int type = rs.getInt("TYPE");
                
                // TYPE follows DatabaseMetaData's constants: tableIndexStatistic 0,
                // tableIndexClustered 1, tableIndexHashed 2 and tableIndexOther 3. Other values
                // become UNKNOWN.
                String typeName = switch (type) {
                    case 0 -> "STATISTIC";
                    case 1 -> "CLUSTERED";
                    case 2 -> "HASH";
                    case 3 -> "OTHER";
                    default -> "UNKNOWN";
                };
                boolean nonUnique = rs.getBoolean("NON_UNIQUE");
                boolean isPrimary = rs.getBoolean("IS_PRIMARY");

                // Type, uniqueness and the primary flag are taken from the first row of each
                // index; later rows only append their column.
                DbTable.Index index = indexMap.computeIfAbsent(indexName, k -> {
                    DbTable.Index idx = new DbTable.Index();
                    idx.setIndexName(indexName);
                    idx.setSchemaName(schemaName);
                    idx.setObjectId(Objects.hash(schemaName, indexName));
                    idx.setType(typeName);
                    idx.setTableName(tableName);
                    idx.setUnique(!nonUnique);
                    idx.setPrimaryIndex(isPrimary);
                    return idx;
                });

                String columnName = rs.getString("COLUMN_NAME");
                // COLUMN_NAME can be null, as JDBC index info gives for statistic rows, and such
                // rows add no column.
                if (columnName != null) {
                    index.getColumnNames().add(columnName);
                }
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return null;
        });

        ArrayList<DbTable.Index> indices = new ArrayList<>(indexMap.values());
        indices.sort(new IndexComparator());
        return indices;
    }

    /**
     * Finds one index by schema and name without knowing its table. It takes the table name and
     * attributes from the first row and appends columns in ORDINAL_POSITION order; no row means
     * NotFound.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = "SELECT\n" +
                     "    t.INDEX_NAME,\n" +
                     "    t.NON_UNIQUE,\n" +
                     "    t.TYPE,\n" +
                     "    t.COLUMN_NAME,\n" +
                     "    t.ORDINAL_POSITION,\n" +
                     "    t.TABLE_NAME,\n" +
                     "    (SELECT DISTINCT true FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS pk\n" +
                     "        WHERE pk.TABLE_NAME = t.TABLE_NAME AND pk.TABLE_SCHEM = t.TABLE_SCHEM\n" +
                     "            AND pk.PK_NAME = t.INDEX_NAME\n" +
                     "    ) AS IS_PRIMARY\n" +
                     "FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO t\n" +
                     "WHERE t.TABLE_SCHEM = ? AND t.INDEX_NAME = ?\n" +
                     "ORDER BY t.ORDINAL_POSITION\n";

        DbTable.Index index = null;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            ps.setString(2, indexName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Attributes are built on the first row only, with the same TYPE mapping as
                    // getIndexes.
                    if (index == null) {
                        int type = rs.getInt("TYPE");
                        String typeName = switch (type) {
                            case 0 -> "STATISTIC";
                            case 1 -> "CLUSTERED";
                            case 2 -> "HASH";
                            case 3 -> "OTHER";
                            default -> "UNKNOWN";
                        };
                        boolean nonUnique = rs.getBoolean("NON_UNIQUE");
                        boolean isPrimary = rs.getBoolean("IS_PRIMARY");
                        String tableName = rs.getString("TABLE_NAME");

                        index = new DbTable.Index();
                        index.setIndexName(indexName);
                        index.setSchemaName(schemaName);
                        index.setObjectId(Objects.hash(schemaName, indexName));
                        index.setType(typeName);
                        index.setTableName(tableName);
                        index.setUnique(!nonUnique);
                        index.setPrimaryIndex(isPrimary);
                    }

                    String columnName = rs.getString("COLUMN_NAME");
                    if (columnName != null) {
                        index.getColumnNames().add(columnName);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get index", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        if (index == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound"));
        }
        return ResultGenerator.genOkResult(index);
    }

    /**
     * Finds one constraint by schema and name, taking table, clause and type from the first row
     * and appending key columns in ORDINAL_POSITION order. No IS NOT NULL check is filtered out
     * here, so such a check can be looked up by name.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = """
                SELECT TC.CONSTRAINT_NAME,
                       TC.CONSTRAINT_TYPE,
                       TC.TABLE_NAME,
                       KCU.COLUMN_NAME,
                       CHK.CHECK_CLAUSE
                FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC
                LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KCU
                    ON TC.CONSTRAINT_NAME = KCU.CONSTRAINT_NAME AND TC.TABLE_SCHEMA = KCU.TABLE_SCHEMA
                LEFT JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS CHK
                    ON TC.CONSTRAINT_SCHEMA = CHK.CONSTRAINT_SCHEMA AND TC.CONSTRAINT_NAME = CHK.CONSTRAINT_NAME
                WHERE TC.TABLE_SCHEMA = ? AND TC.CONSTRAINT_NAME = ?
                ORDER BY KCU.ORDINAL_POSITION
                """;

        DbTable.Constraint cons = null;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            ps.setString(2, constraintName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A check constraint has no KEY_COLUMN_USAGE rows, so its single row carries a
                    // null column name, which is skipped below.
                    if (cons == null) {
                        String type = rs.getString("CONSTRAINT_TYPE");
                        cons = new DbTable.Constraint();
                        cons.setName(constraintName);
                        cons.setSchemaName(schemaName);
                        cons.setObjectId(Objects.hash(schemaName, constraintName));
                        cons.setTableName(rs.getString("TABLE_NAME"));
                        cons.setCondition(rs.getString("CHECK_CLAUSE"));
                        cons.setType(switch (type) {
                            case "PRIMARY KEY" -> "p";
                            case "FOREIGN KEY" -> "f";
                            case "UNIQUE" -> "u";
                            case "CHECK" -> "c";
                            default -> type;
                        });
                    }

                    String columnName = rs.getString("COLUMN_NAME");
                    if (columnName != null) {
                        cons.getColumnNames().add(columnName);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get constraint", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        if (cons == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound"));
        }
        // As in getConstraints, a constraint without a check clause shows its column list as the
        // condition.
        if (StringUtils.isBlank(cons.getCondition())) {
            cons.setCondition(String.join(", ", cons.getColumnNames()));
        }
        return ResultGenerator.genOkResult(cons);
    }

    /**
     * Produces DDL text per object type. Tables go through getTableAndView and
     * adapter.getTableDDL, views and sequences are assembled from catalog rows, and routines come
     * from the stored definition. Other types give null, and the result is marked ok even when the
     * text is null.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();

        String definition = switch (dbObject.getObjectType()) {
            case TABLE -> {
                Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, objectName);
                // Code 200 is the success code checked here; a name that resolves to a view
                // instead of a table yields null.
                yield result.getCode() == 200 && result.getData() instanceof DbTable
                        ? adapter.getTableDDL((DbTable) result.getData(), option) : null;
            }
            case VIEW -> {
                String sql = """
                        SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS
                        WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                        """;
                String viewDef = queryFirstString(conn, sql, schemaName, objectName, "VIEW_DEFINITION");
                // Schema and name are joined unquoted, for example CREATE VIEW PUBLIC.V AS
                // followed by the stored query on the next line.
                yield "CREATE VIEW " + schemaName + "." + objectName + " AS\n" + viewDef;
            }
            case SEQUENCE -> {
                String sql = """
                        SELECT START_WITH, INCREMENT FROM INFORMATION_SCHEMA.SEQUENCES
                        WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?
                        """;
                List<Map<String, Object>> seqRows = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
                    Map<String, Object> row = new HashMap<>();
                    try {
                        row.put("START_WITH", rs.getObject("START_WITH"));
                        row.put("INCREMENT", rs.getObject("INCREMENT"));
                    } catch (SQLException e) {
                        log.error("Failed to get sequence", e);
                    }
                    return row;
                });
                Map<String, Object> seqMap = seqRows.isEmpty() ? null : seqRows.getFirst();

                // Example: START_WITH 1 and INCREMENT 5 give CREATE SEQUENCE PUBLIC.S START WITH 1
                // INCREMENT BY 5;. A missing sequence gives null.
                yield seqMap == null ? null : "CREATE SEQUENCE " + schemaName + "." + objectName +
                        " START WITH " + seqMap.get("START_WITH") +
                        " INCREMENT BY " + seqMap.get("INCREMENT") + ";";
            }
            case FUNCTION, PROCEDURE -> {
                String sql = """
                        SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES
                        WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ?
                        """;
                // Routines return ROUTINE_DEFINITION as stored in the catalog, taken from the
                // first matching row, so overloads sharing one name are not told apart.
                yield queryFirstString(conn, sql, schemaName, objectName, "ROUTINE_DEFINITION");
            }
            default -> null;
        };

        return ResultGenerator.genOkResult(definition);
    }

    /**
     * Returns the named column from the first row of a query bound to schema and object name, or
     * null when there are no rows or the read fails.
     */
    private String queryFirstString(Connection conn, String sql, String schemaName, String objectName, String column) {
        List<String> values = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            try {
                return rs.getString(column);
            } catch (SQLException e) {
                log.error("Failed to get definition", e);
                return null;
            }
        });
        return values.isEmpty() ? null : values.getFirst();
    }

    /**
     * Runs one statement. A result set yields column metadata, an optional row-id column and a
     * first page of up to 50 rows. An update yields its count, and an insert with a known target
     * table also returns the inserted row, found by its primary key. Commit happens here only
     * under the wrapper's auto-commit rule.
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

        String sql = sqlWrapper.getSql().trim();
        log.info("Executing SQL: {}", sql);

        String executionId = sqlWrapper.getExecutionId();

        // Generated keys are requested only for inserts, since they are read only on the insert
        // path below.
        try (PreparedStatement stmt = sqlWrapper.isInsert()
                ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(sql)) {

            // Timing starts before parameters are bound, so the duration includes binding,
            // execution, the first page and any commit.
            long t1 = System.currentTimeMillis();
            List<Object> params = sqlWrapper.getInParams();
            // Parameters are bound with plain setObject, unlike executeBatch, which routes them
            // through processInParam.
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }

            registerStatement(executionId, stmt);

            boolean isResultSet = stmt.execute();
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            // For a statement that produced a ResultSet, getUpdateCount returns -1 by the JDBC
            // contract.
            dbData.setUpdateCount(stmt.getUpdateCount());

            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                final int columnCount = metaData.getColumnCount();

                // Column indexes in DbData are 0-based, while JDBC's are 1-based.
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

                Table defaultTable = sqlWrapper.getDefaultTable();
                // For a SELECT with a default table, a row-id column from getVirtualRowId is
                // appended after the real columns when one is found. A table with no schema is
                // looked up in PUBLIC.
                if (sqlWrapper.isSelect() && defaultTable != null) {
                    String tableName = defaultTable.getName();
                    String schemaName = defaultTable.getSchemaName() != null
                            ? defaultTable.getSchemaName() : "PUBLIC";
                    DbData.Column rowIdColumn = getVirtualRowId(conn, schemaName, tableName);
                    if (rowIdColumn != null) {
                        dbData.addColumn(rowIdColumn);
                    }
                }

                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // processData is given processSelfData as a callback taking a type name
                        // and a column index, and processSelfData adds the raw getObject value.
                        processData(metaData, i, rs, session, row, (t, idx) -> processSelfData(t, idx, session, rs, row, metaData));
                    }
                    dbData.addRow(row);
                    // The page is capped at 50 rows. The cap is tested before cancellation, so the
                    // 50th row ends the page even if the run was cancelled.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    // Cancellation is checked after each row is added, so a cancelled run returns
                    // the rows read so far with pause set, and the ResultSet is still parked below
                    // if rows remain.
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }

                // ResultSet stays open only while more rows remain; it is parked in the session
                // under a new rsId so loadMoreData can continue from the 51st row, and closed here
                // once exhausted so nothing leaks.
                // An empty result is never after last, but it has no current row, so getRow is 0.
                if (rs.isAfterLast() || rs.getRow() == 0) {
                    rs.close();
                    dbData.setRsId(null);
                } else {
                    // A result of exactly 50 rows is parked too: the cursor sits on row 50, and
                    // isAfterLast stays false until next is called again.
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs);
                    dbData.setRsId(rsId);
                }
            } else {
                int updateCount = stmt.getUpdateCount();
                dbData.setUpdateCount(updateCount);
                // Updates and DDL are marked uncommitted until the auto-commit rule below decides
                // otherwise.
                dbData.setUncommitted(true);

                // INSERT 语句返回生成的键
                if (sqlWrapper.isInsert() && sqlWrapper.getDefaultTable() != null) {
                    Table defaultTable = sqlWrapper.getDefaultTable();
                    ResultSet generatedKeys = stmt.getGeneratedKeys();
                    boolean generated;
                    try {
                        generated = generatedKeys.next();
                    } catch (SQLException e) {
                        // A table without generated columns gets HSQLDB's shared empty key set,
                        // which stays closed once an earlier statement closed it.
                        generated = false;
                    }
                    if (generated) {
                        // Schema, table and column names go through adapter.regularize before
                        // entering the SQL text, and a table without a schema is named without a
                        // prefix.
                        String schemaPrefix = defaultTable.getSchemaName() != null ?
                                adapter.regularize(defaultTable.getSchemaName(), true) + "." : "";

                        // 按主键单独查询刚插入的行
                        DatabaseMetaData meta = conn.getMetaData();
                        ResultSet pk = meta.getPrimaryKeys(null, defaultTable.getSchemaName(), defaultTable.getName());
                        if (pk.next()) {
                            String pkColumnName = pk.getString("COLUMN_NAME");
                            // With schema PUBLIC, table T and key ID, this reads SELECT * FROM
                            // PUBLIC.T WHERE ID = ? FETCH FIRST 1 ROWS ONLY, using whatever forms
                            // regularize returns for each name.
                            String returningSql = """
                                    SELECT * FROM %s%s WHERE %s = ? FETCH FIRST 1 ROWS ONLY
                                    """.formatted(
                                    schemaPrefix,
                                    adapter.regularize(defaultTable.getName(), true),
                                    adapter.regularize(pkColumnName, true)
                            );

                            try (PreparedStatement returningStmt = conn.prepareStatement(returningSql)) {
                                returningStmt.setObject(1, generatedKeys.getObject(1));
                                ResultSet retRs = returningStmt.executeQuery();
                                ResultSetMetaData retMeta = retRs.getMetaData();
                                int retColumnCount = retMeta.getColumnCount();

                                for (int i = 1; i <= retColumnCount; i++) {
                                    DbData.Column column = new DbData.Column();
                                    column.setTableName(retMeta.getTableName(i));
                                    column.setName(retMeta.getColumnName(i));
                                    column.setLabel(retMeta.getColumnLabel(i));
                                    String columnTypeName = retMeta.getColumnTypeName(i);
                                    column.setTypeName(columnTypeName);
                                    column.setType(retMeta.getColumnType(i));
                                    column.setLength(retMeta.getPrecision(i));
                                    column.setScale(retMeta.getScale(i));
                                    dbData.addColumn(column);
                                }

                                // The extra ROWID column carries the primary key's name and lists
                                // the key column in refColumnNames, recording which column
                                // identifies the returned row.
                                DbData.Column rowIdColumn = new DbData.Column();
                                rowIdColumn.setTableName(pk.getString("TABLE_NAME"));
                                rowIdColumn.setName(pk.getString("PK_NAME"));
                                rowIdColumn.setLabel("ROWID");
                                rowIdColumn.setType(Types.ROWID);
                                rowIdColumn.setTypeName("ROWID");
                                rowIdColumn.getRefColumnNames().add(pkColumnName);
                                dbData.addColumn(rowIdColumn);

                                // Returned rows are added after the columns, at most one because
                                // of FETCH FIRST 1 ROWS ONLY.
                                while (retRs.next()) {
                                    DbData.Row row = new DbData.Row();
                                    for (int i = 1; i <= retColumnCount; i++) {
                                        processData(retMeta, i, retRs, session, row, (t, idx) -> processSelfData(t, idx, session, retRs, row, retMeta));
                                    }
                                    dbData.addRow(row);
                                }
                                retRs.close();
                            }
                        }
                        pk.close();
                    }
                    generatedKeys.close();
                }
                // Closing here does not disturb the try-with-resources close that follows, since
                // JDBC makes closing a closed statement a no-op.
                stmt.close();
            }

            // Commit happens only when auto-commit is requested, and then only if rows changed or
            // isDML rejects the statement. Example: a DML statement changing 0 rows stays
            // uncommitted, while a statement isDML rejects is committed even at count 0.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            if (sqlWrapper.isRemember()) {
                // History is saved only when the wrapper asks, with the trimmed SQL, the start
                // time and the duration.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // SQL errors return the message plus a DbData holding only SQLState and the vendor
            // error code, and the statement registration is dropped.
            log.error("SQL execution failed", e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            // IOException comes from reading column data during processData.
            log.error("Failed to process input stream", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Adds the raw getObject value of one column to the row. If the read fails nothing is added,
     * so that row ends up one value short of the column count.
     */
    private void processSelfData(String typeName, Integer index, Session session, ResultSet rs, DbData.Row row, ResultSetMetaData metaData) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Runs one prepared statement once per parameter list as a JDBC batch and sums the update
     * counts, so three lists that each change one row give 3. An empty params list runs an empty
     * batch with count 0, which a DML statement does not commit.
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

        String sql = sqlWrapper.getSql();
        String executionId = sqlWrapper.getExecutionId();

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    try {
                        // processInParam converts and binds each value using the wrapper. Any
                        // failure returns at once, before executeBatch, so none of the batch runs.
                        processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                pstmt.addBatch();
            }

            int[] updateCounts = pstmt.executeBatch();
            int updateCount = Arrays.stream(updateCounts).sum();
            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount);

            // The commit rule is the same as in execute; here uncommitted is also set explicitly
            // when no commit happens.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            } else {
                dbData.setUncommitted(true);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Batch execution failed", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Continues a ResultSet parked by execute, returning up to 50 more rows without repeating
     * column metadata. While rows may remain, the same rsId comes back; once they are exhausted
     * the set is removed, closed and unregistered. Example with 100 rows left: the first two calls
     * return 50 each and keep the rsId, since the cursor rests on the last row, and a third call
     * reads none and closes it.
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

        // The ResultSet is registered again under the execution id stored with it, the same id
        // isCancelled is checked against below.
        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);

        try {
            DbData dbData = new DbData();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            while (rs.next()) {
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, rs, session, row, (t, idx) -> processSelfData(t, idx, session, rs, row, metaData));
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

            if (rs.isAfterLast()) {
                dbData.setRsId(null);
                session.removeResultSet(rsId).close();
                unregisterResultSet(executionId);
            } else {
                dbData.setRsId(rsId);
            }

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Hands back a stream cached in the session under blobId, rewound with reset so each call
     * starts from the marked position. A stream without mark support makes reset throw, and the
     * call fails.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        InputStream inputStream = session.getStream(blobId);
        if (inputStream == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }

        try {
            inputStream.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        return ResultGenerator.genOkResult(inputStream);
    }

    /**
     * Commits on the connection from getConnection. The driver's message is only logged, and the
     * result carries a fixed text.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            conn.commit();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CommitFailed"));
        }
    }

    /**
     * Rolls back everything since the last commit on the session's connection; as with commit,
     * failure detail stays in the log.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            conn.rollback();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed"));
        }
    }

    /**
     * Removes and closes a parked ResultSet. An unknown rsId is not an error, so repeated calls
     * succeed, and a close failure is only logged.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        ResultSet rs = session.removeResultSet(rsId);
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                log.error("Failed to close result set", e);
            }
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Prefixes the statement with EXPLAIN PLAN FOR and joins the first column of every returned
     * row into plain text, one line per row. The statement text is used without the wrapper's
     * parameters.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        ExplainData explainData = new ExplainData();
        // HSQLDB 使用 EXPLAIN PLAN FOR 语法
        String sql = "EXPLAIN PLAN FOR " + sqlWrapper.getSql();

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder planText = new StringBuilder();
            while (rs.next()) {
                planText.append(rs.getString(1)).append("\n");
            }
            explainData.setPlainText(planText.toString());
            return ResultGenerator.genOkResult(explainData);
        } catch (SQLException e) {
            log.error("Failed to explain query", e);
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Searchable lookups use the inherited cacheTypes and others use rootTypes; either list of
     * type names becomes getObjectList's filter.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        List<String> allTypeNames = searchable ? cacheTypes : rootTypes;
        return getObjectList(sessionId, schemaName, allTypeNames);
    }

    /**
     * Returns columns without checking whether the table exists, so an unknown name gives an empty
     * list marked ok.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        List<DbColumn> columns = getColumns(schemaName, tableName, conn);
        return ResultGenerator.genOkResult(columns);
    }
}
