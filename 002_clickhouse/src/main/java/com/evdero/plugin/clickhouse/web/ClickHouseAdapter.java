/*
 * Adapts the generic database layer to ClickHouse SQL. It maps type names to and from
 * java.sql.Types, quotes identifiers with backticks, builds date and timestamp literals, and
 * generates DDL templates and table-diff scripts. Grid edits become parameterised INSERTs, while
 * updates and deletes become ALTER TABLE ... UPDATE/DELETE statements filtered on the row-id
 * columns. Every statement is returned in an auto-commit SqlWrapper. The only state is
 * defaultSchema: initDefaultSchema or changeDefaultSchema sets it, and getDefaultSchema reads it.
 */
package com.evdero.plugin.clickhouse.web;

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

public class ClickHouseAdapter extends AbstractAdapter {
    /**
     * Null until initDefaultSchema or changeDefaultSchema runs; getDefaultSchema reports "default"
     * while it is null or blank.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[] {ObjectType.TABLE, ObjectType.VIEW, ObjectType.MATERIALIZED_VIEW};
    }

    @Override
    public void changeDefaultSchema(String newSchemaName) {
        // Stores the name after removeQuotes, whereas getChangeSchemaSQL sends it through
        // regularize, so the stored form and the SQL form can differ for names that need
        // backticks.
        this.defaultSchema = removeQuotes(newSchemaName);
    }

    @Override
    public String getChangeSchemaSQL(String newSchemaName) {
        // With escape set, a name such as my-db fails the plain-identifier test and yields USE
        // `my-db`.
        return "USE " + regularize(newSchemaName, true);
    }

    public List<DbInfoQuery> getInfoQueries() {
        // Each query returns info_key/info_value pairs; in the UNION ALL block the column names
        // come from the first SELECT only.
        return List.of(
                infoQuery("Server", """
                        SELECT 'Version' AS info_key, version() AS info_value
                        UNION ALL
                        SELECT 'Current Database', currentDatabase()
                        UNION ALL
                        SELECT 'Current User', currentUser()
                        UNION ALL
                        SELECT 'Timezone', timezone()
                        """),
                infoQuery("Settings", """
                        SELECT name AS info_key, value AS info_value
                        FROM system.settings
                        WHERE name IN ('max_threads', 'max_block_size', 'max_execution_time')
                        ORDER BY name
                        """)
        );
    }

    public String getDateExpression(String dateString, String javaPattern) {
        // javaPattern is ignored; the text is only escaped, so it must already be in a form toDate
        // parses, e.g. O'x becomes toDate('O''x').
        return "toDate('" + escapeSqlLiteral(dateString) + "')";
    }

    public String getTsExpression(String tsString, String dbPattern, int precision) {
        String escapedTs = escapeSqlLiteral(tsString);
        // A positive precision selects a DateTime64 with that many fractional digits, e.g.
        // precision 3 gives parseDateTime64BestEffort('...', 3); zero or negative falls back to
        // whole seconds, and dbPattern is never read.
        if (precision > 0) {
            return "parseDateTime64BestEffort('" + escapedTs + "', " + precision + ")";
        }
        return "parseDateTimeBestEffort('" + escapedTs + "')";
    }

    @Override
    public String[] getTypeNames() {
        // Parameterised entries still resolve through getSqlType, since normalizeTypeName drops
        // the brackets, e.g. Decimal(18,2) becomes DECIMAL.
        return new String[] {
                "Bool", "Int8", "Int16", "Int32", "Int64",
                "UInt8", "UInt16", "UInt32", "UInt64",
                "Float32", "Float64", "Decimal(18,2)",
                "String", "FixedString(16)", "UUID",
                "Date", "Date32", "DateTime", "DateTime64(3)",
                "Array(String)", "Map(String, String)"
        };
    }

    public LinkedHashMap<String, String> getTableConstraintMap() {
        // No table-level constraint kinds are offered.
        return new LinkedHashMap<>();
    }

    public String[] getIndexTypes() {
        // Empty even though toIndexTypeConstant recognises several index kinds.
        return new String[0];
    }

    public int toIndexTypeConstant(String indexType) {
        // Null or blank input maps to 0, the same as any unrecognised kind.
        if (indexType == null || indexType.isBlank()) return 0;
        switch (indexType.trim().toUpperCase(Locale.ROOT)) {
            // All five kinds collapse to 3, so a round trip of SET through fromIndexTypeConstant
            // comes back as MINMAX.
            case "MINMAX", "SET", "BLOOM_FILTER", "TOKENBF_V1", "NGRAMBF_V1":
                return 3;
            default:
                return 0;
        }
    }

    public String fromIndexTypeConstant(int indexType) {
        return switch (indexType) {
            case 3 -> "MINMAX";
            default -> "unknown";
        };
    }

    public int toConstraintTypeConstant(String constraintType) {
        // Only PRIMARY KEY is recognised (code 2); fromConstraintTypeConstant reverses just that
        // one value.
        if (constraintType == null || constraintType.isBlank()) return 0;
        switch (constraintType.trim().toUpperCase(Locale.ROOT)) {
            case "PRIMARY KEY":
                return 2;
            default:
                return 0;
        }
    }

    public String fromConstraintTypeConstant(int constraintType) {
        return switch (constraintType) {
            case 2 -> "PRIMARY KEY";
            default -> "unknown";
        };
    }

    public String convertDateFormater(String javaDateFormater, int type) {
        // The pattern is passed through unchanged whatever the type.
        return javaDateFormater;
    }

    @Override
    public int getSqlType(String typeName) {
        // Wrappers and parameters are stripped first, e.g. Nullable(Decimal(18,2)) becomes DECIMAL
        // and maps to Types.DECIMAL.
        String normalizedTypeName = normalizeTypeName(typeName);
        return switch (normalizedTypeName) {
            case "BOOL", "BOOLEAN" -> Types.BOOLEAN;
            case "INT8", "UINT8" -> Types.TINYINT;
            case "INT16", "UINT16" -> Types.SMALLINT;
            case "INT32", "UINT32" -> Types.INTEGER;
            case "INT64", "UINT64" -> Types.BIGINT;
            case "FLOAT32" -> Types.REAL;
            case "FLOAT64" -> Types.DOUBLE;
            case "DECIMAL" -> Types.DECIMAL;
            case "DATE", "DATE32" -> Types.DATE;
            case "DATETIME", "DATETIME64" -> Types.TIMESTAMP;
            // Enum, UUID and IP types are reported as text; an unmatched name such as TUPLE falls
            // to OTHER.
            case "STRING", "FIXEDSTRING", "ENUM8", "ENUM16", "UUID", "IPV4", "IPV6" -> Types.VARCHAR;
            case "ARRAY" -> Types.ARRAY;
            case "MAP" -> Types.JAVA_OBJECT;
            default -> Types.OTHER;
        };
    }

    public String getNativeType(int sqlType) {
        // This is not an exact inverse of getSqlType: unsigned types return as signed ones (UInt64
        // to BIGINT to Int64), TIME widens to DateTime64(3), and unknown codes become String.
        return switch (sqlType) {
            case Types.BIT, Types.BOOLEAN -> "Bool";
            case Types.TINYINT -> "Int8";
            case Types.SMALLINT -> "Int16";
            case Types.INTEGER -> "Int32";
            case Types.BIGINT -> "Int64";
            case Types.FLOAT, Types.REAL -> "Float32";
            case Types.DOUBLE -> "Float64";
            case Types.DECIMAL, Types.NUMERIC -> "Decimal(18,2)";
            case Types.DATE -> "Date";
            case Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "DateTime64(3)";
            case Types.ARRAY -> "Array(String)";
            case Types.JAVA_OBJECT -> "Map(String, String)";
            default -> "String";
        };
    }

    public List<ObjectType> exportableType() {
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.MATERIALIZED_VIEW);
    }

    public String getQuerySql(DbObject dbObject, String dbUser) {
        // dbUser is unused; the table name is prefixed with the schema only when the schema is not
        // blank.
        return "SELECT * FROM " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName());
    }

    public String getEditSql(DbObject dbObject, String dbUser) {
        return getQuerySql(dbObject, dbUser);
    }

    public String initDefaultSchema(List<DBSchema> schemas, DbCfg dbCfg) {
        // The order of preference is the last-used schema (matched case-insensitively, but stored
        // in the listed spelling, so SALES against sales keeps sales), then the configured SID,
        // then the first listed schema, and finally "default".
        if (StringUtils.isNotBlank(dbCfg.getLastSchema())) {
            for (DBSchema schema : schemas) {
                if (dbCfg.getLastSchema().equalsIgnoreCase(schema.getSchemaName())) {
                    defaultSchema = schema.getSchemaName();
                    return defaultSchema;
                }
            }
        }
        // The SID is taken even if it does not appear in the schemas list.
        if (StringUtils.isNotBlank(dbCfg.getDbSid())) {
            // A leading slash is dropped, e.g. /analytics becomes analytics.
            defaultSchema = removeSchemaPrefix(dbCfg.getDbSid());
            return defaultSchema;
        }
        defaultSchema = schemas.isEmpty() ? "default" : schemas.getFirst().getSchemaName();
        return defaultSchema;
    }

    public String getDefaultSchema() {
        return defaultSchema == null || defaultSchema.isBlank() ? "default" : defaultSchema;
    }

    @Override
    public String regularize(String name, boolean escape) {
        // Null or blank names are returned as they are, so callers may still receive null.
        if (name == null || name.isBlank()) return name;
        // A name already wrapped in backticks is taken as quoted and is not escaped again.
        if (name.startsWith("`") && name.endsWith("`")) return name;
        boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*");
        // Names that are not plain identifiers are always quoted; plain ones are quoted only when
        // escape is set and StringUtils.hasComplicateCase flags them.
        if (!plain || (escape && StringUtils.hasComplicateCase(name, true))) {
            // Inner backticks are doubled, e.g. a`b becomes `a``b`.
            return "`" + name.replace("`", "``") + "`";
        }
        return name;
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        return toAutoCommitSqlWrapper("DROP TABLE " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        return toAutoCommitSqlWrapper("DROP VIEW " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    public SqlWrapper getDropMaterializedViewSql(DbObject dbObject) {
        // Materialized views are dropped with DROP TABLE here, the same statement getDropMViewSql
        // builds.
        return toAutoCommitSqlWrapper("DROP TABLE " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowId,
                                          ArrayList<DbData.Column> cols, Map<String, ColumnValue> colValMap) {
        // rowId is used only to skip columns from other tables; each kept column contributes one
        // name and one parameter in the same order.
        List<String> insertedCols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DbData.Column col : cols) {
            if (shouldSkipDataColumn(col, rowId)) continue;
            ColumnValue value = colValMap.get(col.getColumnKey());
            // Null values and unchanged values are left out, so such columns fall back to the
            // table's defaults rather than being written as NULL.
            if (value == null || value.getValue() == null || !value.isChanged()) continue;
            insertedCols.add(regularize(col.getName(), true));
            params.add(value.getValue());
        }
        // When no column qualifies, the wrapper carries empty SQL and no parameters, and callers
        // must cope with that.
        if (insertedCols.isEmpty()) return toAutoCommitSqlWrapper("");
        // There is one placeholder per inserted column, e.g. two changed columns give (a, b)
        // VALUES (?, ?).
        String sql = "INSERT INTO " + qualifyTable(schemaName, tableName) + " (" + String.join(", ", insertedCols)
                + ") VALUES (" + String.join(", ", insertedCols.stream().map(it -> "?").toList()) + ")";
        return toAutoCommitSqlWrapper(sql, params);
    }

    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowId,
                                          ArrayList<DbData.Column> cols, Map<String, ColumnValue> colValMap) {
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DbData.Column col : cols) {
            if (shouldSkipDataColumn(col, rowId)) continue;
            ColumnValue value = colValMap.get(col.getColumnKey());
            // Unlike the insert path, a changed null is kept, so a column can be set to NULL.
            if (value == null || !value.isChanged()) continue;
            assignments.add(regularize(col.getName(), true) + " = ?");
            params.add(value.getValue());
        }
        if (assignments.isEmpty()) return toAutoCommitSqlWrapper("");
        // Filter parameters are appended after the assignment values, which matches the order of
        // the placeholders: SET values first, then WHERE values.
        StringJoiner where = new StringJoiner(" AND ");
        for (String filter : getFilterColumns(rowId)) {
            where.add(regularize(filter, true) + " = ?");
            // Binds getOriginalValueOrCurrent of the first column whose name matches
            // case-insensitively, or a null parameter if no column matches.
            ColumnValue value = findColumnValue(cols, colValMap, filter);
            params.add(value == null ? null : value.getOriginalValueOrCurrent());
        }
        String sql = "ALTER TABLE " + qualifyTable(schemaName, tableName) + " UPDATE " + String.join(", ", assignments)
                + " WHERE " + where;
        return toAutoCommitSqlWrapper(sql, params);
    }

    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowId,
                                          ArrayList<DbData.Column> cols, Map<String, ColumnValue> colValMap) {
        // The WHERE clause is built from getFilterColumns, with parameters added in the same order
        // as its placeholders.
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ");
        for (String filter : getFilterColumns(rowId)) {
            where.add(regularize(filter, true) + " = ?");
            ColumnValue value = findColumnValue(cols, colValMap, filter);
            params.add(value == null ? null : value.getOriginalValueOrCurrent());
        }
        // A null rowId yields no filter columns, so an empty SQL is returned instead of a DELETE
        // that would match every row.
        if (where.length() == 0) return toAutoCommitSqlWrapper("");
        String sql = "ALTER TABLE " + qualifyTable(schemaName, tableName) + " DELETE WHERE " + where;
        return toAutoCommitSqlWrapper(sql, params);
    }

    public String getCreateTableSql(String schemaName) {
        // A starter template: only the schema is filled in, and the table and column names are
        // placeholders the user edits.
        return """
                CREATE TABLE %s.table_name (
                    id UInt64,
                    name String,
                    created_at DateTime DEFAULT now()
                ) ENGINE = MergeTree
                ORDER BY id;
                """.formatted(regularize(schemaName, true));
    }

    public String getCreateViewSql(String schemaName) {
        // The schema is quoted once and used both for the view and for the source table.
        String normalizedSchema = regularize(schemaName, true);
        return """
                CREATE VIEW %s.view_name AS
                SELECT id, name
                FROM %s.table_name;
                """.formatted(normalizedSchema, normalizedSchema);
    }

    public String getCreateIndexSql(String schemaName) {
        // Adds a minmax skip index with granularity 1 as an editable example.
        return """
                ALTER TABLE %s.table_name
                ADD INDEX index_name (column_name) TYPE minmax GRANULARITY 1;
                """.formatted(regularize(schemaName, true));
    }

    public String getDropMViewSql(String schemaName) {
        return "DROP TABLE " + regularize(schemaName, true) + ".materialized_view_name";
    }

    /**
     * These object kinds have no template here; each of these methods returns an empty string.
     */
    public String getCreateSynonymSql(String schemaName) { return ""; }
    public String getCreateDbLinkSql(String schemaName) { return ""; }
    public String getCreateTablespaceSql(String schemaName) { return ""; }
    public String getCreateDirectorySql(String schemaName) { return ""; }
    public String getCreatePackageSql(String schemaName) { return ""; }
    public String getCreateDbmsJobSql(String schemaName) { return ""; }
    public String getCreateSequenceSql(String schemaName) { return ""; }
    public String getCreateFunctionSql(String schemaName) { return ""; }
    public String getCreateProcedureSql(String schemaName) { return ""; }
    public String getCreateTriggerSql(String schemaName) { return ""; }

    protected String getTableDiffSql(DbTable dbTable, DbTable originDbTable) {
        // The new name uses the edited table's schema and the old name uses the origin table's
        // schema, so a RENAME can also move the table between schemas.
        String targetTableName = qualifyTable(dbTable.getSchemaName(), dbTable.getName());
        String sourceTableName = qualifyTable(originDbTable.getSchemaName(), originDbTable.getName());
        StringBuilder sqlBuilder = new StringBuilder();
        // Statements are emitted in a fixed order: table rename, comment, column
        // add/rename/modify, column drops, index changes, then index drops. Each statement ends
        // with ";\n".
        if (!Objects.equals(dbTable.getName(), originDbTable.getName())) {
            sqlBuilder.append("RENAME TABLE ").append(sourceTableName).append(" TO ").append(targetTableName).append(";\n");
        }
        if (!Objects.equals(dbTable.getComment(), originDbTable.getComment())) {
            sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                    .append(" MODIFY COMMENT '").append(escapeSqlLiteral(Objects.toString(dbTable.getComment(), ""))).append("';\n");
        }
        for (DbColumn dbColumn : dbTable.getColumns()) {
            // Columns without a name or type are skipped here; because the drop loop matches by
            // object id alone, their originals are not dropped either.
            if (StringUtils.isBlank(dbColumn.getName()) || StringUtils.isBlank(dbColumn.getTypeName())) continue;
            // Columns are paired by object id rather than by name, so a renamed column is
            // recognised as the same column instead of a drop plus an add.
            DbColumn originColumn = originDbTable.getColumns().stream()
                    .filter(it -> Objects.equals(it.getObjectId(), dbColumn.getObjectId()))
                    .findFirst()
                    .orElse(null);
            if (originColumn == null) {
                sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                        .append(" ADD COLUMN ").append(buildClickHouseColumnDefinition(dbColumn)).append(";\n");
                continue;
            }
            // The rename comes before MODIFY COLUMN, because the definition built below uses the
            // new name.
            if (!Objects.equals(dbColumn.getName(), originColumn.getName())) {
                sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                        .append(" RENAME COLUMN ").append(regularize(originColumn.getName(), true))
                        .append(" TO ").append(regularize(dbColumn.getName(), true)).append(";\n");
            }
            // Any difference in type, nullability, default or comment rewrites the whole column
            // definition.
            if (!Objects.equals(dbColumn.getTypeName(), originColumn.getTypeName())
                    || !Objects.equals(dbColumn.isNullable(), originColumn.isNullable())
                    || !Objects.equals(dbColumn.getValue(), originColumn.getValue())
                    || !Objects.equals(dbColumn.getComment(), originColumn.getComment())) {
                sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                        .append(" MODIFY COLUMN ").append(buildClickHouseColumnDefinition(dbColumn)).append(";\n");
            }
        }
        // An origin column whose id no longer appears in the edited table is dropped by its old
        // name.
        for (DbColumn originColumn : originDbTable.getColumns()) {
            boolean exists = dbTable.getColumns().stream()
                    .anyMatch(it -> Objects.equals(it.getObjectId(), originColumn.getObjectId()));
            if (!exists) {
                sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                        .append(" DROP COLUMN ").append(regularize(originColumn.getName(), true)).append(";\n");
            }
        }
        for (DbTable.Index dbIndex : dbTable.getIndices()) {
            // Indices without a name, columns or type are ignored, which leaves their originals
            // untouched.
            if (StringUtils.isBlank(dbIndex.getIndexName())
                    || dbIndex.getColumnNames() == null || dbIndex.getColumnNames().isEmpty()
                    || StringUtils.isBlank(dbIndex.getType())) continue;
            DbTable.Index originIndex = originDbTable.getIndices().stream()
                    .filter(it -> Objects.equals(it.getObjectId(), dbIndex.getObjectId()))
                    .findFirst()
                    .orElse(null);
            if (originIndex == null) {
                sqlBuilder.append(getClickHouseIndexAddStatement(dbTable, dbIndex));
                continue;
            }
            // An index whose name, type and column list are unchanged produces no statement.
            if (Objects.equals(dbIndex.getIndexName(), originIndex.getIndexName())
                    && Objects.equals(dbIndex.getType(), originIndex.getType())
                    && Objects.equals(dbIndex.getColumnNames(), originIndex.getColumnNames())) {
                continue;
            }
            // A changed index cannot be altered in place here, so it is dropped by its old name
            // and added again with the new definition.
            sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                    .append(" DROP INDEX ")
                    .append(regularize(originIndex.getIndexName(), true)).append(";\n");
            sqlBuilder.append(getClickHouseIndexAddStatement(dbTable, dbIndex));
        }
        for (DbTable.Index originIndex : originDbTable.getIndices()) {
            boolean exists = dbTable.getIndices().stream()
                    .anyMatch(it -> Objects.equals(it.getObjectId(), originIndex.getObjectId()));
            if (!exists) {
                sqlBuilder.append("ALTER TABLE ").append(targetTableName)
                        .append(" DROP INDEX ")
                        .append(regularize(originIndex.getIndexName(), true)).append(";\n");
            }
        }
        return sqlBuilder.toString();
    }

    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        // The schema prefix is included only when the option asks for it.
        String tableName = option.isWithSchema()
                ? qualifyTable(dbTable.getSchemaName(), dbTable.getName())
                : regularize(dbTable.getName(), true);
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + tableName + " (\n");
        List<DbColumn> cols = dbTable.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            DbColumn col = cols.get(i);
            ddl.append("    ")
                    .append(regularize(col.getName(), true))
                    .append(" ")
                    .append(col.getTypeName());
            // The default is appended verbatim as an expression, without quoting.
            if (StringUtils.isNotBlank(col.getValue())) {
                ddl.append(" DEFAULT ").append(col.getValue());
            }
            // Commas go between column lines, not after the last one.
            if (i < cols.size() - 1) ddl.append(",\n");
        }
        // The engine is always MergeTree with an empty sort key. Nullability wrappers come only
        // from typeName, and comments and indices are not emitted.
        ddl.append("\n) ENGINE = MergeTree\nORDER BY tuple();");
        return ddl.toString();
    }

    public boolean toggleTrigger() {return false;}

    private String qualifyTable(String schemaName, String tableName) {
        // A blank schema gives the bare quoted table name, so the statement resolves against the
        // session's current database.
        if (StringUtils.isBlank(schemaName)) return regularize(tableName, true);
        return regularize(schemaName, true) + "." + regularize(tableName, true);
    }

    // Strips Nullable/LowCardinality/SimpleAggregateFunction wrappers and type parameters, then upper-cases
    private String normalizeTypeName(String typeName) {
        // Null maps to an empty string, which getSqlType reports as OTHER.
        if (typeName == null) return "";
        String value = typeName.trim();
        // Nullable is unwrapped both before and after LowCardinality, so
        // LowCardinality(Nullable(String)) reduces to STRING.
        // Nullable(LowCardinality(String)) reduces to STRING.
        value = unwrapType(value, "Nullable(");
        value = unwrapType(value, "LowCardinality(");
        value = unwrapType(value, "Nullable(");
        // Keeps only the argument type, e.g. SimpleAggregateFunction(sum, UInt64) becomes UInt64;
        // without a comma the value stays as it is and is later cut to SIMPLEAGGREGATEFUNCTION.
        if (value.startsWith("SimpleAggregateFunction(") && value.endsWith(")")) {
            int commaIndex = value.indexOf(',');
            value = commaIndex > 0 ? value.substring(commaIndex + 1, value.length() - 1).trim() : value;
        }
        // Type parameters are dropped, e.g. DateTime64(3, 'UTC') becomes DATETIME64.
        int bracketIndex = value.indexOf('(');
        if (bracketIndex >= 0) value = value.substring(0, bracketIndex);
        return value.trim().toUpperCase(Locale.ROOT);
    }

    private String unwrapType(String value, String prefix) {
        // Removes one layer, and only when both the prefix and a trailing bracket are present,
        // e.g. Nullable(Int32) becomes Int32.
        if (value.startsWith(prefix) && value.endsWith(")")) {
            return value.substring(prefix.length(), value.length() - 1).trim();
        }
        return value;
    }

    /**
     * Backslashes and single quotes are doubled, so the value stays inside the '...' literals
     * built in this class. A null value throws.
     */
    private String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String removeSchemaPrefix(String value) {
        // Only one leading slash is removed.
        return value.startsWith("/") ? value.substring(1) : value;
    }

    private String buildClickHouseColumnDefinition(DbColumn col) {
        // One Nullable layer is removed first and is then re-added from isNullable. This avoids
        // Nullable(Nullable(...)) and lets the nullability flag override the stored type name.
        String typeName = unwrapType(col.getTypeName(), "Nullable(");
        StringBuilder sb = new StringBuilder();
        sb.append(regularize(col.getName(), true)).append(" ")
                .append(col.isNullable() ? "Nullable(" + typeName + ")" : typeName);
        // The default expression is appended unquoted; only the comment goes through
        // escapeSqlLiteral.
        if (StringUtils.isNotBlank(col.getValue())) {
            sb.append(" DEFAULT ").append(col.getDefaultValue());
        }
        if (StringUtils.isNotBlank(col.getComment())) {
            sb.append(" COMMENT '").append(escapeSqlLiteral(col.getComment())).append("'");
        }
        return sb.toString();
    }

    private String getClickHouseIndexAddStatement(DbTable dbTable, DbTable.Index dbIndex) {
        // Column names and the index type are inserted exactly as given, without regularize, so
        // they may carry expressions or type arguments.
        return "ALTER TABLE " + qualifyTable(dbTable.getSchemaName(), dbTable.getName())
                + " ADD INDEX " + regularize(dbIndex.getIndexName(), true)
                + " (" + String.join(", ", dbIndex.getColumnNames()) + ")"
                + " TYPE " + dbIndex.getType() + ";\n";
    }

    private boolean shouldSkipDataColumn(DbData.Column col, DbData.Column rowId) {
        // Aliased result columns are never written back.
        if (col.isAliased()) return true;
        // Without a table name on the row id, every non-aliased column is kept.
        if (rowId == null || StringUtils.isBlank(rowId.getTableName())) return false;
        // In a multi-table result, columns belonging to another table are skipped, while columns
        // with no table name are kept.
        return StringUtils.isNotBlank(col.getTableName())
                && !rowId.getTableName().equalsIgnoreCase(col.getTableName());
    }

    private List<String> getFilterColumns(DbData.Column rowId) {
        if (rowId == null) return List.of();
        // Without referenced columns, the row id's own name is the single filter; otherwise every
        // referenced column becomes an equality condition.
        if (rowId.getRefColumnNames() == null || rowId.getRefColumnNames().isEmpty()) {
            return List.of(rowId.getName());
        }
        return rowId.getRefColumnNames();
    }

    private ColumnValue findColumnValue(List<DbData.Column> cols, Map<String, ColumnValue> colValMap,
                                        String columnName) {
        // The first case-insensitive name match wins; null is returned when no column matches or
        // when that column has no entry in the map.
        for (DbData.Column col : cols) {
            if (columnName.equalsIgnoreCase(col.getName())) {
                return colValMap.get(col.getColumnKey());
            }
        }
        return null;
    }

    private SqlWrapper toAutoCommitSqlWrapper(String sql) {
        SqlWrapper sqlWrapper = new SqlWrapper(sql);
        // Every statement built by this class is marked to run in auto-commit mode.
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    private SqlWrapper toAutoCommitSqlWrapper(String sql, List<Object> params) {
        SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }
}
