/*
 * Produces MySQL 5.5 SQL text for a table model. getTableDDL writes one create table statement:
 * columns first, then constraints, then optional secondary keys, table options and partitions,
 * with optional renaming of constraints and indexes from a numbered DecimalFormat pattern.
 * getTableDiffSql compares an edited table with its original, matching columns, constraints and
 * indexes by object id, and emits rename, alter, create and drop statements. Two private helpers
 * build the constraint add and drop statements. The other methods return the fixed type,
 * index-type and constraint lists for this version.
 */
package com.evdero.plugin.mysql55.web;

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.dialects.MySQLAdapter;

import java.sql.Types;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MySQL 55（5.5 系列）adapter。
 */
public class MySQL55Adapter extends MySQLAdapter {

    /**
     * A new array is built on each call, so a caller's changes never reach later callers.
     */
    public String[] getTypeNames() {
        return new String[]{"char", "varchar", "text", "tinytext", "mediumtext", "longtext",
                "blob", "tinyblob", "mediumblob", "longblob",
                "tinyint", "smallint", "int", "mediumint", "bigint", "decimal", "float", "double",
                "date", "datetime", "timestamp", "time", "year", "enum", "set"};
    }

    public String[] getIndexTypes() {
        return new String[]{"BTREE", "HASH", "FULLTEXT"};
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // Keys and values are the same labels, and LinkedHashMap keeps them in this insertion
        // order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("UNIQUE", "UNIQUE");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        return map;
    }

    /**
     * sql type → MySQL 5.5 type 名称。
     */
    public String getNativeType(int sqlType) {
        // Several JDBC codes share one name: N-variants map to their plain forms, BIT and BOOLEAN
        // map to tinyint, REAL maps to float, and timestamp with time zone maps to datetime. Any
        // code not listed, such as Types.OTHER, falls back to varchar.
        return switch (sqlType) {
            case Types.CHAR -> "char";
            case Types.VARCHAR -> "varchar";
            case Types.LONGVARCHAR -> "longtext";
            case Types.NCHAR -> "char";
            case Types.NVARCHAR -> "varchar";
            case Types.LONGNVARCHAR -> "longtext";
            case Types.BINARY -> "binary";
            case Types.DECIMAL, Types.NUMERIC -> "decimal";
            case Types.BIT -> "tinyint";
            case Types.TINYINT, Types.BOOLEAN -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "int";
            case Types.BIGINT -> "bigint";
            case Types.FLOAT, Types.REAL -> "float";
            case Types.DOUBLE -> "double";
            case Types.VARBINARY -> "varbinary";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "datetime";
            case Types.BLOB, Types.LONGVARBINARY -> "longblob";
            case Types.CLOB -> "longtext";
            case Types.NCLOB -> "longtext";
            case Types.SQLXML -> "longtext";
            default -> "varchar";
        };
    }

    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        final String schemaName = dbTable.getSchemaName();
        final String tableName = dbTable.getName();
        // Schema and table names both pass through the inherited regularize before printing, and
        // the schema prefix is added only when the option asks for it.
        final String printSchemaName = this.regularize(schemaName, true);
        final String printTableName = this.regularize(tableName, true);
        final String startTableName = option.isWithSchema()
                ? printSchemaName + "." + printTableName
                : printTableName;
        StringBuilder lineResult = new StringBuilder("create table " + startTableName + " (\n");
        List<DbColumn> allColumns = dbTable.getColumns();
        // Hidden columns are skipped. Every written line, column or otherwise, ends in a comma and
        // a newline, and the final one is trimmed after all lines are written.
        for (DbColumn column : allColumns) {
            if (column.isHidden()) {
                continue;
            }
            String columnName = column.getName();
            String columnType = column.getTypeName();
            // The name is wrapped in backticks when StringUtils.hasComplicateCase flags it or when
            // it appears in the inherited RES_SEMI set.
            if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName)) {
                columnName = "`" + columnName + "`";
            }
            lineResult.append("    ").append(columnName).append(" ").append(columnType);
            // The default clause appears only when getValue holds non-blank text, and the text
            // written after default comes from getDefaultValue.
            if (column.getValue() != null && !column.getValue().isBlank()) {
                lineResult.append(" default ").append(column.getDefaultValue());
            }
            if (!column.isNullable()) {
                lineResult.append(" not null");
            }
            if (column.getComment() != null && !column.getComment().isBlank()) {
                // Single quotes are doubled so the comment stays one literal; for example, it's is
                // written as it''s.
                lineResult.append(" comment '").append(column.getComment().replace("'", "''")).append("'");
            }
            lineResult.append(",\n");
        }

        DecimalFormat decimalFormat = null;
        AtomicInteger seqNo;

        // Counting starts at zero, so incrementAndGet hands the first renamed constraint the
        // number 1.
        seqNo = new AtomicInteger(0);
        if (option.isRenameConstraint()) {
            // The pattern is built by putting the table name, quoted as literal text, in place of
            // ${TABLE_NAME} and turning each "#" into a "0" digit for DecimalFormat. If the
            // unquoted result is over 30 characters,
            // the table name is cut by the excess. Example: 34 characters trims 4 from the end of
            // the table name. A table name shorter than the excess makes substring throw.
            String pattern = option.getConstraintNamePattern().replace("${TABLE_NAME}", tableName).replace("#", "0");
            String patternTableName = tableName;
            if (pattern.length() > 30) {
                patternTableName = tableName.substring(0, tableName.length() - (pattern.length() - 30));
            }
            // Example: pattern PK_${TABLE_NAME}_## with table orders becomes PK_'orders'_00, so
            // the first constraint is named PK_orders_01. Quoting keeps any pattern symbols in the
            // table name literal.
            decimalFormat = new DecimalFormat(option.getConstraintNamePattern().replace("#", "0").replace("${TABLE_NAME}", quotePatternText(patternTableName)));
        }

        List<DbTable.Constraint> constraints = dbTable.getConstraints();
        List<DbTable.Index> indexes = dbTable.getIndices();
        // The sequence advances once for each constraint of any type, including primary keys and
        // unknown types, even though those never print the generated name.
        for (DbTable.Constraint constraint : constraints) {
            String constraintName = constraint.getName();
            if (decimalFormat != null) {
                constraintName = decimalFormat.format(seqNo.incrementAndGet());
            }
            switch (constraint.getType()) {
                case "PRIMARY KEY":
                    // The primary key is written without a name. Its using clause comes from the
                    // index named PRIMARY when one exists, for example primary key (id) using
                    // BTREE.
                    lineResult.append("    primary key (").append(String.join(", ", constraint.getColumnNames())).append(")");
                    indexes.stream().filter(idx -> idx.getIndexName().equals("PRIMARY")).findFirst().ifPresent(idx -> lineResult.append(" using ").append(idx.getType()));
                    lineResult.append(",\n");
                    break;
                case "FOREIGN KEY":
                    // The referenced schema and table pass through regularize, while the reference
                    // columns are appended exactly as stored.
                    lineResult.append("    constraint ").append(constraintName)
                            .append(" foreign key (").append(String.join(", ", constraint.getColumnNames()))
                            .append(") references ").append(this.regularize(constraint.getRefSchema(), true)).append(".").append(this.regularize(constraint.getRefTable(), true))
                            .append(" (").append(constraint.getRefColumns()).append("),\n");
                    break;
                case "UNIQUE":
                    lineResult.append("    constraint ").append(constraintName).append(" unique (").append(String.join(", ", constraint.getColumnNames())).append(")");
                    // A unique constraint takes its using clause from the first index whose name
                    // equals the constraint's index name; with no match, no clause is written.
                    indexes.stream().filter(idx -> idx.getIndexName().equals(constraint.getIndexName())).findFirst().ifPresent(idx -> lineResult.append(" using ").append(idx.getType()));
                    lineResult.append(",\n");
                    break;
                // Any other constraint type adds no line.
                default:
                    break;
            }
        }

        // Index numbering restarts at zero, independent of constraint numbering, and the
        // constraint formatter is discarded first.
        if (option.isWithIndex()) {
            decimalFormat = null;
            seqNo = new AtomicInteger(0);
            if (option.isRenameIndex()) {
                // The table name goes into the pattern as plain text. Example:
                // IDX_${TABLE_NAME}_## with table orders gives IDX_orders_00, so the first key is
                // IDX_orders_01. A 33-character result cuts the last 3 characters from the table
                // name.
                String pattern = option.getIndexNamePattern().replace("${TABLE_NAME}", tableName).replace("#", "0");
                if (pattern.length() > 30) {
                    pattern = option.getIndexNamePattern().replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30))).replace("#", "0");
                }
                decimalFormat = new DecimalFormat(pattern);
            }
            for (DbTable.Index index : indexes) {
                if (constraints.stream().anyMatch(con ->
                        index.getSchemaName().equals(con.getIndexSchema()) &&
                                index.getIndexName().equals(con.getIndexName()))) {
                    // An index backing a constraint (same schema and index name) is marked as a constraint index
                    // and not emitted separately.
                    index.setConstraint(true);
                }
                // Only indexes that are not primary, not flagged as constraint indexes and not
                // unique become key lines. The constraint flag set just above stays on the table's
                // own index objects after this method returns.
                if (index.isPrimaryIndex() || index.isConstraint() || index.isUnique()) {
                    continue;
                }

                String indexName = index.getIndexName();
                if (decimalFormat != null) {
                    indexName = decimalFormat.format(seqNo.incrementAndGet());
                }

                lineResult.append("    ");
                // Key lines carry only the name and the joined column names, with no index type.
                lineResult.append("key ").append(indexName).append(" (").append(String.join(", ", index.getColumnNames())).append(")");
                lineResult.append(",\n");
            }
        }

        // Drops the trailing comma and newline of the last written line before the column list is
        // closed.
        lineResult.setLength(lineResult.length() - 2);
        lineResult.append("\n)");

        if (option.isWithEngine()) {
            // engine=InnoDB;
            String engine = dbTable.getEngine();
            if (engine == null || engine.isBlank()) {
                // A missing or blank engine is written as InnoDB.
                lineResult.append(" engine=InnoDB");
            } else {
                lineResult.append(" engine=").append(engine);
            }
        }
        if (option.isWithCharset()) {
            // default charset=utf8;
            String charset = dbTable.getCollation();
            if (charset == null || charset.isBlank()) {
                lineResult.append(" default charset=utf8");
            } else {
                // The charset is the collation text before its first underscore. For example,
                // utf8mb4_general_ci gives default charset=utf8mb4, and a null or blank collation
                // gives utf8.
                lineResult.append(" default charset=").append(charset.split("_")[0]);
            }
        }
        if (option.isWithComment()) {
            // comment='comment';
            String comment = dbTable.getComment();
            if (comment != null && !comment.isBlank()) {
                lineResult.append(" comment='").append(comment.replace("'", "''")).append("'");
            }
        }

        List<DbTable.Partition> partitions = dbTable.getPartitions();
        // The partition clause is built from the first partition alone: its type, its columns and
        // its subpartition scheme stand for every partition.
        if (!partitions.isEmpty() && !option.isIgnorePartition()) {
            lineResult.append("\npartition by ");
            DbTable.Partition firstPartition = partitions.get(0);
            // The stored type is lowercased for output, so RANGE becomes partition by range.
            lineResult.append(firstPartition.getType().toLowerCase());
            if (firstPartition.getPartitionColumns() != null && !firstPartition.getPartitionColumns().isEmpty()) {
                lineResult.append(" (").append(String.join(", ", firstPartition.getPartitionColumns())).append(")");
            }
            if ("HASH".equals(firstPartition.getType()) || "KEY".equals(firstPartition.getType())) {
                // partitions 3
                lineResult.append("\npartitions ").append(partitions.size());
            }
            if (!firstPartition.getSubPartitions().isEmpty()) {
                lineResult.append("\nsubpartition by ");
                // Subpartition type and columns likewise come from the first subpartition of the
                // first partition.
                DbTable.Partition firstSubPartition = firstPartition.getSubPartitions().get(0);
                lineResult.append(firstSubPartition.getType().toLowerCase());
                if (firstSubPartition.getPartitionColumns() != null && !firstSubPartition.getPartitionColumns().isEmpty()) {
                    lineResult.append(" (").append(String.join(", ", firstSubPartition.getPartitionColumns())).append(")");
                }
            }
            // RANGE and LIST partitions are listed with their bounds or values; subpartitions,
            // which are HASH or KEY, by name.
            if (firstPartition.getType().startsWith("RANGE") || firstPartition.getType().startsWith("LIST")) {
                String values = firstPartition.getType().startsWith("LIST") ? " values in (" : " values less than (";
                lineResult.append("\n(");
                // Commas go between entries but not after the last one, both for partitions and
                // for each partition's subpartition block.
                for (int i = 0; i < partitions.size(); i++) {
                    DbTable.Partition partition = partitions.get(i);
                    // partition p0 values less than (5),
                    lineResult.append("\n    partition ").append(partition.getName()).append(values).append(partition.getHighValue()).append(")");
                    if (!partition.getSubPartitions().isEmpty()) {
                        lineResult.append("\n    (");
                        for (int j = 0; j < partition.getSubPartitions().size(); j++) {
                            DbTable.Partition subPartition = partition.getSubPartitions().get(j);
                            lineResult.append("\n        subpartition ").append(subPartition.getName());
                            if (j < partition.getSubPartitions().size() - 1) {
                                lineResult.append(",");
                            }
                        }
                        lineResult.append("\n    )");
                    }
                    if (i < partitions.size() - 1) {
                        lineResult.append(",");
                    }
                }
                lineResult.append("\n)");
            }
        }
        return lineResult.toString();
    }

    /**
     * Builds a script of semicolon-terminated statements that turns originalDbTable into dbTable,
     * in this order: table rename, comment, auto increment, columns, constraints, indexes. Names
     * here are written as stored, without regularize.
     */
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        StringBuilder sqlBuilder = new StringBuilder();

        // 1. 比较表名
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            // The rename comes first, and every later statement already uses the new table name,
            // so the script must run in the order built.
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(originalDbTable.getName()).append(" rename to ").append(dbTable.getName()).append(";\n");
        }
        // 2. 比较表注释
        if (!Objects.equals(dbTable.getComment(), originalDbTable.getComment())) {
            // A cleared comment is written as an empty comment.
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" comment = '").append(Objects.toString(dbTable.getComment(), "").replace("'", "''")).append("';\n");
        }
        // 3. 比较自增
        if (!Objects.equals(dbTable.getAutoIncrement(), originalDbTable.getAutoIncrement())) {
            // The new auto increment value is appended as is; a null value would print as null.
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" auto_increment = ").append(dbTable.getAutoIncrement()).append(";\n");
        }

        /* 4. 比较字段信息 */
        for (DbColumn dbColumn : dbTable.getColumns()) {
            if (dbColumn.getName() == null || dbColumn.getName().isBlank() || dbColumn.getTypeName() == null || dbColumn.getTypeName().isBlank()) {
                // When any of the column name and the type name is null or blank, the column will be ignored.
                continue;
            }
            // Columns are matched by object id, not by name, so a renamed column is still found as
            // the same column. A null id matches the first original column whose id is also null.
            DbColumn originalColumn = originalDbTable.getColumns().stream()
                    .filter(column -> Objects.equals(column.getObjectId(), dbColumn.getObjectId())).findFirst().orElse(null);
            if (originalColumn == null) {
                // 新增的字段
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" add ").append(dbColumn.getName()).append(" ");
                // An added column always states null or not null explicitly.
                sqlBuilder.append(dbColumn.getTypeName()).append(" ").append(dbColumn.isNullable() ? "null" : "not null");
                if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
                    sqlBuilder.append(" default ").append(dbColumn.getDefaultValue());
                }
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    sqlBuilder.append(" comment '").append(dbColumn.getComment().replace("'", "''")).append("'");
                }
                sqlBuilder.append(";\n");
                continue;
            }
            // A rename uses change, which restates the full definition under the new name.
            if (!Objects.equals(dbColumn.getName(), originalColumn.getName())) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" change ").append(originalColumn.getName()).append(" ").append(dbColumn.getName()).append(" ").append(dbColumn.getTypeName())
                        .append(dbColumn.isNullable() ? " null" : " not null")
                        .append(dbColumn.getValue() != null && !dbColumn.getValue().isBlank() ? " default " + dbColumn.getDefaultValue() : "")
                        .append(dbColumn.getComment() != null && !dbColumn.getComment().isBlank() ? " comment '" + dbColumn.getComment().replace("'", "''") + "'" : "")
                        .append(";\n");
            }
            // When type, nullability, default text or comment also differ, a modify follows the
            // change and uses the new name. Example: renaming a column and changing its type
            // yields two statements.
            if (!Objects.equals(dbColumn.getTypeName(), originalColumn.getTypeName()) ||
                    !Objects.equals(dbColumn.isNullable(), originalColumn.isNullable()) ||
                    !Objects.equals(dbColumn.getValue(), originalColumn.getValue()) ||
                    !Objects.equals(dbColumn.getComment(), originalColumn.getComment())) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" modify ").append(dbColumn.getName()).append(" ").append(dbColumn.getTypeName())
                        .append(dbColumn.isNullable() ? " null" : " not null")
                        .append(dbColumn.getValue() != null && !dbColumn.getValue().isBlank() ? " default " + dbColumn.getDefaultValue() : "")
                        .append(" ");
                // Without a comment the statement ends in a space before the semicolon.
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    sqlBuilder.append("comment '").append(dbColumn.getComment().replace("'", "''")).append("';\n");
                } else {
                    sqlBuilder.append(";\n");
                }
            }
        }
        // Columns whose object id no longer appears in the edited table are dropped. These drops
        // come after all adds, changes and modifies.
        for (DbColumn originalColumn : originalDbTable.getColumns()) {
            if (dbTable.getColumns().stream()
                    .noneMatch(column -> Objects.equals(column.getObjectId(), originalColumn.getObjectId()))) {
                // 删除的字段
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" drop column ").append(originalColumn.getName()).append(";\n");
            }
        }

        /* 5. 比较约束 */
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            if (constraint.getSchemaName() == null || constraint.getSchemaName().isBlank()
                    || constraint.getName() == null || constraint.getName().isBlank()
                    || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                // When any of the schema name, constraint name and condition is null or blank, ignore.
                continue;
            }
            // Constraints are paired by object id; a constraint with no partner in the original is
            // new.
            DbTable.Constraint originalConstraint = originalDbTable.getConstraints().stream()
                    .filter(con -> Objects.equals(con.getObjectId(), constraint.getObjectId())).findFirst().orElse(null);
            if (originalConstraint == null) {
                // 新增的约束
                sqlBuilder.append(this.getConstraintAddStatement(dbTable, constraint));
                continue;
            }
            // A change in name, type or condition is handled as a drop of the original followed by
            // an add of the new one. Dropping first frees the name and, for a primary key, the
            // table's single primary key.
            if (!Objects.equals(constraint.getName(), originalConstraint.getName()) ||
                    !Objects.equals(constraint.getType(), originalConstraint.getType()) ||
                    !Objects.equals(constraint.getCondition(), originalConstraint.getCondition())) {
                // 当原先和现在的约束不一致，删除原先，添加新的
                sqlBuilder.append(this.getConstraintDropStatement(originalConstraint, dbTable.getSchemaName(), dbTable.getName()));
                sqlBuilder.append(this.getConstraintAddStatement(dbTable, constraint));
            }
        }
        // Original constraints whose object id is absent from the edited table are dropped after
        // all additions and replacements.
        for (DbTable.Constraint originalConstraint : originalDbTable.getConstraints()) {
            if (dbTable.getConstraints().stream()
                    .noneMatch(con -> Objects.equals(con.getObjectId(), originalConstraint.getObjectId()))) {
                // 删除的约束
                sqlBuilder.append(this.getConstraintDropStatement(originalConstraint, dbTable.getSchemaName(), dbTable.getName()));
            }
        }

        /* 6. 比较索引 */
        for (DbTable.Index index : dbTable.getIndices()) {
            if (index.getSchemaName() == null || index.getSchemaName().isBlank()
                    || index.getIndexName() == null || index.getIndexName().isBlank()
                    || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                // When any of the schema name, index name and column names are null or blank, ignore.
                continue;
            }
            DbTable.Index originalIndex = originalDbTable.getIndices().stream()
                    .filter(ind -> Objects.equals(ind.getObjectId(), index.getObjectId())).findFirst().orElse(null);

            String type = index.getType();
            // Only HASH adds a using clause; every other type leaves the storage type unstated.
            String using = "HASH".equals(type) ? " using hash" : "";
            if (originalIndex == null) {
                // 新增的索引
                sqlBuilder.append("create");
                if (index.isUnique()) {
                    sqlBuilder.append(" unique");
                }
                // FULLTEXT and SPATIAL are written before "index", HASH as "using hash" after the
                // columns; BTREE is left unstated. This uses the new index's type in both the add
                // and the recreate case.
                if ("FULLTEXT".equals(type) || "SPATIAL".equals(type)) {
                    sqlBuilder.append(" ").append(type);
                }
                // create index index_name on test_schema.test_table (column_name1, column_name2);
                sqlBuilder.append(" index ").append(index.getIndexName()).append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" (").append(String.join(", ", index.getColumnNames())).append(")").append(using).append(";\n");
                continue;
            }
            // Any difference in name, columns, type or uniqueness recreates the index: it is
            // dropped under the original name, then created with the new definition.
            if (!Objects.equals(index.getIndexName(), originalIndex.getIndexName()) ||
                    !Objects.equals(index.getColumnNames(), originalIndex.getColumnNames()) ||
                    !Objects.equals(index.getType(), originalIndex.getType()) ||
                    index.isUnique() != originalIndex.isUnique()) {
                // 当原先和现在的索引不一致，删除原先，添加新的
                // drop index index_name on test_schema.test_table;
                sqlBuilder.append("drop index ").append(originalIndex.getIndexName()).append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(";\n");
                // create index index_name on test_schema.test_table (column_name1, column_name2);
                sqlBuilder.append("create");
                if (index.isUnique()) {
                    sqlBuilder.append(" unique");
                }
                if ("FULLTEXT".equals(type) || "SPATIAL".equals(type)) {
                    sqlBuilder.append(" ").append(type);
                }
                sqlBuilder.append(" index ").append(index.getIndexName()).append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" (").append(String.join(", ", index.getColumnNames())).append(")").append(using).append(";\n");
            }
        }
        // Original indexes whose object id is absent from the edited table are dropped last, after
        // every create.
        for (DbTable.Index originalIndex : originalDbTable.getIndices()) {
            if (dbTable.getIndices().stream()
                    .noneMatch(ind -> Objects.equals(ind.getObjectId(), originalIndex.getObjectId()))) {
                // drop index index_name on test_schema.test_table;
                sqlBuilder.append("drop index ").append(originalIndex.getIndexName()).append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(";\n");
            }
        }

        return sqlBuilder.toString();
    }

    /**
     * Builds one add constraint statement. For an unknown type, only the prefix without ";\n" is
     * returned; for a foreign key missing its reference parts, an empty string is returned.
     */
    private String getConstraintAddStatement(DbTable dbTable, DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(" add constraint ").append(constraint.getName()).append(" ");
        // The condition text is used as the column list; for example, condition id, name gives
        // unique (id, name);.
        switch (constraint.getType()) {
            case "PRIMARY KEY":
                sqlBuilder.append("primary key (").append(constraint.getCondition()).append(");\n");
                break;
            case "UNIQUE":
                sqlBuilder.append("unique (").append(constraint.getCondition()).append(");\n");
                break;
            case "FOREIGN KEY":
                if (constraint.getRefSchema() == null || constraint.getRefSchema().isBlank()
                        || constraint.getRefTable() == null || constraint.getRefTable().isBlank()
                        || constraint.getRefColumns() == null || constraint.getRefColumns().isBlank()) {
                    // When any of the ref schema, ref table or ref columns is null or blank, no statement is returned.
                    return "";
                }
                // The foreign key uses the condition text as its own columns and names the
                // reference with schema.table, without regularize.
                sqlBuilder.append("foreign key (").append(constraint.getCondition()).append(")").append(" references ").append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                        .append(" (").append(constraint.getRefColumns()).append(");\n");
                break;
            default:
                break;
        }
        return sqlBuilder.toString();
    }

    /**
     * Wraps text in single quotes so DecimalFormat treats it as literal, and doubles any quote
     * inside it. Empty text stays empty, because two quotes would mean one literal quote.
     */
    private static String quotePatternText(String text) {
        return text.isEmpty() ? "" : "'" + text.replace("'", "''") + "'";
    }

    /**
     * A primary key is dropped without a name, a unique constraint as an index under the
     * constraint's name, and a foreign key by its name. A null constraint, a null type or any
     * other type gives an empty string.
     */
    private String getConstraintDropStatement(DbTable.Constraint constraint, String schemaName, String tableName) {
        if (constraint == null || constraint.getType() == null) {
            return "";
        }
        return switch (constraint.getType()) {
            case "PRIMARY KEY" -> "alter table " + schemaName + "." + tableName + " drop primary key;\n";
            case "UNIQUE" ->
                    "alter table " + schemaName + "." + tableName + " drop index " + constraint.getName() + ";\n";
            case "FOREIGN KEY" ->
                    "alter table " + schemaName + "." + tableName + " drop foreign key " + constraint.getName() + ";\n";
            default -> "";
        };
    }
}
