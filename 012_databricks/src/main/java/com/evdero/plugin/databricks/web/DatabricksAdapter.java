/*
 * Translates the host application's generic database operations into Databricks SQL: identifier
 * quoting, JDBC type mapping, constraint codes, date patterns, schema switching,
 * DROP/INSERT/UPDATE/DELETE statements and CREATE TABLE DDL. Its one mutable state, defaultSchema,
 * is set by initDefaultSchema or changeDefaultSchema and read by getQualifiedObjectName, so drop
 * statements leave out the schema prefix for that schema once it is set. Identifiers in the
 * builders pass through regularize for quoting. Data-edit builders return SqlWrapper objects whose
 * parameter lists follow the order of their '?' placeholders. The constraint codes 1–4 from
 * toConstraintTypeConstant drive both fromConstraintTypeConstant and the DDL switch.
 */
package com.evdero.plugin.databricks.web;

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData.Column;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractAdapter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Databricks adapter.
 */
public class DatabricksAdapter extends AbstractAdapter {

    /**
     * Schema treated as current; null until one of the setters runs, in which case
     * getDefaultSchema reports "default" and drop statements keep any schema prefix.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]{
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.CONSTRAINT
        };
    }

    @Override
    public void changeDefaultSchema(String schema) {
        // Quotes are stripped so later case-insensitive comparisons in isCurrentSchema match a
        // bare name such as sales against `sales`.
        this.defaultSchema = removeQuotes(schema);
    }

    @Override
    public String getChangeSchemaSQL(String schema) {
        // Quoting via regularize lets names with spaces or mixed case survive, e.g. my schema
        // becomes USE SCHEMA `my schema`.
        return "USE SCHEMA " + regularize(schema, true);
    }

    public List<DbInfoQuery> getInfoQueries() {
        // Every value is wrapped in COALESCE(..., '') so a null function result shows as an empty
        // string rather than SQL NULL.
        return List.of(
                infoQuery("Session", """
                        SELECT 'Current User' AS info_key, COALESCE(CURRENT_USER(), '') AS info_value
                        UNION ALL
                        SELECT 'Current Catalog', COALESCE(CURRENT_CATALOG(), '')
                        UNION ALL
                        SELECT 'Current Schema', COALESCE(CURRENT_SCHEMA(), '')
                        """),
                infoQuery("Runtime", """
                        SELECT 'Engine Version' AS info_key, COALESCE(VERSION(), '') AS info_value
                        """),
                infoQuery("Configuration", """
                        SELECT 'Current Catalog' AS info_key, COALESCE(CURRENT_CATALOG(), '') AS info_value
                        UNION ALL
                        SELECT 'Current Schema', COALESCE(CURRENT_SCHEMA(), '')
                        """)
        );
    }

    public String getDateExpression(String value, String javaFormatter) {
        // The value is embedded as a literal, so it is escaped first; the Java pattern is passed
        // through convertDateFormater, giving e.g. TO_DATE('<value>', 'yyyy-MM-dd').
        return "TO_DATE('" + escapeSqlLiteral(value) + "', '" + convertDateFormater(javaFormatter, 0) + "')";
    }

    public String getTsExpression(String value, String javaFormatter, int scale) {
        // Same shape as getDateExpression but with TO_TIMESTAMP; the fractional-second part of the
        // pattern is normalised by convertDateFormater.
        return "TO_TIMESTAMP('" + escapeSqlLiteral(value) + "', '"
                + convertDateFormater(javaFormatter, scale) + "')";
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{
                "BOOLEAN",
                "TINYINT",
                "SMALLINT",
                "INT",
                "BIGINT",
                "DECIMAL",
                "FLOAT",
                "DOUBLE",
                "STRING",
                "VARCHAR",
                "CHAR",
                "DATE",
                "TIMESTAMP",
                "TIMESTAMP_NTZ",
                "BINARY",
                "ARRAY",
                "MAP",
                "STRUCT"
        };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps the listed order; keys and values are identical, and each key is
        // accepted by toConstraintTypeConstant.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        map.put("CHECK", "CHECK");
        map.put("UNIQUE", "UNIQUE");
        return map;
    }

    /**
     * No index types are offered, so the two index-constant conversions below always answer 0 and
     * "NONE".
     */
    public String[] getIndexTypes() {
        return new String[0];
    }

    public int toIndexTypeConstant(String type) {
        return 0;
    }

    public String fromIndexTypeConstant(int indexTypeConstant) {
        return "NONE";
    }

    @Override
    public int toConstraintTypeConstant(String type) {
        if (type == null || type.isBlank()) {
            return 0;
        }
        // Whitespace is collapsed and case folded, so " primary   key " becomes PRIMARY KEY and
        // maps to 2; single-letter catalog codes such as P or R are accepted too.
        String normalized = type.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalized) {
            case "PRIMARY KEY", "P" -> 2;
            case "FOREIGN KEY", "F", "R" -> 4;
            case "UNIQUE", "U" -> 3;
            case "CHECK", "C" -> 1;
            // 0 marks an unknown type; getTableDDL drops constraints with this code.
            default -> 0;
        };
    }

    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        // Inverse of toConstraintTypeConstant for codes 1–4; any other code yields "UNKNOWN".
        return switch (constraintTypeConstant) {
            case 2 -> "PRIMARY KEY";
            case 4 -> "FOREIGN KEY";
            case 3 -> "UNIQUE";
            case 1 -> "CHECK";
            default -> "UNKNOWN";
        };
    }

    /**
     * Month and second tokens are parked in placeholders during the substitutions and restored at
     * the end.
     */
    public String convertDateFormater(String javaDateFormater, int scale) {
        String dbPattern = javaDateFormater;
        dbPattern = dbPattern.replace("yyyy", "yyyy");
        dbPattern = dbPattern.replace("MM", "~0~");
        dbPattern = dbPattern.replace("dd", "dd");
        dbPattern = dbPattern.replace("HH", "HH");
        dbPattern = dbPattern.replace("mm", "mm");
        dbPattern = dbPattern.replace("ss", "~1~");
        // Any run of S collapses to exactly three, so yyyy-MM-dd HH:mm:ss.SSSSSS becomes
        // yyyy-MM-dd HH:mm:ss.SSS and ss.S becomes ss.SSS.
        dbPattern = dbPattern.replaceAll("S+", "SSS");
        dbPattern = dbPattern.replace("~0~", "MM");
        dbPattern = dbPattern.replace("~1~", "ss");
        return dbPattern;
    }

    @Override
    public int getSqlType(String dataType) {
        // The parenthesised size is removed before matching, so decimal(10,2) becomes DECIMAL and
        // maps to Types.DECIMAL.
        dataType = dataType.replaceAll("\\(.+\\)", "").toUpperCase(Locale.ROOT).trim();
        return switch (dataType) {
            case "BOOLEAN" -> Types.BOOLEAN;
            case "TINYINT" -> Types.TINYINT;
            case "SMALLINT" -> Types.SMALLINT;
            case "INT", "INTEGER" -> Types.INTEGER;
            case "BIGINT" -> Types.BIGINT;
            case "DECIMAL", "NUMERIC" -> Types.DECIMAL;
            case "FLOAT", "DOUBLE", "REAL" -> Types.DOUBLE;
            case "STRING", "VARCHAR" -> Types.VARCHAR;
            case "CHAR" -> Types.CHAR;
            case "DATE" -> Types.DATE;
            case "TIMESTAMP", "TIMESTAMP_NTZ" -> Types.TIMESTAMP;
            case "BINARY" -> Types.BINARY;
            case "ARRAY" -> Types.ARRAY;
            case "MAP", "STRUCT" -> Types.OTHER;
            default -> Types.OTHER;
        };
    }

    public String getNativeType(int sqlType) {
        // Several JDBC types collapse onto one Databricks name, e.g. FLOAT and REAL both give
        // DOUBLE; any unlisted code falls back to STRING.
        return switch (sqlType) {
            case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
            case Types.TINYINT -> "TINYINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.INTEGER -> "INT";
            case Types.BIGINT -> "BIGINT";
            case Types.DECIMAL, Types.NUMERIC -> "DECIMAL";
            case Types.FLOAT, Types.REAL, Types.DOUBLE -> "DOUBLE";
            case Types.CHAR, Types.NCHAR -> "CHAR";
            case Types.VARCHAR, Types.LONGNVARCHAR, Types.NVARCHAR, Types.LONGVARCHAR -> "STRING";
            case Types.DATE -> "DATE";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "BINARY";
            case Types.ARRAY -> "ARRAY";
            default -> "STRING";
        };
    }

    public List<ObjectType> exportableType() {
        return List.of(
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION
        );
    }

    public String getQuerySql(DbObject selectedDbObject, String schema) {
        // The table is qualified with the object's own schema name; if that is blank, the bare
        // table name is used.
        return "SELECT * FROM " + qualifyTable(selectedDbObject.getSchemaName(), selectedDbObject.getObjectName());
    }

    public String getEditSql(DbObject selectedDbObject, String schema) {
        return getQuerySql(selectedDbObject, schema);
    }

    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg cfg) {
        // Fallback order: last used schema, then the Connection/ConnSchema option, then the first
        // listed schema, then "default". Matches are case-insensitive and return the name as
        // listed.
        String defaultSchema = findMatchingSchema(schemaList, cfg.getLastSchema());

        if (defaultSchema == null) {
            // A missing Connection map is replaced by an empty map, so an absent ConnSchema
            // becomes null and this step simply finds nothing.
            defaultSchema = findMatchingSchema(schemaList, Objects.toString(
                    ((Map<?, ?>) cfg.getDbOpt().getOrDefault("Connection", Map.of())).get("ConnSchema"), null));
        }

        if (defaultSchema == null && !schemaList.isEmpty()) {
            defaultSchema = schemaList.getFirst().getSchemaName();
        }

        if (defaultSchema == null) {
            defaultSchema = "default";
        }

        // Stored for getQualifiedObjectName, which uses it to omit the schema prefix.
        this.defaultSchema = defaultSchema;
        return this.defaultSchema;
    }

    public String getDefaultSchema() {
        return defaultSchema != null ? defaultSchema : "default";
    }

    @Override
    public String regularize(String objectName, boolean isLower) {
        // Null and blank names are returned unchanged rather than quoted.
        if (objectName == null || objectName.isBlank()) {
            return objectName;
        }

        // A name already wrapped in backticks or double quotes is treated as quoted and left
        // alone.
        if ((objectName.startsWith("`") && objectName.endsWith("`"))
                || (objectName.startsWith("\"") && objectName.endsWith("\""))) {
            return objectName;
        }

        if (StringUtils.hasComplicateCase(objectName, isLower) || !objectName.matches("[A-Za-z0-9_]+")) {
            // Embedded backticks are doubled inside the added backticks, e.g. a`b becomes `a``b`,
            // and my col becomes `my col`.
            return "`" + objectName.replace("`", "``") + "`";
        }

        return objectName;
    }

    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        throw new UnsupportedOperationException("Databricks does not support user-defined indexes.");
    }

    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        throw new UnsupportedOperationException("Databricks does not support triggers.");
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        // The currentSchema argument is null here, so only defaultSchema decides whether the
        // schema prefix is dropped.
        return new SqlWrapper("DROP TABLE IF EXISTS "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        return new SqlWrapper("DROP VIEW IF EXISTS "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        throw new UnsupportedOperationException("Databricks does not support sequences.");
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        return new SqlWrapper("DROP FUNCTION IF EXISTS "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        throw new UnsupportedOperationException("Databricks procedures are not supported by this plugin.");
    }

    public SqlWrapper getInsertSqlWrapper(String schema, String tableName, Column rowIdColumn,
                                          ArrayList<Column> columnList, Map<String, ColumnValue> changedValueMap) {
        String qualifiedTableName = qualifyTable(schema, tableName);
        List<String> targetColumns = new ArrayList<>();
        List<Object> parameterValues = new ArrayList<>();

        // Only changed, non-ROWID values from the edited table are inserted; values and column
        // names are added together so parameters line up with placeholders.
        for (Column dbColumn : columnList) {
            if (shouldSkipDataColumn(dbColumn, rowIdColumn)) {
                continue;
            }
            ColumnValue value = changedValueMap.get(dbColumn.getColumnKey());
            if (value == null || !value.isChanged() || value.getType() == Types.ROWID) {
                continue;
            }
            targetColumns.add(regularize(dbColumn.getName(), true));
            parameterValues.add(value.getValue());
        }

        if (targetColumns.isEmpty()) {
            // With nothing changed, the row is inserted with column defaults instead of an empty
            // column list.
            return new SqlWrapper("INSERT INTO " + qualifiedTableName + " DEFAULT VALUES");
        }

        // For changed columns a and b this gives INSERT INTO s.t (a, b) VALUES (?, ?).
        String sql = "INSERT INTO " + qualifiedTableName
                + " (" + String.join(", ", targetColumns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(targetColumns.size(), "?")) + ")";
        return new SqlWrapper(sql, parameterValues);
    }

    public SqlWrapper getUpdateSqlWrapper(String schema, String tableName, Column rowIdColumn,
                                          ArrayList<Column> columnList, Map<String, ColumnValue> changedValueMap) {
        String qualifiedTableName = qualifyTable(schema, tableName);
        List<String> updateClauses = new ArrayList<>();
        List<Object> parameterValues = new ArrayList<>();

        for (Column dbColumn : columnList) {
            if (shouldSkipDataColumn(dbColumn, rowIdColumn)) {
                continue;
            }
            ColumnValue value = changedValueMap.get(dbColumn.getColumnKey());
            if (value == null || !value.isChanged() || value.getType() == Types.ROWID) {
                continue;
            }
            updateClauses.add(regularize(dbColumn.getName(), true) + " = ?");
            parameterValues.add(value.getValue());
        }

        if (updateClauses.isEmpty()) {
            // An empty statement signals that there is nothing to update.
            return new SqlWrapper("");
        }

        // WHERE parameters are appended after all SET parameters, matching placeholder order, and
        // bind the original value so the row is found as it was before editing.
        StringJoiner whereClause = new StringJoiner(" AND ");
        for (String name : getFilterColumns(rowIdColumn)) {
            whereClause.add(regularize(name, true) + " = ?");
            ColumnValue value = findColumnValue(columnList, changedValueMap, name);
            parameterValues.add(value == null ? null : value.getOriginalValueOrCurrent());
        }

        String sql = "UPDATE " + qualifiedTableName + " SET "
                + String.join(", ", updateClauses) + " WHERE " + whereClause;
        return new SqlWrapper(sql, parameterValues);
    }

    public SqlWrapper getDeleteSqlWrapper(String schema, String tableName, Column rowIdColumn,
                                          ArrayList<Column> columnList, Map<String, ColumnValue> changedValueMap) {
        String qualifiedTableName = qualifyTable(schema, tableName);
        List<Object> parameterValues = new ArrayList<>();
        StringJoiner whereClause = new StringJoiner(" AND ");

        // The row is identified by the row-id column or its referenced key columns; each binds the
        // original value when one is present.
        for (String name : getFilterColumns(rowIdColumn)) {
            whereClause.add(regularize(name, true) + " = ?");
            ColumnValue value = findColumnValue(columnList, changedValueMap, name);
            parameterValues.add(value == null ? null : value.getOriginalValueOrCurrent());
        }

        return new SqlWrapper("DELETE FROM " + qualifiedTableName + " WHERE " + whereClause, parameterValues);
    }

    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        String schemaName = dbTable.getSchemaName();
        String tableName = dbTable.getName();

        String printTableName = regularize(tableName, true);
        String qualifiedName = option.isWithSchema() && StringUtils.isNotBlank(schemaName)
                ? regularize(schemaName, true) + "." + printTableName : printTableName;

        List<String> colDef = new ArrayList<>();
        for (DbColumn column : dbTable.getColumns()) {
            // Hidden columns are left out of the DDL.
            if (column.isHidden()) {
                continue;
            }

            StringBuilder sb = new StringBuilder("    ")
                    .append(regularize(column.getName(), true)).append(" ")
                    .append(column.getTypeName());

            if (column.getValue() != null && !column.getValue().isBlank()) {
                sb.append(" DEFAULT ").append(column.getDefaultValue());
            }

            if (!column.isNullable()) {
                sb.append(" NOT NULL");
            }

            colDef.add(sb.toString());
        }

        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            int type = toConstraintTypeConstant(constraint.getType());
            // CHECK (1) and FOREIGN KEY (4) constraints are emitted only when the options ask for
            // them.
            if ((type == 1 && !option.isWithCheck())
                    || (type == 4 && !option.isWithFk())) {
                continue;
            }

            StringBuilder sb = new StringBuilder("    CONSTRAINT ")
                    .append(regularize(constraint.getName(), true)).append(" ");
            // Codes come from toConstraintTypeConstant; an unrecognised type reaches the default
            // branch, whose continue skips to the next constraint so nothing is added.
            switch (type) {
                case 1 -> sb.append("CHECK (").append(constraint.getCondition()).append(")");
                case 2 -> sb.append("PRIMARY KEY ")
                        .append("(").append(String.join(", ", quoteNames(constraint.getColumnNames()))).append(")");
                case 3 -> sb.append("UNIQUE ")
                        .append("(").append(String.join(", ", quoteNames(constraint.getColumnNames()))).append(")");
                case 4 -> sb.append("FOREIGN KEY (")
                        .append(String.join(", ", quoteNames(constraint.getColumnNames()))).append(")")
                        .append(" REFERENCES ")
                        .append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable(), null))
                        .append(" (").append(constraint.getRefColumns()).append(")");
                default -> {
                    continue;
                }
            }
            colDef.add(sb.toString());
        }

        // Columns come first and constraints after them, joined by commas on separate lines, e.g.
        // CREATE TABLE s.t (\n    id INT NOT NULL,\n    CONSTRAINT pk PRIMARY KEY (id)\n);
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(qualifiedName).append(" (\n")
                .append(String.join(",\n", colDef))
                .append("\n)");

        ddl.append(";");
        return ddl.toString();
    }

    private String getQualifiedObjectName(String schemaName, String objectName, String currentSchema) {
        String regularizedObjectName = regularize(objectName, true);
        // A blank schema yields the bare quoted name.
        if (StringUtils.isBlank(schemaName)) {
            return regularizedObjectName;
        }
        // The prefix is also omitted when the schema matches defaultSchema, e.g. default sales and
        // schema Sales give just the object name.
        if (isCurrentSchema(schemaName, currentSchema) || isCurrentSchema(schemaName, defaultSchema)) {
            return regularizedObjectName;
        }
        return regularize(schemaName, true) + "." + regularizedObjectName;
    }

    private boolean isCurrentSchema(String schemaName, String currentSchema) {
        // Both names must be non-blank; the comparison ignores case and surrounding quotes.
        return StringUtils.isNotBlank(schemaName)
                && StringUtils.isNotBlank(currentSchema)
                && removeQuotes(schemaName).equalsIgnoreCase(removeQuotes(currentSchema));
    }

    private String qualifyTable(String schemaName, String tableName) {
        // Unlike getQualifiedObjectName, this always keeps a non-blank schema, even the default
        // one.
        if (StringUtils.isBlank(schemaName)) {
            return regularize(tableName, true);
        }
        return regularize(schemaName, true) + "." + regularize(tableName, true);
    }

    private String escapeSqlLiteral(String value) {
        // Null becomes an empty literal; backslashes are doubled and single quotes doubled, so
        // O'Brien becomes O''Brien.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    private String findMatchingSchema(List<DBSchema> schemaList, String preferredSchema) {
        if (StringUtils.isBlank(preferredSchema)) {
            return null;
        }
        // Null schema names are skipped so equalsIgnoreCase cannot be called on null; the first
        // case-insensitive match wins.
        return schemaList.stream()
                .map(DBSchema::getSchemaName)
                .filter(Objects::nonNull)
                .filter(item -> item.equalsIgnoreCase(preferredSchema))
                .findFirst()
                .orElse(null);
    }

    private boolean shouldSkipDataColumn(Column dbColumn, Column rowIdColumn) {
        // Aliased result columns are never written back.
        if (dbColumn.isAliased()) {
            return true;
        }
        // Without a known row-id table, every non-aliased column is kept.
        if (rowIdColumn == null || StringUtils.isBlank(rowIdColumn.getTableName())) {
            return false;
        }
        // Columns with a blank table name are kept; only columns from a different, named table are
        // skipped, as in joined results.
        return StringUtils.isNotBlank(dbColumn.getTableName())
                && !rowIdColumn.getTableName().equalsIgnoreCase(dbColumn.getTableName());
    }

    private List<String> getFilterColumns(Column rowIdColumn) {
        // No row-id column means no filter columns.
        if (rowIdColumn == null) {
            return List.of();
        }
        // Referenced key column names take priority, allowing composite keys; otherwise the row-id
        // column's own name is the single filter.
        if (rowIdColumn.getRefColumnNames() != null && !rowIdColumn.getRefColumnNames().isEmpty()) {
            return rowIdColumn.getRefColumnNames();
        }
        return List.of(rowIdColumn.getName());
    }

    private ColumnValue findColumnValue(List<Column> columnList,
                                        Map<String, ColumnValue> changedValueMap,
                                        String columnName) {
        // Names match case-insensitively and the first match wins; its value is then looked up by
        // column key, and null is returned when no column or value exists.
        for (Column column : columnList) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return changedValueMap.get(column.getColumnKey());
            }
        }
        return null;
    }

    private List<String> quoteNames(List<String> names) {
        return names.stream().map(name -> regularize(name, true)).toList();
    }
}
