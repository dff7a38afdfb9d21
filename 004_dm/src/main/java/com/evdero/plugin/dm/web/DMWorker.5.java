package com.evdero.plugin.dm.web;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.response.Result;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {
    /**
     * DBA flag per session id. A missing entry is read as false by getTableDDL.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Rebuilds a TYPE from its stored source, followed by its TYPE BODY when one exists. Returns
     * null when either query fails or the type has no source rows. A missing body is not an error.
     */
    private String getTypeDDL(Connection conn, String schemaName, String objectName, boolean isDBA) {
        String sql = """
                    select text from %s
                    where owner = ? and name = ? and type = 'TYPE'
                    order by line
                    """.formatted(isDBA ? "dba_source" : "all_source");

        List<String> sqlList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, objectName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sqlList.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type definition", e);
            return null;
        }

        if (sqlList.isEmpty()) {
            return null;
        }

        // Source rows are joined with no separator, so line breaks come only from the text of each
        // row. The "/" line ends the PL/SQL unit when the script is run.
        String ddl = "create or replace " + String.join("", sqlList) + "\n/\n";

        sql = """
                    select text from %s
                    where owner = ? and name = ? and type = 'TYPE BODY'
                    order by line
                    """.formatted(isDBA ? "dba_source" : "all_source");
        sqlList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, schemaName);
            pstmt.setString(2, objectName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    sqlList.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type body definition", e);
            return null;
        }
        if (!sqlList.isEmpty()) {
            ddl += "create or replace " + String.join("", sqlList) + "\n/\n";
        }
        return ddl;
    }

    /**
     * Builds DDL for one table from the catalog views: create table, then partitions, storage,
     * primary key, constraints, indexes, comments and triggers, each controlled by option. Returns
     * null when a SQLException escapes.
     */
    private String getTableDDL(String sessionId, Connection conn, String schemaName, String tableName,
                               ObjectOption option) {
        // The new generator is used only when the lookup returns code 200 and yields a table. A
        // view or any failure falls through to the catalog queries below.
        if (option.isUseNewDdlGeneration()) {
            Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, tableName);
            if (result.getCode() == 200 && result.getData() instanceof DbTable) {
                return adapter.getTableDDL((DbTable) result.getData(), option);
            }
            
            log.warn("Failed to get table info for new DDL generation, falling back to old method");
        }
        
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            // A session with no recorded flag reads the all_* views instead of the dba_* views.
            boolean isDBA = this.dbaRoleMap.containsKey(sessionId) ? this.dbaRoleMap.get(sessionId) : false;

            // Names escaped for use inside SQL string literals
            String schemaLiteral = schemaName == null ? null : schemaName.replace("'", "''");
            String tableLiteral = tableName == null ? null : tableName.replace("'", "''");

            List<DbColumn> allColumns = getColumns(schemaName, tableName, conn, isDBA);
            String printSchemaName = adapter.regularize(schemaName, true);
            String printTableName = adapter.regularize(tableName, true);

            // -- Table definition
            String qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;
            StringBuilder ddl = new StringBuilder("create table " + qualifiedName + " (\n");
            List<String> columnNameList = new ArrayList<>();
            for (DbColumn column : allColumns) {
                if (column.isHidden()) {
                    continue;
                }
                String columnName = column.getName();
                // The name is kept unquoted because the NOT NULL check texts built below add their
                // own double quotes around it.
                columnNameList.add(columnName);  // 记录未处理的表列名，用于后续构造约束
                String columnType = column.getTypeName();
                // Names with mixed case or reserved words are double-quoted so they stay valid and
                // keep their case.
                if (StringUtils.hasComplicateCase(columnName, true) || OracleAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                    columnName = "\"" + columnName + "\"";
                }
                ddl.append("    ").append(columnName).append(" ").append(columnType);

                // Only add default if value exists and is not blank
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    ddl.append(" default ").append(column.getDefaultValue());
                }
                if (!column.isNullable()) {
                    ddl.append(" not null");
                }
                ddl.append(",\n");
            }
            // Assumes at least one non-hidden column was appended above.
            ddl.setLength(ddl.length() - 2);  // 去掉最后的逗号和换行符
            ddl.append("\n)");  // -- Table definition end

            // -- Partitions
            String partitionSql = """
                        select partitioning_type, subpartitioning_type, NULL as "interval"
                        from %s
                        where owner = '%s' and table_name = '%s'
                        """.formatted(isDBA ? "dba_part_tables" : "all_part_tables", schemaLiteral, tableLiteral);
            // A value that fails to read is logged and left out of the row, so looking it up later
            // gives null.
            List<Map<String, String>> partitionRows = DbUtil.queryForList(conn, partitionSql, resultSet -> {
                Map<String, String> row = new HashMap<>();
                try {
                    row.put("partitioning_type", resultSet.getString("partitioning_type"));
                    row.put("subpartitioning_type", resultSet.getString("subpartitioning_type"));
                    row.put("interval", resultSet.getString("interval"));
                } catch (SQLException e) {
                    log.error("Failed to get partition information", e);
                }
                return row;
            });
            // Only the first row is read. The partition details themselves come from
            // getPartitions.
            if (!partitionRows.isEmpty() && !option.isIgnorePartition()) {
                String partitioningType = partitionRows.getFirst().get("partitioning_type");
                String subpartitioningType = partitionRows.getFirst().get("subpartitioning_type");
                String interval = partitionRows.getFirst().get("interval");
                
                List<DbTable.Partition> partitions = getPartitions(schemaName, tableName, conn, partitioningType, subpartitioningType, isDBA);
                // A partitioned table must yield at least one partition here, since getFirst
                // throws on an empty list.
                DbTable.Partition firstPartition = partitions.getFirst();
                
                String partitionColumn = String.join(", ", firstPartition.getPartitionColumns());
                ddl.append("\n").append("partition by ").append(partitioningType).append(" (").append(partitionColumn).append(")");
                if (interval != null && !interval.isBlank()) {
                    ddl.append("\n").append("interval (").append(interval).append(")");
                }
                if (subpartitioningType != null && !subpartitioningType.isBlank()
                        && !"NONE".equals(subpartitioningType)) {
                    // Subpartition columns are taken from the first subpartition of the first
                    // partition and used for the whole subpartition clause.
                    partitionColumn = String.join(", ", firstPartition.getSubPartitions().getFirst().getPartitionColumns());
                    ddl.append("\n").append("subpartition by ").append(subpartitioningType).append(" (").append(partitionColumn).append(")");
                }
                ddl.append("\n(");

                for (DbTable.Partition partition : partitions) {
                    ddl.append("\n    partition ").append(partition.getName());
                    // Types other than RANGE, INTERVAL and LIST get only a name and a tablespace,
                    // with no values clause.
                    switch (partitioningType) {
                        case "RANGE", "INTERVAL" ->
                            ddl.append(" values less than (").append(partition.getHighValue()).append(")");
                        case "LIST" -> ddl.append(" values (").append(partition.getHighValue()).append(")");
                        default -> ddl.append("");
                    }
                    ddl.append(" tablespace ").append(partition.getTablespace());

                    if (!partition.getSubPartitions().isEmpty()) {
                        ddl.append("\n    (");
                        for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                            ddl.append("\n        subpartition ").append(subPartition.getName());
                            switch (subpartitioningType) {
                                case "RANGE", "INTERVAL" ->
                                    ddl.append(" values less than (").append(subPartition.getHighValue()).append(")");
                                case "LIST" -> ddl.append(" values (").append(subPartition.getHighValue()).append(")");
                                default -> ddl.append("");
                            }
                            ddl.append(" tablespace ").append(subPartition.getTablespace()).append(",");
                        }
                        ddl.setLength(ddl.length() - 1);  // 去掉最后的逗号
                        ddl.append("\n    )");
                    }
                    ddl.append(",");
                }
                ddl.setLength(ddl.length() - 1);  // 去掉最后的逗号
                ddl.append("\n)");
            }  // -- Partitions end

            // -- Storage
            if (option.isWithStorage()) {
                String tablespaceSql = """
                            select tablespace_name from %s where owner = '%s' and table_name = '%s'
                            """.formatted(isDBA ? "dba_tables" : "all_tables", schemaLiteral, tableLiteral);
                String tablespace = DbUtil.queryForString(conn, tablespaceSql);
                // A blank table tablespace falls back to the schema default only when partitions
                // are left out. Otherwise the partition clauses carry their own tablespaces.
                if (tablespace != null && !tablespace.isBlank()) {
                    ddl.append("\n tablespace ").append(tablespace);
                } else if (option.isIgnorePartition()) {
                    String defaultTspSql = """
                                select default_tablespace from user_users
                                where username = '%s'
                                """.formatted(schemaLiteral);
                    String defaultTablespace = DbUtil.queryForString(conn, defaultTspSql);
                    if (defaultTablespace != null && !defaultTablespace.isBlank()) {
                        ddl.append("\n tablespace ").append(defaultTablespace);
                    }
                }
            }  // -- Storage end
            // Closes the create table statement after the optional partition and tablespace
            // clauses.
            ddl.append(";\n");

            // -- Primary key
            StringBuilder pk = new StringBuilder("alter table " + qualifiedName + " add constraint %s primary key (");
            String pkName = null;

            try (ResultSet primaryKeys = metaData.getPrimaryKeys(null, schemaName, tableName)) {
                while (primaryKeys.next()) {
                    if (pkName == null) {
                        // 只取第一个主键名
                        pkName = primaryKeys.getString("PK_NAME");
                    }
                    pk.append(primaryKeys.getString("COLUMN_NAME")).append(", ");
                }
            }
            // The builder only grows past its prefix if at least one key column was appended. A
            // table with no primary key gets no statement here.
            if (pk.length() > ("alter table " + qualifiedName + " add constraint %s primary key (").length()) {
                pk.setLength(pk.length() - 2);
                pk.append(");\n");
                if (option.isRenamePk()) {
                    String newPkName = option.getPkNamePattern().replace("${TABLE_NAME}", tableName);
                    // Keeps the generated name within 30 characters. For example,
                    // "PK_${TABLE_NAME}" with table ORDERS gives PK_ORDERS unchanged.
                    if (newPkName.length() > 30) {
                        newPkName = newPkName.substring(0, 30);
                    }
                    ddl.append(pk.toString().formatted(newPkName));
                } else {
                    ddl.append(pk.toString().formatted(pkName));
                }
            }
            ddl.append("\n"); // -- Primary key end

            // -- Constraints
            DecimalFormat decimalFormat = null;
            AtomicInteger seqNo = new AtomicInteger(0);
            // 构造约束和索引名模板
            if (option.isRenameConstraint()) {
                // The table name is substituted and each '#' becomes '0', so the trailing zeros
                // zero-pad the sequence number. For example, "CK_${TABLE_NAME}_##" with table
                // ORDERS gives the pattern "CK_ORDERS_00".
                String pattern = option.getConstraintNamePattern()
                        .replace("${TABLE_NAME}", tableName).replace("#", "0");
                // When the name would exceed 30 characters, the table name is shortened by the
                // excess and the pattern is rebuilt. A 34-character pattern drops the last 4
                // characters of the table name. If the excess is larger than the table name
                // itself, substring throws.
                if (pattern.length() > 30) {
                    pattern = option.getConstraintNamePattern()
                            .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                            .replace("#", "0");
                }
                decimalFormat = new DecimalFormat(pattern);
            }

            // NOT NULL checks already expressed by the column definitions
            List<String> filteredChecks = columnNameList.stream()
                    .map(columnName -> "\"" + columnName + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            List<DbTable.Constraint> constraints = getConstrants(schemaName, tableName, conn, filteredChecks, allColumns, isDBA);
            for (DbTable.Constraint constraint : constraints) {
                String constraintType = constraint.getType();
                String searchCondition = constraint.getCondition();
                if (searchCondition == null || searchCondition.isBlank()) {
                    searchCondition = String.join(", ", constraint.getColumnNames());
                }
                String constraintName = constraint.getName();

                if (decimalFormat != null) {
                    // Renamed constraints share one counter, and it advances for every constraint
                    // returned, even one whose type or option means it is not written. With the
                    // pattern "CK_ORDERS_00", the first three constraints become CK_ORDERS_01,
                    // CK_ORDERS_02 and CK_ORDERS_03 whether or not each one is written.
                    constraintName = decimalFormat.format(seqNo.incrementAndGet());
                }
                if ("C".equals(constraintType)) {
                    // check
                    if (option.isWithCheck()) {
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ")
                                .append(constraintName)
                                .append(" check (").append(searchCondition).append(");\n");
                    }
                } else if ("U".equals(constraintType)) {
                    // unique
                    if (option.isWithCheck()) {
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ")
                                .append(constraintName)
                                .append(" unique (").append(searchCondition).append(");\n");
                    }
                } else if ("R".equals(constraintType)) {
                    // foreign key
                    if (option.isWithFk()) {
                        ddl.append("alter table ").append(qualifiedName).append(" add constraint ").append(constraintName)
                                .append(" foreign key (").append(searchCondition).append(") ")
                                .append("references ");
                        if (option.isWithSchema()) {
                            ddl.append(constraint.getRefSchema()).append(".");
                        }
                        ddl.append(constraint.getRefTable() + " (" + constraint.getRefColumns() + ");\n");
                    }
                }
            }  // -- Constraints end

            // -- Indexes
            if (option.isWithIndex()) {
                // Index names are numbered from 1 again, separately from the constraint numbering.
                decimalFormat = null;
                seqNo = new AtomicInteger(0);
                // 构造约束和索引名模板
                if (option.isRenameIndex()) {
                    String pattern = option.getIndexNamePattern()
                            .replace("${TABLE_NAME}", tableName).replace("#", "0");
                    if (pattern.length() > 30) {
                        pattern = option.getIndexNamePattern()
                                .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                                .replace("#", "0");
                    }
                    decimalFormat = new DecimalFormat(pattern);
                }

                String indicesSql = """
                            select
                                ind.owner, ind.index_name, ind.uniqueness, col.column_name
                            from %s ind
                                inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                                inner join %s col on ind.owner = col.index_owner
                                    and ind.index_name = col.index_name
                            where ind.table_owner = '%s' and ind.table_name = '%s'
                            """.formatted(isDBA ? "dba_indexes" : "all_indexes", 
                                         isDBA ? "dba_objects" : "all_objects",
                                         isDBA ? "dba_ind_columns" : "all_ind_columns",
                                         schemaLiteral, tableLiteral);
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(indicesSql)) {
                    Map<String, List<String>> indices = new HashMap<>();
                    Map<String, String> uniquenessMap = new HashMap<>();
                    Map<String, String> schemaMap = new HashMap<>();
                    while (rs.next()) {
                        String owner = rs.getString("owner");
                        String indexName = rs.getString("index_name");
                        // An index is skipped if it has the primary key's name or is recorded as
                        // backing one of the returned constraints, because adding that constraint
                        // already creates the index.
                        if (Objects.equals(indexName, pkName) || constraints.stream().anyMatch(c ->
                                owner.equals(c.getIndexSchema()) && indexName.equals(c.getIndexName()))) {
                            continue;  // 避免将默认生成的同名主键约束显式创建为索引
                        }
                        String columnName = rs.getString("column_name");
                        for (DbColumn column : allColumns) {
                            // 虚拟列转换为表达式
                            if (column.getName().equals(columnName)) {
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                        }
                        // indices is a HashMap, so indexes are written in no fixed order, and
                        // renamed index numbers follow that order.
                        indices.computeIfAbsent(indexName, k -> new ArrayList<>()).add(columnName);
                        String uniqueness = rs.getString("uniqueness");
                        uniquenessMap.put(indexName, uniqueness);

                        // 定义索引 schema name
                        String indexSchemaName = rs.getString("owner");
                        // With restrictIndexSchema, every index is placed in the table's schema
                        // instead of under its own owner.
                        if (option.isRestrictIndexSchema()) {
                            schemaMap.put(indexName, schemaName);
                        } else {
                            schemaMap.put(indexName, indexSchemaName);
                        }
                    }

                    for (var entry : indices.entrySet()) {
                        String indexName = entry.getKey();
                        if (Objects.equals(indexName, pkName)) {
                            continue;  // 避免将默认生成的同名主键约束显式创建为索引
                        }
                        String indexSchemaName = schemaMap.get(indexName);
                        if (StringUtils.hasComplicateCase(indexName, true)
                            || OracleAdapter.RES_SEMI.contains(indexName.toUpperCase())) {
                            indexName = "\"" + indexName + "\"";
                        }
                        // A rename pattern replaces the name entirely, including any quoting added
                        // just above.
                        if (decimalFormat != null) {
                            indexName = decimalFormat.format(seqNo.incrementAndGet());
                        }
                        if (option.isWithSchema()) {
                            indexName = indexSchemaName + "." + indexName;
                        }
                        List<String> columnsList = entry.getValue();
                        String uniqueness = uniquenessMap.get(entry.getKey());
                        ddl.append("create ").append("unique".equals(uniqueness) ? "unique " : "")
                                .append("index ").append(indexName).append(" on ")
                                .append(qualifiedName).append(" (");

                        for (String columnName : columnsList) {
                            // A column entry counts as an expression when it equals the expression
                            // of some virtual column, which is what the loop above substituted.
                            // Such entries are written without quotes.
                            Optional<DbColumn> virtaulColumnOpt = allColumns.stream().filter(DbColumn::isVirtual)
                                    .filter(c -> c.getValue().equals(columnName)).findFirst();
                            if (virtaulColumnOpt.isPresent()) {
                                // 表达式不用加双引号
                                ddl.append(columnName).append(", ");
                            } else {
                                if (StringUtils.hasComplicateCase(columnName, true)
                                        || OracleAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                                    ddl.append("\"").append(columnName).append("\"").append(", ");
                                } else {
                                    ddl.append(columnName).append(", ");
                                }
                            }
                        }
                        // Every index has at least one column, so this trim always removes the ",
                        // " after the last one.
                        ddl.setLength(ddl.length() - 2);  // 去掉最后的逗号和空格
                        ddl.append(");\n");
                    }
                }
            }  // -- Indexes end

            // -- Comments
            if (option.isWithComment()) {
                ddl.append("\n");
                String commentSql = """
                            select comments from %s
                            where owner = '%s' and table_name = '%s'
                            """.formatted(isDBA ? "dba_tab_comments" : "all_tab_comments", schemaLiteral, tableLiteral);
                String comments = DbUtil.queryForString(conn, commentSql);
                if (comments != null) {
                    // Single quotes are doubled so the comment stays one SQL string literal. A
                    // null table comment writes no statement.
                    comments = comments.replace("'", "''");
                    ddl.append("comment on table ").append(qualifiedName).append(" is '")
                            .append(comments).append("';\n");
                }

                String columnCommentSql = """
                            select t1.column_name, t1.comments from %s t1, %s t2
                            where t1.owner = '%s' and t1.table_name = '%s' and t1.owner = t2.owner
                                and t1.table_name = t2.table_name and t1.column_name = t2.column_name
                                and t1.comments is not null and t1.comments != 'null'
                            order by t2.column_id
                            """.formatted(isDBA ? "dba_col_comments" : "all_col_comments",
                                        isDBA ? "dba_tab_columns" : "all_tab_columns",
                                        schemaLiteral, tableLiteral);
                Map<String, String> columnComments = DbUtil.queryForMap(conn, columnCommentSql, String.class, String.class);
                for (var entry : columnComments.entrySet()) {
                    String columnName = entry.getKey();
                    if (StringUtils.hasComplicateCase(columnName, true)
                            || OracleAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                        columnName = "\"" + columnName + "\"";
                    }
                    String comment = entry.getValue();
                    if (comment != null) {
                        comment = comment.replace("'", "''");
                    }
                    ddl.append("comment on column ").append(qualifiedName).append(".")
                            .append(columnName).append(" is '")
                            .append(comment).append("';\n");
                }
            }  // -- Comments end

            // -- Triggers
            if (option.isWithTrigger()) {
                try {
                    String triggerSql = """
                                select owner, trigger_name, NULL as "trigger_type", triggering_event,
                                    base_object_type, when_clause, status, NULL as "description", trigger_body
                                from %s
                                where table_owner = '%s' and table_name = '%s'
                                """.formatted(isDBA ? "dba_triggers" : "all_triggers", schemaLiteral, tableLiteral);
                    try (Statement stmt = conn.createStatement();
                         ResultSet rs = stmt.executeQuery(triggerSql)) {
                        while (rs.next()) {
                            String triggerSchema = rs.getString("OWNER");
                            String triggerName = rs.getString("TRIGGER_NAME");
                            String triggerType = rs.getString("TRIGGER_TYPE");
                            String triggeringEvent = rs.getString("TRIGGERING_EVENT");
                            rs.getString("BASE_OBJECT_TYPE");
                            String whenClause = rs.getString("WHEN_CLAUSE");
                            rs.getString("STATUS");
                            rs.getString("DESCRIPTION");
                            String triggerBody = rs.getString("TRIGGER_BODY");
                            ddl.append("\ncreate or replace trigger ")
                                    .append(option.isWithSchema() ? triggerSchema + "." + triggerName : triggerName)
                                    .append("\n").append(triggerType).append(" ").append(triggeringEvent)
                                    .append(" on ").append(qualifiedName).append("\n");
                            if (whenClause != null && !whenClause.isBlank()) {
                                ddl.append("when (").append(whenClause).append(")\n");
                            }
                            // Each trigger ends with "/" so a script runner treats it as a
                            // separate PL/SQL unit.
                            ddl.append("begin\n").append(triggerBody).append("\nend;\n/");
                        }
                    }
                } catch (SQLException e) {
                    // A failed trigger query drops only the triggers. The DDL built so far is
                    // still returned.
                    log.debug("Failed to get triggers (some columns may be unsupported): {}", e.getMessage());
                }
            }  // -- Triggers

            return ddl.toString();
        } catch (SQLException e) {
            // Any other SQLException discards the whole DDL.
            log.error("Failed to get table DDL", e);
            return null;
        }
    }
}
