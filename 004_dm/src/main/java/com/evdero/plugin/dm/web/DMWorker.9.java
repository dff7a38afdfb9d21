package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {

    /**
     * Holds the DBA flag per session id. A session with no entry counts as non-DBA, so it reads
     * the all_* views instead of the dba_* views.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Only the view names are chosen from this flag. All other values go into the SQL as
        // literals with single quotes doubled, e.g. O'BRIEN becomes 'O''BRIEN'.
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
        // A blank schema limits the match to SYS plus the session's own user. The user is
        // upper-cased with Locale.ROOT so the text does not depend on the server's locale.
        if (schemaName.isBlank()) {
            Session session = sessionMap.get(sessionId);
            sql += "\n    and cols.owner in ('SYS', '%s')".formatted(session.getDbCfg().getDbUser().toUpperCase(Locale.ROOT));
        } else {
            sql += "\n    and cols.owner = '%s'".formatted(schemaName.replace("'", "''"));
        }
        // Appended last so it follows whichever owner predicate was added above.
        sql += "\norder by cols.column_id";
        List<DbColumn> columns = DbUtil.queryForList(conn, sql, (rs) -> {
            try {
                DbColumn dbColumn = new DbColumn();
                dbColumn.setValue(rs.getString("data_default"));
                dbColumn.setObjectId(rs.getInt("column_id"));
                dbColumn.setName(rs.getString("column_name"));
                dbColumn.setNullable("Y".equals(rs.getString("nullable")));
                String dataType = rs.getString("data_type");
                dbColumn.setTypeName(dataType);
                // For NUMBER, getInt returns 0 when precision is NULL, so the type stays plain
                // "NUMBER". Precision 10 with scale 2 gives "NUMBER(10, 2)", and scale 0 gives
                // "NUMBER(10)". The later branch matches by contains, so variants such as
                // "TIMESTAMP(6) WITH TIME ZONE" or "LONG RAW" also skip the length.
                if (dataType.equals("NUMBER")) {
                    int dataPrecision = rs.getInt("data_precision");
                    // wasNull reports on the column read just before it, so each check must follow
                    // its own getInt.
                    if (!rs.wasNull()) {
                        dbColumn.setTypeName(dataType + "(" + dataPrecision + ")");
                    }
                    int dataScale = rs.getInt("data_scale");
                    if (!rs.wasNull() && dataScale > 0) {
                        dbColumn.setTypeName(dataType + "(" + dataPrecision + ", " + dataScale + ")");
                    }
                    // Length takes the precision even when it was NULL (0), and scale likewise.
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
                    // The select already swaps in char_length when char_used is 'C', so
                    // data_length here is in characters for char-semantics columns. VARCHAR2 and
                    // CHAR also get a " CHAR" suffix, e.g. "VARCHAR2(20 CHAR)". Byte semantics
                    // gives "VARCHAR2(20)".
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
                // A row that cannot be read yields null, and this list is returned as is.
                return null;
            }
        });
        return ResultGenerator.genOkResult(columns);
    }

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
        // If reading a column fails, the package is still returned with the requested schema and
        // name, but with a default id and status.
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

        // Rows with a NULL procedure_name describe the package itself and are dropped by the
        // mapper below. A routine counts as a FUNCTION when it has an argument at position 0,
        // which holds the return value.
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
        // Rows with a missing name or an unrecognised type map to null and are removed in the next
        // step.
        List<DbPackage.DbRoutine> routines = DbUtil.queryForList(conn, sql, (row) -> {
            try {
                String procedureName = row.getString("procedure_name");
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
        // When no routines remain, the arguments query is skipped and no argument list is set on
        // any routine.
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
            // Ordered by object_name, then sequence. groupingBy with toList keeps encounter order,
            // so each routine's arguments stay in sequence order.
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
            // Arguments are keyed only by object_name. Every routine sharing a name receives the
            // same combined list.
            Map<String, List<DbPackage.DbRoutine.DbArgument>> argumentsByRoutine = argumentRows.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(
                            item -> (String) item.get("object_name"),
                            Collectors.mapping(item -> {
                                DbPackage.DbRoutine.DbArgument argument = new DbPackage.DbRoutine.DbArgument();
                                argument.setArgumentName((String) item.get("argument_name"));
                                argument.setDataType((String) item.get("data_type"));
                                argument.setInOut((String) item.get("in_out"));
                                // Values were boxed from getInt, so a SQL NULL position or
                                // sequence arrives as 0, not null.
                                argument.setPosition((Integer) item.get("position"));
                                argument.setSequence((Integer) item.get("sequence"));
                                return argument;
                            }, Collectors.toList())
                    ));
            for (DbPackage.DbRoutine routine : filteredRoutines) {
                // A routine with no argument rows gets an empty list rather than null.
                List<DbPackage.DbRoutine.DbArgument> arguments = argumentsByRoutine.get(routine.getObjectName());
                if (arguments != null) {
                    routine.setArguments(arguments);
                } else {
                    routine.setArguments(new ArrayList<>());
                }
            }
        }
        dbPackage.setRoutines(filteredRoutines);
        return ResultGenerator.genOkResult(dbPackage);
    }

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
        // A null lookup result fails with TypeNotFound, formatted with the schema and then the
        // type name.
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
                // Read before the type checks; used only outside the NUMBER and large/date-type
                // branches.
                int length = rs.getInt("length");
                // NUMBER attributes follow the same precision/scale formatting as table columns.
                if (dataType.equals("NUMBER")) {
                    int precision = rs.getInt("precision");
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

    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String date, String schemaName, String queryString, String status, int page, int size) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Uses the session's connection directly instead of getConnection.
        Connection conn = session.getConnection();
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String logTable = isDBA ? "DBA_SCHEDULER_JOB_LOG" : "ALL_SCHEDULER_JOB_LOG";
        String countSql = "select count(1) from " + logTable + " where 1 = 1";
        // The date is expected as yyyy-mm-dd. The filter spans that whole day, 00:00:00 to
        // 23:59:59.
        if (date != null) {
            countSql += " and LOG_DATE >= to_date('"+ date.replace("'", "''") +" 00:00:00', 'yyyy-mm-dd HH24:mi:ss') and LOG_DATE <= to_date('"+ date.replace("'", "''") +" 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (queryString == null) {
            queryString = "";
        }
        // Upper-cased to match upper(JOB_NAME), so the search is a case-insensitive substring
        // match. % or _ typed by the user act as LIKE wildcards.
        queryString = queryString.trim().toUpperCase(Locale.ROOT).replace("'", "''");
        if (!queryString.isEmpty()) {
            countSql += " and (upper(JOB_NAME) like '%"+ queryString +"%')";
        }
        // The count filters must stay identical to the list filters below, or totalCount and the
        // rows returned disagree.
        if (schemaName != null && !schemaName.isBlank()) {
            countSql += " and OWNER = '"+ schemaName.replace("'", "''") +"'";
        }
        if (status != null && !status.isBlank()) {
            countSql += " and STATUS = '"+ status.replace("'", "''") +"'";
        }

        long totalCount = DbUtil.queryForInt(conn, countSql);
        PageInfo<JobLog> pageInfo = new PageInfo<>();
        // Ceiling division: 45 rows with size 20 gives 3 pages.
        int totalPage = (int) (totalCount % size == 0 ? totalCount / size : (totalCount / size) + 1);
        // A page past the end is clamped to the last page. With no rows, totalPage and page become
        // 0.
        if (page > totalPage) {
            page = totalPage;
        }
        pageInfo.setTotalPage(totalPage);
        pageInfo.setCurrentPage(page);
        pageInfo.setPageSize(size);
        pageInfo.setTotalNum(totalCount);
        // Returns before building the list query when nothing matches.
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

        // The ordering must sit inside the subquery. rownum is assigned after this inner sort, so
        // pages follow LOG_DATE descending.
        sql += " order by LOG_DATE desc";


        // The inner query keeps rows up to the upper bound, and the outer query drops rows at or
        // below the lower bound. For page 3 and size 20, that is rows 41 to 60.
        sql = """
            select * from (
                select
                    rownum as rn, t.*
                from (%s) t
                where rownum <= ?
            ) where rn > ?
            """.formatted(sql);
        // Bind order matches the placeholders: the upper bound (page*size) first, then the lower
        // bound ((page-1)*size).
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
                // A row that cannot be read becomes null in the page list.
                return null;
            }
        });
        pageInfo.setList(jobLogs);
        return ResultGenerator.genOkResult(pageInfo);
    }
}
