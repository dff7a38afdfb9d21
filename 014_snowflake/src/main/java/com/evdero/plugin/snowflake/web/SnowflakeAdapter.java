/*
 * Turns the generic metadata, DDL and row-edit requests of AbstractAdapter into Snowflake SQL text
 * and type mappings. Every generated identifier goes through regularize, which either upper-cases
 * a name or wraps it in double quotes. The defaultSchema field is set by initDefaultSchema or
 * changeDefaultSchema and read back by getDefaultSchema and getQualifiedObjectName, so DROP and
 * foreign-key names omit a schema that matches it. Row edits collect placeholders and their
 * parameters in one pass so both lists stay in the same order, while table diffs are emitted as a
 * chain of ALTER TABLE statements each ending in ";\n".
 */
package com.evdero.plugin.snowflake.web;

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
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

public class SnowflakeAdapter extends AbstractAdapter {

    /**
     * Schema the session works in, stored without quotes by changeDefaultSchema; null until one of
     * the setters runs, in which case getDefaultSchema reports PUBLIC.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        // CONSTRAINT is a root type here but is left out of exportableType.
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE,
                ObjectType.SEQUENCE, ObjectType.CONSTRAINT};
    }

    @Override
    public void changeDefaultSchema(String schemaName) {
        defaultSchema = removeQuotes(schemaName);
    }

    @Override
    public String getChangeSchemaSQL(String schemaName) {
        // The schema name goes through regularize, so a plain name is upper-cased and a mixed-case
        // one is quoted before USE SCHEMA.
        return "USE SCHEMA " + regularize(schemaName, true);
    }

    public List<DbInfoQuery> getInfoQueries() {
        // Three groups of key/value rows. COALESCE turns a null context value, such as no current
        // warehouse, into an empty string so every row still has a value.
        return List.of(
                infoQuery("Session", """
                        SELECT 'Current Account' AS info_key, COALESCE(CURRENT_ACCOUNT(), '') AS info_value
                        UNION ALL
                        SELECT 'Current User', COALESCE(CURRENT_USER(), '')
                        UNION ALL
                        SELECT 'Current Role', COALESCE(CURRENT_ROLE(), '')
                        """),
                infoQuery("Context", """
                        SELECT 'Current Database' AS info_key, COALESCE(CURRENT_DATABASE(), '') AS info_value
                        UNION ALL
                        SELECT 'Current Schema', COALESCE(CURRENT_SCHEMA(), '')
                        UNION ALL
                        SELECT 'Current Warehouse', COALESCE(CURRENT_WAREHOUSE(), '')
                        """),
                infoQuery("Version", """
                        SELECT 'Snowflake Version' AS info_key, COALESCE(CURRENT_VERSION(), '') AS info_value
                        UNION ALL
                        SELECT 'Current Region', COALESCE(CURRENT_REGION(), '')
                        """)
        );
    }

    public String getDateExpression(String dateStr, String dateFormater) {
        // Precision 0 means convertDateFormater never appends a fraction; "yyyy-MM-dd" becomes
        // TO_DATE('...', 'YYYY-MM-DD').
        return "TO_DATE('" + escapeSqlLiteral(dateStr) + "', '" + convertDateFormater(dateFormater, 0) + "')";
    }

    public String getTsExpression(String tsStr, String tsFormater, int precision) {
        // Produces a timestamp without time zone; with precision above 0 and no S in the pattern,
        // ".FF" is added to the format.
        return "TO_TIMESTAMP_NTZ('" + escapeSqlLiteral(tsStr) + "', '"
                + convertDateFormater(tsFormater, precision) + "')";
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{"NUMBER", "DECIMAL", "INT", "BIGINT", "FLOAT", "DOUBLE", "VARCHAR", "CHAR",
                "BOOLEAN", "DATE", "TIME", "TIMESTAMP_NTZ", "TIMESTAMP_LTZ", "TIMESTAMP_TZ", "BINARY",
                "VARIANT", "OBJECT", "ARRAY"};
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // Insertion order is kept, so callers see the four kinds in this order; keys and values
        // are the same text.
        var integrityMap = new LinkedHashMap<String, String>();
        integrityMap.put("PRIMARY KEY", "PRIMARY KEY");
        integrityMap.put("FOREIGN KEY", "FOREIGN KEY");
        integrityMap.put("UNIQUE", "UNIQUE");
        integrityMap.put("CHECK", "CHECK");
        return integrityMap;
    }

    public String[] getIndexTypes() {
        // No index kinds are offered, and the two conversions below map every input to 0 and every
        // constant to "NONE".
        return new String[0];
    }

    public int toIndexTypeConstant(String indexType) {
        return 0;
    }

    public String fromIndexTypeConstant(int indexTypeInt) {
        return "NONE";
    }

    @Override
    public int toConstraintTypeConstant(String constraintType) {
        // Null or blank input falls to 0, the same code as an unrecognised type.
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }

        // Case and repeated whitespace are normalised first, so "primary   key" matches; single
        // letters P, C, U, F and R are also accepted, R counting as a foreign key.
        String normalizedType = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalizedType) {
            case "P", "PRIMARY KEY" -> 2;
            case "C", "CHECK" -> 1;
            case "U", "UNIQUE" -> 3;
            case "F", "R", "FOREIGN KEY" -> 4;
            default -> 0;
        };
    }

    public String fromConstraintTypeConstant(int type) {
        // Inverse of toConstraintTypeConstant for codes 1 to 4, always giving the long form; 0 or
        // any other code gives "UNKNOWN".
        return switch (type) {
            case 2 -> "PRIMARY KEY";
            case 1 -> "CHECK";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            default -> "UNKNOWN";
        };
    }

    /**
     * Converts a Java-style date pattern into a Snowflake format string by ordered text
     * replacement; dateFormater must not be null. Example with precision 3: "yyyy-MM-dd HH:mm:ss"
     * becomes "YYYY-MM-DD HH24:MI:SS" and then gains ".FF".
     */
    public String convertDateFormater(String dateFormater, int tsPrecision) {
        String s = dateFormater;

        s = s.replace("yyyy", "YYYY");
        // MM is parked as a placeholder and restored near the end, so it passes through the other
        // replacements unchanged.
        s = s.replace("MM", "~0~");
        s = s.replace("dd", "DD");

        s = s.replace("HH", "HH24");
        s = s.replace("mm", "MI");
        // Seconds are parked as ~1~ so the S+ rule below, meant for fraction digits, does not turn
        // "ss" into FF once it is upper-cased.
        s = s.replace("ss", "~1~");

        // Any run of S, such as "SSS", collapses to a single FF.
        s = s.replaceAll("S+", "FF");

        s = s.replace("~0~", "MM");
        s = s.replace("~1~", "SS");

        // A fraction is only appended when the caller asks for precision and the pattern did not
        // already supply one.
        if (tsPrecision > 0 && !s.contains("FF")) {
            s = s + ".FF";
        }

        return s;
    }

    @Override
    @SuppressWarnings("AlibabaSwitchStatement")
    public int getSqlType(String typeName) {
        // Everything between the first "(" and the last ")" is removed before matching, so
        // "NUMBER(38,0)" is looked up as NUMBER and "TIMESTAMP_NTZ(9)" as TIMESTAMP_NTZ; typeName
        // must not be null.
        typeName = typeName.replaceAll("\\(.+\\)", "").toUpperCase(Locale.ROOT).trim();

        return switch (typeName) {
            case "CHAR", "CHARACTER" -> Types.CHAR;
            case "VARCHAR", "STRING", "TEXT" -> Types.VARCHAR;

            case "NUMBER", "NUMERIC", "DECIMAL" -> Types.DECIMAL;
            case "INT", "INTEGER" -> Types.INTEGER;
            case "SMALLINT" -> Types.SMALLINT;
            case "BIGINT" -> Types.BIGINT;
            // All floating kinds, including FLOAT4, map to DOUBLE.
            case "FLOAT", "FLOAT4", "FLOAT8", "DOUBLE", "DOUBLE PRECISION", "REAL" -> Types.DOUBLE;

            case "BOOLEAN" -> Types.BOOLEAN;

            case "DATE" -> Types.DATE;
            case "TIME" -> Types.TIME;
            // All three Snowflake timestamp variants and DATETIME share Types.TIMESTAMP.
            case "TIMESTAMP", "TIMESTAMP_NTZ", "TIMESTAMP_LTZ", "TIMESTAMP_TZ", "DATETIME" ->
                    Types.TIMESTAMP;

            case "BINARY", "VARBINARY" -> Types.BINARY;

            case "ARRAY" -> Types.ARRAY;
            // Semi-structured VARIANT and OBJECT are listed apart, though they give the same code
            // as the default branch.
            case "VARIANT", "OBJECT" -> Types.OTHER;

            default -> Types.OTHER;
        };
    }

    @SuppressWarnings("AlibabaSwitchStatement")
    public String getNativeType(int type) {
        // Maps a java.sql.Types code to the Snowflake type name used when creating columns; any
        // code not listed, including OTHER, becomes VARCHAR.
        return switch (type) {
            case Types.TINYINT -> "SMALLINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.INTEGER -> "INTEGER";
            case Types.BIGINT -> "BIGINT";
            case Types.DECIMAL, Types.NUMERIC -> "NUMBER";

            case Types.BOOLEAN, Types.BIT -> "BOOLEAN";

            case Types.FLOAT, Types.REAL, Types.DOUBLE -> "FLOAT";

            case Types.DATE -> "DATE";
            case Types.TIME -> "TIME";
            // Both timestamp codes map to TIMESTAMP_NTZ.
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP_NTZ";

            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "BINARY";
            case Types.NCHAR, Types.CHAR -> "CHAR";
            case Types.NVARCHAR, Types.VARCHAR -> "VARCHAR";

            case Types.LONGVARCHAR, Types.LONGNVARCHAR -> "VARCHAR";

            case Types.ARRAY -> "ARRAY";

            case Types.CLOB, Types.NCLOB -> "VARCHAR";

            default -> "VARCHAR";
        };
    }

    public List<ObjectType> exportableType() {
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE,
                ObjectType.SEQUENCE);
    }

    public String getQuerySql(DbObject dbObject, String sessionSchema) {
        // sessionSchema is not used; the schema is prefixed whenever the object carries one,
        // unlike getQualifiedObjectName.
        return "SELECT * FROM " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName());
    }

    public String getEditSql(DbObject dbObject, String sessionSchema) {
        // Editing uses the same unfiltered SELECT as viewing.
        return getQuerySql(dbObject, sessionSchema);
    }

    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        // Search order: the schema last used, then the "schema" entry of the "Session" option
        // group, then the first schema listed, then PUBLIC. Matches are case-insensitive and
        // return the spelling in schemaList.
        String defaultSchema = findMatchingSchema(schemaList, dbCfg.getLastSchema());
        if (defaultSchema == null) {
            // A missing "Session" group falls back to an empty map, and a missing "schema" entry
            // becomes null, which findMatchingSchema rejects.
            defaultSchema = findMatchingSchema(schemaList,
                    Objects.toString(dbCfg.getDbOpt().getOrDefault("Session", Map.of()).get("schema"), null));
        }

        if (defaultSchema == null && !schemaList.isEmpty()) {
            defaultSchema = schemaList.getFirst().getSchemaName();
        }

        defaultSchema = defaultSchema == null ? "PUBLIC" : defaultSchema;
        // The local variable shadows the field; only this assignment stores the result.
        this.defaultSchema = defaultSchema;
        return this.defaultSchema;
    }

    public String getDefaultSchema() {
        return defaultSchema != null ? defaultSchema : "PUBLIC";
    }

    @Override
    public String regularize(String name, boolean lowercaseAllow) {
        if (name == null || name.isBlank()) {
            return name;
        }
        if (name.startsWith("\"") && name.endsWith("\"")) {
            return name;
        }
        if (StringUtils.hasComplicateCase(name, lowercaseAllow)) {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }
        return name.toUpperCase(Locale.ROOT);
    }

    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        // Both drop requests fail with UnsupportedOperationException rather than returning SQL.
        throw new UnsupportedOperationException("Snowflake does not support user-defined indexes.");
    }

    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        throw new UnsupportedOperationException("Snowflake does not support triggers.");
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        // The schema is left out when it matches the default schema.
        return new SqlWrapper("DROP TABLE IF EXISTS " + getQualifiedObjectName(dbObject.getSchemaName(),
                dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        return new SqlWrapper("DROP VIEW IF EXISTS " + getQualifiedObjectName(dbObject.getSchemaName(),
                dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        return new SqlWrapper("DROP SEQUENCE IF EXISTS " + getQualifiedObjectName(dbObject.getSchemaName(),
                dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        // Snowflake identifies a routine by name plus argument types, so the signature follows the
        // name; a routine with no arguments gets "()".
        return new SqlWrapper("DROP FUNCTION IF EXISTS " + getQualifiedObjectName(dbObject.getSchemaName(),
                dbObject.getObjectName(), null) + argumentTypes(dbObject));
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        return new SqlWrapper("DROP PROCEDURE IF EXISTS " + getQualifiedObjectName(dbObject.getSchemaName(),
                dbObject.getObjectName(), null) + argumentTypes(dbObject));
    }

    /**
     * Builds a parameterised INSERT from the changed values; names and params are appended in the
     * same loop so the N-th ? binds the N-th value.
     */
    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, Column rowIdCol, ArrayList<Column> allCols,
                                          Map<String, ColumnValue> columnValueMap) {
        String tbExp = qualifyTable(schemaName, tableName);
        List<String> colNames = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Column col : allCols) {
            // Aliased columns and columns belonging to a different table than the row-id column
            // are not written.
            if (shouldSkipDataColumn(col, rowIdCol)) {
                continue;
            }

            ColumnValue colValue = columnValueMap.get(col.getColumnKey());
            // Untouched values and values typed as ROWID are left to the database.
            if (colValue == null || !colValue.isChanged() || colValue.getType() == Types.ROWID) {
                continue;
            }
            colNames.add(regularize(col.getName(), true));
            params.add(colValue.getValue());
        }

        if (colNames.isEmpty()) {
            // With nothing changed, DEFAULT VALUES is produced instead of an empty column list.
            return new SqlWrapper("INSERT INTO " + tbExp + " DEFAULT VALUES");
        }

        // Two changed columns A and B give "INSERT INTO S.T (A, B) VALUES (?, ?)".
        String sql = "INSERT INTO " + tbExp
                + " (" + String.join(", ", colNames) + ") VALUES "
                + "(" + String.join(", ", Collections.nCopies(colNames.size(), "?")) + ")";
        return new SqlWrapper(sql, params);
    }

    /**
     * Same column selection as the insert; SET values come first in params, then the key values
     * for WHERE, matching the placeholder order in the SQL.
     */
    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, Column rowIdCol, ArrayList<Column> allCols,
                                          Map<String, ColumnValue> columnValueMap) {
        String tbExp = qualifyTable(schemaName, tableName);
        List<String> setClauses = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        for (Column col : allCols) {
            if (shouldSkipDataColumn(col, rowIdCol)) {
                continue;
            }
            ColumnValue colValue = columnValueMap.get(col.getColumnKey());
            if (colValue == null || !colValue.isChanged() || colValue.getType() == Types.ROWID) {
                continue;
            }
            setClauses.add(regularize(col.getName(), true) + " = ?");
            params.add(colValue.getValue());
        }

        if (setClauses.isEmpty()) {
            // An empty SQL string is returned when no column changed.
            return new SqlWrapper("");
        }

        StringJoiner where = new StringJoiner(" AND ");
        // The row is located by the row-id column or its referenced key columns, each compared
        // with "= ?" and joined with AND.
        for (String idColName : getFilterColumns(rowIdCol)) {
            where.add(regularize(idColName, true) + " = ?");
            ColumnValue idColValue = findColumnValue(allCols, columnValueMap, idColName);
            // The original value is bound when there is one, so a row whose key was just edited is
            // still found under its old key.
            params.add(idColValue == null ? null : idColValue.getOriginalValueOrCurrent());
        }

        return new SqlWrapper("UPDATE " + tbExp + " SET " + String.join(", ", setClauses)
                + " WHERE " + where, params);
    }

    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, Column rowIdCol, ArrayList<Column> allCols,
                                          Map<String, ColumnValue> columnValueMap) {
        // Uses the same WHERE construction as the update, with only the key values as parameters.
        String tbExp = qualifyTable(schemaName, tableName);
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ");
        for (String idColName : getFilterColumns(rowIdCol)) {
            where.add(regularize(idColName, true) + " = ?");
            ColumnValue idColValue = findColumnValue(allCols, columnValueMap, idColName);
            params.add(idColValue == null ? null : idColValue.getOriginalValueOrCurrent());
        }

        return new SqlWrapper("DELETE FROM " + tbExp + " WHERE " + where, params);
    }

    /**
     * Compares the edited table with the original and returns the ALTER statements that turn one
     * into the other. Columns and constraints are matched by objectId, not by name, so a renamed
     * column is renamed rather than dropped and re-added.
     */
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        String tbExp = qualifyTable(dbTable.getSchemaName(), dbTable.getName());
        String originalTbExp = qualifyTable(originalDbTable.getSchemaName(), originalDbTable.getName());

        StringBuilder sqlBuilder = new StringBuilder();
        // The rename runs first and addresses the table by its old name; every later statement
        // uses the new name in tbExp.
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            sqlBuilder.append("ALTER TABLE ").append(originalTbExp)
                    .append(" RENAME TO ").append(regularize(dbTable.getName(), true)).append(";\n");
        }

        if (!Objects.equals(dbTable.getComment(), originalDbTable.getComment())) {
            sqlBuilder.append("ALTER TABLE ").append(tbExp)
                    .append(" SET COMMENT = '").append(escapeSqlLiteral(dbTable.getComment())).append("';\n");
        }

        for (var column : dbTable.getColumns()) {
            if (StringUtils.isBlank(column.getName()) || StringUtils.isBlank(column.getTypeName())) {
                continue;
            }
            var originalColumn = originalDbTable.getColumns().stream()
                    .filter(col -> Objects.equals(col.getObjectId(), column.getObjectId()))
                    .findFirst().orElse(null);
            // A column whose objectId is absent from the original is added, with its comment set
            // by a separate MODIFY COLUMN statement.
            if (originalColumn == null) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" ADD COLUMN ").append(regularize(column.getName(), true)).append(" ")
                        .append(column.getTypeName());
                if (!column.isNullable()) {
                    sqlBuilder.append(" NOT NULL");
                }
                if (StringUtils.isNotBlank(column.getValue())) {
                    sqlBuilder.append(" DEFAULT ").append(column.getDefaultValue());
                }
                sqlBuilder.append(";\n");

                if (StringUtils.isNotBlank(column.getComment())) {
                    sqlBuilder.append("ALTER TABLE ").append(tbExp)
                            .append(" MODIFY COLUMN ").append(regularize(column.getName(), true))
                            .append(" COMMENT '").append(escapeSqlLiteral(column.getComment())).append("';\n");
                }
                continue;
            }

            // The column rename comes before the other changes because they refer to the column by
            // its new name.
            if (!Objects.equals(column.getName(), originalColumn.getName())) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" RENAME COLUMN ").append(regularize(originalColumn.getName(), true))
                        .append(" TO ").append(regularize(column.getName(), true)).append(";\n");
            }

            // Each kind of change becomes its own statement: type, default, nullability, comment.
            if (!Objects.equals(column.getTypeName(), originalColumn.getTypeName())) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" ALTER COLUMN ").append(regularize(column.getName(), true))
                        .append(" SET DATA TYPE ").append(column.getTypeName()).append(";\n");
            }

            if (!Objects.equals(column.getValue(), originalColumn.getValue())) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" ALTER COLUMN ").append(regularize(column.getName(), true));
                // A blank default drops the existing default instead of setting an empty one.
                if (StringUtils.isBlank(column.getDefaultValue())) {
                    sqlBuilder.append(" DROP DEFAULT;\n");
                } else {
                    sqlBuilder.append(" SET DEFAULT ").append(column.getDefaultValue()).append(";\n");
                }
            }

            if (!Objects.equals(column.isNullable(), originalColumn.isNullable())) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" ALTER COLUMN ").append(regularize(column.getName(), true))
                        .append(column.isNullable() ? " DROP NOT NULL" : " SET NOT NULL").append(";\n");
            }

            if (!Objects.equals(column.getComment(), originalColumn.getComment())) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" MODIFY COLUMN ").append(regularize(column.getName(), true))
                        .append(" COMMENT '").append(escapeSqlLiteral(column.getComment())).append("';\n");
            }
        }

        // Original columns whose objectId no longer appears in the edited table are dropped after
        // all adds and alterations.
        for (var originalColumn : originalDbTable.getColumns()) {
            boolean exists = dbTable.getColumns().stream()
                    .anyMatch(col -> Objects.equals(col.getObjectId(), originalColumn.getObjectId()));
            if (!exists) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" DROP COLUMN ").append(regularize(originalColumn.getName(), true)).append(";\n");
            }
        }

        // Constraints with a blank name are ignored; new ones are added, changed ones are dropped
        // by their old name and added again, unchanged ones produce nothing.
        for (var constraint : dbTable.getConstraints()) {
            if (StringUtils.isBlank(constraint.getName())) {
                continue;
            }

            var originalConstraint = originalDbTable.getConstraints().stream()
                    .filter(con -> Objects.equals(con.getObjectId(), constraint.getObjectId()))
                    .findFirst().orElse(null);
            if (originalConstraint == null) {
                // This helper returns an empty string for a type it does not know, so nothing is
                // appended then.
                sqlBuilder.append(getSnowflakeConstraintAddStatement(dbTable, constraint));
                continue;
            }

            if (Objects.equals(constraint.getName(), originalConstraint.getName()) &&
                    Objects.equals(constraint.getType(), originalConstraint.getType()) &&
                    Objects.equals(constraint.getColumnNames(), originalConstraint.getColumnNames()) &&
                    Objects.equals(constraint.getCondition(), originalConstraint.getCondition()) &&
                    Objects.equals(constraint.getRefTable(), originalConstraint.getRefTable()) &&
                    Objects.equals(constraint.getRefColumns(), originalConstraint.getRefColumns())) {
                continue;
            }

            sqlBuilder.append("ALTER TABLE ").append(tbExp)
                    .append(" DROP CONSTRAINT ").append(regularize(originalConstraint.getName(), true))
                    .append(";\n");
            sqlBuilder.append(getSnowflakeConstraintAddStatement(dbTable, constraint));
        }

        // Original constraints missing from the edited table are dropped last.
        for (var originalConstraint : originalDbTable.getConstraints()) {
            boolean exists = dbTable.getConstraints().stream()
                    .anyMatch(con -> Objects.equals(con.getObjectId(), originalConstraint.getObjectId()));
            if (!exists) {
                sqlBuilder.append("ALTER TABLE ").append(tbExp)
                        .append(" DROP CONSTRAINT ").append(regularize(originalConstraint.getName(), true))
                        .append(";\n");
            }
        }

        return sqlBuilder.toString();
    }

    /**
     * Builds CREATE TABLE text with one indented definition per visible column, then one per
     * constraint, joined by ",\n"; comments follow as separate ALTER statements and the whole ends
     * with ";".
     */
    public String getTableDDL(DbTable t, ObjectOption tableDdlOption) {
        String tbName = t.getName();
        String schemaName = t.getSchemaName();

        String printTbName = regularize(tbName, true);

        String tableName;
        // The schema prefix is written only when the option asks for it and the table has a
        // schema.
        if (tableDdlOption.isWithSchema() && StringUtils.isNotBlank(schemaName)) {
            tableName = regularize(schemaName, true) + "." + printTbName;
        } else {
            tableName = printTbName;
        }

        List<String> definitions = new ArrayList<>();
        for (var column : t.getColumns()) {
            if (column.isHidden()) {
                continue;
            }

            String str = "    " + regularize(column.getName(), true) + " " + column.getTypeName();

            if (column.getValue() != null && !column.getValue().isBlank()) {
                str += " DEFAULT " + column.getDefaultValue();
            }

            if (!column.isNullable()) {
                str += " NOT NULL";
            }

            definitions.add(str);
        }

        for (var constraint : t.getConstraints()) {
            // Going through toConstraintTypeConstant lets short codes such as P or F be rendered
            // too.
            int constraintType = toConstraintTypeConstant(constraint.getType());
            // Check constraints (1) and foreign keys (4) are kept only when the matching option is
            // set.
            if (constraintType == 1 && !tableDdlOption.isWithCheck()) {
                continue;
            }

            if (constraintType == 4 && !tableDdlOption.isWithFk()) {
                continue;
            }

            var cb = new StringBuilder()
                    .append("    CONSTRAINT ")
                    .append(regularize(constraint.getName(), true))
                    .append(" ");

            switch (constraintType) {
                case 1 -> cb.append("CHECK (").append(constraint.getCondition()).append(")");
                case 2 -> cb.append("PRIMARY KEY (")
                        .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                        .append(")");
                case 3 -> cb.append("UNIQUE (")
                        .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                        .append(")");
                // Referenced columns are written as given, without regularize, while the local
                // columns are regularized.
                case 4 -> cb.append("FOREIGN KEY (")
                        .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                        .append(") REFERENCES ")
                        .append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable(), null))
                        .append(" (")
                        .append(constraint.getRefColumns())
                        .append(")");
                default -> {
                    // Unknown constraint types skip to the next constraint, so no empty CONSTRAINT
                    // line is added.
                    continue;
                }
            }

            definitions.add(cb.toString());
        }

        StringBuilder ddl = new StringBuilder()
                .append("CREATE TABLE ")
                .append(tableName)
                .append(" (\n")
                .append(String.join(",\n", definitions))
                .append("\n)");

        // Comments are written only when requested and not ignored; the table comment comes first,
        // then one MODIFY COLUMN per visible column with a comment.
        if (tableDdlOption.isWithComment() && !tableDdlOption.isIgnoreComment()) {
            if (StringUtils.isNotBlank(t.getComment())) {
                ddl.append(";\nALTER TABLE ").append(tableName)
                        .append(" SET COMMENT = '").append(escapeSqlLiteral(t.getComment())).append("'");
            }

            for (var column : t.getColumns()) {
                if (column.isHidden() || StringUtils.isBlank(column.getComment())) {
                    continue;
                }
                ddl.append(";\nALTER TABLE ").append(tableName)
                        .append(" MODIFY COLUMN ").append(regularize(column.getName(), true))
                        .append(" COMMENT '").append(escapeSqlLiteral(column.getComment())).append("'");
            }
        }

        ddl.append(";");
        return ddl.toString();
    }

    /**
     * Leaves out the schema when it is blank or equal to currentSchema or to the stored default,
     * so the SQL relies on the session schema in those cases.
     */
    private String getQualifiedObjectName(String schemaName, String objectName, String currentSchema) {
        String regularizedObjectName = regularize(objectName, true);
        if (StringUtils.isBlank(schemaName)) {
            return regularizedObjectName;
        }

        if (isCurrentSchema(schemaName, currentSchema) || isCurrentSchema(schemaName, defaultSchema)) {
            return regularizedObjectName;
        }

        return regularize(schemaName, true) + "." + regularizedObjectName;
    }

    private boolean isCurrentSchema(String schemaName, String currentSchema) {
        // Both names must be non-blank; they are compared after removeQuotes, ignoring case, so
        // "Sales" matches SALES.
        return StringUtils.isNotBlank(schemaName)
                && StringUtils.isNotBlank(currentSchema)
                && removeQuotes(schemaName).equalsIgnoreCase(removeQuotes(currentSchema));
    }

    /**
     * Unlike getQualifiedObjectName, the schema is kept whenever it is not blank, even if it is
     * the default.
     */
    private String qualifyTable(String schemaName, String tableName) {
        if (StringUtils.isBlank(schemaName)) {
            return regularize(tableName, true);
        }
        return regularize(schemaName, true) + "." + regularize(tableName, true);
    }

    /**
     * Null becomes an empty literal; backslashes and single quotes are doubled so the value stays inside one SQL
     * string literal.
     */
    private String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The argument types that DROP needs to name a routine, read from the ARGUMENT_SIGNATURE that the
     * object list keeps as its comment: "(X NUMBER, Y VARCHAR)" gives "(NUMBER, VARCHAR)".
     */
    private String argumentTypes(DbObject dbObject) {
        String arguments = Objects.toString(dbObject.getComment(), "").replaceAll("^\\s*\\(|\\)\\s*$", "").trim();
        StringJoiner types = new StringJoiner(", ", "(", ")");
        if (!arguments.isEmpty()) {
            for (String argument : arguments.split(",")) {
                // The first word of each argument, its name, is removed and the rest kept, so "X
                // DOUBLE PRECISION" gives "DOUBLE PRECISION".
                types.add(argument.trim().replaceFirst("^\\S+\\s+", ""));
            }
        }
        return types.toString();
    }

    private String findMatchingSchema(List<DBSchema> schemaList, String preferredSchema) {
        // A blank preference matches nothing; otherwise the first name equal ignoring case is
        // returned in the list's own spelling, or null.
        if (StringUtils.isBlank(preferredSchema)) {
            return null;
        }

        return schemaList.stream()
                .map(DBSchema::getSchemaName)
                .filter(Objects::nonNull)
                .filter(schemaName -> schemaName.equalsIgnoreCase(preferredSchema))
                .findFirst()
                .orElse(null);
    }

    private boolean shouldSkipDataColumn(Column col, Column rowIdCol) {
        // Aliased columns are always skipped; the table check only applies when the row-id column
        // names its table.
        if (col.isAliased()) {
            return true;
        }

        if (rowIdCol == null || StringUtils.isBlank(rowIdCol.getTableName())) {
            return false;
        }

        // Columns with no table name are kept; a column is skipped only when both table names are
        // known and differ ignoring case.
        return StringUtils.isNotBlank(col.getTableName())
                && !rowIdCol.getTableName().equalsIgnoreCase(col.getTableName());
    }

    private List<String> getFilterColumns(Column rowIdCol) {
        // A null row-id column gives no filter columns; referenced column names, if present, take
        // precedence over the column's own name.
        if (rowIdCol == null) {
            return List.of();
        }

        if (rowIdCol.getRefColumnNames() != null && !rowIdCol.getRefColumnNames().isEmpty()) {
            return rowIdCol.getRefColumnNames();
        }

        return List.of(rowIdCol.getName());
    }

    private ColumnValue findColumnValue(List<Column> allCols, Map<String, ColumnValue> columnValueMap, String colName) {
        // The first column whose name matches ignoring case decides; null when no column matches
        // or the map has no value for its key.
        for (var col : allCols) {
            if (col.getName().equalsIgnoreCase(colName)) {
                return columnValueMap.get(col.getColumnKey());
            }
        }
        return null;
    }

    private List<String> quoteNames(List<String> names) {
        // Regularizes each name; the returned list is unmodifiable.
        return names.stream().map(name -> regularize(name, true)).toList();
    }

    /**
     * Produces one ALTER TABLE ... ADD CONSTRAINT statement ending in ";\n" for the diff. The
     * switch matches only the four full type names, so other spellings such as single letters
     * return an empty string.
     */
    private String getSnowflakeConstraintAddStatement(DbTable t, DbTable.Constraint constraint) {
        var sql = new StringBuilder()
                .append("ALTER TABLE ")
                .append(qualifyTable(t.getSchemaName(), t.getName()))
                .append(" ADD CONSTRAINT ")
                .append(regularize(constraint.getName(), true))
                .append(" ");

        switch (constraint.getType()) {
            case "PRIMARY KEY" -> sql.append("PRIMARY KEY (")
                    .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                    .append(")");
            case "CHECK" -> sql.append("CHECK (").append(constraint.getCondition()).append(")");
            case "UNIQUE" -> sql.append("UNIQUE (")
                    .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                    .append(")");
            case "FOREIGN KEY" -> sql.append("FOREIGN KEY (")
                    .append(String.join(", ", quoteNames(constraint.getColumnNames())))
                    .append(")")
                    .append(" REFERENCES ")
                    .append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable(), null))
                    .append(" (")
                    .append(constraint.getRefColumns())
                    .append(")");
            default -> {
                return "";
            }
        }

        return sql.append(";\n").toString();
    }
}
