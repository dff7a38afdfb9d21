/*
 * Db2Adapter supplies the DB2 dialect: server info queries, translations between type, index and
 * constraint codes and their JDBC or catalog forms, parameterised INSERT, UPDATE and DELETE
 * statements for row editing, CREATE TABLE scripts, diff scripts that turn an edited table into
 * ALTER statements, and a lock snapshot query. Identifiers go through regularize and string
 * literals through escapeSqlLiteral before being spliced into SQL. The one shared state is
 * defaultSchema, set by initDefaultSchema or changeDefaultSchema and read by
 * getQualifiedObjectName to drop the schema prefix from index, trigger, drop and reference names.
 * Until one of those setters runs, getDefaultSchema reports SYSIBM but the field is still null, so
 * every schema prefix is kept.
 */
package com.evdero.plugin.db2.web;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Each method builds SQL text or maps codes, and none runs a statement; the only instance state is
 * the default schema.
 */
public class Db2Adapter extends AbstractAdapter {
    /**
     * Null until initDefaultSchema or changeDefaultSchema runs; getQualifiedObjectName omits the
     * schema prefix for names in this schema, compared case-insensitively.
     */
    private String defaultSchema;

    

    @Override
    public ObjectType[] getRootTypes() {
        // Eight object kinds are browsable at the top level; exportableType returns the same list
        // without INDEX and CONSTRAINT.
        return new ObjectType[] {ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE,
                ObjectType.TRIGGER, ObjectType.INDEX, ObjectType.SEQUENCE, ObjectType.CONSTRAINT};
    }

    @Override
    public void changeDefaultSchema(String schemaName) {
        // The name goes through removeQuotes before it is stored, so quoted and unquoted spellings
        // give the same value to the case-insensitive schema comparison in isCurrentSchema.
        this.defaultSchema = removeQuotes(schemaName);
    }

    @Override
    public String getChangeSchemaSQL(String schemaName) {
        // The schema name goes through regularize in case-sensitive mode, so a name already
        // wrapped in double quotes is passed on unchanged.
        return "SET CURRENT SCHEMA = " + regularize(schemaName, true);
    }

    /**
     * Each query returns key/value rows from a one-row source joined by UNION ALL; COALESCE turns
     * NULL into an empty string, and CHAR converts the numeric fix pack and code page so every
     * branch yields text.
     */
    public java.util.List<DbInfoQuery> getInfoQueries() {
        return java.util.List.of(
                infoQuery("Server", """
                        SELECT 'Current Server' AS info_key, COALESCE(CURRENT SERVER, '') AS info_value
                        FROM SYSIBM.SYSDUMMY1
                        UNION ALL
                        SELECT 'Current Schema', COALESCE(CURRENT SCHEMA, '')
                        FROM SYSIBM.SYSDUMMY1
                        UNION ALL
                        SELECT 'Current User', COALESCE(CURRENT USER, '')
                        FROM SYSIBM.SYSDUMMY1
                        UNION ALL
                        SELECT 'Session User', COALESCE(SESSION_USER, '')
                        FROM SYSIBM.SYSDUMMY1
                        """),
                infoQuery("Versions", """
                        SELECT 'Service Level' AS info_key, COALESCE(service_level, '') AS info_value
                        FROM SYSIBMADM.ENV_INST_INFO
                        UNION ALL
                        SELECT 'Fix Pack', COALESCE(CHAR(fixpack_num), '')
                        FROM SYSIBMADM.ENV_INST_INFO
                        UNION ALL
                        SELECT 'Instance Name', COALESCE(inst_name, '')
                        FROM SYSIBMADM.ENV_INST_INFO
                        """),
                infoQuery("Configuration", """
                        SELECT 'Database Name' AS info_key, COALESCE(db_name, '') AS info_value
                        FROM SYSIBMADM.ENV_DB_INFO
                        UNION ALL
                        SELECT 'Database Path', COALESCE(db_path, '')
                        FROM SYSIBMADM.ENV_DB_INFO
                        UNION ALL
                        SELECT 'Code Page', COALESCE(CHAR(codepage), '')
                        FROM SYSIBMADM.ENV_DB_INFO
                        UNION ALL
                        SELECT 'Territory', COALESCE(territory, '')
                        FROM SYSIBMADM.ENV_DB_INFO
                        """));
    }

    /**
     * The date text is escaped for a quoted literal and the pattern is converted with precision 0,
     * so no fraction is ever added; DATE then drops the time part that TIMESTAMP_FORMAT produced.
     */
    public String getDateExpression(String dateStr, String formater) {
        return "DATE(TIMESTAMP_FORMAT('" + escapeSqlLiteral(dateStr) + "', '" + convertDateFormater(formater, 0) + "'))";
    }

    /**
     * With pattern yyyy-MM-dd HH:mm:ss and precision 3 this yields TIMESTAMP_FORMAT('...',
     * 'YYYY-MM-DD HH24:MI:SS.FF').
     */
    public String getTsExpression(String tsStr, String formater, int precision) {
        return "TIMESTAMP_FORMAT('" + escapeSqlLiteral(tsStr) + "', '" + convertDateFormater(formater, precision) + "')";
    }

    @Override
    public String[] getTypeNames() {
        // Every name listed here is recognised by getSqlType, so none of them falls through to
        // Types.OTHER.
        return new String[] {
                "SMALLINT", "INTEGER", "BIGINT", "DECIMAL", "NUMERIC", "REAL", "DOUBLE", "DECFLOAT",
                "CHARACTER", "VARCHAR", "CLOB", "GRAPHIC", "VARGRAPHIC", "DBCLOB", "BLOB",
                "DATE", "TIME", "TIMESTAMP", "BOOLEAN", "XML"
        };
    }

    @Override
    public java.util.LinkedHashMap<String, String> getTableConstraintMap() {
        // A LinkedHashMap keeps insertion order, so callers see PRIMARY KEY, FOREIGN KEY, UNIQUE,
        // CHECK in that order; the codes are the same letters fromConstraintTypeConstant returns
        // and getDb2ConstraintAddStatement switches on.
        java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<>();
        map.put("PRIMARY KEY", "P");
        map.put("FOREIGN KEY", "F");
        map.put("UNIQUE", "U");
        map.put("CHECK", "K");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        // Only REG and CLUS map to distinct JDBC constants in toIndexTypeConstant; DIM and BLOK
        // end up as tableIndexStatistic.
        return new String[] {"REG", "CLUS", "DIM", "BLOK"};
    }

    /**
     * Null or blank input yields tableIndexStatistic, the same as any unrecognised name.
     */
    public int toIndexTypeConstant(String indexType) {
        if (indexType == null || indexType.isBlank()) {
            return java.sql.DatabaseMetaData.tableIndexStatistic;
        }

        // Trimming, upper-casing and collapsing whitespace let inputs such as " clustered " match
        // the CLUSTERED case and return tableIndexClustered.
        String insensitiveType = indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (insensitiveType) {
            case "REG", "REGULAR", "BTREE", "NORMAL" -> java.sql.DatabaseMetaData.tableIndexOther;
            case "CLUS", "CLUSTER", "CLUSTERED" -> java.sql.DatabaseMetaData.tableIndexClustered;
            default -> java.sql.DatabaseMetaData.tableIndexStatistic;
        };
    }

    /**
     * Only tableIndexOther and tableIndexClustered have names, so the round trip DIM to
     * tableIndexStatistic to text gives unknown.
     */
    public String fromIndexTypeConstant(int idxType) {
        switch (idxType) {
            case java.sql.DatabaseMetaData.tableIndexOther:
                return "REG";
            case java.sql.DatabaseMetaData.tableIndexClustered:
                return "CLUS";
        }
        return "unknown";
    }

    // Constraint type constants: 1 = CHECK, 2 = PRIMARY KEY, 3 = UNIQUE, 4 = FOREIGN KEY, 0 = other
    public int toConstraintTypeConstant(String ctrType) {
        if (ctrType == null || ctrType.isBlank()) {
            return 0;
        }

        // The single letters K, P, U and F are this adapter's own codes; C and R are also
        // accepted, so R maps to 4 and returns as F.
        String insensitiveType = ctrType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (insensitiveType) {
            case "CHECK", "K", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "F", "R" -> 4;
            default -> 0;
        };
    }

    /**
     * Yields the same single-letter codes as getTableConstraintMap, and unknown for 0 or any other
     * value.
     */
    public String fromConstraintTypeConstant(int ctrType) {
        switch (ctrType) {
            case 2:
                return "P";
            case 4:
                return "F";
            case 3:
                return "U";
            case 1:
                return "K";
        }
        return "unknown";
    }

    /**
     * Rewrites a Java-style date pattern into DB2 TIMESTAMP_FORMAT tokens, e.g. yyyy-MM-dd
     * HH:mm:ss.SSS becomes YYYY-MM-DD HH24:MI:SS.FF; the input must not be null.
     */
    public String convertDateFormater(String formater, int precision) {
        String converted = formater;

        converted = converted.replace("yyyy", "YYYY");
        // MM is parked as a placeholder during the rewrite and restored unchanged in the last
        // steps.
        converted = converted.replace("MM", "~0~");
        converted = converted.replace("dd", "DD");
        converted = converted.replace("HH", "HH24");
        converted = converted.replace("mm", "MI");
        // Seconds are parked as ~1~ because the S+ rule below would otherwise turn the finished SS
        // into FF.
        converted = converted.replace("ss", "~1~");
        // Any run of S, whatever its length, becomes one FF token, so SSS and SSSSSS both give FF.
        converted = converted.replaceAll("S+", "FF");
        converted = converted.replace("~0~", "MM");
        converted = converted.replace("~1~", "SS");

        // A fraction is appended only when precision is positive and the pattern has none, e.g.
        // YYYY-MM-DD HH24:MI:SS with precision 6 becomes YYYY-MM-DD HH24:MI:SS.FF.
        if (precision > 0 && !converted.contains("FF")) {
            converted = converted + ".FF";
        }

        return converted;
    }

    /**
     * Maps a DB2 type name to a java.sql.Types code; unknown names give Types.OTHER.
     */
    @Override
    public int getSqlType(String typeName) {
        // The greedy regex removes everything from the first opening to the last closing
        // parenthesis, so DECIMAL(10, 2) becomes DECIMAL before matching, while VARCHAR(20) FOR
        // BIT DATA becomes VARCHAR FOR BIT DATA and falls to OTHER.
        typeName = typeName.replaceAll("\\(.+\\)", "").toUpperCase(Locale.ROOT).trim();
        return switch (typeName) {
            case "CHAR", "CHARACTER", "GRAPHIC" -> java.sql.Types.CHAR;
            case "VARCHAR", "CHARACTER VARYING", "VARGRAPHIC" -> java.sql.Types.VARCHAR;
            case "LONG VARCHAR" -> java.sql.Types.LONGVARCHAR;
            case "CLOB" -> java.sql.Types.CLOB;
            case "DBCLOB" -> java.sql.Types.NCLOB;
            case "BLOB" -> java.sql.Types.BLOB;
            case "SMALLINT" -> java.sql.Types.SMALLINT;
            case "INTEGER", "INT" -> java.sql.Types.INTEGER;
            case "BIGINT" -> java.sql.Types.BIGINT;
            case "DECIMAL", "DEC" -> java.sql.Types.DECIMAL;
            case "NUMERIC", "DECFLOAT" -> java.sql.Types.NUMERIC;
            case "REAL" -> java.sql.Types.REAL;
            case "DOUBLE", "DOUBLE PRECISION" -> java.sql.Types.DOUBLE;
            case "DATE" -> java.sql.Types.DATE;
            case "TIME" -> java.sql.Types.TIME;
            case "TIMESTAMP" -> java.sql.Types.TIMESTAMP;
            case "BOOLEAN" -> java.sql.Types.BOOLEAN;
            case "XML" -> java.sql.Types.SQLXML;
            default -> java.sql.Types.OTHER;
        };
    }

    /**
     * Not the exact inverse of getSqlType: GRAPHIC maps to CHAR and comes back as CHARACTER,
     * DECFLOAT comes back as NUMERIC, and any unmapped code becomes VARCHAR.
     */
    public String getNativeType(int typeCode) {
        return switch (typeCode) {
            case java.sql.Types.CHAR -> "CHARACTER";
            case java.sql.Types.VARCHAR -> "VARCHAR";
            case java.sql.Types.LONGVARCHAR -> "CLOB";
            case java.sql.Types.NCHAR -> "CHARACTER";
            case java.sql.Types.NVARCHAR -> "VARGRAPHIC";
            case java.sql.Types.LONGNVARCHAR -> "CLOB";
            case java.sql.Types.CLOB -> "CLOB";
            case java.sql.Types.NCLOB -> "DBCLOB";
            case java.sql.Types.BLOB, java.sql.Types.VARBINARY, java.sql.Types.LONGVARBINARY, java.sql.Types.BINARY -> "BLOB";
            case java.sql.Types.NUMERIC -> "NUMERIC";
            case java.sql.Types.DECIMAL -> "DECIMAL";
            case java.sql.Types.SMALLINT, java.sql.Types.TINYINT -> "SMALLINT";
            case java.sql.Types.BIT, java.sql.Types.BOOLEAN -> "BOOLEAN";
            case java.sql.Types.INTEGER -> "INTEGER";
            case java.sql.Types.BIGINT -> "BIGINT";
            case java.sql.Types.REAL -> "REAL";
            case java.sql.Types.FLOAT, java.sql.Types.DOUBLE -> "DOUBLE";
            case java.sql.Types.DATE -> "DATE";
            case java.sql.Types.TIME -> "TIME";
            case java.sql.Types.TIMESTAMP, java.sql.Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
            case java.sql.Types.SQLXML -> "XML";
            default -> "VARCHAR";
        };
    }

    /**
     * Indexes and constraints are left out of export; they appear inside table DDL instead.
     */
    public java.util.List<ObjectType> exportableType() {
        return java.util.List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE,
                ObjectType.TRIGGER, ObjectType.SEQUENCE);
    }

    /**
     * The statement is built from the object's schema and name through qualifyTable, which keeps a
     * non-blank schema even when it is the default one.
     */
    public String getQuerySql(DbObject dbObject, String dbName) {
        return "SELECT * FROM " + qualifyTable(dbObject.getSchemaName(), dbObject.getObjectName());
    }

    /**
     * Editing reads the same full-row SELECT as browsing.
     */
    public String getEditSql(DbObject dbObject, String dbName) {
        return getQuerySql(dbObject, dbName);
    }

    /**
     * Chooses the session's default schema and stores it in defaultSchema, which later governs
     * schema prefixes in getQualifiedObjectName.
     */
    public String initDefaultSchema(java.util.List<DBSchema> schemaList, DbCfg dbCfg) {
        // The saved last schema is matched case-insensitively, and the list's own spelling is
        // kept.
        String selectedSchema = findMatchingSchema(schemaList, dbCfg.getLastSchema());
        // If nothing matches, the first listed schema is used; a null name there leaves the choice
        // open for the fallback below.
        if (selectedSchema == null && !schemaList.isEmpty()) {
            selectedSchema = schemaList.getFirst().getSchemaName();
        }
        // An empty list, or a first entry without a name, falls back to SYSIBM.
        if (selectedSchema == null) {
            selectedSchema = "SYSIBM";
        }
        defaultSchema = selectedSchema;
        return defaultSchema;
    }

    public String getDefaultSchema() {
        // Reports SYSIBM before any schema is set, although the field itself stays null until a
        // setter runs.
        return defaultSchema != null ? defaultSchema : "SYSIBM";
    }

    /**
     * Formats an identifier for SQL: quoted names pass through, names that
     * StringUtils.hasComplicateCase flags are quoted, and all others are uppercased.
     */
    @Override
    public String regularize(String name, boolean comparedCaseSensitive) {
        // Null and blank names come back unchanged, so callers building SQL must supply a real
        // name.
        if (name == null || name.isBlank()) {
            return name;
        }

        // A name already wrapped in double quotes is taken as final and is neither re-quoted nor
        // uppercased.
        if (name.startsWith("\"") && name.endsWith("\"")) {
            return name;
        }

        if (StringUtils.hasComplicateCase(name, comparedCaseSensitive)) {
            // Embedded double quotes are doubled inside the new quotes, so my"tab becomes
            // "my""tab".
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        // Plain names are uppercased with the root locale, e.g. orders becomes ORDERS, which keeps
        // the result independent of the JVM's default locale.
        return name.toUpperCase(Locale.ROOT);
    }

    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        // As in the other drop builders below, the schema prefix is omitted when it matches
        // defaultSchema.
        return new SqlWrapper("DROP INDEX "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        return new SqlWrapper("DROP TRIGGER "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        return new SqlWrapper("DROP TABLE "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        return new SqlWrapper("DROP VIEW "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        // RESTRICT is appended to the sequence drop, unlike the other drop statements here.
        return new SqlWrapper("DROP SEQUENCE "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null) + " RESTRICT");
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        return new SqlWrapper("DROP FUNCTION "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        return new SqlWrapper("DROP PROCEDURE "
                + getQualifiedObjectName(dbObject.getSchemaName(), dbObject.getObjectName(), null));
    }

    /**
     * Builds a parameterised INSERT from the changed values of the edited row, one ? per column,
     * with params in the same order as the column list.
     */
    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
            ArrayList<DbData.Column> cols, Map<String, ColumnValue> props) {
        String qualifiedTableName = qualifyTable(schemaName, tableName);

        java.util.List<String> columnSql = new ArrayList<>();
        java.util.List<Object> params = new ArrayList<>();

        for (DbData.Column col : cols) {
            // Aliased columns and columns belonging to another table of a joined result are not
            // written back.
            if (shouldSkipDataColumn(col, rowIdCol)) {
                continue;
            }

            ColumnValue prop = props.get(col.getColumnKey());
            // Only values marked changed are inserted, and ROWID-typed values are left for the
            // database to generate.
            if (prop == null || !prop.isChanged() || prop.getType() == java.sql.Types.ROWID) {
                continue;
            }

            columnSql.add(regularize(col.getName(), true));
            params.add(prop.getValue());
        }

        // When no column changed, the row is inserted with every column at its default value.
        if (columnSql.isEmpty()) {
            return new SqlWrapper("INSERT INTO " + qualifiedTableName + " DEFAULT VALUES");
        }

        // With changed columns NAME and AGE this gives INSERT INTO S.T (NAME, AGE) VALUES (?, ?)
        // and params [name, age].
        String sql = "INSERT INTO " + qualifiedTableName
                + " (" + String.join(", ", columnSql) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columnSql.size(), "?")) + ")";
        return new SqlWrapper(sql, params);
    }

    /**
     * Builds a parameterised UPDATE: the SET parameters come first, then one WHERE parameter per
     * key column taken from getFilterColumns.
     */
    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
            ArrayList<DbData.Column> cols, Map<String, ColumnValue> props) {
        String qualifiedTableName = qualifyTable(schemaName, tableName);
        java.util.List<String> updateSql = new ArrayList<>();
        java.util.List<Object> params = new ArrayList<>();

        for (DbData.Column col : cols) {
            if (shouldSkipDataColumn(col, rowIdCol)) {
                continue;
            }

            ColumnValue prop = props.get(col.getColumnKey());
            if (prop == null || !prop.isChanged() || prop.getType() == java.sql.Types.ROWID) {
                continue;
            }
            updateSql.add(regularize(col.getName(), true) + " = ?");
            params.add(prop.getValue());
        }

        // An empty SQL string signals that no column changed and nothing should run.
        if (updateSql.isEmpty()) {
            return new SqlWrapper("");
        }

        // Key columns are matched against their original values when present, so an edit to the
        // key itself still finds the old row.
        StringJoiner jWhere = new StringJoiner(" AND ");
        for (String colName : getFilterColumns(rowIdCol)) {
            jWhere.add(regularize(colName, true) + " = ?");
            ColumnValue prop = findColumnValue(cols, props, colName);
            // A key column missing from cols or props adds a null parameter.
            params.add(prop == null ? null : prop.getOriginalValueOrCurrent());
        }

        String sql = "UPDATE " + qualifiedTableName + " SET " + String.join(", ", updateSql)
                + " WHERE " + jWhere;
        return new SqlWrapper(sql, params);
    }

    /**
     * Builds a DELETE that identifies the row with the same key columns and original values as
     * getUpdateSqlWrapper.
     */
    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
            ArrayList<DbData.Column> cols, Map<String, ColumnValue> props) {
        String qualifiedTableName = qualifyTable(schemaName, tableName);
        java.util.List<Object> params = new ArrayList<>();

        StringJoiner jWhere = new StringJoiner(" AND ");
        for (String colName : getFilterColumns(rowIdCol)) {
            jWhere.add(regularize(colName, true) + " = ?");
            ColumnValue prop = findColumnValue(cols, props, colName);
            params.add(prop == null ? null : prop.getOriginalValueOrCurrent());
        }

        String sql = "DELETE FROM " + qualifiedTableName + " WHERE " + jWhere;
        return new SqlWrapper(sql, params);
    }

    /**
     * Turns the differences between an edited table and its original into a DB2 script, one
     * statement per line ending in a semicolon. Columns, constraints and indices are paired by
     * objectId rather than name, so a renamed item is altered in place instead of dropped and
     * recreated.
     */
    protected String getTableDiffSql(DbTable table, DbTable originalTable) {
        String qualifyTableName = qualifyTable(table.getSchemaName(), table.getName());
        String originalQualifiedTableName = qualifyTable(originalTable.getSchemaName(), originalTable.getName());
        StringBuilder sql = new StringBuilder();

        // The rename comes first because every statement after it addresses the table by its new
        // name; RENAME TABLE takes the new name without a schema.
        if (!Objects.equals(table.getName(), originalTable.getName())) {
            sql.append("RENAME TABLE ").append(originalQualifiedTableName)
                    .append(" TO ").append(regularize(table.getName(), true)).append(";\n");
        }

        // A comment cleared to null is written as IS '' because escapeSqlLiteral turns null into
        // an empty string.
        if (!Objects.equals(table.getComment(), originalTable.getComment())) {
            sql.append("COMMENT ON TABLE ").append(qualifyTableName)
                    .append(" IS '").append(escapeSqlLiteral(table.getComment())).append("';\n");
        }

        // Unlike the index and constraint loops, the loops below go through the edited table first
        // and then list what disappeared from the original.
        for (DbColumn col : table.getColumns()) {
            // A column with a blank name or type is skipped, yet it still matches its original by
            // objectId, so the loop over the original columns does not drop it.
            if (StringUtils.isBlank(col.getName()) || StringUtils.isBlank(col.getTypeName())) {
                continue;
            }

            // No original with the same objectId means the column was added in the editor.
            DbColumn originalCol = originalTable.getColumns().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), col.getObjectId()))
                    .findFirst().orElse(null);
            // A new column is added with its type alone; NOT NULL, the default and the comment
            // follow as separate statements. The default text is written as given, without
            // quoting.
            if (originalCol == null) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" ADD COLUMN ").append(regularize(col.getName(), true))
                        .append(" ").append(col.getTypeName()).append(";\n");
                // These follow-up statements refer to the column by its new name, so they must
                // stay after the ADD COLUMN.
                if (!col.isNullable()) {
                    sql.append("ALTER TABLE ").append(qualifyTableName)
                            .append(" ALTER COLUMN ").append(regularize(col.getName(), true))
                            .append(" SET NOT NULL;\n");
                }
                if (StringUtils.isNotBlank(col.getValue())) {
                    sql.append("ALTER TABLE ").append(qualifyTableName)
                            .append(" ALTER COLUMN ").append(regularize(col.getName(), true))
                            .append(" SET DEFAULT ").append(col.getValue()).append(";\n");
                }
                if (StringUtils.isNotBlank(col.getComment())) {
                    sql.append("COMMENT ON COLUMN ").append(qualifyTableName).append(".")
                            .append(regularize(col.getName(), true)).append(" IS '")
                            .append(escapeSqlLiteral(col.getComment())).append("';\n");
                }
                continue;
            }

            // The rename is emitted before the type, default, null and comment changes, since
            // those statements already use the new column name.
            if (!Objects.equals(col.getName(), originalCol.getName())) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" RENAME COLUMN ").append(regularize(originalCol.getName(), true))
                        .append(" TO ").append(regularize(col.getName(), true)).append(";\n");
            }
            if (!Objects.equals(col.getTypeName(), originalCol.getTypeName())) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" ALTER COLUMN ").append(regularize(col.getName(), true))
                        .append(" SET DATA TYPE ").append(col.getTypeName()).append(";\n");
            }
            // Clearing the default emits DROP DEFAULT; any other change writes the new expression
            // verbatim.
            if (!Objects.equals(col.getValue(), originalCol.getValue())) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" ALTER COLUMN ").append(regularize(col.getName(), true));
                if (StringUtils.isBlank(col.getValue())) {
                    sql.append(" DROP DEFAULT;\n");
                } else {
                    sql.append(" SET DEFAULT ").append(col.getValue()).append(";\n");
                }
            }
            if (!Objects.equals(col.isNullable(), originalCol.isNullable())) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" ALTER COLUMN ").append(regularize(col.getName(), true))
                        .append(col.isNullable() ? " DROP NOT NULL" : " SET NOT NULL")
                        .append(";\n");
            }
            if (!Objects.equals(col.getComment(), originalCol.getComment())) {
                sql.append("COMMENT ON COLUMN ").append(qualifyTableName).append(".")
                        .append(regularize(col.getName(), true)).append(" IS '")
                        .append(escapeSqlLiteral(col.getComment())).append("';\n");
            }
        }

        // Any original column whose objectId no longer appears in the edited table is dropped.
        for (DbColumn origCol : originalTable.getColumns()) {
            boolean isDeleted = table.getColumns().stream()
                    .noneMatch(c -> Objects.equals(c.getObjectId(), origCol.getObjectId()));
            if (isDeleted) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" DROP COLUMN ").append(regularize(origCol.getName(), true))
                        .append(";\n");
            }
        }

        // Constraints without a name are ignored entirely; only those that appear in the original
        // list can be dropped by the next loop.
        for (DbTable.Constraint constr : table.getConstraints()) {
            if (StringUtils.isBlank(constr.getName())) {
                continue;
            }
            DbTable.Constraint originalConstr = originalTable.getConstraints().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), constr.getObjectId()))
                    .findFirst().orElse(null);
            // A constraint that differs in name, type, condition, columns or referenced table and
            // columns is replaced, not altered: the old one is dropped under its original name,
            // then the new one is added.
            if (originalConstr == null) {
                sql.append(getDb2ConstraintAddStatement(table, constr));
            } else if (!(Objects.equals(constr.getName(), originalConstr.getName())
                    && Objects.equals(constr.getType(), originalConstr.getType())
                    && Objects.equals(constr.getCondition(), originalConstr.getCondition())
                    && Objects.equals(constr.getRefTable(), originalConstr.getRefTable())
                    && Objects.equals(constr.getRefColumns(), originalConstr.getRefColumns())
                    && Objects.equals(constr.getColumnNames(), originalConstr.getColumnNames()))) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" DROP CONSTRAINT ")
                        .append(regularize(originalConstr.getName(), true))
                        .append(";\n");
                sql.append(getDb2ConstraintAddStatement(table, constr));
            }
        }

        for (DbTable.Constraint origConstr : originalTable.getConstraints()) {
            boolean isDeleted = table.getConstraints().stream()
                    .noneMatch(c -> Objects.equals(c.getObjectId(), origConstr.getObjectId()));
            if (isDeleted) {
                sql.append("ALTER TABLE ").append(qualifyTableName)
                        .append(" DROP CONSTRAINT ")
                        .append(regularize(origConstr.getName(), true))
                        .append(";\n");
            }
        }

        // An index needs a name and at least one column to be written; otherwise it is skipped.
        for (DbTable.Index idx : table.getIndices()) {
            if (StringUtils.isBlank(idx.getIndexName()) || idx.getColumnNames() == null
                    || idx.getColumnNames().isEmpty()) {
                continue;
            }
            DbTable.Index originalIdx = originalTable.getIndices().stream()
                    .filter(i -> Objects.equals(i.getObjectId(), idx.getObjectId()))
                    .findFirst().orElse(null);
            if (originalIdx == null) {
                sql.append(getDb2IndexAddStatement(table, idx));
            } else if (!(Objects.equals(idx.getIndexName(), originalIdx.getIndexName())
                    && Objects.equals(idx.isUnique(), originalIdx.isUnique())
                    && Objects.equals(idx.getType(), originalIdx.getType())
                    && Objects.equals(idx.getColumnNames(), originalIdx.getColumnNames()))) {
                // A changed index is dropped under its original schema and name, then recreated
                // from the edited definition.
                sql.append("DROP INDEX ")
                        .append(getQualifiedObjectName(originalIdx.getSchemaName(), originalIdx.getIndexName(), null))
                        .append(";\n");
                sql.append(getDb2IndexAddStatement(table, idx));
            }
        }

        // An original index whose objectId no longer appears in the edited table is dropped.
        for (DbTable.Index origIdx : originalTable.getIndices()) {
            boolean isDeleted = table.getIndices().stream()
                    .noneMatch(i -> Objects.equals(i.getObjectId(), origIdx.getObjectId()));
            if (isDeleted) {
                sql.append("DROP INDEX ")
                        .append(getQualifiedObjectName(origIdx.getSchemaName(), origIdx.getIndexName(), null))
                        .append(";\n");
            }
        }

        return sql.toString();
    }

    /**
     * Produces a CREATE TABLE script whose optional parts (schema, CHECK and foreign key
     * constraints, indexes, comments) follow the ObjectOption flags. Every statement but the last
     * ends with a semicolon followed by a newline, and a final semicolon closes the last.
     */
    @Override
    public String getTableDDL(DbTable table, ObjectOption objectOption) {
        String schemaName = table.getSchemaName();
        String tableName = table.getName();
        String printTableName = regularize(tableName, true);
        // The schema prefix is written only with the withSchema option and a non-blank schema;
        // this qualified name is reused for the index and comment statements.
        String qualifyTableName = objectOption.isWithSchema() && StringUtils.isNotBlank(schemaName)
                ? regularize(schemaName, true) + "." + printTableName : printTableName;

        java.util.List<String> columnDDLs = new ArrayList<>();
        for (DbColumn col : table.getColumns()) {
            // Hidden columns are left out of both the column list and the column comments.
            if (col.isHidden()) {
                continue;
            }

            StringBuilder colDDL = new StringBuilder();
            colDDL.append("    ").append(regularize(col.getName(), true))
                    .append(" ").append(col.getTypeName());
            if (col.getValue() != null && !col.getValue().isBlank()) {
                colDDL.append(" DEFAULT ").append(col.getDefaultValue());
            }
            if (!col.isNullable()) {
                colDDL.append(" NOT NULL");
            }

            columnDDLs.add(colDDL.toString());
        }

        // Constraints share one comma-separated list with the columns inside the parentheses, e.g.
        // ID INTEGER NOT NULL, then CONSTRAINT PK PRIMARY KEY (ID).
        for (DbTable.Constraint constr : table.getConstraints()) {
            int type = toConstraintTypeConstant(constr.getType());
            // CHECK (1) needs withCheck and FOREIGN KEY (4) needs withFk; an unrecognised type (0)
            // is dropped by the switch default below.
            if ((type == 1 && !objectOption.isWithCheck())
                    || (type == 4 && !objectOption.isWithFk())) {
                continue;
            }

            StringBuilder constrDDL = new StringBuilder();
            constrDDL.append("    CONSTRAINT ").append(regularize(constr.getName(), true))
                    .append(" ");
            switch (type) {
            case 1:
                constrDDL.append("CHECK (").append(constr.getCondition()).append(")");
                break;
            case 2:
                constrDDL.append("PRIMARY KEY (")
                        .append(String.join(", ", quoteNames(constr.getColumnNames())))
                        .append(")");
                break;
            case 3:
                constrDDL.append("UNIQUE (")
                        .append(String.join(", ", quoteNames(constr.getColumnNames())))
                        .append(")");
                break;
            case 4:
                constrDDL.append("FOREIGN KEY (")
                        .append(String.join(", ", quoteNames(constr.getColumnNames()))).append(")")
                        .append(" REFERENCES ")
                        .append(getQualifiedObjectName(constr.getRefSchema(), constr.getRefTable(), null))
                        .append(" (").append(constr.getRefColumns()).append(")");
                break;
            default:
                continue;
            }
            columnDDLs.add(constrDDL.toString());
        }

        // The column and constraint lines are joined with a comma and newline, so the last entry
        // carries no trailing comma.
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE ").append(qualifyTableName).append(" (\n")
                .append(String.join(",\n", columnDDLs))
                .append("\n)");
        // Indexes are written as separate CREATE INDEX statements, each after a semicolon and
        // newline, and only with the withIndex option.
        if (objectOption.isWithIndex()) {
            for (DbTable.Index idx : table.getIndices()) {
                // Indexes behind the primary key or a constraint are skipped, since the constraint
                // clauses above already define them.
                if (idx.isPrimaryIndex() || idx.isConstraint()) {
                    continue;
                }

                ddl.append(";\nCREATE");
                if (idx.isUnique()) {
                    ddl.append(" UNIQUE");
                }
                ddl.append(" INDEX ")
                        .append(getQualifiedObjectName(idx.getSchemaName(), idx.getIndexName(), null))
                        .append(" ON ").append(qualifyTableName).append(" (")
                        .append(String.join(", ", quoteNames(idx.getColumnNames())))
                        .append(")");
            }
        }

        // Comments need withComment and no ignoreComment; blank table or column comments produce
        // no statement.
        if (objectOption.isWithComment() && !objectOption.isIgnoreComment()) {
            if (StringUtils.isNotBlank(table.getComment())) {
                ddl.append(";\nCOMMENT ON TABLE ").append(qualifyTableName)
                        .append(" IS '").append(escapeSqlLiteral(table.getComment())).append("'");
            }
            for (DbColumn col : table.getColumns()) {
                if (col.isHidden() || StringUtils.isBlank(col.getComment())) {
                    continue;
                }
                ddl.append(";\nCOMMENT ON COLUMN ").append(qualifyTableName).append(".")
                        .append(regularize(col.getName(), true))
                        .append(" IS '").append(escapeSqlLiteral(col.getComment())).append("'");
            }
        }
        
        // Closes the last statement, whichever optional part produced it.
        ddl.append(";");

        return ddl.toString();
    }


    /**
     * Qualifies a name with its schema unless the schema is blank or equals currentSchema or
     * defaultSchema; every call in this class passes null for currentSchema, so only defaultSchema
     * can suppress the prefix.
     */
    private String getQualifiedObjectName(String schemaName, String objectName, String currentSchema) {
        String quotedName = regularize(objectName, true);
        if (StringUtils.isBlank(schemaName)) {
            return quotedName;
        }
        // With defaultSchema SALES, schema sales and index IDX1, the comparison succeeds and only
        // IDX1 is returned, without the schema.
        if (isCurrentSchema(schemaName, currentSchema) || isCurrentSchema(schemaName, defaultSchema)) {
            return quotedName;
        }
        return regularize(schemaName, true) + "." + quotedName;
    }

    /**
     * Both names must be non-blank; they are passed through removeQuotes and compared ignoring
     * case.
     */
    private boolean isCurrentSchema(String schemaName, String currentSchema) {
        return StringUtils.isNotBlank(schemaName) && StringUtils.isNotBlank(currentSchema)
                && removeQuotes(schemaName).equalsIgnoreCase(removeQuotes(currentSchema));
    }

    /**
     * Unlike getQualifiedObjectName, this keeps any non-blank schema even when it is the default
     * one.
     */
    private String qualifyTable(String schemaName, String tableName) {
        if (StringUtils.isBlank(schemaName)) {
            return regularize(tableName, true);
        }
        return regularize(schemaName, true) + "." + regularize(tableName, true);
    }

    /**
     * Doubles single quotes for use inside a quoted literal, e.g. O'Brien becomes O''Brien; null
     * gives an empty string.
     */
    private String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Returns the first schema whose name equals the given one ignoring case, using the list's
     * spelling; blank input or no match gives null.
     */
    private String findMatchingSchema(java.util.List<DBSchema> schemaList, String schemaName) {
        if (StringUtils.isBlank(schemaName)) {
            return null;
        }
        return schemaList.stream()
                .map(DBSchema::getSchemaName)
                .filter(Objects::nonNull)
                .filter(name -> name.equalsIgnoreCase(schemaName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Decides which result columns belong to the edited table; aliased columns are never written.
     */
    private boolean shouldSkipDataColumn(DbData.Column col, DbData.Column rowIdCol) {
        if (col.isAliased()) {
            return true;
        }
        // Without a row identifier that names a table, every non-aliased column counts as part of
        // the edited table.
        if (rowIdCol == null || StringUtils.isBlank(rowIdCol.getTableName())) {
            return false;
        }
        // A column whose table name is blank is kept; one naming another table, e.g. from a join,
        // is skipped.
        return StringUtils.isNotBlank(col.getTableName())
                && !rowIdCol.getTableName().equalsIgnoreCase(col.getTableName());
    }

    /**
     * Key columns come from the row identifier's referenced column names, which allows a composite
     * key, or else from its own name; no row identifier gives an empty list.
     */
    private java.util.List<String> getFilterColumns(DbData.Column rowIdCol) {
        if (rowIdCol == null) {
            return java.util.List.of();
        }
        if (rowIdCol.getRefColumnNames() != null && !rowIdCol.getRefColumnNames().isEmpty()) {
            return rowIdCol.getRefColumnNames();
        }
        return java.util.List.of(rowIdCol.getName());
    }

    /**
     * Finds the first result column whose name matches ignoring case and returns its entry in
     * props, which is null if the entry is absent.
     */
    private ColumnValue findColumnValue(ArrayList<DbData.Column> cols, Map<String, ColumnValue> props, String columnName) {
        for (DbData.Column col : cols) {
            if (col.getName().equalsIgnoreCase(columnName)) {
                return props.get(col.getColumnKey());
            }
        }
        return null;
    }

    /**
     * Takes a list of key column names and returns them in order, each passed through regularize.
     */
    private java.util.List<String> quoteNames(java.util.List<String> names) {
        // A descending index key column is loaded as "NAME DESC": the order stays outside the quotes.
        return names.stream().map(name -> name.endsWith(" DESC")
                ? regularize(name.substring(0, name.length() - 5), true) + " DESC" : regularize(name, true)).toList();
    }

    /**
     * Builds one ALTER TABLE ... ADD CONSTRAINT line for getTableDiffSql. Only the single-letter
     * codes P, K, U and F are recognised; any other type yields an empty string, so nothing is
     * added for it.
     */
    private String getDb2ConstraintAddStatement(DbTable table, DbTable.Constraint constr) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE ").append(qualifyTable(table.getSchemaName(), table.getName()))
                .append(" ADD CONSTRAINT ")
                .append(regularize(constr.getName(), true)).append(" ");
        // Unlike getTableDDL, which maps the type through toConstraintTypeConstant, this switch
        // compares the raw type string.
        switch (constr.getType()) {
        case "P":
            sql.append("PRIMARY KEY (")
                    .append(String.join(", ", quoteNames(constr.getColumnNames()))).append(")");
            break;
        case "K":
            sql.append("CHECK (").append(constr.getCondition()).append(")");
            break;
        case "U":
            sql.append("UNIQUE (").append(String.join(", ", quoteNames(constr.getColumnNames())))
                    .append(")");
            break;
        case "F":
            sql.append("FOREIGN KEY (")
                    .append(String.join(", ", quoteNames(constr.getColumnNames()))).append(")")
                    .append(" REFERENCES ")
                    .append(getQualifiedObjectName(constr.getRefSchema(), constr.getRefTable(), null))
                    .append(" (").append(constr.getRefColumns()).append(")");
            break;
        default:
            return "";
        }
        sql.append(";\n");
        return sql.toString();
    }

    /**
     * Builds one CREATE INDEX line for getTableDiffSql; the table is always schema-qualified
     * through qualifyTable, while the index name drops a schema equal to defaultSchema.
     */
    private String getDb2IndexAddStatement(DbTable table, DbTable.Index idx) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE");
        if (idx.isUnique()) {
            sql.append(" UNIQUE");
        }
        sql.append(" INDEX ")
                .append(getQualifiedObjectName(idx.getSchemaName(), idx.getIndexName(), null))
                .append(" ON ").append(qualifyTable(table.getSchemaName(), table.getName()))
                .append(" (")
                .append(String.join(", ", quoteNames(idx.getColumnNames()))).append(")");
        // Of the catalog's index types (REG, CLUS, DIM, BLOK) only a clustering index is written,
        // as CLUSTER after the column list.
        if ("CLUS".equalsIgnoreCase(idx.getType())) {
            sql.append(" CLUSTER");
        }
        sql.append(";\n");
        return sql.toString();
    }

    // ─────────────────────────── Lock monitoring ───────────────────────────

    public boolean supportLockMonitoring() {
        // Enables the lock monitoring feature that reads getLockSnapshotSql.
        return true;
    }

    /**
     * Builds the lock snapshot query, which needs no parameters.
     */
    public com.evdero.common.dto.SqlWrapper getLockSnapshotSql() {
        // Each lock is labelled SCHEMA.TABLE when it is a table lock found in SYSCAT.TABLES, else
        // TBSPACE: with the table space name, else LOCK: with its type. Rows with the same label,
        // type and mode are merged, and the application handles are listed in ascending order, as
        // holders for status G or H and as waiters for W.
        String sql = """
                WITH lock_rows AS (
                    SELECT
                        CASE
                            WHEN l.LOCK_OBJECT_TYPE IN ('TABLE', 'TAB')
                                 AND t.TABNAME IS NOT NULL
                                 THEN RTRIM(t.TABSCHEMA) || '.' || RTRIM(t.TABNAME)
                            WHEN l.TBSP_ID IS NOT NULL AND ts.TBSPACE IS NOT NULL
                                 THEN 'TBSPACE:' || RTRIM(ts.TBSPACE)
                            ELSE 'LOCK:' || COALESCE(l.LOCK_OBJECT_TYPE, 'UNKNOWN')
                        END AS object_id,

                        COALESCE(l.LOCK_OBJECT_TYPE, 'LOCK') AS object_type,
                        COALESCE(l.LOCK_MODE, 'UNKNOWN') AS lock_mode,
                        l.APPLICATION_HANDLE AS session_id,
                        COALESCE(l.LOCK_STATUS, '') AS lock_status

                    FROM TABLE(MON_GET_LOCKS(NULL, -2)) AS l
                    LEFT JOIN SYSCAT.TABLES t
                        ON l.TAB_FILE_ID = t.TABLEID
                        AND l.TBSP_ID = t.TBSPACEID
                    LEFT JOIN SYSCAT.TABLESPACES ts
                        ON l.TBSP_ID = ts.TBSPACEID
                )
                SELECT
                    object_id,
                    object_type,
                    lock_mode,
                    LISTAGG(CASE WHEN lock_status IN ('G', 'H') THEN VARCHAR(session_id) END, ',')
                        WITHIN GROUP (ORDER BY session_id) AS holders,
                    LISTAGG(CASE WHEN lock_status = 'W' THEN VARCHAR(session_id) END, ',')
                        WITHIN GROUP (ORDER BY session_id) AS waiters
                FROM lock_rows
                GROUP BY object_id, object_type, lock_mode
                """;
        // The query text is passed with the false flag and without parameters.
        return new com.evdero.common.dto.SqlWrapper(sql, false);
    }
}
