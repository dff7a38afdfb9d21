package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.TnsParser;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {

    private static final String AUTO_ROWID_ALIAS = "t";
    private static final int BATCH_SIZE = 20;

    private Set<String> excludedOwners = new HashSet<>(Arrays.asList(
        "SYS", "SYSTEM", "OUTLN", "CTXSYS", "MDSYS", "OLAPSYS", "WMSYS", "XDB",
        "ORDDATA", "ORDSYS", "SI_INFORMTN_SCHEMA", "OJVMSYS"
    ));

    private final List<String> rootTypes;

    private Map<String, Boolean> dbaRoleMap = new java.util.concurrent.ConcurrentHashMap<>();

    public DMWorker(Memo memo) {
        super(memo, new DMAdapter());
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
        Module myModule = getClass().getModule();
        java.lang.ModuleLayer layer = myModule.getLayer();
        if (layer != null) {
            Connection conn = tryDriversFromLoader(
                ServiceLoader.load(layer, java.sql.Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }
        Connection conn = tryDriversFromLoader(
            ServiceLoader.load(java.sql.Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }
        throw new java.sql.SQLException("No suitable DM driver found for " + url);
    }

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
                lastEx = ex;
            }
        }
        if (lastEx != null) {
            throw lastEx;
        }
        return null;
    }

    public Result<String> connect(DbCfg dbCfg) {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        props.setProperty("v$session.program", "SQLife");
        props.setProperty("oracle.jdbc.enableResultSetCache", "true");

        dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
            if (v==null || v.toString().isBlank()) {
                return;
            }
            props.setProperty(k, v.toString());
        }));

        String jdbcUrl = "jdbc:dm://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort();
        try {
            jdbcUrl += "/" + dbCfg.getDbSid();
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn==null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            conn.setAutoCommit(false);
            String sessionId = UUIDUtil.randomString();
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
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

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

    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session==null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection conn = session.getConnection();
        try {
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

        if (dbCfg.getDbOpt()!=null) {
            dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
                if (v==null) {
                    return;
                }
                props.setProperty(k, v.toString());
            }));
        }
        String jdbcUrl = "jdbc:dm://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
        try {
            conn = connectWithDriver(jdbcUrl, props);
            if (conn==null) {
                return null;
            }
            conn.setAutoCommit(false);
            session.setConnection(conn);
            return conn;
        } catch (java.sql.SQLException e) {
            log.error("Failed to connect to database", e);
            return null;
        }
    }

    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String sql = """
            select
                username as schema_name,
                user_id as schema_id
            from %s
            """.formatted(isDBA ? "dba_users" : "all_users");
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
        userList.sort(Comparator.comparing(DBSchema::getSchemaName));
        return ResultGenerator.genOkResult(userList);
    }

    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        List<String> params = new ArrayList<>();
        String whereClause;
        String dblinkWhereClause;
        String constraintWhereClause;
        boolean bySchema = StringUtils.isNotBlank(schemaName);
        if (bySchema) {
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
        if (!objectTypes.isEmpty()) {
            String typeNames = objectTypes.stream().map(t -> "?").collect(Collectors.joining(", ", "(", ")"));
            whereClause += " and t.object_type in %s".formatted(typeNames);
            dblinkWhereClause += " and 'DATABASE LINK' in %s".formatted(typeNames);
            tspWhereClause += " and 'TABLESPACE' in %s".formatted(typeNames);
            constraintWhereClause += " and 'CONSTRAINT' in %s".formatted(typeNames);
        } else {
            String allTypeNames = Arrays.stream(adapter.getRootTypes())
                .map(Enum::name)
                .map(name -> "'" + name + "'")
                .collect(Collectors.joining(", "));
            whereClause += " and t.object_type in (%s)".formatted(allTypeNames);
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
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
                        ObjectType type = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                        String comments = resultSet.getString("comments");

                        if (type==ObjectType.CONSTRAINT) {
                            dbObject = new DbTable.Constraint();
                            ((DbTable.Constraint) dbObject).setName(resultSet.getString("object_name"));
                            ((DbTable.Constraint) dbObject).setTableName(comments);
                        }
                        dbObject.setSchemaName(resultSet.getString("owner"));
                        dbObject.setObjectName(resultSet.getString("object_name"));
                        dbObject.setObjectId(resultSet.getInt("object_id"));
                        dbObject.setComment(comments);

                        if (type==ObjectType.DATABASE_LINK) {
                            DbCfg dbCfg = TnsParser.parseConfig(comments);
                            dbObject.setComment(dbCfg.getDbIdentifier());
                        }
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

    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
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

}
