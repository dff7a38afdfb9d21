package com.evdero.plugin.dm.web;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Worker for DM database sessions.
 */
@Slf4j
public class DMWorker extends AbstractWorker {

    /**
     * Upper-case owner names dropped from the all-schemas listing in getObjectsFast.
     */
    private Set<String> excludedOwners = new HashSet<>(Arrays.asList("SYS", "SYSTEM", "OUTLN", "CTXSYS", "MDSYS",
            "OLAPSYS", "WMSYS", "XDB", "ORDDATA", "ORDSYS", "SI_INFORMTN_SCHEMA", "OJVMSYS"));

    private final List<String> rootTypes;

    /**
     * Keyed by session id; a missing key means non-DBA in every lookup below.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Resolves the SQL type code for a given value
     * Maps Java object types to JDBC SQL type constants
     * 
     * @param value The value whose SQL type needs to be resolved
     * @return The corresponding JDBC SQL type code
     */
    private int resolveSqlType(Object value) {
        // Branch order and type groups mirror resolveSqlTypeName, so a type added to one method
        // should be added to the other. Null maps to Types.NULL instead of falling through to
        // JAVA_OBJECT.
        if (value == null) {
            return Types.NULL;
        } else if (value instanceof String) {
            return Types.VARCHAR;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            // Integer, Short and Long share NUMERIC with the floating and decimal types on the
            // next branch, so the code returned does not tell integers from fractions.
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
            // DbData values are reported as STRUCT, the same code as a JDBC Struct.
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
                // Gives the user-defined type name; the generic "STRUCT" is only used when the
                // driver cannot supply it.
                return ((Struct) value).getSQLTypeName();
            } catch (SQLException e) {
                log.debug("Failed to get struct SQL type name", e);
                return "STRUCT";
            }
        } else if (value instanceof DbData) {
            return "STRUCT";
        } else {
            // Unmatched classes fall back to the upper-cased simple class name, e.g.
            // java.util.UUID gives "UUID" and LocalDate gives "LOCALDATE".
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
        Session session = (Session) sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        // The result set is removed from the session before closing. An unknown id, or a close
        // that throws, still returns OK, so repeated calls are harmless.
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
            // Trailing runs of ';' and '/' are stripped after trimming so the text can follow
            // "explain plan for"; "select 1 from dual;/" becomes "select 1 from dual".
            String sql = sqlWrapper.getSql().trim().replaceAll("[/;]+$", "");

            // Try standard EXPLAIN PLAN FOR syntax first
            boolean hasPlanTable = false;
            // The Oracle-style form is tried first and plain EXPLAIN only if it throws. If both
            // fail, hasPlanTable stays false and the method still returns an OK result with empty
            // explain data.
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
                        // One plain-text row per plan line, with id padded to 4 columns, operation
                        // to 30, options and object name to 20; null columns print as "null".
                        plainText.append(String.format("%-4d %-30s %-20s %-20s %s%n",
                                rs.getInt("id"), rs.getString("operation"), rs.getString("options"),
                                rs.getString("object_name"), rs.getString("object_type")));
                    }

                    // Try Oracle dbms_xplan format
                    if (plainText.isEmpty()) {
                        try {
                            // Only reached when plan_table returned no rows. Each row's first
                            // column becomes one line of plain text.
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
                    // plan_table is read with no statement filter, so rows are deleted after
                    // reading to keep them out of the next explain on this connection.
                    stmt.execute("delete from plan_table");
                } catch (SQLException ex) {
                    log.debug("Failed to clean plan_table: {}", ex.getMessage());
                }
            }
            // Makes the plan_table delete permanent. It also commits any other pending work on
            // this session's connection.
            conn.commit();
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
                // The Oracle exception class is looked up by name. When it is absent or the cause
                // is another type, no error position is set and the failure result is still
                // returned.
                Class<?> clazz = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (clazz.isInstance(cause)) {
                    Method getErrors = clazz.getMethod("getErrorPosition");
                    int errorPosition = (int) getErrors.invoke(cause);
                    explainData.setErrorPosition(errorPosition);
                }
            } catch (Exception ex) {
                    log.error("Failed to get error position", ex);
            }
            // The failure result carries explainData holding SQL state and error code, so the
            // caller can show the error location.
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
        // A session with no entry in dbaRoleMap is treated as non-DBA and reads the all_* views.
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        String sql = switch (dbObject.getObjectType()) {
        case MATERIALIZED_VIEW -> "alter materialized view %s.%s compile";
        case VIEW -> "alter view %s.%s compile";
        case FUNCTION -> "alter function %s.%s compile";
        case PROCEDURE -> "alter procedure %s.%s compile";
        case TRIGGER -> "alter trigger %s.%s compile";
        // PACKAGE compiles the spec and then the body as two statements in one execute call, so it
        // needs four format arguments.
        case PACKAGE -> "alter package %s.%s compile package; alter package %s.%s compile body";
        default -> null;
        };
        if (sql == null) {
            return ResultGenerator.genFailedResult(tr("InvalidObjectType").formatted(dbObject.getObjectType().name()));
        }
        // The package statement uses the schema and object name twice
        String quotedSchema = quoteIdentifier(schemaName);
        String quotedObject = quoteIdentifier(objectName);
        // Templates with only two placeholders ignore the surplus arguments, so one formatted call
        // serves every type.
        sql = sql.formatted(quotedSchema, quotedObject, quotedSchema, quotedObject);
        try {
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            try {
                // Binds the raw, unquoted names, because the error view stores names as-is.
                // Ordering by sequence keeps multi-line messages in order. Any row counts as a
                // compile failure.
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
                // If the error view cannot be read, the compile is reported as successful.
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
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        List<String> owners;
        if (StringUtils.isNotBlank(schemaName)) {
            // A named schema is queried even if it is in excludedOwners; the exclusion applies
            // only when listing all users.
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
            // Matching is exact and case-sensitive against the upper-case names in excludedOwners.
            owners.removeAll(excludedOwners);
        }

        // Owners are split into groups of 20, each queried on the shared executor. For example, 45
        // owners give batches of 20, 20 and 5. All batches use the same Connection. No owners
        // means no batches and an empty OK result.
        List<List<String>> batches = splitIntoBatches(owners, 20);
        List<CompletableFuture<List<DbObject>>> futures = new ArrayList<>();

        List<String> allTypeNames = searchable ? cacheTypes : rootTypes;

        for (List<String> batch : batches) {
            CompletableFuture<List<DbObject>> future = CompletableFuture.supplyAsync(
                    () -> queryObjectsBatch(conn, batch, allTypeNames, Boolean.TRUE.equals(dbaRoleMap.get(sessionId))),
                    ThreadPoolUtil.EXECUTOR);

            futures.add(future);
        }

        // Results are joined in the order of the futures list, so the output follows the owner
        // order. A failure in any batch fails the whole call through get().
        CompletableFuture<List<DbObject>> allResults = CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .map(CompletableFuture::join)
                        .flatMap(List::stream)
                        .collect(Collectors.toList()));

        List<DbObject> allObjects;
        try {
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

        // Quotes each type name for the IN list, e.g. [TABLE, VIEW] becomes "'TABLE', 'VIEW'".
        String allType = allTypeNames.stream()
                .map(name -> "'" + name + "'")
                .collect(Collectors.joining(", "));

        // The first placeholder picks the comments view and the second the objects view; both ?
        // bind to the same owner. INDEX is excluded here because the INDEX branch below adds
        // indexes from the index view, which would otherwise duplicate them.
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

        // Counts the ? placeholders in the assembled SQL. Each appended branch adds one, and all
        // of them are bound to the same owner. With DATABASE LINK and INDEX selected, the count is
        // 4.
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

        // Within a batch, owners are queried one at a time, one statement each.
        for (String owner : owners) {
            List<Object> params = new ArrayList<>();
            for (int i = 0; i < paramsCount; i++) {
                params.add(owner);
            }

            List<DbObject> dbObjects = DbUtil.queryForList(conn, sql, params, 60, rs -> {
                try {
                    DbObject dbObject = new DbObject();
                    dbObject.setObjectId(rs.getInt("object_id"));
                    dbObject.setObjectName(rs.getString("object_name"));
                    dbObject.setSchemaName(rs.getString("owner"));
                    String objectTypeName = rs.getString("object_type");
                    // Spaces become underscores to match enum constants, e.g. "DATABASE LINK"
                    // becomes DATABASE_LINK. Every listed type name must therefore have a matching
                    // ObjectType constant.
                    objectTypeName = objectTypeName.replace(" ", "_");
                    ObjectType objectType = ObjectType.valueOf(objectTypeName);
                    dbObject.setObjectType(objectType);
                    // The SQL has already folded status to 'Y'/'N'; anything other than "Y"
                    // becomes false.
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
     * Wraps the name in double quotes and doubles embedded quotes, e.g. my"obj becomes "my""obj".
     * Quoted names are case-sensitive, and a null name becomes "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private <T> List<List<T>> splitIntoBatches(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        // subList returns views backed by the source list, so that list must not be structurally
        // changed while batches are in use. The last batch may be shorter than batchSize.
        for (int i = 0; i < list.size(); i += batchSize) {
            batches.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        return batches;
    }

}
