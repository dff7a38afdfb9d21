package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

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

@Slf4j
public class DMWorker extends AbstractWorker {
    /**
     * DBA 会话标记
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Runs one statement for a session and returns at most 50 rows; any rest stays open in the
     * session under an rsId. A missing session or connection gives the same "SessionInvalid"
     * failure.
     */
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = this.getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The trimmed SQL is written back before the terminator is stripped, so the wrapper keeps
        // any trailing ';' or '/'.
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
            Table table = sqlWrapper.getDefaultTable();
            if (table != null) {
                String tableName = table.getName();
                String tableSchema = table.getSchemaName();
                try {
                    // Schema lookup order is the explicit schema, then the connection's current
                    // schema, then the configured login user.
                    if (StringUtils.isBlank(tableSchema)) {
                        tableSchema = conn.getSchema();
                    }
                    if (StringUtils.isBlank(tableSchema)) {
                        tableSchema = session.getDbCfg().getDbUser();
                    }
                    // Only objects the metadata lists as TABLE get the ROWID rewrite. On a
                    // metadata error the SQL is left unchanged.
                    if (isPhysicalTable(conn, tableSchema, tableName)) {
                        sql = ensureRealRowIdSelected(sqlWrapper, sql);
                    }
                } catch (SQLException e) {
                    log.warn("Failed to resolve table metadata for ROWID rewrite, skip auto ROWID: {}", e.getMessage());
                }
            }
        }

        if (sqlWrapper.getStatement() instanceof Execute) {
            sql = """
                begin
                    %s;
                end;
                """.formatted(sql);
        }

        // A session with no entry counts as non-DBA. This picks dba_errors or all_errors below.
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());

        // 检测是否是支持 DBMS_OUTPUT 的 PL/SQL 块
        String sqlUpper = sql.trim().toUpperCase();
        // This is tested on the final SQL, after the EXECUTE wrap, so EXECUTE counts as PL/SQL
        // either way.
        boolean isPLSQL = sqlWrapper.isSqlBlock() 
                || sqlUpper.startsWith("BEGIN") 
                || sqlUpper.startsWith("DECLARE")
                || sqlWrapper.getStatement() instanceof Execute;

        // 对于 PL/SQL 语句，启用 DBMS_OUTPUT 捕获
        if (isPLSQL) {
            try {
                // A failure here only logs; the statement still runs, just without captured
                // output.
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
                // This test is case-sensitive. The "begin" wrapper built for EXECUTE is lowercase,
                // so it takes the prepareStatement branch and gets no OUT registration.
                if (sql.startsWith("BEGIN")) {
                    stmt = conn.prepareCall(sql);
                    CallableStatement cstmt = (CallableStatement) stmt;

                    for (int i = 0; i < sqlWrapper.getOutTypes().size(); i++) {
                        Integer outType = sqlWrapper.getOutTypes().get(i);
                        String outTypeName = sqlWrapper.getOutTypeNames().get(i);
                        // OUT parameters are numbered after all IN parameters. For example, 2 IN
                        // and 1 OUT registers the OUT at index 3.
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
                        processInParam(sqlWrapper, i, conn, pstmt, object);
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        if (stmt != null) {
                            stmt.close();
                        }
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                
                // The statement is registered under executionId before it runs, so it can be found
                // by that id while it executes.
                registerStatement(executionId, stmt);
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

            // JDBC returns -1 here when the result is a ResultSet, so only real row changes mark
            // the data uncommitted. CREATE TABLE is excluded.
            int updateCount = stmt.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
            }

            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();

                // 设置结果集列信息
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    // Column indexes here are zero-based, while JDBC columns start at 1.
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
                    // Check if execution was cancelled
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                    
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(metaData, i, rs, session, row, (typeName, index) -> this.processSelfData(typeName, index, rs, row, metaData));
                    }
                    dbData.addRow(row);

                    // Page size is 50, the same as the fetch size. When the loop stops here, the
                    // cursor stays open for later fetches.
                    if (dbData.getRows().size() >= 50) {
                        break;
                    }
                }

                // This is true only after rs.next() returned false. A loop stopped by the row
                // limit or by cancellation keeps the result set in the session under a new rsId.
                if (rs.isAfterLast()) {
                    rs.close();
                    dbData.setRsId(null);
                }
                else {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            }
            else {
                if (sqlWrapper.isCreateFunctional()) {
                    // 检查是否出现编译错误
                    String funName = sqlWrapper.getFunctionalName();

                    String schemaName;
                    // The name is split at the first dot: "A.B" gives schema A and name B.
                    if (funName.contains(".")) {
                        schemaName = funName.substring(0, funName.indexOf("."));
                        funName = funName.substring(funName.indexOf(".") + 1);
                    }
                    else {
                        schemaName = session.getConnection().getSchema();
                    }

                    // A quoted name keeps its case ("\"MyFn\"" becomes MyFn). An unquoted name is
                    // uppercased (myfn becomes MYFN).
                    if (funName.startsWith("\"") && funName.endsWith("\"")) {
                        funName = funName.substring(1, funName.length() - 1);
                    }
                    else {
                        funName = funName.toUpperCase();
                    }

                    try {
                        // Single quotes are doubled before formatting into the query, so O'X
                        // becomes O''X.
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

                        // Any row in the error view turns the result into a failure, with the
                        // error texts joined by newlines.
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

                if (stmt instanceof CallableStatement cstmt) {
                    // OUT values are read from the same indexes, starting after the IN parameter
                    // count.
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
                        // Type names may be null or shorter than the labels, so they are set only
                        // where present.
                        if (outTypeNames != null && i < outTypeNames.size()) {
                            column.setTypeName(outTypeNames.get(i));
                        }
                        column.setIndex(i);
                        dbData.addColumn(column);
                    }
                    dbData.addRow(row);
                }

                stmt.close();
            }

            // 获取 DBMS_OUTPUT 内容（PL/SQL 执行完成后）
            if (isPLSQL) {
                // Any PL/SQL is flagged uncommitted whether or not it changed data.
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
                        // Output is disabled in finally even when the fetch fails, so capture does
                        // not stay on for later statements on this connection.
                        DbmsOutputCollector.disable(conn);
                    } catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT: {}", e.getMessage());
                    }
                }
            }

            // This runs after every uncommitted flag is set, so a commit here clears them. DML
            // that changed 0 rows is not committed. A non-DML statement is always committed.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount().intValue() > 0 || !sqlWrapper.isDML())) {
                conn.commit();
                dbData.setUncommitted(false);
            }

            long t2 = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (t2 - t1));
            dbData.setDuration(t2 - t1);

            if (sqlWrapper.isRemember()) {
                // The history records the executed SQL, including an added ROWID column or the
                // EXECUTE wrapper.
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
                // The class is loaded by name, so the Oracle driver is not needed at compile time.
                // The position is set only when the cause is that class. Any failure is logged and
                // the error result is still returned.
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
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    private String ensureRealRowIdSelected(SqlWrapper sqlWrapper, String sql) {
        if (!sqlWrapper.isSimpleSelect() || !(sqlWrapper.getStatement() instanceof Select select)) {
            return sql;
        }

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
        // Only plain columns, * and t.* qualify. A function, literal or other expression leaves
        // the query unchanged.
        boolean onlySimpleSelectItems = plainSelect.getSelectItems().stream()
            .map(SelectItem::getExpression)
            .allMatch(expr -> expr instanceof Column
                || expr instanceof AllColumns
                || expr instanceof AllTableColumns);
        if (!onlySimpleSelectItems) {
            return sql;
        }

        // The alias "t" is added without AS so the extra column and the expanded * can be
        // qualified. For example, "select * from emp" becomes "select t.*, t.<rowid name> from emp
        // t".
        if (defaultTable.getAlias() == null) {
            defaultTable.setAlias(new Alias("t", false));
        }

        // The alias is always non-null after the step above, so the alias name is used.
        Table rowIdTable = new Table(defaultTable.getAlias() != null ? defaultTable.getAlias().getName() : defaultTable.getName());
        List<SelectItem<?>> selectItems = plainSelect.getSelectItems().stream()
            .<SelectItem<?>>map(selectItem -> selectItem.getExpression() instanceof AllColumns
                ? new SelectItem<>(new AllTableColumns(rowIdTable))
                : selectItem)
            .collect(Collectors.toCollection(ArrayList::new));
        selectItems.add(new SelectItem(new Column(rowIdTable, adapter.getRowIdName())));
        plainSelect.setSelectItems(selectItems);

        String rowIdSql = select.toString();
        // The rewritten text is parsed again to refresh the statement, table, select items and
        // column map.
        SqlWrapper rowIdWrapper = new SqlWrapper(rowIdSql, sqlWrapper.getInParams(), sqlWrapper.getOutTypes(),
            sqlWrapper.getOutTypeNames(), sqlWrapper.getOutLabels());

        sqlWrapper.setSql(rowIdSql);
        sqlWrapper.setStatement(rowIdWrapper.getStatement());
        sqlWrapper.setTableName(rowIdWrapper.getTableName());
        sqlWrapper.setDefaultTable(rowIdWrapper.getDefaultTable());
        // The lists and the map are refilled in place, so anyone holding these references sees the
        // new content.
        sqlWrapper.getSelectItems().clear();
        sqlWrapper.getSelectItems().addAll(rowIdWrapper.getSelectItems());
        sqlWrapper.getColumnTableMap().clear();
        sqlWrapper.getColumnTableMap().putAll(rowIdWrapper.getColumnTableMap());
        return rowIdSql;
    }

    private boolean isPhysicalTable(Connection conn, String schemaName, String tableName) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        // Quotes are removed and names uppercased with Locale.ROOT, so case mapping does not
        // depend on the default locale. For example, "\"Emp\"" becomes EMP.
        String normalizedSchema = StringUtils.isBlank(schemaName) ? null : schemaName.replace("\"", "").toUpperCase(Locale.ROOT);
        String normalizedTable = StringUtils.isBlank(tableName) ? null : tableName.replace("\"", "").toUpperCase(Locale.ROOT);

        // A blank table name never matches.
        if (StringUtils.isBlank(normalizedTable)) {
            return false;
        }

        // A null schema matches any schema. The result is true when at least one TABLE row
        // matches.
        try (ResultSet rs = metaData.getTables(null, normalizedSchema, normalizedTable, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

}
