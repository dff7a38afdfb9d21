package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {

    /**
     * Per session, whether the dba_ views are used instead of the all_ views. A session with no
     * entry uses the all_ views.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Builds the partition list of a table in partition_position order, each partition with its
     * key columns and, for composite partitioning, its subpartitions. isDBA picks the dba_ views
     * over the all_ views.
     */
    private List<DbTable.Partition> getPartitions(String schemaName, String objectName, Connection conn, String partitioningType, String subPartitioningType, boolean isDBA) {
        // Single quotes are doubled so the names stay inside the SQL string literals. A null name
        // becomes the text "null" through String.valueOf.
        String sql = """
                select
                    column_name
                from %s
                where owner = '%s' and name = '%s'
                order by column_position
                """.formatted(isDBA ? "dba_part_key_columns" : "all_part_key_columns", String.valueOf(schemaName).replace("'", "''"), String.valueOf(objectName).replace("'", "''"));

        // A row that fails to read adds a null to the key column list instead of aborting the
        // query.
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

        // A row that fails partway still yields a partition, with only the fields set before the
        // failure.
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

        // A null, blank or "NONE" subpartitioning type means the table has no subpartitions, and
        // those two queries are not run.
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
            // Subpartition rows are read into maps first and then grouped by their parent
            // partition name. This lets the partition list, already read, be filled in a single
            // pass.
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

            // A partition with no subpartition rows keeps its subpartition list as it was.
            // Otherwise the subpartitions are ordered by position before being attached.
            for (DbTable.Partition partition : partitions) {
                List<DbTable.Partition> subPartitions = subPartitionMap.get(partition.getName());

                if (subPartitions != null) {
                    subPartitions.sort(Comparator.comparingInt(DbTable.Partition::getPosition));

                    DbTable.Partition firstSubPartition = subPartitions.getFirst();
                    // Every subpartition carries the same subPartitioningType and column list, so
                    // the first one stands for all of them.
                    partition.setChildPartitionType(firstSubPartition.getType());
                    partition.setChildPartitionColumns(firstSubPartition.getPartitionColumns());
                    partition.getSubPartitions().addAll(subPartitions);
                }
            }
        }

        return partitions;
    }

    /**
     * Check constraints whose search condition exactly matches an entry of filteredChecks are
     * dropped. Their rows come back as null and are filtered out below. Each remaining row is one
     * constraint column, and rows are grouped back into one Constraint per group key.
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
        // The rownum value read here becomes the constraint's object id.
        List<Map<String, String>> consRows = DbUtil.queryForList(conn, sql2, resultSet -> {
            Map<String, String> row = new HashMap<>();
            try {
                String constraintType = resultSet.getString("constraint_type");
                String searchCondition = resultSet.getString("search_condition");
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
                String columnName = resultSet.getString("column_name");
                for (DbColumn column : allColumns) {
                    if (!column.getName().equals(columnName)) {
                        continue;
                    }
                    // For a virtual column the constraint shows the column's default text, which
                    // getColumns stores as the column value, instead of the column name. A name
                    // with no match in allColumns, or a null one, is kept as read.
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

        // Null rows from the filtered checks are removed before grouping.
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
                            newCons.setRefSchema(row.get("foreign_owner"));
                            newCons.setRefTable(row.get("foreign_table_name"));
                            newCons.setRefColumns(row.get("foreign_column_name"));
                            newCons.setStatus("ENABLED".equals(row.get("status")));

                            // For a foreign key, the referenced constraint is looked up by r_owner
                            // and r_constraint_name to get the referenced table and its columns in
                            // position order. All rows map to the same key, so the single group's
                            // non-null column names are joined; for example, ID and CODE become
                            // "ID, CODE".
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

                    // When there is no search condition, the joined column list stands in for it;
                    // for example, a primary key on ID and NAME gets the condition "ID, NAME".
                    if (cons.getCondition() == null || cons.getCondition().isBlank()) {
                        cons.setCondition(String.join(", ", columnNames));
                    }

                    return cons;
                })
                .sorted((cons1, cons2) -> {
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
     * Reads the columns of one table in column_id order, including hidden and virtual columns,
     * with their comments.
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
        // With a null or blank schema there is no owner filter, so columns of same-named tables in
        // every visible schema are returned.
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
                        String value = rs.getString("data_default");
                        if (value != null) {
                            value = value.trim();
                        }
                        // A default stored as the text null, in any case and after trimming, is
                        // treated as having no default.
                        if ("null".equalsIgnoreCase(value)) {
                            value = null;
                        }
                        column.setValue(value);
                        column.setSchemaName(rs.getString("owner"));
                        column.setObjectId(rs.getInt("column_id"));
                        column.setName(rs.getString("column_name"));
                        String dataType = rs.getString("data_type");
                        column.setTypeName(dataType);
                        // For NUMBER, a precision of 10 with a scale of 2 gives "NUMBER(10, 2)",
                        // and a scale of 0 gives "NUMBER(10)". A NULL precision leaves "NUMBER"
                        // and, since getInt returns 0 for SQL NULL, a length of 0.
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

                            column.setLength(rs.getInt("data_length"));
                            String charUsed = rs.getString("char_used");
                            // 检查是否是字符语义
                            if ("C".equals(charUsed) && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                                column.setLength(rs.getInt("char_length"));
                                column.setTypeName(dataType + "(" + column.getLength() + " CHAR)");
                            } else {
                                column.setTypeName(dataType + "(" + column.getLength() + ")");
                            }
                        }
                        column.setNullable("Y".equals(rs.getString("nullable")));
                        column.setVirtual("YES".equals(rs.getString("virtual_column")));
                        column.setHidden("YES".equals(rs.getString("hidden_column")));
                        column.setComment(rs.getString("comments"));

                        columns.add(column);
                    } catch (SQLException e) {
                        log.error("Failed to get table columns", e);
                    }
                }
                // This second pass over the JDBC metadata overwrites the virtual flag with
                // IS_GENERATEDCOLUMN and sets the java.sql.Types code. Only columns already read
                // by the query above are updated, matched by exact name. Metadata rows with no
                // such column are ignored.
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
     * Returns a failed result when the session has no connection, or when the index has no rows.
     * Because of the inner join, an index without column rows also counts as not found.
     */
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Sessions that were never recorded default to the all_ views.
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

        // All rows belong to one index name and owner, so the first group holds the whole index
        // with its non-null column names.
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

}
