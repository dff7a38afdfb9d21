/*
 * Connects to Snowflake over JDBC and serves a database browser and SQL console through one worker
 * per adapter. connect opens a connection with auto-commit off and stores it in the inherited
 * sessionMap under a random id, and every other public method takes that id. getConnection reopens
 * a closed connection from the stored DbCfg. Catalog reads (schemas, objects, columns,
 * constraints, view text, routine text) go through INFORMATION_SCHEMA or GET_DDL with bound
 * parameters. execute returns at most 50 rows per call and parks an unfinished ResultSet in the
 * session under an rsId, which loadMoreData continues and closeResultSet releases.
 */
package com.evdero.plugin.snowflake.web;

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
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.common.response.ResultGenerator.genFailedResult;
import static com.evdero.common.response.ResultGenerator.genOkResult;

@Slf4j
public class SnowflakeWorker extends AbstractWorker {
    /**
     * Used by buildJdbcUrl whenever the configured port is null or 0, the standard HTTPS port.
     */
    private static final int DEFAULT_PORT = 443;

    /**
     * Instance initializers run after super(...) returns, so adapter is already set here. Each
     * root type enum name has its underscores turned into spaces, so a constant A_B becomes "A B".
     * getObjectsFast passes the list to getObjectList as its type filter when searchable is false.
     */
    private final List<String> rootTypes = Stream.of(adapter.getRootTypes())
            .map(Enum::name)
            .map(name -> name.replace("_", " "))
            .toList();

    public SnowflakeWorker(Memo memo) {
        // Each worker builds its own SnowflakeAdapter, and setDefaultSchema changes state in that
        // adapter, so the default schema is per worker rather than shared.
        super(memo, new SnowflakeAdapter());
    }

    /**
     * Builds the driver properties and URL from dbCfg, then opens a connection through
     * connectWithDriver. The session id returned here is the key every other public method needs.
     * A SQLException from the driver is passed back as the failure message, not a translated text.
     */
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = buildConnectionProperties(dbCfg);
        String jdbcUrl = buildJdbcUrl(dbCfg);
        try {
            Connection conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return genFailedResult(tr("ConnectFailed"));
            }
            // With auto-commit off, every statement stays in an open transaction until commit,
            // rollback, or the auto-commit flag checked in execute and executeBatch.
            conn.setAutoCommit(false);
            String sessionId = UUIDUtil.randomString();
            // The DbCfg is stored with the connection so getConnection can later rebuild the same
            // URL and properties when it reconnects.
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            return genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to Snowflake", e);
            return genFailedResult(e.getMessage());
        }
    }

    /**
     * Runs the adapter's change-schema statement on the server first and records the new default
     * in the adapter only if that statement succeeds, so the two stay in step. The connection is
     * read straight from the session rather than through getConnection, so a closed connection is
     * not reopened here and fails at createStatement.
     */
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        try (Statement stmt = conn.createStatement()) {
            String sql = adapter.getChangeSchemaSQL(schemaName);
            stmt.execute(sql);
            // Runs only after stmt.execute returned without throwing. A failed switch leaves the
            // adapter's recorded default unchanged.
            adapter.changeDefaultSchema(schemaName);
            return genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return genFailedResult(tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the session's live connection. If it is null or closed, a new one is opened from the
     * stored DbCfg with auto-commit off and written back into the session. Uncommitted work on the
     * old connection does not carry over. Returns null when the session is unknown or reconnecting
     * fails, and callers turn that into SessionInvalid.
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
                // Uses the same two builders as connect, so a reconnect gets the same URL,
                // credentials, database and options as the first connection.
                conn = connectWithDriver(buildJdbcUrl(dbCfg), buildConnectionProperties(dbCfg));
                if (conn == null) {
                    return null;
                }
                conn.setAutoCommit(false);
                session.setConnection(conn);
            }
            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to Snowflake", e);
            return null;
        }
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        String sql = """
                SELECT SCHEMA_NAME, SCHEMA_OWNER, COMMENT
                FROM INFORMATION_SCHEMA.SCHEMATA
                ORDER BY SCHEMA_NAME
                """;
        try {
            List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
                DBSchema schema = new DBSchema();
                try {
                    schema.setSchemaName(rs.getString("SCHEMA_NAME"));
                    schema.setSchemaId(rs.getString("SCHEMA_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to map schema row", e);
                }
                return schema;
            });
            return genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get Snowflake schemas", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        List<DbObject> objectList = new ArrayList<>();
        try {
            if (hasType(objectTypes, "TABLE")) {
                objectList.addAll(queryTableObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "VIEW")) {
                objectList.addAll(queryViewObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "SEQUENCE")) {
                objectList.addAll(querySequenceObjects(conn, schemaName));
            }
            // One call covers both routine kinds. queryRoutineObjects checks objectTypes again to
            // decide whether to read functions, procedures or both.
            if (hasType(objectTypes, "FUNCTION") || hasType(objectTypes, "PROCEDURE")) {
                objectList.addAll(queryRoutineObjects(conn, schemaName, objectTypes));
            }
            if (hasType(objectTypes, "CONSTRAINT")) {
                objectList.addAll(queryConstraintObjects(conn, schemaName));
            }
            return genOkResult(objectList);
        } catch (RuntimeException e) {
            log.error("Failed to get Snowflake object list", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        List<String> objectTypes = ((SnowflakeAdapter) adapter).exportableType().stream()
                .map(Enum::name)
                .toList();
        return getObjectList(sessionId, schemaName, objectTypes);
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM INFORMATION_SCHEMA.TABLES
                WHERE TABLE_TYPE = 'BASE TABLE'
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            // The leading space matters: the text block ends in a newline, and the condition is
            // appended directly after it.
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
                    // Objects.hash over (schema, name) gives the same id that queryTableObjects
                    // and getTableAndView compute for this table, so ids match across these calls.
                    table.setObjectId(Objects.hash(table.getSchemaName(), table.getName()));
                    table.setComment(rs.getString("COMMENT"));
                    table.setRowCount(0L);
                } catch (SQLException e) {
                    log.error("Failed to map Snowflake table row", e);
                }
                return table;
            });
            return genOkResult(tables);
        } catch (RuntimeException e) {
            log.error("Failed to get Snowflake tables", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        String normalizedSchema = normalizeIdentifier(schemaName);
        String normalizedObject = normalizeIdentifier(objectName);
        String sql = """
                SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, COMMENT
                FROM INFORMATION_SCHEMA.TABLES
                WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                LIMIT 1
                """;

        try {
            Map<String, Object> tableRow = DbUtil.queryForObject(conn, sql, List.of(normalizedSchema, normalizedObject), rs -> {
                Map<String, Object> row = new LinkedHashMap<>();
                try {
                    row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                    row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                    row.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
                    row.put("COMMENT", rs.getString("COMMENT"));
                } catch (SQLException e) {
                    log.error("Failed to read Snowflake table/view row", e);
                }
                return row;
            });
            // A null result means no row matched, for example when the name was given in a
            // different case from the catalog.
            if (tableRow == null) {
                // The error text uses the name as the caller passed it, not the unquoted form.
                return genFailedResult(tr("TableOrViewNotFound").formatted(objectName));
            }

            // Columns are loaded before the type check because both the table branch and the view
            // branch need them.
            List<DbColumn> columns = getColumns(normalizedSchema, normalizedObject, conn);
            String type = Objects.toString(tableRow.get("TABLE_TYPE"), "");
            if ("BASE TABLE".equalsIgnoreCase(type)) {
                DbTable table = new DbTable();
                table.setSchemaName(normalizedSchema);
                table.setName(normalizedObject);
                table.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
                table.setComment((String) tableRow.get("COMMENT"));
                table.setRowCount(0L);
                table.getColumns().addAll(columns);
                table.getConstraints().addAll(getConstraints(normalizedSchema, normalizedObject, conn));
                return genOkResult(table);
            }

            DbView view = new DbView();
            view.setSchemaName(normalizedSchema);
            view.setName(normalizedObject);
            view.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
            view.setComment((String) tableRow.get("COMMENT"));
            view.getColumns().addAll(columns);
            view.setDefinition(getViewDefinition(normalizedSchema, normalizedObject, conn));
            return genOkResult(view);
        } catch (RuntimeException e) {
            log.error("Failed to get Snowflake table/view", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        // Index lookup has no catalog query in this worker and always returns
        // OperationNotSupported.
        return genFailedResult(tr("OperationNotSupported"));
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        try {
            DbTable.Constraint constraint = loadConstraint(conn, normalizeIdentifier(schemaName), null, normalizeIdentifier(constraintName));
            if (constraint == null) {
                return genFailedResult(tr("NotFound"));
            }
            return genOkResult(constraint);
        } catch (RuntimeException e) {
            log.error("Failed to get Snowflake constraint", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        String schemaName = normalizeIdentifier(dbObject.getSchemaName());
        String objectName = normalizeIdentifier(dbObject.getObjectName());
        try {
            String definition = switch (dbObject.getObjectType()) {
                case TABLE -> loadGetDdl(conn, "TABLE", schemaName, objectName);
                case VIEW -> loadGetDdl(conn, "VIEW", schemaName, objectName);
                case SEQUENCE -> loadGetDdl(conn, "SEQUENCE", schemaName, objectName);
                case FUNCTION -> loadRoutineDefinition(conn, schemaName, objectName, true);
                case PROCEDURE -> loadRoutineDefinition(conn, schemaName, objectName, false);
                case CONSTRAINT -> buildConstraintDefinition(conn, schemaName, objectName);
                // Any other object type yields null and falls through to the unsupported-type
                // result after the try block.
                default -> null;
            };
            if (definition != null) {
                return genOkResult(definition);
            }
        } catch (RuntimeException e) {
            log.error("Failed to load Snowflake DDL", e);
            return genFailedResult(e.getMessage());
        }
        return genFailedResult(tr("UnsupportedObjectType").formatted(objectName));
    }

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        // The Session itself is needed later, for processData, storing the open ResultSet and
        // saving history, so it is looked up before getConnection, which may reopen the
        // connection.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        // The trimmed SQL without its trailing "/" or ";" is written back into the wrapper, so
        // anything that later reads sqlWrapper sees the same text that ran.
        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        PreparedStatement stmt = null;
        try {
            long t1 = System.currentTimeMillis();
            // Only inserts ask the driver for generated keys. Every other statement uses the plain
            // prepareStatement form.
            stmt = sqlWrapper.isInsert() ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);

            // A null parameter list is handled as an empty one, so a statement without
            // placeholders needs no list.
            List<Object> inParams = sqlWrapper.getInParams() == null ? Collections.emptyList() : sqlWrapper.getInParams();
            for (int i = 0; i < inParams.size(); i++) {
                try {
                    processInParam(sqlWrapper, i, conn, stmt, inParams.get(i));
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    // The statement is not yet registered and is not in a try-with-resources
                    // block, so it is closed by hand before the early return.
                    stmt.close();
                    return genFailedResult(e.getMessage());
                }
            }

            String executionId = sqlWrapper.getExecutionId();
            // Registered before execute so the execution can be looked up by its id while it runs.
            // The ResultSet is registered under the same id once it exists.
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

                // A virtual row id column is added only for a simple select over one known table.
                // The table and schema names are put through regularize(…, false) and then
                // unquoted to match catalog spelling. The column is appended only when
                // hasAllRefColumns finds its referenced columns among those already collected.
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    String tableName = normalizeIdentifier(adapter.regularize(defaultTable.getName(), false));
                    String schemaName = defaultTable.getSchemaName() != null ? normalizeIdentifier(adapter.regularize(defaultTable.getSchemaName(), false)) : null;
                    DbData.Column rowIdColumn = getVirtualRowId(conn, conn.getCatalog(), schemaName, tableName);
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        dbData.addColumn(rowIdColumn);
                    }
                }

                // Each column value goes through the inherited processData. processSelfData is the
                // fallback that reads the value with getObject. The row is added before the limit
                // check, so a page holds at most 50 rows.
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                    }
                    dbData.addRow(row);
                    // The 50-row check comes before the cancel check, so a cancel noticed on the
                    // 50th row does not set pause. That page just ends as a full page.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }

                // isAfterLast is false for a result set with no rows, so the second test is what
                // closes empty results. Traces: 0 rows gives 0 < 50 and no pause, so it closes. 30
                // rows gives isAfterLast true, so it closes. 60 rows stops at 50 before calling
                // next again, so it stays open with an rsId. Exactly 50 rows also stays open, and
                // the next loadMoreData call reads nothing and closes it.
                if (rs.isAfterLast() || (dbData.getRows().size() < 50 && !dbData.isPause())) {
                    rs.close();
                    stmt.close();
                    // A null rsId tells the caller there is nothing more to fetch.
                    dbData.setRsId(null);
                } else {
                    String rsId = UUIDUtil.randomString();
                    // The execution id is stored with the ResultSet so loadMoreData can register
                    // it again under the same id and keep cancellation working across pages.
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                dbData.setUpdateCount(stmt.getUpdateCount());
                // Auto-commit is off on the connection, so any statement without a result set is
                // first reported as uncommitted. The auto-commit rule below may clear the flag.
                dbData.setUncommitted(true);
                stmt.close();
            }

            // Commits only when the wrapper asks for auto-commit and either rows changed or the
            // statement is not DML, such as DDL. For example, an auto-commit UPDATE touching 3
            // rows commits and clears the flag. One touching 0 rows commits nothing and stays
            // marked uncommitted.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            // The duration runs from just before prepareStatement to after the first page is read,
            // so it includes fetching up to 50 rows, not only server execution.
            dbData.setDuration(t2 - t1);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return genOkResult(dbData);
        } catch (SQLException e) {
            closeQuietly(stmt);
            log.error("""
                    SQLState: {}
                    Error Code: {}
                    Message: {}
                    """, e.getSQLState(), e.getErrorCode(), e.getMessage(), e);

            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            return genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            closeQuietly(stmt);
            log.error("Failed to process input stream", e);
            return genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        String executionId = sqlWrapper.getExecutionId();

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            // Each inner list is bound from index 0. Parameters are not cleared between entries,
            // so a shorter list would keep later values from the entry before it.
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    try {
                        processInParam(sqlWrapper, i, conn, pstmt, paramList.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        unregisterStatement(executionId);
                        return genFailedResult(e.getMessage());
                    }
                }
                pstmt.addBatch();
            }

            int[] updateCounts = pstmt.executeBatch();
            // The per-entry counts are summed. If the sum is negative, the driver reported no
            // counts, and the number of parameter lists is used instead. For example, three
            // entries each reporting -2 sum to -6 and are reported as 3. A mix such as [5, -2]
            // sums to 3 and is reported as 3.
            int updateCount = IntStream.of(updateCounts).sum();
            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount < 0 ? params.size() : updateCount);

            // Same commit rule as execute. Without a commit, the result is marked uncommitted only
            // when rows changed, unlike execute, which marks every statement without a result set
            // as uncommitted.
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
            return genOkResult(dbData);
        } catch (SQLException e) {
            log.error("""
                    SQLState: {}
                    Error Code: {}
                    Message: {}
                    """, e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return genFailedResult(e.getMessage(), dbData);
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return genFailedResult(tr("InvalidResult"));
        }
        String executionId = session.getExecutionId(rsId);
        // The execution id is registered again before reading, so a cancel issued during this page
        // sets pause just as it would in execute.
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

            // Unlike execute, there is no row-count test here: a page ends only at 50 rows, at the
            // end of the data, or on a cancel, and only reaching the end releases the result.
            if (rs.isAfterLast()) {
                dbData.setRsId(null);
                // Closing the owning Statement also closes its current ResultSet under JDBC, so
                // this one call frees both.
                session.removeResultSet(rsId).getStatement().close();
                unregisterResultSet(executionId);
            } else {
                dbData.setRsId(rsId);
            }
            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);
            return genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more Snowflake data", e);
            return genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process Snowflake input stream", e);
            return genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        Blob blob = session.getBlob(blobId);
        if (blob != null) {
            try {
                return genOkResult(blob.getBinaryStream());
            } catch (SQLException e) {
                log.error("Failed to get Snowflake BLOB input stream", e);
                return genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
            }
        }

        InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return genFailedResult(tr("InvalidBlob"));
        }
        try {
            // reset is called only when markSupported is true, since on other streams it throws.
            // Where it works, the stream goes back to its last mark before it is handed out again.
            if (stream.markSupported()) {
                stream.reset();
            }
            return genOkResult(stream);
        } catch (IOException e) {
            log.error("Failed to reset Snowflake binary stream", e);
            return genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> commit(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        try {
            conn.commit();
            return genOkResult();
        } catch (SQLException e) {
            log.error("Failed to commit Snowflake transaction", e);
            return genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        try {
            conn.rollback();
            return genOkResult();
        } catch (SQLException e) {
            log.error("Failed to rollback Snowflake transaction", e);
            return genFailedResult(tr("RollbackFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        String executionId = session.getExecutionId(rsId);
        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return genOkResult();
        }
        try {
            rs.close();
        } catch (SQLException e) {
            log.error("Failed to close Snowflake result set", e);
        } finally {
            unregisterResultSet(executionId);
        }
        return genOkResult();
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }

        ExplainData explainData = new ExplainData();
        String sql = normalizeSql(sqlWrapper.getSql());
        try (PreparedStatement stmt = conn.prepareStatement("EXPLAIN USING TEXT " + sql)) {
            List<Object> params = sqlWrapper.getInParams() == null ? Collections.emptyList() : sqlWrapper.getInParams();
            for (int i = 0; i < params.size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, params.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                explainData.setPlainText(buildExplainPlainText(rs));
                return genOkResult(explainData);
            }
        } catch (SQLException | IOException e) {
            log.error("Failed to explain Snowflake query", e);
            // Only a SQLException carries SQLState and an error code. An IOException from binding
            // returns just its message.
            if (e instanceof SQLException sqlException) {
                explainData.setSqlState(sqlException.getSQLState());
                explainData.setErrorCode(sqlException.getErrorCode());
            }
            return genFailedResult(e.getMessage(), explainData);
        }
    }

    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // cacheTypes comes from the base class. rootTypes is the space-separated name list built
        // when the field is initialized.
        return getObjectList(sessionId, schemaName, searchable ? cacheTypes : rootTypes);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(tr("SessionInvalid"));
        }
        try {
            return genOkResult(getColumns(normalizeIdentifier(schemaName), normalizeIdentifier(tableName), conn));
        } catch (RuntimeException e) {
            log.error("Failed to get fast Snowflake columns", e);
            return genFailedResult(e.getMessage());
        }
    }

    /**
     * Turns DbCfg into driver properties. user is set only when non-blank. password is set
     * whenever it is non-null. db comes from DbSid with one leading slash removed, so "/SALES"
     * becomes "SALES". Every non-blank option value from every option group is copied in, so a key
     * found in several groups keeps the value from the group visited last.
     */
    private Properties buildConnectionProperties(DbCfg dbCfg) {
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbSid())) {
            props.setProperty("db", dbCfg.getDbSid().startsWith("/") ? dbCfg.getDbSid().substring(1) : dbCfg.getDbSid());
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
        return "jdbc:snowflake://" + host + ":" + port;
    }

    /**
     * Looks for a JDBC driver that accepts the URL, first among services in this class's module
     * layer (getLayer is null outside a named module in a layer), then through this class's class
     * loader. If drivers in the layer all threw, that exception propagates and the class-loader
     * search is not tried. When neither search connects, a SQLException naming the URL is thrown.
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
        throw new SQLException("No suitable Snowflake driver found for " + url);
    }

    /**
     * Tries each driver the loader yields, in iteration order. By the JDBC contract,
     * Driver.connect returns null for a URL it does not handle, so the loop goes on. The first
     * connection wins. Exceptions are remembered, and only the last is rethrown, and only if no
     * driver connected. Returns null when no driver accepted and none threw.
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

    private boolean hasType(List<String> objectTypes, String typeName) {
        // A null or empty list means no filter, so every kind matches.
        return objectTypes == null || objectTypes.isEmpty() || objectTypes.contains(typeName);
    }

    /**
     * Quoted identifiers lose their quotes, and all names keep their case, as INFORMATION_SCHEMA
     * stores them: the object list hands back catalog names, which may be lower or mixed case, and
     * names read from a statement are folded first (the adapter's regularize). For example,
     * "\"My\"\"Tab\"" becomes My"Tab. A bare single quote character passes both checks and is
     * returned as an empty string.
     */
    private String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        // Surrounding whitespace is trimmed before the quote test, so " \"A\" " is still treated
        // as quoted.
        String normalized = identifier.trim();
        if (normalized.startsWith("\"") && normalized.endsWith("\"")) {
            return normalized.substring(1, normalized.length() - 1).replace("\"\"", "\"");
        }
        return normalized;
    }

    /**
     * Lists base tables as DbObjects. The id is the hash of (schema, name), the same value
     * getTables uses, read through readQuietly because the mapper lambda cannot throw
     * SQLException.
     */
    private List<DbObject> queryTableObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM INFORMATION_SCHEMA.TABLES
                WHERE TABLE_TYPE = 'BASE TABLE'
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABLE_SCHEMA, TABLE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(rs, ObjectType.TABLE, "TABLE_SCHEMA",
                "TABLE_NAME",
                Objects.hash(readQuietly(rs, "TABLE_SCHEMA"), readQuietly(rs, "TABLE_NAME"))));
    }

    /**
     * Same query shape as queryTableObjects but restricted to TABLE_TYPE 'VIEW', with the same
     * (schema, name) hash id.
     */
    private List<DbObject> queryViewObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT TABLE_SCHEMA, TABLE_NAME, COMMENT
                FROM INFORMATION_SCHEMA.TABLES
                WHERE TABLE_TYPE = 'VIEW'
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABLE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABLE_SCHEMA, TABLE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(rs, ObjectType.VIEW, "TABLE_SCHEMA", "TABLE_NAME",
                Objects.hash(readQuietly(rs, "TABLE_SCHEMA"), readQuietly(rs, "TABLE_NAME"))));
    }

    private List<DbObject> querySequenceObjects(Connection conn, String schemaName) {
        // COMMENT is selected as a typed NULL so toDbObject's COMMENT read succeeds and gives
        // null. WHERE 1 = 1 lets the optional schema condition always start with AND.
        StringBuilder sql = new StringBuilder("""
                SELECT SEQUENCE_SCHEMA, SEQUENCE_NAME, CAST(NULL AS VARCHAR) AS COMMENT
                FROM INFORMATION_SCHEMA.SEQUENCES
                WHERE 1 = 1
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND SEQUENCE_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY SEQUENCE_SCHEMA, SEQUENCE_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(rs, ObjectType.SEQUENCE, "SEQUENCE_SCHEMA",
                "SEQUENCE_NAME",
                Objects.hash(readQuietly(rs, "SEQUENCE_SCHEMA"), readQuietly(rs, "SEQUENCE_NAME"))));
    }

    /**
     * Reads functions, procedures or both, depending on objectTypes, with the same
     * null-or-empty-means-all rule as hasType. ARGUMENT_SIGNATURE is part of each id hash, so
     * overloads of one name get distinct ids. The signature is then stored as the object's
     * comment.
     */
    private List<DbObject> queryRoutineObjects(Connection conn, String schemaName, List<String> objectTypes) {
        ArrayList<DbObject> routines = new ArrayList<>();
        boolean wantsFunctions = objectTypes == null || objectTypes.isEmpty() || objectTypes.contains("FUNCTION");
        boolean wantsProcedures = objectTypes == null || objectTypes.isEmpty() || objectTypes.contains("PROCEDURE");

        if (wantsFunctions) {
            StringBuilder sql = new StringBuilder("""
                    SELECT FUNCTION_SCHEMA, FUNCTION_NAME, ARGUMENT_SIGNATURE
                    FROM INFORMATION_SCHEMA.FUNCTIONS
                    WHERE 1 = 1
                    """);
            List<Object> params = new ArrayList<>();
            if (StringUtils.isNotBlank(schemaName)) {
                sql.append(" AND FUNCTION_SCHEMA = ?");
                params.add(normalizeIdentifier(schemaName));
            }
            sql.append("\nORDER BY FUNCTION_SCHEMA, FUNCTION_NAME, ARGUMENT_SIGNATURE");
            routines.addAll(DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbObject dbObject = toDbObject(rs, ObjectType.FUNCTION, "FUNCTION_SCHEMA", "FUNCTION_NAME",
                        Objects.hash(readQuietly(rs, "FUNCTION_SCHEMA"), readQuietly(rs, "FUNCTION_NAME"), readQuietly(rs,
                                "ARGUMENT_SIGNATURE")));
                try {
                    // These queries select no COMMENT column, so toDbObject's COMMENT read fails
                    // silently, and the argument signature is set here in its place.
                    dbObject.setComment(rs.getString("ARGUMENT_SIGNATURE"));
                } catch (SQLException e) {
                    log.error("Failed to map Snowflake function row", e);
                }
                return dbObject;
            }));
        }
        if (wantsProcedures) {
            StringBuilder sql = new StringBuilder("""
                    SELECT PROCEDURE_SCHEMA, PROCEDURE_NAME, ARGUMENT_SIGNATURE
                    FROM INFORMATION_SCHEMA.PROCEDURES
                    WHERE 1 = 1
                    """);
            List<Object> params = new ArrayList<>();
            if (StringUtils.isNotBlank(schemaName)) {
                sql.append(" AND PROCEDURE_SCHEMA = ?");
                params.add(normalizeIdentifier(schemaName));
            }
            sql.append("\nORDER BY PROCEDURE_SCHEMA, PROCEDURE_NAME, ARGUMENT_SIGNATURE");
            routines.addAll(DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbObject dbObject = toDbObject(rs, ObjectType.PROCEDURE, "PROCEDURE_SCHEMA", "PROCEDURE_NAME",
                        Objects.hash(readQuietly(rs, "PROCEDURE_SCHEMA"), readQuietly(rs, "PROCEDURE_NAME"), readQuietly(rs,
                                "ARGUMENT_SIGNATURE")));
                try {
                    dbObject.setComment(rs.getString("ARGUMENT_SIGNATURE"));
                } catch (SQLException e) {
                    log.error("Failed to map Snowflake procedure row", e);
                }
                return dbObject;
            }));
        }
        return routines;
    }

    private List<DbObject> queryConstraintObjects(Connection conn, String schemaName) {
        // Lists primary key, unique, foreign key and check constraints. Each id hashes (schema,
        // table, name), the same triple loadConstraint uses. The owning table name is stored as
        // the comment, because a constraint name alone does not identify its table.
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_TYPE
                FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
                WHERE CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY', 'CHECK')
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND CONSTRAINT_SCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_NAME");
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(rs, ObjectType.CONSTRAINT, "CONSTRAINT_SCHEMA", "CONSTRAINT_NAME",
                    Objects.hash(readQuietly(rs, "CONSTRAINT_SCHEMA"), readQuietly(rs, "TABLE_NAME"), readQuietly(rs,
                            "CONSTRAINT_NAME")));
            try {
                dbObject.setComment(rs.getString("TABLE_NAME"));
            } catch (SQLException e) {
                log.error("Failed to map Snowflake constraint row", e);
            }
            return dbObject;
        });
    }

    /**
     * The caller computes objectId before the call, from the same row. A failed schema or name
     * read is logged, and the partly filled object is still returned, so one bad row does not fail
     * the list.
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
                // not every object query selects a COMMENT column
            }
        } catch (SQLException e) {
            log.error("Failed to map Snowflake object row", e);
        }
        return dbObject;
    }

    /**
     * Reads a table's or view's columns in ordinal order. The COALESCE calls turn missing length
     * and precision into 0, which renderColumnType and the length rule below read as "not given".
     * The ordinal position becomes the column's objectId.
     */
    private List<DbColumn> getColumns(String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, DATA_TYPE,
                       COALESCE(CHARACTER_MAXIMUM_LENGTH, 0) AS CHARACTER_MAXIMUM_LENGTH,
                       COALESCE(NUMERIC_PRECISION, 0) AS NUMERIC_PRECISION,
                       COALESCE(NUMERIC_SCALE, 0) AS NUMERIC_SCALE,
                       COALESCE(DATETIME_PRECISION, 0) AS DATETIME_PRECISION,
                       COLUMN_DEFAULT, IS_NULLABLE, COMMENT
                FROM INFORMATION_SCHEMA.COLUMNS
                WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                ORDER BY ORDINAL_POSITION
                """;

        return DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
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
                column.setTypeName(renderColumnType(typeName, length, precision, scale, dateTimePrecision));
                column.setType(adapter.getSqlType(typeName));
                // Character length wins when positive, otherwise numeric precision is used.
                // VARCHAR(100) gives 100, and NUMBER(38,0) has length 0 and so gives 38.
                column.setLength(length > 0 ? (long) length : precision);
                column.setScale(scale);
                column.setNullable("YES".equalsIgnoreCase(rs.getString("IS_NULLABLE")));
                column.setValue(rs.getString("COLUMN_DEFAULT"));
                column.setComment(rs.getString("COMMENT"));
            } catch (SQLException e) {
                log.error("Failed to map Snowflake column row", e);
            }
            return column;
        });
    }

    /**
     * Builds the type text shown to users. Character and binary types get (length), numeric types
     * get (precision,scale) with negative scale clamped to 0, and time types get (fractional
     * precision). Examples: NUMBER with 10 and 2 gives "NUMBER(10,2)", TIMESTAMP_NTZ with 9 gives
     * "TIMESTAMP_NTZ(9)", VARCHAR with length 0 gives "VARCHAR". A null type is shown as VARCHAR,
     * and unknown types pass through upper-cased.
     */
    private String renderColumnType(String typeName, int length, int precision, int scale, int dateTimePrecision) {
        String normalized = typeName == null ? "VARCHAR" : typeName.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "VARCHAR", "CHAR", "CHARACTER", "BINARY", "VARBINARY" -> length > 0 ? normalized + "(" + length + ")" : normalized;
            case "NUMBER", "NUMERIC", "DECIMAL" ->
                    precision > 0 ? normalized + "(" + precision + "," + Math.max(scale, 0) + ")" : normalized;
            case "TIME", "TIMESTAMP", "TIMESTAMP_NTZ", "TIMESTAMP_LTZ", "TIMESTAMP_TZ" ->
                    dateTimePrecision > 0 ? normalized + "(" + dateTimePrecision + ")" : normalized;
            default -> normalized;
        };
    }

    /**
     * Collects a table's constraint names, loads each in full through loadConstraint with the
     * table name as an extra filter, and drops any that vanish between the two queries. The final
     * order is the Java string order of the type text, then name. "CHECK" comes before "FOREIGN
     * KEY", then "PRIMARY KEY", then "UNIQUE".
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT CONSTRAINT_NAME
                FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
                WHERE CONSTRAINT_SCHEMA = ? AND TABLE_NAME = ?
                  AND CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE', 'FOREIGN KEY', 'CHECK')
                ORDER BY CONSTRAINT_TYPE, CONSTRAINT_NAME
                """;
        List<String> constraintNames = DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
                    try {
                        return rs.getString("CONSTRAINT_NAME");
                    } catch (SQLException e) {
                        log.error("Failed to read Snowflake constraint name", e);
                        return null;
                    }
                }).stream()
                .filter(Objects::nonNull)
                .toList();

        ArrayList<DbTable.Constraint> constraints = new ArrayList<>();
        for (String constraintName : constraintNames) {
            DbTable.Constraint constraint = loadConstraint(conn, schemaName, tableName, constraintName);
            if (constraint != null) {
                constraints.add(constraint);
            }
        }

        // Types are never null (loadConstraint defaults them to ""), and names come from the
        // non-null filter above, so the comparator does not meet nulls.
        constraints.sort((left, right) -> {
            if (Objects.equals(left.getType(), right.getType())) {
                return left.getName().compareTo(right.getName());
            }
            return left.getType().compareTo(right.getType());
        });
        return constraints;
    }

    /**
     * Loads one constraint's header, then its details by the adapter's type constant. As
     * buildConstraintDefinition's cases show, 1 is CHECK, 2 PRIMARY KEY, 3 UNIQUE and 4 FOREIGN
     * KEY. A null tableName leaves out the table filter, and LIMIT 1 then picks one match. Returns
     * null when no header row exists.
     */
    private DbTable.Constraint loadConstraint(Connection conn, String schemaName, String tableName, String constraintName) {
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTRAINT_NAME, CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_TYPE
                FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
                WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                """);
        List<Object> params = new ArrayList<>(List.of(schemaName, constraintName));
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
                log.error("Failed to read Snowflake constraint row", e);
            }
            return result;
        });
        if (row == null) {
            return null;
        }

        // The row's schema and table are preferred, and the arguments are used only when a column
        // came back null. With no table argument, the table name comes only from the row.
        String realSchema = Objects.toString(row.get("CONSTRAINT_SCHEMA"), schemaName);
        String realTable = Objects.toString(row.get("TABLE_NAME"), tableName);
        String type = Objects.toString(row.get("CONSTRAINT_TYPE"), "");

        DbTable.Constraint constraint = new DbTable.Constraint();
        constraint.setSchemaName(realSchema);
        constraint.setTableName(realTable);
        constraint.setName(constraintName);
        constraint.setObjectId(Objects.hash(realSchema, realTable, constraintName));
        constraint.setType(type);

        // Every non-check type lists its key columns in key order. The condition is those names
        // joined, so key columns ID and CODE give "ID, CODE". This query filters by schema and
        // constraint name only, not by table.
        if (adapter.toConstraintTypeConstant(type) != 1) {
            String keySql = """
                    SELECT COLUMN_NAME
                    FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE
                    WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    ORDER BY ORDINAL_POSITION
                    """;
            List<String> columnNames = DbUtil.queryForList(conn, keySql, List.of(realSchema, constraintName), rs -> {
                        try {
                            return rs.getString("COLUMN_NAME");
                        } catch (SQLException e) {
                            log.error("Failed to read Snowflake key column", e);
                            return null;
                        }
                    }).stream()
                    .filter(Objects::nonNull)
                    .toList();
            constraint.setColumnNames(new ArrayList<>(columnNames));
            constraint.setCondition(String.join(", ", columnNames));
        }

        // A check constraint replaces its condition with the stored CHECK_CLAUSE. Its column names
        // are not loaded.
        if (adapter.toConstraintTypeConstant(type) == 1) {
            String checkSql = """
                    SELECT CHECK_CLAUSE
                    FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS
                    WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    LIMIT 1
                    """;
            String checkClause = DbUtil.queryForObject(conn, checkSql, List.of(realSchema, constraintName), rs -> {
                try {
                    return rs.getString("CHECK_CLAUSE");
                } catch (SQLException e) {
                    log.error("Failed to read Snowflake check clause", e);
                    return null;
                }
            });
            constraint.setCondition(checkClause);
        }

        // For a foreign key, the referenced unique constraint is found through
        // REFERENTIAL_CONSTRAINTS, then its owning table and its key columns are read. refColumns
        // is a plain comma-joined string, not quoted.
        if (adapter.toConstraintTypeConstant(type) == 4) {
            String refSql = """
                    SELECT UNIQUE_CONSTRAINT_SCHEMA, UNIQUE_CONSTRAINT_NAME
                    FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS
                    WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                    LIMIT 1
                    """;
            Map<String, Object> refRow = DbUtil.queryForObject(conn, refSql, List.of(realSchema, constraintName), rs -> {
                Map<String, Object> result = new LinkedHashMap<>();
                try {
                    result.put("UNIQUE_CONSTRAINT_SCHEMA", rs.getString("UNIQUE_CONSTRAINT_SCHEMA"));
                    result.put("UNIQUE_CONSTRAINT_NAME", rs.getString("UNIQUE_CONSTRAINT_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to read Snowflake foreign key reference", e);
                }
                return result;
            });
            if (refRow != null) {
                String refConstraintSchema = Objects.toString(refRow.get("UNIQUE_CONSTRAINT_SCHEMA"), null);
                String refConstraintName = Objects.toString(refRow.get("UNIQUE_CONSTRAINT_NAME"), null);
                // Both parts of the reference must be present. Otherwise refSchema, refTable and
                // refColumns stay unset.
                if (refConstraintSchema != null && refConstraintName != null) {
                    String refTableSql = """
                            SELECT TABLE_NAME
                            FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
                            WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                            LIMIT 1
                            """;
                    constraint.setRefSchema(refConstraintSchema);
                    constraint.setRefTable(DbUtil.queryForObject(conn,
                            refTableSql,
                            List.of(refConstraintSchema, refConstraintName),
                            rs -> {
                                try {
                                    return rs.getString("TABLE_NAME");
                                } catch (SQLException e) {
                                    log.error("Failed to read Snowflake foreign key table", e);
                                    return null;
                                }
                            }));

                    String refColumnSql = """
                            SELECT COLUMN_NAME
                            FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE
                            WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME = ?
                            ORDER BY ORDINAL_POSITION
                            """;
                    List<String> refColumns = DbUtil.queryForList(conn,
                                    refColumnSql,
                                    List.of(refConstraintSchema, refConstraintName),
                                    rs -> {
                                        try {
                                            return rs.getString("COLUMN_NAME");
                                        } catch (SQLException e) {
                                            log.error("Failed to read Snowflake foreign key column", e);
                                            return null;
                                        }
                                    }).stream()
                            .filter(Objects::nonNull)
                            .toList();
                    constraint.setRefColumns(String.join(", ", refColumns));
                }
            }
        }
        return constraint;
    }

    /**
     * Returns the stored view text, or null when no row matches the exact schema and name.
     */
    private String getViewDefinition(String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT VIEW_DEFINITION
                FROM INFORMATION_SCHEMA.VIEWS
                WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                LIMIT 1
                """;
        return DbUtil.queryForObject(conn, sql, List.of(schemaName, objectName), rs -> {
            try {
                return rs.getString("VIEW_DEFINITION");
            } catch (SQLException e) {
                log.error("Failed to read Snowflake view text", e);
                return null;
            }
        });
    }

    /**
     * GET_DDL gets its arguments as string literals built into the SQL. The object type and the
     * dotted name (each part put through regularize with true) are escaped by escapeSqlLiteral, so
     * a single quote inside a name is doubled and cannot end the literal early.
     */
    private String loadGetDdl(Connection conn, String objectType, String schemaName, String objectName) {
        String sql = "SELECT GET_DDL('" + escapeSqlLiteral(objectType) + "', '"
                + escapeSqlLiteral(adapter.regularize(schemaName, true) + "." + adapter.regularize(objectName, true)) + "', TRUE)";
        return DbUtil.queryForObject(conn, sql, rs -> {
            try {
                return rs.getString(1);
            } catch (SQLException e) {
                log.error("Failed to read Snowflake GET_DDL result", e);
                return null;
            }
        });
    }

    /**
     * Rebuilds a constraint as an ALTER TABLE ... ADD CONSTRAINT statement from loadConstraint's
     * data. Table, constraint and key column names go through regularize with true. The check
     * clause and the foreign key's referenced column string are inserted as loaded. A type
     * constant outside 1–4 gives null, which loadDDL reports as unsupported.
     */
    private String buildConstraintDefinition(Connection conn, String schemaName, String constraintName) {
        DbTable.Constraint constraint = loadConstraint(conn, schemaName, null, constraintName);
        if (constraint == null) {
            return null;
        }

        String qualifiedTable = adapter.regularize(constraint.getSchemaName(), true) + "." + adapter.regularize(constraint.getTableName(), true);
        String quotedName = adapter.regularize(constraint.getName(), true);
        String quotedColumns = constraint.getColumnNames().stream()
                .map(columnName -> adapter.regularize(columnName, true))
                .collect(Collectors.joining(", "));

        return switch (adapter.toConstraintTypeConstant(constraint.getType())) {
            case 1 -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " CHECK (" + constraint.getCondition() + ");";
            case 2 -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " PRIMARY KEY (" + quotedColumns + ");";
            case 3 -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " UNIQUE (" + quotedColumns + ");";
            case 4 ->
                    "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " FOREIGN KEY (" + quotedColumns + ")"
                            + " REFERENCES " + adapter.regularize(constraint.getRefSchema(), true) + "."
                            + adapter.regularize(constraint.getRefTable(), true) + " (" + constraint.getRefColumns() + ");";
            default -> (String) null;
        };
    }

    /**
     * Reads every overload of one function or procedure name, ordered by signature. Each overload
     * with a non-blank body becomes a header line plus the stripped body, and blocks are separated
     * by a blank line. A function F with signature (X NUMBER) returning NUMBER starts with "--
     * FUNCTION: F(X NUMBER) RETURNS NUMBER". A missing signature shows as "()". No usable body
     * gives null.
     */
    private String loadRoutineDefinition(Connection conn, String schemaName, String objectName, boolean function) {
        String sql = function
                ? """
                SELECT ARGUMENT_SIGNATURE, DATA_TYPE, FUNCTION_DEFINITION
                FROM INFORMATION_SCHEMA.FUNCTIONS
                WHERE FUNCTION_SCHEMA = ? AND FUNCTION_NAME = ?
                ORDER BY ARGUMENT_SIGNATURE
                """
                : """
                SELECT ARGUMENT_SIGNATURE, PROCEDURE_DEFINITION
                FROM INFORMATION_SCHEMA.PROCEDURES
                WHERE PROCEDURE_SCHEMA = ? AND PROCEDURE_NAME = ?
                ORDER BY ARGUMENT_SIGNATURE
                """;
        List<String> texts = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
                    try {
                        String signature = Objects.toString(rs.getString("ARGUMENT_SIGNATURE"), "()");
                        String definition = function ? rs.getString("FUNCTION_DEFINITION") : rs.getString("PROCEDURE_DEFINITION");
                        if (StringUtils.isBlank(definition)) {
                            return null;
                        }
                        String header = function
                                ? "-- FUNCTION: " + objectName + signature + " RETURNS " + rs.getString("DATA_TYPE")
                                : "-- PROCEDURE: " + objectName + signature;
                        return header + "\n" + definition.strip();
                    } catch (SQLException e) {
                        log.error("Failed to read Snowflake routine text", e);
                        return null;
                    }
                }).stream()
                .filter(Objects::nonNull)
                .toList();
        return texts.isEmpty() ? null : String.join("\n\n", texts);
    }

    /**
     * Describes each result column from JDBC metadata. Index is zero-based while JDBC columns
     * start at 1, and length comes from getPrecision. Columns are appended in result order, which
     * is the order rows are filled in.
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
     * The fallback value reader. On failure it still adds null, so the row keeps one entry per
     * column and stays aligned with the column list.
     */
    private void processSelfData(Integer index, ResultSet rs, DbData.Row row) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get Snowflake column value", e);
            row.add(null);
        }
    }

    /**
     * Trims, then removes one trailing "/" and after that one trailing ";". "SELECT 1;/" becomes
     * "SELECT 1", but "SELECT 1; /" becomes "SELECT 1; " because trimming happens only once. Null
     * becomes an empty string.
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
     * Lets mapper lambdas read a column without handling SQLException. A failed read is logged and
     * gives null, which then goes into Objects.hash for the object id.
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
     * Doubles backslashes and single quotes for a single-quoted SQL literal, so a'b becomes a''b
     * and a\b becomes a\\b. Null becomes an empty string.
     */
    private String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Used on error paths so a failing close is only logged and the caller still returns the
     * original error.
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
