/*
 * Exposes a Trino server through the application's session-based worker API. Connections come from
 * JDBC drivers found through the service loader and are kept in inherited `Session` objects under
 * random ids, with the current schema tracked per session in `sessionSchemaMap`. When the
 * configured dbSid names no catalog, the worker runs in multi-catalog mode: schema names become
 * "catalog.schema" and `information_schema` lookups are prefixed with the catalog. Metadata comes
 * from `information_schema` and `system.metadata.materialized_views`. `execute` returns pages of
 * at most 50 rows, and an unfinished cursor is parked in the session under an rsId for
 * `loadMoreData` and `closeResultSet`. Statements and result sets are registered under the
 * caller's execution id so cancellation can reach them, and each close path drops those
 * registrations.
 */
package com.evdero.plugin.trino.web;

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
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * Trino metadata class
 *
 */
@Slf4j
public class TrinoWorker extends AbstractWorker {
    /**
     * Fallback catalog, used when the dbSid names no catalog or the session cannot be found.
     */
    private static final String CATALOG_SYSTEM = "system";
    /**
     * Option key matched case-insensitively in any option group; its value, parsed as a boolean,
     * decides whether the SSL-dependent options below are forwarded.
     */
    private static final String SSL_OPTION = "SSL";
    /**
     * These keys are matched exactly and case-sensitively, and are copied into the driver
     * properties only when the SSL option resolves to true.
     */
    private static final Set<String> SSL_DEPENDENT_OPTIONS = Set.of(
            "SSLVerification",
            "SSLTrustStorePath",
            "SSLTrustStorePassword",
            "SSLKeyStorePath",
            "SSLKeyStorePassword"
    );

    /**
     * Adapter root type names with underscores turned into spaces, e.g. MATERIALIZED_VIEW becomes
     * "MATERIALIZED VIEW". `getObjectsFast` passes them as the type filter when not searching.
     */
    private final List<String> rootTypes;
    /**
     * Schema last applied successfully per session id. `execute` falls back to it when resolving
     * an unqualified table for the row id column. Entries are removed on disconnect and reconnect.
     */
    private final Map<String, String> sessionSchemaMap = new ConcurrentHashMap<>();

    /**
     * `TrinoAdapter::new` is the factory the base class uses for session adapters; a separate
     * adapter is built here only to read its root types.
     */
    public TrinoWorker(Memo memo) {
        super(memo, TrinoAdapter::new);
        rootTypes = Stream.of(new TrinoAdapter().getRootTypes())
                .map(Enum::name)
                .map(name -> name.replace("_", " "))
                .toList();
    }

    /**
     * Builds the driver properties and URL, opens a connection with auto-commit on, stores a new
     * `Session` under a random id, then applies the configured schema. The session id is returned
     * whether or not that schema switch succeeds; only connection errors fail the call.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = buildConnectionProperties(dbCfg);
        String jdbcUrl = buildJdbcUrl(dbCfg);
        try {
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // `commit` and `rollback` skip the driver call while auto-commit is on, so every
            // statement of the session commits by itself.
            conn.setAutoCommit(true);
            String sessionId = UUIDUtil.randomString();
            // The session must be in the map before `setDefaultSchema`, which looks it up by id.
            sessionMap.put(sessionId, createSession(sessionId, conn, dbCfg));
            // A saved last schema takes precedence over the schema segment of the dbSid.
            String schema = getConfiguredSchema(dbCfg);
            if (StringUtils.isNotBlank(schema)) {
                setDefaultSchema(sessionId, schema);
            }
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to Trino", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * The old session and its schema entry are removed first so no concurrent call can still find
     * them. Its tracked result sets are then unregistered and cleared, and the connection is
     * closed. A close failure is only logged, and a brand-new session with a new id is opened; the
     * old id stays invalid.
     */
    @Override
    public Result<String> reconnect(DbCfg dbCfg, String oldSessionId) {
        Session oldSession = sessionMap.remove(oldSessionId);
        sessionSchemaMap.remove(oldSessionId);
        if (oldSession != null) {
            unregisterSessionResources(oldSession);
            oldSession.clearResult();
            Connection oldConnection = oldSession.getConnection();
            if (oldConnection != null) {
                try {
                    oldConnection.close();
                } catch (SQLException e) {
                    log.error("Failed to close Trino connection during reconnect", e);
                }
            }
        }
        return connect(dbCfg);
    }

    /**
     * The session is removed before any other step, so a second disconnect with the same id
     * reports SessionInvalid.
     */
    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String lastSchema) {
        Session session = sessionMap.remove(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        sessionSchemaMap.remove(sessionId);
        unregisterSessionResources(session);
        session.clearResult();
        Connection connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }
        // A null `lastSchema` means nothing is remembered; otherwise it is saved before the close,
        // so it persists even if closing fails.
        if (lastSchema != null) {
            DbCfg dbCfg = session.getDbCfg();
            // Configurations without a non-blank id have nowhere to store the last schema.
            if (dbCfg.getId() != null && !dbCfg.getId().isBlank()) {
                memo.saveLastSchema(dbCfg.getId(), lastSchema);
            }
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log.error("Failed to close Trino connection", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CloseConnectionFailed").formatted(e.getMessage()));
        }
        log.info("Trino connection closed");
        return ResultGenerator.genOkResult();
    }

    /**
     * Runs the adapter's change-schema statement on the session connection. `sessionSchemaMap` is
     * updated only after that statement succeeds, so a failed switch leaves the previous schema
     * recorded.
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
        // try-with-resources closes the statement on both success and failure.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(getSessionAdapter(sessionId).getChangeSchemaSQL(schemaName));
            sessionSchemaMap.put(sessionId, schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the session's connection, reopening it from the stored `DbCfg` when it is null or
     * closed. The new connection is written back into the session so later calls reuse it. Callers
     * treat a null return (unknown session, no driver, failed reopen) as SessionInvalid.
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
                DbCfg dbCfg = session.getDbCfg();
                // `connectWithDriver` throws when no driver accepts the URL, which the catch below
                // turns into a null return.
                conn = connectWithDriver(buildJdbcUrl(dbCfg), buildConnectionProperties(dbCfg));
                if (conn == null) {
                    return null;
                }
                // A reopened connection gets the same auto-commit mode as one made by `connect`.
                conn.setAutoCommit(true);
                session.setConnection(conn);
            }
            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to Trino", e);
            return null;
        }
    }

    /**
     * In single-catalog mode, lists schemas of the session catalog with the catalog bound as a
     * parameter, leaving out information_schema and sys. Multi-catalog sessions go through
     * `listSchemasAllCatalogs` instead.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Session session = sessionMap.get(sessionId);
        if (session != null && isMultiCatalog(session.getDbCfg())) {
            return listSchemasAllCatalogs(sessionId, conn);
        }
        // The first dbSid segment, e.g. dbSid "/hive/web" gives catalog "hive".
        String catalog = getCatalog(sessionId);
        String sql = """
                SELECT schema_name
                FROM information_schema.schemata
                WHERE catalog_name = ?
                  AND schema_name NOT IN ('information_schema', 'sys')
                ORDER BY schema_name
                """;
        try {
            // A row that fails to map is logged and still added, as a `DBSchema` with unset
            // fields, rather than failing the whole list.
            List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, List.of(catalog), rs -> {
                DBSchema schema = new DBSchema();
                try {
                    schema.setSchemaName(rs.getString("schema_name"));
                    schema.setSchemaId(rs.getString("schema_name"));
                } catch (SQLException ex) {
                    log.error("Failed to map Trino schema", ex);
                }
                return schema;
            });
            return ResultGenerator.genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get Trino schemas", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Runs SHOW CATALOGS, then queries each catalog's own `information_schema.schemata`. Each name
     * is prefixed with its catalog, e.g. catalog hive and schema web give "hive.web", used as both
     * name and id so `resolveSchemaParts` can split it back. A catalog whose query fails is logged
     * and skipped; only a failing SHOW CATALOGS fails the call.
     */
    private Result<List<DBSchema>> listSchemasAllCatalogs(String sessionId, Connection conn) {
        try {
            List<String> catalogs = DbUtil.queryForList(conn, "SHOW CATALOGS", rs -> {
                try {
                    return rs.getString(1);
                } catch (SQLException ex) {
                    log.error("Failed to read Trino catalog name", ex);
                    return null;
                }
            });
            List<DBSchema> schemaList = new ArrayList<>();
            for (String catalog : catalogs) {
                // Skips names that came back null from a failed read, as well as blank ones.
                if (StringUtils.isBlank(catalog)) {
                    continue;
                }
                // The catalog sits in the FROM clause, where it cannot be a bind parameter. It is
                // stripped of quotes here and then passed through the adapter's `regularize`
                // before being formatted into the SQL.
                String catalogName = normalizeIdentifier(catalog);
                String sql = """
                        SELECT schema_name
                        FROM %s.information_schema.schemata
                        WHERE schema_name NOT IN ('information_schema', 'sys')
                        ORDER BY schema_name
                        """.formatted(getSessionAdapter(sessionId).regularize(catalogName, true));
                try {
                    List<DBSchema> catalogSchemas = DbUtil.queryForList(conn, sql, rs -> {
                        DBSchema schema = new DBSchema();
                        try {
                            String schemaName = catalogName + "." + rs.getString("schema_name");
                            schema.setSchemaName(schemaName);
                            schema.setSchemaId(schemaName);
                        } catch (SQLException ex) {
                            log.error("Failed to map Trino schema in catalog " + catalogName, ex);
                        }
                        return schema;
                    });
                    schemaList.addAll(catalogSchemas);
                } catch (RuntimeException e) {
                    log.warn("Failed to list schemas of Trino catalog {}", catalogName, e);
                }
            }
            // The per-catalog ORDER BY only orders within one catalog; this sort orders the
            // combined list case-insensitively by the full "catalog.schema" name.
            schemaList.sort(Comparator.comparing(DBSchema::getSchemaName, String.CASE_INSENSITIVE_ORDER));
            return ResultGenerator.genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get Trino schemas across catalogs", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Lists objects from the tables relation of the resolved `information_schema` with the schema
     * bound as a parameter. A non-empty type list adds a `table_type IN` filter, and materialized
     * views are appended from system metadata. `objectTypes` must be non-null; an empty list means
     * no type filter at all.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        SchemaParts parts = resolveSchemaParts(sessionMap.get(sessionId), schemaName);
        try {
            StringBuilder sql = new StringBuilder("""
                    SELECT table_schema AS schema_name,
                           table_name AS object_name,
                           table_type
                    FROM %s
                    WHERE table_schema = ?
                    """.formatted(informationSchemaFrom(sessionId, parts, "tables")));
            List<Object> params = new ArrayList<>(List.of(parts.schema()));
            if (!objectTypes.isEmpty()) {
                // Request types are translated to `information_schema` table_type values, e.g.
                // TABLE becomes "BASE TABLE". `distinct` collapses spellings such as
                // MATERIALIZED_VIEW and "MATERIALIZED VIEW" into one value.
                List<String> mappedTypes = objectTypes.stream()
                        .map(this::normalizeObjectType)
                        .distinct()
                        .toList();
                if (!mappedTypes.isEmpty()) {
                    // One placeholder per distinct type, e.g. two types give "(?,?)". The values
                    // are appended to `params` after the schema value in the same order.
                    String placeholders = mappedTypes.stream()
                            .map(type -> "?")
                            .collect(Collectors.joining(",", "(", ")"));
                    sql.append(" AND table_type IN ").append(placeholders);
                    params.addAll(mappedTypes);
                }
            }
            sql.append(" ORDER BY object_name");
            List<DbObject> objectList = DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbObject dbObject = new DbObject();
                try {
                    // The schema name comes from the resolved parts, not from the row, so
                    // multi-catalog objects keep their "catalog.schema" form. The object id hashes
                    // that string with the object name.
                    dbObject.setSchemaName(parts.qualified());
                    dbObject.setObjectName(rs.getString("object_name"));
                    dbObject.setObjectType(mapObjectType(rs.getString("table_type")));
                    dbObject.setObjectId(Objects.hash(dbObject.getSchemaName(),
                            dbObject.getObjectName()));
                } catch (SQLException ex) {
                    log.error("Failed to map Trino object", ex);
                }
                return dbObject;
            });
            // `includesObjectType` is also true for an empty type list, so an unfiltered listing
            // includes materialized views as well.
            if (includesObjectType(objectTypes, ObjectType.MATERIALIZED_VIEW)) {
                appendMaterializedViews(conn, sessionMap.get(sessionId), parts, objectList);
            }
            return ResultGenerator.genOkResult(objectList);
        } catch (RuntimeException e) {
            log.error("Failed to get Trino object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Uses the adapter's exportable types as enum names; `getObjectList` maps them to table_type
     * values.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        List<String> objectTypes = ((TrinoAdapter) getSessionAdapter(sessionId)).exportableType()
                .stream()
                .map(Enum::name)
                .toList();
        return getObjectList(sessionId, schemaName, objectTypes);
    }

    /**
     * Returns only rows whose table_type is BASE TABLE, so views and materialized views never
     * appear here. Ids are built like those of `getObjectList`, so the same table gets the same id
     * from both methods.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        SchemaParts parts = resolveSchemaParts(sessionMap.get(sessionId), schemaName);
        String sql = """
                SELECT table_schema AS schema_name, table_name AS name
                FROM %s
                WHERE table_schema = ? AND table_type = 'BASE TABLE'
                ORDER BY name
                """.formatted(informationSchemaFrom(sessionId, parts, "tables"));
        try {
            List<DbTable> tables = DbUtil.queryForList(conn, sql, List.of(parts.schema()), rs -> {
                DbTable table = new DbTable();
                try {
                    table.setSchemaName(parts.qualified());
                    table.setName(rs.getString("name"));
                    table.setObjectId(Objects.hash(table.getSchemaName(),
                            table.getName()));
                } catch (SQLException ex) {
                    log.error("Failed to map Trino table", ex);
                }
                return table;
            });
            return ResultGenerator.genOkResult(tables);
        } catch (RuntimeException e) {
            log.error("Failed to get Trino tables", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Resolves the object's table_type. When no row is found, it falls back to the
     * materialized-view metadata and otherwise reports TableOrViewNotFound. Views and materialized
     * views become a `DbView` with columns and, when SHOW CREATE returns one, a definition. Every
     * other type becomes a `DbTable` with columns. The object name is stripped of quotes, e.g.
     * "\"Orders\"" is looked up as Orders, while the error message shows the name as passed in.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        SchemaParts parts = resolveSchemaParts(sessionMap.get(sessionId), schemaName);
        String normalizedObject = normalizeIdentifier(objectName);
        try {
            String tableType = DbUtil.queryForObject(conn, """
                    SELECT table_type
                    FROM %s
                    WHERE table_schema = ? AND table_name = ?
                    """.formatted(informationSchemaFrom(sessionId, parts, "tables")), List.of(parts.schema(),
                    normalizedObject), rs -> {
                try {
                    return rs.getString("table_type");
                } catch (SQLException ex) {
                    log.error("Failed to read Trino table type", ex);
                    return null;
                }
            });
            ObjectType objectType;
            // A blank or missing table_type means `information_schema` does not know the object,
            // and the materialized-view catalog is the only place left to look.
            if (StringUtils.isBlank(tableType)) {
                if (!isMaterializedView(conn, sessionMap.get(sessionId), parts, normalizedObject)) {
                    return ResultGenerator.genFailedResult(
                            ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName));
                }
                objectType = ObjectType.MATERIALIZED_VIEW;
            } else {
                objectType = mapObjectType(tableType);
            }
            // A materialized view can reach this branch either through the fallback above or
            // through a table_type that `mapObjectType` maps to MATERIALIZED_VIEW.
            if (objectType == ObjectType.MATERIALIZED_VIEW) {
                DbView view = new DbView();
                view.setSchemaName(parts.qualified());
                view.setName(normalizedObject);
                view.setObjectId(Objects.hash(parts.qualified(), normalizedObject));
                view.getColumns().addAll(getColumns(sessionId, conn, parts, normalizedObject));
                // A failed definition lookup returns null and the view is returned without a
                // definition rather than failing.
                String definition = loadViewDefinition(sessionId, conn, parts.qualified(), normalizedObject,
                        ObjectType.MATERIALIZED_VIEW);
                if (StringUtils.isNotBlank(definition)) {
                    view.setDefinition(definition);
                }
                return ResultGenerator.genOkResult(view);
            }
            List<DbColumn> columns = getColumns(sessionId, conn, parts, normalizedObject);
            if (objectType == ObjectType.VIEW) {
                DbView view = new DbView();
                view.setSchemaName(parts.qualified());
                view.setName(normalizedObject);
                view.setObjectId(Objects.hash(parts.qualified(), normalizedObject));
                view.getColumns().addAll(columns);
                String definition = loadViewDefinition(sessionId, conn, parts.qualified(), normalizedObject,
                        ObjectType.VIEW);
                if (StringUtils.isNotBlank(definition)) {
                    view.setDefinition(definition);
                }
                return ResultGenerator.genOkResult(view);
            }
            DbTable table = new DbTable();
            table.setSchemaName(parts.qualified());
            table.setName(normalizedObject);
            table.setObjectId(Objects.hash(parts.qualified(), normalizedObject));
            table.getColumns().addAll(columns);
            return ResultGenerator.genOkResult(table);
        } catch (RuntimeException e) {
            log.error("Failed to get Trino table/view", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Always reports IndexNotFound; this worker exposes no indexes.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
    }

    /**
     * Always reports ConstraintNotFound; this worker exposes no constraints.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
    }

    /**
     * Chooses the SHOW CREATE form by object type and reads the first column of the first row. The
     * name is qualified with its schema only when the option asks for it and a schema is given.
     * Types other than table, view and materialized view, as well as a blank result, are reported
     * as UnsupportedObjectType.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String objectName = dbObject.getObjectName();
        String qualifiedName = qualifyObject(sessionId, dbObject.getSchemaName(), objectName, option.isWithSchema());
        String sql = switch (dbObject.getObjectType()) {
            case TABLE -> "SHOW CREATE TABLE " + qualifiedName;
            case VIEW -> "SHOW CREATE VIEW " + qualifiedName;
            case MATERIALIZED_VIEW -> "SHOW CREATE MATERIALIZED VIEW " + qualifiedName;
            default -> null;
        };
        if (sql == null) {
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        try {
            String definition = DbUtil.queryForObject(conn, sql, rs -> {
                try {
                    return rs.getString(1);
                } catch (SQLException ex) {
                    log.error("Failed to read Trino DDL", ex);
                    return null;
                }
            });
            if (StringUtils.isBlank(definition)) {
                return ResultGenerator.genFailedResult(
                        ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
            }
            return ResultGenerator.genOkResult(definition);
        } catch (RuntimeException e) {
            log.error("Failed to load Trino DDL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Prepares the normalized SQL, binds the input parameters, registers the statement under the
     * execution id and executes it. For a result set, it builds the column list, optionally adds a
     * row id column and reads the first page of at most 50 rows. For other statements it returns
     * only the update count.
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
        String sql = normalizeSql(sqlWrapper.getSql());
        // The normalized text is written back so the caller and the history entry see the SQL that
        // actually ran.
        sqlWrapper.setSql(sql);
        String executionId = sqlWrapper.getExecutionId();
        // `stmt` and `resultSetRetained` drive the finally block. `stmt` is set to null once the
        // statement is closed or handed to the session with its cursor, so finally closes it only
        // while this method still owns it.
        PreparedStatement stmt = null;
        boolean resultSetRetained = false;
        try {
            stmt = conn.prepareStatement(sql);
            // Timing starts after preparing, so the duration covers binding, execution and reading
            // the first page.
            long t1 = System.currentTimeMillis();
            // A null parameter list is treated as no parameters.
            List<Object> params = sqlWrapper.getInParams() == null ? List.of() : sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, params.get(i));
            }
            registerStatement(executionId, stmt);
            boolean isResultSet = stmt.execute();
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            Table defaultTable = sqlWrapper.getDefaultTable();
            // `getUpdateCount` returns -1 when the result is a result set, so the value is clamped
            // to 0.
            dbData.setUpdateCount(Math.max(stmt.getUpdateCount(), 0));
            // Nothing is ever left uncommitted because the connection stays in auto-commit mode.
            dbData.setUncommitted(false);
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                // Registered so a cancel request can reach the cursor while rows are being read.
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                populateColumns(dbData, metaData);
                // Add RowId column
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    // Only simple selects with a known table get a row id column. The schema comes
                    // from the table qualifier, else from the last schema set for the session,
                    // else from the adapter default. The column is added only when
                    // `hasAllRefColumns` finds the columns it refers to in the result. A lookup
                    // failure just leaves the column out and is logged at debug level.
                    String tableName = normalizeIdentifier(defaultTable.getName());
                    String schemaName = defaultTable.getSchemaName() != null
                            ? normalizeIdentifier(defaultTable.getSchemaName())
                            : sessionSchemaMap.getOrDefault(sessionId, ((TrinoAdapter) getSessionAdapter(sessionId)).getDefaultSchema());
                    try {
                        SchemaParts parts = resolveSchemaParts(session, schemaName);
                        DbData.Column rowIdColumn = getVirtualRowId(conn, parts.catalog(), parts.schema(),
                                tableName);
                        if (hasAllRefColumns(dbData, rowIdColumn)) {
                            dbData.addColumn(rowIdColumn);
                        }
                    } catch (SQLException e) {
                        log.debug("RowId column unavailable for Trino table {}.{}", schemaName, tableName, e);
                    }
                }
                // Each column goes through `processData`. The page ends at 50 rows, or right after
                // a row is added once the execution is cancelled, so a paused page always holds at
                // least one row.
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row,
                                (typeName, index) -> processSelfData(index, rs, row));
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
                // Exhausted cursor: it is closed together with its statement, and no rsId is
                // returned. Otherwise the result set is parked in the session under a fresh rsId
                // for loadMoreData, and the statement must stay open. The driver has no
                // isAfterLast: a page that no cancel stopped and that is not full is the last.
                if (!dbData.isPause() && dbData.getRows().size() < 50) {
                    dbData.setRsId(null);
                    closeTrackedResultSet(rs, executionId);
                } else {
                    // Example: a 120-row query keeps its cursor here after 50 rows; `loadMoreData`
                    // then returns 50 rows and keeps it, then 20 rows and closes it. With exactly
                    // 50 rows, the first page is full, so the cursor is kept and the next call
                    // returns 0 rows and closes it.
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                    resultSetRetained = true;
                    // The statement now belongs to the parked cursor; clearing it stops the
                    // finally block from closing it underneath `loadMoreData`.
                    stmt = null;
                }
            } else {
                // Statements without a result set are closed right away.
                safeCloseStatement(stmt, executionId);
                stmt = null;
            }
            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            // History is written only for successful executions and only when the wrapper asks to
            // remember the SQL.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Trino execution failed", e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            log.error("Failed to process Trino data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            if (stmt != null) {
                safeCloseStatement(stmt, executionId);
            }
            if (!resultSetRetained) {
                unregisterResultSet(executionId);
            }
        }
    }

    /**
     * Binds every parameter row and adds it to the batch, then runs the batch once. The total is
     * the sum of the update counts, with SUCCESS_NO_INFO counted as 1 and negatives clamped to 0,
     * e.g. counts {3, SUCCESS_NO_INFO, 0} give 4. Any EXECUTE_FAILED entry fails the whole call.
     * The statement is closed by try-with-resources and unregistered on both paths.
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
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            // `params` must be non-null; an empty list executes an empty batch.
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                }
                pstmt.addBatch();
            }
            int[] updateCounts = pstmt.executeBatch();
            int updateCount = 0;
            for (int count : updateCounts) {
                if (count == Statement.EXECUTE_FAILED) {
                    throw new SQLException("Trino batch execution reported a failed item");
                }
                updateCount += count == Statement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
            }
            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount);
            dbData.setUncommitted(false);
            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Trino batch execution failed", e);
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
     * Fetches the parked cursor by rsId and reads the next page under the same rules as `execute`:
     * at most 50 rows, stopping early when cancelled. The rsId is returned again only when the
     * page is full or paused.
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }
        String executionId = session.getExecutionId(rsId);
        // The execution id comes from the session's record of the cursor; registering it again
        // lets a cancel request reach this page's reads.
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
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
            // On exhaustion (a page that no cancel stopped and that is not full) or error, the
            // session entry is removed and the cursor and its statement are closed, so the rsId
            // cannot be reused.
            if (!dbData.isPause() && dbData.getRows().size() < 50) {
                dbData.setRsId(null);
                session.removeResultSet(rsId);
                closeTrackedResultSet(rs, executionId);
            } else {
                dbData.setRsId(rsId);
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more Trino data", e);
            session.removeResultSet(rsId);
            closeTrackedResultSet(rs, executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process Trino rows", e);
            session.removeResultSet(rsId);
            closeTrackedResultSet(rs, executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Returns the stream the session holds for the blob id after calling `reset`, which makes
     * repeated calls read from the stream's mark rather than from where the last reader stopped. A
     * reset failure is reported as GetInputStreamFailed.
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
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(inputStream);
    }

    @Override
    protected void processData(ResultSetMetaData metaData, int i, ResultSet rs, Session session, DbData.Row row,
                               BiConsumer<String, Integer> consumer) throws SQLException, IOException {
        // ARRAY, JAVA_OBJECT, STRUCT and OTHER columns skip the base class handling and are read
        // raw by `processSelfData`. Every other type goes to the base class, whose callback also
        // ends in `processSelfData`.
        int columnType = metaData.getColumnType(i);
        if (columnType == Types.ARRAY
                || columnType == Types.JAVA_OBJECT
                || columnType == Types.STRUCT
                || columnType == Types.OTHER) {
            processSelfData(i, rs, row);
            return;
        }
        super.processData(metaData, i, rs, session, row, consumer);
    }

    /**
     * While auto-commit is on, which `connect` and `getConnection` always set, no driver call is
     * made and the result is ok. A driver that rejects commit as unsupported is logged and still
     * reported as ok.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            // Sessions run in auto-commit mode, where every statement is already committed.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLFeatureNotSupportedException e) {
            log.warn("Commit not supported by Trino", e);
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CommitFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Same rules as `commit`: nothing is sent while auto-commit is on, and an unsupported-feature
     * error is only logged.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            // Sessions run in auto-commit mode, where every statement is already committed.
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLFeatureNotSupportedException e) {
            log.warn("Rollback not supported by Trino", e);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Searchable listings filter by the inherited `cacheTypes`, other listings by `rootTypes`;
     * both are filtered through `getObjectList`.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        List<String> allTypeNames = searchable ? cacheTypes : rootTypes;
        return getObjectList(sessionId, schemaName, allTypeNames);
    }

    /**
     * Reads the columns of the given name directly from `information_schema` without first
     * checking the object's type.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        SchemaParts parts = resolveSchemaParts(sessionMap.get(sessionId), schemaName);
        try {
            return ResultGenerator.genOkResult(getColumns(sessionId, conn, parts,
                    normalizeIdentifier(tableName)));
        } catch (RuntimeException e) {
            log.error("Failed to get fast Trino columns", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The execution id is read before the entry is removed from the session. An unknown rsId
        // is reported as success, so closing twice is harmless.
        String executionId = session.getExecutionId(rsId);
        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }
        closeTrackedResultSet(rs, executionId);
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ExplainData explainData = new ExplainData();
        // The normalized SQL is prefixed with EXPLAIN (FORMAT TEXT); every returned row is one
        // line of the plan, and the rows are joined with newlines.
        String sql = "EXPLAIN (FORMAT TEXT) " + normalizeSql(sqlWrapper.getSql());
        try {
            List<String> texts = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    return resultSet.getString(1);
                } catch (SQLException ex) {
                    log.error("Failed to get Trino explain plan", ex);
                    return null;
                }
            });
            explainData.setPlainText(String.join("\n", texts));
            return ResultGenerator.genOkResult(explainData);
        } catch (RuntimeException e) {
            log.error("Failed to explain Trino SQL", e);
            // `DbUtil` failures arrive as runtime exceptions without SQL details, so SQLState and
            // error code stay null.
            explainData.setSqlState(null);
            explainData.setErrorCode(null);
            return ResultGenerator.genFailedResult(e.getMessage(), explainData);
        }
    }

    /**
     * Copies non-blank user and password, then flattens every option group into string properties.
     */
    private Properties buildConnectionProperties(DbCfg dbCfg) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbPwd())) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        if (dbCfg.getDbOpt() != null) {
            // The SSL flag is the first SSL key met across the groups, parsed with
            // `Boolean.parseBoolean`, so "TRUE" in any case enables it and any other value
            // disables it. Without such a key the flag is false.
            boolean sslEnabled = dbCfg.getDbOpt().values().stream()
                    .flatMap(optionGroup -> optionGroup.entrySet().stream())
                    .filter(entry -> SSL_OPTION.equalsIgnoreCase(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .findFirst()
                    .map(Boolean::parseBoolean)
                    .orElse(false);
            // Blank and null values are skipped, and SSL-dependent keys are dropped unless SSL is
            // on. Example: {SSL: "false", SSLVerification: "FULL"} forwards SSL=false and drops
            // SSLVerification. The same key in a later group overwrites an earlier one.
            dbCfg.getDbOpt().values().forEach(optionGroup -> optionGroup.forEach((key, value) -> {
                if (value != null && !value.toString().isBlank()
                        && (sslEnabled || !SSL_DEPENDENT_OPTIONS.contains(key))) {
                    props.setProperty(key, value.toString());
                }
            }));
        }
        return props;
    }

    private String buildJdbcUrl(DbCfg dbCfg) {
        String host = StringUtils.isNotBlank(dbCfg.getDbHost()) ? dbCfg.getDbHost() : "localhost";
        int port = dbCfg.getDbPort() == null || dbCfg.getDbPort() == 0 ? 8080 : dbCfg.getDbPort();
        String catalog = stripLeadingSlash(dbCfg.getDbSid());
        // A bare IPv6 host is wrapped in brackets so its colons are not read as the port
        // separator; an already bracketed host is left as it is.
        if (host.indexOf(':') >= 0 && !(host.startsWith("[") && host.endsWith("]"))) {
            host = "[" + host + "]";
        }
        return catalog.isBlank()
                ? "jdbc:trino://" + host + ":" + port
                : "jdbc:trino://" + host + ":" + port + "/" + catalog;
    }

    /**
     * Tries the drivers visible in this class's module layer first, when it has one, and then
     * those of its class loader. An SQLException from the layer's drivers propagates without the
     * class loader being tried. When no driver returns a connection, the call fails with "No
     * suitable Trino driver".
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        Module module = getClass().getModule();
        ModuleLayer layer = module.getLayer();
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
        throw new SQLException("No suitable Trino driver found for " + url);
    }

    private Connection tryDriversFromLoader(ServiceLoader<Driver> serviceLoader, String url, Properties props)
            throws SQLException {
        SQLException lastException = null;
        // Under the JDBC contract, a driver that does not accept the URL returns null, so
        // iteration moves on to the next driver.
        for (Driver driver : serviceLoader) {
            try {
                Connection conn = driver.connect(url, props);
                if (conn != null) {
                    return conn;
                }
            } catch (SQLException e) {
                // A failing driver does not stop the search; only the last failure is kept and
                // rethrown if no driver connects.
                lastException = e;
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return null;
    }

    /**
     * Falls back to the system catalog for an unknown session id.
     */
    private String getCatalog(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return CATALOG_SYSTEM;
        }
        return getCatalogFromDbSid(session.getDbCfg().getDbSid());
    }

    /**
     * Returns the first path segment of the dbSid. Examples: null or "" gives system, "/hive"
     * gives hive, "hive/web" gives hive, and "//web" becomes "/web" after stripping, whose empty
     * first segment gives system.
     */
    public static String getCatalogFromDbSid(String dbSid) {
        String catalog = stripLeadingSlash(dbSid);
        if (catalog.isBlank()) {
            return CATALOG_SYSTEM;
        }
        int slashIndex = catalog.indexOf('/');
        if (slashIndex < 0) {
            return catalog;
        }
        String firstSegment = catalog.substring(0, slashIndex).trim();
        return firstSegment.isBlank() ? CATALOG_SYSTEM : firstSegment;
    }

    /**
     * Returns the second path segment, trimmed. Examples: "hive/web/x" gives web, "hive" gives "",
     * and "hive/" gives "".
     */
    public static String getSchemaFromDbSid(String dbSid) {
        String path = stripLeadingSlash(dbSid);
        int slashIndex = path.indexOf('/');
        if (slashIndex < 0) {
            return "";
        }
        String schema = path.substring(slashIndex + 1).trim();
        int nextSlash = schema.indexOf('/');
        if (nextSlash >= 0) {
            schema = schema.substring(0, nextSlash).trim();
        }
        return schema;
    }

    /**
     * Trims the value and removes at most one leading slash; a blank or null dbSid gives an empty
     * string.
     */
    private static String stripLeadingSlash(String dbSid) {
        if (StringUtils.isBlank(dbSid)) {
            return "";
        }
        String catalog = dbSid.trim();
        if (catalog.startsWith("/")) {
            catalog = catalog.substring(1);
        }
        return catalog.trim();
    }

    /**
     * A null catalog means the connection's own catalog applies. `qualified` yields
     * "catalog.schema" in multi-catalog mode and the bare schema otherwise, and that string is
     * what listed objects carry as their schema name.
     */
    private record SchemaParts(String catalog, String schema) {
        private boolean hasCatalog() {
            return catalog != null;
        }

        private String qualified() {
            return catalog == null ? schema : catalog + "." + schema;
        }
    }

    /**
     * A blank dbSid leaves the JDBC URL without a catalog, so every schema must be named together
     * with its catalog.
     */
    private boolean isMultiCatalog(DbCfg dbCfg) {
        return StringUtils.isBlank(stripLeadingSlash(dbCfg.getDbSid()));
    }

    /**
     * In multi-catalog mode the name is split with the adapter's `splitQualifiedParts`, and two or
     * more parts take the first two, stripped of quotes, e.g. "hive.web" gives (hive, web). Fewer
     * parts give no catalog. In single-catalog mode the whole name, even a dotted one, is the
     * schema.
     */
    private SchemaParts resolveSchemaParts(Session session, String schemaName) {
        if (session != null && isMultiCatalog(session.getDbCfg())) {
            String name = schemaName == null ? "" : schemaName.trim();
            List<String> parts = TrinoAdapter.splitQualifiedParts(name);
            if (parts.size() >= 2) {
                return new SchemaParts(normalizeIdentifier(parts.get(0)),
                        normalizeIdentifier(parts.get(1)));
            }
            return new SchemaParts(null, normalizeIdentifier(name));
        }
        return new SchemaParts(null, normalizeIdentifier(schemaName));
    }

    /**
     * Without a catalog the relation is resolved against the connection's catalog, e.g.
     * "information_schema.tables". With one it is prefixed by the adapter-regularized catalog.
     */
    private String informationSchemaFrom(String sessionId, SchemaParts parts, String relation) {
        if (!parts.hasCatalog()) {
            return "information_schema." + relation;
        }
        return getSessionAdapter(sessionId).regularize(parts.catalog(), true)
                + ".information_schema." + relation;
    }

    /**
     * Removes one surrounding pair of double quotes or backticks and leaves the case unchanged,
     * e.g. "\"Web\"" gives Web.
     */
    private String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        String normalized = identifier.trim();
        // The length check keeps a lone quote character, which starts and ends with itself, from
        // being stripped to an empty string.
        if (((normalized.startsWith("\"") && normalized.endsWith("\""))
                || (normalized.startsWith("`") && normalized.endsWith("`")))
                && normalized.length() > 1) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Reads the columns in ordinal order and uses the ordinal position as the column's object id.
     * The SQL type code comes from the adapter for the `data_type` name, and nullability is true
     * only for "YES" in any case. A row that fails to map is logged and returned partly filled.
     */
    private List<DbColumn> getColumns(String sessionId, Connection conn, SchemaParts parts, String tableName) {
        String sql = """
                SELECT column_name, data_type, ordinal_position, column_default, is_nullable, comment
                FROM %s
                WHERE table_schema = ? AND table_name = ?
                ORDER BY ordinal_position
                """.formatted(informationSchemaFrom(sessionId, parts, "columns"));
        return DbUtil.queryForList(conn, sql, List.of(parts.schema(), tableName), rs -> {
            DbColumn column = new DbColumn();
            try {
                String typeName = rs.getString("data_type");
                column.setSchemaName(parts.qualified());
                column.setTableName(tableName);
                column.setName(rs.getString("column_name"));
                column.setObjectId(rs.getInt("ordinal_position"));
                column.setTypeName(typeName);
                column.setType(getSessionAdapter(sessionId).getSqlType(typeName));
                column.setNullable("YES".equalsIgnoreCase(rs.getString("is_nullable")));
                column.setValue(rs.getString("column_default"));
                column.setComment(rs.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to map Trino column", e);
            }
            return column;
        });
    }

    /**
     * Always qualifies the view with its schema, unlike `loadDDL`, whose option may leave it out.
     * Any failure is logged and yields null, so callers simply omit the definition.
     */
    private String loadViewDefinition(String sessionId, Connection conn, String schemaName, String viewName,
                                      ObjectType objectType) {
        String command = objectType == ObjectType.MATERIALIZED_VIEW
                ? "SHOW CREATE MATERIALIZED VIEW "
                : "SHOW CREATE VIEW ";
        String sql = command + qualifyObject(sessionId, schemaName, viewName, true);
        try {
            return DbUtil.queryForObject(conn, sql, rs -> {
                try {
                    return rs.getString(1);
                } catch (SQLException ex) {
                    log.error("Failed to read Trino view definition", ex);
                    return null;
                }
            });
        } catch (RuntimeException e) {
            log.error("Failed to load Trino view definition for {}.{}", schemaName, viewName, e);
            return null;
        }
    }

    private String getConfiguredSchema(DbCfg dbCfg) {
        if (StringUtils.isNotBlank(dbCfg.getLastSchema())) {
            return dbCfg.getLastSchema();
        }
        return getSchemaFromDbSid(dbCfg.getDbSid());
    }

    /**
     * Only drops the execution-id registrations of the session's parked cursors, once per distinct
     * id; both callers call `clearResult` on the session right after.
     */
    private void unregisterSessionResources(Session session) {
        session.getRsIdToExecutionIdMap().values().stream()
                .filter(Objects::nonNull)
                .distinct()
                .forEach(this::unregisterResultSet);
    }

    /**
     * Matches after trimming and upper-casing, e.g. " view " gives VIEW. Null, "BASE TABLE" and
     * any unknown type all map to TABLE.
     */
    private ObjectType mapObjectType(String tableType) {
        if (tableType == null) {
            return ObjectType.TABLE;
        }
        ObjectType type = switch (tableType.trim().toUpperCase(Locale.ROOT)) {
            case "VIEW" -> ObjectType.VIEW;
            case "MATERIALIZED VIEW", "MATERIALIZED_VIEW" -> ObjectType.MATERIALIZED_VIEW;
            default -> ObjectType.TABLE;
        };
        return type;
    }

    /**
     * A null or empty list counts as every type. Both sides are upper-cased with underscores
     * turned into spaces, so "materialized_view" matches MATERIALIZED_VIEW.
     */
    private boolean includesObjectType(List<String> objectTypes, ObjectType objectType) {
        if (objectTypes == null || objectTypes.isEmpty()) {
            return true;
        }
        String expected = objectType.name().replace('_', ' ');
        return objectTypes.stream()
                .filter(Objects::nonNull)
                .map(type -> type.trim().toUpperCase(Locale.ROOT).replace('_', ' '))
                .anyMatch(expected::equals);
    }

    /**
     * Queries the materialized-view metadata for the resolved catalog and schema. Entries are
     * added only when no object of the same name is already in the list, whatever that object's
     * type, so a view also reported by `information_schema` appears once. The list passed in is
     * modified in place.
     */
    private void appendMaterializedViews(Connection conn, Session session, SchemaParts parts,
                                         List<DbObject> objectList) {
        String catalog = resolveCatalog(session, parts);
        String sql = """
                SELECT name
                FROM system.metadata.materialized_views
                WHERE catalog_name = ? AND schema_name = ?
                ORDER BY name
                """;
        List<DbObject> materializedViews = DbUtil.queryForList(conn, sql,
                List.of(catalog, parts.schema()), rs -> {
                    DbObject dbObject = new DbObject();
                    try {
                        dbObject.setSchemaName(parts.qualified());
                        dbObject.setObjectName(rs.getString("name"));
                        dbObject.setObjectType(ObjectType.MATERIALIZED_VIEW);
                        dbObject.setObjectId(Objects.hash(dbObject.getSchemaName(), dbObject.getObjectName()));
                    } catch (SQLException e) {
                        log.error("Failed to map Trino materialized view", e);
                    }
                    return dbObject;
                });
        Set<String> existingNames = objectList.stream()
                .map(DbObject::getObjectName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        materializedViews.stream()
                .filter(view -> !existingNames.contains(view.getObjectName()))
                .forEach(objectList::add);
    }

    /**
     * True only when the metadata holds a non-blank name for this catalog, schema and object.
     */
    private boolean isMaterializedView(Connection conn, Session session, SchemaParts parts, String objectName) {
        String sql = """
                SELECT name
                FROM system.metadata.materialized_views
                WHERE catalog_name = ? AND schema_name = ? AND name = ?
                """;
        String name = DbUtil.queryForObject(conn, sql,
                List.of(resolveCatalog(session, parts), parts.schema(), objectName),
                rs -> {
                    try {
                        return rs.getString("name");
                    } catch (SQLException e) {
                        log.error("Failed to read Trino materialized view", e);
                        return null;
                    }
                });
        return StringUtils.isNotBlank(name);
    }

    /**
     * The system metadata table needs an explicit catalog_name. This uses the parsed catalog, else
     * the session's dbSid catalog, else system.
     */
    private String resolveCatalog(Session session, SchemaParts parts) {
        if (parts.hasCatalog()) {
            return parts.catalog();
        }
        return session == null ? CATALOG_SYSTEM : getCatalogFromDbSid(session.getDbCfg().getDbSid());
    }

    /**
     * Regularizes the schema and the object separately through the adapter and joins them with a
     * dot. When `withSchema` is false or the schema is blank, only the object is returned.
     */
    private String qualifyObject(String sessionId, String schemaName, String objectName, boolean withSchema) {
        TrinoAdapter trinoAdapter = (TrinoAdapter) getSessionAdapter(sessionId);
        String regularizedObject = trinoAdapter.regularize(objectName, true);
        if (withSchema && !StringUtils.isBlank(schemaName)) {
            return trinoAdapter.regularize(schemaName, true) + '.' + regularizedObject;
        }
        return regularizedObject;
    }

    /**
     * Maps request type names to `information_schema` table_type values. Unknown names pass
     * through upper-cased, e.g. "system table" gives "SYSTEM TABLE".
     */
    private String normalizeObjectType(String objectType) {
        if (objectType == null) {
            return null;
        }
        String normalized = objectType.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "TABLE" -> "BASE TABLE";
            case "VIEW" -> "VIEW";
            case "MATERIALIZED VIEW", "MATERIALIZED_VIEW" -> "MATERIALIZED VIEW";
            default -> normalized;
        };
    }

    /**
     * Values that are not `Serializable` are replaced by their `toString`. A read failure adds
     * null, so the row keeps one entry per column.
     */
    private void processSelfData(Integer index, ResultSet rs, DbData.Row row) {
        try {
            Object value = rs.getObject(index);
            if (value != null && !(value instanceof Serializable)) {
                value = value.toString();
            }
            row.add(value);
        } catch (SQLException e) {
            log.error("Failed to read Trino value", e);
            row.add(null);
        }
    }

    /**
     * Builds one column descriptor per result column. The index is zero-based while JDBC positions
     * start at 1, and the length is taken from the reported precision.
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
     * Trims the text and strips every trailing semicolon, e.g. "select 1 ;; " gives "select 1".
     * Null becomes an empty string.
     */
    private String normalizeSql(String sql) {
        String normalized = sql == null ? "" : sql.trim();
        while (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * The statement is looked up before closing, because JDBC methods on a closed result set
     * throw. The result set is unregistered even if closing it fails. Its statement is then closed
     * as well, and when the statement cannot be resolved its registration is still dropped.
     */
    private void closeTrackedResultSet(ResultSet rs, String executionId) {
        Statement statement = null;
        try {
            statement = rs.getStatement();
        } catch (SQLException e) {
            log.debug("Failed to resolve Trino statement from result set", e);
        }
        try {
            rs.close();
        } catch (SQLException e) {
            log.error("Failed to close Trino result set", e);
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
     * Close failures are only logged; the finally block drops the registration either way.
     */
    private void safeCloseStatement(Statement statement, String executionId) {
        try {
            statement.close();
        } catch (SQLException e) {
            log.error("Failed to close Trino statement", e);
        } finally {
            unregisterStatement(executionId);
        }
    }
}
