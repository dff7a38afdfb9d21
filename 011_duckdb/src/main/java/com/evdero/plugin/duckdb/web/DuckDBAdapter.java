/*
 * Adapts the generic database tool layer to DuckDB by overriding AbstractAdapter hooks that return
 * SQL text, type mappings and identifier rules. Most methods are stateless string builders, and
 * many route schema, table, column, index and constraint names through regularize, directly or via
 * qualifyTable, which either quotes a name verbatim or upper-cases it. The only mutable state is
 * defaultSchema: initDefaultSchema or changeDefaultSchema sets it, and getDefaultSchema reads it
 * with a fallback of "main". The row-edit builders turn a column list plus a value map into
 * parameterized statements whose ? placeholders follow the order of their params list.
 * getTableDiffSql compares two table snapshots by object id and emits a script of ALTER, DROP and
 * CREATE statements.
 */
package com.evdero.plugin.duckdb.web;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

/**
 * DuckDB数据库适配器
 *
 */
@Slf4j
public class DuckDBAdapter extends AbstractAdapter {

    /** 默认DuckDB schema */
    private String defaultSchema;


    /**
     * Lists the object categories shown at the top level for a DuckDB connection; a fresh array is
     * built on every call, so a caller that modifies it affects no other caller.
     */
    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]{
                ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.SEQUENCE,
                ObjectType.INDEX, ObjectType.EXTENSION, ObjectType.TYPE, ObjectType.SECRET
        };
    }

    /**
     * Only updates the cached field read by getDefaultSchema; no statement is issued here, and the
     * SQL that switches the session schema comes from getChangeSchemaSQL.
     */
    @Override
    public void changeDefaultSchema(String schemaName) {
        this.defaultSchema = schemaName;
    }

    @Override
    public String getChangeSchemaSQL(String schemaName) {
        // The schema name is placed between single quotes exactly as given, without regularize, so
        // "sales" yields SET SCHEMA 'sales'.
        return "SET SCHEMA '" + schemaName + "'";
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Two labelled queries: a one-row server summary with a fixed type label plus version(),
        // and the extension list read from the duckdb_extensions() table function.
        return List.of(
                infoQuery("Server", "SELECT 'DuckDB' as type, version() as version"),
                infoQuery("Extensions", "SELECT extension_name, loaded, installed, description FROM duckdb_extensions()")
        );
    }

    @Override
    public String getDateExpression(String dateString, String javaPattern) {
        // javaPattern is not used; the text is embedded as-is inside DATE('...'), so it must
        // already be in a form DuckDB's DATE cast accepts.
        return "DATE('" + dateString + "')";
    }

    @Override
    public String getTsExpression(String timestampString, String format, int scale) {
        // format and scale are ignored; the timestamp text is wrapped in TIMESTAMP('...')
        // unchanged, just as getDateExpression does for dates.
        return "TIMESTAMP('" + timestampString + "')";
    }


    @Override
    public String[] getTypeNames() {
        // These names are the choices offered for column types; getSqlType handles the signed,
        // floating, text, binary and temporal ones explicitly, while the unsigned names fall to
        // its OTHER default.
        return new String[]{
                "BOOLEAN", "TINYINT", "SMALLINT", "INTEGER", "BIGINT", "HUGEINT",
                "UTINYINT", "USMALLINT", "UINTEGER", "UBIGINT",
                "FLOAT", "DOUBLE", "DECIMAL",
                "VARCHAR", "CHAR", "BINARY", "VARBINARY", "BLOB",
                "DATE", "TIME", "TIMESTAMP", "INTERVAL"
        };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps insertion order, so the four entries come back in the listed order;
        // keys equal values and match the strings switched on in toConstraintTypeConstant and
        // getDuckDbConstraintAddStatement.
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("PRIMARY KEY", "PRIMARY KEY");
        constraintMap.put("FOREIGN KEY", "FOREIGN KEY");
        constraintMap.put("UNIQUE", "UNIQUE");
        constraintMap.put("CHECK", "CHECK");
        return constraintMap;
    }

    @Override
    public String[] getIndexTypes() {
        // No index type choices are offered, although toIndexTypeConstant still accepts BTREE and
        // HASH names.
        return new String[0];
    }

    @Override
    public int toIndexTypeConstant(String indexType) {
        // Null or blank input maps to 0, the same code an unrecognized name gets.
        if (indexType == null || indexType.isBlank()) return 0;
        // Trimming and upper-casing with Locale.ROOT makes the match case-insensitive: " hash "
        // becomes "HASH" and then 3. BTREE and HASH share code 3, so a round trip through
        // fromIndexTypeConstant always yields "BTREE".
        return switch (indexType.trim().toUpperCase(Locale.ROOT)) {
            case "BTREE", "HASH" -> 3;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int typeConstant) {
        // Only code 3 is known; any other value, including 0 from an unrecognized name, yields the
        // lowercase text "unknown".
        return switch (typeConstant) {
            case 3 -> "BTREE";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String consType) {
        if (consType == null || consType.isBlank()) return 0;
        // Codes 1 to 4 are the inverse of fromConstraintTypeConstant, so " unique " trims and
        // upper-cases to "UNIQUE", maps to 3, and maps back to "UNIQUE".
        return switch (consType.trim().toUpperCase(Locale.ROOT)) {
            case "CHECK" -> 1;
            case "PRIMARY KEY" -> 2;
            case "UNIQUE" -> 3;
            case "FOREIGN KEY" -> 4;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int constraintType) {
        return switch (constraintType) {
            case 1 -> "CHECK";
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            default -> "UNKNOWN";
        };
    }

    @Override
    public String convertDateFormater(String javaFormat,int scale) {
        // Java 日期格式转换为 DuckDB 的 % 格式
        String format = javaFormat;
        // String.replace is literal and case-sensitive, so month "MM" and minute "mm" never
        // collide. "yyyy-MM-dd HH:mm:ss" becomes "%Y-%m-%d %H:%M:%S". Tokens not listed here, such
        // as "yy" or "SSS", pass through unchanged, and scale is not used.
        format = format.replace("yyyy", "%Y");
        format = format.replace("MM", "%m");
        format = format.replace("dd", "%d");
        format = format.replace("HH", "%H");
        format = format.replace("mm", "%M");
        format = format.replace("ss", "%S");
        return format;
    }

    @Override
    public int getSqlType(String typeName) {
        // typeName must be non-null, or replaceAll throws NullPointerException. The greedy pattern
        // removes everything from the first "(" to the last ")" before upper-casing, so
        // "decimal(10,2)" becomes "DECIMAL" and maps to Types.DECIMAL.
        typeName = typeName.replaceAll("\\(.+\\)", "").toUpperCase(Locale.ROOT);
        return switch (typeName) {
            case "BOOLEAN" -> java.sql.Types.BOOLEAN;
            case "TINYINT" -> java.sql.Types.TINYINT;
            case "SMALLINT" -> java.sql.Types.SMALLINT;
            case "INTEGER", "INT" -> java.sql.Types.INTEGER;
            case "BIGINT" -> java.sql.Types.BIGINT;
            // HUGEINT is reported as BIGINT. INTERVAL and every unlisted name, such as UBIGINT or
            // UTINYINT, fall to Types.OTHER.
            case "HUGEINT" -> java.sql.Types.BIGINT;
            case "FLOAT" -> java.sql.Types.FLOAT;
            case "DOUBLE" -> java.sql.Types.DOUBLE;
            case "DECIMAL","NUMERIC" -> java.sql.Types.DECIMAL;
            case "VARCHAR", "CHAR" -> java.sql.Types.VARCHAR;
            case "BINARY", "BYTEA" -> java.sql.Types.BINARY;
            case "VARBINARY" -> java.sql.Types.VARBINARY;
            case "BLOB" -> java.sql.Types.BLOB;
            case "DATE" -> java.sql.Types.DATE;
            case "TIME" -> java.sql.Types.TIME;
            case "TIMESTAMP" -> java.sql.Types.TIMESTAMP;
            case "INTERVAL" -> java.sql.Types.OTHER;
            default -> java.sql.Types.OTHER;
        };
    }

    @Override
    public String getNativeType(int sqlType) {
        // This mapping is not the exact inverse of getSqlType: CHAR collapses to "VARCHAR", and
        // any unlisted code such as Types.NUMERIC or Types.OTHER also yields "VARCHAR". HUGEINT
        // therefore comes back as "BIGINT".
        return switch (sqlType) {
            case java.sql.Types.BOOLEAN -> "BOOLEAN";
            case java.sql.Types.TINYINT -> "TINYINT";
            case java.sql.Types.SMALLINT -> "SMALLINT";
            case java.sql.Types.INTEGER -> "INTEGER";
            case java.sql.Types.BIGINT -> "BIGINT";
            case java.sql.Types.FLOAT -> "FLOAT";
            case java.sql.Types.DOUBLE -> "DOUBLE";
            case java.sql.Types.DECIMAL -> "DECIMAL";
            case java.sql.Types.VARCHAR, java.sql.Types.CHAR -> "VARCHAR";
            case java.sql.Types.BINARY -> "BINARY";
            case java.sql.Types.VARBINARY -> "VARBINARY";
            case java.sql.Types.BLOB -> "BLOB";
            case java.sql.Types.DATE -> "DATE";
            case java.sql.Types.TIME -> "TIME";
            case java.sql.Types.TIMESTAMP -> "TIMESTAMP";
            default -> "VARCHAR";
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        // Only tables and views are offered for export.
        return List.of(ObjectType.TABLE, ObjectType.VIEW);
    }

    @Override
    public String getQuerySql(DbObject dbObject, String sessionSchema) {
        // sessionSchema is not used; the statement is always qualified with the object's own
        // schema, and both parts pass through regularize, so each is either quoted or upper-cased.
        String objectName = regularize(dbObject.getObjectName(), true);
        String schemaName = regularize(dbObject.getSchemaName(), true);

        return "SELECT * FROM " + schemaName + "." + objectName;
    }

    @Override
    public String getEditSql(DbObject dbObject, String sessionUser) {
        // Editing reuses the plain SELECT; sessionUser fills the sessionSchema slot, which
        // getQuerySql ignores.
        return getQuerySql(dbObject, sessionUser);
    }

    @Override
    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        // An empty list falls back to "main"; otherwise the first element's schema name becomes
        // the default. A null list throws NullPointerException at isEmpty.
        if(schemaList.isEmpty()) {
            defaultSchema = "main";
            return defaultSchema;
        }else{
            // 没有 schema 时默认 "main"，否则取列表中的第一个 schema
            defaultSchema = schemaList.getFirst().getSchemaName();
            return defaultSchema;
        }
    }
    @Override
    public String getDefaultSchema() {
        // Returns "main" until initDefaultSchema or changeDefaultSchema has stored a value.
        return defaultSchema != null ? defaultSchema : "main";
    }

    @Override
    public String regularize(String str, boolean withSchema) {
        // Null and empty input come back unchanged rather than quoted or upper-cased.
        if (str == null || str.isEmpty()) {
            return str;
        }
        // 大小写混合等复杂标识符加双引号，否则转为大写
        if (StringUtils.hasComplicateCase(str, withSchema)) {
            // The quoted form keeps the exact spelling. The other branch upper-cases with
            // Locale.ROOT, so the result does not depend on the JVM default locale, where a
            // Turkish locale, for example, would turn "i" into a dotted capital.
            return "\"" + str + "\"";
        } else {
            return str.toUpperCase(Locale.ROOT);
        }
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String indexName =regularize(dbObject.getObjectName(), true);
        // Unlike the index drop in getTableDiffSql, this statement qualifies the index with its
        // schema.
        return new SqlWrapper("DROP INDEX " + schemaName + "." + indexName);
    }

    @Override
    public SqlWrapper getCreateExtensionSql(DbObject dbObject) {
        String extensionName =regularize(dbObject.getObjectName(), true);
        // The text block holds two newline-separated statements that name the same extension,
        // INSTALL first so the extension is present before LOAD runs.
        return new SqlWrapper("""
                INSTALL %s;
                LOAD %s;
                """.formatted(extensionName,extensionName));
    }

    @Override
    public SqlWrapper getDropExtensionSql(DbObject dbObject) {
        String extensionName =regularize(dbObject.getObjectName(), true);
        // Extensions carry no schema, so only the regularized name follows UNINSTALL.
        return new SqlWrapper("UNINSTALL " + extensionName);
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String tableName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("DROP TABLE " + schemaName + "." + tableName);
    }
    @Override
    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String viewName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("DROP VIEW " + schemaName + "." + viewName);
    }

    @Override
    public SqlWrapper getDropTypeSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String typeName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("DROP TYPE " + schemaName + "." + typeName);
    }

    @Override
    public SqlWrapper getDropSecretSql(DbObject dbObject) {
        String secretName = regularize(dbObject.getObjectName(), true);
        // Secrets are dropped by name alone, with no schema qualifier.
        return new SqlWrapper("DROP SECRET " + secretName);
    }
    
    /**
     * 构建 INSERT 语句
     */
    @Override
    public SqlWrapper getInsertSqlWrapper(String schemaName ,String tableName, 
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, 
                                          Map<String, ColumnValue> columnValueMap) {
        // A column enters the insert only when it is not aliased, belongs to the same table as
        // rowIdColumn (names compared case-insensitively), and its map entry is non-null, has a
        // non-null value and is marked changed. Each accepted column appends its name and pushes
        // its value, so placeholder i binds params entry i.
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(schemaName).append('.').append(tableName).append(" (");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (!column.isAliased()) {
                if (column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                    ColumnValue cv = columnValueMap.get(column.getColumnKey());
                    if (cv != null && cv.getValue()!=null&& cv.isChanged()) {
                        sb.append(column.getName()).append(", ");
                        params.add(cv.getValue());
                    }
                }
            }
        }
        // The last two characters are removed to drop the trailing ", ". With qualifying columns a
        // and b the result is "INSERT INTO s.t (a, b) VALUES (?, ?)".
        sb.delete(sb.length() - 2, sb.length()).append(") VALUES (");
        // One "?, " is written per collected value, and the trailing separator is trimmed just as
        // in the column list.
        for (int i = 0; i < params.size(); i++) {
            sb.append("?, ");
        }
        sb.delete(sb.length() - 2, sb.length()).append(")");

        return new SqlWrapper(sb.toString(), params);
    }

    @Override
    public SqlWrapper getUpdateSqlWrapper(String schemaName , String tableName, 
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, 
                                          Map<String, ColumnValue> columnValueMap) {
        // The SET list uses the same aliasing and table filters as the insert, but it keeps
        // changed entries whose value is null, so an edit can set a column to NULL.
        StringBuilder sb = new StringBuilder("UPDATE ");
        sb.append(schemaName).append('.').append(tableName).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (!column.isAliased()) {
                if (column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                    ColumnValue cv = columnValueMap.get(column.getColumnKey());
                    if (cv != null && cv.isChanged()) {
                        sb.append(column.getName()).append(" = ?, ");
                        params.add(cv.getValue());
                    }
                }
            }
        }
        // Removes the trailing ", " left by the last SET entry before the WHERE clause is added.
        sb.delete(sb.length() - 2, sb.length());
        // Build Where Clause
        sb.append(" WHERE ");
        // Key columns are those whose names appear in rowIdColumn.getRefColumnNames(), joined with
        // " and ". Their getOriginalValueOrCurrent values are appended after every SET value, so
        // SET x = ?, y = ? WHERE ID = ? binds [x, y, id] in that order.
        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                // Every key column must have an entry in columnValueMap, or the
                // getOriginalValueOrCurrent call throws NullPointerException.
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        sb.append(whereCondition);

        return new SqlWrapper(sb.toString(), params);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String schemaName , String tableName, 
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, 
                                          Map<String, ColumnValue> columnValueMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        // Unlike the insert and update builders, this one writes the schema prefix only when
        // schemaName is non-null and non-empty; otherwise the bare table name is used.
        if (schemaName != null &&  ! schemaName.isEmpty()) {
            sb.append(schemaName).append('.');
        }
        sb.append(tableName);

        ArrayList<Object> params = new ArrayList<>();
        // Build Where Clause
        sb.append(" WHERE ");
        // The WHERE clause uses the same key-column rule as the update, so params holds only the
        // key values in column-list order.
        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        sb.append(whereCondition);
        return new SqlWrapper(sb.toString(), params);
    }

    @Override
    public String getCreateTableSql(String schemaName) {
        // Returns an editable starter statement in which only the schema is substituted;
        // table_name and the sample columns are placeholders for the user to replace.
        return """
                CREATE TABLE %s.table_name (
                    id INTEGER PRIMARY KEY,
                    name VARCHAR NOT NULL,
                    created_at TIMESTAMP DEFAULT current_timestamp
                );
                """.formatted(schemaName);
    }

    @Override
    public String getCreateViewSql(String schemaName) {
        // The schema is substituted twice, once for the view and once for the table in the SELECT,
        // so both names resolve in the same schema.
        return """
                CREATE VIEW %s.view_name AS
                SELECT id, name FROM %s.table_name;
                """.formatted(schemaName,schemaName);
    }

    @Override
    public String getCreateIndexSql(String schemaName) {
        // Both the index name and the table reference are prefixed with the same schema.
        return """
                CREATE INDEX %s.index_name ON %s.table_name (column_name);
                """.formatted(schemaName,schemaName);
    }

    @Override
    public String getDropMViewSql(String schemaName) {
        // An empty string is returned here and by each following template method through
        // getCreateTriggerSql, so no starter statement is offered for those object kinds.
        return  "";
    }

    @Override
    public String getCreateSynonymSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateDbLinkSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateTablespaceSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateDirectorySql(String schemaName) {
        return "";
    }

    @Override
    public String getCreatePackageSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateDbmsJobSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateSequenceSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateFunctionSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateProcedureSql(String schemaName) {
        return "";
    }

    @Override
    public String getCreateTriggerSql(String schemaName) {
        return "";
    }

    @Override
    protected String getTableDiffSql(DbTable currentTable, DbTable originalTable) {
        // currentObject addresses the table by its new schema and name in every statement after
        // the rename; originalObject is needed only for the RENAME itself.
        String currentObject = qualifyTable(currentTable.getSchemaName(), currentTable.getName());
        String originalObject = qualifyTable(originalTable.getSchemaName(), originalTable.getName());
        StringBuilder sb = new StringBuilder();

        // The rename is written first, so the later statements that use currentObject refer to a
        // table that already carries the new name.
        if (!Objects.equals(currentTable.getName(), originalTable.getName())) {
            sb.append("ALTER TABLE ").append(originalObject)
                    .append(" RENAME TO ").append(regularize(currentTable.getName(), true)).append(";\n");
        }

        // A column with a blank name or type is skipped entirely, neither added nor compared.
        for (DbColumn currentColumn : currentTable.getColumns()) {
            if (StringUtils.isBlank(currentColumn.getName()) || StringUtils.isBlank(currentColumn.getTypeName())) {
                continue;
            }

            // Columns are paired by object id rather than by name, so a renamed column becomes
            // RENAME COLUMN instead of a drop followed by an add.
            DbColumn originalColumn = originalTable.getColumns().stream()
                    .filter(column -> Objects.equals(column.getObjectId(), currentColumn.getObjectId()))
                    .findFirst()
                    .orElse(null);

            // No counterpart means the column is new. It is added with its type, an optional
            // DEFAULT clause and NOT NULL, and continue then skips the comparisons below.
            if (originalColumn == null) {
                sb.append("ALTER TABLE ").append(currentObject).append(" ADD COLUMN ")
                        .append(regularize(currentColumn.getName(), true)).append(" ")
                        .append(currentColumn.getTypeName());
                if (StringUtils.isNotBlank(currentColumn.getValue())) {
                    sb.append(" DEFAULT ").append(currentColumn.getDefaultValue());
                }
                if (!currentColumn.isNullable()) {
                    sb.append(" NOT NULL");
                }
                sb.append(";\n");
                continue;
            }

            // The rename uses the original name as its source, and the type, default and
            // nullability statements that follow already use the new name, so this step has to
            // come first for each column.
            if (!Objects.equals(currentColumn.getName(), originalColumn.getName())) {
                sb.append("ALTER TABLE ").append(currentObject).append(" RENAME COLUMN ")
                        .append(regularize(originalColumn.getName(), true)).append(" TO ")
                        .append(regularize(currentColumn.getName(), true)).append(";\n");
            }
            // Types are compared as raw strings, so "integer" against "INTEGER" still emits SET
            // DATA TYPE.
            if (!Objects.equals(currentColumn.getTypeName(), originalColumn.getTypeName())) {
                sb.append("ALTER TABLE ").append(currentObject).append(" ALTER COLUMN ")
                        .append(regularize(currentColumn.getName(), true)).append(" SET DATA TYPE ")
                        .append(currentColumn.getTypeName()).append(";\n");
            }
            if (!Objects.equals(currentColumn.getValue(), originalColumn.getValue())) {
                sb.append("ALTER TABLE ").append(currentObject).append(" ALTER COLUMN ")
                        .append(regularize(currentColumn.getName(), true));
                // A blank new default becomes DROP DEFAULT; anything else is written verbatim
                // after SET DEFAULT.
                if (StringUtils.isBlank(currentColumn.getDefaultValue())) {
                    sb.append(" DROP DEFAULT;\n");
                } else {
                    sb.append(" SET DEFAULT ").append(currentColumn.getDefaultValue()).append(";\n");
                }
            }
            // A change from false to true emits DROP NOT NULL; a change from true to false emits
            // SET NOT NULL.
            if (!Objects.equals(currentColumn.isNullable(), originalColumn.isNullable())) {
                sb.append("ALTER TABLE ").append(currentObject).append(" ALTER COLUMN ")
                        .append(regularize(currentColumn.getName(), true))
                        .append(currentColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL")
                        .append(";\n");
            }
        }

        // An original column whose object id no longer appears in the current table is dropped,
        // after all the add and alter statements.
        for (DbColumn originalColumn : originalTable.getColumns()) {
            if (currentTable.getColumns().stream()
                    .noneMatch(column -> Objects.equals(column.getObjectId(), originalColumn.getObjectId()))) {
                sb.append("ALTER TABLE ").append(currentObject).append(" DROP COLUMN ")
                        .append(regularize(originalColumn.getName(), true)).append(";\n");
            }
        }

        // Constraints without a name are skipped. The others are paired by object id, and an
        // unmatched one is added as new.
        for (DbTable.Constraint currentConstraint : currentTable.getConstraints()) {
            if (StringUtils.isBlank(currentConstraint.getName())) {
                continue;
            }

            DbTable.Constraint originalConstraint = originalTable.getConstraints().stream()
                    .filter(constraint -> Objects.equals(constraint.getObjectId(), currentConstraint.getObjectId()))
                    .findFirst()
                    .orElse(null);

            if (originalConstraint == null) {
                sb.append(getDuckDbConstraintAddStatement(currentTable, currentConstraint));
                continue;
            }

            // A change to the name, type, condition, referenced table or referenced columns is
            // handled by dropping the constraint under its original name and adding it again from
            // the current definition.
            if (!Objects.equals(currentConstraint.getName(), originalConstraint.getName())
                    || !Objects.equals(currentConstraint.getType(), originalConstraint.getType())
                    || !Objects.equals(currentConstraint.getCondition(), originalConstraint.getCondition())
                    || !Objects.equals(currentConstraint.getRefTable(), originalConstraint.getRefTable())
                    || !Objects.equals(currentConstraint.getRefColumns(), originalConstraint.getRefColumns())) {
                sb.append("ALTER TABLE ").append(currentObject).append(" DROP CONSTRAINT ")
                        .append(regularize(originalConstraint.getName(), true)).append(";\n");
                sb.append(getDuckDbConstraintAddStatement(currentTable, currentConstraint));
            }
        }

        // A constraint whose object id disappeared from the current table is dropped by its
        // original name.
        for (DbTable.Constraint originalConstraint : originalTable.getConstraints()) {
            if (currentTable.getConstraints().stream()
                    .noneMatch(constraint -> Objects.equals(constraint.getObjectId(), originalConstraint.getObjectId()))) {
                sb.append("ALTER TABLE ").append(currentObject).append(" DROP CONSTRAINT ")
                        .append(regularize(originalConstraint.getName(), true)).append(";\n");
            }
        }

        // An index needs a name and at least one column; otherwise it is skipped, which also keeps
        // getDuckDbIndexAddStatement from writing an empty "()".
        for (DbTable.Index currentIndex : currentTable.getIndices()) {
            if (StringUtils.isBlank(currentIndex.getIndexName())
                    || currentIndex.getColumnNames() == null
                    || currentIndex.getColumnNames().isEmpty()) {
                continue;
            }

            DbTable.Index originalIndex = originalTable.getIndices().stream()
                    .filter(index -> Objects.equals(index.getObjectId(), currentIndex.getObjectId()))
                    .findFirst()
                    .orElse(null);

            if (originalIndex == null) {
                sb.append(getDuckDbIndexAddStatement(currentTable, currentIndex));
                continue;
            }

            // Any difference in name, uniqueness or column list leads to a DROP INDEX under the
            // original name, followed by a CREATE INDEX from the current definition.
            if (!Objects.equals(currentIndex.getIndexName(), originalIndex.getIndexName())
                    || !Objects.equals(currentIndex.isUnique(), originalIndex.isUnique())
                    || !Objects.equals(currentIndex.getColumnNames(), originalIndex.getColumnNames())) {
                sb.append("DROP INDEX ").append(regularize(originalIndex.getIndexName(), true)).append(";\n");
                sb.append(getDuckDbIndexAddStatement(currentTable, currentIndex));
            }
        }

        // An index whose object id is gone from the current table is dropped by its original name.
        for (DbTable.Index originalIndex : originalTable.getIndices()) {
            if (currentTable.getIndices().stream()
                    .noneMatch(index -> Objects.equals(index.getObjectId(), originalIndex.getObjectId()))) {
                sb.append("DROP INDEX ").append(regularize(originalIndex.getIndexName(), true)).append(";\n");
            }
        }

        return sb.toString();
    }

    /**
     * 获取表的DDL
     * <p>
     * schema格式 SCHEMA.TABLE_NAME
     * @param table 表对象（使用这个的对象名和Schema明）
     * @param option 对象获取选项
     * @return 表DDL语句
     */
    @Override
    public String getTableDDL(DbTable table, ObjectOption option) {

        String schemaName = table.getSchemaName();
        String tableName = table.getName();

        String printSchemaName = regularize(schemaName, true);
        String printTableName = regularize(tableName, true);
        // The withSchema option decides whether the table is schema-qualified, and the same
        // qualifiedName is reused in the CREATE INDEX lines below.
        String qualifiedName = option.isWithSchema()?(printSchemaName + "." + printTableName):printTableName;
        StringBuilder ddl = new StringBuilder();

        // 使用原生SQL构建DDL
        ddl.append("CREATE TABLE ").append(qualifiedName).append(" (\n");

        // 只有主键约束会写入表定义
        boolean hasPrimaryKey = table.getConstraints().stream()
                .anyMatch(constraint -> "PRIMARY KEY".equals(constraint.getType()));

        // 添加列定义
        List<DbColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            DbColumn column = columns.get(i);
            String columnName = regularize(column.getName(), true);
            // Each column is written as four spaces, the regularized name and the type text, with
            // the type left unchanged.
            ddl.append("    ").append(columnName).append(" ").append(column.getTypeName());

            // 添加约束
            if (!column.isNullable()) {
                ddl.append(" NOT NULL");
            }

            // 添加默认值
            if (column.getValue() != null && !column.getValue().isBlank()) {
                // The default comes from getValue and is written verbatim, not quoted or
                // regularized, so it must already be valid SQL expression text.
                ddl.append(" DEFAULT ").append(column.getValue());
            }

            // A comma follows every column except the last, and follows the last one too when a
            // PRIMARY KEY clause comes next. Two columns plus a key give "a,", "b," and then the
            // CONSTRAINT line; without a key, b has no comma.
            if (i < columns.size() - 1 || hasPrimaryKey) {
                ddl.append(",\n");
            }
        }

        // 添加主键约束
        for (DbTable.Constraint constraint : table.getConstraints()) {
            // Only the first PRIMARY KEY constraint is written, thanks to the break. UNIQUE, CHECK
            // and FOREIGN KEY constraints do not appear in this DDL.
            if ("PRIMARY KEY".equals(constraint.getType())) {
                String constraintName = regularize(constraint.getName(), true);
                ddl.append("    CONSTRAINT ").append(constraintName)
                   .append(" PRIMARY KEY (")
                   .append(String.join(", ", constraint.getColumnNames()
                           .stream().map(col -> regularize(col, true)).toList()))
                   .append(")");
                break;
            }
        }

        // The closing parenthesis goes on its own line, after the last column or the key clause.
        ddl.append("\n);\n");

        // 添加索引定义
        if (option.isWithIndex()) {
            // Every index not flagged as the primary index becomes a separate CREATE [UNIQUE]
            // INDEX statement. The index name itself is never schema-qualified, while the table
            // reference follows qualifiedName.
            for (DbTable.Index index : table.getIndices()) {
                if (!index.isPrimaryIndex()) {
                    String indexName = regularize(index.getIndexName(), true);
                    ddl.append("CREATE ").append(index.isUnique() ? "UNIQUE " : "").append("INDEX ").append(indexName)
                       .append(" ON ").append(qualifiedName)
                       .append(" (")
                       .append(String.join(", ", index.getColumnNames()
                               .stream().map(col -> regularize(col, true)).toList()))
                       .append(");\n");
                }
            }
        }

        return ddl.toString();
    }

    @Override
    public boolean toggleTrigger() {
        return false;
    }

    private String qualifyTable(String schemaName, String tableName) {
        // Both parts pass through regularize and are joined with a dot, giving the two-part name
        // used across the diff statements.
        return regularize(schemaName, true) + "." + regularize(tableName, true);
    }

    private String getDuckDbConstraintAddStatement(DbTable currentTable, DbTable.Constraint currentConstraint) {
        // The constraint's getCondition text is inserted verbatim as the column list or check
        // expression, and for a foreign key the referenced columns are appended as returned by
        // getRefColumns.
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ")
                .append(qualifyTable(currentTable.getSchemaName(), currentTable.getName()))
                .append(" ADD ");

        // A null type throws NullPointerException at this string switch. A type outside the four
        // known names returns an empty string, so the diff script gains nothing for that
        // constraint.
        switch (currentConstraint.getType()) {
            case "PRIMARY KEY" -> sb.append("PRIMARY KEY (").append(currentConstraint.getCondition()).append(")");
            case "UNIQUE" -> sb.append("UNIQUE (").append(currentConstraint.getCondition()).append(")");
            case "CHECK" -> sb.append("CHECK (").append(currentConstraint.getCondition()).append(")");
            case "FOREIGN KEY" -> sb.append("FOREIGN KEY (").append(currentConstraint.getCondition()).append(")")
                    .append(" REFERENCES ").append(qualifyTable(currentConstraint.getRefSchema(), currentConstraint.getRefTable()))
                    .append(" (").append(currentConstraint.getRefColumns()).append(")");
            default -> {
                return "";
            }
        }

        sb.append(";\n");
        return sb.toString();
    }

    private String getDuckDbIndexAddStatement(DbTable currentTable, DbTable.Index currentIndex) {
        // Column names are regularized and joined with ", " through reduce; an empty list would
        // reduce to "" and produce "()".
        return "CREATE " + (currentIndex.isUnique() ? "UNIQUE " : "") + "INDEX "
                + regularize(currentIndex.getIndexName(), true)
                + " ON " + qualifyTable(currentTable.getSchemaName(), currentTable.getName())
                + " (" + currentIndex.getColumnNames().stream()
                .map(column -> regularize(column, true))
                .reduce((left, right) -> left + ", " + right)
                .orElse("") + ");\n";
    }


}
