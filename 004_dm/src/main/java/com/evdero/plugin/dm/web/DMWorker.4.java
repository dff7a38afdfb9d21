package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // A session with no entry counts as non-DBA, so the all_* views are queried and only
        // objects the session can access are found.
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
        // A SQLException inside the mapper is only logged. The partly filled row is still returned
        // and still counts toward the empty check below.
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
        // Rows that produce equal Constraint keys, by Constraint's own equals, are merged and
        // their column names collected in row order. Only the first group is returned. The left
        // join yields a null column_name when a constraint has no columns, and the filter turns
        // that into an empty list instead of [null].
        var constraint = consRows.stream().collect(Collectors.groupingBy(row -> {
            var cons = new DbTable.Constraint();
            // object_id comes from rownum, so it is the row's position in this result, not a
            // catalog object id. It is never null, so parseInt does not see null.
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
     * Reads the dba_* views whatever dbaRoleMap says, so the session needs access to them.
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
                // These extent columns can be null. A null value leaves the field unset instead of
                // calling longValue on null.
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
        // Permanent and temporary files are read in one union all. dba_temp_files has no
        // online_status, so a null placeholder keeps both branches at the same column count. The
        // order by applies to the combined result. tspName fills both placeholders.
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
                // Data files belong to no schema, so the schema name is set to empty.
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
                // A file counts as active if its status is AVAILABLE (the dba_data_files branch)
                // or ONLINE (the dba_temp_files branch). Any other value maps to false.
                var status = "AVAILABLE".equals(resultSet.getString("status")) || "ONLINE".equals(resultSet.getString(
                        "status"));
                dataFile.setStatus(status);
            } catch (SQLException e) {
                log.error("Failed to get data file", e);
            }
            return dataFile;
        });
        tablespace.setDataFiles(dataFileList);
        return ResultGenerator.genOkResult(tablespace);
    }

    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        var schemaName = dbObject.getSchemaName();
        var objectName = dbObject.getObjectName();
        var printSchemaName = adapter.regularize(schemaName, true);
        var printTableName = adapter.regularize(objectName, true);
        // The raw names are used in the catalog queries, and the regularized names only in the
        // generated DDL. The schema prefix appears only when the option asks for it.
        var qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // Each branch yields null when its query finds nothing. Null then becomes the
        // UnsupportedObjectType failure, even for a supported type whose object is missing.
        String tableDDL = switch (dbObject.getObjectType()) {
            case TABLE -> getTableDDL(sessionId, conn, schemaName, objectName, option);
            case MATERIALIZED_VIEW -> {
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
                var query = result.get("QUERY").toString();
                var refreshMethod = result.get("REFRESH_METHOD").toString();
                var refreshMode = result.get("REFRESH_MODE").toString();
                var useNoIndex = result.get("USE_NO_INDEX").toString();

                // For example, refresh method FORCE and mode DEMAND give "create materialized view
                // S.MV refresh FORCE on DEMAND as", followed by the query on the next line and a
                // closing ";".
                yield "create materialized view " + qualifiedName + (useNoIndex.equals("Y") ? " using no index" : "")
                        + " refresh " + refreshMethod + " on " + refreshMode + " as" + "\n" + query + ";";
            }
            case VIEW -> {
                // Up to version 11 only the LONG text column is selected. From 12, text_vc is
                // selected too and preferred, with a fallback to text when it is blank.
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
                // sql now holds the view body read by the query, not a statement.
                yield sql == null ? null : "create or replace view " + qualifiedName + " as\n" + sql + ";";
            }
            case FUNCTION -> {
                // Source lines are joined in line order with no separator, so each line's text
                // supplies its own line break. The text starts at the object keyword, hence the
                // "create or replace " prefix. The trailing "/" ends the block for script runners.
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
                // Reads user_jobs, so only the current user's jobs are found and schemaName plays
                // no part. The job number is compared as a quoted literal.
                var sql = "select job, what, next_date, interval from user_jobs where job = '%s'".formatted(
                        escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                var job = ((Number) result.get("JOB")).intValue();
                var what = result.get("WHAT").toString();
                // NEXT_DATE is formatted as returned by the driver. The pattern matches the
                // to_date mask in the generated block.
                var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
                // A cache size of 0 is written as nocache. For example, cache 20 with both flags Y
                // appends "cache 20", "cycle" and "order" on separate indented lines before the
                // final ";".
                if (cacheSize == 0) {
                    ddl += "\n    nocache";
                } else {
                    ddl += "\n    cache " + cacheSize;
                }
                // Only a Y flag adds the keyword. Otherwise the clause is left out and the
                // database default applies.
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
                var sql = "select table_owner, table_name from %s where owner = '%s' and synonym_name = '%s'\n".formatted(
                        isDBA ? "dba_synonyms" : "all_synonyms", escapeLiteral(schemaName), escapeLiteral(objectName));
                var result = DbUtil.queryForMap(conn, sql);
                if (result == null) {
                    yield null;
                }
                // The target owner and name are regularized the same way as the synonym's own
                // name.
                var tableOwner = adapter.regularize(result.get("TABLE_OWNER").toString(), true);
                var tableName = adapter.regularize(result.get("TABLE_NAME").toString(), true);
                yield "create or replace synonym %s for %s.%s;".formatted(qualifiedName, tableOwner, tableName);
            }
            case PACKAGE -> {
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
                // The package specification must exist, or nothing is produced. The body is
                // optional and is appended only when found.
                if (sqlList.isEmpty()) {
                    yield null;
                }
                // The spec ends with "/" and a newline, so the body's create statement starts on
                // its own line.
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

                // A PUBLIC owner gives "create public database link NAME". Any other owner gets no
                // keyword and is written as an OWNER. prefix on the link name.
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
                // Directories are not filtered by schema and are always read from dba_directories.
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
            // Types without a branch yield null and are reported as unsupported.
            default -> null;
        };
        var definition = tableDDL;
        if (definition == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        return ResultGenerator.genOkResult(definition);
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. A'B becomes
     * A''B. Null stays null, and String.formatted would then print it as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
