/*
 * Connects the host application to Databricks over JDBC, browses catalog metadata, runs SQL with
 * paged results and produces DDL text. connect builds a URL and properties from DbCfg, finds a
 * driver through ServiceLoader and stores the connection in a Session under a random id. Every
 * later call looks that id up in sessionMap and gets a live connection from getConnection, which
 * reopens it from the saved DbCfg when it is closed. Metadata calls first resolve the current
 * catalog, then query INFORMATION_SCHEMA views filtered by catalog and schema, and map the rows
 * into DBSchema, DbObject, DbTable, DbView, DbColumn and Constraint objects. execute returns at
 * most 50 rows and parks an unfinished ResultSet in the session under an rsId, which loadMoreData
 * continues and closeResultSet releases.
 */
package com.evdero.plugin.databricks.web;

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
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Inherits sessionMap, adapter, memo, cacheTypes and the helpers it calls (registerStatement,
 * registerResultSet, isCancelled, processInParam, processData, getVirtualRowId) from
 * AbstractWorker. Connections run with auto-commit off. execute and executeBatch commit only when
 * the wrapper asks for auto-commit and the statement either changed rows or is not DML.
 */
@Slf4j
public class DatabricksWorker extends AbstractWorker {

    /**
     * Used by buildJdbcUrl when DbCfg gives no port or gives port 0.
     */
    private static final int DEFAULT_PORT = 443;
    /**
     * Holds the adapter's root type names with underscores replaced by spaces, so a constant A_B
     * becomes "A B". Field initializers run after super() returns, so adapter is already set when
     * this list is built, once per worker. getObjectsFast passes this list to getObjectList when
     * the request is not searchable.
     */
    private final List<String> rootTypes = Stream.of(adapter.getRootTypes()).map(Enum::name)
            .map(name -> name.replace("_", " ")).toList();

    /**
     * Creates one DatabricksAdapter per worker. Its default-schema state, changed by
     * setDefaultSchema, is therefore shared by every session this worker holds.
     */
    public DatabricksWorker(Memo memo) {
        super(memo, new DatabricksAdapter());
    }

    /**
     * Opens a connection, turns auto-commit off and registers a Session under a fresh random id,
     * which the caller passes to every later call. With auto-commit off, changes stay pending
     * until execute, executeBatch or commit commits them, or until rollback drops them. A
     * SQLException from connectWithDriver, including its "No suitable Databricks driver" case, is
     * logged and returned as a failed Result carrying the driver's message.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = buildConnectionProperties(dbCfg);
        String jdbcUrl = buildJdbcUrl(dbCfg);

        try {
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(tr("ConnectFailed"));
            }

            conn.setAutoCommit(false);
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to Databricks", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Uses the session's stored connection directly instead of getConnection, so a closed
     * connection is not reopened here. createStatement then fails and the error comes back as
     * SetDefaultSchemaFailed.
     */
    @Override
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
            // The statement runs first and the adapter's default schema is changed only after it
            // succeeds. A rejected schema name therefore leaves the adapter state as it was.
            stmt.execute(adapter.getChangeSchemaSQL(schemaName));
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the session's connection, or reopens it from the session's DbCfg when it is null or
     * closed. A reopened connection gets auto-commit off, as in connect, and replaces the old one
     * in the session. Returns null for an unknown session, for a failed reconnect and for a
     * SQLException; callers turn null into SessionInvalid. resolveCatalogName writes the current
     * catalog back into dbSid, so a reconnect opens in that catalog through the ConnCatalog
     * property.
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
                conn = connectWithDriver(buildJdbcUrl(dbCfg), buildConnectionProperties(dbCfg));
                if (conn == null) {
                    return null;
                }
                conn.setAutoCommit(false);
                session.setConnection(conn);
            }
            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to Databricks", e);
            return null;
        }
    }

    /**
     * Lists the schemas of the resolved catalog from SCHEMATA, sorted by name. The schema name
     * also serves as the schema id. A row whose columns cannot be read is still added, with its
     * fields unset.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        // resolveCatalogName runs before the try block. An IllegalStateException from it therefore
        // propagates to the caller instead of becoming a failed Result; the same order holds in
        // the other metadata methods.
        String catalogName = resolveCatalogName(session, conn);
        String sql = """
                SELECT SCHEMA_NAME
                FROM %s
                WHERE CATALOG_NAME = ?
                ORDER BY SCHEMA_NAME
                """.formatted(informationSchemaTable(catalogName, "SCHEMATA"));

        try {
            List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, List.of(catalogName), rs -> {
                DBSchema schema = new DBSchema();
                try {
                    schema.setSchemaName(rs.getString("SCHEMA_NAME"));
                    schema.setSchemaId(rs.getString("SCHEMA_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to map schema row", e);
                }
                return schema;
            });
            return ResultGenerator.genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get Databricks schemas", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Runs one query per requested kind, in the fixed order tables, views, functions, constraints,
     * and concatenates the results. A null or empty objectTypes selects all four kinds (see
     * hasType). Names are matched exactly, so "table" selects nothing. If any query fails, the
     * rows gathered so far are discarded and a failed Result is returned.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String catalogName = resolveCatalogName(session, conn);
        List<DbObject> objectList = new ArrayList<>();
        try {
            if (hasType(objectTypes, "TABLE")) {
                objectList.addAll(queryTableObjects(conn, catalogName, schemaName));
            }
            if (hasType(objectTypes, "VIEW")) {
                objectList.addAll(queryViewObjects(conn, catalogName, schemaName));
            }
            if (hasType(objectTypes, "FUNCTION")) {
                objectList.addAll(queryRoutineObjects(conn, catalogName, schemaName));
            }
            if (hasType(objectTypes, "CONSTRAINT")) {
                objectList.addAll(queryConstraintObjects(conn, catalogName, schemaName));
            }
            return ResultGenerator.genOkResult(objectList);
        } catch (RuntimeException e) {
            log.error("Failed to get Databricks object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        // The cast reaches exportableType, which the adapter's declared type does not expose. Each
        // type is passed to getObjectList by its enum name, so it must spell one of TABLE, VIEW,
        // FUNCTION or CONSTRAINT to select anything.
        List<String> objectTypes = ((DatabricksAdapter) adapter).exportableType().stream().map(Enum::name).toList();
        return getObjectList(sessionId, schemaName, objectTypes);
    }

    /**
     * Returns only base tables. Rows whose TABLE_TYPE contains VIEW in any letter case are left
     * out, while a null TABLE_TYPE is kept. A blank schemaName lists every schema in the catalog.
     * The row count is always 0, and objectId is Objects.hash(schema, name), the same id that
     * queryTableObjects and getTableAndView compute for that table.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String catalogName = resolveCatalogName(session, conn);
        // String.formatted turns the doubled %% into a single %, giving the LIKE pattern '%VIEW%'.
        // A single % would be read as a format specifier and make formatted throw.
        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM %s
                WHERE TABLE_CATALOG = ? AND (TABLE_TYPE IS NULL OR UPPER(TABLE_TYPE) NOT LIKE '%%VIEW%%')
                """.formatted(informationSchemaTable(catalogName, "TABLES")));
        List<Object> params = new ArrayList<>(List.of(catalogName));

        // The schema is bound as a parameter after normalizeIdentifier. For example `sales` and
        // "sales" both match the schema named sales.
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABLE_SCHEMA, TABLE_NAME");

        try {
            List<DbTable> tables = DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbTable table = new DbTable();
                try {
                    table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                    table.setName(rs.getString("TABLE_NAME"));
                    table.setObjectId(Objects.hash(table.getSchemaName(), table.getName()));
                    table.setComment(rs.getString("COMMENT"));
                    table.setRowCount(0L);
                } catch (SQLException e) {
                    log.error("Failed to map Databricks table row", e);
                }
                return table;
            });
            return ResultGenerator.genOkResult(tables);
        } catch (RuntimeException e) {
            log.error("Failed to get Databricks tables", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Reads the object's row from TABLES and loads its columns. A TABLE_TYPE containing VIEW
     * yields a DbView with its definition from VIEWS. Any other type yields a DbTable with its
     * constraints. Schema and object names lose one pair of enclosing backticks or double quotes
     * first, and the normalized forms are what end up in the result.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String catalogName = resolveCatalogName(session, conn);
        String normalizedSchema = normalizeIdentifier(schemaName);
        String normalizedObject = normalizeIdentifier(objectName);
        String sql = """
                SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, COMMENT
                FROM %s
                WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?
                LIMIT 1
                """.formatted(informationSchemaTable(catalogName, "TABLES"));

        try {
            Map<String, Object> tableRow = DbUtil.queryForObject(conn, sql, List.of(catalogName, normalizedSchema, normalizedObject), rs -> {
                Map<String, Object> row = new LinkedHashMap<>();
                try {
                    row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                    row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                    row.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
                    row.put("COMMENT", rs.getString("COMMENT"));
                } catch (SQLException e) {
                    log.error("Failed to read Databricks table/view row", e);
                }
                return row;
            });
            // A null from queryForObject means no row matched. The message uses the caller's raw
            // objectName, with any quotes still on it.
            if (tableRow == null) {
                return ResultGenerator.genFailedResult(tr("TableOrViewNotFound").formatted(objectName));
            }

            List<DbColumn> columns = getColumns(catalogName, normalizedSchema, normalizedObject, conn);
            // A null TABLE_TYPE becomes "" and is treated as a table. For example "MANAGED" gives
            // a DbTable, while a value such as "MATERIALIZED_VIEW" contains VIEW and gives a
            // DbView.
            String type = Objects.toString(tableRow.get("TABLE_TYPE"), "");
            if (!isViewTableType(type)) {
                DbTable table = new DbTable();
                table.setSchemaName(normalizedSchema);
                table.setName(normalizedObject);
                table.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
                table.setComment((String) tableRow.get("COMMENT"));
                table.setRowCount(0L);
                table.getColumns().addAll(columns);
                // Only tables get constraints. getConstraints issues further queries for each
                // constraint found, so this branch costs more round trips than the view branch.
                table.getConstraints().addAll(getConstraints(catalogName, normalizedSchema, normalizedObject, conn));
                return ResultGenerator.genOkResult(table);
            }

            DbView view = new DbView();
            view.setSchemaName(normalizedSchema);
            view.setName(normalizedObject);
            view.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
            view.setComment((String) tableRow.get("COMMENT"));
            view.getColumns().addAll(columns);
            view.setDefinition(getViewDefinition(catalogName, normalizedSchema, normalizedObject, conn));
            return ResultGenerator.genOkResult(view);
        } catch (RuntimeException e) {
            log.error("Failed to get Databricks table/view", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Always fails with OperationNotSupported; no index metadata is read for Databricks.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        return ResultGenerator.genFailedResult(tr("OperationNotSupported"));
    }

    /**
     * Looks the constraint up by schema and name alone: the null table argument means
     * loadConstraint adds no TABLE_NAME filter. If tables in the same schema share a constraint
     * name, LIMIT 1 picks just one of them. When no row matches, NotFound is returned.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        String catalogName = resolveCatalogName(session, conn);

        try {
            DbTable.Constraint constraint = loadConstraint(conn, catalogName, normalizeIdentifier(schemaName), null,
                    normalizeIdentifier(constraintName));
            if (constraint == null) {
                return ResultGenerator.genFailedResult(tr("NotFound"));
            }
            return ResultGenerator.genOkResult(constraint);
        } catch (RuntimeException e) {
            log.error("Failed to get Databricks constraint", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Chooses a loader by object type. Tables and views both use SHOW CREATE TABLE, functions use
     * the ROUTINES text, and constraints are rebuilt as ALTER TABLE statements. Any other type
     * yields null. So does a loader that finds nothing, such as an unknown function name, and both
     * cases end in UnsupportedObjectType with the normalized name.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String catalogName = resolveCatalogName(session, conn);
        String schemaName = normalizeIdentifier(dbObject.getSchemaName());
        String objectName = normalizeIdentifier(dbObject.getObjectName());

        String definition;
        try {
            definition = switch (dbObject.getObjectType()) {
                case TABLE, VIEW -> loadShowCreate(conn, schemaName, objectName);
                case FUNCTION -> loadRoutineDefinition(conn, catalogName, schemaName, objectName);
                case CONSTRAINT -> buildConstraintDefinition(conn, catalogName, schemaName, objectName);
                default -> null;
            };
        } catch (RuntimeException e) {
            log.error("Failed to load Databricks DDL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        if (definition != null) {
            return ResultGenerator.genOkResult(definition);
        }
        return ResultGenerator.genFailedResult(tr("UnsupportedObjectType").formatted(objectName));
    }

    /**
     * Prepares the normalized SQL, binds the inputs and executes it. For a query it builds column
     * metadata, may append a virtual row-id column and reads the first page of at most 50 rows.
     * For an update it records the count and marks the work uncommitted. It then applies the
     * auto-commit rule, measures the duration and optionally saves history.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        // The normalized text is written back into the wrapper. Later readers of
        // sqlWrapper.getSql() see it without the trailing slash or semicolon.
        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        PreparedStatement stmt = null;
        try {
            long t1 = System.currentTimeMillis();
            stmt = conn.prepareStatement(sql);
            // A null parameter list binds nothing. Parameters are bound in list order at position
            // i through processInParam.
            List<Object> inParams = sqlWrapper.getInParams() == null ? Collections.emptyList() : sqlWrapper.getInParams();
            for (int i = 0; i < inParams.size(); i++) {
                try {
                    processInParam(sqlWrapper, i, conn, stmt, inParams.get(i));
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    stmt.close();
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }

            String executionId = sqlWrapper.getExecutionId();
            // Registration happens before execute, so the execution id already refers to this
            // statement while it runs.
            registerStatement(executionId, stmt);
            boolean isResultSet = stmt.execute();
            stmt.setFetchSize(50);
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            Table defaultTable = sqlWrapper.getDefaultTable();
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                populateColumns(dbData, metaData);

                // A row-id column is added only for a simple select whose wrapper names a default
                // table. The schema stays null when that table is unqualified. getVirtualRowId
                // builds the column, and hasAllRefColumns must confirm that the result already
                // holds every column it refers to.
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    String tableName = normalizeIdentifier(defaultTable.getName());
                    String schemaName = defaultTable.getSchemaName() != null
                            ? normalizeIdentifier(defaultTable.getSchemaName())
                            : null;
                    DbData.Column rowIdColumn = getVirtualRowId(conn, resolveCatalogName(session, conn), schemaName, tableName);
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        dbData.addColumn(rowIdColumn);
                    }
                }

                // Each column value goes through processData, with processSelfData as the callback
                // that reads the raw object. The 50-row limit is checked before cancellation, so a
                // page always holds the row just read. For example, 120 rows come back as 50 here,
                // then 50 and 20 from two loadMoreData calls.
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                    }
                    dbData.addRow(row);
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    // Cancellation is checked after each row. pause tells the client that the page
                    // ended early while rsId still lets it continue.
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }

                // The loop stops either at the 50-row page limit, on cancellation, or when rows
                // run out. Only the last case leaves the cursor after the last row. Then the
                // result set is closed and no rsId is returned. Otherwise it is parked in the
                // session under a new rsId so loadMoreData can continue from the same cursor. An
                // empty result is never after last, so it is closed when no row was read.
                if (rs.isAfterLast() || dbData.getRows().isEmpty()) {
                    rs.close();
                    stmt.close();
                    dbData.setRsId(null);
                } else {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                // A statement without a result set is marked uncommitted even when it changed zero
                // rows. The commit rule below may clear the mark.
                dbData.setUpdateCount(stmt.getUpdateCount());
                dbData.setUncommitted(true);
                stmt.close();
            }

            // With auto-commit on, an INSERT of 3 rows commits, while a DML UPDATE matching 0 rows
            // does not and stays marked uncommitted. A query or DDL is not DML and commits even
            // with a zero count. With auto-commit off nothing commits here, and the caller must
            // call commit or rollback.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);

            if (sqlWrapper.isRemember()) {
                // History is saved only when the wrapper asks for it. It records the session's
                // database identifier, the normalized SQL, the start time and the duration.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // The statement is closed without rethrowing. The client gets the driver message plus
            // SQLState and error code in a DbData.
            closeQuietly(stmt);
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            closeQuietly(stmt);
            log.error("Failed to process input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Adds one batch entry per parameter list and runs them all in a single executeBatch call on
     * one prepared statement, which try-with-resources closes. An empty params list runs an empty
     * batch. On every exit path after registration, including a binding failure and a
     * SQLException, the execution id is unregistered.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        String executionId = sqlWrapper.getExecutionId();

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    try {
                        processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        unregisterStatement(executionId);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                pstmt.addBatch();
            }

            int[] updateCounts = pstmt.executeBatch();
            // JDBC reports an entry whose count is unknown as SUCCESS_NO_INFO (-2). When the sum
            // is negative, the number of parameter lists is used instead. For example [-2, -2, -2]
            // sums to -6 and becomes 3, and [1, -2] sums to -1 and becomes 2.
            int updateCount = IntStream.of(updateCounts).sum();

            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount < 0 ? params.size() : updateCount);
            // Uses the same commit rule as execute. Without a commit, only a positive count marks
            // the batch uncommitted; a zero count leaves the flag untouched.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            } else if (dbData.getUpdateCount() > 0) {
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
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    /**
     * Continues a cursor that execute parked. It registers the result set again under its
     * execution id so isCancelled applies, rebuilds the column list from metadata so each page
     * carries it, and reads up to 50 more rows with the same per-row rules as execute. An rsId
     * that is no longer in the session gives InvalidResult.
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(tr("InvalidResult"));
        }

        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);

        try {
            DbData dbData = new DbData();
            long t1 = System.currentTimeMillis();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            populateColumns(dbData, metaData);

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
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
            }

            // JDBC's getStatement throws on a closed ResultSet, so the owning statement is read
            // before the result set is removed from the session and closed. For example, if
            // exactly 50 rows remain, this call returns them with the same rsId because the loop
            // stops before next() fails. The next call then reads none, reaches this branch and
            // releases everything.
            if (rs.isAfterLast()) {
                dbData.setRsId(null);
                Statement owner = rs.getStatement();
                session.removeResultSet(rsId).close();
                closeQuietly(owner);
                unregisterResultSet(executionId);
            } else {
                dbData.setRsId(rsId);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more Databricks data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process Databricks input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Resolves the id as a Blob first and then as a stored InputStream; an id known as neither
     * gives InvalidBlob. A Blob yields a fresh stream on each call. A stored stream that supports
     * mark is reset, so a second reader starts at the mark and not where a previous reader
     * stopped.
     */
    @Override
    public Result<java.io.InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        Blob blob = session.getBlob(blobId);
        if (blob != null) {
            try {
                return ResultGenerator.genOkResult(blob.getBinaryStream());
            } catch (SQLException e) {
                log.error("Failed to get Databricks BLOB input stream", e);
                return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
            }
        }

        java.io.InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));
        }

        try {
            if (stream.markSupported()) {
                stream.reset();
            }
            return ResultGenerator.genOkResult(stream);
        } catch (IOException e) {
            log.error("Failed to reset Databricks binary stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Has no separate session check: getConnection returns null for an unknown session. If
     * getConnection had to reopen the connection, the new one holds no pending work, so the commit
     * has nothing to apply.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            conn.commit();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to commit Databricks transaction", e);
            return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Works like commit but discards the pending work. A freshly reopened connection has nothing
     * to roll back.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            conn.rollback();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to rollback Databricks transaction", e);
            return ResultGenerator.genFailedResult(tr("RollbackFailed").formatted(e.getMessage()));
        }
    }

    /**
     * An unknown or already released rsId counts as success, so calling this twice is harmless.
     * The execution id is read before the entry is removed. It is unregistered in finally, so a
     * failing close still releases it.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        String executionId = session.getExecutionId(rsId);
        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }
        try {
            rs.close();
        } catch (SQLException e) {
            log.error("Failed to close Databricks result set", e);
        } finally {
            unregisterResultSet(executionId);
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Prefixes EXPLAIN FORMATTED to the normalized SQL, binds the same parameters by position and
     * turns the plan rows into text with buildExplainPlainText. try-with-resources closes both the
     * statement and the result set. On failure, SQLState and error code are filled in only for a
     * SQLException; an IOException from binding carries just its message.
     */
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        ExplainData explainData = new ExplainData();
        // A trailing semicolon is dropped before the statement is embedded. For example "SELECT
        // 1;" becomes "EXPLAIN FORMATTED SELECT 1".
        String sql = normalizeSql(sqlWrapper.getSql());

        try (PreparedStatement stmt = conn.prepareStatement("EXPLAIN FORMATTED " + sql)) {
            List<Object> params = sqlWrapper.getInParams() == null ? Collections.emptyList() : sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, params.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                explainData.setPlainText(buildExplainPlainText(rs));
                return ResultGenerator.genOkResult(explainData);
            }
        } catch (SQLException | IOException e) {
            log.error("Failed to explain Databricks query", e);
            if (e instanceof SQLException sqlException) {
                explainData.setSqlState(sqlException.getSQLState());
                explainData.setErrorCode(sqlException.getErrorCode());
            }
            return ResultGenerator.genFailedResult(e.getMessage(), explainData);
        }
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // A searchable request lists the inherited cacheTypes; any other request lists rootTypes.
        // Both lists go through getObjectList, so only entries that exactly equal one of its four
        // type names select anything.
        return getObjectList(sessionId, schemaName, searchable ? cacheTypes : rootTypes);
    }

    /**
     * Returns the same column list as getTableAndView, in ordinal order, but without reading the
     * table row first. An unknown table therefore yields an empty list instead of a not-found
     * error.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        String catalogName = resolveCatalogName(session, conn);
        try {
            return ResultGenerator.genOkResult(getColumns(catalogName, normalizeIdentifier(schemaName), normalizeIdentifier(tableName), conn));
        } catch (RuntimeException e) {
            log.error("Failed to get fast Databricks columns", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Sets credentials under both UID/PWD and user/password. The user must be non-blank, but the
     * password only non-null, so an empty password is still sent. A dbSid of "/main" becomes
     * ConnCatalog "main". Every option group is then flattened and non-blank values are copied
     * last. An option with the same key, such as UID, overrides the values above. If two groups
     * share a key, the map's iteration order decides which value wins.
     */
    private Properties buildConnectionProperties(DbCfg dbCfg) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("UID", dbCfg.getDbUser());
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null) {
            props.setProperty("PWD", dbCfg.getDbPwd());
            props.setProperty("password", dbCfg.getDbPwd());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbSid())) {
            props.setProperty("ConnCatalog", dbCfg.getDbSid().startsWith("/") ? dbCfg.getDbSid().substring(1) : dbCfg.getDbSid());
        }
        if (dbCfg.getDbOpt() != null) {
            dbCfg.getDbOpt().values().forEach(optionGroup -> optionGroup.forEach((key, value) -> {
                if (value != null && !value.toString().isBlank()) {
                    props.setProperty(key, value.toString());
                }
            }));
        }
        return props;
    }

    private String buildJdbcUrl(DbCfg dbCfg) {
        String host = StringUtils.isNotBlank(dbCfg.getDbHost()) ? dbCfg.getDbHost() : "localhost";
        int port = dbCfg.getDbPort() == null || dbCfg.getDbPort() == 0 ? DEFAULT_PORT : dbCfg.getDbPort();
        // Only ConnSchema from the "Connection" option group is read, and that group must be a Map
        // for the cast to succeed. A missing group becomes Map.of(), which yields null and so the
        // path "default".
        Object schema = dbCfg.getDbOpt() == null ? null
                : ((Map<?, ?>) dbCfg.getDbOpt().getOrDefault("Connection", Map.of())).get("ConnSchema");
        String pathSchema = schema == null || schema.toString().isBlank() ? "default" : schema.toString();
        return "jdbc:databricks://" + host + ":" + port + "/" + pathSchema;
    }

    /**
     * Looks up drivers through ServiceLoader instead of DriverManager. It tries this class's
     * module layer first, when the class belongs to one, and then this class's class loader. If
     * neither source gives a connection, it throws SQLException rather than returning null. A
     * SQLException from a driver in the layer propagates at once, and the class-loader search is
     * not tried.
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        Module module = getClass().getModule();
        ModuleLayer layer = module.getLayer();
        if (layer != null) {
            Connection conn = tryDriversFromLoader(java.util.ServiceLoader.load(layer, Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }

        Connection conn = tryDriversFromLoader(java.util.ServiceLoader.load(Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }
        throw new SQLException("No suitable Databricks driver found for " + url);
    }

    /**
     * Returns the first non-null connection. A driver that returns null, which JDBC drivers do for
     * a URL they do not accept, is skipped. A driver's SQLException is kept and rethrown only when
     * no driver connects, so the last failure is reported. With no drivers, or only drivers that
     * return null, the result is null.
     */
    private Connection tryDriversFromLoader(java.util.ServiceLoader<Driver> serviceLoader, String url, Properties props) throws SQLException {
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
     * Makes the same case-insensitive "contains VIEW" test that the SQL filters make with
     * UPPER(TABLE_TYPE) LIKE '%VIEW%', so Java and SQL classify a type the same way.
     */
    private boolean isViewTableType(String tableType) {
        return tableType != null && tableType.toUpperCase(Locale.ROOT).contains("VIEW");
    }

    /**
     * A null or empty list means every kind. Otherwise the name must be an exact, case-sensitive
     * entry.
     */
    private boolean hasType(List<String> objectTypes, String typeName) {
        return objectTypes == null || objectTypes.isEmpty() || objectTypes.contains(typeName);
    }

    /**
     * Trims the input and removes one pair of matching enclosing backticks or double quotes. For
     * example " `sales` " gives sales and "``a``" gives `a`. A mismatched pair such as `a" is kept
     * as it is. null passes through unchanged.
     */
    private String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        String normalized = identifier.trim();
        if ((normalized.startsWith("`") && normalized.endsWith("`"))
                || (normalized.startsWith("\"") && normalized.endsWith("\""))) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Prefers the server's CURRENT_CATALOG(), which costs one query on each call. The result is
     * written back into the session's DbCfg as "/" plus the name, the form that
     * buildConnectionProperties strips, so a later reconnect uses it. If the query gives nothing,
     * the stored dbSid is used; if that is blank too, IllegalStateException is thrown.
     */
    private String resolveCatalogName(Session session, Connection conn) {
        String currentCatalog = getCurrentCatalogName(conn);
        if (StringUtils.isNotBlank(currentCatalog)) {
            session.getDbCfg().setDbSid("/" + currentCatalog);
            return currentCatalog;
        }

        String catalogName = normalizeCatalogName(session.getDbCfg().getDbSid());
        if (StringUtils.isNotBlank(catalogName)) {
            return catalogName;
        }

        throw new IllegalStateException("Unable to resolve Databricks catalog.");
    }

    /**
     * Example: "/main" gives main and "`main`" gives main. Blank or null input gives null.
     */
    private String normalizeCatalogName(String dbSid) {
        String normalized = normalizeIdentifier(dbSid);
        if (StringUtils.isBlank(normalized)) {
            return null;
        }
        return normalized.startsWith("/") ? normalized.substring(1) : normalized;
    }

    /**
     * Every failure, whether in the query or in reading the column, becomes null, which lets
     * resolveCatalogName fall back to the stored dbSid.
     */
    private String getCurrentCatalogName(Connection conn) {
        try {
            return DbUtil.queryForObject(conn, "SELECT CURRENT_CATALOG()", rs -> {
                try {
                    return rs.getString(1);
                } catch (SQLException e) {
                    log.error("Failed to read current Databricks catalog", e);
                    return null;
                }
            });
        } catch (RuntimeException e) {
            log.error("Failed to resolve current Databricks catalog", e);
            return null;
        }
    }

    /**
     * Returns a name qualified only by INFORMATION_SCHEMA, such as "INFORMATION_SCHEMA.TABLES".
     * The name resolves against the connection's current catalog, and each query also binds the
     * catalog name in its WHERE clause.
     */
    private String informationSchemaTable(String catalogName, String tableName) {
        return "INFORMATION_SCHEMA." + tableName;
    }

    /**
     * Uses the same table filter as getTables. readQuietly builds the same hash id, so an object
     * from this list matches the DbTable that getTables or getTableAndView returns for it.
     */
    private List<DbObject> queryTableObjects(Connection conn, String catalogName, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM %s
                WHERE TABLE_CATALOG = ? AND (TABLE_TYPE IS NULL OR UPPER(TABLE_TYPE) NOT LIKE '%%VIEW%%')
                """.formatted(informationSchemaTable(catalogName, "TABLES")));
        List<Object> params = new ArrayList<>(List.of(catalogName));
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABLE_SCHEMA, TABLE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(rs, ObjectType.TABLE,
                "TABLE_SCHEMA", "TABLE_NAME", Objects.hash(readQuietly(rs, "TABLE_SCHEMA"), readQuietly(rs, "TABLE_NAME"))));
    }

    /**
     * A row with a null TABLE_TYPE is not listed here, because UPPER(NULL) LIKE gives NULL.
     * queryTableObjects keeps such rows, so each row lands in exactly one of the two lists.
     */
    private List<DbObject> queryViewObjects(Connection conn, String catalogName, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM %s
                WHERE TABLE_CATALOG = ? AND UPPER(TABLE_TYPE) LIKE '%%VIEW%%'
                """.formatted(informationSchemaTable(catalogName, "TABLES")));
        List<Object> params = new ArrayList<>(List.of(catalogName));
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABLE_SCHEMA, TABLE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(rs, ObjectType.VIEW,
                "TABLE_SCHEMA", "TABLE_NAME", Objects.hash(readQuietly(rs, "TABLE_SCHEMA"), readQuietly(rs, "TABLE_NAME"))));
    }

    /**
     * Filters on SPECIFIC_CATALOG and ROUTINE_TYPE 'FUNCTION'. The comment field is set to the
     * return DATA_TYPE, because this query selects no COMMENT column.
     */
    private List<DbObject> queryRoutineObjects(Connection conn, String catalogName, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT ROUTINE_SCHEMA, ROUTINE_NAME, DATA_TYPE
                FROM %s
                WHERE SPECIFIC_CATALOG = ? AND ROUTINE_TYPE = 'FUNCTION'
                """.formatted(informationSchemaTable(catalogName, "ROUTINES")));
        List<Object> params = new ArrayList<>(List.of(catalogName));
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND ROUTINE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY ROUTINE_SCHEMA, ROUTINE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(rs, ObjectType.FUNCTION, "ROUTINE_SCHEMA", "ROUTINE_NAME",
                    Objects.hash(readQuietly(rs, "ROUTINE_SCHEMA"), readQuietly(rs, "ROUTINE_NAME")));
            try {
                dbObject.setComment(rs.getString("DATA_TYPE"));
            } catch (SQLException e) {
                log.error("Failed to map Databricks function row", e);
            }
            return dbObject;
        });
    }

    /**
     * Lists only primary key, unique, foreign key and check constraints. The comment field carries
     * the owning table name. The id hashes schema, table and name in the same order loadConstraint
     * uses, so both give the same id for a constraint.
     */
    private List<DbObject> queryConstraintObjects(Connection conn, String catalogName, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_TYPE
                FROM %s
                WHERE CONSTRAINT_CATALOG = ?
                  AND CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY', 'CHECK')
                """.formatted(informationSchemaTable(catalogName, "TABLE_CONSTRAINTS")));
        List<Object> params = new ArrayList<>(List.of(catalogName));
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND CONSTRAINT_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(rs, ObjectType.CONSTRAINT, "CONSTRAINT_SCHEMA", "CONSTRAINT_NAME",
                    Objects.hash(readQuietly(rs, "CONSTRAINT_SCHEMA"), readQuietly(rs, "TABLE_NAME"), readQuietly(rs, "CONSTRAINT_NAME")));
            try {
                dbObject.setComment(rs.getString("TABLE_NAME"));
            } catch (SQLException e) {
                log.error("Failed to map Databricks constraint row", e);
            }
            return dbObject;
        });
    }

    /**
     * A schema or name that cannot be read leaves the fields after it unset but still returns the
     * object. COMMENT is read in its own try, so its absence from the routine and constraint
     * queries does not lose the other fields. Those callers then overwrite the comment.
     */
    private DbObject toDbObject(ResultSet rs, ObjectType objectType, String schemaColumn, String nameColumn, int objectId) {
        DbObject dbObject = new DbObject();
        try {
            dbObject.setSchemaName(rs.getString(schemaColumn));
            dbObject.setObjectName(rs.getString(nameColumn));
            dbObject.setObjectType(objectType);
            dbObject.setObjectId(objectId);
            try {
                dbObject.setComment(rs.getString("COMMENT"));
            } catch (SQLException ignored) {
                // COMMENT is not selected by every query.
            }
        } catch (SQLException e) {
            log.error("Failed to map Databricks object row", e);
        }
        return dbObject;
    }

    /**
     * COALESCE turns missing sizes into 0, which getInt reads as "not set". objectId is the
     * ordinal position, so it is unique only within one table.
     */
    private List<DbColumn> getColumns(String catalogName, String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, DATA_TYPE,
                       COALESCE(CHARACTER_MAXIMUM_LENGTH, 0) AS CHARACTER_MAXIMUM_LENGTH,
                       COALESCE(NUMERIC_PRECISION, 0) AS NUMERIC_PRECISION,
                       COALESCE(NUMERIC_SCALE, 0) AS NUMERIC_SCALE,
                       COALESCE(DATETIME_PRECISION, 0) AS DATETIME_PRECISION,
                       COLUMN_DEFAULT, IS_NULLABLE, COMMENT
                FROM %s
                WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?
                ORDER BY ORDINAL_POSITION
                """.formatted(informationSchemaTable(catalogName, "COLUMNS"));
        return DbUtil.queryForList(conn, sql, List.of(catalogName, schemaName, objectName), rs -> {
            DbColumn column = new DbColumn();
            try {
                String typeName = rs.getString("DATA_TYPE");
                int length = rs.getInt("CHARACTER_MAXIMUM_LENGTH");
                int precision = rs.getInt("NUMERIC_PRECISION");
                int scale = rs.getInt("NUMERIC_SCALE");
                int dateTimePrecision = rs.getInt("DATETIME_PRECISION");
                column.setSchemaName(rs.getString("TABLE_SCHEMA"));
                column.setTableName(rs.getString("TABLE_NAME"));
                column.setName(rs.getString("COLUMN_NAME"));
                column.setObjectId(rs.getInt("ORDINAL_POSITION"));
                // renderColumnType gets the sizes, but adapter.getSqlType gets the raw DATA_TYPE
                // without them.
                column.setTypeName(renderColumnType(typeName, length, precision, scale, dateTimePrecision));
                column.setType(adapter.getSqlType(typeName));
                // A positive character length wins; otherwise numeric precision is used. For
                // example VARCHAR(20) gives 20, DECIMAL(10,2) gives 10, and INT with no sizes
                // gives 0.
                column.setLength(length > 0 ? (long) length : precision);
                column.setScale(scale);
                // A column is nullable only when IS_NULLABLE equals YES in any letter case. A null
                // value counts as not nullable.
                column.setNullable("YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")));
                column.setValue(rs.getString("COLUMN_DEFAULT"));
                column.setComment(rs.getString("COMMENT"));
            } catch (SQLException e) {
                log.error("Failed to map Databricks column row", e);
            }
            return column;
        });
    }

    /**
     * A null type renders as STRING, and other names are upper-cased. VARCHAR with length 20 gives
     * VARCHAR(20), and DECIMAL with precision 10 and scale 2 gives DECIMAL(10,2). A negative scale
     * is printed as 0. TIMESTAMP with precision 6 gives TIMESTAMP(6). Types not listed, and listed
     * types whose size is 0, are returned bare.
     */
    private String renderColumnType(String typeName, int length, int precision, int scale, int dateTimePrecision) {
        String normalized = typeName == null ? "STRING" : typeName.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "VARCHAR", "CHAR" -> length > 0 ? normalized + "(" + length + ")" : normalized;
            case "DECIMAL", "NUMERIC" -> precision > 0 ? normalized + "(" + precision + "," + Math.max(scale, 0) + ")" : normalized;
            case "TIMESTAMP", "TIMESTAMP_NTZ" -> dateTimePrecision > 0 ? normalized + "(" + dateTimePrecision + ")" : normalized;
            default -> normalized;
        };
    }

    /**
     * Reads the names first, then calls loadConstraint once per name with the table given, so each
     * constraint costs several more queries. A name that cannot be read, or a constraint that
     * loadConstraint cannot find, is skipped.
     */
    private List<DbTable.Constraint> getConstraints(String catalogName, String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT CONSTRAINT_NAME
                FROM %s
                WHERE CONSTRAINT_CATALOG = ?
                  AND CONSTRAINT_SCHEMA = ? AND TABLE_NAME = ?
                  AND CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY', 'CHECK')
                ORDER BY CONSTRAINT_TYPE, CONSTRAINT_NAME
                """.formatted(informationSchemaTable(catalogName, "TABLE_CONSTRAINTS"));
        List<String> constraintNames = DbUtil.queryForList(conn, sql, List.of(catalogName, schemaName, tableName), rs -> {
            try {
                return rs.getString("CONSTRAINT_NAME");
            } catch (SQLException e) {
                log.error("Failed to read Databricks constraint name", e);
                return null;
            }
        }).stream().filter(Objects::nonNull).toList();

        List<DbTable.Constraint> constraints = new ArrayList<>();
        for (String constraintName : constraintNames) {
            DbTable.Constraint constraint = loadConstraint(conn, catalogName, schemaName, tableName, constraintName);
            if (constraint != null) {
                constraints.add(constraint);
            }
        }
        // Sorts by type string and then by name. Alphabetical type order puts CHECK before FOREIGN
        // KEY, PRIMARY KEY and UNIQUE.
        constraints.sort((left, right) -> {
            if (Objects.equals(left.getType(), right.getType())) {
                return left.getName().compareTo(right.getName());
            }
            return left.getType().compareTo(right.getType());
        });
        return constraints;
    }

    /**
     * Finds the constraint's row, with a TABLE_NAME filter only when a table is given. It then
     * adds key columns for every type except CHECK, the clause for CHECK, and the referenced table
     * and columns for FOREIGN KEY. Returns null when no row matches. The name stored on the result
     * is the caller's argument, not the value read from the row.
     */
    private DbTable.Constraint loadConstraint(Connection conn, String catalogName, String schemaName, String tableName, String constraintName) {
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_TYPE
                FROM %s
                WHERE CONSTRAINT_CATALOG = ?
                  AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                """.formatted(informationSchemaTable(catalogName, "TABLE_CONSTRAINTS")));
        List<Object> params = new ArrayList<>(List.of(catalogName, schemaName, constraintName));
        if (StringUtils.isNotBlank(tableName)) {
            sql.append(" AND TABLE_NAME = ?");
            params.add(tableName);
        }
        sql.append("\nLIMIT 1");

        Map<String, Object> row = DbUtil.queryForObject(conn, sql.toString(), params, rs -> {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                result.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                result.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                result.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                result.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
            } catch (SQLException e) {
                log.error("Failed to read Databricks constraint row", e);
            }
            return result;
        });
        if (row == null) {
            return null;
        }

        // A null column in the row falls back to the caller's value. The table can still end up
        // null when the caller passed none.
        String realSchema = Objects.toString(row.get("CONSTRAINT_SCHEMA"), schemaName);
        String realTable = Objects.toString(row.get("TABLE_NAME"), tableName);
        String type = Objects.toString(row.get("CONSTRAINT_TYPE"), "");
        DbTable.Constraint constraint = new DbTable.Constraint();
        constraint.setSchemaName(realSchema);
        constraint.setTableName(realTable);
        constraint.setName(constraintName);
        constraint.setObjectId(Objects.hash(realSchema, realTable, constraintName));
        constraint.setType(type);

        // Type constants: 1 = CHECK, 2 = PRIMARY KEY, 3 = UNIQUE, 4 = FOREIGN KEY
        if (adapter.toConstraintTypeConstant(type) != 1) {
            // Key columns are read by constraint schema and name, not by table, in ordinal order.
            // They are stored as a list and also as the condition joined with ", ", such as "a,
            // b".
            String keySql = """
                    SELECT COLUMN_NAME
                    FROM %s
                    WHERE CONSTRAINT_CATALOG = ?
                      AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    ORDER BY ORDINAL_POSITION
                    """.formatted(informationSchemaTable(catalogName, "KEY_COLUMN_USAGE"));
            List<String> columnNames = DbUtil.queryForList(conn, keySql, List.of(catalogName, realSchema, constraintName), rs -> {
                try {
                    return rs.getString("COLUMN_NAME");
                } catch (SQLException e) {
                    log.error("Failed to read Databricks key column", e);
                    return null;
                }
            }).stream().filter(Objects::nonNull).toList();
            constraint.setColumnNames(new ArrayList<>(columnNames));
            constraint.setCondition(String.join(", ", columnNames));
        }

        if (adapter.toConstraintTypeConstant(type) == 1) {
            // For a CHECK constraint the condition is the stored CHECK_CLAUSE text. It is null if
            // CHECK_CONSTRAINTS has no row for the constraint.
            String checkSql = """
                    SELECT CHECK_CLAUSE
                    FROM %s
                    WHERE CONSTRAINT_CATALOG = ?
                      AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    LIMIT 1
                    """.formatted(informationSchemaTable(catalogName, "CHECK_CONSTRAINTS"));
            String checkClause = DbUtil.queryForObject(conn, checkSql, List.of(catalogName, realSchema, constraintName), rs -> {
                try {
                    return rs.getString("CHECK_CLAUSE");
                } catch (SQLException e) {
                    log.error("Failed to read Databricks check clause", e);
                    return null;
                }
            });
            constraint.setCondition(checkClause);
        }

        if (adapter.toConstraintTypeConstant(type) == 4) {
            // A foreign key is followed in three steps: REFERENTIAL_CONSTRAINTS gives the
            // referenced unique constraint, TABLE_CONSTRAINTS gives its table, and
            // KEY_COLUMN_USAGE gives its columns. For example, a key on orders(customer_id) that
            // references the primary key of customers gives refTable customers and the key's
            // column list as refColumns.
            String refSql = """
                    SELECT UNIQUE_CONSTRAINT_SCHEMA, UNIQUE_CONSTRAINT_NAME
                    FROM %s
                    WHERE CONSTRAINT_CATALOG = ?
                      AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    LIMIT 1
                    """.formatted(informationSchemaTable(catalogName, "REFERENTIAL_CONSTRAINTS"));
            Map<String, Object> refRow = DbUtil.queryForObject(conn, refSql, List.of(catalogName, realSchema, constraintName), rs -> {
                Map<String, Object> result = new LinkedHashMap<>();
                try {
                    result.put("UNIQUE_CONSTRAINT_SCHEMA", rs.getString("UNIQUE_CONSTRAINT_SCHEMA"));
                    result.put("UNIQUE_CONSTRAINT_NAME", rs.getString("UNIQUE_CONSTRAINT_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to read Databricks foreign key reference", e);
                }
                return result;
            });
            if (refRow != null) {
                String refConstraintSchema = Objects.toString(refRow.get("UNIQUE_CONSTRAINT_SCHEMA"), null);
                String refConstraintName = Objects.toString(refRow.get("UNIQUE_CONSTRAINT_NAME"), null);
                // Both schema and name are needed to follow the reference. If either is missing,
                // refSchema, refTable and refColumns stay unset.
                if (refConstraintSchema != null && refConstraintName != null) {
                    String refTableSql = """
                            SELECT TABLE_NAME
                            FROM %s
                            WHERE CONSTRAINT_CATALOG = ?
                              AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                            LIMIT 1
                            """.formatted(informationSchemaTable(catalogName, "TABLE_CONSTRAINTS"));
                    constraint.setRefSchema(refConstraintSchema);
                    constraint.setRefTable(DbUtil.queryForObject(conn, refTableSql, List.of(catalogName, refConstraintSchema, refConstraintName), rs -> {
                        try {
                            return rs.getString("TABLE_NAME");
                        } catch (SQLException e) {
                            log.error("Failed to read Databricks foreign key table", e);
                            return null;
                        }
                    }));

                    String refColumnSql = """
                            SELECT COLUMN_NAME
                            FROM %s
                            WHERE CONSTRAINT_CATALOG = ?
                              AND CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                            ORDER BY ORDINAL_POSITION
                            """.formatted(informationSchemaTable(catalogName, "KEY_COLUMN_USAGE"));
                    List<String> refColumns = DbUtil.queryForList(conn, refColumnSql, List.of(catalogName, refConstraintSchema, refConstraintName), rs -> {
                        try {
                            return rs.getString("COLUMN_NAME");
                        } catch (SQLException e) {
                            log.error("Failed to read Databricks foreign key column", e);
                            return null;
                        }
                    }).stream().filter(Objects::nonNull).toList();
                    // The referenced columns are stored as one string joined with ", ", not as a
                    // list.
                    constraint.setRefColumns(String.join(", ", refColumns));
                }
            }
        }

        return constraint;
    }

    /**
     * Returns null when VIEWS has no row for the object or the text cannot be read.
     */
    private String getViewDefinition(String catalogName, String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT VIEW_DEFINITION
                FROM %s
                WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?
                LIMIT 1
                """.formatted(informationSchemaTable(catalogName, "VIEWS"));
        return DbUtil.queryForObject(conn, sql, List.of(catalogName, schemaName, objectName), rs -> {
            try {
                return rs.getString("VIEW_DEFINITION");
            } catch (SQLException e) {
                log.error("Failed to read Databricks view text", e);
                return null;
            }
        });
    }

    /**
     * JDBC cannot bind identifiers as parameters, so both names are quoted through
     * adapter.regularize and concatenated into the statement. The catalog is not included, so the
     * name resolves in the connection's current catalog. Views also go through SHOW CREATE TABLE.
     */
    private String loadShowCreate(Connection conn, String schemaName, String objectName) {
        String sql = "SHOW CREATE TABLE " + adapter.regularize(schemaName, true) + "." + adapter.regularize(objectName, true);
        return DbUtil.queryForObject(conn, sql, rs -> {
            try {
                return rs.getString(1);
            } catch (SQLException e) {
                log.error("Failed to read Databricks SHOW CREATE result", e);
                return null;
            }
        });
    }

    /**
     * Loads the constraint without a table filter and renders it as one ALTER TABLE ... ADD
     * CONSTRAINT statement, quoting its table, name and columns through adapter.regularize.
     * Returns null when the constraint is not found or its type maps to no known constant.
     */
    private String buildConstraintDefinition(Connection conn, String catalogName, String schemaName, String constraintName) {
        DbTable.Constraint constraint = loadConstraint(conn, catalogName, schemaName, null, constraintName);
        if (constraint == null) {
            return null;
        }

        String qualifiedTable = adapter.regularize(constraint.getSchemaName(), true) + "."
                + adapter.regularize(constraint.getTableName(), true);
        String quotedName = adapter.regularize(constraint.getName(), true);
        String quotedColumns = constraint.getColumnNames().stream()
                .map(columnName -> adapter.regularize(columnName, true))
                .collect(Collectors.joining(", "));

        // For example, a PRIMARY KEY on schema s, table t and column id gives ALTER TABLE s.t ADD
        // CONSTRAINT name PRIMARY KEY (id); with each identifier quoted by regularize. A CHECK
        // puts its stored clause inside CHECK (...). A FOREIGN KEY appends REFERENCES with the
        // quoted referenced schema and table and the stored referenced column string.
        return switch (adapter.toConstraintTypeConstant(constraint.getType())) {
            case 1 -> "ALTER TABLE " + qualifiedTable
                    + " ADD CONSTRAINT " + quotedName + " CHECK (" + constraint.getCondition() + ");";
            case 2 -> "ALTER TABLE " + qualifiedTable
                    + " ADD CONSTRAINT " + quotedName + " PRIMARY KEY (" + quotedColumns + ");";
            case 3 -> "ALTER TABLE " + qualifiedTable
                    + " ADD CONSTRAINT " + quotedName + " UNIQUE (" + quotedColumns + ");";
            case 4 -> "ALTER TABLE " + qualifiedTable
                    + " ADD CONSTRAINT " + quotedName + " FOREIGN KEY (" + quotedColumns + ") REFERENCES "
                    + adapter.regularize(constraint.getRefSchema(), true) + "."
                    + adapter.regularize(constraint.getRefTable(), true)
                    + " (" + constraint.getRefColumns() + ");";
            default -> null;
        };
    }

    /**
     * Several rows can match the same schema and name, for example overloads. Each non-blank
     * definition becomes one block, and blocks are joined with a blank line. Returns null when no
     * row has a definition, which loadDDL reports as an unsupported type.
     */
    private String loadRoutineDefinition(Connection conn, String catalogName, String schemaName, String objectName) {
        String sql = """
                SELECT ROUTINE_DEFINITION, DATA_TYPE
                FROM %s
                WHERE SPECIFIC_CATALOG = ?
                  AND ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? AND ROUTINE_TYPE = 'FUNCTION'
                ORDER BY ROUTINE_NAME
                """.formatted(informationSchemaTable(catalogName, "ROUTINES"));
        List<String> texts = DbUtil.queryForList(conn, sql, List.of(catalogName, schemaName, objectName), rs -> {
            try {
                String definition = rs.getString("ROUTINE_DEFINITION");
                if (StringUtils.isBlank(definition)) {
                    return null;
                }
                // Example block: "-- FUNCTION: f RETURNS INT" followed by a newline and the
                // stripped body.
                return "-- FUNCTION: " + objectName + " RETURNS " + rs.getString("DATA_TYPE") + "\n" + definition.strip();
            } catch (SQLException e) {
                log.error("Failed to read Databricks routine text", e);
                return null;
            }
        }).stream().filter(Objects::nonNull).toList();
        return texts.isEmpty() ? null : String.join("\n\n", texts);
    }

    /**
     * JDBC columns are 1-based, but DbData indexes start at 0, so column i is stored at index i -
     * 1. The length is taken from getPrecision.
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
     * A value that cannot be read adds null, which keeps the row's values aligned with its
     * columns.
     */
    private void processSelfData(Integer index, ResultSet rs, DbData.Row row) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get Databricks column value", e);
            row.add(null);
        }
    }

    /**
     * Removes at most one trailing "/" and then at most one trailing ";", in that order. "SELECT
     * 1;/" gives "SELECT 1", but "SELECT 1/;" gives "SELECT 1/". null becomes "".
     */
    private String normalizeSql(String sql) {
        String normalized = sql == null ? "" : sql.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns null instead of throwing, so a row can still be mapped with a partial id hash.
     */
    private String readQuietly(ResultSet rs, String columnName) {
        try {
            return rs.getString(columnName);
        } catch (SQLException e) {
            log.error("Failed to read column {}", columnName, e);
            return null;
        }
    }

    /**
     * Accepts null for a statement that was never created, and logs a failing close instead of
     * throwing it, so the original error stays the one reported.
     */
    private void closeQuietly(Statement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException e) {
            log.error("Failed to close statement", e);
        }
    }
}
