/*
 * Adapts the generic database layer to Hive. It maps Hive type names to JDBC type codes and back,
 * quotes identifiers with backticks, and builds parameterized insert, update and delete statements
 * for edited rows. It also renders CREATE TABLE text and ALTER scripts from table models. The only
 * mutable state, defaultSchema, is filled by initDefaultSchema or changeDefaultSchema and later
 * read by getQuerySql, so one of those must run first. Features treated here as absent, such as
 * triggers, functions, procedures, events, foreign key toggling and lock monitoring, answer with
 * null, an empty string or false. Scripts are split into blocks through HiveAstParserUtil.
 */
package com.evdero.plugin.hive.web;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.hive.HiveAstParserUtil;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds no state besides defaultSchema, and none of its methods execute SQL. Each one only returns
 * text, a SqlWrapper or a constant describing the dialect, leaving execution to the caller.
 */
@Slf4j
public class HiveAdapter extends AbstractAdapter {

    // Reserved words that must be quoted when used as column names
    public static final List<String> RES_SEMI = Arrays.asList("ADD", "ALL", "ALTER", "AND", "AS", "ASC",
            "AUTHORIZATION", "BETWEEN", "BIGINT", "BINARY", "BOOLEAN", "BOTH", "BY", "CASE", "CAST", "CHAR", "COLUMN",
            "COMMENT", "CONF", "CREATE", "CROSS", "CUBE", "CURRENT", "CURRENT_DATE", "CURRENT_TIMESTAMP", "CURSOR",
            "DATABASE", "DATE", "DATETIME", "DECIMAL", "DELETE", "DESC", "DESCRIBE", "DISTINCT", "DISTRIBUTE", "DIV",
            "DOUBLE", "DROP", "ELSE", "END", "ESCAPE", "EXCEPT", "EXCLUSIVE", "EXISTS", "EXPLAIN", "EXPORT", "EXTERNAL",
            "EXTRACT", "FALSE", "FETCH", "FLOAT", "FOLLOWING", "FOR", "FOREIGN", "FROM", "FULL", "FUNCTION", "GRANT",
            "GROUP", "GROUPING", "HAVING", "IF", "IMPORT", "IN", "INNER", "INSERT", "INT", "INTEGER", "INTERSECT",
            "INTERVAL", "INTO", "IS", "JOIN", "LATERAL", "LEFT", "LESS", "LIKE", "LIMIT", "LOAD", "LOCAL", "LOCALTIME",
            "LOCALTIMESTAMP", "LOGICAL", "MACRO", "MAP", "MORE", "NONE", "NOT", "NULL", "NULLS", "OF", "ON", "OR",
            "ORDER", "OUT", "OUTER", "OVER", "PARTITION", "PERCENT", "PRECEDING", "PRESERVE", "PRIMARY", "PROCEDURE",
            "RANGE", "READS", "RECURSIVE", "REFERENCES", "REGEXP", "RELEASE", "RENAME", "REPLACE", "REVOKE", "RIGHT",
            "RLIKE", "ROLLBACK", "ROLLUP", "ROW", "ROWS", "SCHEMA", "SELECT", "SEMI", "SET", "SHOW", "SMALLINT", "SOME",
            "START", "STATISTICS", "STRING", "SUBSTRING", "SUM", "TABLE", "TABLESAMPLE", "THEN", "TIME", "TIMESTAMP",
            "TO", "TRIGGER", "TRUNCATE", "UNION", "UNIQUE", "UPDATE", "USER", "USING", "UTC", "UTC_DATE",
            "UTC_TIMESTAMP", "VALUES", "VARCHAR", "VIEW", "WHEN", "WHERE", "WINDOW", "WITH");

    /**
     * Schema treated as current for the session. It stays null until initDefaultSchema or
     * changeDefaultSchema assigns it, and getQuerySql compares object schemas against it with a
     * case-sensitive equals.
     */
    private String defaultSchema;

    /**
     * Only tables and views are offered as top-level object kinds for browsing; other ObjectType
     * values are not listed here.
     */
    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW};
    }

    /**
     * Updates only the cached name and sends nothing to the server; the matching USE statement
     * comes from getChangeSchemaSQL, so a caller switching schemas needs both to keep the session
     * and this field in step.
     */
    public void changeDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    /**
     * The schema name is appended exactly as given, without regularize, so a name needing
     * backticks must arrive already quoted.
     */
    public String getChangeSchemaSQL(String schemaName) {
        return "USE " + schemaName;
    }

    /**
     * Reports no trigger support, which pairs with getDropTriggerSql returning null and
     * getCreateTriggerSql returning an empty string.
     */
    public boolean triggerSupported() {
        return false;
    }

    /**
     * The Server query is one UNION ALL of three key/value rows, so its result always has two
     * columns. COALESCE turns a missing current database into an empty string rather than null.
     * The Configuration entry runs a bare SET, which in Hive lists session configuration
     * properties.
     */
    public List<DbInfoQuery> getInfoQueries() {
        return List.of(
                infoQuery("Server", """
                        SELECT 'Hive Version' AS info_key, VERSION() AS info_value
                        UNION ALL
                        SELECT 'Current Database', COALESCE(CURRENT_DATABASE(), '')
                        UNION ALL
                        SELECT 'Current User', CURRENT_USER()
                        """),
                infoQuery("Configuration", "SET")
        );
    }

    /**
     * Wraps the text in a CAST to DATE. For an input value v, the result is CAST('v' AS DATE),
     * with v placed between single quotes unchanged.
     */
    public String getDateExpression(String dateString, String javaPattern) {
        return "CAST('" + dateString + "' AS DATE)";
    }

    /**
     * Builds the timestamp literal the same way as getDateExpression, producing CAST('v' AS
     * TIMESTAMP) for an input value v.
     */
    public String getTsExpression(String dateString, String javaPattern, int fractionDigits) {
        return "CAST('" + dateString + "' AS TIMESTAMP)";
    }

    /**
     * Type names offered to the user when defining columns. getSqlType also accepts varbinary and
     * integer, which are not in this list.
     */
    @Override
    public String[] getTypeNames() {
        return new String[]{"string", "char", "varchar", "boolean", "tinyint", "smallint", "int", "bigint", "decimal",
                "float", "double", "binary", "date", "timestamp"};
    }

    /**
     * A LinkedHashMap keeps insertion order, so choices appear as CHECK, PRIMARY KEY, UNIQUE,
     * FOREIGN KEY. Each key equals its value, and each is a spelling that toConstraintTypeConstant
     * maps to a nonzero code.
     */
    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("CHECK", "CHECK");
        constraintMap.put("PRIMARY KEY", "PRIMARY KEY");
        constraintMap.put("UNIQUE", "UNIQUE");
        constraintMap.put("FOREIGN KEY", "FOREIGN KEY");
        return constraintMap;
    }

    /**
     * Hive index types are not enumerated, so the type list is empty and the two conversions below
     * map everything to 0 and "unknown".
     */
    public String[] getIndexTypes() {
        return new String[0];
    }

    public int toIndexTypeConstant(String indexType) {
        return 0;
    }

    public String fromIndexTypeConstant(int indexTypeConstant) {
        return "unknown";
    }

    /**
     * Codes 1 to 4 here are the inverse of fromConstraintTypeConstant, so a recognized name
     * survives a round trip in its long form. For example, "p" becomes 2 and then "PRIMARY KEY".
     * Null or blank input gives 0.
     */
    public int toConstraintTypeConstant(String constraintType) {
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }

        // Trimming, upper-casing with Locale.ROOT and collapsing whitespace runs let loosely typed
        // input match. For example, " primary   key " becomes "PRIMARY KEY" before the switch.
        String normalized = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");

        // Single-letter codes are accepted alongside full names; foreign keys accept both R and F.
        // Anything else falls to 0.
        return switch (normalized) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    /**
     * Any value outside 1 to 4, including 0 from an unrecognized name, maps to "unknown".
     */
    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        return switch (constraintTypeConstant) {
            case 1 -> "CHECK";
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            default -> "unknown";
        };
    }

    /**
     * The Java date pattern is returned unchanged, because the date and timestamp expressions
     * above rely on CAST rather than a format string.
     */
    public String convertDateFormater(String javaDateFormater, int fractionDigits) {
        return javaDateFormater;
    }

    /**
     * Normalizes the name before matching, so parameterized and mixed-case spellings resolve to
     * the same code. Unrecognized names map to Types.OTHER.
     */
    @Override
    public int getSqlType(String typeName) {
        // The regex removes everything from the first opening to the last closing parenthesis. For
        // example, "DECIMAL(10,2)" becomes "decimal" and then Types.DECIMAL, and "varchar(20)"
        // becomes "varchar" and then Types.VARCHAR.
        typeName = typeName.replaceAll("\\(.+\\)", "").toLowerCase(Locale.ROOT);
        return switch (typeName) {
            case "char" -> Types.CHAR;
            case "string", "varchar" -> Types.VARCHAR;
            case "boolean" -> Types.BOOLEAN;
            case "binary" -> Types.BINARY;
            case "varbinary" -> Types.VARBINARY;
            case "tinyint" -> Types.TINYINT;
            case "smallint" -> Types.SMALLINT;
            case "int", "integer" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "decimal" -> Types.DECIMAL;
            case "float" -> Types.FLOAT;
            case "double" -> Types.DOUBLE;
            case "date" -> Types.DATE;
            case "timestamp" -> Types.TIMESTAMP;
            default -> Types.OTHER;
        };
    }

    /**
     * Maps a JDBC code to a Hive type name, folding several codes onto one name, so the mapping is
     * not an exact inverse of getSqlType. For example, Types.CLOB gives "string", which getSqlType
     * turns into Types.VARCHAR, and any unlisted code also gives "string".
     */
    public String getNativeType(int sqlType) {
        return switch (sqlType) {
            case Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCLOB ->
                "string";
            case Types.CHAR, Types.NCHAR ->
                "char";
            case Types.VARCHAR, Types.NVARCHAR ->
                "varchar";
            case Types.BOOLEAN, Types.BIT ->
                "boolean";
            case Types.BINARY, Types.LONGVARBINARY, Types.BLOB ->
                "binary";
            case Types.VARBINARY ->
                "varbinary";
            case Types.TINYINT ->
                "tinyint";
            case Types.SMALLINT ->
                "smallint";
            case Types.INTEGER ->
                "int";
            case Types.BIGINT ->
                "bigint";
            case Types.DECIMAL, Types.NUMERIC ->
                "decimal";
            case Types.FLOAT, Types.REAL ->
                "float";
            case Types.DOUBLE ->
                "double";
            case Types.DATE ->
                "date";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE ->
                "timestamp";
            default ->
                "string";
        };
    }

    /**
     * Object kinds offered for export.
     */
    public List<ObjectType> exportableType() {
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.TRIGGER);
    }

    /**
     * Objects in the default schema are selected by bare name, and any other schema is prefixed.
     * With defaultSchema "db", an object db.t gives "select * from t", while other.t gives "select
     * * from other.t" after regularize. defaultSchema must already be set, since equals is called
     * on it.
     */
    public String getQuerySql(DbObject dbObject, String sessionSchema) {
        if (defaultSchema.equals(dbObject.getSchemaName())) {
            return "select * from " + regularize(dbObject.getObjectName(), true);
        }
        return "select * from " + regularize(dbObject.getSchemaName(), true) + "." + regularize(dbObject.getObjectName(), true);
    }

    /**
     * Editing reads the same full-table select as browsing, so both paths stay identical.
     */
    public String getEditSql(DbObject dbObject, String sessionSchema) {
        return getQuerySql(dbObject, sessionSchema);
    }

    /**
     * Takes the configured database SID as the default schema, stores it for getQuerySql and
     * returns it to the caller.
     */
    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        defaultSchema = dbCfg.getDbSid();
        return defaultSchema;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * Normalizes an identifier for generated SQL by stripping surrounding backticks first, so an
     * already quoted name is not wrapped twice.
     */
    @Override
    public String regularize(String identifierName, boolean checkCase) {
        // Null and empty names pass through unchanged, so callers may hand in optional schema
        // names without a prior check.
        if (identifierName == null || identifierName.isEmpty()) {
            return identifierName;
        }

        String unquotedName = removeQuotes(identifierName);

        // When StringUtils.hasComplicateCase reports true, the name is rewrapped in backticks and
        // any inner backtick is doubled. For example, a`b becomes `a``b`. Otherwise the bare name
        // is returned.
        if (StringUtils.hasComplicateCase(unquotedName, checkCase)) {
            return "`" + unquotedName.replace("`", "``") + "`";
        } else {
            return unquotedName;
        }
    }

    /**
     * Removes at most one backtick from each end, each test done independently. For example,
     * "`abc`" and "`abc" both give "abc", and a lone "`" gives an empty string because the
     * trailing test then finds nothing.
     */
    public String removeQuotes(String identifier) {
        if (identifier == null) {
            return null;
        }
        if (identifier.startsWith("`")) {
            identifier = identifier.substring(1);
        }
        if (identifier.endsWith("`")) {
            identifier = identifier.substring(0, identifier.length() - 1);
        }
        return identifier;
    }

    /**
     * The DbObject must actually be a DbTable.Index, since the cast throws otherwise. Index and
     * schema names are regularized, and the table name comes from the index as stored.
     */
    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        DbTable.Index index = (DbTable.Index) dbObject;
        return new SqlWrapper("drop index %s on %s.%s".formatted(objectName, schemaName, index.getTableName()));
    }

    /**
     * Null signals that no drop statement exists for this object kind; the function, procedure and
     * event variants below do the same, so callers must check for null.
     */
    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        return null;
    }

    /**
     * Uses "if exists" so dropping a table already gone does not fail. Both name parts go through
     * regularize.
     */
    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop table if exists %s.%s".formatted(schemaName, objectName));
    }

    /**
     * Mirrors getDropTableSql for views, with the same "if exists" guard and quoting.
     */
    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop view if exists %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        return null;
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        return null;
    }

    public SqlWrapper getDropEventSql(DbObject dbObject) {
        return null;
    }

    /**
     * Builds a positional insert for one row of the table that owns rowIdColumn. Each accepted
     * column appends its name, one placeholder and one parameter in the same pass, so parameter
     * order always matches placeholder order.
     */
    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("insert into ");
        StringBuilder valueBuilder = new StringBuilder(" values (");
        List<Object> params = new ArrayList<>();

        sqlBuilder.append(regularize(schemaName, true))
                .append('.')
                .append(regularize(tableName, true))
                .append(" (");

        // Columns are scanned in grid order, and that order carries through to the column list and
        // the parameter list.
        for (DbData.Column column : columns) {
            // Skips aliased columns and columns from other tables in a joined result, keeping only
            // those of the target table, with a case-insensitive table name match.
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());

                // Only changed, non-null values are inserted, so untouched or null columns are
                // left to the table's own defaults. ROWID values are never written back.
                if (cv != null && cv.getValue() != null && cv.isChanged() && cv.getType() != Types.ROWID) {
                    sqlBuilder.append(regularize(column.getName(), true))
                            .append(", ");
                    valueBuilder.append("?, ");

                    params.add(cv.getValue());
                }
            }
        }

        // Removes the trailing ", " left by the last accepted column and closes both lists. For
        // example, accepted columns a and b give "insert into s.t (a, b) values (?, ?)" with
        // params [va, vb].
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length())
                .append(")");
        valueBuilder.delete(valueBuilder.length() - 2, valueBuilder.length())
                .append(")");
        sqlBuilder.append(valueBuilder);

        return new SqlWrapper(sqlBuilder.toString(), params);
    }

    /**
     * Builds a positional update. SET parameters are added before WHERE parameters, matching the
     * order of the placeholders in the final text.
     */
    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("update ")
                .append(regularize(schemaName, true))
                .append('.')
                .append(regularize(tableName, true))
                .append(" set ");
        List<Object> params = new ArrayList<>();

        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());

                // Unlike the insert path, null values are not filtered out here, so a change to
                // null still produces "col = ?" with a null parameter.
                if (cv != null && cv.isChanged() && cv.getType() != Types.ROWID) {
                    sqlBuilder.append(regularize(column.getName(), true))
                            .append(" = ?, ");

                    params.add(cv.getValue());
                }
            }
        }

        // Drops the trailing ", " after the last SET item before the WHERE clause is appended.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
        sqlBuilder.append(" where ");

        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            // Key columns are the ones whose names appear in rowIdColumn's reference list, matched
            // by exact name.
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");

                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // Binds the original key value, so a row whose key column was edited is still
                // found. For example, id changed from 1 to 2 gives "update s.t set id = ? where id
                // = ?" with params [2, 1].
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        sqlBuilder.append(whereCondition);

        return new SqlWrapper(sqlBuilder.toString(), params);
    }

    /**
     * Builds a delete whose WHERE clause uses the same key-column matching and original values as
     * getUpdateSqlWrapper, so a row is removed by the key it had when loaded.
     */
    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        String sql = "delete from " + regularize(schemaName, true) + "." + regularize(tableName, true) + " where ";
        List<Object> params = new ArrayList<>();

        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");

                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // getOriginalValueOrCurrent is used so an edited but unsaved key still targets the
                // stored row.
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        sql += whereCondition.toString();

        return new SqlWrapper(sql, params);
    }

    /**
     * Only the schema is filled in now. The doubled %%s survives formatted as a literal %s, left
     * for a later format call to insert the table name. For example, schema "db" gives "create
     * table db.%s (".
     */
    public String getCreateTableSql(String schemaName) {
        return """
                 -- Example
                create table %s.%%s (
                    col_1 int,
                    col_2 string,
                    col_3 timestamp
                );
                """.formatted(schemaName);
    }

    /**
     * The schema is inserted twice, for the view name and its source table, and both %%s
     * placeholders remain as %s for later formatting.
     */
    public String getCreateViewSql(String schemaName) {
        return """
                -- Example
                create view %s.%%s as
                select col_1, col_2, col_3
                from %s.%%s
                where col_2 is not null;
                """.formatted(schemaName, schemaName);
    }

    /**
     * Returns an empty template for functions, procedures and triggers, matching the null drop
     * statements for those kinds.
     */
    public String getCreateFunctionSql(String schemaName) {
        return "";
    }

    public String getCreateProcedureSql(String schemaName) {
        return "";
    }

    public String getCreateTriggerSql(String schemaName) {
        return "";
    }

    /**
     * Produces an ALTER script that turns originalDbTable into dbTable. Columns, constraints and
     * indexes are paired by objectId, not by name, so a rename is seen as a change rather than a
     * drop plus an add. Statements end in ";\n" and are emitted in order: table rename, comment,
     * columns, constraints, indexes.
     */
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        StringBuilder sqlBuilder = new StringBuilder();

        // The rename comes first, so every later statement can address the table by its new name.
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(originalDbTable.getName()).append(" rename to ")
                    .append(dbTable.getName()).append(";\n");
        }
        // The table comment is set through tblproperties with single quotes doubled, so it's
        // becomes it''s. A null comment is written as an empty string.
        if (!Objects.equals(dbTable.getComment(), originalDbTable.getComment())) {
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" set tblproperties('comment' = '").append(Objects.toString(dbTable.getComment(), "").replace("'", "''")).append("');\n");
        }
        for (DbColumn dbColumn : dbTable.getColumns()) {
            // Incomplete columns are logged and skipped. Because they still sit in dbTable's
            // columns, the drop loop below still finds their objectId, so an original column with
            // that id is not dropped.
            if (dbColumn.getName() == null || dbColumn.getName().isBlank() || dbColumn.getTypeName() == null || dbColumn.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", dbColumn);
                continue;
            }
            DbColumn originalColumn = originalDbTable.getColumns().stream()
                    .filter(column -> Objects.equals(column.getObjectId(), dbColumn.getObjectId()))
                    .findFirst()
                    .orElse(null);

            // A column with no original counterpart is new and is added with "add columns",
            // including its comment when one is present.
            if (originalColumn == null) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" add columns (").append(dbColumn.getName()).append(" ");
                sqlBuilder.append(dbColumn.getTypeName());
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    sqlBuilder.append(" comment '").append(dbColumn.getComment().replace("'", "''")).append("'");
                }
                sqlBuilder.append(");\n");
            } else {
                // A renamed column first gets a change column from the old name to the new one,
                // carrying the new type and comment.
                if (!Objects.equals(dbColumn.getName(), originalColumn.getName())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" change column ").append(originalColumn.getName()).append(" ").append(dbColumn.getName())
                            .append(" ").append(dbColumn.getTypeName());
                    if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                        sqlBuilder.append(" comment '").append(dbColumn.getComment().replace("'", "''")).append("'");
                    }
                    sqlBuilder.append(";\n");
                }
                // When type and comment are both unchanged, nothing more is needed. Otherwise a
                // second change column, from the new name to itself, applies the new type or
                // comment after any rename above.
                if (Objects.equals(dbColumn.getTypeName(), originalColumn.getTypeName())
                        && Objects.equals(dbColumn.getComment(), originalColumn.getComment())) {
                    continue;
                }
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" change column ").append(dbColumn.getName()).append(" ").append(dbColumn.getName())
                        .append(" ").append(dbColumn.getTypeName());
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    sqlBuilder.append(" comment '").append(dbColumn.getComment().replace("'", "''")).append("'");
                }
                sqlBuilder.append(";\n");
            }
        }
        // Original columns whose objectId no longer appears in dbTable are dropped by name.
        for (DbColumn originalColumn : originalDbTable.getColumns()) {
            if (dbTable.getColumns().stream().noneMatch(column -> Objects.equals(column.getObjectId(), originalColumn.getObjectId()))) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" drop ").append(originalColumn.getName()).append(";\n");
            }
        }
        // Constraints lacking a schema, a name or a condition are skipped with a warning, so they
        // produce neither an add nor, since their id is still present, a drop.
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            if (constraint.getSchemaName() == null || constraint.getSchemaName().isBlank()
                    || constraint.getName() == null || constraint.getName().isBlank()
                    || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }
            DbTable.Constraint originalConstraint = originalDbTable.getConstraints().stream()
                    .filter(con -> Objects.equals(con.getObjectId(), constraint.getObjectId()))
                    .findFirst()
                    .orElse(null);

            if (originalConstraint == null) {
                sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
            } else {
                // A change to name, type or condition is applied as drop then add.
                // getConstraintDropStatement yields text only for primary keys, so for other types
                // only the add appears.
                if (!Objects.equals(constraint.getName(), originalConstraint.getName())
                        || !Objects.equals(constraint.getType(), originalConstraint.getType())
                        || !Objects.equals(constraint.getCondition(), originalConstraint.getCondition())) {

                    sqlBuilder.append(getConstraintDropStatement(originalConstraint, dbTable.getSchemaName(), dbTable.getName()));
                    sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
                }
            }
        }
        for (DbTable.Constraint originalConstraint : originalDbTable.getConstraints()) {
            if (dbTable.getConstraints().stream().noneMatch(con -> Objects.equals(con.getObjectId(), originalConstraint.getObjectId()))) {
                sqlBuilder.append(getConstraintDropStatement(originalConstraint, dbTable.getSchemaName(), dbTable.getName()));
            }
        }
        // Indexes follow the same pairing by objectId: incomplete ones are skipped, new ones are
        // created, changed ones are recreated and missing ones are dropped.
        for (DbTable.Index index : dbTable.getIndices()) {
            if (index.getSchemaName() == null || index.getSchemaName().isBlank()
                    || index.getIndexName() == null || index.getIndexName().isBlank()
                    || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }

            DbTable.Index originalIndex = originalDbTable.getIndices().stream()
                    .filter(ind -> Objects.equals(ind.getObjectId(), index.getObjectId()))
                    .findFirst()
                    .orElse(null);
            String type = index.getType();

            if (originalIndex == null) {
                sqlBuilder.append("create");
                if (index.isUnique()) {
                    sqlBuilder.append(" unique");
                }
                // A "BTREE" type is left out of the statement. Any other type is inserted verbatim
                // between create (or create unique) and index.
                if (!"BTREE".equals(type)) {
                    sqlBuilder.append(" ").append(type);
                }
                sqlBuilder.append(" index ").append(index.getIndexName()).append(" on ")
                        .append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" (")
                        .append(String.join(", ", index.getColumnNames())).append(");\n");
            } else {
                // Any difference in name, column list, type or uniqueness recreates the index,
                // dropping it under its original name before creating it again.
                if (!Objects.equals(index.getIndexName(), originalIndex.getIndexName())
                        || !Objects.equals(index.getColumnNames(), originalIndex.getColumnNames())
                        || !Objects.equals(index.getType(), originalIndex.getType())
                        || index.isUnique() != originalIndex.isUnique()) {

                    sqlBuilder.append("drop index ").append(originalIndex.getIndexName()).append(" on ")
                            .append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(";\n");

                    sqlBuilder.append("create");
                    if (index.isUnique()) {
                        sqlBuilder.append(" unique");
                    }
                    if (!"BTREE".equals(type)) {
                        sqlBuilder.append(" ").append(type);
                    }
                    sqlBuilder.append(" index ").append(index.getIndexName()).append(" on ")
                            .append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" (")
                            .append(String.join(", ", index.getColumnNames())).append(");\n");
                }
            }
        }
        // Original indexes with no matching objectId in dbTable are dropped under their original
        // names.
        for (DbTable.Index originalIndex : originalDbTable.getIndices()) {
            if (dbTable.getIndices().stream().noneMatch(ind -> Objects.equals(ind.getObjectId(), originalIndex.getObjectId()))) {
                sqlBuilder.append("drop index ").append(originalIndex.getIndexName()).append(" on ")
                        .append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(";\n");
            }
        }

        return sqlBuilder.toString();
    }

    /**
     * Starts with "alter table ... add constraint name" and appends a clause by type. The
     * condition text is inserted verbatim, serving as the column list for keys and as the
     * expression for CHECK.
     */
    private String getConstraintAddStatement(DbTable dbTable, DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" add constraint ").append(constraint.getName()).append(" ");

        switch (constraint.getType()) {
            case "PRIMARY KEY" -> {
                sqlBuilder.append("primary key (").append(constraint.getCondition()).append(");\n");
            }
            case "CHECK" -> {
                sqlBuilder.append("check (").append(constraint.getCondition()).append(");\n");
            }
            case "UNIQUE" -> {
                sqlBuilder.append("unique (").append(constraint.getCondition()).append(");\n");
            }
            // A foreign key clause is written only when the referenced schema, table and columns
            // are all non-blank; otherwise a warning is logged instead of the clause.
            case "FOREIGN KEY" -> {
                if (constraint.getRefSchema() == null || constraint.getRefSchema().isBlank()
                        || constraint.getRefTable() == null || constraint.getRefTable().isBlank()
                        || constraint.getRefColumns() == null || constraint.getRefColumns().isBlank()) {
                    log.warn("Foreign key {} is missing reference info, skipping", constraint.getName());
                    break;
                }

                sqlBuilder.append("foreign key (").append(constraint.getCondition()).append(")")
                        .append(" references ").append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                        .append(" (").append(constraint.getRefColumns()).append(");\n");
            }
            default -> {
                log.info("Unsupported constraint type: {}", constraint.getType());
            }
        }

        return sqlBuilder.toString();
    }

    /**
     * Returns text only for primary keys and an empty string in every other case, including null,
     * so callers can append the result unconditionally.
     */
    private String getConstraintDropStatement(DbTable.Constraint constraint, String schemaName, String tableName) {
        if (constraint == null || constraint.getType() == null) {
            return "";
        }
        return switch (constraint.getType()) {
            case "PRIMARY KEY" -> "alter table " + schemaName + "." + tableName + " drop primary key;\n";
            case "UNIQUE", "FOREIGN KEY", "CHECK" -> {
                log.warn("Hive does not support dropping {} constraints", constraint.getType());
                yield "";
            }
            default -> {
                log.info("Unsupported constraint type: {}", constraint.getType());
                yield "";
            }
        };
    }

    /**
     * Renders CREATE TABLE text from the model. Columns, constraints and optional indexes are each
     * written as ",\n"-terminated elements, the last separator is trimmed, and comment,
     * partitioning and clustering clauses follow according to option.
     */
    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        String schemaName = dbTable.getSchemaName();
        String tableName = dbTable.getName();
        String printSchemaName = regularize(schemaName, true);
        String printTableName = regularize(tableName, true);
        // isWithSchema decides whether the table name is qualified. Both parts have already passed
        // through regularize.
        String qualifiedName = option.isWithSchema() ? (printSchemaName + "." + printTableName) : printTableName;

        StringBuilder ddl = new StringBuilder("create table " + qualifiedName + " (\n");

        List<DbColumn> allColumns = dbTable.getColumns();
        // Hidden columns are left out of the DDL entirely.
        for (DbColumn column : allColumns) {
            if (column.isHidden()) {
                continue;
            }
            String columnName = column.getName();
            String columnType = column.getTypeName();

            // A name is wrapped in backticks when hasComplicateCase reports true or when its
            // upper-cased form is in RES_SEMI. For example, column "date" becomes `date`.
            if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName.toUpperCase(Locale.ROOT))) {
                columnName = "`" + columnName + "`";
            }
            ddl.append("    ").append(columnName).append(" ").append(columnType);

            if (column.getValue() != null && !column.getValue().isBlank()) {
                ddl.append(" default ").append(column.getDefaultValue());
            }

            // Columns marked non-nullable get "not null", and comments have single quotes doubled
            // as in the ALTER builder.
            if (!column.isNullable()) {
                ddl.append(" not null");
            }
            if (column.getComment() != null && !column.getComment().isBlank()) {
                ddl.append(" comment '").append(column.getComment().replace("'", "''")).append("'");
            }
            ddl.append(",\n");
        }

        // decimalFormat stays null unless renaming is requested, and only then are generated names
        // used. seqNo is a counter whose first incrementAndGet returns 1.
        DecimalFormat decimalFormat = null;
        AtomicInteger seqNo = new AtomicInteger(0);

        if (option.isRenameConstraint()) {
            // ${TABLE_NAME} is filled in and each '#' becomes '0', a DecimalFormat digit. For
            // example, "PK_${TABLE_NAME}_##" with table "orders" becomes "PK_orders_00", which
            // formats 1 as "PK_orders_01".
            String pattern = option.getConstraintNamePattern()
                    .replace("${TABLE_NAME}", tableName)
                    .replace("#", "0");
            // Names are capped at 30 characters by shortening the table name by the excess. For
            // example, a 25-character table name in "PK_${TABLE_NAME}_##" gives 31 characters, so
            // one character is cut, giving 30.
            if (pattern.length() > 30) {
                pattern = option.getConstraintNamePattern()
                        .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                        .replace("#", "0");
            }
            decimalFormat = new DecimalFormat(pattern);
        }

        List<DbTable.Constraint> constraints = dbTable.getConstraints();
        List<DbTable.Index> indexes = dbTable.getIndices();
        for (DbTable.Constraint constraint : constraints) {
            String constraintName = constraint.getName();

            // With renaming on, each constraint in list order takes the next number, replacing its
            // stored name.
            if (decimalFormat != null) {
                constraintName = decimalFormat.format(seqNo.incrementAndGet());
            }

            switch (constraint.getType()) {
                // The primary key is written without a name. When an index named "PRIMARY" exists,
                // its type is appended after "using".
                case "PRIMARY KEY" -> {
                    ddl.append("    primary key (").append(String.join(", ", constraint.getColumnNames())).append(")");
                    indexes.stream()
                            .filter(idx -> idx.getIndexName().equals("PRIMARY"))
                            .findFirst()
                            .ifPresent(idx -> ddl.append(" using ").append(idx.getType()));
                    ddl.append(",\n");
                }
                // The referenced schema and table are regularized, while the referenced column
                // list is copied as stored.
                case "FOREIGN KEY" -> {
                    ddl.append("    constraint ").append(constraintName).append(" foreign key (")
                            .append(String.join(", ", constraint.getColumnNames())).append(") references ")
                            .append(regularize(constraint.getRefSchema(), true)).append(".")
                            .append(regularize(constraint.getRefTable(), true)).append(" (")
                            .append(constraint.getRefColumns()).append("),\n");
                }
                // A unique constraint picks up "using <type>" from the index whose name equals the
                // constraint's index name, if one exists.
                case "UNIQUE" -> {
                    ddl.append("    constraint ").append(constraintName).append(" unique (")
                            .append(String.join(", ", constraint.getColumnNames())).append(")");
                    indexes.stream()
                            .filter(idx -> idx.getIndexName().equals(constraint.getIndexName()))
                            .findFirst()
                            .ifPresent(idx -> ddl.append(" using ").append(idx.getType()));
                    ddl.append(",\n");
                }
                case "CHECK" -> {
                    ddl.append("    constraint ").append(constraintName).append(" check (")
                            .append(constraint.getCondition()).append("),\n");
                }
            }
        }

        // Indexes are written only when requested. The format and counter are reset so index
        // numbering starts again at 1, independent of constraint numbering.
        if (option.isWithIndex()) {
            decimalFormat = null;
            seqNo = new AtomicInteger(0);

            if (option.isRenameIndex()) {
                String pattern = option.getIndexNamePattern()
                        .replace("${TABLE_NAME}", tableName)
                        .replace("#", "0");
                if (pattern.length() > 30) {
                    pattern = option.getIndexNamePattern()
                            .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (pattern.length() - 30)))
                            .replace("#", "0");
                }
                decimalFormat = new DecimalFormat(pattern);
            }

            for (DbTable.Index index : indexes) {
                // An index is flagged as constraint-backed when a constraint names it by schema
                // and index name. The flag is set on the model object itself, so it persists after
                // this call.
                if (constraints.stream().anyMatch(con -> index.getSchemaName().equals(con.getIndexSchema())
                        && index.getIndexName().equals(con.getIndexName()))) {
                    index.setConstraint(true);
                }

                // Only plain secondary indexes are written as "key" entries; primary,
                // constraint-backed and unique indexes are already covered by the constraint
                // clauses.
                if (!index.isPrimaryIndex() && !index.isConstraint() && !index.isUnique()) {
                    String indexName = index.getIndexName();

                    if (decimalFormat != null) {
                        indexName = decimalFormat.format(seqNo.incrementAndGet());
                    }

                    ddl.append("    ");
                    ddl.append("key ").append(indexName).append(" (")
                            .append(String.join(", ", index.getColumnNames())).append(")");
                    ddl.append(",\n");
                }
            }
        }

        // Removes the final ",\n" so the last element has no trailing comma before the closing
        // parenthesis.
        ddl.setLength(ddl.length() - 2);

        ddl.append("\n)");

        // The table comment is included only when the option asks for it and the comment is
        // non-blank.
        if (option.isWithComment()) {
            String comment = dbTable.getComment();
            if (comment != null && !comment.isBlank()) {
                ddl.append(" comment '").append(comment.replace("'", "''")).append("'");
            }
        }

        // Partition columns are written unless ignorePartition is set.
        List<String> partitionColumns = dbTable.getPartitionColumns();
        List<String> partitionColumnTypes = dbTable.getPartitionColumnTypes();
        if (partitionColumns != null && !partitionColumns.isEmpty() && !option.isIgnorePartition()) {
            ddl.append("\npartitioned by (");

            // Types are paired with partition columns by position only when both lists have the
            // same size; otherwise names are written alone. For example, [dt, region] with
            // [string, string] gives "partitioned by (dt string, region string)".
            boolean hasTypes = partitionColumnTypes != null && partitionColumnTypes.size() == partitionColumns.size();
            for (int i = 0; i < partitionColumns.size(); i++) {
                if (i > 0) {
                    ddl.append(", ");
                }
                ddl.append(partitionColumns.get(i));

                if (hasTypes) {
                    ddl.append(" ").append(partitionColumnTypes.get(i));
                }
            }
            ddl.append(")");
        }

        // "sorted by" and "into N buckets" are emitted only inside a clustered clause. With no
        // cluster columns, sort columns and bucket count are ignored.
        List<String> clusterColumns = dbTable.getClusterColumns();
        if (clusterColumns != null && !clusterColumns.isEmpty()) {
            ddl.append("\nclustered by (").append(String.join(", ", clusterColumns)).append(")");

            List<String> sortColumns = dbTable.getSortColumns();
            List<String> sortOrders = dbTable.getSortOrders();
            if (sortColumns != null && !sortColumns.isEmpty()) {
                ddl.append("\nsorted by (");
                for (int i = 0; i < sortColumns.size(); i++) {
                    if (i > 0) {
                        ddl.append(", ");
                    }
                    ddl.append(sortColumns.get(i));

                    // Sort orders pair with sort columns by position, and a column beyond the end
                    // of the order list is written without a direction.
                    if (sortOrders != null && i < sortOrders.size()) {
                        ddl.append(" ").append(sortOrders.get(i));
                    }
                }
                ddl.append(")");
            }

            // The bucket clause is written only for a positive count, so null or 0 leaves it out.
            Integer bucketCount = dbTable.getBucketCount();
            if (bucketCount != null && bucketCount > 0) {
                ddl.append("\ninto ").append(bucketCount).append(" buckets");
            }
        }

        ddl.append(";\n");

        return ddl.toString();
    }

    /**
     * Null means no statement exists to suspend or restore foreign key checks, for both toggles.
     */
    public SqlWrapper getDisableForeignKeySQL() {
        return null;
    }

    public SqlWrapper getEnableForeignKeySQL() {
        return null;
    }

    /**
     * Null or whitespace-only text gives an empty list without calling the parser.
     */
    public List<Block> parseBlocks(String sqlText) {
        if (sqlText == null || sqlText.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // Any parser exception is logged and turned into an empty list, so a failed parse and an
        // empty script look the same to callers.
        try {
            return HiveAstParserUtil.parseScript(sqlText);
        } catch (Exception e) {
            log.error("Failed to parse SQL script into blocks.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Lock monitoring is reported as unsupported, and getLockSnapshotSql returns null to match.
     */
    public boolean supportLockMonitoring() {
        return false;
    }

    public SqlWrapper getLockSnapshotSql() {
        return null;
    }
}
