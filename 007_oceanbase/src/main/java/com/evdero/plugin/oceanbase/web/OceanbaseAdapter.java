/*
 * Builds OceanBase MySQL-mode SQL on top of the MySQL adapter. It supplies the column type names
 * offered for editing, the index kinds, the constraint kinds, a mapping from JDBC type codes to
 * native type names, and the create table text for a table read from the database. getTableDDL
 * builds one body line for each column, then each constraint, then each ordinary index. It joins
 * them and then appends table options and partitioning as the ObjectOption flags ask. The
 * constraint kinds returned by getTableConstraintMap are the same strings that getTableDDL
 * switches on.
 */
package com.evdero.plugin.oceanbase.web;

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.web.dialects.MySQLAdapter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * OceanBase (MySQL mode) dialect: the MySQL dialect with OceanBase's type list and the table DDL
 * built from the table details that OceanbaseWorker reads.
 */
public class OceanbaseAdapter extends MySQLAdapter {

    @Override
    public String[] getTypeNames() {
        return new String[]{"char", "varchar", "tinytext", "text", "mediumtext", "longtext", "binary", "varbinary",
                "tinyblob", "blob", "mediumblob", "longblob", "tinyint", "smallint", "mediumint", "int", "bigint",
                "decimal", "float", "double", "bit", "date", "datetime", "timestamp", "time", "year", "enum", "set", "json"};
    }

    @Override
    public String[] getIndexTypes() {
        return new String[]{"BTREE", "FULLTEXT"};
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // A LinkedHashMap keeps insertion order, so a list built from it shows the kinds in the
        // order they are put here; each key equals its value.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("UNIQUE", "UNIQUE");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        map.put("CHECK", "CHECK");
        return map;
    }

    @Override
    public String getNativeType(int sqlType) {
        // Any code not listed falls to varchar, for example Types.VARCHAR or Types.ARRAY. Both
        // timestamp codes become datetime, so the type name carries no time zone, and BOOLEAN
        // shares bit with BIT.
        return switch (sqlType) {
            case Types.CHAR, Types.NCHAR -> "char";
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "longtext";
            case Types.BINARY -> "binary";
            case Types.VARBINARY -> "varbinary";
            case Types.BLOB, Types.LONGVARBINARY -> "longblob";
            case Types.BIT, Types.BOOLEAN -> "bit";
            case Types.TINYINT -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "int";
            case Types.BIGINT -> "bigint";
            case Types.DECIMAL, Types.NUMERIC -> "decimal";
            case Types.FLOAT, Types.REAL -> "float";
            case Types.DOUBLE -> "double";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "datetime";
            default -> "varchar";
        };
    }

    /**
     * A create table statement: columns, keys and constraints, the other indexes (with
     * option.isWithIndex), engine, character set and comment as the options ask, and the
     * partitioning unless it is ignored.
     */
    @Override
    public String getTableDDL(DbTable table, ObjectOption option) {
        // With isWithSchema the name is schema-qualified, and each part goes through regularize on
        // its own: schema app and table t give regularize("app") + "." + regularize("t").
        String name = option.isWithSchema() ? regularize(table.getSchemaName(), true) + "." + regularize(table.getName(), true)
                : regularize(table.getName(), true);
        List<String> lines = new ArrayList<>();
        // Columns come first in the body, in the table's column order. " not null" is added only
        // when isNullable is false, and the default and comment clauses only for non-blank text.
        for (DbColumn column : table.getColumns()) {
            lines.add(regularize(column.getName(), true) + " " + column.getTypeName() + (column.isNullable() ? "" : " not null")
                    + (column.getValue() != null && !column.getValue().isBlank() ? " default " + column.getDefaultValue() : "")
                    + (column.getComment() != null && !column.getComment().isBlank() ? " comment " + quote(column.getComment()) : ""));
        }
        // Constraint kinds outside the four handled cases add no line. The primary key line
        // carries no name, while unique, foreign key and check lines use the constraint's name.
        for (DbTable.Constraint constraint : table.getConstraints()) {
            String columns = constraint.getColumnNames().stream().map(c -> regularize(c, true)).collect(Collectors.joining(", "));
            String constraintName = regularize(constraint.getName(), true);
            switch (constraint.getType()) {
                case "PRIMARY KEY" -> lines.add("primary key (" + columns + ")");
                case "UNIQUE" -> lines.add("unique key " + constraintName + " (" + columns + ")");
                case "FOREIGN KEY" -> lines.add("constraint " + constraintName + " foreign key (" + columns + ") references "
                        + regularize(constraint.getRefSchema(), true) + "." + regularize(constraint.getRefTable(), true)
                        + " (" + constraint.getRefColumns() + ")");
                case "CHECK" -> lines.add("constraint " + constraintName + " check (" + constraint.getCondition() + ")");
                default -> { }
            }
        }
        if (option.isWithIndex()) {
            for (DbTable.Index index : table.getIndices()) {
                // An index that backs the primary key or a constraint is skipped, whether it is
                // flagged or found by name among the constraints' index names. The constraint line
                // above already declares that key, and emitting it again would declare it twice.
                boolean keyIndex = index.isPrimaryIndex() || index.isConstraint()
                        || table.getConstraints().stream().anyMatch(c -> index.getIndexName().equals(c.getIndexName()));
                if (!keyIndex) {
                    // FULLTEXT is tested before unique, so an index that is both becomes "fulltext
                    // key".
                    lines.add(("FULLTEXT".equals(index.getType()) ? "fulltext " : index.isUnique() ? "unique " : "") + "key "
                            + regularize(index.getIndexName(), true) + " ("
                            + index.getColumnNames().stream().map(c -> regularize(c, true)).collect(Collectors.joining(", ")) + ")");
                }
            }
        }
        // The lines are joined by ",\n    ", so each body line is indented four spaces with a
        // comma after every line but the last.
        StringBuilder ddl = new StringBuilder("create table " + name + " (\n    " + String.join(",\n    ", lines) + "\n)");
        if (option.isWithEngine() && table.getEngine() != null) {
            ddl.append(" engine=").append(table.getEngine());
        }
        if (option.isWithCharset() && table.getCollation() != null) {
            // The character set is the collation's text before its first underscore:
            // utf8mb4_general_ci gives "default charset=utf8mb4 collate=utf8mb4_general_ci". A
            // collation without an underscore gives a charset equal to the whole collation.
            ddl.append(" default charset=").append(table.getCollation().split("_")[0]).append(" collate=").append(table.getCollation());
        }
        if (option.isWithComment() && table.getComment() != null && !table.getComment().isBlank()) {
            ddl.append(" comment=").append(quote(table.getComment()));
        }
        if (!table.getPartitions().isEmpty() && !option.isIgnorePartition()) {
            // The type and columns are read from the first partition only. The other partitions
            // add only to the count or supply their own name and high value.
            DbTable.Partition first = table.getPartitions().getFirst();
            String expression = first.getPartitionColumns() == null ? "" : String.join(", ", first.getPartitionColumns());
            ddl.append("\npartition by ").append(first.getType().toLowerCase()).append(" (").append(expression).append(")");
            // HASH and KEY take only a count, so four partitions give " partitions 4". Other types
            // list each partition: RANGE partitions p0 and p1 with high values 10 and 20 give
            // "partition p0 values less than (10)" and the same for p1 with (20), while LIST uses
            // "values in".
            if ("HASH".equals(first.getType()) || "KEY".equals(first.getType())) {
                ddl.append(" partitions ").append(table.getPartitions().size());
            } else {
                String values = "LIST".equals(first.getType()) ? " values in (" : " values less than (";
                ddl.append(" (\n    ").append(table.getPartitions().stream()
                        .map(p -> "partition " + regularize(p.getName(), true) + values + p.getHighValue() + ")")
                        .collect(Collectors.joining(",\n    "))).append("\n)");
            }
        }
        return ddl.toString();
    }

    /**
     * Doubles each single quote to make an SQL string literal, so it's becomes 'it''s'. The
     * callers above check the text for null first, because replace on null would throw.
     */
    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
