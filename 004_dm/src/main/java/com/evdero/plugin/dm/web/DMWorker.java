/*
 * Gives a session-based backend for a database reached through jdbc:dm URLs. It opens and caches
 * connections, reads catalog views to describe schemas, objects, tables, indexes, constraints,
 * partitions, packages, types and scheduler jobs, rebuilds DDL text from them, and runs user SQL
 * with paged result sets. connect registers a Session in the inherited sessionMap and records in
 * dbaRoleMap whether the DBA_* views are visible; later calls read that flag to choose DBA_* or
 * ALL_* views, and most of them go through getConnection, which reopens a closed connection from
 * the stored config. execute and loadMoreData read at most 50 rows per call and park an unfinished
 * ResultSet in the Session under an rsId, so a caller pages by calling loadMoreData until rsId
 * comes back null. Connections run with auto-commit off, so changes stay pending until commit,
 * rollback or a SqlWrapper with autoCommit set.
 */
package com.evdero.plugin.dm.web;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.TnsParser;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Worker for DM database sessions.
 */
@Slf4j
public class DMWorker extends AbstractWorker {

    private static final String AUTO_ROWID_ALIAS = "t";
    /**
     * Number of owners handled by each parallel task in getObjectsFast; for 45 owners
     * splitIntoBatches yields three tasks holding 20, 20 and 5 owners.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Schema names dropped from the owner list when getObjectsFast is asked for every schema; when
     * a schema name is given it is used as is, even if it is in this set.
     */
    private Set<String> excludedOwners = new HashSet<>(Arrays.asList("SYS", "SYSTEM", "OUTLN", "CTXSYS", "MDSYS",
            "OLAPSYS", "WMSYS", "XDB", "ORDDATA", "ORDSYS", "SI_INFORMTN_SCHEMA", "OJVMSYS"));

    /**
     * Root object type names in catalog spelling, with spaces instead of underscores, built once
     * in the constructor; getObjectsFast uses them when searchable is false.
     */
    private final List<String> rootTypes;

    /**
     * Per-session flag written by connect and keyed by the session id. Readers treat a missing
     * entry as false and then query ALL_* views (or USER_TABLESPACES) instead of DBA_* ones, so
     * the flag decides which catalog every metadata query reads.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Passes a new DMAdapter to the base class, which keeps it as adapter; the type list below is
     * derived after super returns because it reads that adapter.
     */
    public DMWorker(Memo memo) {
        super(memo, new DMAdapter());
        // Enum names use underscores while the catalog stores spaces, so MATERIALIZED_VIEW becomes
        // "MATERIALIZED VIEW"; toList gives an unmodifiable list.
        rootTypes = Stream.of(adapter.getRootTypes())
            .map(Enum::name)
            .map(name -> name.replace("_", " "))
            .toList();
    }

    /**
     * Resolve and open a JDBC connection for {@code url} via the JPMS
     * ServiceLoader, with a classpath loader fallback.
     */
    private Connection connectWithDriver(String url, java.util.Properties props) throws java.sql.SQLException {
        // Drivers are searched first in the module layer of this class and then through its class
        // loader. If a driver in the layer search throws and no driver there connects, that
        // exception propagates and the class-loader search is not tried.
        Module myModule = getClass().getModule();
        java.lang.ModuleLayer layer = myModule.getLayer();
        // A class in the unnamed module, or a named module outside any layer, has a null layer, so
        // this step is skipped and only the class loader is searched.
        if (layer != null) {
            Connection conn = tryDriversFromLoader(
                ServiceLoader.load(layer, java.sql.Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }
        // The class-loader search sees drivers declared as services on the class path, which
        // covers the case where the layer offered none or none accepted the URL.
        Connection conn = tryDriversFromLoader(
            ServiceLoader.load(java.sql.Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }
        // Reached only when neither search produced a connection and neither threw; a driver
        // exception from the second search propagates from tryDriversFromLoader instead.
        throw new java.sql.SQLException("No suitable DM driver found for " + url);
    }

    /**
     * Walks every Driver the loader provides and returns the first non-null connection. By the
     * JDBC contract a driver returns null for a URL it does not handle, so those are skipped; a
     * driver that throws is remembered and the next one is tried. Returns null when no driver
     * connected and none threw, otherwise rethrows the last SQLException seen.
     */
    private Connection tryDriversFromLoader(
        ServiceLoader<java.sql.Driver> serviceLoader, String url, java.util.Properties props) throws java.sql.SQLException {
        java.sql.SQLException lastEx = null;
        for (java.sql.Driver drv : serviceLoader) {
            try {
                Connection conn = drv.connect(url, props);
                if (conn == null) {
                    continue;
                }
                return conn;
            } catch (java.sql.SQLException ex) {
                // Only the most recent failure is kept; earlier driver errors are dropped once a
                // later driver also fails, and any success wins over all of them.
                lastEx = ex;
            }
        }
        if (lastEx != null) {
            throw lastEx;
        }
        return null;
    }

    /** "/" and the database of the configuration, which the URL parser keeps with its leading "/"; "" for none. */
    private static String databasePath(DbCfg dbCfg) {
        // Example: "/MAIN" and "MAIN" both give "/MAIN"; null, "" or "/" gives "", which leaves
        // the URL ending at host:port.
        String sid = dbCfg.getDbSid() == null ? "" : dbCfg.getDbSid().replaceFirst("^/", "");
        return sid.isBlank() ? "" : "/" + sid;
    }

    /**
     * Opens a new connection from the config, stores it under a fresh session id and returns that
     * id. Failures come back as failed Results carrying the driver message, not as exceptions, so
     * callers only need to check the Result.
     */
    public Result<String> connect(DbCfg dbCfg) {
        java.util.Properties props = new java.util.Properties();
        // Credentials and fixed session properties go into one Properties object that is handed to
        // whichever driver accepts the URL; the program and result-cache keys are passed through
        // as plain properties.
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        props.setProperty("v$session.program", "SQLife");
        props.setProperty("oracle.jdbc.enableResultSetCache", "true");

        // dbOpt maps a group name to a map of option name to value; all groups are flattened into
        // the same Properties, so a key met later overwrites one met earlier. Null or blank values
        // are skipped, so an empty option leaves the driver default in place.
        dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
            if (v==null || v.toString().isBlank()) {
                return;
            }
            props.setProperty(k, v.toString());
        }));

        String jdbcUrl = "jdbc:dm://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + databasePath(dbCfg);
        try {
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn==null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // Auto-commit is turned off, so every change made through this session stays pending
            // until commit, rollback or an auto-committing execute.
            conn.setAutoCommit(false);
            // The random id from UUIDUtil keys both sessionMap and dbaRoleMap, and every later
            // call passes it back.
            String sessionId = UUIDUtil.randomString();
            // Counts the comment rows for DBA_OBJECTS visible to this user; a count above zero
            // means the DBA_* views can be seen, and that boolean becomes the session's DBA flag.
            int cnt = DbUtil.queryForInt(conn, """
                SELECT COUNT(*)
                FROM ALL_TAB_COMMENTS
                WHERE TABLE_NAME = 'DBA_OBJECTS'
                """);
            dbaRoleMap.put(sessionId, cnt > 0);
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        } catch (java.sql.SQLException e) {
            log.error("Failed to connect to database", e);
            // The driver's message is returned to the caller as is; the stack trace goes only to
            // the log.
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Switches the session's default schema with ALTER SESSION SET CURRENT_SCHEMA. It reads the
     * cached connection directly, so unlike getConnection it does not reopen a closed one.
     * schemaName is placed into the statement text as written, so it must already be a valid
     * identifier in the form the server expects.
     */
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session==null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn==null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = "alter session set current_schema = %s".formatted(schemaName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            return ResultGenerator.genOkResult();
        } catch (java.sql.SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the session's open connection, or opens a replacement from the stored DbCfg when the
     * cached one is null or closed, and stores it back on the Session. Returns null for an unknown
     * session id or a failed reconnect; callers turn null into a SessionInvalid or ConnectFailed
     * result.
     */
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session==null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection conn = session.getConnection();
        try {
            // If isClosed itself fails, the error is only logged and the code falls through to
            // reconnect as if the connection were closed.
            if (conn!=null && !conn.isClosed()) {
                return conn;
            }
        } catch (java.sql.SQLException e) {
            log.error("Failed to connect to database", e);
        }
        // The cached connection is missing or closed: reconnect with the session's config
        DbCfg dbCfg = session.getDbCfg();
        java.util.Properties props = new java.util.Properties();
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        props.setProperty("v$session.program", "SQLife");
        props.setProperty("oracle.jdbc.enableResultSetCache", "true");

        // On reconnect dbOpt may be null and only null values are skipped, so a blank option value
        // is passed to the driver here, unlike in connect.
        if (dbCfg.getDbOpt()!=null) {
            dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
                if (v==null) {
                    return;
                }
                props.setProperty(k, v.toString());
            }));
        }
        String jdbcUrl = "jdbc:dm://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + databasePath(dbCfg);
        try {
            conn = connectWithDriver(jdbcUrl, props);
            if (conn==null) {
                return null;
            }
            // The replacement connection gets the same auto-commit setting as in connect before it
            // is stored on the Session, so later callers see the same transaction behaviour.
            conn.setAutoCommit(false);
            session.setConnection(conn);
            return conn;
        } catch (java.sql.SQLException e) {
            log.error("Failed to connect to database", e);
            return null;
        }
    }

    /**
     * Lists every user as a schema, from DBA_USERS when the session has the DBA flag and ALL_USERS
     * otherwise, then sorts by name in Java.
     */
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // A session without a recorded flag counts as non-DBA; every method in this class reads
        // the flag the same way.
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String sql = """
            select
                username as schema_name,
                user_id as schema_id
            from %s
            """.formatted(isDBA ? "dba_users" : "all_users");
        // A row whose columns fail to read is logged and still added as a DBSchema with unset
        // fields.
        List<DBSchema> userList = DbUtil.queryForList(conn, sql, resultSet -> {
            DBSchema schema = new DBSchema();
            try {
                schema.setSchemaId(resultSet.getString("schema_id"));
                schema.setSchemaName(resultSet.getString("schema_name"));
            } catch (SQLException e) {
                log.error("Failed to get schema list", e);
            }
            return schema;
        });
        // Sorting uses natural String order, so uppercase names come before lowercase ones.
        userList.sort(Comparator.comparing(DBSchema::getSchemaName));
        return ResultGenerator.genOkResult(userList);
    }

    /**
     * Builds one UNION ALL query over four sources, catalog objects, database links, tablespaces
     * and constraints, and maps each row to a DbObject. A blank schemaName lists all owners; an
     * empty objectTypes list falls back to the adapter's root types for catalog objects and
     * applies no type filter to the other three sources. A SQL error ends the read and the rows
     * built so far are still returned as an OK result.
     */
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        List<String> params = new ArrayList<>();
        String whereClause;
        String dblinkWhereClause;
        String constraintWhereClause;
        // bySchema decides both which WHERE clauses are used and which owner values are bound
        // further down, so the two must stay in step.
        boolean bySchema = StringUtils.isNotBlank(schemaName);
        if (bySchema) {
            // Each branch gets its own owner placeholder. Database links also match PUBLIC links,
            // and constraints are limited to those whose table is listed in the tables view for
            // the same owner.
            whereClause = "where t.owner = ?";
            dblinkWhereClause = "where (t.owner = ? or t.owner = 'PUBLIC')";
            boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            constraintWhereClause = ("""
                where t.owner = ? and exists (
                        select 1 from %s where owner = t.owner and table_name = t.table_name
                    )""").formatted(isDBA ? "dba_tables" : "all_tables");
        } else {
            whereClause = "where 1 = 1";
            dblinkWhereClause = "where 1 = 1";
            constraintWhereClause = "where 1 = 1";
        }
        String tspWhereClause = "where 1 = 1";
        // With types given, every branch tests membership in the same placeholder list. For the
        // three branches with a fixed type literal such as 'TABLESPACE', the test only switches
        // the whole branch on or off.
        if (!objectTypes.isEmpty()) {
            String typeNames = objectTypes.stream().map(t -> "?").collect(Collectors.joining(", ", "(", ")"));
            whereClause += " and t.object_type in %s".formatted(typeNames);
            dblinkWhereClause += " and 'DATABASE LINK' in %s".formatted(typeNames);
            tspWhereClause += " and 'TABLESPACE' in %s".formatted(typeNames);
            constraintWhereClause += " and 'CONSTRAINT' in %s".formatted(typeNames);
        } else {
            // The catalog names a type with spaces, e.g. MATERIALIZED VIEW.
            String allTypeNames = Arrays.stream(adapter.getRootTypes())
                .map(Enum::name)
                .map(name -> "'" + name.replace('_', ' ') + "'")
                .collect(Collectors.joining(", "));
            // The root types are inlined as quoted literals, so no type values are bound in this
            // case and only the owner values go into params.
            whereClause += " and t.object_type in (%s)".formatted(allTypeNames);
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // In the main branch an index with no table comment reports its table name as the comment,
        // through nvl over the two left joins. Database links, tablespaces and constraints get
        // rownum as object_id, so their ids are row positions within that branch, and tablespaces
        // report the current USER as owner.
        String sql = """
                select
                    t.object_name, t.object_id, t.object_type, t.owner,
                    decode(t.status, 'VALID', 'Y', 'N') as STATUS,
                    nvl(c.comments, i.table_name) as comments
                from %s t
                    left join %s c on t.owner = c.owner and t.object_name = c.table_name
                    left join %s i on t.object_type = 'INDEX'
                        and t.owner = i.table_owner and t.object_name = i.index_name
                %s
                union all
                select
                    t.db_link as object_name, rownum as object_id, 'DATABASE LINK' as object_type, t.owner,
                    'Y' as STATUS,
                    t.host as comments
                from %s t
                %s
                union all
                select
                    t.tablespace_name as object_name, rownum as object_id, 'TABLESPACE' as object_type, USER as owner,
                    'Y' as STATUS,
                    null as comments
                from %s t
                %s
                union all
                select
                    t.constraint_name as object_name, rownum as object_id, 'CONSTRAINT' as object_type, t.owner,
                    decode(t.status, 'ENABLED', 'Y', 'N') as STATUS,
                    t.table_name as comments
                from %s t
                %s
                """.formatted(
                    isDBA ? "dba_objects" : "all_objects",
                    isDBA ? "dba_tab_comments" : "all_tab_comments",
                    isDBA ? "dba_indexes" : "all_indexes",
                    whereClause,
                    isDBA ? "dba_db_links" : "all_db_links",
                    dblinkWhereClause,
                    isDBA ? "dba_tablespaces" : "user_tablespaces",
                    tspWhereClause,
                    isDBA ? "dba_constraints" : "all_constraints",
                    constraintWhereClause
                );

        // Bind values must follow the placeholder order in the text: objects (owner, types), links
        // (owner, types), tablespaces (types), constraints (owner, types). Example: schema HR with
        // types TABLE and VIEW binds HR, TABLE, VIEW, HR, TABLE, VIEW, TABLE, VIEW, HR, TABLE,
        // VIEW, eleven values.
        if (bySchema) {
            params.add(schemaName);
        }
        params.addAll(objectTypes);
        if (bySchema) {
            params.add(schemaName);
        }
        params.addAll(objectTypes);
        params.addAll(objectTypes);
        if (bySchema) {
            params.add(schemaName);
        }
        params.addAll(objectTypes);

        List<DbObject> objectList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    DbObject dbObject = new DbObject();
                    try {
                        String objectTypeName = resultSet.getString("object_type");
                        // Catalog type names use spaces and the enum uses underscores, so
                        // "DATABASE LINK" is looked up as DATABASE_LINK.
                        ObjectType type = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                        String comments = resultSet.getString("comments");

                        // A constraint row becomes a DbTable.Constraint so its name and owning
                        // table (carried in the comments column) travel with it; all the generic
                        // setters below then apply to that subtype.
                        if (type==ObjectType.CONSTRAINT) {
                            dbObject = new DbTable.Constraint();
                            ((DbTable.Constraint) dbObject).setName(resultSet.getString("object_name"));
                            ((DbTable.Constraint) dbObject).setTableName(comments);
                        }
                        dbObject.setSchemaName(resultSet.getString("owner"));
                        dbObject.setObjectName(resultSet.getString("object_name"));
                        dbObject.setObjectId(resultSet.getInt("object_id"));
                        dbObject.setComment(comments);

                        // For a database link the comments column holds the host descriptor;
                        // TnsParser turns it into a DbCfg and that config's identifier replaces
                        // the raw text as the comment.
                        if (type==ObjectType.DATABASE_LINK) {
                            DbCfg dbCfg = TnsParser.parseConfig(comments);
                            dbObject.setComment(dbCfg.getDbIdentifier());
                        }
                        // The Y flag is computed in SQL from VALID for objects and ENABLED for
                        // constraints; links and tablespaces are always Y.
                        dbObject.setStatus(("Y").equals(resultSet.getString("status")));
                        dbObject.setObjectType(type);
                        dbObject.setObject(true);
                    } catch (java.sql.SQLException e) {
                        log.error("Failed to get dbObject list", e);
                    }
                    objectList.add(dbObject);
                }
            }
        } catch (java.sql.SQLException e) {
            log.error("Failed to execute query for object list", e);
        }
        return ResultGenerator.genOkResult(objectList);
    }

    /**
     * Returns the schema's exportable objects, each carrying the objects it depends on, so a
     * caller can order their creation. Dependencies come from the dependencies view (tables,
     * views, triggers, functions and procedures not owned by SYS) and from foreign keys, which add
     * the referenced table to each referencing table. Triggers that depend on a table or view are
     * left out of the list entirely.
     */
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // The left join to the dependencies view gives one row per referenced object, or a single
        // row with null ref columns when there is none; the grouping below merges those rows back
        // into one object.
        String sql = """
            select
                t.object_name, t.object_id, t.object_type, t.owner,
                decode(t.status, 'VALID', 'Y', 'N') as status,
                c.comments as comments,
                d.referenced_owner as ref_owner,
                d.referenced_name as ref_name,
                d.referenced_type as ref_type
            from %s t
                left join %s c on t.owner = c.owner and t.object_name = c.table_name
                left join %s d on t.owner = d.owner and t.object_name = d.name
                    and t.object_type = d.type
                    and d.referenced_owner != 'SYS'
                    and d.referenced_type in ('TABLE', 'VIEW', 'TRIGGER', 'FUNCTION', 'PROCEDURE')
            where t.owner = ? and t.object_type in ('TABLE', 'VIEW', 'TRIGGER', 'FUNCTION',
                'PROCEDURE', 'MATERIALIZED VIEW', 'SEQUENCE', 'PACKAGE')
                -- Filter out triggers dependent on tables or views
                and (
                      t.object_type != 'TRIGGER'
                      or not exists (
                          select 1
                          from %s d2
                          where d2.owner = t.owner
                            and d2.name = t.object_name
                            and d2.type = t.object_type
                            and d2.referenced_type in ('TABLE', 'VIEW')
                      )
                  )
            """.formatted(
                isDBA ? "dba_objects" : "all_objects",
                isDBA ? "dba_tab_comments" : "all_tab_comments",
                isDBA ? "dba_dependencies" : "all_dependencies",
                isDBA ? "dba_dependencies" : "all_dependencies"
            );
        List<Map<String, Object>> objectRows = new ArrayList<>();
        // A failure at prepare or execute leaves objectRows empty or partial and the method goes
        // on, so the caller still gets an OK result.
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> rowMap = new java.util.HashMap<>();
                    try {
                        String objectTypeName = resultSet.getString("object_type");
                        ObjectType objectType = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                        rowMap.put("object_type", objectType);

                        rowMap.put("owner", resultSet.getString("owner"));
                        rowMap.put("object_name", resultSet.getString("object_name"));
                        rowMap.put("object_id", resultSet.getInt("object_id"));
                        rowMap.put("status", "Y".equals(resultSet.getString("status")));
                        rowMap.put("comments", resultSet.getString("comments"));

                        rowMap.put("ref_owner", resultSet.getString("ref_owner"));
                        rowMap.put("ref_name", resultSet.getString("ref_name"));
                        String refType = resultSet.getString("ref_type");
                        // ref_type is only put into the map when present, so rows without a
                        // dependency have no entry and the later cast yields null.
                        if (refType != null) {
                            refType = refType.replace(" ", "_");
                            rowMap.put("ref_type", ObjectType.valueOf(refType));
                        }
                    } catch (SQLException e) {
                        log.error("Failed to get exportable objects", e);
                    }
                    objectRows.add(rowMap);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get exportable objects", e);
        }

        // Merge dependencies
        List<DbObject> objectList = objectRows.stream()
            .collect(Collectors.groupingBy(
                row -> {
                    // The group key is a fresh DbObject built from the object's own columns; rows
                    // of the same object land in one group only when DbObject's equality treats
                    // these keys as equal, and each group's values are the dependency objects
                    // mapped below.
                    DbObject objectKey = new DbObject();
                    objectKey.setObjectType((ObjectType) row.get("object_type"));
                    objectKey.setSchemaName((String) row.get("owner"));
                    objectKey.setObjectName((String) row.get("object_name"));
                    objectKey.setObjectId((Integer) row.get("object_id"));
                    objectKey.setStatus((Boolean) row.get("status"));
                    objectKey.setComment((String) row.get("comments"));
                    return objectKey;
                },
                Collectors.mapping(
                    row -> {
                        String ref_owner = (String) row.get("ref_owner");
                        // A row with no dependency maps to null and is filtered out after
                        // grouping, so an object without dependencies still appears, with an empty
                        // list.
                        if (ref_owner == null) return null;
                        DbObject dependency = new DbObject();
                        dependency.setSchemaName(ref_owner);
                        dependency.setObjectName((String) row.get("ref_name"));
                        dependency.setObjectType((ObjectType) row.get("ref_type"));
                        return dependency;
                    },
                    Collectors.toList()
                )
            ))
            .entrySet().stream()
            .map(entry -> {
                DbObject dbObject = entry.getKey();
                List<DbObject> dependencies = entry.getValue().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
                // Dependencies are appended to the list the key object already holds rather than
                // replacing it, so the foreign-key step below can append more.
                dbObject.getDependencies().addAll(dependencies);
                return dbObject;
            })
            .toList();

        // Handle foreign key dependencies
        sql = """
            select
                a.owner, a.table_name,
                b.owner as foreign_owner,
                b.table_name as foreign_table_name
            from
                %s a
                JOIN %s b
                    on a.R_OWNER = b.OWNER and a.r_constraint_name = b.constraint_name
            where a.constraint_type = 'R'
                and a.owner = ?
            """.formatted(
                isDBA ? "dba_constraints" : "all_constraints",
                isDBA ? "dba_constraints" : "all_constraints"
            );
        // Each foreign key row names the child table (owner, table_name) and the table that owns
        // the referenced constraint (foreign_owner, foreign_table_name); read failures leave a
        // partly filled map in the list.
        List<Map<String, String>> foreignRows = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, String> foreign = new java.util.HashMap<>();
                    try {
                        foreign.put("owner", resultSet.getString("owner"));
                        foreign.put("table_name", resultSet.getString("table_name"));
                        foreign.put("foreign_owner", resultSet.getString("foreign_owner"));
                        foreign.put("foreign_table_name", resultSet.getString("foreign_table_name"));
                    } catch (SQLException e) {
                        log.error("Failed to get foreign key list", e);
                    }
                    foreignRows.add(foreign);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get foreign key list", e);
        }
        // Update object list based on foreign key list
        for (Map<String, String> foreignRow : foreignRows) {
            String owner = foreignRow.get("owner");
            String tableName = foreignRow.get("table_name");
            String foreignOwner = foreignRow.get("foreign_owner");
            String foreignTableName = foreignRow.get("foreign_table_name");

            // Every foreign key row is checked against every object; only TABLE objects whose
            // owner and name match the child table gain the referenced table as a dependency. A
            // self-referencing key adds the table to its own list, and a table with two keys to
            // the same parent gets that parent twice.
            for (DbObject object : objectList) {
                if (object.getObjectType() != ObjectType.TABLE) {
                    continue;
                }
                if (!(object.getSchemaName().equals(owner) && object.getObjectName().equals(tableName))) {
                    continue;
                }
                DbObject dependency = new DbObject();
                dependency.setSchemaName(foreignOwner);
                dependency.setObjectName(foreignTableName);
                dependency.setObjectType(ObjectType.TABLE);
                object.getDependencies().add(dependency);
            }
        }
        return ResultGenerator.genOkResult(objectList);
    }

    /**
     * Lists the tables of one owner with row count, last analysis time and comment. The owner is
     * inlined as a literal with doubled quotes; a null schema becomes the text "null" through
     * String.valueOf.
     */
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        // single quotes in names are doubled so they stay inside the SQL literal
        String sql = """
                select
                    t.TABLE_NAME, t.OWNER, t.NUM_ROWS, t.LAST_ANALYZED, c.COMMENTS
                from %s t
                    left join %s c on t.OWNER = c.OWNER and t.TABLE_NAME = c.TABLE_NAME
                where t.OWNER = '%s'
                """.formatted(
                        isDBA ? "DBA_TABLES" : "ALL_TABLES",
                        isDBA ? "DBA_TAB_COMMENTS" : "ALL_TAB_COMMENTS",
                        String.valueOf(schemaName).replace("'", "''")
                );

        // DbUtil maps each row through this lambda; a column read failure is logged and the partly
        // filled DbTable is still returned for that row.
        List<DbTable> tableList = DbUtil.queryForList(conn, sql, resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setSchemaName(resultSet.getString("OWNER"));
                table.setName(resultSet.getString("TABLE_NAME"));
                // getLong returns 0 for SQL NULL, so a table that was never analysed reports 0
                // rows rather than an unknown count.
                table.setRowCount(resultSet.getLong("NUM_ROWS"));
                table.setLastAnalyzed(resultSet.getTimestamp("LAST_ANALYZED"));
                table.setComment(resultSet.getString("COMMENTS"));
            } catch (SQLException e) {
                log.error("Failed to get table list", e);
            }
            return table;
        });

        return ResultGenerator.genOkResult(tableList);
    }

    /**
     * Describes one table or, failing that, one view: columns first, then for a table its
     * constraints, indexes, triggers and partitions. A blank schema is first resolved through the
     * synonyms view; if no synonym matches, the name is searched across all owners and a row owned
     * by the configured user is preferred. It reads the session's cached connection directly, so a
     * closed connection is not reopened here.
     */
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {

        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Synonym resolution replaces both schema and object name with the target's, so a synonym
        // pointing at another owner's table describes that table under its real name.
        if (schemaName == null || schemaName.isBlank()) {
            boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            String sql = """
                    select TABLE_OWNER, TABLE_NAME
                    from %s
                    where SYNONYM_NAME = '%s'
                    """.formatted(isDBA ? "DBA_SYNONYMS" : "ALL_SYNONYMS",
                            String.valueOf(objectName).replace("'", "''"));
            // When no synonym matches, dbObject is null and the schema stays blank, so the column,
            // table and view queries below search every owner.
            DbObject dbObject = DbUtil.queryForObject(conn, sql, resultSet -> {
                DbObject object = new DbObject();
                try {
                    object.setSchemaName(resultSet.getString("TABLE_OWNER"));
                    object.setObjectName(resultSet.getString("TABLE_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to get table or view", e);
                }
                return object;
            });
            if (dbObject != null) {
                schemaName = dbObject.getSchemaName();
                objectName = dbObject.getObjectName();
            }
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // first query for columns
        List<DbColumn> allColumns = getColumns(schemaName, objectName, conn, isDBA);
        // No columns under the chosen owner, or under any owner when none was given, means neither
        // a table nor a view of that name was found, so the method stops before the table query.
        if (allColumns.isEmpty()) {
            // table not found
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }

        // The inner join to the objects view supplies object_id and drops tables not listed there
        // as TABLE. interval is selected as NULL, so the DbTable interval stays null on this path.
        String sql = """
                select
                    s.object_id,
                    t.owner, t.table_name, t.tablespace_name,
                    t.initial_extent, t.next_extent, t.min_extents, t.max_extents,
                    t.logging, t.backed_up, t.num_rows, t.last_analyzed, c.comments,
                    p.partitioning_type, p.subpartitioning_type, NULL as "interval"
                from %s t
                    inner join %s s on t.owner = s.owner and t.table_name = s.object_name and s.object_type = 'TABLE'
                    left join %s c on t.owner = c.owner and t.table_name = c.table_name
                    left join %s p on t.owner = p.owner and t.table_name = p.table_name
                where 1 = 1
                """.formatted(
                        isDBA ? "dba_tables" : "all_tables",
                        isDBA ? "dba_objects" : "all_objects",
                        isDBA ? "dba_tab_comments" : "all_tab_comments",
                        isDBA ? "dba_part_tables" : "all_part_tables"
                    );

        // Without a schema the table query matches every owner, which is why several rows can come
        // back and one must be picked below.
        if (schemaName != null && !schemaName.isBlank()) {
            sql += " and t.owner = '%s'".formatted(schemaName.replace("'", "''"));
        }
        sql += " and t.table_name = '%s'".formatted(String.valueOf(objectName).replace("'", "''"));

        List<DbTable> tableList = DbUtil.queryForList(conn, sql, resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setObjectId(resultSet.getInt("object_id"));
                table.setSchemaName(resultSet.getString("owner"));
                table.setName(resultSet.getString("table_name"));
                table.setTablespace(resultSet.getString("tablespace_name"));
                table.setInitialExtent(resultSet.getInt("initial_extent"));
                table.setNextExtent(resultSet.getInt("next_extent"));
                table.setMinExtents(resultSet.getInt("min_extents"));
                table.setMaxExtents(resultSet.getInt("max_extents"));
                // backedUp is true unless the flag is exactly N, so a null flag reads as backed
                // up; logging is true only for YES.
                table.setLogging("YES".equals(resultSet.getString("logging")));
                table.setBackedUp(!"N".equals(resultSet.getString("backed_up")));
                table.setRowCount(resultSet.getLong("num_rows"));
                table.setLastAnalyzed(resultSet.getTimestamp("last_analyzed"));
                table.setComment(resultSet.getString("comments"));
                table.setPartitionType(resultSet.getString("partitioning_type"));
                table.setSubPartitionType(resultSet.getString("subpartitioning_type"));
                table.setInterval(resultSet.getString("interval"));
            } catch (SQLException e) {
                log.error("Failed to get table detail", e);
            }
            return table;
        });

        if (!tableList.isEmpty()) {
            // table
            DbTable dbTable;
            // With several owners matching, the comparator ranks a table owned by the configured
            // user ahead of the others and the first element is taken; when no table belongs to
            // that user the pick among the rest follows no name order.
            if (tableList.size() > 1) {
                // use default schema firstly
                String defaultSchemaName = session.getDbCfg().getDbUser();
                dbTable = tableList.stream().sorted((t1, t2) -> {
                                if (t1.getSchemaName().equals(defaultSchemaName)) {
                                    return -1;
                                }
                                return 1;
                            }).findFirst().get();
            } else {
                dbTable = tableList.get(0);
            }
            // The chosen table's owner becomes the schema for the constraint, index, trigger and
            // partition queries below.
            if (Objects.isNull(schemaName) || schemaName.isBlank()) {
                schemaName = dbTable.getSchemaName();
            }

            // set columns
            List<DbColumn> columns = allColumns.stream()
                    .filter(column -> column.getSchemaName().equals(dbTable.getSchemaName()))
                    .filter(column -> !column.isHidden())
                    .collect(Collectors.toList());
            // allColumns may hold columns of several owners when no schema was given, so only the
            // chosen owner's non-hidden columns are attached to the table.
            dbTable.getColumns().addAll(columns);

            // then query for constraints
            List<String> filteredChecks = allColumns.stream()
                    .map(DbColumn::getName)
                    .map(columnName -> "\"" + columnName + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            // filteredChecks holds one text per column in the form "COL" IS NOT NULL;
            // getConstrants drops check constraints whose text equals one of them, since
            // nullability already shows on the column itself.
            List<DbTable.Constraint> constraints = getConstrants(schemaName, objectName, conn, filteredChecks, allColumns, isDBA);
            // The primary key is taken out before the indexes are built, so its condition can
            // later be set from the column list of the index with the same name.
            DbTable.Constraint primaryKey = constraints.stream()
                    .filter(constraint -> "P".equalsIgnoreCase(constraint.getType()))
                    .findFirst().orElse(null);
            dbTable.getConstraints().addAll(constraints);

            // then query for indices
            sql = """
                    select
                        s.object_id, ind.owner, ind.table_name, ind.status,
                        ind.index_name, ind.index_type, ind.uniqueness, col.column_name
                    from %s ind
                        inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                        inner join %s col on ind.owner = col.index_owner
                            and ind.index_name = col.index_name
                    where ind.table_owner = '%s' and ind.table_name = '%s'
                    """.formatted(
                        isDBA ? "dba_indexes" : "all_indexes",
                        isDBA ? "dba_objects" : "all_objects",
                        isDBA ? "dba_ind_columns" : "all_ind_columns",
                        String.valueOf(schemaName).replace("'", "''"),
                        String.valueOf(objectName).replace("'", "''")
                    );
            // One row per index column, in no declared order. A column that is virtual is replaced
            // by that column's data_default text, so an expression index shows its expression
            // instead of the generated column name.
            List<Map<String, String>> indexRows = DbUtil.queryForList(conn, sql, resultSet -> {
                Map<String, String> row = new HashMap<>();
                try {
                    row.put("object_id", resultSet.getString("object_id"));
                    row.put("owner", resultSet.getString("owner"));
                    row.put("table_name", resultSet.getString("table_name"));
                    row.put("status", resultSet.getString("status"));
                    row.put("index_name", resultSet.getString("index_name"));
                    row.put("index_type", resultSet.getString("index_type"));
                    row.put("uniqueness", resultSet.getString("uniqueness"));
                    String columnName = resultSet.getString("column_name");
                    for (DbColumn column : allColumns) {
                        if (column.getName().equals(columnName)) {
                            if (column.isVirtual()) {
                                columnName = column.getValue();
                            }
                            break;
                        }
                    }
                    row.put("column_name", columnName);
                    return row;
                } catch (SQLException e) {
                    log.error("Failed to get table indexes", e);
                }
                return row;
            });

            List<DbTable.Index> indices = indexRows.stream()
                    .collect(Collectors.groupingBy(
                            row -> {
                                // Each row builds a new Index as the group key; rows of one index
                                // are merged only through Index equality, and column names follow
                                // the order the query returned them in, as it has no ORDER BY.
                                DbTable.Index index = new DbTable.Index();
                                index.setObjectId(Integer.parseInt(row.get("object_id")));
                                index.setIndexName(row.get("index_name"));
                                index.setTableName(row.get("table_name"));
                                index.setSchemaName(row.get("owner"));
                                index.setStatus("VALID".equals(row.get("status")));
                                // An index is flagged as a constraint index when any constraint
                                // names it as its backing index, matched on owner and index name.
                                if (constraints.stream().anyMatch(con ->
                                        index.getSchemaName().equals(con.getIndexSchema())
                                                && index.getIndexName().equals(con.getIndexName())
                                )) {
                                    index.setConstraint(true);
                                }
                                index.setUnique("UNIQUE".equals(row.get("uniqueness")));
                                String indexType = row.get("index_type");
                                // Unique indexes report UNIQUE. Otherwise BITMAP or NORMAL is
                                // reported when index_type contains that word, so "FUNCTION-BASED
                                // NORMAL" becomes NORMAL; any other index_type is kept as is.
                                if ("UNIQUE".equals(row.get("uniqueness"))) {
                                    index.setType("UNIQUE");
                                } else {
                                    if (indexType.contains("BITMAP")) {
                                        index.setType("BITMAP");
                                    } else if (indexType.contains("NORMAL")) {
                                        index.setType("NORMAL");
                                    } else {
                                        index.setType(indexType);
                                    }
                                }
                                return index;
                            },
                            Collectors.mapping(
                                    row -> row.get("column_name"),
                                    Collectors.filtering(Objects::nonNull, Collectors.toList())
                            )
                    ))
                    .entrySet().stream()
                    .map(entry -> {
                        DbTable.Index index = entry.getKey();
                        List<String> columnNames = entry.getValue();
                        index.setColumnNames(columnNames);
                        // The index named like the primary key marks itself primary and sets the
                        // key's condition to its columns, e.g. "ID, TENANT_ID"; the constraint
                        // object is the one already added to the table, so the change shows there
                        // too.
                        if (primaryKey != null) {
                            if (index.getIndexName().equals(primaryKey.getName())) {
                                primaryKey.setCondition(String.join(", ", columnNames));
                                index.setPrimaryIndex(true);
                            }
                        }
                        return index;
                    })
                    .sorted(new IndexComparator())
                    .collect(Collectors.toCollection(ArrayList::new));
            dbTable.getIndices().addAll(indices);

            // and triggers
            try {
                // Trigger type and description are selected as NULL, so only name, event and
                // status carry data. Any failure here, not just SQLException, is logged at debug
                // level and the table is returned without triggers.
                sql = """
                        select
                            s.object_id, tri.owner,
                            tri.trigger_name, NULL as "trigger_type", tri.triggering_event, tri.status, NULL as "description"
                        from %s tri
                            inner join %s s on tri.owner = s.owner and tri.trigger_name = s.object_name and s.object_type = 'TRIGGER'
                        where tri.table_owner = '%s' and tri.table_name = '%s' and tri.base_object_type = 'TABLE'
                        """.formatted(
                                isDBA ? "dba_triggers" : "all_triggers",
                                isDBA ? "dba_objects" : "all_objects",
                                String.valueOf(schemaName).replace("'", "''"),
                                String.valueOf(objectName).replace("'", "''")
                        );
                List<DbTrigger> triggers = DbUtil.queryForList(conn, sql, resultSet -> {
                    DbTrigger trigger = new DbTrigger();
                    try {
                        trigger.setObjectId(resultSet.getInt("object_id"));
                        trigger.setSchemaName(resultSet.getString("owner"));
                        trigger.setName(resultSet.getString("trigger_name"));
                        trigger.setType(resultSet.getString("trigger_type"));
                        trigger.setEvent(resultSet.getString("triggering_event"));
                        trigger.setStatus("ENABLED".equals(resultSet.getString("status")));
                        trigger.setDescription(resultSet.getString("description"));
                    } catch (SQLException e) {
                        log.error("Failed to get table triggers", e);
                    }
                    return trigger;
                });
                dbTable.getTriggers().addAll(triggers);
            } catch (Exception err) {
                log.debug("Failed to get triggers for table {}: {}", objectName, err.getMessage());
            }

            // Partitions are loaded only when the tables view reports a partitioning type; the
            // table's partition columns are copied from the first partition, because getPartitions
            // gives every partition the same list.
            String partitioningType = dbTable.getPartitionType();
            String subPartitioningType = dbTable.getSubPartitionType();
            if (partitioningType != null && !partitioningType.isBlank()) {
                List<DbTable.Partition> partitions = getPartitions(
                        schemaName, objectName, conn, partitioningType, subPartitioningType, isDBA);
                if (!partitions.isEmpty()) {
                    DbTable.Partition firstPartition = partitions.getFirst();
                    dbTable.setPartitionColumns(firstPartition.getPartitionColumns());
                }
                dbTable.getPartitions().addAll(partitions);
            }

            return ResultGenerator.genOkResult(dbTable);
        } else {
            // view
            sql = """
                    select
                        s.object_id,
                        v.owner, v.view_name, v.text
                    from %s v
                        inner join %s s on v.owner = s.owner and v.view_name = s.object_name and s.object_type = 'VIEW'
                    where 1 = 1
                    """.formatted(
                            isDBA ? "dba_views" : "all_views",
                            isDBA ? "dba_objects" : "all_objects"
                        );
            // The view path repeats the table path's owner rules: a blank schema searches every
            // owner, and among several views one owned by the configured user is preferred.
            if (schemaName != null && !schemaName.isBlank()) {
                sql += " and v.owner = '%s'".formatted(schemaName.replace("'", "''"));
            }
            sql += " and v.view_name = '%s'".formatted(String.valueOf(objectName).replace("'", "''"));

            List<DbView> dbViewList = DbUtil.queryForList(conn, sql, resultSet -> {
                DbView view = new DbView();
                try {
                    view.setObjectId(resultSet.getInt("object_id"));
                    view.setSchemaName(resultSet.getString("owner"));
                    view.setName(resultSet.getString("view_name"));
                    view.setDefinition(resultSet.getString("text"));
                } catch (SQLException e) {
                    log.error("Failed to get view detail", e);
                }
                return view;
            });

            // Columns were found but neither the tables nor the views query matched the name, so
            // the result names the object as not found.
            if (dbViewList.isEmpty()) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName));
            }

            DbView dbView;
            if (dbViewList.size() > 1) {
                // use default schema firstly
                String defaultSchemaName = session.getDbCfg().getDbUser();
                dbView = dbViewList.stream().sorted((v1, v2) -> {
                    if (v1.getSchemaName().equals(defaultSchemaName)) {
                        return -1;
                    }
                    return 1;
                }).findFirst().get();
            } else {
                dbView = dbViewList.get(0);
            }
            // set columns
            List<DbColumn> columns = allColumns.stream()
                    .filter(column -> column.getSchemaName().equals(dbView.getSchemaName()))
                    .filter(column -> !column.isHidden())
                    .collect(Collectors.toList());
            dbView.getColumns().addAll(columns);

            return ResultGenerator.genOkResult(dbView);
        }
    }

    /**
     * Loads the partition key columns, then one Partition per row of the partitions view in
     * position order, and for composite partitioning the subpartitions grouped under their parent
     * by partition name. Every partition shares the same column list object, and objectId holds
     * the partition position rather than a catalog id.
     */
    private List<DbTable.Partition> getPartitions(String schemaName, String objectName, Connection conn, String partitioningType, String subPartitioningType, boolean isDBA) {
        String sql = """
                select
                    column_name
                from %s
                where owner = '%s' and name = '%s'
                order by column_position
                """.formatted(isDBA ? "dba_part_key_columns" : "all_part_key_columns", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));

        // Key columns come back ordered by column_position, e.g. [REGION, YEAR]; a read failure
        // puts a null entry into the list.
        List<String> partitionColumns = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                return resultSet.getString("column_name");
            } catch (SQLException e) {
                log.error("Failed to get partition columns", e);
                return null;
            }
        });

        sql = """
                select
                    p.composite, p.partition_name, p.subpartition_count, p.high_value, p.partition_position,
                    p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                from %s p
                where p.table_owner = '%s' and p.table_name = '%s'
                order by p.partition_position
                """.formatted(isDBA ? "dba_tab_partitions" : "all_tab_partitions", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));

        // A row that fails to read still adds a partly filled Partition, which keeps the type,
        // schema and columns set before the failing column.
        List<DbTable.Partition> partitions = DbUtil.queryForList(conn, sql, resultSet -> {
            DbTable.Partition newPartition = new DbTable.Partition();
            try {
                newPartition.setHighValue(resultSet.getString("high_value"));
                newPartition.setObjectId(resultSet.getInt("partition_position"));
                newPartition.setType(partitioningType);
                newPartition.setSchemaName(schemaName);
                newPartition.setPartitionColumns(partitionColumns);
                newPartition.setComposite("YES".equals(resultSet.getString("composite")));
                newPartition.setName(resultSet.getString("partition_name"));
                newPartition.setSubCount(resultSet.getInt("subpartition_count"));
                newPartition.setPosition(resultSet.getInt("partition_position"));
                newPartition.setTablespace(resultSet.getString("tablespace_name"));
                newPartition.setLogging("YES".equals(resultSet.getString("logging")));
                newPartition.setRowCount(resultSet.getLong("num_rows"));
                newPartition.setLastAnalyzed(resultSet.getTimestamp("last_analyzed"));
            } catch (SQLException e) {
                log.error("Failed to get table partitions", e);
            }

            return newPartition;
        });

        // NONE is handled like an absent subpartition type, so no subpartition queries run for it.
        if (subPartitioningType != null && !subPartitioningType.isBlank() && !"NONE".equals(subPartitioningType)) {
            sql = """
                    select
                        column_name
                    from %s
                    where owner = '%s' and name = '%s'
                    order by column_position
                    """.formatted(isDBA ? "dba_subpart_key_columns" : "all_subpart_key_columns", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));

            List<String> subPartitionColumns = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    return resultSet.getString("column_name");
                } catch (SQLException e) {
                    log.error("Failed to get partition columns", e);
                    return null;
                }
            });

            sql = """
                    select
                        p.partition_name, p.subpartition_name, p.subpartition_position,
                        p.high_value,
                        p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                    from %s p
                    where p.table_owner = '%s' and p.table_name = '%s'
                    order by p.partition_name, p.subpartition_position
                    """.formatted(isDBA ? "dba_tab_subpartitions" : "all_tab_subpartitions", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));
            List<Map<String, Object>> subPartitionRows = DbUtil.queryForList(conn, sql, resultSet -> {
                Map<String, Object> row = new HashMap<>();
                try {
                    row.put("high_value", resultSet.getString("high_value"));
                    row.put("partition_name", resultSet.getString("partition_name"));
                    row.put("subpartition_name", resultSet.getString("subpartition_name"));
                    row.put("subpartition_position", resultSet.getInt("subpartition_position"));
                    row.put("tablespace_name", resultSet.getString("tablespace_name"));
                    row.put("logging", "YES".equals(resultSet.getString("logging")));
                    row.put("num_rows", resultSet.getLong("num_rows"));
                    row.put("last_analyzed", resultSet.getTimestamp("last_analyzed"));
                } catch (SQLException e) {
                    log.error("Failed to get table subpartitions", e);
                }

                return row;
            });
            // Subpartitions are grouped by their parent's partition name; each carries the
            // subpartition type and key columns, while the logging value read into the row map is
            // not copied onto it.
            Map<String, List<DbTable.Partition>> subPartitionMap = subPartitionRows.stream()
                    .collect(Collectors.groupingBy(
                            row -> (String) row.get("partition_name"),
                            Collectors.mapping(row -> {
                                DbTable.Partition subPartition = new DbTable.Partition();
                                subPartition.setObjectId((Integer) row.get("subpartition_position"));
                                subPartition.setName((String) row.get("subpartition_name"));
                                subPartition.setType(subPartitioningType);
                                subPartition.setSchemaName(schemaName);
                                subPartition.setHighValue((String) row.get("high_value"));
                                subPartition.setPartitionColumns(subPartitionColumns);
                                subPartition.setPosition((Integer) row.get("subpartition_position"));
                                subPartition.setRowCount((Long) row.get("num_rows"));
                                subPartition.setTablespace((String) row.get("tablespace_name"));
                                subPartition.setLastAnalyzed((Timestamp) row.get("last_analyzed"));

                                return subPartition;
                            }, Collectors.toList())
                    ));

            for (DbTable.Partition partition : partitions) {
                // A partition without subpartition rows keeps its empty list and gets no child
                // type or child columns.
                List<DbTable.Partition> subPartitions = subPartitionMap.get(partition.getName());

                if (subPartitions != null) {
                    // Subpartitions are put in position order, and the first one then gives the
                    // parent its child partitioning type and key columns.
                    subPartitions.sort(Comparator.comparingInt(DbTable.Partition::getPosition));

                    DbTable.Partition firstSubPartition = subPartitions.getFirst();
                    partition.setChildPartitionType(firstSubPartition.getType());
                    partition.setChildPartitionColumns(firstSubPartition.getPartitionColumns());
                    partition.getSubPartitions().addAll(subPartitions);
                }
            }
        }

        return partitions;
    }

    /**
     * Reads every constraint of one table with its columns, drops NOT NULL checks listed in
     * filteredChecks, and returns one Constraint per name with primary keys first and the rest by
     * name. For each foreign key a second query fills the referenced owner, table and columns.
     * Virtual columns are reported by their data_default text, as in the index code of
     * getTableAndView.
     */
    private List<DbTable.Constraint> getConstrants(String schemaName, String objectName, Connection conn, List<String> filteredChecks, List<DbColumn> allColumns, boolean isDBA) {
        // cons：约束
        String sql2 = """
                select
                    rownum as object_id, con.owner, con.table_name,
                    con.constraint_name, con.constraint_type, con.search_condition, con.status,
                    con.r_owner, con.r_constraint_name,
                    col.column_name, nvl(con.index_owner, con.owner) as index_owner, con.index_name
                from %s con
                    left join %s col on con.owner = col.owner
                        and con.constraint_name = col.constraint_name
                where con.owner = '%s' and con.table_name = '%s'
                order by con.constraint_name, col.position
                """.formatted( isDBA ? "dba_constraints" : "all_constraints", isDBA ? "dba_cons_columns" : "all_cons_columns", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));
        List<Map<String, String>> consRows = DbUtil.queryForList(conn, sql2, resultSet -> {
            Map<String, String> row = new HashMap<>();
            try {
                String constraintType = resultSet.getString("constraint_type");
                String searchCondition = resultSet.getString("search_condition");
                // The check text must match exactly, quotes and case included, so a check written
                // as ID IS NOT NULL without quotes is kept. Returning null drops the row; nulls
                // are filtered before grouping.
                if ("C".equals(constraintType) && filteredChecks.contains(searchCondition)) {
                    // 过滤掉指定的检查约束
                    return null;
                }

                row.put("object_id", resultSet.getString("object_id"));
                row.put("owner", resultSet.getString("owner"));
                row.put("table_name", resultSet.getString("table_name"));
                row.put("constraint_name", resultSet.getString("constraint_name"));
                row.put("constraint_type", constraintType);
                row.put("search_condition", searchCondition);
                row.put("index_owner", resultSet.getString("index_owner"));
                row.put("index_name", resultSet.getString("index_name"));
                row.put("r_owner", resultSet.getString("r_owner"));
                row.put("r_constraint_name", resultSet.getString("r_constraint_name"));
                row.put("status", resultSet.getString("status"));
                // The column is matched by name against allColumns, and only a virtual column
                // swaps its name for its expression; an unknown name is kept as read.
                String columnName = resultSet.getString("column_name");
                for (DbColumn column : allColumns) {
                    if (!column.getName().equals(columnName)) {
                        continue;
                    }
                    if (column.isVirtual()) {
                        columnName = column.getValue();
                    }
                    break;
                }
                row.put("column_name", columnName);

            } catch (SQLException e) {
                log.error("Failed to get table keys", e);
            }

            return row;
        });

        // Rows dropped by the NOT NULL filter are null here and removed before grouping; each
        // remaining row builds a key Constraint, and rows with equal keys share one column list.
        List<DbTable.Constraint> constraints = consRows.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(
                        row -> {
                            DbTable.Constraint newCons = new DbTable.Constraint();
                            newCons.setObjectId(Integer.parseInt(row.get("object_id")));
                            newCons.setName(row.get("constraint_name"));
                            newCons.setSchemaName(row.get("owner"));
                            newCons.setTableName(row.get("table_name"));
                            newCons.setComment(row.get("table_name"));
                            newCons.setType(row.get("constraint_type"));
                            newCons.setCondition(row.get("search_condition"));
                            newCons.setIndexSchema(row.get("index_owner"));
                            newCons.setIndexName(row.get("index_name"));
                            // The row map never holds foreign_* keys, so these three reference
                            // fields start null and are filled only in the R branch below.
                            newCons.setRefSchema(row.get("foreign_owner"));
                            newCons.setRefTable(row.get("foreign_table_name"));
                            newCons.setRefColumns(row.get("foreign_column_name"));
                            newCons.setStatus("ENABLED".equals(row.get("status")));

                            // For a foreign key the referenced constraint (r_owner,
                            // r_constraint_name) is looked up; its table supplies refSchema and
                            // refTable, and its columns, in position order, are joined into
                            // refColumns, e.g. "ID, TENANT_ID".
                            if ("R".equals(row.get("constraint_type"))) {
                                String fkSql = """
                                        select
                                            fkt.owner as foreign_owner,
                                            fkt.table_name as foreign_table_name,
                                            fkc.column_name as foreign_column_name
                                        from %s fkt
                                            left join %s fkc on fkt.owner = fkc.owner
                                                and fkt.constraint_name = fkc.constraint_name
                                        where fkt.owner = '%s' and fkt.constraint_name = '%s'
                                        order by fkc.position
                                        """.formatted(isDBA ? "dba_constraints" : "all_constraints", isDBA ? "dba_cons_columns" : "all_cons_columns", String.valueOf(row.get("r_owner")).replace("'", "''"), String.valueOf(row.get("r_constraint_name")).replace("'", "''"));
                                List<Map<String, String>> fkList = DbUtil.queryForList(conn, fkSql, resultSet -> {
                                    Map<String, String> fkRow = new HashMap<>();
                                    try {
                                        fkRow.put("foreign_owner", resultSet.getString("foreign_owner"));
                                        fkRow.put("foreign_table_name", resultSet.getString("foreign_table_name"));
                                        fkRow.put("foreign_column_name", resultSet.getString("foreign_column_name"));
                                    } catch (SQLException e) {
                                        log.error("Failed to get foreign key columns", e);
                                    }

                                    return fkRow;
                                });

                                // Every lookup row maps to the same constraint object as key, so
                                // the grouping gives one entry whose value is the ordered list of
                                // referenced column names.
                                fkList.stream()
                                        .collect(Collectors.groupingBy(
                                                fkRow -> {
                                                    newCons.setRefSchema(fkRow.get("foreign_owner"));
                                                    newCons.setRefTable(fkRow.get("foreign_table_name"));
                                                    return newCons;
                                                },
                                                Collectors.mapping(fkRow -> fkRow.get("foreign_column_name"),
                                                        Collectors.filtering(Objects::nonNull, Collectors.toList()))
                                        ))
                                        .entrySet().stream()
                                        .findFirst()
                                        .ifPresent(entry -> newCons
                                                .setRefColumns(String.join(", ", entry.getValue())));
                            }

                            return newCons;
                        },
                        Collectors.mapping(row -> row.get("column_name"),
                                Collectors.filtering(Objects::nonNull, Collectors.toList()))
                ))
                .entrySet().stream()
                .map(entry -> {
                    DbTable.Constraint cons = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    cons.setColumnNames(columnNames);

                    // Keys and other constraints without a search condition take their joined
                    // column list as the condition, e.g. "ID, NAME"; with no columns that join is
                    // an empty string.
                    if (cons.getCondition() == null || cons.getCondition().isBlank()) {
                        cons.setCondition(String.join(", ", columnNames));
                    }

                    return cons;
                })
                .sorted((cons1, cons2) -> {
                    // P sorts ahead of every other type, and all other pairs compare by name, so
                    // checks, unique and foreign keys are interleaved alphabetically.
                    if (cons1.getType().equals("P") && !cons2.getType().equals("P")) {
                        return -1;
                    }
                    if (!cons1.getType().equals("P") && cons2.getType().equals("P")) {
                        return 1;
                    }
                    return cons1.getName().compareTo(cons2.getName());
                })
                .collect(Collectors.toCollection(ArrayList::new));

        return constraints;
    }

    /**
     * Reads one table's columns, across all owners when schemaName is blank, in column_id order
     * and builds a display type name for each, then refines the virtual flag and JDBC type code
     * from DatabaseMetaData.getColumns. It takes the connection and DBA flag as arguments, which
     * lets getTableAndView and getTableDDL share it. Errors are logged and the list built so far
     * is returned.
     */
    private static List<DbColumn> getColumns(String schemaName, String tableName, Connection conn, boolean isDBA) {
        String sql = """
                select
                    cols.owner, cols.column_id,
                    cols.column_name, cols.data_type,
                    case cols.char_used when 'C' then cols.char_length else cols.data_length end as data_length,
                    cols.data_precision, cols.data_scale,
                    cols.nullable, cols.char_used, cols.char_length,
                    cols.data_default,
                    cols.hidden_column,
                    cols.virtual_column,
                    comm.comments
                from %s cols
                    left join %s comm on cols.owner = comm.owner
                        and cols.table_name = comm.table_name
                        and cols.column_name = comm.column_name
                where 1 = 1
                """.formatted( isDBA ? "dba_tab_cols" : "all_tab_cols", isDBA ? "dba_col_comments" : "all_col_comments");
        if (schemaName != null && !schemaName.isBlank()) {
            sql += " and cols.owner = '%s'".formatted(schemaName.replace("'", "''"));
        }
        sql += " and cols.table_name = '%s'".formatted(String.valueOf(tableName).replace("'", "''"));
        sql += "\n order by cols.column_id";

        List<DbColumn> columns = new ArrayList<>();
        try (Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {

                    try {

                        DbColumn column = new DbColumn();
                        // data_default is trimmed, and the literal text null in any case counts as
                        // no default, so such columns end with a null value.
                        String value = rs.getString("data_default");
                        if (value != null) {
                            value = value.trim();
                        }
                        if ("null".equalsIgnoreCase(value)) {
                            value = null;
                        }
                        column.setValue(value);
                        column.setSchemaName(rs.getString("owner"));
                        column.setObjectId(rs.getInt("column_id"));
                        column.setName(rs.getString("column_name"));
                        String dataType = rs.getString("data_type");
                        column.setTypeName(dataType);
                        // NUMBER with precision 10 and scale 2 gives NUMBER(10, 2); precision 10
                        // with scale 0 gives NUMBER(10). A null precision leaves plain NUMBER and
                        // length 0, because getInt returns 0 for SQL NULL and wasNull then reports
                        // it.
                        if (dataType.equals("NUMBER")) {
                            int dataPrecision = rs.getInt("data_precision");
                            if (!rs.wasNull()) {
                                column.setTypeName(dataType + "(" + dataPrecision + ")");
                            }
                            int dataScale = rs.getInt("data_scale");
                            if (!rs.wasNull() && dataScale > 0) {
                                column.setTypeName(dataType + "(" + dataPrecision + ", " + dataScale + ")");
                            }

                            column.setLength(dataPrecision);
                            column.setScale(dataScale);
                        } else if (!dataType.contains("DATE")
                                && !dataType.contains("TIMESTAMP")
                                && !dataType.contains("INTERVAL")
                                && !dataType.contains("CLOB")
                                && !dataType.contains("BLOB")
                                && !dataType.contains("LONG")
                                && !dataType.contains("ROWID")
                                && !dataType.contains("UROWID")
                                && !dataType.contains("NCLOB")
                                && !dataType.contains("BFILE")) {

                            // Types other than NUMBER and the date, interval, LOB, LONG, ROWID and
                            // BFILE families get a length suffix, e.g. RAW(16) or VARCHAR2(100).
                            // The test uses contains, so a type such as TIMESTAMP(6) WITH TIME
                            // ZONE also counts as a timestamp and gets no length.
                            column.setLength(rs.getInt("data_length"));
                            String charUsed = rs.getString("char_used");
                            // 检查是否是字符语义
                            if ("C".equals(charUsed) && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                                // With character semantics a VARCHAR2 or CHAR shows its character
                                // length, e.g. VARCHAR2(50 CHAR); otherwise data_length is used,
                                // which the query has already switched to char_length whenever
                                // char_used is C.
                                column.setLength(rs.getInt("char_length"));
                                column.setTypeName(dataType + "(" + column.getLength() + " CHAR)");
                            } else {
                                column.setTypeName(dataType + "(" + column.getLength() + ")");
                            }
                        }
                        // Nullable compares against Y, while the virtual and hidden flags compare
                        // against YES, following the values each catalog column uses.
                        column.setNullable("Y".equals(rs.getString("nullable")));
                        column.setVirtual("YES".equals(rs.getString("virtual_column")));
                        column.setHidden("YES".equals(rs.getString("hidden_column")));
                        column.setComment(rs.getString("comments"));

                        columns.add(column);
                    } catch (SQLException e) {
                        log.error("Failed to get table columns", e);
                    }
                }
                // Second pass over the driver metadata: for each name found in the first pass,
                // IS_GENERATEDCOLUMN replaces the virtual flag taken from the catalog and
                // DATA_TYPE fills the JDBC type code. Names the driver returns that were not found
                // in the first pass are ignored.
                DatabaseMetaData dbMetaData = conn.getMetaData();
                try (ResultSet rs2 = dbMetaData.getColumns(null, schemaName, tableName, null)) {
                    while (rs2.next()) {
                        try {
                            String columnName = rs2.getString("COLUMN_NAME");
                            columns.stream()
                                    .filter(col -> col.getName().equals(columnName))
                                    .findFirst()
                                    .ifPresent(col -> {
                                        try {
                                            col.setVirtual(rs2.getBoolean("IS_GENERATEDCOLUMN"));
                                            col.setType(rs2.getInt("DATA_TYPE"));
                                        } catch (SQLException e) {
                                            log.error("Failed to get table columns", e);
                                        }
                                    });
                        } catch (SQLException e) {
                            log.error("Failed to get table columns", e);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get table columns", e);
        }

        return columns;
    }

    /**
     * Looks up one index by owner and name and returns its uniqueness and column names; rows are
     * grouped into Index objects and the first group is returned.
     */
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // single quotes are doubled so the names stay inside the SQL string literals
        String sql = """
                select
                    ind.owner, ind.index_name, ind.uniqueness, col.column_name
                from %s ind
                    join %s col on ind.owner = col.index_owner
                        and ind.index_name = col.index_name
                where ind.owner = '%s' and ind.index_name = '%s'
                """.formatted(isDBA ? "dba_indexes" : "all_indexes", isDBA ? "dba_ind_columns" : "all_ind_columns", String.valueOf(schemaName).replace("'", "''"), String.valueOf(indexName).replace("'", "''"));
        List<Map<String, String>> indexRows = DbUtil.queryForList(conn, sql, resultSet -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("owner", resultSet.getString("owner"));
                row.put("index_name", resultSet.getString("index_name"));
                row.put("uniqueness", resultSet.getString("uniqueness"));
                row.put("column_name", resultSet.getString("column_name"));
            } catch (SQLException e) {
                log.error("Failed to get index detail", e);
            }

            return row;
        });

        if (indexRows.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }

        // Every row yields the same owner and name, so with Index equality based on them all rows
        // form one group whose column list holds the index columns in row order.
        DbTable.Index index = indexRows.stream()
                .collect(Collectors.groupingBy(
                        row -> {
                            DbTable.Index newIndex = new DbTable.Index();
                            newIndex.setIndexName(row.get("index_name"));
                            newIndex.setSchemaName(row.get("owner"));
                            newIndex.setUnique("UNIQUE".equals(row.get("uniqueness")));
                            return newIndex;
                        },
                        Collectors.mapping(row -> row.get("column_name"),
                                Collectors.filtering(Objects::nonNull, Collectors.toList()))
                ))
                .entrySet().stream()
                .map(entry -> {
                    DbTable.Index newIndex = entry.getKey();
                    List<String> columnNames = entry.getValue();
                    newIndex.setColumnNames(columnNames);

                    return newIndex;
                })
                .findFirst()
                .orElse(null);
        if (index == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }

        return ResultGenerator.genOkResult(index);
    }

    /**
     * Single-constraint version of getConstrants without the NOT NULL filter, the foreign-key
     * lookup or the virtual-column mapping; owner and name are inlined through escapeLiteral.
     */
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        var sql = """
                select
                    rownum as object_id, con.owner, con.table_name,
                    con.constraint_name, con.constraint_type, con.search_condition, con.status,
                    col.column_name
                from %s con
                    left join %s col on con.owner = col.owner
                        and con.constraint_name = col.constraint_name
                where con.owner = '%s' and con.constraint_name = '%s'
                """.formatted(isDBA ? "dba_constraints" : "all_constraints",
                isDBA ? "dba_cons_columns" : "all_cons_columns", escapeLiteral(schemaName),
                escapeLiteral(constraintName));
        var consRows = DbUtil.queryForList(conn, sql, resultSet -> {
            Map<String, String> row = new HashMap<>();
            try {
                row.put("object_id", resultSet.getString("object_id"));
                row.put("owner", resultSet.getString("owner"));
                row.put("table_name", resultSet.getString("table_name"));
                row.put("constraint_name", resultSet.getString("constraint_name"));
                row.put("constraint_type", resultSet.getString("constraint_type"));
                row.put("search_condition", resultSet.getString("search_condition"));
                row.put("status", resultSet.getString("status"));
                row.put("column_name", resultSet.getString("column_name"));
            } catch (SQLException e) {
                log.error("Failed to get constraint detail", e);
            }
            return row;
        });
        if (consRows.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        var constraint = consRows.stream().collect(Collectors.groupingBy(row -> {
            var cons = new DbTable.Constraint();
            // object_id is the query's rownum, a row position rather than a catalog id.
            cons.setObjectId(Integer.parseInt(row.get("object_id")));
            cons.setName(row.get("constraint_name"));
            cons.setSchemaName(row.get("owner"));
            cons.setTableName(row.get("table_name"));
            cons.setComment(row.get("table_name"));
            cons.setType(row.get("constraint_type"));
            cons.setCondition(row.get("search_condition"));
            cons.setStatus("ENABLED".equals(row.get("status")));
            return cons;
        }, Collectors.mapping(row -> row.get("column_name"), Collectors.filtering(Objects::nonNull,
                Collectors.toList())))).entrySet().stream().map(entry -> {
            var cons = entry.getKey();
            var columnNames = entry.getValue();
            cons.setColumnNames(columnNames);
            return cons;
        }).findFirst().orElse(null);
        if (constraint == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Describes a tablespace and its files. Both queries read DBA_* views regardless of the
     * session's DBA flag. Data files and temp files are merged with UNION ALL and ordered by
     * file_id, and temp files report a null online_status.
     */
    public Result<DbTablespace> getDataFile(String sessionId, String tspName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var sql = """
                select
                    tablespace_name, block_size, initial_extent, next_extent, min_extents, max_extents,
                    pct_increase, status, contents, logging, extent_management, allocation_type,
                    segment_space_management, retention, bigfile
                from dba_tablespaces
                where tablespace_name = '%s'
                """.formatted(escapeLiteral(tspName));
        var tablespace = DbUtil.queryForObject(conn, sql, resultSet -> {
            var tsp = new DbTablespace();
            try {
                tsp.setName(resultSet.getString("tablespace_name"));
                // Each size is read as BigDecimal and stored only when not null, so a null column
                // leaves that field at its default.
                if (resultSet.getBigDecimal("block_size") != null) {
                    tsp.setBlockSize(resultSet.getBigDecimal("block_size").longValue());
                }
                if (resultSet.getBigDecimal("initial_extent") != null) {
                    tsp.setInitialExtent(resultSet.getBigDecimal("initial_extent").longValue());
                }
                if (resultSet.getBigDecimal("next_extent") != null) {
                    tsp.setNextExtent(resultSet.getBigDecimal("next_extent").longValue());
                }
                if (resultSet.getBigDecimal("min_extents") != null) {
                    tsp.setMinExtents(resultSet.getBigDecimal("min_extents").longValue());
                }
                if (resultSet.getBigDecimal("max_extents") != null) {
                    tsp.setMaxExtents(resultSet.getBigDecimal("max_extents").longValue());
                }
                if (resultSet.getBigDecimal("pct_increase") != null) {
                    tsp.setPctIncrease(resultSet.getBigDecimal("pct_increase").longValue());
                }
                tsp.setStatus("ONLINE".equals(resultSet.getString("status")));
                tsp.setContents(resultSet.getString("contents"));
                tsp.setLogging("YES".equals(resultSet.getString("logging")));
                tsp.setExtentManagement(resultSet.getString("extent_management"));
                tsp.setAllocationType(resultSet.getString("allocation_type"));
                tsp.setSegmentSpaceManagement(resultSet.getString("segment_space_management"));
                tsp.setRetention(resultSet.getString("retention"));
                tsp.setBigFile("YES".equals(resultSet.getString("bigfile")));
            } catch (SQLException e) {
                log.error("Failed to get tablespace", e);
            }
            return tsp;
        });
        sql = """
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, online_status
                from dba_data_files
                where tablespace_name = '%s'
                union all
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, null as online_status
                from dba_temp_files
                where tablespace_name = '%s'
                order by file_id
                """.formatted(escapeLiteral(tspName), escapeLiteral(tspName));
        var dataFileList = DbUtil.queryForList(conn, sql, resultSet -> {
            var dataFile = new DbTablespace.DbDataFile();
            try {
                dataFile.setSchemaName("");
                dataFile.setName(resultSet.getString("file_name"));
                dataFile.setFileId(resultSet.getInt("file_id"));
                dataFile.setBytes(resultSet.getBigDecimal("bytes").longValue());
                dataFile.setBlocks(resultSet.getBigDecimal("blocks").longValue());
                dataFile.setIncrementBy(resultSet.getBigDecimal("increment_by").longValue());
                dataFile.setMaxBytes(resultSet.getBigDecimal("maxbytes").longValue());
                dataFile.setMaxBlocks(resultSet.getBigDecimal("maxblocks").longValue());
                dataFile.setUserBytes(resultSet.getBigDecimal("user_bytes").longValue());
                dataFile.setUserBlocks(resultSet.getBigDecimal("user_blocks").longValue());
                dataFile.setAutoExtensible("YES".equals(resultSet.getString("autoextensible")));
                // A file counts as active when its status is AVAILABLE or ONLINE; any other status
                // reports false.
                var status = "AVAILABLE".equals(resultSet.getString("status")) || "ONLINE".equals(resultSet.getString(
                        "status"));
                dataFile.setStatus(status);
            } catch (SQLException e) {
                log.error("Failed to get data file", e);
            }
            return dataFile;
        });
        // The tablespace check comes after the file query, so the files are queried even when no
        // tablespace row was found.
        if (tablespace == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }
        tablespace.setDataFiles(dataFileList);
        return ResultGenerator.genOkResult(tablespace);
    }

    /**
     * Returns CREATE text for one object, choosing a generator by object type: tables go through
     * getTableDDL, types through getTypeDDL, and the rest are built inline from catalog rows. A
     * type without a branch, or a branch that finds nothing, yields null, which is reported as
     * UnsupportedObjectType.
     */
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        var schemaName = dbObject.getSchemaName();
        var objectName = dbObject.getObjectName();
        // regularize gives the printable, possibly quoted form of each name; qualifiedName carries
        // the schema prefix only when the option asks for it.
        var printSchemaName = adapter.regularize(schemaName, true);
        var printTableName = adapter.regularize(objectName, true);
        var qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String tableDDL = switch (dbObject.getObjectType()) {
            case TABLE -> getTableDDL(sessionId, conn, schemaName, objectName, option);
            case MATERIALIZED_VIEW -> {
                // Only materialized views whose compile_state is not ERROR are found. Example
                // output: create materialized view HR.MV1 using no index refresh FAST on DEMAND
                // as, a newline, the stored query and a semicolon.
                var sql = """
                        select
                            query, refresh_method, refresh_mode, last_refresh_type,
                            use_no_index
                        from %s
                        where owner = '%s' and mview_name = '%s'
                            and compile_state != 'ERROR'
                        """.formatted(isDBA ? "dba_mviews" : "all_mviews", escapeLiteral(schemaName),
                        escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                // The stored query and flags are used as returned; using no index is added only
                // when USE_NO_INDEX is Y.
                var query = result.get("QUERY").toString();
                var refreshMethod = result.get("REFRESH_METHOD").toString();
                var refreshMode = result.get("REFRESH_MODE").toString();
                var useNoIndex = result.get("USE_NO_INDEX").toString();

                yield "create materialized view " + qualifiedName + (useNoIndex.equals("Y") ? " using no index" : "")
                        + " refresh " + refreshMethod + " on " + refreshMode + " as" + "\n" + query + ";";
            }
            case VIEW -> {
                // The major version picks the column: 11 or lower reads only the LONG text column;
                // newer versions prefer text_vc and fall back to text when text_vc is blank.
                var majorVersion = getOracleMajorVersion(conn);
                String sql;
                if (majorVersion <= 11) {
                    sql = "select text from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ? "dba_views" :
                            "all_views", escapeLiteral(schemaName), escapeLiteral(objectName));
                } else {
                    sql = "select text, text_vc from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ?
                            "dba_views" : "all_views", escapeLiteral(schemaName), escapeLiteral(objectName));
                }
                var oracleVersion = majorVersion;
                sql = DbUtil.queryForObject(conn, sql, resultSet -> {
                    try {
                        if (oracleVersion <= 11) {
                            return readLongColumn(resultSet, "text");
                        }
                        var textVc = resultSet.getString("text_vc");
                        if (!StringUtils.isBlank(textVc)) {
                            return textVc;
                        }
                        return readLongColumn(resultSet, "text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield sql == null ? null : "create or replace view " + qualifiedName + " as\n" + sql + ";";
            }
            case FUNCTION -> {
                // Source lines are ordered by line and joined with no separator; the result is
                // prefixed with create or replace and followed by a line holding a slash.
                var sql = "select text from %s where owner = '%s' and name = '%s' and type = 'FUNCTION' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", escapeLiteral(schemaName),
                                escapeLiteral(objectName));
                var sqlList = DbUtil.queryForList(conn, sql, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                // An object with no source lines yields null and is reported as unsupported by the
                // caller.
                yield sqlList.isEmpty() ? null : "create or replace " + String.join("", sqlList) + "\n/";
            }
            case PROCEDURE -> {
                var sql = "select text from %s where owner = '%s' and name = '%s' and type = 'PROCEDURE' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", escapeLiteral(schemaName),
                                escapeLiteral(objectName));
                var sqlList = DbUtil.queryForList(conn, sql, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield sqlList.isEmpty() ? null : "create or replace " + String.join("", sqlList) + "\n/";
            }
            case TRIGGER -> {
                var sql = "select text from %s where owner = '%s' and name = '%s' and type = 'TRIGGER' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", escapeLiteral(schemaName),
                                escapeLiteral(objectName));
                var sqlList = DbUtil.queryForList(conn, sql, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield sqlList.isEmpty() ? null : "create or replace " + String.join("", sqlList) + "\n/";
            }
            case DBMS_JOB -> {
                // The job id is matched in USER_JOBS only, so schemaName plays no part and only
                // the current user's jobs are found. The output is an anonymous block calling
                // dbms_job.submit with the stored what, next_date and interval.
                var sql = "select job, what, next_date, interval from user_jobs where job = '%s'".formatted(
                        escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var job = ((Number) result.get("JOB")).intValue();
                var what = result.get("WHAT").toString();
                var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // next_date is formatted as yyyy-MM-dd HH:mm:ss, and the to_date mask in the
                // generated block reads the same layout back.
                var nextDate = sdf.format(result.get("NEXT_DATE"));
                var interval = result.get("INTERVAL").toString();
                yield """
                        begin
                            dbms_job.submit(
                                job => %d,
                                what => '%s',
                                next_date => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),
                                interval => '%s'
                            );
                        end;
                        """.formatted(job, what, nextDate, interval);
            }
            case SEQUENCE -> {
                var sql = """
                        select
                            min_value, max_value, increment_by, cache_size, cycle_flag, order_flag
                        from %s where sequence_owner = '%s' and sequence_name = '%s'
                        """.formatted(isDBA ? "dba_sequences" : "all_sequences", escapeLiteral(schemaName),
                        escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var minValue = ((Number) result.get("MIN_VALUE")).longValue();
                var maxValue = ((Number) result.get("MAX_VALUE")).longValue();
                var incrementBy = ((Number) result.get("INCREMENT_BY")).longValue();
                var ddl = "create sequence %s\n    minvalue %d\n    maxvalue %d\n    increment by %d".formatted(
                        qualifiedName, minValue, maxValue, incrementBy);
                var cacheSize = ((Number) result.get("CACHE_SIZE")).intValue();
                // Cache size 0 gives nocache, otherwise cache N; cycle and order lines appear only
                // for flag Y. Example: min 1, max 999, step 1, cache 20 and no flags give create
                // sequence S, then minvalue 1, maxvalue 999, increment by 1 and cache 20 on
                // indented lines, and a closing semicolon line.
                if (cacheSize == 0) {
                    ddl += "\n    nocache";
                } else {
                    ddl += "\n    cache " + cacheSize;
                }
                var cycleFlag = result.get("CYCLE_FLAG").equals("Y") ? "cycle" : "";
                if (!cycleFlag.isBlank()) {
                    ddl += "\n    " + cycleFlag;
                }
                var orderFlag = result.get("ORDER_FLAG").equals("Y") ? "order" : "";
                if (!orderFlag.isBlank()) {
                    ddl += "\n    " + orderFlag;
                }
                yield ddl + "\n;";
            }
            case SYNONYM -> {
                // Synonym DDL points at the regularized target owner and name, e.g. create or
                // replace synonym S for HR.EMP;.
                var sql = "select table_owner, table_name from %s where owner = '%s' and synonym_name = '%s'\n".formatted(
                        isDBA ? "dba_synonyms" : "all_synonyms", escapeLiteral(schemaName), escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var tableOwner = adapter.regularize(result.get("TABLE_OWNER").toString(), true);
                var tableName = adapter.regularize(result.get("TABLE_NAME").toString(), true);
                yield "create or replace synonym %s for %s.%s;".formatted(qualifiedName, tableOwner, tableName);
            }
            case PACKAGE -> {
                // The package spec comes first, ending in a slash line; the body is appended only
                // when it has source, so a spec-only package still produces DDL.
                var sql = "select text from %s where owner = '%s' and name = '%s' and type = 'PACKAGE' order by line\n".formatted(
                        isDBA ? "dba_source" : "all_source", escapeLiteral(schemaName), escapeLiteral(objectName));
                var sqlList = DbUtil.queryForList(conn, sql, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                if (sqlList.isEmpty()) {
                    yield null;
                }
                var ddl = "create or replace " + String.join("", sqlList) + "\n/\n";
                sql = "select text from %s where owner = '%s' and name = '%s' and type = 'PACKAGE BODY' order by line\n".formatted(
                        isDBA ? "dba_source" : "all_source", escapeLiteral(schemaName), escapeLiteral(objectName));
                sqlList = DbUtil.queryForList(conn, sql, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                if (!sqlList.isEmpty()) {
                    ddl += "create or replace " + String.join("", sqlList) + "\n/";
                }
                yield ddl;
            }
            case DATABASE_LINK -> {
                // Links of the schema and PUBLIC links both match. A PUBLIC owner gives create
                // public database link NAME, any other owner prefixes the link name with OWNER.
                // and prints no public keyword; the host descriptor sits between quotes on its own
                // lines.
                var sql = """
                        select
                            owner, db_link, username, host
                        from %s
                        where (owner = 'PUBLIC' or owner = '%s') and db_link = '%s'
                        """.formatted(isDBA ? "dba_db_links" : "all_db_links", escapeLiteral(schemaName),
                        escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var owner = result.get("OWNER").toString();
                var dbLink = result.get("DB_LINK").toString();
                var username = result.get("USERNAME").toString();
                var host = result.get("HOST").toString();

                yield """
                        create %s database link %s%s connect to %s
                        using '
                        %s
                        ';
                        """.formatted(owner.equals("PUBLIC") ? "public" : "", owner.equals(
                                "PUBLIC") ? "" : owner + ".", dbLink, username,
                        host);
            }
            case DIRECTORY -> {
                // Directories always come from DBA_DIRECTORIES and are matched by name only,
                // without an owner.
                var sql = """
                        select
                            directory_name, directory_path
                        from dba_directories where directory_name = '%s'
                        """.formatted(escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var directoryName = result.get("DIRECTORY_NAME").toString();
                var directoryPath = result.get("DIRECTORY_PATH").toString();
                yield "create directory %s as '%s';".formatted(directoryName, directoryPath);
            }
            case TYPE -> getTypeDDL(conn, schemaName, objectName, isDBA);
            default -> null;
        };
        // definition is the switch result; null means no branch produced DDL for this object.
        var definition = tableDDL;
        if (definition == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        return ResultGenerator.genOkResult(definition);
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, so it's becomes it''s; null stays
     * null, which String.formatted then prints as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a type's DDL from its TYPE source and, when present, its TYPE BODY source, each
     * prefixed with create or replace and closed by a slash line. Owner and name are bound as
     * parameters. A failed query returns null, as does a type with no spec lines.
     */
    private String getTypeDDL(Connection conn, String schemaName, String objectName, boolean isDBA) {
        String sql = """
                    select text from %s
                    where owner = ? and name = ? and type = 'TYPE'
                    order by line
                    """.formatted(isDBA ? "dba_source" : "all_source");

        List<String> sqlList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, objectName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sqlList.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type definition", e);
            return null;
        }

        if (sqlList.isEmpty()) {
            return null;
        }

        String ddl = "create or replace " + String.join("", sqlList) + "\n/\n";

        sql = """
                    select text from %s
                    where owner = ? and name = ? and type = 'TYPE BODY'
                    order by line
                    """.formatted(isDBA ? "dba_source" : "all_source");
        sqlList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, objectName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sqlList.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type body definition", e);
            return null;
        }
        if (!sqlList.isEmpty()) {
            ddl += "create or replace " + String.join("", sqlList) + "\n/\n";
        }
        return ddl;
    }

    /**
     * Builds CREATE TABLE text plus follow-up ALTER, CREATE INDEX, COMMENT and trigger statements,
     * each part switched by ObjectOption. With useNewDdlGeneration it first tries getTableAndView
     * and the adapter's generator, falling back to the catalog-driven build below when that fails
     * or returns a view. Any SQLException during the build returns null, which loadDDL reports as
     * unsupported.
     */
    private String getTableDDL(String sessionId, Connection conn, String schemaName, String tableName,
                               ObjectOption option) {
        if (option.isUseNewDdlGeneration()) {
            Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, tableName);
            // Only a success code of 200 carrying a DbTable uses the adapter; a view result or an
            // error goes on to the catalog build below.
            if (result.getCode() == 200 && result.getData() instanceof DbTable) {
                return adapter.getTableDDL((DbTable) result.getData(), option);
            }
            
            log.warn("Failed to get table info for new DDL generation, falling back to old method");
        }
        
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            boolean isDBA = this.dbaRoleMap.containsKey(sessionId) ? this.dbaRoleMap.get(sessionId) : false;

            // Names escaped for use inside SQL string literals
            String schemaLiteral = schemaName == null ? null : schemaName.replace("'", "''");
            String tableLiteral = tableName == null ? null : tableName.replace("'", "''");

            // Columns come from getColumns, so type names already carry length or precision, e.g.
            // NUMBER(10, 2) or VARCHAR2(50 CHAR).
            List<DbColumn> allColumns = getColumns(schemaName, tableName, conn, isDBA);
            String printSchemaName = adapter.regularize(schemaName, true);
            String printTableName = adapter.regularize(tableName, true);

            // -- Table definition
            String qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;
            // Example start: create table HR.EMP ( followed by one indented line per column such
            // as ID NUMBER(10) not null; the trailing comma and newline are cut after the loop.
            StringBuilder ddl = new StringBuilder("create table " + qualifiedName + " (\n");
            List<String> columnNameList = new ArrayList<>();
            for (DbColumn column : allColumns) {
                // Hidden columns are left out of both the column list and the NOT NULL check list
                // built from it.
                if (column.isHidden()) {
                    continue;
                }
                String columnName = column.getName();
                columnNameList.add(columnName);  // 记录未处理的表列名，用于后续构造约束
                String columnType = column.getTypeName();
                // Names with case that StringUtils.hasComplicateCase flags, or that appear in the
                // adapter's reserved set, are double-quoted; all others print bare.
                if (StringUtils.hasComplicateCase(columnName, true) || DMAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                    columnName = "\"" + columnName + "\"";
                }
                ddl.append("    ").append(columnName).append(" ").append(columnType);

                // Only add default if value exists and is not blank
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    // The trimmed data_default decides whether a default exists, while
                    // getDefaultValue() supplies the text that is printed.
                    ddl.append(" default ").append(column.getDefaultValue());
                }
                if (!column.isNullable()) {
                    ddl.append(" not null");
                }
                ddl.append(",\n");
            }
            ddl.setLength(ddl.length() - 2);  // 去掉最后的逗号和换行符
            ddl.append("\n)");  // -- Table definition end

            // -- Partitions
            String partitionSql = """
                        select partitioning_type, subpartitioning_type, NULL as "interval"
                        from %s
                        where owner = '%s' and table_name = '%s'
                        """.formatted(isDBA ? "dba_part_tables" : "all_part_tables", schemaLiteral, tableLiteral);
            // Partition information is read again here rather than taken from getTableAndView;
            // only the first row is used.
            List<Map<String, String>> partitionRows = DbUtil.queryForList(conn, partitionSql, resultSet -> {
                Map<String, String> row = new HashMap<>();
                try {
                    row.put("partitioning_type", resultSet.getString("partitioning_type"));
                    row.put("subpartitioning_type", resultSet.getString("subpartitioning_type"));
                    row.put("interval", resultSet.getString("interval"));
                } catch (SQLException e) {
                    log.error("Failed to get partition information", e);
                }
                return row;
            });
            // Partitioning is printed only when the table is partitioned and the option does not
            // ignore partitions. Example: partition by RANGE (CREATED), then a parenthesised list
            // such as partition P1 values less than (...) tablespace USERS, one per partition.
            if (!partitionRows.isEmpty() && !option.isIgnorePartition()) {
                String partitioningType = partitionRows.getFirst().get("partitioning_type");
                String subpartitioningType = partitionRows.getFirst().get("subpartitioning_type");
                String interval = partitionRows.getFirst().get("interval");
                
                List<DbTable.Partition> partitions = getPartitions(schemaName, tableName, conn, partitioningType, subpartitioningType, isDBA);
                // The first partition's column list serves as the key for the whole table, since
                // getPartitions gives every partition the same list.
                DbTable.Partition firstPartition = partitions.getFirst();
                
                String partitionColumn = String.join(", ", firstPartition.getPartitionColumns());
                ddl.append("\n").append("partition by ").append(partitioningType).append(" (").append(partitionColumn).append(")");
                if (interval != null && !interval.isBlank()) {
                    ddl.append("\n").append("interval (").append(interval).append(")");
                }
                // The subpartition key columns are taken from the first subpartition of the first
                // partition.
                if (subpartitioningType != null && !subpartitioningType.isBlank()
                        && !"NONE".equals(subpartitioningType)) {
                    partitionColumn = String.join(", ", firstPartition.getSubPartitions().getFirst().getPartitionColumns());
                    ddl.append("\n").append("subpartition by ").append(subpartitioningType).append(" (").append(partitionColumn).append(")");
                }
                ddl.append("\n(");

                for (DbTable.Partition partition : partitions) {
                    ddl.append("\n    partition ").append(partition.getName());
                    // RANGE and INTERVAL print values less than, LIST prints values, and other
                    // types print only the name and tablespace; high_value is inserted exactly as
                    // stored.
                    switch (partitioningType) {
                        case "RANGE", "INTERVAL" ->
                            ddl.append(" values less than (").append(partition.getHighValue()).append(")");
                        case "LIST" -> ddl.append(" values (").append(partition.getHighValue()).append(")");
                        default -> ddl.append("");
                    }
                    ddl.append(" tablespace ").append(partition.getTablespace());

                    if (!partition.getSubPartitions().isEmpty()) {
                        ddl.append("\n    (");
                        for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                            ddl.append("\n        subpartition ").append(subPartition.getName());
                            switch (subpartitioningType) {
                                case "RANGE", "INTERVAL" ->
                                    ddl.append(" values less than (").append(subPartition.getHighValue()).append(")");
                                case "LIST" -> ddl.append(" values (").append(subPartition.getHighValue()).append(")");
                                default -> ddl.append("");
                            }
                            ddl.append(" tablespace ").append(subPartition.getTablespace()).append(",");
                        }
                        ddl.setLength(ddl.length() - 1);  // 去掉最后的逗号
                        ddl.append("\n    )");
                    }
                    // Every partition ends with a comma, and the last one is cut after the loop
                    // before the closing parenthesis.
                    ddl.append(",");
                }
                ddl.setLength(ddl.length() - 1);  // 去掉最后的逗号
                ddl.append("\n)");
            }  // -- Partitions end

            // -- Storage
            if (option.isWithStorage()) {
                // With storage, the tablespace from the tables view is printed. When that is empty
                // and partitions are ignored, the default tablespace that USER_USERS gives for
                // that owner name is printed instead.
                String tablespaceSql = """
                            select tablespace_name from %s where owner = '%s' and table_name = '%s'
                            """.formatted(isDBA ? "dba_tables" : "all_tables", schemaLiteral, tableLiteral);
                String tablespace = DbUtil.queryForString(conn, tablespaceSql);
                if (tablespace != null && !tablespace.isBlank()) {
                    ddl.append("\n tablespace ").append(tablespace);
                } else if (option.isIgnorePartition()) {
                    String defaultTspSql = """
                                select default_tablespace from user_users
                                where username = '%s'
                                """.formatted(schemaLiteral);
                    String defaultTablespace = DbUtil.queryForString(conn, defaultTspSql);
                    if (defaultTablespace != null && !defaultTablespace.isBlank()) {
                        ddl.append("\n tablespace ").append(defaultTablespace);
                    }
                }
            }  // -- Storage end
            // The CREATE TABLE statement ends here; everything after it is a separate statement.
            ddl.append(";\n");

            // -- Primary key
            StringBuilder pk = new StringBuilder("alter table " + qualifiedName + " add constraint %s primary key (");
            // pk keeps a %s placeholder for the constraint name, filled by formatted once the name
            // is known; key columns come from DatabaseMetaData.getPrimaryKeys in the order the
            // driver returns them.
            String pkName = null;

            try (ResultSet primaryKeys = metaData.getPrimaryKeys(null, schemaName, tableName)) {
                while (primaryKeys.next()) {
                    if (pkName == null) {
                        // 只取第一个主键名
                        pkName = primaryKeys.getString("PK_NAME");
                    }
                    // Key columns are appended unquoted, each followed by a comma and space that
                    // is trimmed after the loop.
                    pk.append(primaryKeys.getString("COLUMN_NAME")).append(", ");
                }
            }
            // The builder has grown past its prefix only if at least one key column was found, so
            // a table without a primary key gets no statement.
            if (pk.length() > ("alter table " + qualifiedName + " add constraint %s primary key (").length()) {
                pk.setLength(pk.length() - 2);
                pk.append(");\n");
                // Renaming replaces ${TABLE_NAME} in the pattern and cuts the result to 30
                // characters, e.g. PK_${TABLE_NAME} on ORDERS gives PK_ORDERS.
                if (option.isRenamePk()) {
                    String newPkName = option.getPkNamePattern().replace("${TABLE_NAME}", tableName);
                    if (newPkName.length() > 30) {
                        newPkName = newPkName.substring(0, 30);
                    }
                    // Without renaming, the catalog's key name fills the placeholder.
                    ddl.append(pk.toString().formatted(newPkName));
                } else {
                    ddl.append(pk.toString().formatted(pkName));
                }
            }
            ddl.append("\n"); // -- Primary key end

            // -- Constraints
            DecimalFormat decimalFormat = null;
            AtomicInteger seqNo = new AtomicInteger(0);
            // 构造约束和索引名模板
            if (option.isRenameConstraint()) {
                // Renamed constraints use a DecimalFormat whose digit positions come from # marks
                // turned into 0s: CK_${TABLE_NAME}_## on ORDERS becomes CK_ORDERS_00, so the
                // counter prints CK_ORDERS_01, CK_ORDERS_02. When the filled pattern exceeds 30
                // characters, the table name is shortened by the excess, e.g. by 4 characters for
                // a 34-character result.
                String pattern = option.getConstraintNamePattern()
                        .replace("${TABLE_NAME}", tableName).replace("#", "0");
                if (pattern.length() > 30) {
                    pattern = option.getConstraintNamePattern()
                            .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                            .replace("#", "0");
                }
                decimalFormat = new DecimalFormat(pattern);
            }

            // NOT NULL checks already expressed by the column definitions
            List<String> filteredChecks = columnNameList.stream()
                    .map(columnName -> "\"" + columnName + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            // Constraints arrive primary key first; the P entry matches none of the branches
            // below, because the key was already written from the driver metadata.
            List<DbTable.Constraint> constraints = getConstrants(schemaName, tableName, conn, filteredChecks, allColumns, isDBA);
            for (DbTable.Constraint constraint : constraints) {
                String constraintType = constraint.getType();
                String searchCondition = constraint.getCondition();
                if (searchCondition == null || searchCondition.isBlank()) {
                    searchCondition = String.join(", ", constraint.getColumnNames());
                }
                String constraintName = constraint.getName();

                // The counter advances for every constraint, including the primary key and any the
                // options then leave out, so the numbers in printed names can skip values.
                if (decimalFormat != null) {
                    constraintName = decimalFormat.format(seqNo.incrementAndGet());
                }
                if ("C".equals(constraintType)) {
                    // check
                    if (option.isWithCheck()) {
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ")
                                .append(constraintName)
                                .append(" check (").append(searchCondition).append(");\n");
                    }
                } else if ("U".equals(constraintType)) {
                    // unique
                    if (option.isWithCheck()) {
                        // Unique constraints are switched by the same withCheck option as check
                        // constraints.
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ")
                                .append(constraintName)
                                .append(" unique (").append(searchCondition).append(");\n");
                    }
                } else if ("R".equals(constraintType)) {
                    // foreign key
                    if (option.isWithFk()) {
                        // A foreign key references refTable (refColumns), prefixed with refSchema
                        // only when the schema option is on.
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ").append(constraintName)
                                .append(" foreign key (").append(searchCondition).append(") ")
                                .append("references ");
                        if (option.isWithSchema()) {
                            ddl.append(constraint.getRefSchema()).append(".");
                        }
                        ddl.append(constraint.getRefTable() + " (" + constraint.getRefColumns() + ");\n");
                    }
                }
            }  // -- Constraints end

            // -- Indexes
            if (option.isWithIndex()) {
                // Index names use their own pattern and a counter restarted from zero, built the
                // same way as the constraint names.
                decimalFormat = null;
                seqNo = new AtomicInteger(0);
                // 构造约束和索引名模板
                if (option.isRenameIndex()) {
                    String pattern = option.getIndexNamePattern()
                            .replace("${TABLE_NAME}", tableName).replace("#", "0");
                    if (pattern.length() > 30) {
                        pattern = option.getIndexNamePattern()
                                .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                                .replace("#", "0");
                    }
                    decimalFormat = new DecimalFormat(pattern);
                }

                String indicesSql = """
                            select
                                ind.owner, ind.index_name, ind.uniqueness, col.column_name
                            from %s ind
                                inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                                inner join %s col on ind.owner = col.index_owner
                                    and ind.index_name = col.index_name
                            where ind.table_owner = '%s' and ind.table_name = '%s'
                            """.formatted(isDBA ? "dba_indexes" : "all_indexes", 
                                         isDBA ? "dba_objects" : "all_objects",
                                         isDBA ? "dba_ind_columns" : "all_ind_columns",
                                         schemaLiteral, tableLiteral);
                // Rows are grouped by index name into ordered column lists. An index whose name
                // equals the primary key name, or that backs any constraint, is skipped, since the
                // constraint statements already create it.
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(indicesSql)) {
                    Map<String, List<String>> indices = new HashMap<>();
                    Map<String, String> uniquenessMap = new HashMap<>();
                    Map<String, String> schemaMap = new HashMap<>();
                    while (rs.next()) {
                        String owner = rs.getString("owner");
                        String indexName = rs.getString("index_name");
                        if (Objects.equals(indexName, pkName) || constraints.stream().anyMatch(c ->
                                owner.equals(c.getIndexSchema()) && indexName.equals(c.getIndexName()))) {
                            continue;  // 避免将默认生成的同名主键约束显式创建为索引
                        }
                        String columnName = rs.getString("column_name");
                        for (DbColumn column : allColumns) {
                            // 虚拟列转换为表达式
                            if (column.getName().equals(columnName)) {
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                        }
                        // indices is a HashMap, so the CREATE INDEX statements come out in no
                        // fixed order.
                        indices.computeIfAbsent(indexName, k -> new ArrayList<>()).add(columnName);
                        String uniqueness = rs.getString("uniqueness");
                        uniquenessMap.put(indexName, uniqueness);

                        // 定义索引 schema name
                        String indexSchemaName = rs.getString("owner");
                        // restrictIndexSchema puts the table's schema on every index instead of
                        // the index's own owner.
                        if (option.isRestrictIndexSchema()) {
                            schemaMap.put(indexName, schemaName);
                        } else {
                            schemaMap.put(indexName, indexSchemaName);
                        }
                    }

                    for (var entry : indices.entrySet()) {
                        String indexName = entry.getKey();
                        if (Objects.equals(indexName, pkName)) {
                            continue;  // 避免将默认生成的同名主键约束显式创建为索引
                        }
                        String indexSchemaName = schemaMap.get(indexName);
                        if (StringUtils.hasComplicateCase(indexName, true)
                            || DMAdapter.RES_SEMI.contains(indexName.toUpperCase())) {
                            indexName = "\"" + indexName + "\"";
                        }
                        // When renaming, the generated name replaces any quoting applied just
                        // above.
                        if (decimalFormat != null) {
                            indexName = decimalFormat.format(seqNo.incrementAndGet());
                        }
                        if (option.isWithSchema()) {
                            // The schema prefix is printed as stored, without quoting.
                            indexName = indexSchemaName + "." + indexName;
                        }
                        List<String> columnsList = entry.getValue();
                        String uniqueness = uniquenessMap.get(entry.getKey());
                        ddl.append("create ").append("UNIQUE".equalsIgnoreCase(uniqueness) ? "unique " : "")
                                .append("index ").append(indexName).append(" on ")
                                .append(qualifiedName).append(" (");

                        for (String columnName : columnsList) {
                            // A column entry equal to a virtual column's expression is printed as
                            // is; other names are quoted under the same rules as the table's
                            // columns.
                            Optional<DbColumn> virtaulColumnOpt = allColumns.stream().filter(DbColumn::isVirtual)
                                    .filter(c -> c.getValue().equals(columnName)).findFirst();
                            if (virtaulColumnOpt.isPresent()) {
                                // 表达式不用加双引号
                                ddl.append(columnName).append(", ");
                            } else {
                                if (StringUtils.hasComplicateCase(columnName, true)
                                        || DMAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                                    ddl.append("\"").append(columnName).append("\"").append(", ");
                                } else {
                                    ddl.append(columnName).append(", ");
                                }
                            }
                        }
                        ddl.setLength(ddl.length() - 2);  // 去掉最后的逗号和空格
                        ddl.append(");\n");
                    }
                }
            }  // -- Indexes end

            // -- Comments
            if (option.isWithComment()) {
                // Table and column comments become COMMENT ON statements with single quotes
                // doubled; column comments whose text is the word null are excluded by the query.
                ddl.append("\n");
                String commentSql = """
                            select comments from %s
                            where owner = '%s' and table_name = '%s'
                            """.formatted(isDBA ? "dba_tab_comments" : "all_tab_comments", schemaLiteral, tableLiteral);
                String comments = DbUtil.queryForString(conn, commentSql);
                if (comments != null) {
                    // Doubling keeps a quote inside the literal, so it's fine is written as it''s
                    // fine.
                    comments = comments.replace("'", "''");
                    ddl.append("comment on table ").append(qualifiedName).append(" is '")
                            .append(comments).append("';\n");
                }

                String columnCommentSql = """
                            select t1.column_name, t1.comments from %s t1, %s t2
                            where t1.owner = '%s' and t1.table_name = '%s' and t1.owner = t2.owner
                                and t1.table_name = t2.table_name and t1.column_name = t2.column_name
                                and t1.comments is not null and t1.comments != 'null'
                            order by t2.column_id
                            """.formatted(isDBA ? "dba_col_comments" : "all_col_comments",
                                        isDBA ? "dba_tab_columns" : "all_tab_columns",
                                        schemaLiteral, tableLiteral);
                // Column comments come back from DbUtil as a map from column name to comment text.
                Map<String, String> columnComments = DbUtil.queryForMap(conn, columnCommentSql, String.class, String.class);
                for (var entry : columnComments.entrySet()) {
                    String columnName = entry.getKey();
                    if (StringUtils.hasComplicateCase(columnName, true)
                            || DMAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                        columnName = "\"" + columnName + "\"";
                    }
                    String comment = entry.getValue();
                    if (comment != null) {
                        comment = comment.replace("'", "''");
                    }
                    ddl.append("comment on column ").append(qualifiedName).append(".")
                            .append(columnName).append(" is '")
                            .append(comment).append("';\n");
                }
            }  // -- Comments end

            // -- Triggers
            if (option.isWithTrigger()) {
                try {
                    // Triggers are rebuilt from the triggers view. Example: type BEFORE EACH ROW
                    // with event INSERT gives create or replace trigger T, then BEFORE INSERT on
                    // the table, a for each row line, an optional when clause, then begin, the
                    // stored body, end; and a slash line.
                    String triggerSql = """
                                select owner, trigger_name, trigger_type, triggering_event,
                                    base_object_type, when_clause, status, NULL as "description", trigger_body
                                from %s
                                where table_owner = '%s' and table_name = '%s'
                                """.formatted(isDBA ? "dba_triggers" : "all_triggers", schemaLiteral, tableLiteral);
                    try (Statement stmt = conn.createStatement();
                         ResultSet rs = stmt.executeQuery(triggerSql)) {
                        while (rs.next()) {
                            String triggerSchema = rs.getString("OWNER");
                            String triggerName = rs.getString("TRIGGER_NAME");
                            String triggerType = rs.getString("TRIGGER_TYPE");
                            String triggeringEvent = rs.getString("TRIGGERING_EVENT");
                            // BASE_OBJECT_TYPE, STATUS and DESCRIPTION are read but take no part
                            // in the output.
                            rs.getString("BASE_OBJECT_TYPE");
                            String whenClause = rs.getString("WHEN_CLAUSE");
                            rs.getString("STATUS");
                            rs.getString("DESCRIPTION");
                            String triggerBody = rs.getString("TRIGGER_BODY");
                            ddl.append("\ncreate or replace trigger ")
                                    .append(option.isWithSchema() ? triggerSchema + "." + triggerName : triggerName)
                                    .append("\n").append(triggerType.replace(" EACH ROW", "").replace(" STATEMENT", "")).append(" ").append(triggeringEvent)
                                    .append(" on ").append(qualifiedName).append(triggerType.contains("EACH ROW") ? "\nfor each row" : "").append("\n");
                            if (whenClause != null && !whenClause.isBlank()) {
                                ddl.append("when (").append(whenClause).append(")\n");
                            }
                            ddl.append("begin\n").append(triggerBody).append("\nend;\n/");
                        }
                    }
                } catch (SQLException e) {
                    // A failure while reading triggers is logged at debug level and the DDL built
                    // so far is still returned.
                    log.debug("Failed to get triggers (some columns may be unsupported): {}", e.getMessage());
                }
            }  // -- Triggers

            return ddl.toString();
        } catch (SQLException e) {
            log.error("Failed to get table DDL", e);
            return null;
        }
    }

    /**
     * Runs one user statement on the session connection and returns either the first page of a
     * result set (at most 50 rows), an update count, or OUT parameter values, plus DBMS_OUTPUT
     * lines for PL/SQL. A statement with in parameters is prepared, or prepared as a call when its
     * text starts with BEGIN; without parameters a plain Statement is used. An unfinished result
     * set is stored in the Session for loadMoreData, and SQL errors come back as a failed Result
     * with SQL state, error code and, where available, error position.
     */
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The session is checked first, so an unknown id fails before getConnection tries any
        // reconnect.
        Connection conn = this.getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The trimmed text is written back into the wrapper. Example of the stripping below:
        // "select 1 from t;" loses its semicolon and "begin x; end;" followed by a slash line
        // loses the slash; in a SQL block the final semicolon belongs to END; and stays.
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        
        // Strip a trailing '/' or, outside SQL blocks, a trailing ';'
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (!sqlWrapper.isSqlBlock() && sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }

        // 如果是简单的查询语句，且没有指定ROWID字段，则默认加上
        if (sqlWrapper.isSimpleSelect()) {
            // Simple single-table selects get the row id column appended so rows can be addressed
            // later; the table's schema falls back to the connection's current schema and then to
            // the configured user.
            Table table = sqlWrapper.getDefaultTable();
            if (table != null) {
                String tableName = table.getName();
                String tableSchema = table.getSchemaName();
                try {
                    if (StringUtils.isBlank(tableSchema)) {
                        tableSchema = conn.getSchema();
                    }
                    if (StringUtils.isBlank(tableSchema)) {
                        tableSchema = session.getDbCfg().getDbUser();
                    }
                    // Only real tables qualify, so views and synonyms keep the SQL as written; a
                    // metadata failure just skips the rewrite.
                    if (isPhysicalTable(conn, tableSchema, tableName)) {
                        sql = ensureRealRowIdSelected(sqlWrapper, sql);
                    }
                } catch (SQLException e) {
                    log.warn("Failed to resolve table metadata for ROWID rewrite, skip auto ROWID: {}", e.getMessage());
                }
            }
        }

        // An EXECUTE statement is wrapped as written in begin ... end; so it runs as an anonymous
        // block.
        if (sqlWrapper.getStatement() instanceof Execute) {
            sql = """
                begin
                    %s;
                end;
                """.formatted(sql);
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        // 检测是否是支持 DBMS_OUTPUT 的 PL/SQL 块
        String sqlUpper = sql.trim().toUpperCase();
        // PL/SQL is detected from the block flag, a BEGIN or DECLARE start in any case, or an
        // EXECUTE statement; only these enable DBMS_OUTPUT capture.
        boolean isPLSQL = sqlWrapper.isSqlBlock() 
                || sqlUpper.startsWith("BEGIN") 
                || sqlUpper.startsWith("DECLARE")
                || sqlWrapper.getStatement() instanceof Execute;

        // 对于 PL/SQL 语句，启用 DBMS_OUTPUT 捕获
        if (isPLSQL) {
            try {
                // A failure to enable output only logs a warning and execution continues.
                DbmsOutputCollector.enable(conn, 1000000);
            } catch (SQLException e) {
                log.warn("Failed to enable DBMS_OUTPUT: {}", e.getMessage());
                // 不影响主执行流程，继续执行
            }
        }

        Statement stmt = null;
        String executionId = sqlWrapper.getExecutionId();

        try {
            long t1 = System.currentTimeMillis();
            
            boolean isResultSet;
            
            // 有入参
            if (sqlWrapper.getInParams().size() > 0) {
                // Only text starting with uppercase BEGIN is prepared as a call and gets OUT
                // parameters registered; everything else with parameters is a plain prepared
                // statement.
                if (sql.startsWith("BEGIN")) {
                    stmt = conn.prepareCall(sql);
                    CallableStatement cstmt = (CallableStatement) stmt;

                    for (int i = 0; i < sqlWrapper.getOutTypes().size(); i++) {
                        Integer outType = sqlWrapper.getOutTypes().get(i);
                        String outTypeName = sqlWrapper.getOutTypeNames().get(i);
                        // OUT parameters are numbered after all in parameters: with 2 in and 1
                        // out, the OUT slot is index 3.
                        cstmt.registerOutParameter(sqlWrapper.getInParams().size() + i + 1, outType, outTypeName);
                    }
                }
                else {
                    stmt = conn.prepareStatement(sql);
                }

                PreparedStatement pstmt = (PreparedStatement) stmt;

                // 设置入参
                for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                    Object object = sqlWrapper.getInParams().get(i);
                    try {
                        // processInParam binds one value by position; any failure closes the
                        // statement and returns its message, before the statement has been
                        // registered.
                        processInParam(sqlWrapper, i, conn, pstmt, object);
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        if (stmt != null) {
                            stmt.close();
                        }
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                
                // The statement is registered under the execution id before it runs, so
                // isCancelled and the base class can find it while it executes.
                registerStatement(executionId, stmt);
                // execute returns true when the first result is a ResultSet and false for an
                // update count or no result.
                isResultSet = pstmt.execute();
            }
            else {
                stmt = conn.createStatement();
                registerStatement(executionId, stmt);
                isResultSet = stmt.execute(sql);
            }
            stmt.setFetchSize(50);
            
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);

            // getUpdateCount is -1 for a result set; any positive count marks pending work, except
            // after CREATE TABLE.
            int updateCount = stmt.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
            }

            if (isResultSet) {
                // The result set is registered too, so the cancel check in the row loop applies to
                // it.
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();

                // 设置结果集列信息
                int columnCount = metaData.getColumnCount();
                // Column metadata is copied with a 0-based index, while JDBC columns are numbered
                // from 1.
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(metaData.getColumnLabel(i));
                    String columnTypeName = metaData.getColumnTypeName(i);
                    column.setTypeName(columnTypeName);
                    column.setType(metaData.getColumnType(i));
                    column.setLength(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                    dbData.addColumn(column);
                }

                // 设置结果集数据
                while(rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // processData appends one cell per column; the callback handles the types
                        // the base class passes back to this class.
                        processData(metaData, i, rs, session, row, (typeName, index) -> this.processSelfData(typeName, index, rs, row, metaData));
                    }
                    dbData.addRow(row);

                    // A page stops at 50 rows; the cancel flag is checked after each row that does
                    // not fill the page.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    // Check if execution was cancelled
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }

                // This is true only after rs.next() returned false. A loop stopped by the row
                // limit or by cancellation keeps the result set in the session under a new rsId.
                // An empty result is never after last, so it is closed when no row was read.
                if (rs.isAfterLast() || dbData.getRows().isEmpty()) {
                    rs.close();
                    stmt.close();
                    dbData.setRsId(null);
                }
                else {
                    String rsId = UUIDUtil.randomString();
                    // The statement stays open with the parked result set; loadMoreData closes
                    // both once the set is exhausted.
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            }
            else {
                // After creating a function-like object the errors view is read for it, and any
                // error lines fail the call joined by newlines. Name example: HR."MyFn" looks up
                // owner HR and name MyFn; my_fn without a schema uses the connection's current
                // schema and the name MY_FN.
                if (sqlWrapper.isCreateFunctional()) {
                    // 检查是否出现编译错误
                    String funName = sqlWrapper.getFunctionalName();

                    String schemaName;
                    if (funName.contains(".")) {
                        schemaName = funName.substring(0, funName.indexOf("."));
                        funName = funName.substring(funName.indexOf(".") + 1);
                    }
                    else {
                        schemaName = session.getConnection().getSchema();
                    }

                    if (funName.startsWith("\"") && funName.endsWith("\"")) {
                        funName = funName.substring(1, funName.length() - 1);
                    }
                    else {
                        funName = funName.toUpperCase();
                    }

                    try {
                        String errorSql = "select text from %s where owner = '%s' and name = '%s'".formatted(isDBA ? "dba_errors" : "all_errors",
                                schemaName == null ? null : schemaName.replace("'", "''"), funName.replace("'", "''"));

                        List<String> errors = DbUtil.queryForList(conn, errorSql, (resultSet) -> {
                            try {
                                return resultSet.getString("text");
                            } catch (SQLException e) {
                                log.error("Failed to get error message", e);
                                return null;
                            }
                        });

                        if (!errors.isEmpty()) {
                            if (stmt != null) {
                                stmt.close();
                            }
                            return ResultGenerator.genFailedResult(String.join("\n", errors));
                        }
                    }
                    catch (Exception e) {
                        // 查询错误视图失败时忽略，不影响主执行流程
                        log.debug("Could not query error view: {}", e.getMessage());
                    }
                }

                // Only a callable statement has OUT values; they come back as one row with one
                // column per OUT label, nested values converted like query data.
                if (stmt instanceof CallableStatement cstmt) {
                    DbData.Row row = processOutData(sqlWrapper.getOutLabels(), sqlWrapper.getInParams().size(), sqlWrapper.getOutTypes(), cstmt, session, index -> {
                        try {
                            return this.convertNestedValue(cstmt.getObject(index));
                        } catch (SQLException e) {
                            log.error("Failed to get OUT parameter", e);
                            return null;
                        }
                    });

                    List<String> outLabels = sqlWrapper.getOutLabels();
                    List<Integer> outTypes = sqlWrapper.getOutTypes();
                    List<String> outTypeNames = sqlWrapper.getOutTypeNames();
                    for (int i = 0; i < outLabels.size(); i++) {
                        DbData.Column column = new DbData.Column();
                        column.setName(outLabels.get(i));
                        column.setLabel(outLabels.get(i));
                        column.setType(outTypes.get(i));
                        if (outTypeNames != null && i < outTypeNames.size()) {
                            column.setTypeName(outTypeNames.get(i));
                        }
                        column.setIndex(i);
                        dbData.addColumn(column);
                    }
                    dbData.addRow(row);
                }

                // Non-query statements are closed here; a query's statement stays open only while
                // its result set is parked.
                stmt.close();
            }

            // 获取 DBMS_OUTPUT 内容（PL/SQL 执行完成后）
            if (isPLSQL) {
                // Every PL/SQL run is marked uncommitted; the output is fetched and DBMS_OUTPUT is
                // disabled in finally so the next statement starts without it.
                dbData.setUncommitted(true); // PL/SQL 执行后都有未提交事务
                try {
                    List<String> output = DbmsOutputCollector.fetchAll(conn);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                        log.debug("Captured {} lines of DBMS_OUTPUT", output.size());
                    }
                } catch (SQLException e) {
                    log.warn("Failed to fetch DBMS_OUTPUT: {}", e.getMessage());
                    // 不影响主执行流程
                } finally {
                    try {
                        DbmsOutputCollector.disable(conn);
                    } catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT: {}", e.getMessage());
                    }
                }
            }

            // Auto-commit applies when rows changed or the statement is not DML, which covers DDL
            // and PL/SQL; a DML touching no rows is not committed.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount().intValue() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (t2 - t1));
            dbData.setDuration(t2 - t1);

            // History is saved only when the wrapper asks for it, and the saved text is the
            // stripped and possibly rewritten SQL.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }

            // Unregister the statement after successful execution
            unregisterStatement(executionId);

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // Close statement on error
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }
            
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);

            // On error the statement has been closed, DBMS_OUTPUT is still drained and disabled,
            // and the SQL state and vendor code go into the DbData returned with the failure.
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            
            // 即使发生错误，也尝试获取已产生的 DBMS_OUTPUT
            if (isPLSQL) {
                try {
                    List<String> output = DbmsOutputCollector.fetchAll(conn);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                    }
                } catch (SQLException ex) {
                    log.warn("Failed to fetch DBMS_OUTPUT after error: {}", ex.getMessage());
                } finally {
                    try {
                        DbmsOutputCollector.disable(conn);
                    } catch (SQLException ex) {
                        log.warn("Failed to disable DBMS_OUTPUT after error: {}", ex.getMessage());
                    }
                }
            }
            
            Throwable cause = e.getCause();
            try {
                // The driver exception class is looked up by name, so this code runs without it;
                // when it is missing or not the cause, no position is set and a lookup failure is
                // only logged.
                Class<?> clazz = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (clazz.isInstance(cause)) {
                    Method getErrors = clazz.getMethod("getErrorPosition");
                    int errorPosition = (int) getErrors.invoke(cause);
                    dbData.setErrorPosition(errorPosition);
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            unregisterStatement(executionId);
            // The failed Result carries the DbData with state, code and any output so the caller
            // can show them.
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            // IOException can only come from processData while reading rows, since parameter
            // binding failures are caught earlier.
            log.error("Failed to process input stream", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Rewrites a simple select so it also returns the table's row id column and updates the
     * wrapper to match. The SQL is left unchanged when the row id is already selected, there is no
     * default table, or any select item is more than a plain column or star. Example: select *
     * from emp becomes SELECT t.*, t plus the adapter's row id name, FROM emp t.
     */
    private String ensureRealRowIdSelected(SqlWrapper sqlWrapper, String sql) {
        if (!sqlWrapper.isSimpleSelect() || !(sqlWrapper.getStatement() instanceof Select select)) {
            return sql;
        }

        // A selected column named like the row id, in any case, means nothing needs adding.
        boolean hasRowId = sqlWrapper.getSelectItems().stream()
            .map(SelectItem::getExpression)
            .filter(Column.class::isInstance)
            .map(Column.class::cast)
            .anyMatch(col -> adapter.getRowIdName().equalsIgnoreCase(col.getColumnName()));
        if (hasRowId) {
            return sql;
        }

        Table defaultTable = sqlWrapper.getDefaultTable();
        if (defaultTable == null) {
            return sql;
        }

        PlainSelect plainSelect = select.getPlainSelect();
        // An expression, function call or literal in the select list stops the rewrite, because
        // only columns and stars are handled below.
        boolean onlySimpleSelectItems = plainSelect.getSelectItems().stream()
            .map(SelectItem::getExpression)
            .allMatch(expr -> expr instanceof Column
                || expr instanceof AllColumns
                || expr instanceof AllTableColumns);
        if (!onlySimpleSelectItems) {
            return sql;
        }

        // A bare star cannot be followed by another column, so an alias is added when missing and
        // * becomes alias.*; the same alias then qualifies the row id column.
        if (defaultTable.getAlias() == null) {
            defaultTable.setAlias(new Alias("t", false));
        }

        Table rowIdTable = new Table(defaultTable.getAlias() != null ? defaultTable.getAlias().getName() : defaultTable.getName());
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems().stream()
            .<SelectItem<?>>map(selectItem -> selectItem.getExpression() instanceof AllColumns
                ? new SelectItem<>(new AllTableColumns(rowIdTable))
                : selectItem)
            .collect(Collectors.toCollection(ArrayList::new));
        // The row id column is qualified with the alias table, so it reads like t.<row id name>.
        selectItems.add(new SelectItem(new Column(rowIdTable, adapter.getRowIdName())));
        plainSelect.setSelectItems(selectItems);

        // The rewritten text is parsed again through a new SqlWrapper, and its statement, table
        // and column maps are copied back so later steps see the new column list.
        String rowIdSql = select.toString();
        SqlWrapper rowIdWrapper = new SqlWrapper(rowIdSql, sqlWrapper.getInParams(), sqlWrapper.getOutTypes(),
            sqlWrapper.getOutTypeNames(), sqlWrapper.getOutLabels());

        sqlWrapper.setSql(rowIdSql);
        sqlWrapper.setStatement(rowIdWrapper.getStatement());
        sqlWrapper.setTableName(rowIdWrapper.getTableName());
        sqlWrapper.setDefaultTable(rowIdWrapper.getDefaultTable());
        sqlWrapper.getSelectItems().clear();
        sqlWrapper.getSelectItems().addAll(rowIdWrapper.getSelectItems());
        sqlWrapper.getColumnTableMap().clear();
        sqlWrapper.getColumnTableMap().putAll(rowIdWrapper.getColumnTableMap());
        return rowIdSql;
    }

    /**
     * Checks through DatabaseMetaData.getTables whether a TABLE of that name exists, after
     * removing double quotes and uppercasing both names; a blank table name gives false and a
     * blank schema searches all schemas. Example: "Emp" and emp both become EMP.
     */
    private boolean isPhysicalTable(Connection conn, String schemaName, String tableName) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        String normalizedSchema = StringUtils.isBlank(schemaName) ? null : schemaName.replace("\"", "").toUpperCase(Locale.ROOT);
        String normalizedTable = StringUtils.isBlank(tableName) ? null : tableName.replace("\"", "").toUpperCase(Locale.ROOT);

        if (StringUtils.isBlank(normalizedTable)) {
            return false;
        }

        // The type filter of TABLE limits matches to base tables, so views are not counted.
        try (ResultSet rs = metaData.getTables(null, normalizedSchema, normalizedTable, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

	/**
	 * Runs one prepared statement with many parameter groups as a JDBC batch and returns the
	 * summed update count. DBMS_OUTPUT is captured when the text starts with BEGIN or DECLARE. The
	 * first parameter that fails to bind ends the call with its message before anything is
	 * executed.
	 */
	public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> paramGroup) {
		Session session = sessionMap.get(sessionId);
		if (session == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
		}
		Connection conn = getConnection(sessionId);
		if (conn == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
		}

		// Same trailing-terminator stripping as execute, so the wrapper keeps the trimmed text
		// while the batch runs without the final slash or semicolon.
		String sql = sqlWrapper.getSql().trim();
		sqlWrapper.setSql(sql);
		if (sql.endsWith("/")) {
			sql = sql.substring(0, sql.length() - 1);
		} else if (!sqlWrapper.isSqlBlock() && sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}

		log.info("SQL for executeBatch: {}", sql);
		log.info("Param Group Count: {}", paramGroup.size());
		String executionId = sqlWrapper.getExecutionId();

		// 检查是否是 PL/SQL 块，如果是则启用 DBMS_OUTPUT
		String sqlUpper = sql.trim().toUpperCase();
		// Batch detection looks only at the text, not at the block flag or EXECUTE type that
		// execute also checks.
		boolean isPLSQL = sqlUpper.startsWith("BEGIN") || sqlUpper.startsWith("DECLARE");
		if (isPLSQL) {
			try {
				DbmsOutputCollector.enable(conn, 1000000);
			} catch (SQLException e) {
				log.warn("Failed to enable DBMS_OUTPUT for batch: {}", e.getMessage());
			}
		}

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			registerStatement(executionId, pstmt);
			long t1 = System.currentTimeMillis();
			for (List<Object> params : paramGroup) {
				for (int i = 0; i < params.size(); i++) {
					try {
						processInParam(sqlWrapper, i, conn, pstmt, params.get(i));
					} catch (Exception e) {
						log.error("Failed to set parameter", e);
						return ResultGenerator.genFailedResult(e.getMessage());
					}
				}
				pstmt.addBatch();
			}
			int[] updateCounts = pstmt.executeBatch();
			// 用数组的总和作为updateCount
			int updateCount = IntStream.of(updateCounts).sum();
			DbData dbData = new DbData();

			// JDBC lets a driver report -2 (Statement.SUCCESS_NO_INFO) per group, giving a
			// negative sum; the group count is then reported instead, e.g. 3 groups of -2 sum to
			// -6 and report 3.
			if (updateCount < 0) {
				dbData.setUpdateCount(paramGroup.size());
			} else {
				dbData.setUpdateCount(updateCount);
			}

			// 如果是 PL/SQL 块，捕获 DBMS_OUTPUT
			if (isPLSQL) {
				try {
					List<String> output = DbmsOutputCollector.fetchAll(conn);
					if (output != null && !output.isEmpty()) {
						dbData.setDbmsOutput(output);
						log.debug("Captured {} lines of DBMS_OUTPUT from batch", output.size());
					}
				} catch (SQLException e) {
					log.warn("Failed to fetch DBMS_OUTPUT from batch: {}", e.getMessage());
				} finally {
					try {
						DbmsOutputCollector.disable(conn);
					} catch (SQLException e) {
						log.warn("Failed to disable DBMS_OUTPUT after batch: {}", e.getMessage());
					}
				}
			}

			// Auto-commit needs a positive summed count, so a batch reporting only SUCCESS_NO_INFO
			// stays uncommitted even though its reported count was replaced.
			if (sqlWrapper.isAutoCommit() && updateCount > 0) {
				conn.commit();
				dbData.setUncommitted(false);
			} else {
				dbData.setUncommitted(true);
			}

			long t2 = System.currentTimeMillis();
			log.info("SQL execution time: {}ms", (t2 - t1));
			dbData.setDuration(t2 - t1);

			// Unlike execute, a batch always saves history.
			memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());

			unregisterStatement(executionId);

			return ResultGenerator.genOkResult(dbData);
		} catch (SQLException e) {
			log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());

			DbData dbData = new DbData();
			dbData.setSqlState(e.getSQLState());
			dbData.setErrorCode(e.getErrorCode());

			// 如果是 PL/SQL 块，捕获 DBMS_OUTPUT
			if (isPLSQL) {
				try {
					List<String> output = DbmsOutputCollector.fetchAll(conn);
					if (output != null && !output.isEmpty()) {
						dbData.setDbmsOutput(output);
					}
				} catch (SQLException ex) {
					log.warn("Failed to fetch DBMS_OUTPUT after batch error: {}", ex.getMessage());
				} finally {
					try {
						DbmsOutputCollector.disable(conn);
					} catch (SQLException ex) {
						log.warn("Failed to disable DBMS_OUTPUT after batch error: {}", ex.getMessage());
					}
				}
			}

			Throwable cause = e.getCause();
			try {
				Class<?> clazz = Class.forName("oracle.jdbc.OracleDatabaseException");
				if (clazz.isInstance(cause)) {
					Method getErrors = clazz.getMethod("getErrorPosition");
					int errorPosition = (int) getErrors.invoke(cause);
					dbData.setErrorPosition(errorPosition);
				}
			} catch (Exception ex) {
				log.error("Failed to get error position", ex);
			}
			unregisterStatement(executionId);
			return ResultGenerator.genFailedResult(e.getMessage(), dbData);
		}
	}

	/**
	 * Reads the next page of up to 50 rows from a result set parked by execute, rebuilding the
	 * column list on each call. When the set is exhausted it is removed from the session and
	 * closed with its statement, and rsId comes back null; otherwise the same rsId is returned for
	 * the next call.
	 */
	public Result<DbData> loadMoreData(String sessionId, String rsId) {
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
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
		}

		String executionId = session.getExecutionId(rsId);
		// The result set is registered again under its original execution id, so a cancel request
		// can stop this page.
		registerResultSet(executionId, rs);

		try {
			DbData dbData = new DbData();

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
					processData(metaData, i, rs, session, row, (typeName, index) ->
						processSelfData(typeName, index, rs, row, metaData));
				}
				dbData.addRow(row);

				if (dbData.getRows().size() >= 50) {
					break;
				}
				// 检查取消标志
				if (isCancelled(executionId)) {
					dbData.setPause(true);
					log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
					break;
				}
			}

			// isAfterLast is true only after next returned false. An exact 50-row page leaves the
			// set open, and the following call returns an empty page and then closes it.
			if (rs.isAfterLast()) {
				dbData.setRsId(null);
				Statement owner = rs.getStatement();
				// removeResultSet returns the parked set, which is closed here together with the
				// statement that produced it.
				session.removeResultSet(rsId).close();
				owner.close();
				unregisterResultSet(executionId);
			} else {
				dbData.setRsId(rsId);
			}

			long t2 = System.currentTimeMillis();
			log.info("SQL execution time: {}ms", (t2 - t1));
			dbData.setDuration(t2 - t1);

			// A full page also unregisters the result set, so cancellation only covers a page
			// while it is being read.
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
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
		}
	}

	/**
	 * ARRAY columns are converted here into nested DbData; every other type goes to the base class
	 * with the given callback.
	 */
	@Override
	protected void processData(ResultSetMetaData metaData, int i, ResultSet rs, Session session, DbData.Row row,
			BiConsumer<String, Integer> consumer) throws SQLException, IOException{
		int columnType = metaData.getColumnType(i);
		if (columnType == Types.ARRAY) {
			Object value = rs.getObject(i);
			row.add(convertNestedValue(value));
			return;
		}

		super.processData(metaData, i, rs, session, row, consumer);
	}

	/**
	 * Reads the column as an object and converts arrays and structs; a read error is logged and
	 * nothing is added to the row.
	 */
	private void processSelfData(String columnTypeName, Integer index, ResultSet rs, DbData.Row row, ResultSetMetaData metaData) {
		try {
			Object value = rs.getObject(index);
			row.add(convertNestedValue(value));
		} catch (SQLException e) {
			log.error("Failed to get column value", e);
		}
	}

	/**
	 * Recursively turns SQL ARRAY and STRUCT values into DbData tables and returns other values
	 * unchanged; if a conversion fails, the original value is returned.
	 */
	private Object convertNestedValue(Object value) {
		if (value == null) {
			return null;
		}

		try {
			if (value instanceof Array) {
				return arrayToDbData((Array) value);
			}
			if (value instanceof Struct) {
				return structToDbData((Struct) value);
			}
			return value;
		} catch (SQLException e) {
			log.error("Failed to convert nested value", e);
			return value;
		}
	}

	/**
	 * Converts an ARRAY through its result-set form, where JDBC gives one row per element with the
	 * index in the first column and the value in the second. With no result set, or when its
	 * metadata fails with the error isUnsupportedArrayMetaData matches, it falls back to the Java
	 * array value. Once the result set was obtained, the array is freed whatever happens
	 * afterwards.
	 */
	private DbData arrayToDbData(Array array) throws SQLException {
		DbData nestedData = new DbData();

		ResultSet nestedRs = array.getResultSet();
		if (nestedRs == null) {
			return arrayValueToDbData(array.getArray());
		}

		// try-with-resources closes the element result set on every exit from this block.
		try (ResultSet rs = nestedRs) {
			ResultSetMetaData nestedMeta;
			try {
				nestedMeta = rs.getMetaData();
			} catch (SQLException e) {
				if (isUnsupportedArrayMetaData(e)) {
					log.warn("Nested array ResultSet metadata is unsupported, fallback to array value conversion: {}", e.getMessage());
					return arrayValueToDbData(array.getArray());
				}
				throw e;
			}
			int nestedColumnCount = nestedMeta.getColumnCount();

			for (int i = 1; i <= nestedColumnCount; i++) {
				DbData.Column nestedColumn = new DbData.Column();
				String columnName = nestedMeta.getColumnLabel(i);
				// Blank labels become COLUMN_1, COLUMN_2 and so on, keeping every nested column
				// named.
				if (StringUtils.isBlank(columnName)) {
					columnName = "COLUMN_" + i;
				}
				nestedColumn.setName(columnName);
				nestedColumn.setLabel(columnName);
				nestedColumn.setIndex(i - 1);
				nestedColumn.setType(nestedMeta.getColumnType(i));
				nestedColumn.setTypeName(nestedMeta.getColumnTypeName(i));
				nestedColumn.setLength(nestedMeta.getPrecision(i));
				nestedColumn.setScale(nestedMeta.getScale(i));
				nestedData.addColumn(nestedColumn);
			}

			while (rs.next()) {
				DbData.Row nestedRow = new DbData.Row();
				for (int i = 1; i <= nestedColumnCount; i++) {
					// Elements are converted recursively, so an array of structs becomes rows
					// holding nested DbData.
					nestedRow.add(convertNestedValue(rs.getObject(i)));
				}
				nestedData.addRow(nestedRow);
			}
		} finally {
			try {
				array.free();
			} catch (SQLException e) {
				log.debug("Failed to free nested array", e);
			}
		}

		return nestedData;
	}

	/**
	 * Matches error code 17023 either as the vendor code or as text inside the message, uppercased
	 * with Locale.ROOT.
	 */
	private boolean isUnsupportedArrayMetaData(SQLException e) {
		return e.getErrorCode() == 17023 || e.getMessage().toUpperCase(Locale.ROOT).contains("ORA-17023");
	}

	/**
	 * Turns a Java array into DbData. If every non-null element converted to a one-row DbData with
	 * identical columns, the elements are flattened into one table; otherwise the result has INDEX
	 * and VALUE columns with INDEX counting from 1. Example: [10, 20] gives rows (1, 10) and (2,
	 * 20). A null or non-array value gives an empty DbData.
	 */
	private DbData arrayValueToDbData(Object arrayValue) {
		DbData nestedData = new DbData();
		if (arrayValue == null || !arrayValue.getClass().isArray()) {
			return nestedData;
		}

		int length = java.lang.reflect.Array.getLength(arrayValue);
		List<Object> convertedValues = new ArrayList<>(length);
		Object firstNonNull = null;
		for (int i = 0; i < length; i++) {
			Object element = java.lang.reflect.Array.get(arrayValue, i);
			Object convertedValue = convertNestedValue(element);
			convertedValues.add(convertedValue);
			if (firstNonNull == null && convertedValue != null) {
				firstNonNull = convertedValue;
			}
		}

		DbData flattenedNestedData = tryFlattenDbDataArray(convertedValues);
		if (flattenedNestedData != null) {
			return flattenedNestedData;
		}

		DbData.Column indexColumn = new DbData.Column();
		indexColumn.setName("INDEX");
		indexColumn.setLabel("INDEX");
		indexColumn.setIndex(0);
		indexColumn.setType(Types.NUMERIC);
		indexColumn.setTypeName("NUMBER");
		nestedData.addColumn(indexColumn);

		DbData.Column valueColumn = new DbData.Column();
		valueColumn.setName("VALUE");
		valueColumn.setLabel("VALUE");
		valueColumn.setIndex(1);
		// The VALUE type is taken from the first non-null element, so mixed element types all
		// report that one; an all-null array reports NULL.
		valueColumn.setType(resolveSqlType(firstNonNull));
		valueColumn.setTypeName(resolveSqlTypeName(firstNonNull));
		nestedData.addColumn(valueColumn);

		for (int i = 0; i < length; i++) {
			DbData.Row row = new DbData.Row();
			row.add(i + 1);
			row.add(convertedValues.get(i));
			nestedData.addRow(row);
		}

		return nestedData;
	}

	/**
	 * Returns null unless every non-null value is a DbData with exactly one row and the same
	 * column names and types as the first; then each value becomes one row and a null value
	 * becomes a row of nulls. Example: three structs with columns ID and NAME give a three-row
	 * table with those two columns. An all-null list also returns null.
	 */
	private DbData tryFlattenDbDataArray(List<Object> values) {
		DbData template = null;
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			if (value instanceof DbData dbData && dbData.getRows().size() == 1) {
				if (template == null) {
					template = dbData;
					continue;
				}
				if (!hasSameColumns(template, dbData)) {
					return null;
				}
			} else {
				return null;
			}
		}

		if (template == null) {
			return null;
		}

		DbData flattened = new DbData();
		for (DbData.Column templateColumn : template.getColumns()) {
			DbData.Column column = new DbData.Column();
			column.setName(templateColumn.getName());
			column.setLabel(templateColumn.getLabel());
			column.setIndex(templateColumn.getIndex());
			column.setType(templateColumn.getType());
			column.setTypeName(templateColumn.getTypeName());
			column.setLength(templateColumn.getLength());
			column.setScale(templateColumn.getScale());
			flattened.addColumn(column);
		}

		for (Object value : values) {
			DbData.Row row = new DbData.Row();
			if (value instanceof DbData dbData && !dbData.getRows().isEmpty()) {
				// Only the first row of each value is used, which is its only row after the checks
				// above.
				DbData.Row sourceRow = dbData.getRows().get(0);
				for (int i = 0; i < template.getColumns().size(); i++) {
					row.add(sourceRow.get(i));
				}
			} else {
				for (int i = 0; i < template.getColumns().size(); i++) {
					row.add(null);
				}
			}
			flattened.addRow(row);
		}

		return flattened;
	}

	/**
	 * Equal when both have the same number of columns and each position has the same name and JDBC
	 * type; labels, lengths and scales are not compared.
	 */
	private boolean hasSameColumns(DbData left, DbData right) {
		if (left.getColumns().size() != right.getColumns().size()) {
			return false;
		}

		for (int i = 0; i < left.getColumns().size(); i++) {
			DbData.Column leftColumn = left.getColumns().get(i);
			DbData.Column rightColumn = right.getColumns().get(i);
			if (!Objects.equals(leftColumn.getName(), rightColumn.getName())) {
				return false;
			}
			if (leftColumn.getType() != rightColumn.getType()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns a STRUCT into a one-row DbData with one column per attribute. Names and types come
	 * from descriptor metadata when resolveStructColumns finds it; attributes beyond that get
	 * ATTR_n names and types guessed from the value. A null attribute array gives an empty DbData
	 * with no row.
	 */
	private DbData structToDbData(Struct struct) throws SQLException {
		DbData nestedData = new DbData();
		DbData.Row nestedRow = new DbData.Row();

		Object[] attributes = struct.getAttributes();
		if (attributes == null) {
			return nestedData;
		}

		List<DbData.Column> metadataColumns = resolveStructColumns(struct, attributes.length);

		for (int i = 0; i < attributes.length; i++) {
			Object attribute = attributes[i];
			DbData.Column nestedColumn;
			if (i < metadataColumns.size()) {
				nestedColumn = metadataColumns.get(i);
			} else {
				nestedColumn = new DbData.Column();
				nestedColumn.setName("ATTR_" + (i + 1));
				nestedColumn.setLabel("ATTR_" + (i + 1));
				nestedColumn.setIndex(i);
				nestedColumn.setType(resolveSqlType(attribute));
				nestedColumn.setTypeName(resolveSqlTypeName(attribute));
			}
			nestedData.addColumn(nestedColumn);
			nestedRow.add(convertNestedValue(attribute));
		}

		nestedData.addRow(nestedRow);
		return nestedData;
	}

	/**
	 * Calls getDescriptor and then getMetaData by reflection, since java.sql.Struct declares
	 * neither; when both exist on the driver's class and yield ResultSetMetaData, up to
	 * attributeCount columns are read. A name is the label, else the column name, else ATTR_i. Any
	 * reflective or SQL failure returns the columns built before it.
	 */
	private List<DbData.Column> resolveStructColumns(Struct struct, int attributeCount) {
		List<DbData.Column> columns = new ArrayList<>();
		try {
			Method getDescriptor = struct.getClass().getMethod("getDescriptor");
			Object descriptor = getDescriptor.invoke(struct);
			if (descriptor == null) {
				return columns;
			}

			Method getMetaData = descriptor.getClass().getMethod("getMetaData");
			Object metaDataObj = getMetaData.invoke(descriptor);
			if (!(metaDataObj instanceof ResultSetMetaData metaData)) {
				return columns;
			}

			int count = metaData.getColumnCount();
			// The loop stops at whichever is smaller, the metadata column count or the attribute
			// count.
			for (int i = 1; i <= count && i <= attributeCount; i++) {
				DbData.Column column = new DbData.Column();
				String columnName = metaData.getColumnLabel(i);
				if (StringUtils.isBlank(columnName)) {
					columnName = metaData.getColumnName(i);
				}
				if (StringUtils.isBlank(columnName)) {
					columnName = "ATTR_" + i;
				}
				column.setName(columnName);
				column.setLabel(columnName);
				column.setIndex(i - 1);
				column.setType(metaData.getColumnType(i));
				column.setTypeName(metaData.getColumnTypeName(i));
				column.setLength(metaData.getPrecision(i));
				column.setScale(metaData.getScale(i));
				columns.add(column);
			}
		} catch (ReflectiveOperationException | SQLException e) {
			log.debug("Failed to resolve struct metadata by descriptor", e);
		}

		return columns;
	}

    /**
     * Resolves the SQL type code for a given value
     * Maps Java object types to JDBC SQL type constants
     * 
     * @param value The value whose SQL type needs to be resolved
     * @return The corresponding JDBC SQL type code
     */
    private int resolveSqlType(Object value) {
        if (value == null) {
            return Types.NULL;
        } else if (value instanceof String) {
            return Types.VARCHAR;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            return Types.NUMERIC;
        } else if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return Types.NUMERIC;
        } else if (value instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (value instanceof Timestamp) {
            return Types.TIMESTAMP;
        } else if (value instanceof Date) {
            return Types.DATE;
        } else if (value instanceof Time) {
            return Types.TIME;
        } else if (value instanceof byte[]) {
            return Types.BINARY;
        } else if (value instanceof Array) {
            return Types.ARRAY;
        } else if (value instanceof Struct) {
            return Types.STRUCT;
        } else if (value instanceof DbData) {
            // DbData here is a value already converted from a struct or an array, so nested data
            // reports STRUCT even when it came from an array.
            return Types.STRUCT;
        } else {
            // For custom types, return a generic object type
            return Types.JAVA_OBJECT;
        }
    }

    /**
     * Gets a human-readable SQL type name for the given object
     * Returns the string representation of the SQL type
     * 
     * @param value The object whose SQL type name needs to be resolved
     * @return The string representation of the SQL type
     */
    private String resolveSqlTypeName(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof String) {
            return "VARCHAR2";
        } else if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            return "NUMBER";
        } else if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return "NUMBER";
        } else if (value instanceof Boolean) {
            return "BOOLEAN";
        } else if (value instanceof Timestamp) {
            return "TIMESTAMP";
        } else if (value instanceof Date) {
            return "DATE";
        } else if (value instanceof Time) {
            return "TIME";
        } else if (value instanceof byte[]) {
            return "BINARY";
        } else if (value instanceof Array) {
            return "ARRAY";
        } else if (value instanceof Struct) {
            try {
                // A struct reports its own SQL type name, e.g. HR.ADDRESS_T, and STRUCT when that
                // lookup fails.
                return ((Struct) value).getSQLTypeName();
            } catch (SQLException e) {
                log.debug("Failed to get struct SQL type name", e);
                return "STRUCT";
            }
        } else if (value instanceof DbData) {
            return "STRUCT";
        } else {
            // Other classes report their simple class name in uppercase, e.g. OBJECT for a plain
            // Object.
            return value.getClass().getSimpleName().toUpperCase();
        }
    }

    /**
     * Gets an input stream for a database data blob
     * Returns a stream for reading binary data from a BLOB object
     * 
     * @param sessionId The session ID
     * @param blobId The blob identifier
     * @return A Result containing the input stream of the blob
     */
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        // The blob must already be held by the session under blobId; an unknown session or blob id
        // gives a failed Result instead of a stream.
        Session session = (Session) sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Blob blob = session.getBlob(blobId);
        if (blob == null) {
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));
        }
        try {
            return ResultGenerator.genOkResult(blob.getBinaryStream());
        } catch (SQLException e) {
            log.error("Failed to get BLOB input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted (e.getMessage()));
        }
    }

    /**
     * Commits the current transaction
     * 
     * @param sessionId The session ID
     * @return A Result indicating success or failure
     */
    public Result<Void> commit(String sessionId) {
        // Commits all pending work on the session connection, including statements execute marked
        // uncommitted; getConnection may first reopen a closed connection.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        try {
            conn.commit();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Rolls back the current transaction
     * 
     * @param sessionId The session ID
     * @return A Result indicating success or failure
     */
    public Result<Void> rollback(String sessionId) {
        // Rolls back all pending work on the session connection; getConnection may first reopen a
        // closed connection.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        try {
            conn.rollback();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(tr("RollbackFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Closes a result set
     * 
     * @param sessionId The session ID
     * @param rsId The result set ID
     * @return A Result indicating success or failure
     */
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        // Removes and closes a parked result set; an unknown rsId, for example one already drained
        // by loadMoreData, still counts as success.
        Session session = (Session) sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            log.info("ResultSet {} not found", rsId);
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
     * Generates an execution plan for a SQL query
     * Uses EXPLAIN PLAN FOR (Oracle) or EXPLAIN (DM8) to generate
     * the query execution plan and parses the results
     * 
     * @param sessionId The session ID
     * @param sqlWrapper The SQL wrapper containing the query to explain
     * @return A Result containing the explain data (supports both Oracle and DM8 format)
     */
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        ExplainData explainData = new ExplainData();
        try {
            Statement stmt = conn.createStatement();
            // Trailing slashes and semicolons are removed together, e.g. "select 1 from t;/"
            // becomes "select 1 from t".
            String sql = sqlWrapper.getSql().trim().replaceAll("[/;]+$", "");

            // Try standard EXPLAIN PLAN FOR syntax first
            boolean hasPlanTable = false;
            // EXPLAIN PLAN FOR is tried first and plain EXPLAIN second; if both fail the result is
            // an OK response with no plan data.
            try {
                stmt.execute("explain plan for " + sql);
                hasPlanTable = true;
            } catch (SQLException ex) {
                log.debug("EXPLAIN PLAN FOR not supported, trying DM8 syntax: {}", ex.getMessage());
                // Fall back to the plain EXPLAIN syntax
                try {
                    stmt.execute("explain " + sql);
                    hasPlanTable = true;
                } catch (SQLException ex2) {
                    log.debug("EXPLAIN also failed: {}", ex2.getMessage());
                }
            }

            if (hasPlanTable) {
                // Try to query plan_table (Oracle format)
                sql = """
                        select
                            depth,
                            id, operation, options, object_owner, object_name, object_type, optimizer, cost, cardinality, bytes
                        from plan_table
                        order BY id
                        """;
                // Rows of plan_table are read in id order into OraDetail entries and one
                // fixed-width text line each, with id padded to 4 characters and operation to 30.
                try {
                    ResultSet rs = stmt.executeQuery(sql);
                    StringBuilder plainText = new StringBuilder();
                    while (rs.next()) {
                        ExplainData.OraDetail oraDetail = new ExplainData.OraDetail();
                        oraDetail.setDepth(rs.getInt("depth"));
                        oraDetail.setId(rs.getInt("id"));
                        oraDetail.setOperation(rs.getString("operation"));
                        oraDetail.setOptions(rs.getString("options"));
                        oraDetail.setObjectOwner(rs.getString("object_owner"));
                        oraDetail.setObjectName(rs.getString("object_name"));
                        oraDetail.setObjectType(rs.getString("object_type"));
                        oraDetail.setCost(rs.getInt("cost"));
                        oraDetail.setCardinality(rs.getInt("cardinality"));
                        oraDetail.setBytes(rs.getLong("bytes"));
                        explainData.addOraDetail(oraDetail);
                        plainText.append(String.format("%-4d %-30s %-20s %-20s %s%n",
                                rs.getInt("id"), rs.getString("operation"), rs.getString("options"),
                                rs.getString("object_name"), rs.getString("object_type")));
                    }

                    // Try Oracle dbms_xplan format
                    if (plainText.isEmpty()) {
                        // dbms_xplan.display() is tried only when plan_table gave no rows, to get
                        // a text plan instead.
                        try {
                            sql = "select * from table(dbms_xplan.display())";
                            rs = stmt.executeQuery(sql);
                            while (rs.next()) {
                                plainText.append(rs.getString(1)).append("\n");
                            }
                        } catch (SQLException ex) {
                            log.debug("dbms_xplan.display() not available, using plan_table data only");
                        }
                    }
                    explainData.setPlainText(plainText.toString());
                } catch (SQLException ex) {
                    log.debug("plan_table query failed: {}", ex.getMessage());
                }
                // Clean up plan_table data
                try {
                    // Every visible row of plan_table is deleted, not only the rows this call
                    // added.
                    stmt.execute("delete from plan_table");
                } catch (SQLException ex) {
                    log.debug("Failed to clean plan_table: {}", ex.getMessage());
                }
            }
            // The plan_table insert and delete stay in the session's own transaction and cancel
            // out, so other pending work on this connection is left uncommitted.
            return ResultGenerator.genOkResult(explainData);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(),
                    e.getErrorCode(),
                    e.getMessage());
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            Throwable cause = e.getCause();
            try {
                Class<?> clazz = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (clazz.isInstance(cause)) {
                    Method getErrors = clazz.getMethod("getErrorPosition");
                    int errorPosition = (int) getErrors.invoke(cause);
                    explainData.setErrorPosition(errorPosition);
                }
            } catch (Exception ex) {
                    log.error("Failed to get error position", ex);
            }
            return ResultGenerator.genFailedResult(e.getMessage(), explainData);
        }
    }

    /**
     * Compiles a database object (view, materialized view, function, procedure, trigger, package)
     * Executes the appropriate ALTER statement and checks for compilation errors
     * 
     * @param sessionId The session ID
     * @param dbObject The database object to compile
     * @return A Result indicating success or failure
     */
    public Result<Void> compile(String sessionId, DbObject dbObject) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        String sql = switch (dbObject.getObjectType()) {
        case MATERIALIZED_VIEW -> "alter materialized view %s.%s compile";
        case VIEW -> "alter view %s.%s compile";
        case FUNCTION -> "alter function %s.%s compile";
        case PROCEDURE -> "alter procedure %s.%s compile";
        case TRIGGER -> "alter trigger %s.%s compile";
        // PACKAGE compiles the spec and then the body as two statements, run one at a time, so it
        // needs four format arguments.
        case PACKAGE -> "alter package %s.%s compile package; alter package %s.%s compile body";
        default -> null;
        };
        if (sql == null) {
            return ResultGenerator.genFailedResult(tr("InvalidObjectType").formatted(dbObject.getObjectType().name()));
        }
        // The package statement uses the schema and object name twice
        String quotedSchema = quoteIdentifier(schemaName);
        // Names are double-quoted, so they must be given in their stored case; quoteIdentifier
        // doubles any embedded quote.
        String quotedObject = quoteIdentifier(objectName);
        // String.formatted ignores surplus arguments, so the single-statement templates use only
        // the first two and the package template uses all four.
        sql = sql.formatted(quotedSchema, quotedObject, quotedSchema, quotedObject);
        try {
            Statement stmt = conn.createStatement();
            // The package template is split on "; " into the spec and body statements, which run
            // in order on one Statement.
            for (String statement : sql.split("; ")) {
                stmt.execute(statement);
            }
            try {
                // Compile errors are read from the errors view in sequence order using the
                // unquoted names; any line makes the result fail, and a failure of this lookup is
                // ignored.
                sql = "select text from %s where owner = ? and name = ? order by sequence"
                        .formatted(isDBA ? "dba_errors" : "all_errors");
                List<Object> errorParams = new ArrayList<>();
                errorParams.add(schemaName);
                errorParams.add(objectName);
                List<String> errors = DbUtil.queryForList(conn, sql, errorParams, 60, resultSet -> {
                    try {
                        return resultSet.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get error text", e);
                        return null;
                    }
                });
                if (!errors.isEmpty()) {
                    return ResultGenerator.genFailedResult(tr("CompileFailed").formatted(String.join("\n", errors)));
                }
            } catch (Exception e) {
                log.debug("Could not query error view: {}", e.getMessage());
            }
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to compile object", e);
            return ResultGenerator.genFailedResult(tr("CompileFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Fast retrieval of database objects for specified schemas
     * Queries all object types in parallel using CompletableFuture for performance
     * Excludes system schemas (SYS, SYSTEM, etc.)
     * 
     * @param sessionId The session ID
     * @param schemaName The schema/owner name, blank for all schemas
     * @param searchable Whether to include searchable object types (true) or only root types (false)
     * @return A Result containing the list of database objects
     */
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // Lists objects of one schema, or of every visible user minus excludedOwners, by splitting
        // owners into batches of BATCH_SIZE and querying each batch on ThreadPoolUtil.EXECUTOR.
        // All tasks use the same connection, and results are concatenated in batch order.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        List<String> owners;
        if (StringUtils.isNotBlank(schemaName)) {
            // A given schema is used as is and skips the excluded-owner filter.
            owners = List.of(schemaName);
        } else {
            boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            String sql = "SELECT username AS owner FROM %s ORDER BY username".formatted(isDBA ? "dba_users" : "all_users");
            owners = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    return resultSet.getString("owner");
                } catch (SQLException e) {
                    log.error("Failed to get owner", e);
                    return null;
                }
            });
            log.info("Found {} owners to query", owners.size());
            // System owners are removed by exact, case-sensitive name.
            owners.removeAll(excludedOwners);
        }

        List<List<String>> batches = splitIntoBatches(owners, BATCH_SIZE);
        List<CompletableFuture<List<DbObject>>> futures = new ArrayList<>();

        // searchable selects cacheTypes, otherwise the constructor's rootTypes; both hold catalog
        // spellings with spaces.
        List<String> allTypeNames = searchable ? cacheTypes : rootTypes;

        for (List<String> batch : batches) {
            // The DBA flag is read inside each task with Boolean.TRUE.equals, so a missing entry
            // means non-DBA, as elsewhere.
            CompletableFuture<List<DbObject>> future = CompletableFuture.supplyAsync(
                    () -> queryObjectsBatch(conn, batch, allTypeNames, Boolean.TRUE.equals(dbaRoleMap.get(sessionId))),
                    ThreadPoolUtil.EXECUTOR);

            futures.add(future);
        }

        CompletableFuture<List<DbObject>> allResults = CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .map(CompletableFuture::join)
                        .flatMap(List::stream)
                        .collect(Collectors.toList()));

        List<DbObject> allObjects;
        try {
            // get waits for every batch; one failed batch surfaces as ExecutionException and fails
            // the whole call.
            allObjects = allResults.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to get all query results", e);
            return ResultGenerator.genFailedResult(tr("QueryObjectsFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(allObjects);
    }

    /**
     * Queries a batch of database objects for given schemas and types
     * Uses UNION ALL to combine results from multiple object type queries
     * Handles special cases for DATABASE LINK, CONSTRAINT, INDEX types
     * 
     * @param conn The database connection
     * @param owners The list of schema owners to query
     * @param allTypeNames The list of object types to retrieve
     * @param isDBA Whether the user has DBA privileges
     * @return A list of database objects matching the criteria
     */
    private List<DbObject> queryObjectsBatch(Connection conn, List<String> owners, List<String> allTypeNames, boolean isDBA) {

        List<DbObject> batchObjects = new ArrayList<>();

        // Type names are inlined as quoted literals rather than bound.
        String allType = allTypeNames.stream()
                .map(name -> "'" + name + "'")
                .collect(Collectors.joining(", "));

        // The comment subquery and the main select each bind the owner, and INDEX rows are
        // excluded here because the indexes branch below supplies them.
        String sql = """
                with target_comments as (
                    select table_name, comments
                    from %s
                    where owner = ?
                )
                select
                    t.object_name, t.object_id, t.object_type, t.owner,
                    decode(t.status, 'VALID', 'Y', 'N') as STATUS,
                    c.comments
                from %s t
                    left join target_comments c on t.object_name = c.table_name
                where t.owner = ?
                AND t.object_type IN (%s) and t.object_type != 'INDEX'
                """.formatted (isDBA ? "dba_tab_comments" : "all_tab_comments", isDBA ? "dba_objects" : "all_objects", allType);

        // paramsCount counts owner placeholders: 2 for the base query plus one per appended
        // branch. Example: types with DATABASE LINK and INDEX give 4, so the owner is bound four
        // times.
        int paramsCount = 2;

        if (allTypeNames.contains("DATABASE LINK")) {
            sql += """
                    union all
                    select
                        t.db_link as object_name, rownum as object_id, 'DATABASE LINK' as object_type, t.owner,
                        'Y' as STATUS,
                        t.host as comments
                    from %s t
                    where t.owner = ?
                    """.formatted(isDBA ? "dba_db_links" : "all_db_links");
            paramsCount ++;
        }

        if (allTypeNames.contains("CONSTRAINT")) {
            sql += """
                    union all
                    select
                        t.constraint_name as object_name, rownum as object_id, 'CONSTRAINT' as object_type, t.owner,
                        decode(t.status, 'ENABLED', 'Y', 'N') as STATUS,
                        t.table_name as comments
                    from %s t
                    where t.owner = ?
                    """.formatted(isDBA ? "dba_constraints" : "all_constraints");
            paramsCount ++;
        }

        if (allTypeNames.contains("INDEX")) {
            sql += """
                    union all
                    select
                        t.index_name as object_name, rownum as object_id, 'INDEX' as object_type, t.owner,
                        decode(t.status, 'VALID', 'Y', 'N') as STATUS,
                        t.table_name as comments
                    from %s t
                    where t.owner = ?
                    """.formatted(isDBA ? "dba_indexes" : "all_indexes");
            paramsCount ++;
        }

        for (String owner : owners) {
            List<Object> params = new ArrayList<>();
            for (int i = 0; i < paramsCount; i++) {
                params.add(owner);
            }

            // Each owner runs as its own query, one after another within the batch; the mapper
            // returns null for a row that fails to read.
            List<DbObject> dbObjects = DbUtil.queryForList(conn, sql, params, 60, rs -> {
                try {
                    DbObject dbObject = new DbObject();
                    dbObject.setObjectId(rs.getInt("object_id"));
                    dbObject.setObjectName(rs.getString("object_name"));
                    dbObject.setSchemaName(rs.getString("owner"));
                    String objectTypeName = rs.getString("object_type");
                    objectTypeName = objectTypeName.replace(" ", "_");
                    ObjectType objectType = ObjectType.valueOf(objectTypeName);
                    dbObject.setObjectType(objectType);
                    dbObject.setStatus("Y".equals(rs.getString("STATUS")));
                    dbObject.setComment(rs.getString("comments"));
                    return dbObject;
                } catch (SQLException e) {
                    log.error("Failed to get object", e);
                    return null;
                }
            });

            batchObjects.addAll(dbObjects);
        }
        return batchObjects;
    }

    /**
     * Wraps a name in double quotes and doubles inner quotes: my"obj becomes "my""obj", and null
     * becomes "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Cuts the list into consecutive subList views of at most batchSize items: 45 owners with size
     * 20 give items 0-19, 20-39 and 40-44. The views share the source list, so it must not change
     * structurally while they are used; an empty list gives no batches.
     */
    private <T> List<List<T>> splitIntoBatches(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            batches.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        return batches;
    }

    /**
     * Lighter column listing for one table without the metadata pass: hidden columns are excluded
     * in SQL and type names are built as in getColumns. A blank schema searches owner SYS and the
     * configured user in uppercase; schemaName must not be null here.
     */
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String sql = """
                select
                    cols.column_name, cols.data_type,
                    case cols.char_used when 'C' then cols.char_length else cols.data_length end as data_length,
                    cols.data_precision, cols.data_scale,
                    cols.nullable, cols.char_used, cols.char_length,
                    cols.data_default,
                    cols.column_id, comm.comments
                from %s cols
                    left join %s comm on cols.owner = comm.owner
                        and cols.table_name = comm.table_name
                        and cols.column_name = comm.column_name
                where 1 = 1
                    and cols.table_name = '%s'
                    and cols.hidden_column = 'NO'
                """.formatted(
                isDBA ? "dba_tab_cols" : "all_tab_cols",
                isDBA ? "dba_col_comments" : "all_col_comments",
                String.valueOf(tableName).replace("'", "''")
        );
        if (schemaName.isBlank()) {
            Session session = sessionMap.get(sessionId);
            // The configured user is uppercased with Locale.ROOT before being inlined.
            sql += "\n    and cols.owner in ('SYS', '%s')".formatted(session.getDbCfg().getDbUser().toUpperCase(Locale.ROOT));
        } else {
            sql += "\n    and cols.owner = '%s'".formatted(schemaName.replace("'", "''"));
        }
        sql += "\norder by cols.column_id";
        List<DbColumn> columns = DbUtil.queryForList(conn, sql, (rs) -> {
            try {
                DbColumn dbColumn = new DbColumn();
                // Unlike getColumns, data_default is stored untrimmed and the text null is kept.
                dbColumn.setValue(rs.getString("data_default"));
                dbColumn.setObjectId(rs.getInt("column_id"));
                dbColumn.setName(rs.getString("column_name"));
                dbColumn.setNullable("Y".equals(rs.getString("nullable")));
                String dataType = rs.getString("data_type");
                dbColumn.setTypeName(dataType);
                if (dataType.equals("NUMBER")) {
                    int dataPrecision = rs.getInt("data_precision");
                    if (!rs.wasNull()) {
                        dbColumn.setTypeName(dataType + "(" + dataPrecision + ")");
                    }
                    int dataScale = rs.getInt("data_scale");
                    if (!rs.wasNull() && dataScale > 0) {
                        dbColumn.setTypeName(dataType + "(" + dataPrecision + ", " + dataScale + ")");
                    }
                    dbColumn.setLength(dataPrecision);
                    dbColumn.setScale(dataScale);
                } else if (dataType.contains("DATE")
                        || dataType.contains("TIMESTAMP")
                        || dataType.contains("INTERVAL")
                        || dataType.contains("CLOB")
                        || dataType.contains("BLOB")
                        || dataType.contains("LONG")
                        || dataType.contains("ROWID")
                        || dataType.contains("UROWID")
                        || dataType.contains("NCLOB")
                        || dataType.contains("BFILE")
                        ) {
                    // not need get length
                } else {
                    dbColumn.setLength(rs.getInt("data_length"));
                    String charUsed = rs.getString("char_used");
                    if ("C".equals(charUsed) && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                        dbColumn.setLength(rs.getInt("char_length"));
                        dbColumn.setTypeName(dataType + "(" + dbColumn.getLength() + " CHAR)");
                    } else {
                        dbColumn.setTypeName(dataType + "(" + dbColumn.getLength() + ")");
                    }
                }
                dbColumn.setComment(rs.getString("comments"));
                return dbColumn;
            } catch (SQLException e) {
                log.error("Failed to get column", e);
                return null;
            }
        });
        return ResultGenerator.genOkResult(columns);
    }

    /**
     * Describes a package: its object row, its routines from the procedures view, and each
     * routine's arguments grouped by routine name. A routine counts as FUNCTION when the arguments
     * view has a position 0 entry for it and as PROCEDURE otherwise.
     */
    public Result<DbPackage> getPackage(String sessionId, String schemaName, String packageName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String sql = """
            select
                object_id, object_name, owner, status
            from %s
            where owner = '%s' and object_name = '%s' and object_type = 'PACKAGE'
            """.formatted(
                isDBA ? "dba_objects" : "all_objects",
                String.valueOf(schemaName).replace("'", "''"), String.valueOf(packageName).replace("'", "''")
        );
        DbPackage dbPackage = DbUtil.queryForObject(conn, sql, (resultSet) -> {
            DbPackage dbPkg = new DbPackage();
            dbPkg.setSchemaName(schemaName);
            dbPkg.setObjectName(packageName);
            try {
                dbPkg.setObjectId(resultSet.getInt("object_id"));
                dbPkg.setStatus("VALID".equals(resultSet.getString("status")));
            } catch (SQLException e) {
                log.error("Failed to get package metadata", e);
            }
            return dbPkg;
        });

        // The CASE picks a type: for the package's own row (no procedure name) the largest
        // matching object type, otherwise FUNCTION or PROCEDURE from the position 0 test.
        sql = """
            SELECT p.object_name, p.procedure_name,
                  CASE
                    WHEN p.procedure_name IS NULL
                    THEN (SELECT MAX(o.object_type)
                          FROM   %s o
                          WHERE  o.owner = p.owner
                            AND  o.object_name = p.object_name
                            AND  o.object_type IN ('FUNCTION','PROCEDURE'))
                    WHEN EXISTS (
                      SELECT 1
                      FROM   %s a
                      WHERE  a.owner        = p.owner
                        AND  a.package_name = p.object_name
                        AND  a.object_name  = p.procedure_name
                        AND  a.position     = 0
                    )
                    THEN 'FUNCTION'
                    ELSE 'PROCEDURE'
                  END AS OBJECT_TYPE
            FROM %s p
            WHERE p.owner = '%s'
              AND p.object_name = '%s'
            ORDER BY p.procedure_name
            """.formatted(
                isDBA ? "dba_objects" : "all_objects",
                isDBA ? "dba_arguments" : "all_arguments",
                isDBA ? "dba_procedures" : "all_procedures",
                String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(packageName).replace("'", "''")
        );
        List<DbPackage.DbRoutine> routines = DbUtil.queryForList(conn, sql, (row) -> {
            try {
                String procedureName = row.getString("procedure_name");
                // The row with no procedure name describes the package itself and is dropped, as
                // is any routine of another type.
                if (procedureName == null || procedureName.isBlank()) {
                    return null;
                }
                String objectType = row.getString("object_type");
                DbPackage.DbRoutine routine;
                if ("PROCEDURE".equals(objectType)) {
                    routine = new DbPackage.DbRoutine(ObjectType.PROCEDURE);
                } else if ("FUNCTION".equals(objectType)) {
                    routine = new DbPackage.DbRoutine(ObjectType.FUNCTION);
                } else {
                    return null;
                }
                routine.setSchemaName(schemaName);
                routine.setObjectName(procedureName);
                return routine;
            } catch (SQLException e) {
                log.error("Failed to get procedure", e);
                return null;
            }
        });
        List<DbPackage.DbRoutine> filteredRoutines = routines.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (!filteredRoutines.isEmpty()) {
            sql = """
            select
                object_name, argument_name, data_type, in_out, position, sequence
            from %s
            where owner = '%s' and package_name = '%s'
            order by object_name, sequence
            """.formatted(
                isDBA ? "dba_arguments" : "all_arguments",
                String.valueOf(schemaName).replace("'", "''"), String.valueOf(packageName).replace("'", "''")
            );
            List<Map<String, Object>> argumentRows = DbUtil.queryForList(conn, sql, (row) -> {
                try {
                    Map<String, Object> item = new HashMap<>();
                    item.put("object_name", row.getString("object_name"));
                    item.put("argument_name", row.getString("argument_name"));
                    item.put("data_type", row.getString("data_type"));
                    item.put("in_out", row.getString("in_out"));
                    item.put("position", row.getInt("position"));
                    item.put("sequence", row.getInt("sequence"));
                    return item;
                } catch (SQLException e) {
                    log.error("Failed to get argument", e);
                    return null;
                }
            });
            // Arguments are grouped by routine name in sequence order, so overloads with the same
            // name share one combined list.
            Map<String, List<DbPackage.DbRoutine.DbArgument>> argumentsByRoutine = argumentRows.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(
                            item -> (String) item.get("object_name"),
                            Collectors.mapping(item -> {
                                DbPackage.DbRoutine.DbArgument argument = new DbPackage.DbRoutine.DbArgument();
                                argument.setArgumentName((String) item.get("argument_name"));
                                argument.setDataType((String) item.get("data_type"));
                                argument.setInOut((String) item.get("in_out"));
                                argument.setPosition((Integer) item.get("position"));
                                argument.setSequence((Integer) item.get("sequence"));
                                return argument;
                            }, Collectors.toList())
                    ));
            for (DbPackage.DbRoutine routine : filteredRoutines) {
                List<DbPackage.DbRoutine.DbArgument> arguments = argumentsByRoutine.get(routine.getObjectName());
                if (arguments != null) {
                    routine.setArguments(arguments);
                } else {
                    // A routine without argument rows gets an empty list rather than null.
                    routine.setArguments(new ArrayList<>());
                }
            }
        }
        dbPackage.setRoutines(filteredRoutines);
        return ResultGenerator.genOkResult(dbPackage);
    }

    /**
     * Describes an object type and its attributes in attr_no order, with type names built like
     * column types and CHAR semantics shown for VARCHAR2 and CHAR.
     */
    public Result<DbType> getType(String sessionId, String schemaName, String typeName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String sql = """
            select
                type_name, owner, typecode
            from %s
            where owner = '%s' and type_name = '%s'
            """.formatted(
                isDBA ? "dba_types" : "all_types",
                String.valueOf(schemaName).replace("'", "''"), String.valueOf(typeName).replace("'", "''")
        );
        DbType dbType = DbUtil.queryForObject(conn, sql, (rs) -> {
            DbType type = new DbType();
            try {
                type.setSchemaName(rs.getString("owner"));
                type.setTypeCode(rs.getString("typecode"));
                type.setTypeName(rs.getString("type_name"));
            } catch (SQLException e) {
                log.error("Failed to get type metadata", e);
            }
            return type;
        });
        if (dbType == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TypeNotFound").formatted(schemaName, typeName));
        }

        sql = """
            select
                attr_name, attr_no, attr_type_name, length, precision, scale, char_used
            from %s
            where owner = '%s' and type_name = '%s'
            order by attr_no
            """.formatted(
                isDBA ? "dba_type_attrs" : "all_type_attrs",
                String.valueOf(schemaName).replace("'", "''"), String.valueOf(typeName).replace("'", "''")
        );
        List<DbType.DbAttribute> attributes = DbUtil.queryForList(conn, sql, (rs) -> {
            DbType.DbAttribute attribute = new DbType.DbAttribute();
            try {
                attribute.setName(rs.getString("attr_name"));
                String dataType = rs.getString("attr_type_name");
                // The attributes view has one length column, so both the byte and CHAR branches
                // print it, e.g. VARCHAR2(30 CHAR).
                int length = rs.getInt("length");
                if (dataType.equals("NUMBER")) {
                    int precision = rs.getInt("precision");
                    // NUMBER without precision leaves the attribute type null.
                    if (!rs.wasNull()) {
                        attribute.setType(dataType + "(" + precision + ")");
                    }
                    int scale = rs.getInt("scale");
                    if (!rs.wasNull() && scale > 0) {
                        attribute.setType(dataType + "(" + precision + ", " + scale + ")");
                    }
                    attribute.setLength(precision);
                    attribute.setScale(scale);
                } else if (dataType.contains("DATE")
                        || dataType.contains("TIMESTAMP")
                        || dataType.contains("INTERVAL")
                        || dataType.contains("CLOB")
                        || dataType.contains("BLOB")
                        || dataType.contains("LONG")
                        || dataType.contains("ROWID")
                        || dataType.contains("UROWID")
                        || dataType.contains("NCLOB")
                        || dataType.contains("BFILE")

                ) {
                    // not need get length
                } else {
                    attribute.setLength(length);
                    String charUsed = rs.getString("char_used");
                    if ("C".equals(charUsed) && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                        attribute.setLength(length);
                        attribute.setType(dataType + "(" + length + " CHAR)");
                    } else {
                        attribute.setType(dataType + "(" + length + ")");
                    }
                }
                return attribute;
            } catch (SQLException e) {
                log.error("Failed to get type attribute", e);
                return null;
            }
        });
        dbType.setAttributes(attributes);
        return ResultGenerator.genOkResult(dbType);
    }

    /**
     * Pages through scheduler job log entries filtered by day, job-name text, owner and status,
     * newest first. It counts matches, clamps page to the last page, then selects one page with
     * nested rownum bounds. size must be positive, since it divides the count.
     */
    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String date, String schemaName, String queryString, String status, int page, int size) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The cached connection is read directly, so a closed connection is not reopened here.
        Connection conn = session.getConnection();
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String logTable = isDBA ? "DBA_SCHEDULER_JOB_LOG" : "ALL_SCHEDULER_JOB_LOG";
        String countSql = "select count(1) from " + logTable + " where 1 = 1";
        if (date != null) {
            // date is read as yyyy-mm-dd and the filter spans 00:00:00 to 23:59:59 of that day.
            countSql += " and LOG_DATE >= to_date('"+ date.replace("'", "''") +" 00:00:00', 'yyyy-mm-dd HH24:mi:ss') and LOG_DATE <= to_date('"+ date.replace("'", "''") +" 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (queryString == null) {
            queryString = "";
        }
        // The search text is uppercased and matched anywhere in upper(JOB_NAME); % and _ typed by
        // the user keep their LIKE meaning.
        queryString = queryString.trim().toUpperCase(Locale.ROOT).replace("'", "''");
        if (!queryString.isEmpty()) {
            countSql += " and (upper(JOB_NAME) like '%"+ queryString +"%')";
        }
        if (schemaName != null && !schemaName.isBlank()) {
            countSql += " and OWNER = '"+ schemaName.replace("'", "''") +"'";
        }
        if (status != null && !status.isBlank()) {
            countSql += " and STATUS = '"+ status.replace("'", "''") +"'";
        }

        long totalCount = DbUtil.queryForInt(conn, countSql);
        PageInfo<JobLog> pageInfo = new PageInfo<>();
        // Ceiling division: 45 matches at size 20 give 3 pages, and asking for page 5 then returns
        // page 3. With no matches there are 0 pages and the page becomes 0.
        int totalPage = (int) (totalCount % size == 0 ? totalCount / size : (totalCount / size) + 1);
        if (page > totalPage) {
            page = totalPage;
        }
        pageInfo.setTotalPage(totalPage);
        pageInfo.setCurrentPage(page);
        pageInfo.setPageSize(size);
        pageInfo.setTotalNum(totalCount);
        if (totalCount == 0) {
            pageInfo.setList(List.of());
            return ResultGenerator.genOkResult(pageInfo);
        }
        String sql = """
            select
                LOG_ID, LOG_DATE, OWNER, JOB_NAME, JOB_CLASS, OPERATION, STATUS, ADDITIONAL_INFO
            from %s where 1 = 1
            """.formatted(logTable);
        if (date != null) {
            sql += " and LOG_DATE >= to_date('"+ date.replace("'", "''") +" 00:00:00', 'yyyy-mm-dd HH24:mi:ss') and LOG_DATE <= to_date('"+ date.replace("'", "''") +" 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (!queryString.isEmpty()) {
            sql += " and (upper(JOB_NAME) like '%" + queryString + "%')";
        }
        if (schemaName != null && !schemaName.isBlank()) {
            sql += " and OWNER = '"+ schemaName.replace("'", "''") +"'";
        }
        if (status != null && !status.isBlank()) {
            sql += " and STATUS = '"+ status.replace("'", "''") +"'";
        }

        sql += " order by LOG_DATE desc";

        // Rows with rn in (start, end] are kept: page 3 of size 20 binds 60 and 40 and returns
        // rows 41 to 60.
        sql = """
            select * from (
                select
                    rownum as rn, t.*
                from (%s) t
                where rownum <= ?
            ) where rn > ?
            """.formatted(sql);
        List<Object> params = List.of(
                page * size,
                (page-1) * size
        );
        List<JobLog> jobLogs = DbUtil.queryForList(conn, sql, params, (rs) -> {
            try {
                JobLog item = new JobLog();
                item.setLogId(rs.getLong("LOG_ID"));
                item.setLogDate(rs.getTimestamp("LOG_DATE"));
                item.setOwner(rs.getString("OWNER"));
                item.setJobName(rs.getString("JOB_NAME"));
                item.setJobClass(rs.getString("JOB_CLASS"));
                item.setOperation(rs.getString("OPERATION"));
                item.setStatus(rs.getString("STATUS"));
                item.setAdditionalInfo(rs.getString("ADDITIONAL_INFO"));
                return item;
            } catch (SQLException e) {
                log.error("Failed to get job log", e);
                return null;
            }
        });
        pageInfo.setList(jobLogs);
        return ResultGenerator.genOkResult(pageInfo);
    }

    /**
     * Collects scheduler metadata in separate queries: jobs with schedule fallbacks, schedules,
     * programs, windows, window groups with members, resource plans, job classes, chains with
     * steps and the procedure names of DBMS_SCHEDULER. It reads the cached connection directly and
     * fills one Scheduler field per query.
     */
    public Result<Scheduler> getScheduler(String sessionId) {
        Session session = (Session) sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var scheduler = new Scheduler();
        Connection conn = session.getConnection();
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // Start date, repeat interval and end date fall back to the named schedule's values when
        // the job has none of its own.
        String sql = """
                select
                    t.OWNER, t.JOB_NAME, t.PROGRAM_NAME, t.JOB_TYPE, t.JOB_ACTION,
                    t.SCHEDULE_NAME, nvl(t.START_DATE, s.START_DATE) as START_DATE,
                    nvl(t.REPEAT_INTERVAL, s.REPEAT_INTERVAL) as REPEAT_INTERVAL,
                    t.LAST_START_DATE, t.LAST_RUN_DURATION, t.NEXT_RUN_DATE,
                    nvl(t.END_DATE, s.END_DATE) as END_DATE, t.JOB_CLASS, t.ENABLED, t.STATE, t.COMMENTS
                from %s t
                    left join %s s on t.SCHEDULE_OWNER = s.OWNER
                        and t.SCHEDULE_NAME = s.SCHEDULE_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_JOBS" : "ALL_SCHEDULER_JOBS",
                isDBA ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");
        var jobs = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var job = new Scheduler.Job();
                job.setOwner(resultSet.getString("OWNER"));
                job.setJobName(resultSet.getString("JOB_NAME"));
                job.setJobType(resultSet.getString("JOB_TYPE"));
                job.setJobAction(resultSet.getString("JOB_ACTION"));
                job.setJobClass(resultSet.getString("JOB_CLASS"));
                job.setProgramName(resultSet.getString("PROGRAM_NAME"));
                job.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                job.setStartDate(resultSet.getTimestamp("START_DATE"));
                job.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                job.setEndDate(resultSet.getTimestamp("END_DATE"));
                job.setState(resultSet.getString("STATE"));
                // ENABLED is compared to TRUE ignoring case.
                job.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                job.setNextRunDate(resultSet.getTimestamp("NEXT_RUN_DATE"));
                job.setLastRunDuration(resultSet.getString("LAST_RUN_DURATION"));
                job.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                job.setComments(resultSet.getString("COMMENTS"));
                return job;
            } catch (SQLException e) {
                log.error("Failed to get job", e);
                return null;
            }
        });
        scheduler.setJobs(jobs);

        sql = """
                select
                    t.OWNER, t.SCHEDULE_NAME, t.SCHEDULE_TYPE, t.START_DATE, t.REPEAT_INTERVAL, t.END_DATE, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");
        var schedules = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var schedule = new Scheduler.Schedule();
                schedule.setOwner(resultSet.getString("OWNER"));
                schedule.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                schedule.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                schedule.setStartDate(resultSet.getTimestamp("START_DATE"));
                schedule.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                schedule.setEndDate(resultSet.getTimestamp("END_DATE"));
                schedule.setComments(resultSet.getString("COMMENTS"));
                return schedule;
            } catch (SQLException e) {
                log.error("Failed to get schedule", e);
                return null;
            }
        });
        scheduler.setSchedules(schedules);

        sql = """
                select
                    t.OWNER, t.PROGRAM_NAME, t.PROGRAM_TYPE, t.PROGRAM_ACTION, t.ENABLED, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_PROGRAMS" : "ALL_SCHEDULER_PROGRAMS");
        var programs = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var program = new Scheduler.Program();
                program.setOwner(resultSet.getString("OWNER"));
                program.setProgramName(resultSet.getString("PROGRAM_NAME"));
                program.setProgramType(resultSet.getString("PROGRAM_TYPE"));
                program.setProgramAction(resultSet.getString("PROGRAM_ACTION"));
                program.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                program.setComments(resultSet.getString("COMMENTS"));
                return program;
            } catch (SQLException e) {
                log.error("Failed to get program", e);
                return null;
            }
        });
        scheduler.setPrograms(programs);

        sql = """
                select
                    t.WINDOW_NAME, t.RESOURCE_PLAN, t.SCHEDULE_NAME, t.SCHEDULE_TYPE,
                    t.START_DATE, t.END_DATE, t.REPEAT_INTERVAL, t.DURATION,
                    t.ENABLED, t.NEXT_START_DATE, t.LAST_START_DATE, t.COMMENTS,
                    t.ENABLED
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_WINDOWS" : "ALL_SCHEDULER_WINDOWS");
        var windows = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var window = new Scheduler.Window();
                window.setWindowName(resultSet.getString("WINDOW_NAME"));
                window.setResourcePlan(resultSet.getString("RESOURCE_PLAN"));
                window.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                window.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                window.setStartDate(resultSet.getTimestamp("START_DATE"));
                window.setEndDate(resultSet.getTimestamp("END_DATE"));
                window.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                window.setDuration(resultSet.getString("DURATION"));
                window.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                window.setNextStartDate(resultSet.getTimestamp("NEXT_START_DATE"));
                window.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                window.setComments(resultSet.getString("COMMENTS"));
                return window;
            } catch (SQLException e) {
                log.error("Failed to get window", e);
                return null;
            }
        });
        scheduler.setWindows(windows);

        sql = """
                select
                    t.WINDOW_GROUP_NAME, t.COMMENTS, t.ENABLED, s.WINDOW_NAME
                from %s t
                    inner join %s s
                        on t.WINDOW_GROUP_NAME = s.WINDOW_GROUP_NAME
                """.formatted(
                isDBA ? "DBA_SCHEDULER_WINDOW_GROUPS" : "ALL_SCHEDULER_WINDOW_GROUPS",
                isDBA ? "DBA_SCHEDULER_WINGROUP_MEMBERS" : "ALL_SCHEDULER_WINGROUP_MEMBERS");
        var groupRows = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var groupRow = new HashMap<String, String>();
                groupRow.put("windowGroupName", resultSet.getString("WINDOW_GROUP_NAME"));
                groupRow.put("comments", resultSet.getString("COMMENTS"));
                groupRow.put("enabled", resultSet.getString("ENABLED"));
                groupRow.put("windowName", resultSet.getString("WINDOW_NAME"));
                return groupRow;
            } catch (SQLException e) {
                log.error("Failed to get window group", e);
                return null;
            }
        });
        // The inner join gives one row per member window; rows merge into groups by WindowGroup
        // equality, and a group without members does not appear at all.
        var windowGroups = groupRows.stream()
                .collect(Collectors.groupingBy(
                                groupRow -> {
                                    var windowGroup = new Scheduler.WindowGroup();
                                    windowGroup.setWindowGroupName(groupRow.get("windowGroupName"));
                                    windowGroup.setComments(groupRow.get("comments"));
                                    windowGroup.setEnabled(groupRow.get("enabled").equalsIgnoreCase("TRUE"));
                                    return windowGroup;
                                },
                                Collectors.mapping(
                                        groupRow -> groupRow.get("windowName"),
                                        Collectors.filtering(Objects::nonNull, Collectors.toList())
                                )
                        )
                )
                .entrySet()
                .stream()
                .map(e -> {
                    var windowGroup = e.getKey();
                    windowGroup.setMembers(e.getValue());
                    return windowGroup;
                })
                .toList();
        scheduler.setWindowGroups(windowGroups);

        // Resource plans are read only when the objects view lists DBA_RSRC_PLANS owned by SYS;
        // the plan query itself always targets that view.
        sql = "select count(1) from %s where object_name = 'DBA_RSRC_PLANS' and owner = 'SYS'".formatted(isDBA ? "dba_objects" : "all_objects");
        long count = DbUtil.queryForInt(conn, sql);
        if (count > 0) {
            sql = """
                    select
                        t.PLAN_ID, t.PLAN, t.COMMENTS
                    from DBA_RSRC_PLANS t
                    """;
            var plans = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    var resourcePlan = new Scheduler.ResourcePlan();
                    resourcePlan.setPlanId(resultSet.getLong("PLAN_ID"));
                    resourcePlan.setPlanName(resultSet.getString("PLAN"));
                    resourcePlan.setComments(resultSet.getString("COMMENTS"));
                    return resourcePlan;
                } catch (SQLException e) {
                    log.error("Failed to get resource plan", e);
                    return null;
                }
            });
            scheduler.setResourcePlans(plans);
        }

        sql = """
                select
                    t.JOB_CLASS_NAME, t.LOGGING_LEVEL, t.LOG_HISTORY, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_JOB_CLASSES" : "ALL_SCHEDULER_JOB_CLASSES");
        var jobClasses = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var jobClass = new Scheduler.JobClass();
                jobClass.setJobClassName(resultSet.getString("JOB_CLASS_NAME"));
                jobClass.setLoggingLevel(resultSet.getString("LOGGING_LEVEL"));
                jobClass.setLogHistory(resultSet.getLong("LOG_HISTORY"));
                jobClass.setComments(resultSet.getString("COMMENTS"));
                return jobClass;
            } catch (SQLException e) {
                log.error("Failed to get job class", e);
                return null;
            }
        });
        scheduler.setJobClasses(jobClasses);

        sql = """
                select OWNER, CHAIN_NAME, NUMBER_OF_RULES, NUMBER_OF_STEPS, ENABLED, COMMENTS
                from %s
                order by OWNER, CHAIN_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_CHAINS" : "ALL_SCHEDULER_CHAINS");
        var chains = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var chain = new Scheduler.Chain();
                chain.setOwner(resultSet.getString("OWNER"));
                chain.setChainName(resultSet.getString("CHAIN_NAME"));
                chain.setNumberOfRules(resultSet.getInt("NUMBER_OF_RULES"));
                chain.setNumberOfSteps(resultSet.getInt("NUMBER_OF_STEPS"));
                chain.setEnabled("TRUE".equalsIgnoreCase(resultSet.getString("ENABLED")));
                chain.setComments(resultSet.getString("COMMENTS"));
                return chain;
            } catch (SQLException e) {
                log.error("Failed to get chain", e);
                return null;
            }
        });

        // Fetch all chain steps in a single query
        sql = """
                select OWNER, CHAIN_NAME, STEP_NAME, PROGRAM_OWNER, PROGRAM_NAME, STEP_TYPE,
                    PAUSE, SKIP, RESTART_ON_FAILURE, RESTART_ON_RECOVERY
                from %s
                order by OWNER, CHAIN_NAME, STEP_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_CHAIN_STEPS" : "ALL_SCHEDULER_CHAIN_STEPS");
        var allSteps = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var step = new Scheduler.ChainStep();
                step.setOwner(resultSet.getString("OWNER"));
                step.setChainName(resultSet.getString("CHAIN_NAME"));
                step.setStepName(resultSet.getString("STEP_NAME"));
                step.setProgramOwner(resultSet.getString("PROGRAM_OWNER"));
                step.setProgramName(resultSet.getString("PROGRAM_NAME"));
                step.setStepType(resultSet.getString("STEP_TYPE"));
                step.setPause("TRUE".equalsIgnoreCase(resultSet.getString("PAUSE")));
                step.setSkip("TRUE".equalsIgnoreCase(resultSet.getString("SKIP")));
                step.setRestartOnFailure("TRUE".equalsIgnoreCase(resultSet.getString("RESTART_ON_FAILURE")));
                step.setRestartOnRecovery("TRUE".equalsIgnoreCase(resultSet.getString("RESTART_ON_RECOVERY")));
                return step;
            } catch (SQLException e) {
                log.error("Failed to get chain step", e);
                return null;
            }
        });

        // Attach steps to their respective chains using a map for lookup
        // We use OWNER.CHAIN_NAME as the key to match steps with chains
        var chainMap = chains.stream()
                .collect(Collectors.toMap(
                        c -> c.getOwner() + "." + c.getChainName(),
                        c -> c,
                        (a, b) -> a
                ));
        // Steps are attached by OWNER.CHAIN_NAME; a duplicate chain key keeps the first chain, and
        // a step with no matching chain is dropped.
        allSteps.stream()
                .filter(Objects::nonNull)
                .forEach(step -> {
                    var chain = chainMap.get(step.getOwner() + "." + step.getChainName());
                    if (chain != null) {
                        chain.getSteps().add(step);
                    }
                });
        scheduler.setChains(chains);

        // Lists the procedure names of the DBMS_SCHEDULER package visible to the user, in the
        // order the view returns them.
        sql = """
                select PROCEDURE_NAME from %s
                where OBJECT_TYPE = 'PACKAGE' and OBJECT_NAME = UPPER('DBMS_SCHEDULER')
                """.formatted(isDBA ? "DBA_PROCEDURES" : "ALL_PROCEDURES");
        var procedures = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                return resultSet.getString("PROCEDURE_NAME");
            } catch (SQLException e) {
                log.error("Failed to get procedure", e);
                return null;
            }
        });
        scheduler.setProcedures(procedures);

        return ResultGenerator.genOkResult(scheduler);
    }

    /**
     * Get the Oracle database major version from the connection metadata.
     * 
     * @param conn Database connection
     * @return Oracle major version (e.g., 11, 12, 19, 21), defaults to 12 if unable to determine
     */
    private int getOracleMajorVersion(Connection conn) {
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            // The fallback of 12 sends loadDDL down the text_vc branch for views.
            return metaData.getDatabaseMajorVersion();
        } catch (SQLException e) {
            log.warn("Failed to get Oracle major version, defaulting to 12: {}", e.getMessage());
            return 12;
        }
    }

    /**
     * Read a LONG column using a character stream, falling back to getString if the stream
     * cannot be read.
     * 
     * @param rs ResultSet containing the LONG column
     * @param columnLabel Column label to read
     * @return The string value of the LONG column, or null if the column is null
     */
    private String readLongColumn(ResultSet rs, String columnLabel) throws SQLException {
        // Reads the stream in 4096-character chunks; a null reader, returned for SQL NULL, goes
        // straight to getString, which then returns null. An IOException while reading drops the
        // partial text and falls back to getString.
        Reader reader = rs.getCharacterStream(columnLabel);
        if (reader != null) {
            try (reader) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int charsRead;
                while ((charsRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, charsRead);
                }
                return sb.toString();
            } catch (IOException e) {
                log.warn("Failed to read LONG column using character stream, falling back to getString: {}", e.getMessage());
            }
        }
        return rs.getString(columnLabel);
    }
}
