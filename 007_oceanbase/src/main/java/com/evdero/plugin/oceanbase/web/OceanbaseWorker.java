/*
 * Serves a database client's backend for an OceanBase server, reading catalog data from the
 * MySQL-style information_schema views and running user SQL. connect opens a connection with
 * auto-commit off and files it as a Session in sessionMap under a random id. Every other call
 * passes that id back, and getConnection reopens the connection from the stored DbCfg when it has
 * been closed. The catalog methods turn information_schema rows into DTOs, and getTableAndView
 * gathers columns, constraints, indexes, triggers and partitions for one table. execute returns
 * rows in pages of 50 and parks an unfinished ResultSet in the session for loadMoreData, while the
 * session's dirty flag records pending changes that commit or rollback later settle.
 */
package com.evdero.plugin.oceanbase.web;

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
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Keeps no connection state of its own beyond rootTypes. Sessions, open result sets and dirty
 * flags live in Session objects inside sessionMap, which comes from AbstractWorker along with
 * adapter, memo, cacheTypes and the statement registration and cancellation helpers. Most public
 * methods begin by resolving a session id and report failure as a Result from ResultGenerator
 * instead of throwing.
 */
public class OceanbaseWorker extends AbstractWorker {
    private static final Logger log = LoggerFactory.getLogger(OceanbaseWorker.class);
    /**
     * Type names used as the default filter for getObjectsFast, in the spaced form that
     * getObjectList's query compares against and that it turns back into enum names with
     * underscores.
     */
    private final List<String> rootTypes;

    public OceanbaseWorker(Memo memo) {
        super(memo, new OceanbaseAdapter());
        // Each adapter root type's enum name has underscores turned into spaces, so a constant
        // named FOO_BAR would be stored as "FOO BAR". getObjectList reverses this with replace("
        // ", "_") before ObjectType.valueOf.
        rootTypes = Stream.of(adapter.getRootTypes()).map(Enum::name).map(name -> name.replace("_", " ")).toList();
    }

    /**
     * Opens a new connection from the given settings and returns the new session id, or a failed
     * Result carrying the driver's message or the ConnectFailed text. The Session keeps dbCfg so
     * getConnection can later rebuild the same connection.
     */
    public Result<String> connect(DbCfg dbCfg) {
        Connection conn;
        String sessionId;
        Properties props = new Properties();
        applyConnectionProperties(dbCfg, props);
        String jdbcUrl = buildJdbcUrl(dbCfg);
        try {
            conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(tr("ConnectFailed"));
            }

            // With auto-commit off, changes stay pending until commit, rollback or the auto-commit
            // handling inside execute and executeBatch. The session's dirty flag tracks whether
            // such changes exist.
            conn.setAutoCommit(false);

            try (Statement stmt = conn.createStatement()) {
                // Sets a server user variable to a fixed client name on this connection only. The
                // statement is closed by try-with-resources before the session is stored.
                stmt.execute("set @client_name = '%s'".formatted("SQLife"));
            }

            // The session is registered only after both setup statements succeed. If either
            // throws, the SQLException branch returns and no id is issued.
            sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
        } catch (SQLException e) {
            log.error("Failed to connect to OceanBase", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult(sessionId);
    }

    /**
     * Switches the current schema with a USE statement on the connection already held by the
     * session. This path does not go through getConnection, so a closed connection is not reopened
     * here and the driver's error is returned instead.
     */
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        try (Statement stmt = conn.createStatement()) {
            // Backticks inside the name are doubled so the whole name stays one quoted identifier:
            // my`db becomes `my``db`. String.valueOf turns a null name into the text null, which
            // is then quoted like any other name.
            stmt.execute("use `" + String.valueOf(schemaName).replace("`", "``") + "`");
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns a live connection for the session, or null when the id is unknown or reopening
     * fails. A missing id needs no cleanup, since remove on an absent key changes nothing. A
     * closed connection is replaced by a new one built from the stored DbCfg, so a new connection
     * starts a new server session and earlier session state such as USE does not carry over.
     */
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection conn = session.getConnection();
        try {
            if (conn == null || conn.isClosed()) {
                DbCfg dbCfg = session.getDbCfg();
                Properties props = new Properties();
                applyConnectionProperties(dbCfg, props);
                String jdbcUrl = buildJdbcUrl(dbCfg);
                conn = connectWithDriver(jdbcUrl, props);
                if (conn == null) {
                    return null;
                }
                // The replacement connection gets the same manual-commit mode as connect sets, and
                // it is stored back so later calls reuse it.
                conn.setAutoCommit(false);
                session.setConnection(conn);
            }
        } catch (SQLException e) {
            log.error("Failed to reconnect to OceanBase", e);
            return null;
        }
        return conn;
    }

    /**
     * Copies credentials and then every non-blank option into the driver properties. getDbOpt is a
     * map of groups, each a map of key to value, and all groups are flattened into one Properties
     * object. Because options are written after user and password, an option with the key user or
     * password replaces them. A key found in more than one group keeps the value written last.
     */
    private void applyConnectionProperties(DbCfg dbCfg, Properties props) {
        if (dbCfg.getDbUser() != null) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null) {
            props.setProperty("password", dbCfg.getDbPwd());
        }

        if (dbCfg.getDbOpt() == null) {
            return;
        }
        dbCfg.getDbOpt().values().forEach(map -> map.forEach((key, value) -> {
            // Null and whitespace-only values are skipped, so an empty form field never reaches
            // the driver as an empty property.
            if (value == null || value.toString().isBlank()) {
                return;
            }
            props.setProperty(key, value.toString());
        }));
    }

    private String buildJdbcUrl(DbCfg dbCfg) {
        return "jdbc:oceanbase://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
    }

    // Drivers from the plugin's module layer are tried first, then those visible to its class loader.
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        Module module = getClass().getModule();
        // getLayer returns null when the class lives in an unnamed module, such as one loaded from
        // the class path. In that case only the class-loader lookup below runs.
        ModuleLayer layer = module.getLayer();

        if (layer != null) {
            // The class-loader lookup runs only if this call returns null, meaning no layer driver
            // accepted the URL. If a layer driver threw, its exception propagates from here and
            // the fallback is never tried.
            Connection conn = tryDriversFromLoader(ServiceLoader.load(layer, Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }

        Connection conn = tryDriversFromLoader(
                ServiceLoader.load(Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }

        // Reached only when neither lookup found a driver that accepted the URL and none of them
        // threw.
        throw new SQLException("No suitable OceanBase driver found for " + url);
    }

    /**
     * Tries each driver the ServiceLoader yields, in its iteration order, and returns the first
     * non-null connection. Per the JDBC Driver contract, connect returns null for a URL the driver
     * does not handle. A thrown SQLException is kept while later drivers are still tried. The
     * method returns null only when no driver threw; otherwise it rethrows the last failure, and
     * earlier failures are lost.
     */
    private Connection tryDriversFromLoader(
            ServiceLoader<Driver> serviceLoader, String url, Properties props) throws SQLException {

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
     * Lists every schema the server reports, system schemas included, with no filtering.
     */
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = "select SCHEMA_NAME from information_schema.SCHEMATA";

        List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
            DBSchema schema = new DBSchema();
            try {
                // A read error is logged and the row still yields a DBSchema with no name, so the
                // list length always equals the row count.
                schema.setSchemaName(rs.getString("SCHEMA_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get schema", e);
            }
            return schema;
        });

        return ResultGenerator.genOkResult(schemaList);
    }

    /**
     * Lists tables, views, triggers, routines and events as DbObjects from one UNION ALL of four
     * information_schema views. schemaName narrows every branch when it is not blank. objectTypes
     * narrows by kind, and an empty list means every kind. objectTypes itself must not be null,
     * because isEmpty is called on it.
     */
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String whereClause, triggerWhereClause, routineWhereClause, eventWhereClause;
        List<String> clauseParams = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            whereClause = "where t.TABLE_SCHEMA = ?";
            triggerWhereClause = "where t.TRIGGER_SCHEMA = ?";
            routineWhereClause = "where t.ROUTINE_SCHEMA = ?";
            eventWhereClause = "where t.EVENT_SCHEMA = ?";
            clauseParams.add(schemaName);
        } else {
            // The always-true condition lets the type filter below be appended with a plain "and"
            // whether or not a schema filter exists.
            whereClause = "where 1 = 1";
            triggerWhereClause = "where 1 = 1";
            routineWhereClause = "where 1 = 1";
            eventWhereClause = "where 1 = 1";
        }

        if (!objectTypes.isEmpty()) {
            // One placeholder per requested type: ["TABLE", "VIEW"] gives "(?, ?)". The list
            // itself is bound as parameters, so type names never enter the SQL text.
            String typeNames = objectTypes.stream().map(type -> "?").collect(Collectors.joining(", ", "(", ")"));
            // Uses the same CASE expression as the select list, so any table type other than VIEW,
            // such as BASE TABLE, is filtered as TABLE, exactly as it is reported.
            whereClause += " and case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end in %s".formatted(typeNames);
            // Comparing a constant against the list makes this branch all or nothing: triggers
            // appear only if "TRIGGER" was requested. The event branch works the same way.
            triggerWhereClause += " and 'TRIGGER' in %s".formatted(typeNames);
            routineWhereClause += " and t.ROUTINE_TYPE in %s".formatted(typeNames);
            eventWhereClause += " and 'EVENT' in %s".formatted(typeNames);
            clauseParams.addAll(objectTypes);
        }
        List<String> queryParams = new ArrayList<>();
        // Each of the four WHERE clauses holds the same placeholders in the same order, so the
        // parameters are repeated once per branch. For schema s and types [TABLE, VIEW],
        // clauseParams is [s, TABLE, VIEW] and queryParams holds those three values four times, 12
        // in all, matching the 12 question marks in union order.
        for (int i = 0; i < 4; i++) {
            queryParams.addAll(clauseParams);
        }

        String sql = """
                select
                    t.TABLE_NAME as object_name, t.TABLE_SCHEMA as schema_name,
                    case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end as object_type,
                    t.TABLE_COMMENT as comment
                from information_schema.TABLES t
                %s
                union all
                select
                    t.TRIGGER_NAME as object_name, t.TRIGGER_SCHEMA as schema_name,
                    'TRIGGER' as object_type,
                    '' as comment
                from information_schema.TRIGGERS t
                %s
                union all
                select
                    t.ROUTINE_NAME as object_name, t.ROUTINE_SCHEMA as schema_name,
                    t.ROUTINE_TYPE as object_type,
                    '' as comment
                from information_schema.ROUTINES t
                %s
                union all
                select
                    t.EVENT_NAME as object_name, t.EVENT_SCHEMA as schema_name,
                    'EVENT' as object_type,
                    '' as comment
                from information_schema.EVENTS t
                %s
                """
                .formatted(whereClause, triggerWhereClause, routineWhereClause, eventWhereClause);

        List<DbObject> objectList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < queryParams.size(); i++) {
                pstmt.setString(i + 1, queryParams.get(i));
            }
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    DbObject dbObject = new DbObject();
                    dbObject.setObjectName(resultSet.getString("object_name"));
                    dbObject.setSchemaName(resultSet.getString("schema_name"));
                    // The id is a hash of schema and name only, so objects in different schemas
                    // usually differ. A table and a trigger with the same name in the same schema
                    // get the same id.
                    dbObject.setObjectId(Objects.hash(dbObject.getSchemaName(), dbObject.getObjectName()));
                    dbObject.setComment(resultSet.getString("comment"));
                    String objectTypeName = resultSet.getString("object_type");
                    // The reported type must map onto an ObjectType constant once spaces become
                    // underscores; for example, a routine type "X Y" would need the constant X_Y.
                    ObjectType type = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                    dbObject.setObjectType(type);
                    objectList.add(dbObject);
                }
            }
        } catch (SQLException e) {
            // On a query failure, the rows read so far are still returned in an OK result, so a
            // caller cannot tell a failed listing from a short one.
            log.error("Failed to get object", e);
        }
        return ResultGenerator.genOkResult(objectList);
    }

    /**
     * Checks the connection first, then asks getObjectList for every object kind in the schema
     * through the empty type list.
     */
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        return getObjectList(sessionId, schemaName, Collections.emptyList());
    }

    /**
     * Returns only base tables of one schema, without views or system views, with row count,
     * engine and collation straight from information_schema.TABLES. getLong yields 0 when
     * TABLE_ROWS is NULL.
     */
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_ROWS, TABLE_COMMENT, ENGINE, TABLE_COLLATION
                from information_schema.TABLES
                where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE'
                """;

        List<DbTable> tableList = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                table.setRowCount(rs.getLong("TABLE_ROWS"));
                table.setComment(rs.getString("TABLE_COMMENT"));
                table.setEngine(rs.getString("ENGINE"));
                table.setCollation(rs.getString("TABLE_COLLATION"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });

        return ResultGenerator.genOkResult(tableList);
    }

    /**
     * Resolves one name to a full DbTable or a DbView, in a fixed order. A blank schema falls back
     * to the session's database name. Columns are read first, and none at all means neither a
     * table nor a view exists. Next a TABLES row of type BASE TABLE or SYSTEM VIEW produces a
     * DbTable with all its parts. Failing that, a VIEWS row produces a DbView. getTableDDL relies
     * on the DbTable branch coming first.
     */
    public Result<? extends DbTableOrView> getTableAndView(String sessionId,
                                                           String schemaName, String objectName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        if (schemaName == null || schemaName.isBlank()) {
            schemaName = session.getDbCfg().getDbSid();
        }

        List<DbColumn> allColumns = getColumns(schemaName, objectName, conn);
        // information_schema.columns lists the columns of views as well as tables, so an empty
        // list rules out both kinds before any other query runs.
        if (allColumns.isEmpty()) {
            return ResultGenerator.genFailedResult(tr("TableNotFound").formatted(objectName));
        }

        String sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE, ENGINE, VERSION,
                    ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH,
                    DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME,
                    TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT
                from information_schema.TABLES
                where table_schema = ? and table_name = ?
                    and TABLE_TYPE in ('BASE TABLE', 'SYSTEM VIEW')
                """;

        List<DbTable> tableRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                // The id hashes the requested objectName rather than the returned TABLE_NAME,
                // which gives the same value as getObjectList when the two names match.
                table.setObjectId(Objects.hash(table.getSchemaName(), objectName));
                table.setTableType(rs.getString("TABLE_TYPE"));
                table.setEngine(rs.getString("ENGINE"));
                table.setVersion(rs.getLong("VERSION"));
                table.setRowFormat(rs.getString("ROW_FORMAT"));
                table.setRowCount(rs.getLong("TABLE_ROWS"));
                table.setAvgRowLength(rs.getLong("AVG_ROW_LENGTH"));
                table.setDataLength(rs.getLong("DATA_LENGTH"));
                table.setMaxDataLength(rs.getLong("MAX_DATA_LENGTH"));
                table.setIndexLength(rs.getLong("INDEX_LENGTH"));
                table.setDataFree(rs.getLong("DATA_FREE"));
                table.setAutoIncrement(rs.getLong("AUTO_INCREMENT"));
                table.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                table.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
                table.setCheckTime(rs.getTimestamp("CHECK_TIME"));
                table.setCollation(rs.getString("TABLE_COLLATION"));
                table.setChecksum(rs.getLong("CHECKSUM"));
                table.setCreateOptions(rs.getString("CREATE_OPTIONS"));
                table.setComment(rs.getString("TABLE_COMMENT"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });
        DbTable dbTable = tableRows.isEmpty() ? null : tableRows.getFirst();
        if (dbTable != null) {
            dbTable.getColumns().addAll(allColumns);

            List<DbTable.Constraint> constraints = getConstraints(schemaName, objectName, conn);
            dbTable.getConstraints().addAll(constraints);

            List<DbTable.Index> indexes = getIndices(schemaName, objectName, conn);
            for (DbTable.Index idx : indexes) {
                // Flags an index that backs a key constraint. getConstraints names a primary key's
                // index PRIMARY and a unique constraint's index after the constraint, so those
                // match here by schema and index name. Foreign keys and check constraints carry no
                // index name and never match.
                if (constraints.stream().anyMatch(con -> idx.getSchemaName().equals(con.getIndexSchema())
                        && idx.getIndexName().equals(con.getIndexName()))){
                    idx.setConstraint(true);
                }
            }
            dbTable.getIndices().addAll(indexes);

            sql = """
                    select
                        TRIGGER_NAME, TRIGGER_SCHEMA, EVENT_OBJECT_TABLE, EVENT_MANIPULATION, ACTION_STATEMENT,
                        ACTION_TIMING, ACTION_ORIENTATION, ACTION_REFERENCE_OLD_TABLE, ACTION_REFERENCE_NEW_TABLE
                    from information_schema.TRIGGERS
                    where TRIGGER_SCHEMA = ? and EVENT_OBJECT_TABLE = ?
                    """;

            // Trigger type comes from ACTION_TIMING, for example BEFORE or AFTER. Event comes from
            // EVENT_MANIPULATION, for example INSERT. The description holds the trigger body from
            // ACTION_STATEMENT.
            List<DbTrigger> triggers = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
                DbTrigger dbTrigger = new DbTrigger();
                try {
                    dbTrigger.setName(rs.getString("TRIGGER_NAME"));
                    dbTrigger.setSchemaName(rs.getString("TRIGGER_SCHEMA"));
                    dbTrigger.setTableName(rs.getString("EVENT_OBJECT_TABLE"));
                    dbTrigger.setObjectId(Objects.hash(dbTrigger.getSchemaName(), dbTrigger.getName()));
                    dbTrigger.setType(rs.getString("ACTION_TIMING"));
                    dbTrigger.setEvent(rs.getString("EVENT_MANIPULATION"));
                    dbTrigger.setDescription(rs.getString("ACTION_STATEMENT"));
                } catch (SQLException e) {
                    log.error("Failed to get trigger", e);
                }
                return dbTrigger;
            });
            dbTable.getTriggers().addAll(triggers);

            // getPartitions returns partitions ordered by position, so the table's partition type
            // and columns come from the first partition. The subpartition type comes from that
            // partition's first child.
            List<DbTable.Partition> partitions = getPartitions(schemaName, objectName, conn);
            if (!partitions.isEmpty()) {
                DbTable.Partition firstPartition = partitions.getFirst();
                dbTable.setPartitionType(firstPartition.getType());
                dbTable.setPartitionColumns(firstPartition.getPartitionColumns());
                if (!firstPartition.getSubPartitions().isEmpty()) {
                    dbTable.setSubPartitionType(firstPartition.getSubPartitions().getFirst().getType());
                }
            }
            dbTable.getPartitions().addAll(partitions);

            return ResultGenerator.genOkResult(dbTable);
        }

        // Reached only when no base table or system view row matched. The columns read at the
        // start are reused for the view.
        sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION
                from information_schema.VIEWS
                where table_schema = ? and table_name = ?
                """;

        List<DbView> viewRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
            DbView dbView = new DbView();
            try {
                dbView.setName(rs.getString("TABLE_NAME"));
                dbView.setSchemaName(rs.getString("TABLE_SCHEMA"));
                dbView.setObjectId(Objects.hash(dbView.getSchemaName(), objectName));
                dbView.setDefinition(rs.getString("VIEW_DEFINITION"));
            } catch (SQLException e) {
                log.error("Failed to get view", e);
            }
            return dbView;
        });
        DbView view = viewRows.isEmpty() ? null : viewRows.getFirst();
        if (view != null) {
            view.getColumns().addAll(allColumns);
            return ResultGenerator.genOkResult(view);
        }
        // Columns existed but neither a TABLES row of the accepted types nor a VIEWS row matched,
        // as can happen for a table type outside BASE TABLE and SYSTEM VIEW.
        return ResultGenerator.genFailedResult(tr("TableOrViewNotFound").formatted(objectName));
    }

    /**
     * Builds the partition tree of one table from information_schema.PARTITIONS. Each row becomes
     * a plain map first, and the maps are then grouped into Partition objects with subpartitions
     * attached.
     */
    private List<DbTable.Partition> getPartitions(
            String schemaName, String objectName, Connection conn) {

        // The not-null test on partition_name drops the single placeholder row that an
        // unpartitioned table has, so such a table yields an empty list.
        String sql = """
                select
                    partition_name, subpartition_name, partition_ordinal_position,
                    subpartition_ordinal_position, partition_method, subpartition_method,
                    partition_expression, subpartition_expression,
                    table_rows, partition_description
                from information_schema.PARTITIONS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                    and partition_name is not null
                """;

        List<Map<String, Object>> partitionRows =
                DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
                    Map<String, Object> row = new HashMap<>();
                    try {
                        row.put("partition_name", rs.getString("partition_name"));
                        row.put("subpartition_name", rs.getString("subpartition_name"));
                        row.put("partition_ordinal_position", rs.getLong("partition_ordinal_position"));
                        row.put("subpartition_ordinal_position", rs.getLong("subpartition_ordinal_position"));
                        row.put("partition_method", rs.getString("partition_method"));
                        row.put("subpartition_method", rs.getString("subpartition_method"));
                        row.put("partition_expression", rs.getString("partition_expression"));
                        row.put("subpartition_expression", rs.getString("subpartition_expression"));
                        row.put("table_rows", rs.getLong("table_rows"));
                        row.put("partition_description", rs.getString("partition_description"));
                    } catch (SQLException e) {
                        log.error("Failed to get partition", e);
                    }
                    return row;
                });

        // Rows are grouped by top-level partition; subpartition rows become children of their partition.
        return partitionRows.stream()
                .collect(Collectors.groupingBy(row -> {
                            DbTable.Partition p = new DbTable.Partition();
                            // getLong returns 0 for SQL NULL and is boxed when put in the map, so
                            // this cast never meets null. The position also serves as the
                            // partition's object id.
                            int position = ((Long) row.get("partition_ordinal_position")).intValue();
                            p.setObjectId(position);
                            p.setName((String) row.get("partition_name"));
                            p.setPosition(position);
                            p.setType((String) row.get("partition_method"));
                            String partitionColumn = (String) row.get("partition_expression");
                            if (partitionColumn != null && !partitionColumn.isBlank()) {
                                p.setPartitionColumns(List.of(partitionColumn));
                            }
                            // When several rows fall into one group, the key object built from the
                            // first of them is the one kept. So for a composite partition this
                            // count is only that first subpartition's rows until the sum below
                            // replaces it.
                            p.setRowCount((Long) row.get("table_rows"));
                            // Bound values are recorded for every method except HASH, whose
                            // partitions have no value range.
                            if (!"HASH".equals(p.getType())) {
                                p.setHighValue((String) row.get("partition_description"));
                            }
                            return p;
                        },
                        Collectors.mapping(row -> {
                                    // Rows without a subpartition name map to null. Those nulls
                                    // are filtered out below, so a non-composite partition ends up
                                    // with an empty child list.
                                    String subpartitionName = (String) row.get("subpartition_name");
                                    if (subpartitionName != null && !subpartitionName.isBlank()) {
                                        DbTable.Partition sp = new DbTable.Partition();
                                        sp.setName(subpartitionName);
                                        int position = ((Long) row.get("subpartition_ordinal_position")).intValue();
                                        sp.setObjectId(position);
                                        sp.setPosition(position);
                                        sp.setType((String) row.get("subpartition_method"));
                                        String subPartitionColumn = (String) row.get("subpartition_expression");
                                        if (subPartitionColumn != null && !subPartitionColumn.isBlank()) {
                                            sp.setPartitionColumns(List.of(subPartitionColumn));
                                        }
                                        sp.setRowCount((Long) row.get("table_rows"));
                                        // The child reads partition_description from its own row,
                                        // under the same HASH exclusion as the parent.
                                        if (!"HASH".equals(sp.getType())) {
                                            sp.setHighValue((String) row.get("partition_description"));
                                        }
                                        return sp;
                                    }
                                    return null;
                                },
                                Collectors.toList())
                ))
                .entrySet()
                .stream()
                .map(entry -> {
                    DbTable.Partition partition = entry.getKey();
                    List<DbTable.Partition> subPartitions = entry.getValue().stream().filter(Objects::nonNull)
                            .sorted(Comparator.comparingInt(DbTable.Partition::getPosition)).toList();
                    // Only partitions with real subpartitions become composite. Their child type
                    // and columns come from the first child by position, and their row count
                    // becomes the children's total: children with 10 and 5 rows give 15.
                    if (!subPartitions.isEmpty()) {
                        DbTable.Partition firstSub = subPartitions.getFirst();
                        partition.setChildPartitionType(firstSub.getType());
                        partition.setChildPartitionColumns(firstSub.getPartitionColumns());
                        partition.setSubPartitions(subPartitions);
                        partition.setComposite(true);
                        partition.setRowCount(subPartitions.stream().mapToLong(DbTable.Partition::getRowCount).sum());
                    }
                    return partition;
                })
                .sorted(Comparator.comparingInt(DbTable.Partition::getPosition))
                .toList();
    }

    /**
     * Groups the STATISTICS rows of one table into Index objects, one row per indexed column. The
     * ORDER BY on index name and SEQ_IN_INDEX keeps each index's columns in index order, since the
     * mapping collector adds values in the order it meets them. An index on (a, b) arrives as two
     * rows and gets columnNames [a, b].
     */
    private List<DbTable.Index> getIndices(String schemaName, String objectName, Connection conn) {
        String sql = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;

        List<Map<String, String>> indexRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                row.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                row.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                row.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                row.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                row.put("COLLATION", rs.getString("COLLATION"));
                row.put("CARDINALITY", rs.getString("CARDINALITY"));
                row.put("SUB_PART", rs.getString("SUB_PART"));
                row.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return row;
        });

        return indexRows.stream().collect(Collectors.groupingBy(row -> {
                    DbTable.Index idx = new DbTable.Index();
                    idx.setSchemaName(row.get("INDEX_SCHEMA"));
                    idx.setIndexName(row.get("INDEX_NAME"));
                    idx.setObjectId(Objects.hash(idx.getSchemaName(), idx.getIndexName()));
                    idx.setTableName(row.get("TABLE_NAME"));
                    idx.setType(row.get("INDEX_TYPE"));
                    // An index is primary only when its name is exactly PRIMARY.
                    if (idx.getIndexName().equals("PRIMARY")) {
                        idx.setPrimaryIndex(true);
                    }
                    // NON_UNIQUE is read as text, so the index is unique only when the value is
                    // the string "0".
                    idx.setUnique("0".equals(row.get("NON_UNIQUE")));
                    return idx;
                }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
                )
                .entrySet()
                .stream()
                .map(entry -> {
                    DbTable.Index idx = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    idx.setColumnNames(columnNames);
                    return idx;
                })
                .sorted(new IndexComparator())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Collects every constraint of one table. The join of TABLE_CONSTRAINTS with KEY_COLUMN_USAGE
     * yields key-based constraints, one row per column in ORDINAL_POSITION order. Check
     * constraints are added from a second query when the server has the view for them, and the
     * combined list is sorted at the end.
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String objectName, Connection conn) {
        String sql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA, t1.CONSTRAINT_TYPE,
                    t2.COLUMN_NAME,
                    t2.REFERENCED_TABLE_SCHEMA, t2.REFERENCED_TABLE_NAME, t2.REFERENCED_COLUMN_NAME
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.KEY_COLUMN_USAGE t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.TABLE_NAME = t2.TABLE_NAME
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                order by t1.CONSTRAINT_NAME, t2.ORDINAL_POSITION
                """;

        List<Map<String, String>> consRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                row.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                row.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                row.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                row.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                row.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return row;
        });

        List<DbTable.Constraint> constraints = consRows.stream().collect(Collectors.groupingBy(row -> {
                    DbTable.Constraint cons = new DbTable.Constraint();
                    cons.setSchemaName(row.get("CONSTRAINT_SCHEMA"));
                    cons.setIndexSchema(row.get("CONSTRAINT_SCHEMA"));
                    cons.setName(row.get("CONSTRAINT_NAME"));
                    cons.setTableName(row.get("TABLE_NAME"));
                    // The id hashes the requested schema, the table and the constraint name, so
                    // the same constraint gets the same id on every load. Check constraints use
                    // the same formula.
                    cons.setObjectId(Objects.hash(schemaName, objectName, cons.getName()));
                    String constraintType = row.get("CONSTRAINT_TYPE");
                    cons.setType(constraintType);
                    if (constraintType.equals("PRIMARY KEY")) {
                        cons.setIndexName("PRIMARY");
                    } else if (constraintType.equals("UNIQUE")) {
                        cons.setIndexName(row.get("CONSTRAINT_NAME"));
                    }
                    // Referenced schema, table and column come from the row that created the
                    // group, so each holds one value, not a list.
                    cons.setRefSchema(row.get("REFERENCED_TABLE_SCHEMA"));
                    cons.setRefTable(row.get("REFERENCED_TABLE_NAME"));
                    cons.setRefColumns(row.get("REFERENCED_COLUMN_NAME"));
                    return cons;
                },
                Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList()))
        )).entrySet().stream().map(entry -> {
            DbTable.Constraint cons = entry.getKey();
            List<String> columnNames = entry.getValue();
            cons.setColumnNames(columnNames);
            // The condition shown for a key constraint is its column list: columns a and b give
            // "a, b".
            cons.setCondition(String.join(", ", columnNames));
            return cons;
        }).collect(Collectors.toCollection(ArrayList::new));

        // CHECK_CONSTRAINTS is only queried when the server provides that view.
        sql = "select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'";

        // queryForInt's result is unboxed in the comparison, and only a positive count runs the
        // check-constraint query.
        Integer count = DbUtil.queryForInt(conn, sql);
        if (count > 0) {
            sql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                    t2.CHECK_CLAUSE
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                    and t1.CONSTRAINT_TYPE = 'CHECK'
                """;

            List<DbTable.Constraint> checkConstraints = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, objectName), rs -> {
                DbTable.Constraint cons = new DbTable.Constraint();
                try {
                    cons.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    cons.setName(rs.getString("CONSTRAINT_NAME"));
                    cons.setTableName(rs.getString("TABLE_NAME"));
                    cons.setObjectId(Objects.hash(schemaName, objectName, cons.getName()));
                    cons.setType("CHECK");
                    cons.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return cons;
            });

            constraints.addAll(checkConstraints);
        }

        // Sorts by type in descending string order, then by name ascending. UNIQUE, PRIMARY KEY,
        // FOREIGN KEY and CHECK therefore come out in that order, because U > P > F > C. Sorting
        // in place works because the list was collected into an ArrayList.
        constraints.sort((a, b) -> {
            int typeCompare = a.getType().compareTo(b.getType());
            if (typeCompare != 0) return -typeCompare;
            return a.getName().compareTo(b.getName());
        });

        return constraints;
    }

    /**
     * Reads columns in ordinal order from information_schema, then takes the JDBC type code of
     * each from DatabaseMetaData. Length and scale depend on the type family. Types outside the
     * switch keep only name, comment, nullability, full type and default.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection conn) {
        String sql = """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length, column_type,
                    numeric_precision, numeric_scale, datetime_precision
                from information_schema.columns
                where table_schema = ? and table_name = ?
                order by ordinal_position
                """;

        List<DbColumn> columns = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            DbColumn dbColumn = new DbColumn();
            try {
                dbColumn.setName(rs.getString("column_name"));
                dbColumn.setObjectId(rs.getInt("ordinal_position"));
                dbColumn.setComment(rs.getString("column_comment"));
                // Only the exact text YES marks a column nullable; any other value, null included,
                // gives false.
                dbColumn.setNullable("YES".equals(rs.getString("is_nullable")));
                String dataType = rs.getString("data_type");
                // column_type holds the full type, such as "int(10) unsigned", "enum('a','b')" or
                // "timestamp(3)".
                String columnType = rs.getString("column_type");
                dbColumn.setTypeName(columnType);
                switch (dataType) {
                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint" -> {
                        // Prefer the display width from column_type, e.g. int(11)
                        // Only a bare form like "int(11)" matches, giving length 11. Any other
                        // form, such as one with a trailing "unsigned", falls back to
                        // numeric_precision.
                        if (columnType != null && columnType.matches("\\w+\\(\\d+\\)")) {
                            // The regex keeps just the digits between the parentheses: "int(11)"
                            // becomes "11" and then length 11.
                            int length = Integer.parseInt(columnType.replaceAll("\\w+\\((\\d+)\\)", "$1"));
                            dbColumn.setLength(length);
                            dbColumn.setScale(0);
                        } else {
                            dbColumn.setLength(rs.getInt("numeric_precision"));
                            dbColumn.setScale(0);
                        }
                    }
                    case "float", "double", "decimal", "numeric" -> {
                        // Both numbers come from information_schema: decimal(10,2) gives length 10
                        // and scale 2.
                        dbColumn.setLength(rs.getInt("numeric_precision"));
                        dbColumn.setScale(rs.getInt("numeric_scale"));
                    }
                    case "char", "varchar", "binary", "varbinary",
                         "text", "tinytext", "mediumtext", "longtext" -> {
                        // A character or binary column's declared size becomes its length:
                        // varchar(255) gives 255. getLong is used because the largest text types
                        // report values beyond int range.
                        dbColumn.setLength(rs.getLong("character_maximum_length"));
                    }
                    // For date-time types the length holds fractional-second digits: datetime(3)
                    // gives 3, and a plain datetime gives 0.
                    case "datetime", "timestamp" -> dbColumn.setLength(rs.getInt("datetime_precision"));
                }
                // The stored value is the default expression as text, null when the column has no
                // default.
                dbColumn.setValue(rs.getString("column_default"));
            } catch (SQLException e1) {
                log.error("Failed to get column", e1);
            }
            return dbColumn;
        });

        // The JDBC type code comes from the driver's metadata.
        try (ResultSet extraRs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
            while (extraRs.next()) {
                try {
                    String columnName = extraRs.getString("COLUMN_NAME");
                    columns.stream().filter(column -> column.getName().equals(columnName))
                            .findFirst().ifPresent(column -> {
                                try {
                                    column.setType(extraRs.getInt("DATA_TYPE"));
                                } catch (SQLException e1) {
                                    log.error("Failed to get table columns", e1);
                                }
                            });
                } catch (SQLException e) {
                    log.error("Failed to get table columns", e);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get table columns", e);
        }

        return columns;
    }

    /**
     * Looks up one index by schema and index name across all tables in the schema. Results are
     * ordered by table and column sequence.
     */
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    SEQ_IN_INDEX, COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where table_schema = ? and index_name = ?
                order by TABLE_NAME, SEQ_IN_INDEX
                """;

        List<Map<String, String>> indexRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, indexName), rs -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                row.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                row.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                row.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                row.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                row.put("SEQ_IN_INDEX", rs.getString("SEQ_IN_INDEX"));
                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                row.put("COLLATION", rs.getString("COLLATION"));
                row.put("CARDINALITY", rs.getString("CARDINALITY"));
                row.put("SUB_PART", rs.getString("SUB_PART"));
                row.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return row;
        });

        // No STATISTICS row means the name is unknown in that schema, so the not-found result is
        // returned before any grouping.
        if (indexRows.isEmpty()) {
            return ResultGenerator.genFailedResult(tr("IndexNotFound").formatted(indexName));
        }

        // An index name such as PRIMARY can stand on several tables: the groups keep the rows'
        // order, so the first table by name answers.
        DbTable.Index index = indexRows.stream().collect(Collectors.groupingBy(row -> {
                    DbTable.Index idx = new DbTable.Index();
                    idx.setSchemaName(row.get("INDEX_SCHEMA"));
                    idx.setIndexName(row.get("INDEX_NAME"));
                    idx.setTableName(row.get("TABLE_NAME"));
                    idx.setType(row.get("INDEX_TYPE"));
                    // Primary is decided by the name, as in getIndices.
                    idx.setPrimaryIndex(idx.getIndexName().equals("PRIMARY"));
                    idx.setUnique("0".equals(row.get("NON_UNIQUE")));
                    // Unlike getTableAndView, this flag is set from INDEX_TYPE holding the text
                    // CONSTRAINT, not by matching against the table's constraints.
                    idx.setConstraint("CONSTRAINT".equals(row.get("INDEX_TYPE")));
                    return idx;
                }, LinkedHashMap::new, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
                ).entrySet()
                .stream()
                .map(entry -> {
                    DbTable.Index idx = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    idx.setColumnNames(columnNames);
                    return idx;
                })
                .findFirst()
                .orElse(null);

        if (index == null) {
            return ResultGenerator.genFailedResult(tr("IndexNotFound").formatted(indexName));
        }

        return ResultGenerator.genOkResult(index);
    }

    /**
     * Finds one constraint by schema and name. Key-based constraints are tried first through
     * KEY_COLUMN_USAGE, with columns in ordinal order. Only when none is found are check
     * constraints tried, and only if the server has the CHECK_CONSTRAINTS view. The availability
     * count runs in either case.
     */
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA, t1.CONSTRAINT_TYPE,
                    t2.COLUMN_NAME,
                    t2.REFERENCED_TABLE_SCHEMA, t2.REFERENCED_TABLE_NAME, t2.REFERENCED_COLUMN_NAME
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.KEY_COLUMN_USAGE t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.TABLE_NAME = t2.TABLE_NAME
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.CONSTRAINT_NAME = ?
                order by t2.ORDINAL_POSITION
                """;

        List<Map<String, String>> consRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, constraintName), rs -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                row.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                row.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                row.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                row.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                row.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return row;
        });

        // The constraint name, not the table, is the search key, so constraints of the same name
        // on several tables form several groups and findFirst picks one of them.
        DbTable.Constraint constraint = consRows.stream().collect(Collectors.groupingBy(row -> {
                    DbTable.Constraint cons = new DbTable.Constraint();
                    cons.setSchemaName(row.get("CONSTRAINT_SCHEMA"));
                    cons.setName(row.get("CONSTRAINT_NAME"));
                    cons.setTableName(row.get("TABLE_NAME"));
                    cons.setType(row.get("CONSTRAINT_TYPE"));
                    cons.setRefSchema(row.get("REFERENCED_TABLE_SCHEMA"));
                    cons.setRefTable(row.get("REFERENCED_TABLE_NAME"));
                    cons.setRefColumns(row.get("REFERENCED_COLUMN_NAME"));
                    return cons;
                }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList()))
        )).entrySet()
                .stream()
                .map(entry -> {
                    DbTable.Constraint cons = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    cons.setColumnNames(columnNames);
                    return cons;
                })
                .findFirst()
                .orElse(null);

        sql = "select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'";

        Integer count = DbUtil.queryForInt(conn, sql);
        if (constraint == null && count > 0) {
            sql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                    t2.CHECK_CLAUSE
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.CONSTRAINT_NAME = ?
                    and t1.CONSTRAINT_TYPE = 'CHECK'
                """;

            List<DbTable.Constraint> checkRows = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, constraintName), rs -> {
                DbTable.Constraint cons = new DbTable.Constraint();
                try {
                    cons.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    cons.setName(rs.getString("CONSTRAINT_NAME"));
                    cons.setTableName(rs.getString("TABLE_NAME"));
                    cons.setType("CHECK");
                    cons.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return cons;
            });
            // Only the first check row is used, and an existing key constraint is never replaced,
            // because this block runs only when constraint is null.
            DbTable.Constraint checkConstraint = checkRows.isEmpty() ? null : checkRows.getFirst();

            if (checkConstraint != null) {
                constraint = checkConstraint;
            }
        }

        if (constraint == null) {
            return ResultGenerator.genFailedResult(tr("ConstraintNotFound").formatted(constraintName));
        }

        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Returns DDL text for one object. Tables get DDL generated by the adapter from the DbTable
     * that getTableAndView assembles. Views, triggers, functions, procedures and events use the
     * server's SHOW CREATE output. With isWithSchema, schema s and object o are written as s.o;
     * otherwise o alone.
     */
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        String qualifiedName = option.isWithSchema() ? schemaName + "." + objectName : objectName;

        String tableDDL = switch (dbObject.getObjectType()) {
            case TABLE -> getTableDDL(sessionId, schemaName, objectName, option);
            case VIEW -> {
                String sql = "show create view %s".formatted(qualifiedName);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    // Each SHOW CREATE variant names its text column differently, so every branch
                    // reads its own label. A missing row yields null.
                    yield rs.next() ? rs.getString("Create View") : null;
                } catch (SQLException e) {
                    log.error("Failed to get view DDL", e);
                    yield null;
                }
            }
            case TRIGGER -> {
                String sql = "show create trigger %s".formatted(qualifiedName);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    yield rs.next() ? rs.getString("SQL Original Statement") : null;
                } catch (SQLException e) {
                    log.error("Failed to get trigger DDL", e);
                    yield null;
                }
            }
            case FUNCTION -> {
                String sql = "show create function %s".formatted(qualifiedName);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    yield rs.next() ? rs.getString("Create Function") : null;
                } catch (SQLException e) {
                    log.error("Failed to get function DDL", e);
                    yield null;
                }
            }
            case PROCEDURE -> {
                String sql = "show create procedure %s".formatted(qualifiedName);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    yield rs.next() ? rs.getString("Create Procedure") : null;
                } catch (SQLException e) {
                    log.error("Failed to get procedure DDL", e);
                    yield null;
                }
            }
            case EVENT -> {
                String sql = "show create event %s".formatted(qualifiedName);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    yield rs.next() ? rs.getString("Create Event") : null;
                } catch (SQLException e) {
                    log.error("Failed to get event DDL", e);
                    yield null;
                }
            }
            default -> null;
        };

        String definition = tableDDL;
        // Any null ends up here, whether the type had no branch, the row was missing or the query
        // failed, so all three report UnsupportedObjectType.
        if (definition == null) {
            return ResultGenerator.genFailedResult(tr("UnsupportedObjectType").formatted(objectName));
        }

        return ResultGenerator.genOkResult(definition);
    }

    /**
     * Goes through getTableAndView, so a blank schema falls back to the session's database. A code
     * of 200 with a DbTable is required, which means a name that resolves to a view yields null.
     */
    private String getTableDDL(String sessionId, String schemaName, String tableName, ObjectOption option) {
        Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, tableName);
        if ((result.getCode() == 200) && (result.getData() instanceof DbTable dbTable)) {
            return adapter.getTableDDL(dbTable, option);
        }
        return null;
    }

    /**
     * Runs one SQL statement and returns either the first page of rows or the update count.
     * Parameters are bound by processInParam before the statement is registered for cancellation
     * under the wrapper's execution id. For queries, up to 50 rows are read, and the result set is
     * either closed or parked in the session under a new rsId for loadMoreData. Commit follows the
     * wrapper's auto-commit flag and the session's dirty flag.
     */
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = sqlWrapper.getSql().trim();
        // The trimmed text is written back into the wrapper, so the history entry and any later
        // use of the wrapper see the same SQL that runs.
        sqlWrapper.setSql(sql);

        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        PreparedStatement stmt = null;
        String executionId = sqlWrapper.getExecutionId();
        try {
            long t1 = System.currentTimeMillis();

            // Generated keys are requested for every statement so the insert branch can read them
            // back.
            stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            PreparedStatement pstmt = stmt;
            for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                Object object = sqlWrapper.getInParams().get(i);
                try {
                    processInParam(sqlWrapper, i, conn, pstmt, object);
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    if (stmt != null) {
                        stmt.close();
                    }
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }
            registerStatement(executionId, stmt);

            boolean isResultSet = stmt.execute();
            // The fetch hint of 50 matches the page size used in the loops below.
            stmt.setFetchSize(50);

            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);

            // JDBC reports -1 as the update count when the statement produced a result set, so
            // queries never mark the session dirty here.
            int updateCount = stmt.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            // Any positive update count leaves changes pending and marks the session dirty. A
            // parsed CREATE TABLE statement is the one case exempted.
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
                session.setDirty(true);
            }

            Table defaultTable = sqlWrapper.getDefaultTable();
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);

                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int colIndex = 1; colIndex <= columnCount; colIndex++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(colIndex));
                    column.setName(metaData.getColumnName(colIndex));
                    column.setIndex(colIndex - 1);
                    column.setLabel(metaData.getColumnLabel(colIndex));
                    String columnTypeName = metaData.getColumnTypeName(colIndex);
                    column.setTypeName(columnTypeName);
                    column.setType(metaData.getColumnType(colIndex));
                    // Array type names get a [] suffix, and a leading underscore is removed first:
                    // _int4 becomes int4[], and text becomes text[].
                    if (column.getType() == Types.ARRAY) {
                        if (columnTypeName.startsWith("_")) {
                            column.setTypeName(columnTypeName.substring(1) + "[]");
                        } else {
                            column.setTypeName(columnTypeName + "[]");
                        }
                    }
                    column.setLength(metaData.getPrecision(colIndex));
                    column.setScale(metaData.getScale(colIndex));
                    dbData.addColumn(column);
                }
                // For a simple select on one table, a virtual row-id column from getVirtualRowId
                // is appended, but only when the query returns every column it refers to. If it
                // refers to [id], then select id, name gets it and select name does not.
                if (sqlWrapper.isSimpleSelect() && (defaultTable != null)) {
                    String tableName = defaultTable.getName();
                    // An unqualified table name is looked up in the session's configured database.
                    String schemaName = (defaultTable.getSchemaName() != null) ?
                            defaultTable.getSchemaName() : session.getDbCfg().getDbSid();
                    HashSet<String> queryColumns = dbData.getColumns().stream().map(DbData.Column::getName)
                            .collect(Collectors.toCollection(HashSet::new));

                    DbData.Column rowIdColumn = getVirtualRowId(conn, schemaName, tableName);
                    if (rowIdColumn != null && queryColumns.containsAll(rowIdColumn.getRefColumnNames())) {
                        dbData.addColumn(rowIdColumn);
                    }
                }

                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int colIndex = 1; colIndex <= columnCount; colIndex++) {
                        // processData converts each column's value, and processSelfData is the
                        // callback it receives, which reads the value with getObject.
                        processData(metaData, colIndex, rs, session, row,
                                (typeName, index) -> processSelfData(typeName, index, session, rs, row, metaData));
                    }
                    dbData.addRow(row);
                    // The page limit is checked before cancellation, so the 50th row ends the page
                    // even when a cancel is pending.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }

                // isAfterLast is true only when the loop ran past the last row, not when it
                // stopped at the page limit or was cancelled. An empty result is never after last,
                // so it is closed when no row was read.
                if (rs.isAfterLast() || dbData.getRows().isEmpty()) {
                    rs.close();
                    stmt.close();

                    dbData.setRsId(null);
                    // A clean session is committed after a finished query, which with auto-commit
                    // off closes the read transaction. A dirty session is left alone so its
                    // pending changes are kept.
                    if (!session.isDirty()) {
                        conn.commit();
                    }
                } else {
                    // Keep the open result set so further rows can be fetched later
                    String rsId = UUIDUtil.randomString();
                    // The statement stays open as the owner of the parked result set. loadMoreData
                    // closes it through rs.getStatement once the rows run out.
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                if (sqlWrapper.isInsert()) {
                    // Return the inserted row, looked up by its generated primary key
                    ResultSet generatedKeys = stmt.getGeneratedKeys();
                    if (generatedKeys.next()) {
                        // This path reads defaultTable without a null test, so an insert reaching
                        // it relies on the wrapper having set its target table.
                        String schemaName = (defaultTable.getSchemaName() != null) ?
                                defaultTable.getSchemaName() : session.getDbCfg().getDbSid();
                        DatabaseMetaData meta = conn.getMetaData();
                        ResultSet pk = meta.getPrimaryKeys(null, schemaName, defaultTable.getName());
                        // Only the first primary-key column returned is used, together with the
                        // first generated key value.
                        if (pk.next()) {
                            String pkColumnName = pk.getString("COLUMN_NAME");

                            String returningSql = """
                                    select * from %s.%s where %s = ? limit 1
                                    """.formatted(adapter.regularize(schemaName, true),
                                    adapter.regularize(defaultTable.getName(), true), pkColumnName);
                            try (PreparedStatement retuningStmt = conn.prepareStatement(returningSql)) {
                                // The generated key is bound as a parameter. limit 1 caps the
                                // lookup at the single inserted row.
                                retuningStmt.setObject(1, generatedKeys.getObject(1));
                                ResultSet retRs = retuningStmt.executeQuery();

                                ResultSetMetaData retMeta = retRs.getMetaData();
                                int retColumnCount = retMeta.getColumnCount();
                                for (int colIndex = 1; colIndex <= retColumnCount; colIndex++) {
                                    DbData.Column column = new DbData.Column();
                                    column.setTableName(retMeta.getTableName(colIndex));
                                    column.setName(retMeta.getColumnName(colIndex));
                                    column.setLabel(retMeta.getColumnLabel(colIndex));
                                    String columnTypeName = retMeta.getColumnTypeName(colIndex);
                                    column.setTypeName(columnTypeName);
                                    column.setType(retMeta.getColumnType(colIndex));
                                    if (column.getType() == Types.ARRAY) {
                                        if (columnTypeName.startsWith("_")) {
                                            column.setTypeName(columnTypeName.substring(1) + "[]");
                                        } else {
                                            column.setTypeName(columnTypeName + "[]");
                                        }
                                    }
                                    column.setLength(retMeta.getPrecision(colIndex));
                                    column.setScale(retMeta.getScale(colIndex));
                                    dbData.addColumn(column);
                                }

                                // Adds a synthetic ROWID column pointing at the primary-key
                                // column, so the returned row carries the same kind of row
                                // reference as the simple-select case.
                                DbData.Column rowIdColumn = new DbData.Column();
                                rowIdColumn.setTableName(pk.getString("TABLE_NAME"));
                                rowIdColumn.setName(pk.getString("PK_NAME"));
                                rowIdColumn.setLabel("ROWID");
                                rowIdColumn.setType(Types.ROWID);
                                rowIdColumn.setTypeName("ROWID");
                                rowIdColumn.getRefColumnNames().add(pkColumnName);
                                dbData.addColumn(rowIdColumn);

                                while (retRs.next()) {
                                    DbData.Row row = new DbData.Row();

                                    for (int colIndex = 1; colIndex <= retColumnCount; colIndex++) {
                                        processData(retMeta, colIndex, retRs, session, row,
                                                (typeName, index) -> processSelfData(typeName, index, session, retRs, row, retMeta));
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
                // Statements without a result set are closed at once, because nothing is parked
                // for later pages.
                stmt.close();
            }

            // In auto-commit mode, a commit happens when rows changed or when the statement is not
            // DML. An UPDATE that matches 0 rows commits nothing and leaves the dirty flag as it
            // was, while DDL always commits.
            if (sqlWrapper.isAutoCommit()) {
                if (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML()) {
                    conn.commit();
                    session.setDirty(false);
                    dbData.setUncommitted(false);
                }
            }

            long t2 = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", t2 - t1);

            dbData.setDuration(t2 - t1);

            if (sqlWrapper.isRemember()) {
                // History records the executed text, the start time t1 and the duration, only when
                // the wrapper asks for it.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(),
                        sql, t1, dbData.getDuration());
            }

            unregisterStatement(executionId);

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // The statement may be open or already closed at this point. Close is attempted in
            // either case, and its own failure is only logged.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }

            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage(), e);

            // The SQLState and vendor error code travel back in a DbData next to the message, so
            // callers can react to specific server errors.
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());

            unregisterStatement(executionId);

            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Runs one prepared statement once per parameter group as a JDBC batch. The total update count
     * decides commit in auto-commit mode. Without auto-commit the session is always marked dirty,
     * even when no rows changed.
     */
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> paramGroup) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        // One trailing terminator is dropped, either / or ;, because the prepared statement needs
        // bare SQL. "insert ... values (?);" runs as "insert ... values (?)", while a doubled ";;"
        // keeps one. The wrapper still holds the trimmed text with its terminator.
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }

        log.info("SQL for executeBatch: {}", sql);
        log.info("Param Group Count: {}", paramGroup.size());

        String executionId = sqlWrapper.getExecutionId();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);

            long t1 = System.currentTimeMillis();
            for (List<Object> params : paramGroup) {
                // Parameters are bound by position within each group before addBatch, so each
                // group must supply values in the statement's placeholder order.
                for (int i = 0; i < params.size(); i++) {
                    Object object = params.get(i);
                    try {
                        processInParam(sqlWrapper, i, conn, pstmt, object);
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                pstmt.addBatch();
            }

            int[] updateCounts = pstmt.executeBatch();
            // JDBC uses negative values such as SUCCESS_NO_INFO (-2) for statements without a
            // known count. Three groups each reporting -2 sum to -6, which records 3 updates. A
            // mix such as [1, -2] sums to -1 and records 2.
            int updateCount = IntStream.of(updateCounts).sum();

            DbData dbData = new DbData();
            // A negative sum means the driver reported no row counts; count one per parameter group instead
            if (updateCount < 0) {
                dbData.setUpdateCount(paramGroup.size());
            } else {
                dbData.setUpdateCount(updateCount);
            }

            if (sqlWrapper.isAutoCommit()) {
                if (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML()) {
                    conn.commit();
                    session.setDirty(false);
                    dbData.setUncommitted(false);
                }
            } else {
                dbData.setUncommitted(true);
                session.setDirty(true);
            }

            long t2 = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", t2 - t1);

            dbData.setDuration(t2 - t1);

            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(),
                        sql, t1, dbData.getDuration());
            }

            unregisterStatement(executionId);

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());

            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());

            unregisterStatement(executionId);

            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    /**
     * Reads the next page of up to 50 rows from a result set that execute parked in the session.
     * It uses the session's own connection without reconnecting, because the parked result set
     * belongs to that connection. Column metadata is rebuilt on every page, without the array
     * renaming or row-id column that execute adds.
     */
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectionInvalid"));
        }

        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(tr("InvalidResult"));
        }

        String executionId = session.getExecutionId(rsId);
        // The result set is registered again under its original execution id, so a cancel request
        // can stop this page too.
        registerResultSet(executionId, rs);

        DbData dbData;
        try {
            dbData = new DbData();
            long t1 = System.currentTimeMillis();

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

            while (rs.next()) {
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, rs, session, row,
                            (typeName, index) -> processSelfData(typeName, index, session, rs, row, metaData));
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
                // The owning statement is fetched before the result set is closed, since the JDBC
                // contract lets getStatement throw on a closed result set.
                Statement ownerStmt = rs.getStatement();
                session.removeResultSet(rsId).close();
                if (ownerStmt != null) {
                    ownerStmt.close();
                }
                // As in execute, a clean session is committed once the last row has been read,
                // closing its read transaction.
                if (!session.isDirty()) {
                    conn.commit();
                }
                unregisterResultSet(executionId);
            } else {
                dbData.setRsId(rsId);
            }

            long t2 = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", t2 - t1);

            dbData.setDuration(t2 - t1);

            // A full page also drops the registration. The next loadMoreData call registers the
            // result set again before reading.
            if (dbData.getRows().size() >= 50) {
                unregisterResultSet(executionId);
            }

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Generic value reader passed to processData. It appends getObject for the column, and on a
     * read error it logs and appends nothing for that column.
     */
    private void processSelfData(String typeName, Integer index, Session session, ResultSet rs,
                                 DbData.Row row, ResultSetMetaData metaData) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Hands out a stream the session holds under blobId. reset returns it to its mark, so each
     * request starts reading from the same place. A stream that cannot reset yields the failure
     * result.
     */
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        InputStream inputStream = session.getStream(blobId);
        if (inputStream == null) {
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));
        }

        try {
            inputStream.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult(inputStream);
    }

    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        // getConnection returns null for an unknown id, so once the check passes the session found
        // above is not null.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        try {
            // If getConnection had to reopen the connection, this commit runs on the new
            // connection and has nothing pending. The dirty flag is still cleared.
            conn.commit();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        try {
            // Discards all pending changes on the connection and clears the dirty flag. Only the
            // flag is touched in the session, so parked result sets stay registered.
            conn.rollback();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(tr("RollbackFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Closes a parked result set and forgets its rsId. An unknown or already removed id still
     * returns OK, so repeated calls are harmless.
     */
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }

        try {
            rs.close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Builds an explain result in two steps. The JSON plan is parsed into per-table details and
     * also kept as plain text. Then a tree-format plan, if the server returns one, replaces that
     * text. An SQL error in the JSON step ends the call with SQLState and error code; a JSON parse
     * error is only logged and leaves the text in place.
     */
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String sql = "explain format=json " + sqlWrapper.getSql();
        ExplainData explainData = new ExplainData();

        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                String jsonPlan = rs.getString(1);
                // The JSON plan is the text shown when the server has no tree format.
                explainData.setPlainText(jsonPlan);
                explainData.setMysqlDetails(parsePlanNode(jsonPlan));
            }
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage());
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), explainData);
        } catch (Exception e) {
            log.warn("Failed to parse JSON explain plan: {}", e.getMessage());
        }

        try {
            // A failure here keeps the JSON text set earlier. On success each returned line
            // becomes one text line, and String.join prints a line whose read failed as null.
            sql = "explain format=tree " + sqlWrapper.getSql();
            List<String> texts = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    return resultSet.getString(1);
                } catch (SQLException ex) {
                    log.error("Failed to get explain plan", ex);
                    return null;
                }
            });

            explainData.setPlainText(String.join("\n", texts));
        } catch (Exception e) {
            log.warn("Failed to get tree explain plan, using JSON plan only: {}", e.getMessage());
        }

        return ResultGenerator.genOkResult(explainData);
    }

    /**
     * Turns a JSON plan into a flat list of table entries. The top query block gets id 1 at depth
     * 0, and each root-level subquery is read at depth 1 with its select_id, or 2 when that is
     * absent. A subquery with select_id 3 yields entries with id 3 and depth 1.
     */
    public ArrayList<ExplainData.MySQLDetail> parsePlanNode(String json) throws IOException {
        ArrayList<ExplainData.MySQLDetail> details = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(json);

        parseQueryBlock(root.path("query_block"), details, 0, 1L);

        JsonNode subqueries = root.path("used_subqueries");
        if (subqueries.isArray()) {
            for (JsonNode sub : subqueries) {
                long subId = sub.path("select_id").asLong(2);
                parseQueryBlock(sub.path("query_block"), details, 1, subId);
            }
        }
        return details;
    }

    /**
     * Adds the tables of one query block in a fixed order: nested_loop entries first, then the
     * block's own table, then its subqueries one level deeper. The null test covers only the
     * argument passed in, since Jackson's path returns a missing node rather than null.
     */
    private void parseQueryBlock(JsonNode block, List<ExplainData.MySQLDetail> details, int depth, long id) {
        if (block == null || block.isMissingNode()) return;
        JsonNode nestedLoop = block.path("nested_loop");
        if (nestedLoop.isArray()) {
            for (JsonNode node : nestedLoop) {
                JsonNode tableObj = node.path("table");
                if (!tableObj.isMissingNode()) {
                    ExplainData.MySQLDetail detail = parseTableObj(tableObj, depth, id);
                    details.add(detail);
                }
            }
        }

        JsonNode tableObj = block.path("table");
        if (!tableObj.isMissingNode()) {
            ExplainData.MySQLDetail detail = parseTableObj(tableObj, depth, id);
            details.add(detail);
        }

        JsonNode subqueries = block.path("used_subqueries");
        if (subqueries.isArray()) {
            for (JsonNode sub : subqueries) {
                long subId = sub.path("select_id").asLong(2);
                parseQueryBlock(sub.path("query_block"), details, depth + 1, subId);
            }
        }
    }

    /**
     * Maps one table object of the plan to a detail row. asText(null) gives null for absent
     * fields, arrays of keys or refs are joined with commas, and rows and filtered default to 0
     * when absent.
     */
    private ExplainData.MySQLDetail parseTableObj(JsonNode tableObj, int depth, long id) {
        ExplainData.MySQLDetail detail = new ExplainData.MySQLDetail();
        detail.setId(id);
        detail.setTable(tableObj.path("table_name").asText(null));
        detail.setPartitions(tableObj.path("partitions").asText(null));
        detail.setType(tableObj.path("access_type").asText(null));

        JsonNode possibleKeysNode = tableObj.path("possible_keys");
        // possible_keys may be an array or a single string: ["a","b"] becomes "a,b" and "a" stays
        // "a". The ref field below is handled the same way.
        if (possibleKeysNode.isArray()) {
            List<String> keys = new ArrayList<>();
            for (JsonNode k : possibleKeysNode) keys.add(k.asText());
            detail.setPossibleKeys(String.join(",", keys));
        } else if (!possibleKeysNode.isMissingNode() && possibleKeysNode.isTextual()) {
            detail.setPossibleKeys(possibleKeysNode.asText());
        }

        detail.setKey(tableObj.path("key").asText(null));
        detail.setKeyLen(tableObj.path("key_length").asText(null));

        JsonNode refNode = tableObj.path("ref");
        if (refNode.isArray()) {
            List<String> refs = new ArrayList<>();
            for (JsonNode r : refNode) refs.add(r.asText());
            detail.setRef(String.join(",", refs));
        } else if (refNode.isTextual()) {
            detail.setRef(refNode.asText());
        }

        detail.setRows(tableObj.path("rows_examined_per_scan").asLong(0));
        // asDouble also converts a numeric string such as "100.00" to 100.0, so plans that quote
        // numbers still parse.
        detail.setFiltered(tableObj.path("filtered").asDouble(0.0));
        // The extra field carries the attached condition text and nothing else from the plan.
        detail.setExtra(tableObj.path("attached_condition").asText(null));
        detail.setDepth(depth);

        return detail;
    }

    /**
     * searchable selects the wider cacheTypes list; otherwise the root types prepared in the
     * constructor are used. Both go to getObjectList as type filters.
     */
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        List<String> allTypeNames = searchable ? cacheTypes : rootTypes;
        return getObjectList(sessionId, schemaName, allTypeNames);
    }

    /**
     * Quick column listing for one table name, optionally narrowed to a schema. It reads data_type
     * rather than column_type and builds a display type name from precision and scale. There is no
     * JDBC type lookup and no nullability or default. With a blank schema, same-named tables from
     * every schema are returned together, ordered by position.
     */
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }

        String sql = """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length,
                    numeric_precision, numeric_scale, datetime_precision
                from information_schema.columns
                where table_name = ?
                """;

        List<Object> params = new ArrayList<>();
        params.add(tableName);

        if (!schemaName.isBlank()) {
            // The schema filter is appended after the table-name condition, and the parameters
            // list grows in the same order as the placeholders.
            sql += "\n  and table_schema = ?";
            params.add(schemaName);
        }
        sql += "    order by ordinal_position";

        List<DbColumn> columns = DbUtil.queryForList(conn, sql, params, rs -> {
            DbColumn dbColumn = new DbColumn();
            try {
                dbColumn.setObjectId(rs.getInt("ordinal_position"));
                dbColumn.setName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                dbColumn.setTypeName(dataType);
                switch (dataType) {
                    case "integer", "int", "bigint", "smallint", "tinyint",
                         "mediumint", "decimal", "numeric" -> {
                        dbColumn.setLength(rs.getInt("numeric_precision"));
                        dbColumn.setScale(rs.getInt("numeric_scale"));
                        // Builds the display name from precision and scale: precision 10 with
                        // scale 0 gives int(10), and precision 10 with scale 2 gives
                        // decimal(10,2).
                        dbColumn.setTypeName(dataType + "(" + (dbColumn.getLength() > 0 ? dbColumn.getLength() : "")
                                + (dbColumn.getScale() > 0 ? ("," + dbColumn.getScale()) : "") + ")");
                    }
                    case "char", "varchar", "binary", "varbinary",
                         "text", "tinytext", "mediumtext", "longtext" -> {
                        dbColumn.setLength(rs.getLong("character_maximum_length"));
                        // A positive length is added in parentheses: varchar with 255 gives
                        // varchar(255). A length of 0 leaves the bare type name.
                        dbColumn.setTypeName(dataType + (dbColumn.getLength() > 0 ? "(" + dbColumn.getLength() + ")" : ""));
                    }
                    // Date-time types keep the bare data_type as their name, with the
                    // fractional-second digits as length.
                    case "datetime", "timestamp" -> dbColumn.setLength(rs.getInt("datetime_precision"));
                }
                dbColumn.setComment(rs.getString("column_comment"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return dbColumn;
        });

        return ResultGenerator.genOkResult(columns);
    }
}
