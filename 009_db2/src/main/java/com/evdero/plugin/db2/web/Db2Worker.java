/*
 * Implements the Db2 side of the database worker. It opens JDBC sessions, browses the SYSCAT
 * catalog views, rebuilds DDL text, runs statements with paged results, and produces explain
 * plans. connect stores a Session under a random id in the inherited sessionMap. Every later call
 * passes that id, and getConnection reopens a closed connection from the stored DbCfg. A SELECT in
 * execute returns at most 50 rows and parks the open ResultSet in the Session under an rsId.
 * loadMoreData pages through it until it is exhausted, and closeResultSet releases it early.
 * Cancellation works through the executionId that registerStatement and registerResultSet record
 * before rows are read.
 */
package com.evdero.plugin.db2.web;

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
import java.sql.Blob;
import java.sql.CallableStatement;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * IBM Db2 后台逻辑实现。
 *
 * <p>以原生 JDBC 与 {@code SYSCAT} 目录视图为主。</p>
 */
@Slf4j
public class Db2Worker extends AbstractWorker {
    /**
     * Used by buildJdbcUrl whenever the configured port is null or 0.
     */
    private static final int DEFAULT_PORT = 50000;
    /**
     * Appended to every catalog query. Db2's WITH UR clause reads with uncommitted-read isolation,
     * so browsing the catalog does not wait on locks held by open transactions. The leading
     * newline keeps the clause off a line that ends in an SQL comment or an open clause.
     */
    private static final String CATALOG_READ_SUFFIX = "\nWITH UR";

    /**
     * Adapter root types as plain names, with underscores turned into spaces. getObjectsFast
     * passes them to getObjectList when the request is not searchable, and hasType then compares
     * them against literal names such as "TABLE".
     */
    private final List<String> rootTypes = Stream.of(adapter.getRootTypes())
            .map(Enum::name)
            .map(name -> name.replace("_", " "))
            .toList();

    /**
     * The constructor creates one Db2Adapter per worker. Every session of this worker shares that
     * adapter, including the default schema that setDefaultSchema changes.
     */
    public Db2Worker(Memo memo) {
        super(memo, new Db2Adapter());
    }

    @Override
    public Result<String> connect(DbCfg dbCfg) {
        // 连接参数既包含用户名密码，也支持扩展 JDBC 选项透传给驱动。
        Properties props = buildConnectionProperties(dbCfg);
        // Host, port and database name come from the config; see buildJdbcUrl for the defaults.
        String jdbcUrl = buildJdbcUrl(dbCfg);
        final Connection conn;
        final String sessionId;

        try {
            // connectWithDriver throws rather than returning null when no driver accepts the URL,
            // so the failure usually arrives through the SQLException branch.
            conn = connectWithDriver(jdbcUrl, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // 关闭自动提交，事务由手动提交/回滚控制。
            conn.setAutoCommit(false);

            // The random id is the only handle the caller gets back. The Session keeps the DbCfg
            // so that getConnection can rebuild the connection later with the same URL and
            // properties.
            sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
        } catch (SQLException e) {
            log.error("Failed to connect to DB2", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        return ResultGenerator.genOkResult(sessionId);
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        // A schema change needs a live session, but this method reads the stored connection
        // directly and does not reconnect it.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The SET statement runs first, so a failure leaves the adapter's default schema
        // unchanged. Because the adapter is shared, a success changes that default for every
        // session of this worker, not just this one.
        try (var stmt = conn.createStatement()) {
            // 先在连接上切换当前 schema。
            stmt.execute(adapter.getChangeSchemaSQL(schemaName));
            // 同步更新 adapter 内的默认 schema。
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage()
            );
        }
    }

    @Override
    protected Connection getConnection(String sessionId) {
        // An unknown session id yields null, and every caller turns null into a SessionInvalid
        // result.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }

        Connection conn = session.getConnection();
        try {
            // An open connection is reused as is. Only a null or closed one triggers a reconnect.
            if (conn != null && !conn.isClosed()) {
                return conn;
            }

            // The reconnect uses the same URL and properties as connect, switches off auto-commit
            // again and stores the new connection in the Session. Work left uncommitted on the
            // closed connection is not carried over.
            DbCfg dbCfg = session.getDbCfg();
            conn = connectWithDriver(buildJdbcUrl(dbCfg), buildConnectionProperties(dbCfg));
            if (conn == null) {
                return null;
            }
            conn.setAutoCommit(false);
            session.setConnection(conn);
            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to DB2", e);
            return null;
        }
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Lists every schema in the catalog, trimmed and sorted by name, with no filter.
        String sql = """
                SELECT TRIM(SCHEMANAME) as SCHEMANAME, OWNER, REMARKS
                FROM SYSCAT.SCHEMATA
                ORDER BY SCHEMANAME
                """  + CATALOG_READ_SUFFIX;

        try {
            // The schema name doubles as the schema id. If reading a row fails, the error is
            // logged and a partly filled DBSchema is still returned in the list.
            List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
                DBSchema schema = new DBSchema();
                try {
                    schema.setSchemaName(rs.getString("SCHEMANAME"));
                    schema.setSchemaId(rs.getString("SCHEMANAME"));
                } catch (SQLException e) {
                    log.error("Failed to map schema row", e);
                }
                return schema;
            });

            return ResultGenerator.genOkResult(schemaList);
        } catch (RuntimeException e) {
            log.error("Failed to get DB2 schemas", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Each requested category runs its own catalog query, and the results are appended in a
        // fixed order: tables, views, indexes, sequences, routines, triggers, constraints. A null
        // or empty objectTypes list selects every category (see hasType).
        List<DbObject> objectList = new ArrayList<>();
        try {
            // 按对象类别拆分目录查询。
            if (hasType(objectTypes, "TABLE")) {
                objectList.addAll(queryTableObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "VIEW")) {
                objectList.addAll(queryViewObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "INDEX")) {
                objectList.addAll(queryIndexObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "SEQUENCE")) {
                objectList.addAll(querySequenceObjects(conn, schemaName));
            }
            // 函数和存储过程共用一次查询，内部再按 ROUTINETYPE 区分。
            if (hasType(objectTypes, "FUNCTION") || hasType(objectTypes, "PROCEDURE")) {
                objectList.addAll(queryRoutineObjects(conn, schemaName, objectTypes));
            }
            if (hasType(objectTypes, "TRIGGER")) {
                objectList.addAll(queryTriggerObjects(conn, schemaName));
            }
            if (hasType(objectTypes, "CONSTRAINT")) {
                objectList.addAll(queryConstraintObjects(conn, schemaName));
            }
            return ResultGenerator.genOkResult(objectList);
        } catch (RuntimeException e) {
            log.error("Failed to get DB2 object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        // 可导出的对象类型由 Db2Adapter.exportableType() 统一声明，这里只负责映射回对象目录查询。
        List<String> objectTypes = ((Db2Adapter) adapter).exportableType()
                .stream()
                .map(Enum::name)
                .toList();
        // The enum names are passed on unchanged, so they must match the literals that
        // getObjectList tests, such as "TABLE" and "PROCEDURE".
        return getObjectList(sessionId, schemaName, objectTypes);
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Type codes T and U are the same ones queryTableObjects and isTableType use for tables.
        // COALESCE turns a missing CARD statistic into a row count of 0.
        StringBuilder sql = new StringBuilder("""
                SELECT trim(TABSCHEMA) as TABSCHEMA, TABNAME, REMARKS, TBSPACE, COALESCE(CARD, 0) AS CARD
                FROM SYSCAT.TABLES
                WHERE TYPE IN ('T', 'U')
                """);
        List<Object> params = new ArrayList<>();
        // A blank schema name lists tables from every schema. Otherwise the name is unquoted by
        // normalizeIdentifier and bound as a parameter.
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND TABSCHEMA = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABNAME").append(CATALOG_READ_SUFFIX);

        try {
            List<DbTable> tables = DbUtil.queryForList(conn, sql.toString(), params, rs -> {
                DbTable table = new DbTable();
                try {
                    table.setSchemaName(rs.getString("TABSCHEMA"));
                    table.setName(rs.getString("TABNAME"));
                    // The id is a hash of schema and table name, so it stays the same across calls
                    // but is not unique by construction.
                    table.setObjectId(Objects.hash(table.getSchemaName(), table.getName()));
                    table.setComment(rs.getString("REMARKS"));
                    table.setTablespace(rs.getString("TBSPACE"));
                    table.setRowCount(rs.getLong("CARD"));
                } catch (SQLException e) {
                    log.error("Failed to map DB2 table row", e);
                }
                return table;
            });

            return ResultGenerator.genOkResult(tables);
        } catch (RuntimeException e) {
            log.error("Failed to get DB2 tables", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Both names are normalized once here, and the normalized forms are bound in every later
        // catalog query of this method.
        String normalizedSchema = normalizeIdentifier(schemaName);
        String normalizedObject = normalizeIdentifier(objectName);

        String sql = """
                SELECT TABSCHEMA, TABNAME, TYPE, REMARKS, TBSPACE, COALESCE(CARD, 0) AS CARD
                FROM SYSCAT.TABLES
                WHERE TABSCHEMA = ? AND TABNAME = ?
                FETCH FIRST 1 ROWS ONLY
                """ + CATALOG_READ_SUFFIX;

        try {
            // The row is copied into a map so that the cursor can close before the follow-up
            // column, constraint, index and trigger queries run on the same connection.
            Map<String, Object> tableRow = DbUtil.queryForObject(
                    conn,
                    sql,
                    List.of(normalizedSchema, normalizedObject),
                    rs -> {
                        Map<String, Object> row = new LinkedHashMap<>();
                        try {
                            row.put("TABSCHEMA", rs.getString("TABSCHEMA"));
                            row.put("TABNAME", rs.getString("TABNAME"));
                            row.put("TYPE", rs.getString("TYPE"));
                            row.put("REMARKS", rs.getString("REMARKS"));
                            row.put("TBSPACE", rs.getString("TBSPACE"));
                            row.put("CARD", rs.getLong("CARD"));
                        } catch (SQLException e) {
                            log.error("Failed to read DB2 table/view row", e);
                        }
                        return row;
                    }
            );

            // A null row means no catalog entry matched, and the error names the object as the
            // caller gave it.
            if (tableRow == null) {
                return ResultGenerator.genFailedResult(
                        ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName)
                );
            }

            List<DbColumn> columns = getColumns(normalizedSchema, normalizedObject, conn);
            // A null TYPE becomes an empty string, which fails isTableType and so takes the view
            // branch.
            String type = Objects.toString(tableRow.get("TYPE"), "");

            // Tables get columns, constraints, indexes, triggers, tablespace and row count. Each
            // detail list comes from its own catalog query.
            if (isTableType(type)) {
                DbTable table = new DbTable();
                table.setSchemaName(normalizedSchema);
                table.setName(normalizedObject);
                table.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
                table.setComment((String) tableRow.get("REMARKS"));
                table.setTablespace((String) tableRow.get("TBSPACE"));
                table.setRowCount(((Number) tableRow.getOrDefault("CARD", 0L)).longValue());
                table.getColumns().addAll(columns);
                table.getConstraints().addAll(getConstraints(normalizedSchema, normalizedObject, conn));
                table.getIndices().addAll(getIndices(normalizedSchema, normalizedObject, conn));
                table.getTriggers().addAll(getTriggers(normalizedSchema, normalizedObject, conn));
                return ResultGenerator.genOkResult(table);
            }

            // Any TYPE code other than T or U ends up here as a view with columns, triggers and
            // the SYSCAT.VIEWS text as its definition.
            DbView view = new DbView();
            view.setSchemaName(normalizedSchema);
            view.setName(normalizedObject);
            view.setObjectId(Objects.hash(normalizedSchema, normalizedObject));
            view.setComment((String) tableRow.get("REMARKS"));
            view.getColumns().addAll(columns);
            view.getTriggers().addAll(getTriggers(normalizedSchema, normalizedObject, conn));
            view.setDefinition(getViewDefinition(normalizedSchema, normalizedObject, conn));
            return ResultGenerator.genOkResult(view);
        } catch (RuntimeException e) {
            log.error("Failed to get DB2 table/view", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // One row is returned per index column, ordered by COLSEQ. The LEFT JOIN still yields a
        // single row for an index with no column rows, and renderIndexColumn then returns null for
        // it. CONSTTYPE is a constant NULL in this query.
        String sql = """
                SELECT i.INDSCHEMA, i.INDNAME, i.TABSCHEMA, i.TABNAME, i.UNIQUERULE,
                       COALESCE(i.INDEXTYPE, '') AS INDEXTYPE5,
                       CAST(NULL AS CHAR(1)) AS CONSTTYPE, col.COLNAME, col.COLSEQ, col.COLORDER, col.VIRTUAL, col.TEXT
                FROM SYSCAT.INDEXES i
                LEFT JOIN SYSCAT.INDEXCOLUSE col
                    ON col.INDSCHEMA = i.INDSCHEMA AND col.INDNAME = i.INDNAME
                WHERE i.INDSCHEMA = ? AND i.INDNAME = ?
                ORDER BY col.COLSEQ
                """ + CATALOG_READ_SUFFIX;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, normalizeIdentifier(schemaName));
            ps.setString(2, normalizeIdentifier(indexName));
            try (var rs = ps.executeQuery()) {
                // The index header is built from the first row only. Every row, the first
                // included, then adds at most one column name.
                DbTable.Index index = null;
                while (rs.next()) {
                    if (index == null) {
                        index = new DbTable.Index();
                        index.setSchemaName(rs.getString("INDSCHEMA"));
                        index.setIndexName(rs.getString("INDNAME"));
                        index.setTableName(rs.getString("TABNAME"));
                        index.setObjectId(Objects.hash(index.getSchemaName(), index.getIndexName()));
                        index.setType(rs.getString("INDEXTYPE5"));

                        String uniqueRule = rs.getString("UNIQUERULE");
                        // UNIQUERULE values U and P both count as unique. Since CONSTTYPE is
                        // always NULL here, P in UNIQUERULE alone sets the primary flag and the
                        // constraint flag stays false.
                        index.setUnique("U".equals(uniqueRule) || "P".equals(uniqueRule));
                        index.setPrimaryIndex("P".equals(rs.getString("CONSTTYPE")) || "P".equals(uniqueRule));
                        index.setConstraint(StringUtils.isNotBlank(rs.getString("CONSTTYPE")));
                    }

                    String columnName = renderIndexColumn(rs);
                    if (columnName != null) {
                        index.getColumnNames().add(columnName);
                    }
                }

                // No rows at all means the index does not exist.
                if (index == null) {
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound"));
                }
                return ResultGenerator.genOkResult(index);
            }
        } catch (SQLException e) {
            log.error("Failed to get DB2 index", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            // Passing a null table name lets loadConstraint find the constraint by schema and name
            // alone and take the table from the catalog row.
            DbTable.Constraint constraint = loadConstraint(conn, normalizeIdentifier(schemaName), null, normalizeIdentifier(constraintName));
            if (constraint == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound"));
            }
            return ResultGenerator.genOkResult(constraint);
        } catch (RuntimeException e) {
            log.error("Failed to get DB2 constraint", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The names are normalized once. Every branch below binds them as they are, and the TABLE
        // branch relies on normalization leaving them unchanged a second time.
        String schemaName = normalizeIdentifier(dbObject.getSchemaName());
        String objectName = normalizeIdentifier(dbObject.getObjectName());

        String definition;
        try {
            // Each branch yields the DDL text, or null when the object is missing or the type is
            // not handled. Runtime failures from the catalog helpers are caught below.
            definition = switch (dbObject.getObjectType()) {
                case TABLE -> {
                    // schemaName and objectName are already normalized. Normalizing them again in
                    // getTableAndView leaves unquoted names unchanged.
                    Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, objectName);
                    // A success code with a DbView payload also yields null, so a view requested
                    // as TABLE ends with the unsupported-type message.
                    yield result.getCode() == 200 && result.getData() instanceof DbTable table
                            ? adapter.getTableDDL(table, option)
                            : null;
                }
                case VIEW -> {
                    // SYSCAT.VIEWS.TEXT holds the whole CREATE VIEW statement.
                    String viewText = getViewDefinition(schemaName, objectName, conn);
                    yield viewText == null ? null : viewText.strip();
                }
                // Index, constraint and sequence DDL is rebuilt from catalog rows. Routine and
                // trigger DDL is taken from the stored TEXT column.
                case INDEX -> buildIndexDefinition(conn, schemaName, objectName);
                case CONSTRAINT -> buildConstraintDefinition(conn, schemaName, objectName);
                case SEQUENCE -> buildSequenceDefinition(conn, schemaName, objectName);
                case FUNCTION, PROCEDURE -> loadRoutineDefinition(conn, schemaName, objectName);
                case TRIGGER -> loadTriggerDefinition(conn, schemaName, objectName);
                default -> null;
            };
        } catch (RuntimeException e) {
            log.error("Failed to load DB2 DDL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        // Every null definition, whether from an object that was not found or from an unhandled
        // type, is reported as UnsupportedObjectType.
        if (definition != null) {
            return ResultGenerator.genOkResult(definition);
        }
        return ResultGenerator.genFailedResult(
                ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName)
        );
    }

    /**
     * 只有 INSERT 语句才启用 {@code RETURN_GENERATED_KEYS}，以便执行后按生成的键回读新插入行。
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

        // Trailing "/" and ";" are removed before preparing (see normalizeSql). The cleaned text
        // is written back so that history and later steps see what actually ran.
        String sql = normalizeSql(sqlWrapper.getSql());
        sqlWrapper.setSql(sql);
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        // The statement is declared outside the try block so that both catch branches can close
        // it.
        PreparedStatement stmt = null;
        try {
            long t1 = System.currentTimeMillis();
            // 分页读取时使用可滚动/只读游标，确保“加载更多”能继续消费同一个 ResultSet。
            stmt = sqlWrapper.isInsert()
                    ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                    : conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // A null parameter list is treated as empty, and each value goes through
            // processInParam with its zero-based position.
            List<Object> inParams = sqlWrapper.getInParams() == null ? Collections.emptyList() : sqlWrapper.getInParams();
            for (int i = 0; i < inParams.size(); i++) {
                try {
                    processInParam(sqlWrapper, i, conn, stmt, inParams.get(i));
                } catch (Exception e) {
                    // 参数映射失败时尽早释放 Statement。
                    log.error("Failed to set parameter", e);
                    stmt.close();
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }

            // A null or repeated executionId is passed through unchanged to the inherited
            // registration methods.
            String executionId = sqlWrapper.getExecutionId();
            // 执行开始前按 executionId 登记当前 Statement，以便取消。
            registerStatement(executionId, stmt);
            // execute() returns true when the first result is a ResultSet. That flag selects
            // between the paging branch and the update-count branch below.
            boolean isResultSet = stmt.execute();
            // 结果按页返回，这里设置 JDBC fetch size 以减少往返次数。
            stmt.setFetchSize(50);

            // The DbData is built here and returned to the caller as the payload of the result.
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            Table defaultTable = sqlWrapper.getDefaultTable();
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                // SELECT 路径会把当前游标托管到 Session 中，供“加载更多”和关闭结果集复用。
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                populateColumns(dbData, metaData);

                // The ROWID column is added only for a simple single-table select. Names from the
                // parsed statement are regularized with false and then normalized. A missing
                // schema falls back to the adapter's default schema, which setDefaultSchema
                // controls. The column is added only when hasAllRefColumns accepts it against the
                // columns already listed.
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    // 单表简单查询时额外补充一个虚拟 ROWID 列，用于定位行。
                    String tableName = normalizeIdentifier(adapter.regularize(defaultTable.getName(), false));
                    String schemaName = defaultTable.getSchemaName() != null
                            ? normalizeIdentifier(adapter.regularize(defaultTable.getSchemaName(), false))
                            : normalizeIdentifier(((Db2Adapter) adapter).getDefaultSchema());
                    DbData.Column rowIdColumn = getVirtualRowId(conn, schemaName, tableName);
                    if (hasAllRefColumns(dbData, rowIdColumn)) {
                        dbData.addColumn(rowIdColumn);
                    }
                }

                // Every column of a row goes through processData. For column types it hands back,
                // the callback stores the plain getObject value.
                while (rs.next()) {
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                    }
                    dbData.addRow(row);

                    // The page limit is tested before the cancel flag. A row that fills the page
                    // ends the loop even when cancellation was requested after it.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                    // The cancel flag is checked after each row is read. A cancelled run returns
                    // the rows collected so far with pause set.
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                }
                // An empty result also closes here, because JDBC's isAfterLast is false for a
                // result set with no rows. Paging ends early only when rows remain. For example,
                // 120 rows give 50 here and keep an rsId, then 50 more, and the third call returns
                // 20 and closes. Exactly 50 rows also keep an rsId, because the loop stops before
                // next() reports the end; the following loadMoreData returns no rows and closes.
                if (rs.isAfterLast() || dbData.getRows().isEmpty()) {
                    rs.close();
                    closeQuietly(stmt);
                    dbData.setRsId(null);
                } else {
                    // The parked ResultSet keeps its statement open until loadMoreData exhausts it
                    // or closeResultSet removes it.
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                // For an INSERT into a known table, the new row is read back (see
                // populateInsertedRow). The DbData then carries columns and rows even though no
                // ResultSet was returned.
                if (sqlWrapper.isInsert() && defaultTable != null) {
                    populateInsertedRow(conn, session, dbData, stmt, defaultTable);
                }
                dbData.setUpdateCount(stmt.getUpdateCount());
                dbData.setUncommitted(true);
                stmt.close();
            }

            // A statement that changed rows is committed only when the wrapper asks for
            // auto-commit. Statements that are not DML, per the wrapper, are committed whatever
            // their count, while DML that changed nothing leaves the transaction untouched.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);

            // History records the normalized SQL, the start time and the measured duration.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // On failure the SQLState and vendor error code travel with the failed result, so the
            // caller can branch on them.
            closeQuietly(stmt);
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (IOException e) {
            closeQuietly(stmt);
            log.error("Failed to process input stream", e);
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage())
            );
        }
    }

    /**
     * 复用 PreparedStatement 批量接口执行同一 SQL 的多组参数。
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

        // try-with-resources closes the statement on every return path. Each early return also
        // unregisters the executionId.
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // 批量路径同样登记 Statement，使其可被取消。
            registerStatement(executionId, pstmt);
            long t1 = System.currentTimeMillis();
            // Every inner list is one row of parameters for the same SQL, bound by position and
            // then queued with addBatch.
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

            // The per-row counts are summed. When that sum is negative, as with JDBC's
            // SUCCESS_NO_INFO of -2 per row, the number of parameter rows is reported instead:
            // three such rows sum to -6 and the count becomes 3.
            int updateCount = IntStream.of(pstmt.executeBatch()).sum();
            DbData dbData = new DbData();
            dbData.setUpdateCount(updateCount < 0 ? params.size() : updateCount);
            // Uses the same commit rule as execute. Without auto-commit, any positive count marks
            // the data as uncommitted.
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

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // An rsId that is unknown or already closed gives InvalidResult.
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }

        // The executionId stored with the ResultSet at first execution is registered again, so a
        // cancel can reach this page as well.
        String executionId = session.getExecutionId(rsId);
        // 加载更多仍属于原 SELECT 的取消范围，因此继续沿用首次执行注册到 Session 中的 executionId。
        registerResultSet(executionId, rs);

        try {
            DbData dbData = new DbData();
            long t1 = System.currentTimeMillis();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Column metadata is sent again with every page, built from the same ResultSet.
            populateColumns(dbData, metaData);

            // Uses the same 50-row page and the same check order as execute: page full first, then
            // the cancel flag.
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

            // Once the cursor has passed the last row, the result set and its statement are both
            // released and no rsId is returned.
            if (rs.isAfterLast()) {
                dbData.setRsId(null);
                // The owning statement is read before the result set is closed, since a closed
                // ResultSet need not answer getStatement.
                Statement owner = rs.getStatement();
                session.removeResultSet(rsId).close();
                closeQuietly(owner);
                // 结果集完全消费完后，同时释放 ResultSet 与 executionId 的映射，避免取消命中已结束查询。
                unregisterResultSet(executionId);
            } else {
                dbData.setRsId(rsId);
            }

            long t2 = System.currentTimeMillis();
            dbData.setDuration(t2 - t1);

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("Failed to load more DB2 data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process DB2 input stream", e);
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage())
            );
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // A Blob handle stored in the session takes priority over a cached stream under the same
        // id.
        Blob blob = session.getBlob(blobId);
        if (blob != null) {
            try {
                return ResultGenerator.genOkResult(blob.getBinaryStream());
            } catch (SQLException e) {
                log.error("Failed to get DB2 BLOB input stream", e);
                return ResultGenerator.genFailedResult(
                        ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage())
                );
            }
        }

        // 没有 BLOB 句柄时，blobId 对应的是会话内缓存的流对象。
        // 支持 mark 的流先回到起始位置，保证能重新读取完整内容。
        InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }
        try {
            // Streams without mark support are returned at their current position, so content read
            // earlier may not be read again.
            if (stream.markSupported()) {
                stream.reset();
            }
            return ResultGenerator.genOkResult(stream);
        } catch (IOException e) {
            log.error("Failed to reset DB2 binary stream", e);
            return ResultGenerator.genFailedResult(
                    ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage())
            );
        }
    }

    @Override
    public Result<Void> commit(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            // 事务控制使用标准 JDBC commit。
            conn.commit();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to commit DB2 transaction", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CommitFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            // 回滚也走标准 JDBC 事务接口。
            conn.rollback();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to rollback DB2 transaction", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The executionId is looked up while the result set entry still exists in the session.
        String executionId = session.getExecutionId(rsId);
        ResultSet rs = session.removeResultSet(rsId);
        // An unknown or already closed rsId counts as success, so closing twice is harmless.
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }

        try {
            rs.close();
        } catch (SQLException e) {
            // 关闭失败只记录日志，不影响返回结果。
            log.error("Failed to close DB2 result set", e);
        } finally {
            // 无论关闭是否报错，都要把 executionId 从取消索引里移除。
            unregisterResultSet(executionId);
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = normalizeSql(sqlWrapper.getSql());
        try {
            // The first attempt assumes the explain tables already exist.
            return ResultGenerator.genOkResult(explainOnce(conn, sql));
        } catch (SQLException | RuntimeException e) {
            SQLException sqlException = unwrapSqlException(e);
            // The install is attempted only when an SQLException found in the cause chain has
            // SQLSTATE 42704 and a message naming an EXPLAIN_ table. A failing retry is reported
            // as it stands and is not retried again.
            if (sqlException != null && isMissingExplainTable(sqlException)) {
                // 只有在缺少 EXPLAIN_* 表时才自动安装并重试，其他 explain 失败直接返回。
                try {
                    installExplainTables(conn);
                    return ResultGenerator.genOkResult(explainOnce(conn, sql));
                } catch (SQLException | RuntimeException retryException) {
                    return buildExplainFailure(retryException);
                }
            }

            return buildExplainFailure(e);
        }
    }

    /**
     * searchable picks cacheTypes, inherited from the base class, and otherwise this class's
     * rootTypes list.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // 快慢路径当前共用同一对象查询。
        return getObjectList(sessionId, schemaName, searchable ? cacheTypes : rootTypes);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try {
            // Skips the table lookup that getTableAndView performs and returns only the
            // SYSCAT.COLUMNS rows, which are empty for an unknown table.
            return ResultGenerator.genOkResult(
                    getColumns(normalizeIdentifier(schemaName), normalizeIdentifier(tableName), conn)
            );
        } catch (RuntimeException e) {
            log.error("Failed to get fast DB2 columns", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Db2 扩展参数允许以“分组 -> 键值”的形式透传给 JDBC Properties。
     *
     * <p>这里不预设具体键名，交由注册配置与驱动版本决定可用参数。</p>
     */
    private Properties buildConnectionProperties(DbCfg dbCfg) {
        // A user is set only when it is not blank. The password is set whenever it is not null,
        // even when it is empty.
        Properties props = new Properties();
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null) {
            props.setProperty("password", dbCfg.getDbPwd());
        }

        // The outer keys of dbOpt only group the options and are never sent to the driver. Blank
        // values are dropped, and a key that appears in two groups keeps the value from the group
        // iterated last.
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
        // A blank host falls back to localhost.
        String host = StringUtils.isNotBlank(dbCfg.getDbHost()) ? dbCfg.getDbHost() : "localhost";
        // A null or 0 port becomes 50000.
        int port = dbCfg.getDbPort() == null || dbCfg.getDbPort() == 0 ? DEFAULT_PORT : dbCfg.getDbPort();
        String databaseName = dbCfg.getDbSid();
        if (databaseName == null) {
            databaseName = "";
        }
        if (databaseName.startsWith("/")) {
            databaseName = databaseName.substring(1);
        }
        return "jdbc:db2://" + host + ":" + port + "/" + databaseName;
    }

    /**
     * 显式从 JPMS layer 与插件 classloader 中挑选能处理该 URL 的驱动实现。
     */
    private Connection connectWithDriver(String url, Properties props) throws SQLException {
        // Drivers visible in the plugin's module layer are tried first. An SQLException from that
        // pass propagates at once, so the class-loader pass runs only when the layer pass returned
        // null.
        ModuleLayer layer = getClass().getModule().getLayer();
        if (layer != null) {
            Connection conn = tryDriversFromLoader(ServiceLoader.load(layer, Driver.class), url, props);
            if (conn != null) {
                return conn;
            }
        }

        // Second pass: drivers found through this class's class loader.
        Connection conn = tryDriversFromLoader(ServiceLoader.load(Driver.class, getClass().getClassLoader()), url, props);
        if (conn != null) {
            return conn;
        }

        throw new SQLException("No suitable DB2 driver found for " + url);
    }

    private Connection tryDriversFromLoader(ServiceLoader<Driver> serviceLoader, String url, Properties props) throws SQLException {
        SQLException lastException = null;
        // Drivers are tried in the order the ServiceLoader supplies them, and the first non-null
        // connection wins. A driver that rejects the URL returns null and is skipped.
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
        // The last driver error is rethrown only when no driver connected. If no driver threw and
        // none connected, null lets the caller try the next source.
        if (lastException != null) {
            throw lastException;
        }
        return null;
    }

    private boolean hasType(List<String> objectTypes, String typeName) {
        // A null or empty list means every type is wanted, so an unfiltered request loads all
        // categories.
        return objectTypes == null || objectTypes.isEmpty() || objectTypes.contains(typeName);
    }

    private boolean isTableType(String type) {
        // These are the same table codes the table queries filter on. Views use V and W in
        // queryViewObjects.
        return "T".equals(type) || "U".equals(type);
    }

    /**
     * 去掉包裹的双引号并统一转成大写，用于目录视图查询的 JDBC 绑定。
     */
    private String normalizeIdentifier(String identifier) {
        // Leading and trailing whitespace is removed even when the name is not quoted. Null passes
        // through, and a parameterized query then binds it as SQL NULL.
        if (identifier == null) {
            return null;
        }
        // Input of the form "My""Name" becomes My"Name. The surrounding quotes are removed and
        // doubled quotes are collapsed. Names are otherwise kept as given: the object list hands
        // back catalog names, which may be lower or mixed case; names read from a statement are
        // folded first, as Db2 folds them (the adapter's regularize).
        String normalized = identifier.trim();
        // A quote at both ends is required. A name like "abc with no closing quote is kept as is.
        if (normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1).replace("\"\"", "\"");
        }
        return normalized;
    }

    /**
     * 通过 {@code EXPLAIN PLAN FOR ...} 生成执行计划，再读取最近一次 EXPLAIN_STATEMENT 对应的算子记录。
     */
    private ExplainData explainOnce(Connection conn, String sql) throws SQLException {
        // EXPLAIN PLAN FOR stores the plan in the EXPLAIN_* tables, so the statement itself
        // returns nothing to read.
        ExplainData explainData = new ExplainData();
        try (var stmt = conn.createStatement()) {
            stmt.execute("EXPLAIN PLAN FOR " + sql);
        }

        String latestStatementSql = """
                SELECT EXPLAIN_REQUESTER, EXPLAIN_TIME, SOURCE_NAME
                FROM EXPLAIN_STATEMENT
                ORDER BY EXPLAIN_TIME DESC
                FETCH FIRST 1 ROWS ONLY
                """ + CATALOG_READ_SUFFIX;

        // The newest EXPLAIN_STATEMENT row overall is taken as this run's, with no filter by
        // requester.
        Map<String, Object> latest = DbUtil.queryForObject(conn, latestStatementSql, rs -> {
            Map<String, Object> row = new LinkedHashMap<>();
            // EXPLAIN_STATEMENT 主要用来拿到本轮执行的请求者与时间，作为查询 EXPLAIN_OPERATOR 的键。
            try {
                row.put("EXPLAIN_REQUESTER", rs.getString("EXPLAIN_REQUESTER"));
                row.put("EXPLAIN_TIME", rs.getTimestamp("EXPLAIN_TIME"));
                row.put("SOURCE_NAME", rs.getString("SOURCE_NAME"));
            } catch (SQLException e) {
                log.error("Failed to read DB2 explain statement row", e);
            }
            return row;
        });
        // A null row means the explain tables hold no statements, and a fixed message is returned
        // in place of a plan.
        if (latest == null) {
            explainData.setPlainText("EXPLAIN PLAN completed but no explain rows were returned.");
            return explainData;
        }

        StringBuilder plainText = new StringBuilder();
        // The source name heads the text. The operator lines from buildExplainPlainText follow,
        // and the whole text is stripped at the end.
        plainText.append("Source: ").append(latest.get("SOURCE_NAME")).append('\n');

        // 按本轮 EXPLAIN 的请求者与时间读取全部算子记录。
        String operatorSql = """
                SELECT *
                FROM EXPLAIN_OPERATOR
                WHERE EXPLAIN_REQUESTER = ? AND EXPLAIN_TIME = ?
                ORDER BY OPERATOR_ID
                """ + CATALOG_READ_SUFFIX;

        // Requester and time are bound as the objects read from the statement row, so the
        // timestamp is matched exactly.
        try (PreparedStatement ps = conn.prepareStatement(operatorSql)) {
            ps.setObject(1, latest.get("EXPLAIN_REQUESTER"));
            ps.setObject(2, latest.get("EXPLAIN_TIME"));
            try (var rs = ps.executeQuery()) {
                plainText.append(buildExplainPlainText(rs));
            }
        }

        explainData.setPlainText(plainText.toString().strip());
        return explainData;
    }

    /**
     * Runs Db2's SYSPROC.SYSINSTALLOBJECTS with the EXPLAIN tool name and the C action, which
     * creates the explain tables. explain calls it only once, after a missing-table error.
     */
    private void installExplainTables(Connection conn) throws SQLException {
        // 通过原生过程创建 EXPLAIN_* 表。
        try (CallableStatement cstmt = conn.prepareCall("CALL SYSPROC.SYSINSTALLOBJECTS('EXPLAIN', 'C', NULL, 0)")) {
            cstmt.execute();
        }
    }

    private boolean isMissingExplainTable(SQLException e) {
        // SQLSTATE 42704 is the standard code for an undefined object name. The message test
        // narrows it to the explain tables, so other missing objects do not trigger an install.
        return "42704".equals(e.getSQLState())
                && e.getMessage() != null
                && e.getMessage().contains("EXPLAIN_");
    }

    private SQLException unwrapSqlException(Throwable throwable) {
        // Walks the cause chain and returns the first SQLException, or null when there is none.
        // RuntimeExceptions that wrap an SQLException are therefore handled the same way as direct
        // ones.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                return sqlException;
            }
        }
        return null;
    }

    /**
     * The failure is logged in full. When an SQLException is found, its message, SQLState and
     * error code are returned; otherwise only the throwable's message.
     */
    private Result<ExplainData> buildExplainFailure(Throwable throwable) {
        ExplainData explainData = new ExplainData();
        SQLException sqlException = unwrapSqlException(throwable);
        log.error("Failed to explain DB2 query", throwable);
        if (sqlException != null) {
            explainData.setSqlState(sqlException.getSQLState());
            explainData.setErrorCode(sqlException.getErrorCode());
            return ResultGenerator.genFailedResult(sqlException.getMessage(), explainData);
        }
        return ResultGenerator.genFailedResult(throwable.getMessage(), explainData);
    }

    /**
     * The object list for tables. It uses the same T and U codes as getTables, but compares the
     * trimmed schema so that trailing blanks in the catalog value do not break the match.
     */
    private List<DbObject> queryTableObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT trim(TABSCHEMA) as TABSCHEMA, TABNAME, REMARKS
                FROM SYSCAT.TABLES
                WHERE TYPE IN ('T', 'U')
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(TABSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABSCHEMA, TABNAME").append(CATALOG_READ_SUFFIX);
        // The id hashes the trimmed schema and the table name, and readQuietly turns read errors
        // into nulls inside the hash.
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(
                rs,
                ObjectType.TABLE,
                "TABSCHEMA",
                "TABNAME",
                Objects.hash(readQuietly(rs, "TABSCHEMA"), readQuietly(rs, "TABNAME"))
        ));
    }

    /**
     * Same shape as the table query, with the view codes V and W.
     */
    private List<DbObject> queryViewObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT trim(TABSCHEMA) as TABSCHEMA, TABNAME, REMARKS
                FROM SYSCAT.TABLES
                WHERE TYPE IN ('V', 'W')
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(TABSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABSCHEMA, TABNAME").append(CATALOG_READ_SUFFIX);
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(
                rs,
                ObjectType.VIEW,
                "TABSCHEMA",
                "TABNAME",
                Objects.hash(readQuietly(rs, "TABSCHEMA"), readQuietly(rs, "TABNAME"))
        ));
    }

    /**
     * WHERE 1 = 1 lets the optional schema filter always be appended with AND.
     */
    private List<DbObject> queryIndexObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT trim(INDSCHEMA) as INDSCHEMA, INDNAME, TABNAME
                FROM SYSCAT.INDEXES
                WHERE 1 = 1
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(INDSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY INDSCHEMA, INDNAME").append(CATALOG_READ_SUFFIX);
        // The REMARKS read inside toDbObject fails here because this query does not select it.
        // That error is ignored, and the comment is then set to the owning table name.
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(
                    rs,
                    ObjectType.INDEX,
                    "INDSCHEMA",
                    "INDNAME",
                    Objects.hash(readQuietly(rs, "INDSCHEMA"), readQuietly(rs, "INDNAME"))
            );
            // 把宿主表名放进 comment，用于展示归属关系。
            try {
                dbObject.setComment(rs.getString("TABNAME"));
            } catch (SQLException e) {
                log.error("Failed to map DB2 index row", e);
            }
            return dbObject;
        });
    }

    /**
     * Only sequences with SEQTYPE S are listed.
     */
    private List<DbObject> querySequenceObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT trim(SEQSCHEMA) as SEQSCHEMA, SEQNAME, REMARKS
                FROM SYSCAT.SEQUENCES
                WHERE SEQTYPE = 'S'
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(SEQSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY SEQSCHEMA, SEQNAME").append(CATALOG_READ_SUFFIX);
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> toDbObject(
                rs,
                ObjectType.SEQUENCE,
                "SEQSCHEMA",
                "SEQNAME",
                Objects.hash(readQuietly(rs, "SEQSCHEMA"), readQuietly(rs, "SEQNAME"))
        ));
    }

    private List<DbObject> queryRoutineObjects(Connection conn, String schemaName, List<String> objectTypes) {
        // ROUTINES 视图同时承载函数和过程两类对象，这里只取 F/P 两种类型，并把类型过滤下沉到查询层。
        StringBuilder sql = new StringBuilder("""
                SELECT trim(ROUTINESCHEMA) as ROUTINESCHEMA, ROUTINENAME, ROUTINETYPE, SPECIFICNAME, REMARKS
                FROM SYSCAT.ROUTINES
                WHERE ROUTINETYPE IN ('F', 'P')
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(ROUTINESCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        // The ROUTINETYPE filter is narrowed only when exactly one of FUNCTION and PROCEDURE is
        // requested. A null or empty list, or both names present, keeps F and P.
        if (objectTypes != null && !objectTypes.isEmpty()) {
            // 把请求的对象类型映射回 Db2 原生 ROUTINETYPE。
            boolean wantsFunctions = objectTypes.contains("FUNCTION");
            boolean wantsProcedures = objectTypes.contains("PROCEDURE");
            if (wantsFunctions && !wantsProcedures) {
                sql.append(" AND ROUTINETYPE = 'F'");
            } else if (!wantsFunctions && wantsProcedures) {
                sql.append(" AND ROUTINETYPE = 'P'");
            }
        }
        sql.append("\nORDER BY ROUTINESCHEMA, ROUTINETYPE, ROUTINENAME, SPECIFICNAME").append(CATALOG_READ_SUFFIX);
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            // Any ROUTINETYPE other than F is labelled PROCEDURE. The query admits only F and P.
            String routineType = readQuietly(rs, "ROUTINETYPE");
            // The id is hashed from SPECIFICNAME, not from the routine name, so overloads with the
            // same name get different ids.
            DbObject dbObject = toDbObject(
                    rs,
                    "F".equals(routineType) ? ObjectType.FUNCTION : ObjectType.PROCEDURE,
                    "ROUTINESCHEMA",
                    "ROUTINENAME",
                    Objects.hash(readQuietly(rs, "ROUTINESCHEMA"), readQuietly(rs, "SPECIFICNAME"))
            );
            // 重载函数/过程同名，把 SPECIFICNAME 挂到 comment 中以区分具体实现。
            try {
                dbObject.setComment(rs.getString("SPECIFICNAME"));
            } catch (SQLException e) {
                log.error("Failed to map DB2 routine row", e);
            }
            return dbObject;
        });
    }

    /**
     * The trigger list has an optional schema filter and the owning table name stored in the
     * comment.
     */
    private List<DbObject> queryTriggerObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT trim(TRIGSCHEMA) as TRIGSCHEMA, TRIGNAME, TABNAME, REMARKS
                FROM SYSCAT.TRIGGERS
                WHERE 1 = 1
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(TRIGSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TRIGSCHEMA, TRIGNAME").append(CATALOG_READ_SUFFIX);
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(
                    rs,
                    ObjectType.TRIGGER,
                    "TRIGSCHEMA",
                    "TRIGNAME",
                    Objects.hash(readQuietly(rs, "TRIGSCHEMA"), readQuietly(rs, "TRIGNAME"))
            );
            // 把宿主表名写入 comment，保留触发器与表的对应关系。
            try {
                dbObject.setComment(rs.getString("TABNAME"));
            } catch (SQLException e) {
                log.error("Failed to map DB2 trigger row", e);
            }
            return dbObject;
        });
    }

    /**
     * Lists constraints of types P, U, F and K. The id hashes schema, table and name, so equal
     * constraint names on different tables stay apart.
     */
    private List<DbObject> queryConstraintObjects(Connection conn, String schemaName) {
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTNAME, trim(TABSCHEMA) as TABSCHEMA, TABNAME, TYPE
                FROM SYSCAT.TABCONST
                WHERE TYPE IN ('P', 'U', 'F', 'K')
                """);
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            sql.append(" AND trim(TABSCHEMA) = ?");
            params.add(normalizeIdentifier(schemaName));
        }
        sql.append("\nORDER BY TABSCHEMA, TABNAME, CONSTNAME").append(CATALOG_READ_SUFFIX);
        return DbUtil.queryForList(conn, sql.toString(), params, rs -> {
            DbObject dbObject = toDbObject(
                    rs,
                    ObjectType.CONSTRAINT,
                    "TABSCHEMA",
                    "CONSTNAME",
                    Objects.hash(readQuietly(rs, "TABSCHEMA"), readQuietly(rs, "TABNAME"), readQuietly(rs, "CONSTNAME"))
            );
            // 把宿主表名写回 comment，标明约束所属的表。
            try {
                dbObject.setComment(rs.getString("TABNAME"));
            } catch (SQLException e) {
                log.error("Failed to map DB2 constraint row", e);
            }
            return dbObject;
        });
    }

    /**
     * Mapping errors on the schema or name columns are logged, and the object is returned with
     * whatever was set before the failure.
     */
    private DbObject toDbObject(ResultSet rs, ObjectType objectType, String schemaColumn, String nameColumn, int objectId) {
        DbObject dbObject = new DbObject();
        try {
            dbObject.setSchemaName(rs.getString(schemaColumn));
            dbObject.setObjectName(rs.getString(nameColumn));
            dbObject.setObjectType(objectType);
            dbObject.setObjectId(objectId);
            // The inner try lets queries without a REMARKS column reuse this mapper.
            try {
                dbObject.setComment(rs.getString("REMARKS"));
            } catch (SQLException ignored) {
                // 一部分对象查询不带 REMARKS，空注释属于预期情况。
            }
        } catch (SQLException e) {
            log.error("Failed to map DB2 object row", e);
        }
        return dbObject;
    }

    /**
     * Columns are returned in COLNO order. An unknown table simply yields an empty list.
     */
    private List<DbColumn> getColumns(String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT TABSCHEMA, TABNAME, COLNAME, COLNO, TYPENAME, LENGTH, SCALE, STRINGUNITSLENGTH,
                       DEFAULT, NULLS, HIDDEN, IDENTITY, GENERATED, TEXT, REMARKS
                FROM SYSCAT.COLUMNS
                WHERE TABSCHEMA = ? AND TABNAME = ?
                ORDER BY COLNO
                """ + CATALOG_READ_SUFFIX;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            DbColumn column = new DbColumn();
            try {
                String typeName = rs.getString("TYPENAME");
                long length = rs.getLong("LENGTH");
                int scale = rs.getInt("SCALE");
                int stringLength = rs.getInt("STRINGUNITSLENGTH");

                column.setSchemaName(rs.getString("TABSCHEMA"));
                column.setTableName(rs.getString("TABNAME"));
                column.setName(rs.getString("COLNAME"));
                // COLNO starts at 0, so the first column gets object id 1.
                column.setObjectId(rs.getInt("COLNO") + 1);
                column.setTypeName(renderColumnType(typeName, length, stringLength, scale));
                column.setType(adapter.getSqlType(typeName));
                // 有字符长度时优先使用字符长度，否则保留 LENGTH。
                column.setLength(stringLength > 0 ? stringLength : length);
                column.setScale(scale);
                column.setNullable("Y".equalsIgnoreCase(rs.getString("NULLS")));
                column.setHidden("Y".equalsIgnoreCase(rs.getString("HIDDEN")));
                column.setIdentity("Y".equalsIgnoreCase(rs.getString("IDENTITY")));
                // GENERATED A marks a column whose value is always generated, and only those
                // columns are flagged virtual.
                column.setVirtual("A".equalsIgnoreCase(rs.getString("GENERATED")));
                // 值取 DEFAULT；生成列在没有注释时以表达式文本作为注释。
                column.setValue(rs.getString("DEFAULT"));
                String comment = rs.getString("REMARKS");
                // The generation expression replaces the comment only when REMARKS is blank.
                if (StringUtils.isBlank(comment) && "A".equalsIgnoreCase(rs.getString("GENERATED"))) {
                    comment = rs.getString("TEXT");
                }
                column.setComment(comment);
            } catch (SQLException e) {
                log.error("Failed to map DB2 column row", e);
            }
            return column;
        });
    }

    /**
     * For example, VARCHAR with length 100 and string length 0 gives VARCHAR(100). DECIMAL with
     * length 10 and scale 2 gives DECIMAL(10,2), and with scale 0 gives DECIMAL(10). TIMESTAMP
     * with scale 6 gives TIMESTAMP(6). Unknown types come back upper-cased without a size, and a
     * null type name is treated as VARCHAR.
     */
    private String renderColumnType(String typeName, long length, int stringLength, int scale) {
        String normalized = typeName == null ? "VARCHAR" : typeName.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "CHARACTER", "CHAR", "VARCHAR", "VARGRAPHIC", "GRAPHIC" ->
                    normalized + "(" + (stringLength > 0 ? stringLength : length) + ")";
            case "DECIMAL", "NUMERIC" ->
                    normalized + "(" + length + (scale > 0 ? "," + scale : "") + ")";
            case "TIMESTAMP" -> scale > 0
                    ? normalized + "(" + scale + ")"
                    : normalized;
            case "BLOB", "CLOB", "DBCLOB" -> length > 0
                    ? normalized + "(" + length + ")"
                    : normalized;
            default -> normalized;
        };
    }

    /**
     * Same index query as getIndex, but filtered by table. The rows are ordered by index name and
     * column sequence, so each index's columns arrive together and in order.
     */
    private List<DbTable.Index> getIndices(String schemaName, String tableName, Connection conn) {
        // 查询结果每行一个索引列，按 INDNAME 在内存中拼装成索引。
        String sql = """
                SELECT i.INDSCHEMA, i.INDNAME, i.TABNAME, i.UNIQUERULE,
                       COALESCE(i.INDEXTYPE, '') AS INDEXTYPE5,
                       CAST(NULL AS CHAR(1)) AS CONSTTYPE, col.COLNAME, col.COLSEQ, col.COLORDER, col.VIRTUAL, col.TEXT
                FROM SYSCAT.INDEXES i
                LEFT JOIN SYSCAT.INDEXCOLUSE col
                    ON col.INDSCHEMA = i.INDSCHEMA AND col.INDNAME = i.INDNAME
                WHERE i.TABSCHEMA = ? AND i.TABNAME = ?
                ORDER BY i.INDNAME, col.COLSEQ
                """ + CATALOG_READ_SUFFIX;

        Map<String, DbTable.Index> indexMap = new LinkedHashMap<>();
        DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            try {
                String indexName = rs.getString("INDNAME");
                // The first row of each index name builds the header. Later rows only add columns
                // to the entry already in the map.
                DbTable.Index index = indexMap.computeIfAbsent(indexName, key -> {
                    DbTable.Index idx = new DbTable.Index();
                    try {
                        idx.setSchemaName(rs.getString("INDSCHEMA"));
                        idx.setIndexName(indexName);
                        idx.setTableName(rs.getString("TABNAME"));
                        idx.setObjectId(Objects.hash(idx.getSchemaName(), idx.getIndexName()));
                        idx.setType(rs.getString("INDEXTYPE5"));

                        String uniqueRule = rs.getString("UNIQUERULE");
                        idx.setUnique("U".equals(uniqueRule) || "P".equals(uniqueRule));
                        // As in getIndex, CONSTTYPE is selected as NULL, so the flags depend on
                        // UNIQUERULE alone.
                        idx.setPrimaryIndex("P".equals(uniqueRule) || "P".equals(rs.getString("CONSTTYPE")));
                        idx.setConstraint(StringUtils.isNotBlank(rs.getString("CONSTTYPE")));
                    } catch (SQLException e) {
                        log.error("Failed to initialize DB2 index", e);
                    }
                    return idx;
                });

                String columnName = renderIndexColumn(rs);
                if (columnName != null) {
                    index.getColumnNames().add(columnName);
                }
            } catch (SQLException e) {
                log.error("Failed to map DB2 index row", e);
            }
            // The mapper fills indexMap as a side effect, and the list returned by queryForList is
            // ignored.
            return null;
        });

        // Insertion order is replaced by whatever order IndexComparator defines.
        List<DbTable.Index> indices = new ArrayList<>(indexMap.values());
        indices.sort(new IndexComparator());
        return indices;
    }

    /**
     * For a column with VIRTUAL Y, its TEXT expression stands in for the name.
     */
    private String renderIndexColumn(ResultSet rs) throws SQLException {
        String columnOrder = rs.getString("COLORDER");
        String expression = "Y".equalsIgnoreCase(rs.getString("VIRTUAL"))
                ? rs.getString("TEXT")
                : rs.getString("COLNAME");
        if (StringUtils.isBlank(expression) || "I".equalsIgnoreCase(columnOrder)) {
            return null;
        }
        if ("D".equalsIgnoreCase(columnOrder)) {
            return expression + " DESC";
        }
        return expression;
    }

    /**
     * Names are collected first, and each constraint is then fully loaded with its own follow-up
     * queries.
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT CONSTNAME
                FROM SYSCAT.TABCONST
                WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE IN ('P', 'U', 'F', 'K')
                ORDER BY TYPE, CONSTNAME
                """ + CATALOG_READ_SUFFIX;

        List<String> constraintNames = DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            try {
                return rs.getString("CONSTNAME");
            } catch (SQLException e) {
                log.error("Failed to read DB2 constraint name", e);
                return null;
            }
        }).stream().filter(Objects::nonNull).toList();

        List<DbTable.Constraint> constraints = new ArrayList<>();
        for (String constraintName : constraintNames) {
            DbTable.Constraint constraint = loadConstraint(conn, schemaName, tableName, constraintName);
            if (constraint != null) {
                constraints.add(constraint);
            }
        }

        // Sorts by the type code and then by name, so F comes before K, K before P, and P before
        // U. The comparison assumes both type and name are non-null.
        constraints.sort((left, right) -> {
            if (Objects.equals(left.getType(), right.getType())) {
                return left.getName().compareTo(right.getName());
            }
            return left.getType().compareTo(right.getType());
        });
        return constraints;
    }

    /**
     * 约束定义会横跨 `TABCONST`、`KEYCOLUSE`、`CHECKS`、`REFERENCES` 等目录视图，
     * 这里先查 TABCONST 中的约束本身，再按约束类型补齐具体明细。
     */
    private DbTable.Constraint loadConstraint(Connection conn, String schemaName, String tableName, String constraintName) {
        // INDSCHEMA simply repeats the table schema, and INDNAME is always NULL here.
        StringBuilder sql = new StringBuilder("""
                SELECT CONSTNAME, TABSCHEMA, TABNAME, TYPE,
                       TABSCHEMA AS INDSCHEMA,
                       CAST(NULL AS VARCHAR(128)) AS INDNAME
                FROM SYSCAT.TABCONST
                WHERE TABSCHEMA = ? AND CONSTNAME = ?
                """);
        // The table filter is added only when a table name is given. Without it, the first
        // matching constraint in the schema is used.
        List<Object> params = new ArrayList<>(List.of(schemaName, constraintName));
        if (StringUtils.isNotBlank(tableName)) {
            sql.append(" AND TABNAME = ?");
            params.add(tableName);
        }
        sql.append("\nFETCH FIRST 1 ROWS ONLY").append(CATALOG_READ_SUFFIX);

        Map<String, Object> row = DbUtil.queryForObject(conn, sql.toString(), params, rs -> {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                result.put("CONSTNAME", rs.getString("CONSTNAME"));
                result.put("TABSCHEMA", rs.getString("TABSCHEMA"));
                result.put("TABNAME", rs.getString("TABNAME"));
                result.put("TYPE", rs.getString("TYPE"));
                result.put("INDSCHEMA", rs.getString("INDSCHEMA"));
                result.put("INDNAME", rs.getString("INDNAME"));
            } catch (SQLException e) {
                log.error("Failed to read DB2 constraint row", e);
            }
            return result;
        });
        if (row == null) {
            return null;
        }

        // 以查询结果中的 schema/table 为准，调用方未传表名时也能补齐。
        String realSchema = Objects.toString(row.get("TABSCHEMA"), schemaName);
        // A missing TYPE becomes an empty string, which skips every detail branch below.
        String realTable = Objects.toString(row.get("TABNAME"), tableName);
        String type = Objects.toString(row.get("TYPE"), "");
        DbTable.Constraint constraint = new DbTable.Constraint();
        constraint.setSchemaName(realSchema);
        constraint.setTableName(realTable);
        constraint.setName(constraintName);
        constraint.setObjectId(Objects.hash(realSchema, realTable, constraintName));
        constraint.setType(type);
        constraint.setIndexSchema((String) row.get("INDSCHEMA"));
        constraint.setIndexName((String) row.get("INDNAME"));

        // P/U 约束和 FK 左侧都依赖 KEYCOLUSE 才能还原列顺序。
        if ("P".equals(type) || "U".equals(type) || "F".equals(type)) {
            String keySql = """
                    SELECT COLNAME
                    FROM SYSCAT.KEYCOLUSE
                    WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ?
                    ORDER BY COLSEQ
                    """ + CATALOG_READ_SUFFIX;
            List<String> columnNames = DbUtil.queryForList(conn, keySql, List.of(realSchema, realTable, constraintName), rs -> {
                try {
                    return rs.getString("COLNAME");
                } catch (SQLException e) {
                    log.error("Failed to read DB2 key column", e);
                    return null;
                }
            }).stream().filter(Objects::nonNull).toList();
            // Condition starts as the key column names joined with ", ". The CHECK and foreign key
            // branches may replace it.
            constraint.setColumnNames(new ArrayList<>(columnNames));
            constraint.setCondition(String.join(", ", columnNames));
        }

        // A CHECK condition is the catalog TEXT, or null when no TYPE C row exists.
        if ("K".equals(type)) {
            // CHECK 约束的表达式取自 CHECKS.TEXT。
            String checkSql = """
                    SELECT TEXT
                    FROM SYSCAT.CHECKS
                    WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ? AND TYPE = 'C'
                    FETCH FIRST 1 ROWS ONLY
                    """ + CATALOG_READ_SUFFIX;
            String checkText = DbUtil.queryForObject(conn, checkSql, List.of(realSchema, realTable, constraintName), rs -> {
                try {
                    return rs.getString("TEXT");
                } catch (SQLException e) {
                    log.error("Failed to read DB2 check text", e);
                    return null;
                }
            });
            constraint.setCondition(checkText);
        } else if ("F".equals(type)) {
            // 外键既要记录本表列，也要记录参照表及其列，并保持列顺序。
            String fkSql = """
                    SELECT fk.COLSEQ, fk.COLNAME AS FK_COLNAME, r.REFTABSCHEMA, r.REFTABNAME,
                           pk.COLNAME AS PK_COLNAME
                    FROM SYSCAT.REFERENCES r
                    JOIN SYSCAT.KEYCOLUSE fk
                        ON fk.CONSTNAME = r.CONSTNAME
                        AND fk.TABSCHEMA = r.TABSCHEMA
                        AND fk.TABNAME = r.TABNAME
                    LEFT JOIN SYSCAT.KEYCOLUSE pk
                        ON pk.CONSTNAME = r.REFKEYNAME
                        AND pk.TABSCHEMA = r.REFTABSCHEMA
                        AND pk.TABNAME = r.REFTABNAME
                        AND pk.COLSEQ = fk.COLSEQ
                    WHERE r.TABSCHEMA = ? AND r.TABNAME = ? AND r.CONSTNAME = ?
                    ORDER BY fk.COLSEQ
                    """ + CATALOG_READ_SUFFIX;
            // Each foreign key column is paired with the referenced key column at the same COLSEQ.
            // The LEFT JOIN keeps foreign key columns whose partner is not found, with PK_COLNAME
            // null.
            List<Map<String, String>> fkRows = DbUtil.queryForList(conn, fkSql, List.of(realSchema, realTable, constraintName), rs -> {
                Map<String, String> fkRow = new LinkedHashMap<>();
                try {
                    fkRow.put("FK_COLNAME", rs.getString("FK_COLNAME"));
                    fkRow.put("REFTABSCHEMA", rs.getString("REFTABSCHEMA"));
                    fkRow.put("REFTABNAME", rs.getString("REFTABNAME"));
                    fkRow.put("PK_COLNAME", rs.getString("PK_COLNAME"));
                } catch (SQLException e) {
                    log.error("Failed to read DB2 FK row", e);
                }
                return fkRow;
            });

            List<String> fkCols = new ArrayList<>();
            List<String> pkCols = new ArrayList<>();
            // Null column names are skipped, so the two lists can differ in length.
            for (Map<String, String> fkRow : fkRows) {
                if (fkRow.get("FK_COLNAME") != null) {
                    fkCols.add(fkRow.get("FK_COLNAME"));
                }
                if (fkRow.get("PK_COLNAME") != null) {
                    pkCols.add(fkRow.get("PK_COLNAME"));
                }
                // Every row carries the same referenced table, so only the first row sets it.
                if (constraint.getRefSchema() == null) {
                    constraint.setRefSchema(fkRow.get("REFTABSCHEMA"));
                    constraint.setRefTable(fkRow.get("REFTABNAME"));
                }
            }
            if (!fkCols.isEmpty()) {
                constraint.setColumnNames(fkCols);
                constraint.setCondition(String.join(", ", fkCols));
            }
            if (!pkCols.isEmpty()) {
                constraint.setRefColumns(String.join(", ", pkCols));
            }
        }

        // A blank condition falls back to the column list. For example, a CHECK with no TEXT row
        // and no columns keeps a null condition.
        if (StringUtils.isBlank(constraint.getCondition()) && !constraint.getColumnNames().isEmpty()) {
            constraint.setCondition(String.join(", ", constraint.getColumnNames()));
        }
        return constraint;
    }

    /**
     * Every trigger on the table is returned, with its timing, events, row or statement level, and
     * raw TEXT.
     */
    private List<DbTrigger> getTriggers(String schemaName, String tableName, Connection conn) {
        String sql = """
                SELECT TRIGSCHEMA, TRIGNAME, TABNAME, TRIGTIME, EVENTINSERT, EVENTUPDATE, EVENTDELETE,
                       GRANULARITY, TEXT, REMARKS
                FROM SYSCAT.TRIGGERS
                WHERE TABSCHEMA = ? AND TABNAME = ?
                ORDER BY TRIGNAME
                """ + CATALOG_READ_SUFFIX;

        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), rs -> {
            DbTrigger trigger = new DbTrigger();
            try {
                trigger.setSchemaName(rs.getString("TRIGSCHEMA"));
                trigger.setName(rs.getString("TRIGNAME"));
                trigger.setObjectId(Objects.hash(trigger.getSchemaName(), trigger.getName()));
                trigger.setTableName(rs.getString("TABNAME"));
                // 把 B/A/I 转成更易读的 BEFORE / AFTER / INSTEAD OF，其他值原样保留。
                trigger.setType(switch (rs.getString("TRIGTIME")) {
                    case "B" -> "BEFORE";
                    case "A" -> "AFTER";
                    case "I" -> "INSTEAD OF";
                    default -> rs.getString("TRIGTIME");
                });
                // Events are joined with " OR " in the fixed order INSERT, UPDATE, DELETE. For
                // example, insert and delete flags give "INSERT OR DELETE".
                List<String> events = new ArrayList<>();
                if ("Y".equalsIgnoreCase(rs.getString("EVENTINSERT"))) {
                    events.add("INSERT");
                }
                if ("Y".equalsIgnoreCase(rs.getString("EVENTUPDATE"))) {
                    events.add("UPDATE");
                }
                if ("Y".equalsIgnoreCase(rs.getString("EVENTDELETE"))) {
                    events.add("DELETE");
                }
                trigger.setEvent(String.join(" OR ", events));
                String description = rs.getString("REMARKS");
                String granularity = rs.getString("GRANULARITY");
                // A granularity of R adds FOR EACH ROW, and any other non-blank value adds FOR
                // EACH STATEMENT. For example, REMARKS "audit" with R gives "audit FOR EACH ROW".
                if (StringUtils.isNotBlank(granularity)) {
                    description = (StringUtils.isBlank(description) ? "" : description + " ")
                            + ("R".equals(granularity) ? "FOR EACH ROW" : "FOR EACH STATEMENT");
                }
                trigger.setDescription(description == null ? null : description.strip());
                // 直接保留目录中的 TEXT 作为定义。
                trigger.setDefinition(rs.getString("TEXT"));
            } catch (SQLException e) {
                log.error("Failed to map DB2 trigger row", e);
            }
            return trigger;
        });
    }

    /**
     * Returns null both when the view is not found and when the TEXT read fails.
     */
    private String getViewDefinition(String schemaName, String objectName, Connection conn) {
        String sql = """
                SELECT TEXT
                FROM SYSCAT.VIEWS
                WHERE VIEWSCHEMA = ? AND VIEWNAME = ?
                FETCH FIRST 1 ROWS ONLY
                """ + CATALOG_READ_SUFFIX;
        return DbUtil.queryForObject(conn, sql, List.of(schemaName, objectName), rs -> {
            try {
                return rs.getString("TEXT");
            } catch (SQLException e) {
                log.error("Failed to read DB2 view text", e);
                return null;
            }
        });
    }

    /**
     * Rebuilds a CREATE INDEX statement from the catalog and returns null when the index is not
     * found.
     */
    private String buildIndexDefinition(Connection conn, String schemaName, String indexName) {
        DbTable.Index index = getIndexBySchemaAndName(conn, schemaName, indexName);
        if (index == null) {
            return null;
        }
        StringJoiner joiner = new StringJoiner(", ");
        index.getColumnNames().forEach(joiner::add);
        return "CREATE" + (index.isUnique() ? " UNIQUE" : "")
                + " INDEX " + adapter.regularize(index.getSchemaName(), true) + "." + adapter.regularize(index.getIndexName(), true)
                + " ON " + adapter.regularize(schemaName, true) + "." + adapter.regularize(index.getTableName(), true)
                + " (" + joiner + ");";
    }

    /**
     * 直接在给定连接上按 schema 和名称查询单个索引，查不到时返回 null。
     */
    private DbTable.Index getIndexBySchemaAndName(Connection conn, String schemaName, String indexName) {
        // The Result wrapper is unwrapped, and any non-200 code, including SQL errors, becomes
        // null.
        Result<DbTable.Index> indexResult = getIndexFromConnection(conn, schemaName, indexName);
        return indexResult.getCode() == 200 ? indexResult.getData() : null;
    }

    /**
     * Same query and assembly as getIndex, but the caller's names are bound as given and no
     * session lookup takes place.
     */
    private Result<DbTable.Index> getIndexFromConnection(Connection conn, String schemaName, String indexName) {
        String sql = """
                SELECT i.INDSCHEMA, i.INDNAME, i.TABSCHEMA, i.TABNAME, i.UNIQUERULE,
                       COALESCE(i.INDEXTYPE, '') AS INDEXTYPE5,
                       CAST(NULL AS CHAR(1)) AS CONSTTYPE, col.COLNAME, col.COLSEQ, col.COLORDER, col.VIRTUAL, col.TEXT
                FROM SYSCAT.INDEXES i
                LEFT JOIN SYSCAT.INDEXCOLUSE col
                    ON col.INDSCHEMA = i.INDSCHEMA AND col.INDNAME = i.INDNAME
                WHERE i.INDSCHEMA = ? AND i.INDNAME = ?
                ORDER BY col.COLSEQ
                """ + CATALOG_READ_SUFFIX;

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schemaName);
            ps.setString(2, indexName);
            try (var rs = ps.executeQuery()) {
                DbTable.Index index = null;
                while (rs.next()) {
                    if (index == null) {
                        index = new DbTable.Index();
                        index.setSchemaName(rs.getString("INDSCHEMA"));
                        index.setIndexName(rs.getString("INDNAME"));
                        index.setTableName(rs.getString("TABNAME"));
                        index.setObjectId(Objects.hash(index.getSchemaName(), index.getIndexName()));
                        final String uniqueRule = rs.getString("UNIQUERULE");
                        index.setUnique("U".equals(uniqueRule) || "P".equals(uniqueRule));
                        index.setPrimaryIndex("P".equals(uniqueRule) || "P".equals(rs.getString("CONSTTYPE")));
                        index.setType(rs.getString("INDEXTYPE5"));
                        index.setConstraint(StringUtils.isNotBlank(rs.getString("CONSTTYPE")));
                    }
                    String columnName = renderIndexColumn(rs);
                    if (columnName != null) {
                        index.getColumnNames().add(columnName);
                    }
                }
                // No rows means NotFound, and any rows give the assembled index.
                return index == null
                        ? ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotFound"))
                        : ResultGenerator.genOkResult(index);
            }
        } catch (SQLException e) {
            log.error("Failed to load DB2 index from connection", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * The constraint is loaded without a table name, so its table comes from the catalog row.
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
        // Each supported type maps to an ALTER TABLE ADD CONSTRAINT statement. An empty type code,
        // or any other code, yields null, which loadDDL reports as unsupported.
        return switch (constraint.getType()) {
            case "P" -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " PRIMARY KEY (" + quotedColumns + ");";
            case "U" -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " UNIQUE (" + quotedColumns + ");";
            case "K" -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " CHECK (" + constraint.getCondition() + ");";
            // The referenced columns are already joined with ", ". lines() and joining() only
            // remove line breaks from that text.
            case "F" -> "ALTER TABLE " + qualifiedTable + " ADD CONSTRAINT " + quotedName + " FOREIGN KEY (" + quotedColumns + ") REFERENCES "
                    + adapter.regularize(constraint.getRefSchema(), true) + "." + adapter.regularize(constraint.getRefTable(), true)
                    + " (" + constraint.getRefColumns().lines().collect(Collectors.joining()) + ");";
            default -> null;
        };
    }

    private String buildSequenceDefinition(Connection conn, String schemaName, String objectName) {
        // ORDER is a reserved word, so the column is quoted and given an alias for reading.
        String sql = """
                SELECT START, INCREMENT, MINVALUE, MAXVALUE, CACHE, "ORDER" AS ORDER_FLAG, CYCLE
                FROM SYSCAT.SEQUENCES
                WHERE SEQSCHEMA = ? AND SEQNAME = ?
                FETCH FIRST 1 ROWS ONLY
                """ + CATALOG_READ_SUFFIX;
        Map<String, Object> row = DbUtil.queryForObject(conn, sql, List.of(schemaName, objectName), rs -> {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                result.put("START", rs.getObject("START"));
                result.put("INCREMENT", rs.getObject("INCREMENT"));
                result.put("MINVALUE", rs.getObject("MINVALUE"));
                result.put("MAXVALUE", rs.getObject("MAXVALUE"));
                result.put("CACHE", rs.getObject("CACHE"));
                result.put("ORDER_FLAG", rs.getString("ORDER_FLAG"));
                result.put("CYCLE", rs.getString("CYCLE"));
            } catch (SQLException e) {
                log.error("Failed to read DB2 sequence row", e);
            }
            return result;
        });
        // A null row means the sequence was not found, and loadDDL then reports it as unsupported.
        if (row == null) {
            return null;
        }

        StringBuilder ddl = new StringBuilder("CREATE SEQUENCE ")
                .append(adapter.regularize(schemaName, true)).append(".").append(adapter.regularize(objectName, true))
                .append(" START WITH ").append(row.get("START"))
                .append(" INCREMENT BY ").append(row.get("INCREMENT"));
        if (row.get("MINVALUE") != null) {
            ddl.append(" MINVALUE ").append(row.get("MINVALUE"));
        }
        if (row.get("MAXVALUE") != null) {
            ddl.append(" MAXVALUE ").append(row.get("MAXVALUE"));
        }
        Object cache = row.get("CACHE");
        // A CACHE value of 0, or a value that is not a Number, gives NO CACHE.
        if (cache instanceof Number number && number.longValue() > 0L) {
            ddl.append(" CACHE ").append(number.longValue());
        } else {
            ddl.append(" NO CACHE");
        }
        // For example, START 1, INCREMENT 1, MINVALUE 1, MAXVALUE 100, CACHE 20, ORDER N and CYCLE
        // N give CREATE SEQUENCE S.Q START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 100 CACHE 20
        // NO ORDER NO CYCLE;.
        ddl.append("Y".equals(row.get("ORDER_FLAG")) ? " ORDER" : " NO ORDER");
        ddl.append("Y".equals(row.get("CYCLE")) ? " CYCLE" : " NO CYCLE");
        ddl.append(";");
        return ddl.toString();
    }

    /**
     * Overloads share a ROUTINENAME, so every version is returned, ordered by SPECIFICNAME.
     */
    private String loadRoutineDefinition(Connection conn, String schemaName, String objectName) {
        String sql = """
                SELECT SPECIFICNAME, TEXT
                FROM SYSCAT.ROUTINES
                WHERE ROUTINESCHEMA = ? AND ROUTINENAME = ?
                ORDER BY SPECIFICNAME
                """ + CATALOG_READ_SUFFIX;
        List<String> texts = DbUtil.queryForList(conn, sql, List.of(schemaName, objectName), rs -> {
            try {
                String text = rs.getString("TEXT");
                if (StringUtils.isBlank(text)) {
                    return null;
                }
                // Each version is prefixed with its specific name so that overloads can be told
                // apart. Rows with blank TEXT are dropped.
                return "-- SPECIFIC NAME: " + rs.getString("SPECIFICNAME") + "\n" + text.strip();
            } catch (SQLException e) {
                log.error("Failed to read DB2 routine text", e);
                return null;
            }
        }).stream().filter(Objects::nonNull).toList();
        // The versions are separated by a blank line. If none has text, null is returned.
        return texts.isEmpty() ? null : String.join("\n\n", texts);
    }

    /**
     * Returns the stored trigger TEXT unchanged, or null when the trigger is not found.
     */
    private String loadTriggerDefinition(Connection conn, String schemaName, String objectName) {
        String sql = """
                SELECT TEXT
                FROM SYSCAT.TRIGGERS
                WHERE TRIGSCHEMA = ? AND TRIGNAME = ?
                FETCH FIRST 1 ROWS ONLY
                """ + CATALOG_READ_SUFFIX;
        return DbUtil.queryForObject(conn, sql, List.of(schemaName, objectName), rs -> {
            try {
                return rs.getString("TEXT");
            } catch (SQLException e) {
                log.error("Failed to read DB2 trigger text", e);
                return null;
            }
        });
    }

    /**
     * Adds one column per result column, in JDBC order.
     */
    private void populateColumns(DbData dbData, ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            DbData.Column column = new DbData.Column();
            column.setTableName(metaData.getTableName(i));
            column.setName(metaData.getColumnName(i));
            // JDBC positions start at 1 and stored indexes start at 0, so result column 1 becomes
            // index 0.
            column.setIndex(i - 1);
            column.setLabel(metaData.getColumnLabel(i));
            column.setTypeName(metaData.getColumnTypeName(i));
            column.setType(metaData.getColumnType(i));
            // Precision is reported as the column length.
            column.setLength(metaData.getPrecision(i));
            column.setScale(metaData.getScale(i));
            dbData.addColumn(column);
        }
    }

    /**
     * 通过生成的键按主键把新插入行重新查出来，
     * 使前端的新增行能拿到完整字段以及用于定位行的 ROWID 列。
     */
    private void populateInsertedRow(
            Connection conn,
            Session session,
            DbData dbData,
            PreparedStatement stmt,
            Table defaultTable
    ) throws SQLException, IOException {
        // Nothing is added when the driver returns no generated key.
        try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
            if (!generatedKeys.next()) {
                return;
            }

            // Schema and table are resolved the same way as for the ROWID column in execute.
            String schemaName = defaultTable.getSchemaName() != null
                    ? normalizeIdentifier(adapter.regularize(defaultTable.getSchemaName(), false))
                    : normalizeIdentifier(((Db2Adapter) adapter).getDefaultSchema());
            String tableName = normalizeIdentifier(adapter.regularize(defaultTable.getName(), false));
            DatabaseMetaData metaData = conn.getMetaData();
            // Without a primary key the new row cannot be read back, and the method returns
            // quietly.
            try (ResultSet pk = metaData.getPrimaryKeys(null, schemaName, tableName)) {
                if (!pk.next()) {
                    return;
                }

                String pkColumnName = pk.getString("COLUMN_NAME");
                // Only the first primary key column reported by the metadata is used. The WHERE
                // clause compares it with the first generated key.
                String returningSql = """
                        SELECT * FROM %s.%s WHERE %s = ? FETCH FIRST 1 ROWS ONLY
                        """.formatted(
                        adapter.regularize(schemaName, true),
                        adapter.regularize(tableName, true),
                        adapter.regularize(pkColumnName, true)
                );

                try (PreparedStatement returningStmt = conn.prepareStatement(returningSql)) {
                    // The generated key is bound with its JDBC object type, as the driver returned
                    // it.
                    returningStmt.setObject(1, generatedKeys.getObject(1));
                    try (ResultSet rs = returningStmt.executeQuery()) {
                        ResultSetMetaData meta = rs.getMetaData();
                        populateColumns(dbData, meta);

                        // The ROWID column takes the primary key constraint's name and refers to
                        // the key column, which gives the caller a way to locate the row later.
                        DbData.Column rowIdColumn = new DbData.Column();
                        rowIdColumn.setTableName(tableName);
                        rowIdColumn.setName(pk.getString("PK_NAME"));
                        rowIdColumn.setLabel("ROWID");
                        rowIdColumn.setType(Types.ROWID);
                        rowIdColumn.setTypeName("ROWID");
                        // 这个伪 ROWID 列引用的是主键列。
                        rowIdColumn.getRefColumnNames().add(pkColumnName);
                        dbData.addColumn(rowIdColumn);

                        // Every matching row is decoded with the same processData path as query
                        // results, using the column order of the SELECT.
                        while (rs.next()) {
                            DbData.Row row = new DbData.Row();
                            for (int i = 1; i <= meta.getColumnCount(); i++) {
                                processData(meta, i, rs, session, row, (typeName, index) -> processSelfData(index, rs, row));
                            }
                            dbData.addRow(row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the raw object for the column at the given index, which is the fallback processData
     * receives.
     */
    private void processSelfData(Integer index, ResultSet rs, DbData.Row row) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get DB2 column value", e);
            // A null is still added on failure so that the row keeps one value per column.
            row.add(null);
        }
    }

    /**
     * The slash is removed before the semicolon, and at most one of each. For example, "SELECT
     * 1;/" becomes "SELECT 1", while "SELECT 1; /" keeps its semicolon because a space is left
     * before it. Null becomes an empty string.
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
     * Returns null on a read error, so hashes and names can still be built.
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
     * Accepts null and logs close errors instead of throwing, so the error paths can call it
     * freely.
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
