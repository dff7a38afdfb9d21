/*
 * Maps the editor's generic database operations onto Trino SQL. It converts between Trino type
 * names and java.sql.Types codes, builds identifiers, and produces SELECT, INSERT, UPDATE, DELETE,
 * DROP and RENAME statements. Each statement comes back as an auto-commit SqlWrapper with ?
 * parameters, except for the plain SELECT and template strings. Identifiers go through regularize,
 * which splits a qualified name on dots outside quotes and quotes each part as needed;
 * qualifyTable joins schema and object names through it. The only mutable state is defaultSchema,
 * set by initDefaultSchema or changeDefaultSchema and read by getDefaultSchema.
 */
package com.evdero.plugin.trino.web;

import com.evdero.common.ResourceBundleHolder;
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
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TrinoAdapter extends AbstractAdapter {

    /**
     * Fallback schema name used when no schema has been chosen or the schema list is empty.
     */
    private static final String DEFAULT_SCHEMA = "default";

    /**
     * Null until initDefaultSchema or changeDefaultSchema runs; getDefaultSchema treats null or
     * blank as DEFAULT_SCHEMA.
     */
    private String defaultSchema;

    /**
     * 只对象浏览器根节点下展示的几个基础对象类型
     */
    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.MATERIALIZED_VIEW};
    }

    /**
     * 当改变Schema时，同时更新当前Schema。
     *
     * @param schemaName 默认Schema名称
     */
    @Override
    public void changeDefaultSchema(String schemaName) {
        // The name is stored after removeQuotes, while getChangeSchemaSQL passes its argument
        // through regularize, so the stored form and the SQL form can differ.
        this.defaultSchema = removeQuotes(schemaName);
    }

    @Override
    public String getChangeSchemaSQL(String schemaName) {
        // Example: "my-schema" is not a simple identifier, so the statement becomes USE
        // "my-schema".
        return "USE " + regularizeQualified(schemaName);
    }

    /**
     * 获取Trino版本/会话/配置参数等详细信息
     */
    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // The first query unions five single-row selects into key/value rows; the second returns
        // the session properties.
        return List.of(
                infoQuery("Server", """
                        SELECT 'Trino Version' AS info_key, version() AS info_value
                        UNION ALL
                        SELECT 'Current Catalog', current_catalog
                        UNION ALL
                        SELECT 'Current Schema', current_schema
                        UNION ALL
                        SELECT 'Current User', current_user
                        UNION ALL
                        SELECT 'Timezone', current_timezone()
                        """),
                infoQuery("Session", "SHOW SESSION")
        );
    }

    /**
     * 格式化日期表达式
     *
     * @param dateString 日期的字符串
     * @param pattern    java的日期格式
     * @return 根据数据库类型格式化后的日期表达式, 例如：DATE '2018-05-18'
     */
    @Override
    public String getDateExpression(String dateString, String pattern) {
        // pattern is not used; only single quotes are doubled, so 2018-05-18 becomes DATE
        // '2018-05-18'.
        return "DATE '" + escapeSqlLiteral(dateString) + "'";
    }

    /**
     * 格式化时间表达式
     *
     * @param timestampString 时间的字符串
     * @param pattern         java的时间格式
     * @return 根据数据库类型格式化后的时间表达式, 例如：TIMESTAMP '2018-05-18 12:11:23.854'
     */
    @Override
    public String getTsExpression(String timestampString, String pattern, int milliSecondDigit) {
        // pattern and milliSecondDigit are ignored; the text is embedded as given with its quotes
        // doubled.
        return "TIMESTAMP '" + escapeSqlLiteral(timestampString) + "'";
    }

    /**
     * Trino类型列表
     */
    @Override
    public String[] getTypeNames() {
        // Parameterised entries still map back through getSqlType, which strips the parentheses,
        // so "decimal(10,2)" yields DECIMAL.
        return new String[]{"boolean", "tinyint", "smallint", "integer", "bigint", "real", "double", "decimal(10,2)", "varchar", "char", "varbinary", "date", "time", "time(3) with time zone", "timestamp", "timestamp(3) with time zone", "interval year to month", "interval day to second", "json", "uuid", "ipaddress", "ipprefix", "array(varchar)", "map(varchar, bigint)", "row(a integer, b varchar)", "geometry"};
    }

    /**
     * 约束=>约束类型本地化描述
     */
    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps the entries in this insertion order; keys and displayed values are
        // identical.
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("CHECK", "CHECK");
        constraintMap.put("PRIMARY KEY", "PRIMARY KEY");
        constraintMap.put("UNIQUE", "UNIQUE");
        constraintMap.put("FOREIGN KEY", "FOREIGN KEY");
        return constraintMap;
    }

    /**
     * Trino 不提供索引类型。
     */
    @Override
    public String[] getIndexTypes() {
        return new String[]{};
    }

    /**
     * 约束类型描述转换int型编号
     */
    @Override
    public int toConstraintTypeConstant(String constraintType) {
        // Null or blank input returns 0, the same code as an unrecognised type.
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }
        // Case and runs of whitespace are normalised, so " primary   key" becomes "PRIMARY KEY"
        // and returns 2; the one-letter codes are also accepted, with both R and F giving 4.
        String normalized = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalized) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    /**
     * int型编号=>约束类型描述转换
     */
    @Override
    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        // Inverse of toConstraintTypeConstant for 1 to 4; 0 and any other number give "unknown".
        return switch (constraintTypeConstant) {
            case 1 -> "CHECK";
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            default -> "unknown";
        };
    }

    /**
     * Trino 直接沿用Java的时间格式
     *
     * @param pattern java的时间格式
     * @return 原样返回的格式
     */
    @Override
    public String convertDateFormater(String pattern, int micSeconds) {
        // micSeconds is ignored.
        return pattern;
    }

    /**
     * 将数据库的类型名称换成java.sql.Types的int型编号
     *
     * @param typeName 数据库的类型名称
     * @return java.sql.Types的int型编号
     */
    @Override
    public int getSqlType(String typeName) {
        // normalizeTypeName lowercases the name and drops parameters. For example, "TIMESTAMP(3)
        // WITH TIME ZONE" becomes "timestamp with time zone", which gives TIMESTAMP_WITH_TIMEZONE,
        // and "array(varchar)" becomes "array", which gives ARRAY.
        String type = normalizeTypeName(typeName);
        return switch (type) {
            case "boolean" -> Types.BOOLEAN;
            case "tinyint" -> Types.TINYINT;
            case "smallint" -> Types.SMALLINT;
            case "integer" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "real" -> Types.REAL;
            case "double" -> Types.DOUBLE;
            case "decimal" -> Types.DECIMAL;
            case "char" -> Types.CHAR;
            case "varchar" -> Types.VARCHAR;
            case "varbinary" -> Types.VARBINARY;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "time with time zone" -> Types.TIME_WITH_TIMEZONE;
            case "timestamp" -> Types.TIMESTAMP;
            case "timestamp with time zone" -> Types.TIMESTAMP_WITH_TIMEZONE;
            case "array" -> Types.ARRAY;
            case "row" -> Types.STRUCT;
            // getNativeType maps JAVA_OBJECT back to "map(varchar, bigint)", so map round-trips to
            // a map type with sample key and value types.
            case "map" -> Types.JAVA_OBJECT;
            // This explicit list returns the same code as the default branch; a null type name
            // becomes "" and also lands on OTHER.
            case "json", "uuid", "ipaddress", "ipprefix", "interval year to month", "interval day to second", "hyperloglog", "p4hyperloglog",
                 "qdigest", "tdigest", "setdigest", "kllsketch", "geometry", "sphericalgeography" -> Types.OTHER;
            default -> Types.OTHER;
        };
    }

    /**
     * 将java.sql.Types的int型编号换成数据库的类型名称
     *
     * @param sqlType java.sql.Types的int型编号
     * @return 数据库的类型名称
     */
    @Override
    public String getNativeType(int sqlType) {
        // Not an exact inverse of getSqlType: several JDBC codes collapse into one name, decimal
        // always gets (10,2), and array, row and map use sample element types. Unknown codes,
        // including OTHER, become varchar, so "json" maps to OTHER and then back to "varchar".
        return switch (sqlType) {
            case Types.CHAR, Types.NCHAR -> "char";
            case Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "varchar";
            case Types.BOOLEAN, Types.BIT -> "boolean";
            case Types.TINYINT -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "integer";
            case Types.BIGINT -> "bigint";
            case Types.REAL, Types.FLOAT -> "real";
            case Types.DOUBLE -> "double";
            case Types.DECIMAL, Types.NUMERIC -> "decimal(10,2)";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP -> "timestamp";
            case Types.TIME_WITH_TIMEZONE -> "time with time zone";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "timestamp with time zone";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "varbinary";
            case Types.ARRAY -> "array(varchar)";
            case Types.STRUCT -> "row(a integer, b varchar)";
            case Types.JAVA_OBJECT -> "map(varchar, bigint)";
            default -> "varchar";
        };
    }

    /**
     * 可导出的对象类型
     */
    @Override
    public List<ObjectType> exportableType() {
        // Same three object types as getRootTypes.
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.MATERIALIZED_VIEW);
    }

    /**
     * 查询语句
     */
    @Override
    public String getQuerySql(DbObject dbObject, String currentSchema) {
        // currentSchema is ignored; the schema comes from the object itself, and a blank schema
        // gives an unqualified table name.
        return "SELECT * FROM " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName());
    }

    /**
     * 编辑语句
     */
    @Override
    public String getEditSql(DbObject dbObject, String currentSchema) {
        // Editing reuses the plain SELECT.
        return getQuerySql(dbObject, currentSchema);
    }

    /**
     * 初始化默认Schema
     */
    @Override
    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        // Priority order: the last-used schema, then the schema TrinoWorker reads from the dbSid,
        // then the first listed schema, then "default". Matching ignores case, but the stored
        // spelling is taken from schemaList.
        if (StringUtils.isNotBlank(dbCfg.getLastSchema())) {
            String lastSchema = findSchema(schemaList, dbCfg.getLastSchema());
            if (lastSchema != null) {
                defaultSchema = lastSchema;
                return defaultSchema;
            }
        }

        String urlSchema = TrinoWorker.getSchemaFromDbSid(dbCfg.getDbSid());
        if (StringUtils.isNotBlank(urlSchema)) {
            String urlSchemaName = findSchema(schemaList, urlSchema);
            if (urlSchemaName != null) {
                defaultSchema = urlSchemaName;
                return defaultSchema;
            }
        }

        // An empty list falls back to "default"; otherwise the first schema wins.
        defaultSchema = schemaList.isEmpty() ? DEFAULT_SCHEMA : schemaList.getFirst().getSchemaName();
        return defaultSchema;
    }

    public String getDefaultSchema() {
        // A blank stored name is treated like null.
        return (defaultSchema == null || defaultSchema.isBlank()) ? DEFAULT_SCHEMA : defaultSchema;
    }

    /**
     * 为模式/表/字段名称按需加上双引号, 避免关键字或大小写问题。
     */
    @Override
    public String regularize(String name, boolean regularizeCase) {
        // Null or blank names are returned unchanged, without trimming.
        if (name == null || name.isBlank()) {
            return name;
        }

        String trimmed = name.trim();
        // A trimmed name that starts and ends with a double quote is kept whole without splitting,
        // so "a"."b" passes through unchanged. The length check stops a lone quote character from
        // counting as both ends.
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() > 1) {
            return trimmed;
        }

        // Example: cat."with.dot".tab splits into cat, "with.dot" and tab; each part is
        // regularized and then rejoined with dots.
        List<String> parts = splitQualifiedParts(trimmed);
        if (parts.size() <= 1) {
            return regularizePart(trimmed, regularizeCase);
        }

        StringJoiner joiner = new StringJoiner(".");
        for (String part : parts) {
            // Each part is trimmed first, so "a . b" joins as a.b.
            joiner.add(regularizePart(part.trim(), regularizeCase));
        }
        return joiner.toString();
    }

    private static String regularizePart(String part, boolean regularizeCase) {
        if (part.startsWith("\"") && part.endsWith("\"") && part.length() > 1) {
            return part;
        }

        // A simple identifier is a letter or underscore followed by letters, digits or
        // underscores. It stays bare unless regularizeCase is set and
        // StringUtils.hasComplicateCase(part, true) returns true.
        boolean simpleIdentifier = part.matches("[A-Za-z_][A-Za-z0-9_]*");
        if (simpleIdentifier && (!regularizeCase || !StringUtils.hasComplicateCase(part, true))) {
            return part;
        }

        // Embedded double quotes are doubled, so my"col becomes "my""col". A backtick-quoted part
        // such as `x` is not treated as quoted here and is wrapped again as "`x`".
        return "\"" + part.replace("\"", "\"\"") + "\"";
    }

    /**
     * 将可能带双引号的限定名拆分为多个片段, 用 {@code .} 分隔且不落入已引用的片段内部。
     * 适用于 {@code "cat"."with.dot"} {@code cat."sch".tab} 这类混合场景。
     */
    static List<String> splitQualifiedParts(String name) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // 0 means the scanner is outside quotes; otherwise this holds the opening quote, either a
        // double quote or a backtick.
        char quoteChar = 0;

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (quoteChar != 0) {
                current.append(c);
                if (c == quoteChar) {
                    // A doubled quote inside a quoted part is an escape, so both characters are
                    // kept and the scan stays inside the quote; "a""b" therefore stays one part.
                    if (i + 1 < name.length() && name.charAt(i + 1) == quoteChar) {
                        current.append(name.charAt(i + 1));
                        i++;
                    } else {
                        quoteChar = 0;
                    }
                }
                continue;
            }

            if (c == '"' || c == '`') {
                quoteChar = c;
                current.append(c);
                continue;
            }

            // Only a dot outside quotes ends a part; a leading dot or two consecutive dots produce
            // empty parts.
            if (c == '.') {
                parts.add(current.toString());
                current.setLength(0);
                continue;
            }

            current.append(c);
        }

        // The final part is always added, so input without dots yields one element, a trailing dot
        // yields an empty last part, and an unclosed quote keeps the rest of the text in the last
        // part.
        parts.add(current.toString());

        return parts;
    }

    /**
     * 删除表的SQL
     */
    @Override
    public SqlWrapper getDropTableSql(DbObject dbObject) {
        // IF EXISTS keeps the drop from failing when the table is already gone; every wrapper
        // built here is set to auto-commit.
        return toAutoCommitSqlWrapper("DROP TABLE IF EXISTS " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    /**
     * 删除视图的SQL
     */
    @Override
    public SqlWrapper getDropViewSql(DbObject dbObject) {
        return toAutoCommitSqlWrapper("DROP VIEW IF EXISTS " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    /**
     * 删除物化视图的SQL
     */
    @Override
    public SqlWrapper getDropMaterializedViewSql(DbObject dbObject) {
        return toAutoCommitSqlWrapper("DROP MATERIALIZED VIEW IF EXISTS " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName()));
    }

    /**
     * 获取新增数据的语句
     */
    @Override
    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol, ArrayList<DbData.Column> columnsList, Map<String, ColumnValue> newRow) {
        List<String> columnSql = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columnsList) {
            // Aliased columns, and columns belonging to a table other than the row-id column's
            // table, are left out of data edits.
            if (shouldSkipDataColumn(column, rowIdCol)) {
                continue;
            }
            ColumnValue columnValue = newRow.get(column.getColumnKey());
            // Only columns whose value is non-null and marked changed are inserted; a value
            // cleared to null is omitted from the column list.
            if (columnValue == null || columnValue.getValue() == null || !columnValue.isChanged()) {
                continue;
            }
            columnSql.add(regularize(column.getName(), true));
            params.add(columnValue.getValue());
        }

        if (columnSql.isEmpty()) {
            // An empty SQL wrapper signals that there is nothing to insert.
            return toAutoCommitSqlWrapper("");
        }

        // Placeholders match the columns one to one and in the same order as params. Example:
        // changed columns a and b give INSERT INTO s.t (a, b) VALUES (?, ?).
        String sql = "INSERT INTO " + qualifyTable(schemaName, tableName) + " (" + String.join(", ", columnSql)
                + ") VALUES (" + String.join(", ", columnSql.stream().map(v -> "?").toList()) + ")";
        return toAutoCommitSqlWrapper(sql, params);
    }

    /**
     * 获取修改数据的语句
     */
    @Override
    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol, ArrayList<DbData.Column> columnsList, Map<String, ColumnValue> oldRow) {
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columnsList) {
            if (shouldSkipDataColumn(column, rowIdCol)) {
                continue;
            }
            ColumnValue columnValue = oldRow.get(column.getColumnKey());
            // Unlike insert, a changed null value is kept here, so UPDATE can set a column to
            // NULL.
            if (columnValue == null || !columnValue.isChanged()) {
                continue;
            }
            assignments.add(regularize(column.getName(), true) + " = ?");
            params.add(columnValue.getValue());
        }

        if (assignments.isEmpty()) {
            return toAutoCommitSqlWrapper("");
        }

        StringJoiner where = new StringJoiner(" AND ");
        // Key parameters are appended after the SET parameters, matching the placeholder order in
        // the final SQL; each key value comes from getOriginalValueOrCurrent.
        for (String keyColumn : getFilterColumns(rowIdCol)) {
            where.add(regularize(keyColumn, true) + " = ?");
            ColumnValue pk = findColumnValue(columnsList, oldRow, keyColumn);
            // A key column missing from the row still adds a placeholder, with a null parameter.
            params.add(pk == null ? null : pk.getOriginalValueOrCurrent());
        }

        // Without key columns no UPDATE is built, so the statement never runs without a WHERE
        // clause.
        if (where.length() == 0) {
            return toAutoCommitSqlWrapper("");
        }
        String sql = "UPDATE " + qualifyTable(schemaName, tableName) + " SET " + String.join(", ", assignments) + " WHERE " + where;
        return toAutoCommitSqlWrapper(sql, params);
    }

    /**
     * 获取删除数据的语句
     */
    @Override
    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol, ArrayList<DbData.Column> columnsList, Map<String, ColumnValue> oldRow) {
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ");
        // Uses the same key columns and value lookup as the update path.
        for (String keyColumn : getFilterColumns(rowIdCol)) {
            where.add(regularize(keyColumn, true) + " = ?");
            ColumnValue pk = findColumnValue(columnsList, oldRow, keyColumn);
            params.add(pk == null ? null : pk.getOriginalValueOrCurrent());
        }

        if (where.length() == 0) {
            // An empty wrapper is returned instead of a DELETE with no WHERE clause.
            return toAutoCommitSqlWrapper("");
        }

        String sql = "DELETE FROM " + qualifyTable(schemaName, tableName) + " WHERE " + where;
        return toAutoCommitSqlWrapper(sql, params);
    }

    /**
     * 获取创建表的语句
     */
    @Override
    public String getCreateTableSql(String schemaName) {
        // Returns a template for the user to edit; table_name and the column list are sample text.
        return """
                CREATE TABLE %s.table_name (
                    id bigint,
                    name varchar,
                    created_at timestamp
                );
                """.formatted(regularizeQualified(schemaName));
    }

    /**
     * 获取创建视图的语句
     */
    @Override
    public String getCreateViewSql(String schemaName) {
        String normalizedSchema = regularizeQualified(schemaName);
        // The same quoted schema fills both placeholders.
        return """
                CREATE VIEW %s.view_name AS
                SELECT id, name
                FROM %s.table_name;
                """.formatted(normalizedSchema, normalizedSchema);
    }

    @Override
    public String getCreateIndexSql(String schemaName) {
        // Returns an empty template, consistent with indexSupported returning false.
        return "";
    }

    @Override
    public String getDropMViewSql(String schemaName) {
        // Also a template, using a placeholder object name.
        return "DROP MATERIALIZED VIEW " + regularizeQualified(schemaName) + ".materialized_view_name";
    }

    /**
     * 获取创建函数的语句
     */
    @Override
    public String getCreateFunctionSql(String schemaName) {
        // An empty string means no template is offered; the same applies to the create methods
        // that follow.
        return "";
    }

    /**
     * 获取创建存储过程的语句（目前未启用）
     */
    @Override
    public String getCreateProcedureSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建触发器的语句（目前未启用）
     */
    @Override
    public String getCreateTriggerSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建表空间的语句（目前未启用）
     */
    @Override
    public String getCreateTablespaceSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建定时作业目标的语句（目前未启用）
     */
    @Override
    public String getCreateDbmsJobSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建序列号的语句（目前未启用）
     */
    @Override
    public String getCreateSequenceSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建同义词的语句（目前未启用）
     */
    @Override
    public String getCreateSynonymSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建db link的语句（目前未启用）
     */
    @Override
    public String getCreateDbLinkSql(String schemaName) {
        return "";
    }

    /**
     * 获取创建目录对象的语句（目前未启用）
     */
    @Override
    public String getCreateDirectorySql(String schemaName) {
        return "";
    }

    @Override
    public String getCreatePackageSql(String schemaName) {
        return "";
    }

    /**
     * 获取修改表的语句
     */
    @Override
    protected String getTableDiffSql(DbTable dbTable, DbTable populatedTable) {
        // Throws with the localized "OperationNotSupported" message from ResourceBundleHolder, as
        // getTableDDL does.
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    @Override
    public boolean triggerSupported() {
        return false;
    }

    @Override
    public boolean indexSupported() {
        return false;
    }

    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    @Override
    public SqlWrapper getRenameTableSql(String schemaName, String oldName, String newName) {
        // The new name is not schema-qualified; only the old name carries the schema.
        return toAutoCommitSqlWrapper("ALTER TABLE " + qualifyTable(schemaName, oldName) + " RENAME TO " + regularize(newName, true));
    }

    private String findSchema(List<DBSchema> schemaList, String schemaName) {
        for (DBSchema schema : schemaList) {
            // Comparison ignores case, but the spelling returned is the one stored in the schema
            // list.
            if (schemaName.equalsIgnoreCase(schema.getSchemaName())) {
                return schema.getSchemaName();
            }
        }
        return null;
    }

    private String qualifyTable(String schemaName, String objectName) {
        // A blank schema yields the object name alone.
        if (StringUtils.isBlank(schemaName)) {
            return regularize(objectName, true);
        }
        return regularizeQualified(schemaName) + "." + regularize(objectName, true);
    }

    private String regularizeQualified(String name) {
        return regularize(name, true);
    }

    private String normalizeTypeName(String typeName) {
        if (typeName == null) {
            return "";
        }
        String value = typeName.trim().toLowerCase(Locale.ROOT);
        // Example: "time(3) with time zone" has its parenthesis at index 4, giving base "time" and
        // then "time with time zone". Without a parenthesis, "timestamp with time zone" loses the
        // phrase and gets it re-appended.
        if ((value.startsWith("time") || value.startsWith("timestamp")) && value.contains("with time zone")) {
            int parenIndex = value.indexOf('(');
            String base;
            if (parenIndex >= 0) {
                base = value.substring(0, parenIndex);
            } else {
                base = value.replace("with time zone", "").trim();
            }
            return (base + " with time zone").trim();
        }
        // Other types just lose their parameters, so "decimal(10,2)" becomes "decimal".
        int parenIndex = value.indexOf('(');
        if (parenIndex >= 0) {
            value = value.substring(0, parenIndex);
        }
        return value.trim();
    }

    private String escapeSqlLiteral(String value) {
        // Doubles single quotes so the value can sit inside a SQL string literal; O'Brien becomes
        // O''Brien.
        return value.replace("'", "''");
    }

    @SuppressWarnings("unused")
    private String buildColumnDefinition(DbColumn dbColumn) {
        StringBuilder column = new StringBuilder()
                .append(regularize(dbColumn.getName(), true))
                .append(" ")
                .append(dbColumn.getTypeName());

        if (StringUtils.isNotBlank(dbColumn.getValue())) {
            column.append(" DEFAULT ").append(dbColumn.getDefaultValue());
        }
        if (!dbColumn.isNullable()) {
            column.append(" NOT NULL");
        }
        if (StringUtils.isNotBlank(dbColumn.getComment())) {
            column.append(" COMMENT '").append(escapeSqlLiteral(dbColumn.getComment())).append("'");
        }
        return column.toString();
    }

    private boolean shouldSkipDataColumn(DbData.Column column, DbData.Column rowIdCol) {
        if (column.isAliased()) {
            return true;
        }
        // When the row-id column is absent or has no table name, only aliased columns are skipped.
        if (rowIdCol == null || StringUtils.isBlank(rowIdCol.getTableName())) {
            return false;
        }
        // A column with no table name is kept; otherwise its table must match the row-id table,
        // ignoring case.
        return StringUtils.isNotBlank(column.getTableName())
                && !rowIdCol.getTableName().equalsIgnoreCase(column.getTableName());
    }

    private List<String> getFilterColumns(DbData.Column rowIdCol) {
        if (rowIdCol == null) {
            return List.of();
        }
        // Reference column names, which can list several keys, take precedence over the row-id
        // column's own name.
        if (rowIdCol.getRefColumnNames() != null && !rowIdCol.getRefColumnNames().isEmpty()) {
            return rowIdCol.getRefColumnNames();
        }
        return List.of(rowIdCol.getName());
    }

    private ColumnValue findColumnValue(List<DbData.Column> columnsList, Map<String, ColumnValue> row, String columnName) {
        for (DbData.Column column : columnsList) {
            // The first column whose name matches, ignoring case, supplies the key used to look up
            // its value in the row.
            if (columnName.equalsIgnoreCase(column.getName())) {
                return row.get(column.getColumnKey());
            }
        }
        return null;
    }

    private SqlWrapper toAutoCommitSqlWrapper(String sql) {
        SqlWrapper sqlWrapper = new SqlWrapper(sql);
        // Each statement built by this adapter is marked to run in auto-commit mode.
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    private SqlWrapper toAutoCommitSqlWrapper(String sql, List<Object> params) {
        SqlWrapper sqlWrapper = new SqlWrapper(sql, params);
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }
}
