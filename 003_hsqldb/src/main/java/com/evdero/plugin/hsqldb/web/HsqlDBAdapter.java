/*
 * Supplies HSQLDB-specific SQL text and type mappings to the shared adapter base. It maps JDBC
 * type codes and type names in both directions, turns index and constraint labels into small
 * integer codes, and builds SELECT, INSERT/UPDATE/DELETE, DROP, ALTER TRIGGER and example CREATE
 * statements from the common DTOs. Most identifiers pass through regularize, which either
 * double-quotes a name or upper-cases it. The only state, defaultSchema, is set by
 * initDefaultSchema or changeDefaultSchema and decides whether getQuerySql adds a schema prefix,
 * so one of those should run before queries are built. Edited tables become ALTER scripts by
 * comparing them with their original, whole tables become CREATE TABLE scripts, and SQL scripts
 * are split into blocks by the HSQLDB parser.
 */
package com.evdero.plugin.hsqldb.web;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.hsqldb.HsqldbAstParserUtil;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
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

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HsqlDBAdapter extends AbstractAdapter {

    /**
     * Schema that getQuerySql treats as implicit. It is written only by changeDefaultSchema and
     * initDefaultSchema, and stays null until one of them runs; getDefaultSchema reports PUBLIC in
     * that case.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        // Object kinds shown at the top level. INDEX and CONSTRAINT appear here but not in
        // exportableType.
        return new ObjectType[]{
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.PROCEDURE,
                ObjectType.TRIGGER,
                ObjectType.INDEX,
                ObjectType.SEQUENCE,
                ObjectType.CONSTRAINT
        };
    }

    @Override
    public void changeDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public String getDateExpression(String dateString, String javaPattern) {
        // The format is fixed to YYYY-MM-DD, so dateString must already be in year-month-day form.
        // The value is placed inside single quotes as given.
        return "TO_DATE('" + dateString + "', 'YYYY-MM-DD')";
    }

    public String getTsExpression(String timestampString, String pattern, int fractionDigits) {
        // The Java pattern is translated by convertDateFormater. For example, pattern "yyyy-MM-dd
        // HH:mm:ss" with fractionDigits 6 yields TO_TIMESTAMP('<value>', 'YYYY-MM-DD
        // HH24:MI:SS.FF').
        return "TO_TIMESTAMP('" + timestampString + "', '" + convertDateFormater(pattern, fractionDigits) + "')";
    }

    @Override
    public String[] getTypeNames() {
        // Each name listed here has its own case in getSqlType, so any type a user picks from this
        // list resolves to a JDBC code rather than falling to the default.
        return new String[]{"CHAR", "VARCHAR", "LONGVARCHAR", "CLOB", "BINARY", "VARBINARY",
                "LONGVARBINARY", "BLOB","TINYINT", "SMALLINT", "INTEGER", "BIGINT", "NUMERIC",
                "DECIMAL", "REAL", "FLOAT", "DOUBLE","DATE", "TIME", "TIMESTAMP", "BOOLEAN", "UUID"};
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // The one-letter codes match what fromConstraintTypeConstant returns and what
        // getConstraintAddStatement and getTableDDL switch on. LinkedHashMap keeps the insertion
        // order for display.
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("PRIMARY KEY", "p");
        constraintMap.put("FOREIGN KEY", "f");
        constraintMap.put("UNIQUE", "u");
        constraintMap.put("CHECK", "c");
        return constraintMap;
    }

    public String[] getIndexTypes() {
        // An empty array means no index types are offered for selection.
        return new String[0];
    }

    public int toIndexTypeConstant(String indexType) {
        if (indexType == null || indexType.isBlank()){
            return 0;
        }
        // Input is trimmed, upper-cased and has runs of whitespace collapsed before matching. For
        // example, " normal " becomes "NORMAL" and gives 1, while blank or unknown labels give 0.
        String normalized = indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (normalized) {
            case "INDEX", "NORMAL" -> 1;
            case "BTREE" -> 3;
            default -> 0;
        };
    }

    public String fromIndexTypeConstant(int indexTypeConstant) {
        return switch (indexTypeConstant) {
            default -> "unknown";
        };
    }

    public int toConstraintTypeConstant(String constraintType) {
        if (constraintType == null || constraintType.isBlank()){
            return 0;
        }
        String normalized = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        // Both long labels and one-letter codes are accepted. For example, "primary   key"
        // collapses to "PRIMARY KEY" and gives 2, and "R" and "F" both give 4.
        return switch (normalized) {
            case "PRIMARY KEY", "P" -> 2;
            case "FOREIGN KEY", "R", "F" -> 4;
            case "UNIQUE", "U" -> 3;
            case "CHECK", "C" -> 1;
            default -> 0;
        };
    }

    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        // This is the inverse of toConstraintTypeConstant and returns the letters used in
        // getTableConstraintMap. A round trip from "R" gives 4 and then "f", so every foreign-key
        // spelling ends up as "f".
        return switch (constraintTypeConstant) {
            case 2 -> "p";
            case 4 -> "f";
            case 3 -> "u";
            case 1 -> "c";
            default -> "unknown";
        };
    }

    public String convertDateFormater(String javaDateFormater, int fractionDigits) {
        // Replacements are case-sensitive, which keeps month "MM" apart from minute "mm". "HH" is
        // turned into "HH24" before "mm" is handled. For example, "yyyy-MM-dd HH:mm:ss" becomes
        // "YYYY-MM-DD HH24:MI:SS".
        String hsqlPattern = javaDateFormater;
        // Java → Oracle 형식 매핑
        hsqlPattern = hsqlPattern.replace("yyyy", "YYYY"); // 연도 4자리
        hsqlPattern = hsqlPattern.replace("MM", "MM");     // 월
        hsqlPattern = hsqlPattern.replace("dd", "DD");     // 일
        hsqlPattern = hsqlPattern.replace("HH", "HH24");   // 24시간 시간
        hsqlPattern = hsqlPattern.replace("mm", "MI");     // 분
        hsqlPattern = hsqlPattern.replace("ss", "SS");     // 초

        // 밀리초가 아닌 초 단위 소수점 자릿수
        if (fractionDigits > 0) {
            // Any positive digit count adds the same ".FF" suffix; the exact count does not change
            // the pattern.
            hsqlPattern += ".FF";
        }

        return hsqlPattern;
    }

    @Override
    public int getSqlType(String typeName) {
        // Any parenthesised length or precision is removed before matching, so "VARCHAR(255)" and
        // "NUMERIC(10,2)" match as VARCHAR and NUMERIC. A null typeName throws a
        // NullPointerException here.
        typeName = typeName.replaceAll("\\(.+\\)", "").toUpperCase(Locale.ROOT);
        return switch (typeName) {
            case "CHAR" -> Types.CHAR;
            case "VARCHAR", "LONGVARCHAR" -> Types.VARCHAR;
            case "CLOB" -> Types.CLOB;
            case "BINARY" -> Types.BINARY;
            case "VARBINARY", "LONGVARBINARY" -> Types.VARBINARY;
            case "BLOB" -> Types.BLOB;
            case "TINYINT" -> Types.TINYINT;
            case "SMALLINT" -> Types.SMALLINT;
            case "INTEGER", "INT" -> Types.INTEGER;
            case "BIGINT" -> Types.BIGINT;
            case "NUMERIC" -> Types.NUMERIC;
            case "DECIMAL" -> Types.DECIMAL;
            case "REAL" -> Types.REAL;
            case "FLOAT" -> Types.FLOAT;
            case "DOUBLE" -> Types.DOUBLE;
            case "DATE" -> Types.DATE;
            case "TIME" -> Types.TIME;
            case "TIMESTAMP" -> Types.TIMESTAMP;
            case "BOOLEAN" -> Types.BOOLEAN;
            // UUID has no dedicated java.sql.Types constant, so it shares Types.OTHER with
            // unrecognised names.
            case "UUID" -> Types.OTHER;
            default -> Types.OTHER;
        };
    }

    /**
     * Maps a JDBC code to an HSQLDB type name, folding the N-prefixed and time-zone variants into
     * their plain forms. This is not an exact inverse of getSqlType: "LONGVARCHAR" maps to
     * Types.VARCHAR and comes back as "VARCHAR".
     */
    public String getNativeType(int sqlType) {
        // sqlType 값 참조: java.sql.Types 상수
        return switch (sqlType) {
            case Types.CHAR, Types.NCHAR -> "CHAR";
            case Types.VARCHAR, Types.NVARCHAR -> "VARCHAR";
            case Types.LONGVARCHAR, Types.LONGNVARCHAR -> "LONGVARCHAR";
            case Types.CLOB, Types.NCLOB -> "CLOB";
            case Types.BINARY -> "BINARY";
            case Types.VARBINARY -> "VARBINARY";
            case Types.LONGVARBINARY -> "LONGVARBINARY";
            case Types.BLOB -> "BLOB";
            case Types.TINYINT -> "TINYINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.INTEGER -> "INTEGER";
            case Types.BIGINT -> "BIGINT";
            case Types.NUMERIC -> "NUMERIC";
            case Types.DECIMAL -> "DECIMAL";
            case Types.REAL -> "REAL";
            case Types.FLOAT -> "FLOAT";
            case Types.DOUBLE -> "DOUBLE";
            case Types.DATE -> "DATE";
            case Types.TIME -> "TIME";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
            case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
            // Codes without a case, including Types.OTHER, fall back to VARCHAR.
            default -> "VARCHAR";
        };
    }

    public List<ObjectType> exportableType() {
        // Object kinds that can be exported. INDEX and CONSTRAINT are left out, although they are
        // root types.
        return List.of(
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.PROCEDURE,
                ObjectType.TRIGGER,
                ObjectType.SEQUENCE
        );
    }

    public String getQuerySql(DbObject dbObject, String sessionSchema) {
        String objectName = regularize(dbObject.getObjectName(), true);
        String schemaName = regularize(dbObject.getSchemaName(), true);

        // The raw schema name is compared with defaultSchema, not the regularized one. A match
        // gives an unqualified name; otherwise the schema prefix is kept, which is also what
        // happens when defaultSchema is still null and the object has a schema.
        if (Objects.equals(defaultSchema, dbObject.getSchemaName())) {
            return "SELECT * FROM " + objectName;
        } else {
            return "SELECT * FROM " + schemaName + "." + objectName;
        }
    }

    public String getEditSql(DbObject dbObject, String sessionUser) {
        // Editing uses the same SELECT as querying, with the session user passed where getQuerySql
        // expects a session schema.
        return getQuerySql(dbObject, sessionUser);
    }

    /**
     * Picks the default schema and also stores it in defaultSchema as a side effect. Each schema
     * in the list must have a non-null name, because the PUBLIC check calls equals on it.
     */
    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        // HSQLDB는 기본적으로 PUBLIC 스키마를 사용하므로, schemaList가 비어있더라도 PUBLIC을 반환
        if (schemaList.stream().anyMatch(s -> s.getSchemaName().equals("PUBLIC"))) {
            defaultSchema = "PUBLIC";
            return defaultSchema;
        }
        // Without PUBLIC in the list, the first listed schema wins. For example, [APP, SYS] gives
        // APP, and an empty list gives PUBLIC.
        defaultSchema = schemaList.isEmpty() ? "PUBLIC" : schemaList.getFirst().getSchemaName();
        return defaultSchema;
    }

    public String getDefaultSchema() {
        // Falls back to PUBLIC without storing it, so defaultSchema itself stays null.
        return defaultSchema != null ? defaultSchema : "PUBLIC";
    }

    /**
     * 입력 문자열이 대소문자를 구분해야 하는지 판단한 후 처리해줍니다.
     *
     * @param identifierName 테이블, 컬럼 등 보낼 이름
     * @return 쌍따옴표가 적용된 값 혹은 적용되지 않아 대문자로 자동 처리되는 값
     */
    @Override
    public String regularize(String identifierName, boolean checkCase) {
        // Null and empty names are returned unchanged rather than quoted or upper-cased.
        if (identifierName == null || identifierName.isEmpty()) {
            return identifierName;
        }

        // 대소문자를 구분해야 하는지 판단
        if (StringUtils.hasComplicateCase(identifierName, checkCase)) {
            // 쌍따옴표로 감싸서 반환
            return "\"" + identifierName + "\"";
        } else {
            // HSQLDB folds unquoted identifiers to upper case. Upper-casing here therefore gives
            // the name the database stores, and no quotes are needed.
            return identifierName.toUpperCase(Locale.ROOT);
        }
    }

    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // The schema prefix is always included here, unlike getQuerySql, which can omit it for the
        // default schema.
        return new SqlWrapper("DROP INDEX " + schemaName + "." + objectName + ";");
    }

    public SqlWrapper getEnableTriggerSql(DbObject dbObject) {
        // The cast requires a DbTrigger; any other DbObject subtype throws a ClassCastException.
        DbTrigger trigger = (DbTrigger) dbObject;
        String schemaName = regularize(trigger.getSchemaName(), true);
        String triggerName = regularize(trigger.getObjectName(), true);

        return new SqlWrapper("ALTER TRIGGER " + schemaName + "." + triggerName + " ENABLE;");
    }

    public SqlWrapper getDisableTriggerSql(DbObject dbObject) {
        // Mirrors getEnableTriggerSql and has the same DbTrigger requirement; only the
        // ENABLE/DISABLE keyword differs.
        DbTrigger trigger = (DbTrigger) dbObject;
        String schemaName = regularize(trigger.getSchemaName(), true);
        String triggerName = regularize(trigger.getObjectName(), true);

        return new SqlWrapper("ALTER TRIGGER " + schemaName + "." + triggerName + " DISABLE;");
    }

    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("DROP TRIGGER " + schemaName + "." + objectName + ";");
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // CASCADE makes HSQLDB also drop the objects that depend on the table, such as views and
        // foreign keys, instead of refusing the drop.
        return new SqlWrapper("DROP TABLE " + schemaName + "." + objectName + " CASCADE;");
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // Uses CASCADE, as the table drop does, so views built on this view are dropped too.
        return new SqlWrapper("DROP VIEW " + schemaName + "." + objectName + " CASCADE;");
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("DROP SEQUENCE " + schemaName + "." + objectName + ";");
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // No parameter list is given, so the routine is found by its qualified name alone.
        return new SqlWrapper("DROP FUNCTION " + schemaName + "." + objectName + ";");
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("DROP PROCEDURE " + schemaName + "." + objectName + ";");
    }

    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ");
        // The schema and table names are appended as given, without regularize, so callers must
        // pass them ready for SQL.
        sqlBuilder.append(schemaName).append('.').append(tableName).append(" (");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            // Only real (non-aliased) columns that belong to the same table as rowIdColumn are
            // written. Columns joined in from other tables are ignored.
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // Columns with a null or unchanged value are left out, so the database supplies
                // their default or NULL.
                if (cv != null && cv.getValue() != null && cv.isChanged()) {
                    sqlBuilder.append(regularize(column.getName(), true)).append(", ");
                    params.add(cv.getValue());
                }
            }
        }
        // Removes the trailing ", " left by the last column name before the VALUES list opens.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length()).append(") VALUES (");
        // One placeholder per collected parameter, so placeholders and params stay the same length
        // and in the same order.
        for (int i = 0; i < params.size(); i++) {
            sqlBuilder.append("?, ");
        }
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length()).append(")");

        // For example, changed NAME='a' and AGE=3 on table S.T give "INSERT INTO S.T (NAME, AGE)
        // VALUES (?, ?)" with params [a, 3].
        return new SqlWrapper(sqlBuilder.toString(), params);
    }

    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("UPDATE ");
        sqlBuilder.append(schemaName).append('.').append(tableName).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // Unlike the insert, a changed value may be null, so a column can be set to NULL.
                if (cv != null && cv.isChanged()) {
                    sqlBuilder.append(regularize(column.getName(), true)).append(" = ?, ");
                    params.add(cv.getValue());
                }
            }
        }
        // Removes the trailing ", " after the last SET assignment.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        // WHERE 절 구성
        sqlBuilder.append(" WHERE ");
        StringJoiner whereCondition = new StringJoiner(" and ");

        for (DbData.Column column : columns) {
            // rowIdColumn의 참조 컬럼 중에서
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                // PK 컬럼 중에서
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                // Each key column must have an entry in columnValueMap; a missing entry throws a
                // NullPointerException on the next call. The original value is used so the row
                // still matches when its key was edited in the same change.
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // WHERE 조건 파라미터 추가
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        // SET values are added to params before WHERE values, matching the placeholder order. For
        // example, changed NAME with key ID gives "UPDATE S.T SET NAME = ? WHERE ID = ?" with
        // params [newName, originalId].
        sqlBuilder.append(whereCondition);
        return new SqlWrapper(sqlBuilder.toString(), params);
    }

    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> columnValueMap) {
        // DELETE SQL 생성
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DELETE FROM ");
        // The schema prefix is optional here: a null or empty schema gives an unqualified table
        // name.
        if (schemaName != null && !schemaName.isEmpty()) {
            sqlBuilder.append(schemaName).append(".");
        }
        sqlBuilder.append(tableName);

        ArrayList<Object> params = new ArrayList<>();

        // WHERE 절 구성
        sqlBuilder.append(" WHERE ");
        StringJoiner whereCondition = new StringJoiner(" and ");

        for (DbData.Column column : columns) {
            // rowIdColumn의 참조 컬럼 중에서
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                // PK 컬럼 중에서
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                // The same key lookup as in the update applies: every key column needs a value
                // entry, and its original value is what identifies the row.
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // WHERE 조건 파라미터 추가
                params.add(cv.getOriginalValueOrCurrent());
            }
        }
        // For example, key columns A and B give "DELETE FROM S.T WHERE A = ? and B = ?" with
        // params holding the two original values.
        sqlBuilder.append(whereCondition);
        return new SqlWrapper(sqlBuilder.toString(), params);
    }

    public String getCreateTableSql(String schemaName) {
        // Returns an editable example script. Each %s is filled with the same schema name, and the
        // five arguments match the five placeholders.
        return """
            -- Example
            CREATE TABLE %s.table_name (
                id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
                name VARCHAR(255) NOT NULL,
                created_date DATE DEFAULT CURRENT_DATE
            );
            CREATE INDEX %s.idx_name ON %s.table_name (name);
            COMMENT ON TABLE %s.table_name IS 'Table comment';
            COMMENT ON COLUMN %s.table_name.name IS 'Column comment';
            """.formatted(schemaName, schemaName, schemaName, schemaName, schemaName);
    }

    public String getCreateViewSql(String schemaName) {
        return """
            -- Example
            CREATE VIEW %s.view_name AS
            SELECT id, name FROM %s.table_name WHERE active = TRUE;
            """.formatted(schemaName, schemaName);
    }

    public String getCreateFunctionSql(String schemaName) {
        return """
            -- Example
            CREATE FUNCTION %s.function_name(param_name INTEGER)
            RETURNS INTEGER
            LANGUAGE SQL
            RETURN param_name * 2;
            """.formatted(schemaName);
    }

    public String getCreateProcedureSql(String schemaName) {
        return """
            -- Example
            CREATE PROCEDURE %s.procedure_name(IN param_name VARCHAR(100))
            MODIFIES SQL DATA
            BEGIN ATOMIC
                INSERT INTO %s.table_name (name) VALUES (param_name);
            END;
            """.formatted(schemaName, schemaName);
    }

    public String getCreateTriggerSql(String schemaName) {
        return """
            -- Example
            CREATE TRIGGER %s.trigger_name
            BEFORE INSERT ON %s.table_name
            REFERENCING NEW AS newrow
            FOR EACH ROW
            BEGIN ATOMIC
                SET newrow.created_date = CURRENT_DATE;
            END;
            """.formatted(schemaName, schemaName);
    }

    public String getCreateIndexSql(String schemaName) {
        return """
            -- Example
            CREATE INDEX %s.index_name ON %s.table_name (column_name);
            """.formatted(schemaName, schemaName);
    }

    /**
     * The template sets an explicit range, 1 to 999999999, so the sample sequence is bounded.
     */
    public String getCreateSequenceSql(String schemaName) {
        return """
            -- Example
            CREATE SEQUENCE %s.sequence_name
            AS INTEGER
            START WITH 1
            INCREMENT BY 1
            MINVALUE 1
            MAXVALUE 999999999;
            """.formatted(schemaName);
    }

    public String getCreateDbmsJobSql(String schemaName) {
        // Object kinds without HSQLDB templates, here and in the methods below, return an empty
        // string.
        return "";
    }

    public String getDropMViewSql(String schemaName) {
        return "";
    }

    public String getCreateSynonymSql(String schemaName) {
        return "";
    }

    public String getCreateDbLinkSql(String schemaName) {
        return "";
    }

    public String getCreateTablespaceSql(String schemaName) {
        return "";
    }

    public String getCreateDirectorySql(String schemaName) {
        return "";
    }

    public String getCreatePackageSql(String schemaName) {
        return "";
    }

    /**
     * Builds an ALTER script from an edited table and its original. Columns, constraints and
     * indexes are matched by objectId rather than by name, so a rename shows up as the same object
     * with a new name. Names are appended as given, without regularize.
     */
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        StringBuilder sqlBuilder = new StringBuilder();
        // 테이블 이름이 변경된 경우
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            // The rename uses the original name, because it runs before the table has its new
            // name. Every later statement refers to the new name.
            sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                    .append(".").append(originalDbTable.getName())
                    .append(" RENAME TO ").append(dbTable.getName())
                    .append(";\n");
        }

        for (DbColumn dbColumn : dbTable.getColumns()) {
            // Rows with no name or type are skipped. Their objectIds still count in the drop check
            // below, so skipping them never produces a DROP COLUMN.
            if (dbColumn.getName() == null || dbColumn.getName().isBlank() || dbColumn.getTypeName() == null || dbColumn.getTypeName().isBlank()) {
                continue; // 컬럼 이름이나 타입이 없으면 건너뜀
            }

            // An objectId with no match in the original means the column is new.
            DbColumn originalColumn = originalDbTable.getColumns().stream()
                    .filter(column -> Objects.equals(column.getObjectId(), dbColumn.getObjectId()))
                    .findFirst()
                    .orElse(null);

            if (originalColumn == null) {
                // 새로 추가된 컬럼
                sqlBuilder.append(getColumnAddStatement(dbTable, dbColumn)).append("\n");
                continue;
            }

            // 컬럼이 이미 존재하는 경우, 이름, 타입, NULL 여부, 기본값 등을 비교
            if (Objects.equals(dbColumn.getName(), originalColumn.getName())
                    && Objects.equals(dbColumn.getTypeName(), originalColumn.getTypeName())
                    && Objects.equals(dbColumn.isNullable(), originalColumn.isNullable())
                    && Objects.equals(dbColumn.getValue(), originalColumn.getValue())) {
                // If name, type, nullability and default value are all equal, no statement is
                // emitted for the column.
                continue;
            }

            // The rename is emitted before the alter statements, because those address the column
            // by its new name.
            if (!Objects.equals(dbColumn.getName(), originalColumn.getName())) {
                sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                        .append(".").append(dbTable.getName())
                        .append(" ALTER COLUMN ").append(originalColumn.getName())
                        .append(" RENAME TO ").append(dbColumn.getName())
                        .append(";\n");
            }

            // HSQLDB는 컬럼 수정 시 ALTER TABLE ... ALTER COLUMN을 사용
            sqlBuilder.append(getColumnAlterStatement(dbTable, dbColumn)).append("\n");
        }

        // 삭제된 컬럼
        for (DbColumn originalColumn : originalDbTable.getColumns()) {
            // Original columns whose objectId is missing from the edited table are dropped.
            if (dbTable.getColumns().stream()
                    .anyMatch(column -> Objects.equals(column.getObjectId(), originalColumn.getObjectId()))) {
                continue;
            }

            sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                    .append(".").append(dbTable.getName())
                    .append(" DROP COLUMN ").append(originalColumn.getName())
                    .append(";\n");
        }

        //제약조건
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            if (constraint.getName() == null || constraint.getName().isBlank()) {
                continue; // 제약조건 이름이 없으면 건너뜀
            }
            DbTable.Constraint originalConstraint = originalDbTable.getConstraints().stream()
                    .filter(con -> Objects.equals(con.getObjectId(), constraint.getObjectId()))
                    .findFirst()
                    .orElse(null);

            // Constraints are only added or dropped. A constraint present in both versions with
            // the same objectId is not compared, so edits to it produce no SQL.
            if (originalConstraint == null) {
                // 새로 추가된 제약조건
                sqlBuilder.append(getConstraintAddStatement(dbTable, constraint)).append("\n");
            }
        }

        // 삭제된 제약조건
        for (DbTable.Constraint originalConstraint : originalDbTable.getConstraints()) {
            if (dbTable.getConstraints().stream()
                    .anyMatch(con -> Objects.equals(con.getObjectId(), originalConstraint.getObjectId()))) {
                continue;
            }
            sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                    .append(".").append(dbTable.getName())
                    .append(" DROP CONSTRAINT ").append(originalConstraint.getName())
                    .append(";\n");
        }

        //Index
        for (DbTable.Index index : dbTable.getIndices()) {
            if (index.getIndexName() == null || index.getIndexName().isBlank()) {
                continue; // 인덱스 이름이 없으면 건너뜀
            }
            DbTable.Index originalIndex = originalDbTable.getIndices().stream()
                    .filter(ind -> Objects.equals(ind.getObjectId(), index.getObjectId()))
                    .findFirst()
                    .orElse(null);

            // As with constraints, an index present in both versions is not compared; only new or
            // removed indexes produce statements.
            if (originalIndex == null) {
                // 새로 추가된 인덱스
                sqlBuilder.append(getIndexAddStatement(dbTable, index)).append("\n");
            }
        }
        // 삭제된 인덱스
        for (DbTable.Index originalIndex : originalDbTable.getIndices()) {
            if (dbTable.getIndices().stream()
                    .anyMatch(ind -> Objects.equals(ind.getObjectId(), originalIndex.getObjectId()))) {
                continue;
            }
            // The index's own schema is used here, not the table's schema.
            sqlBuilder.append("DROP INDEX ").append(originalIndex.getSchemaName())
                    .append(".").append(originalIndex.getIndexName())
                    .append(";\n");
        }

        // The script order is: table rename, column adds and alters, column drops, constraint
        // adds, constraint drops, index creates, index drops.
        return sqlBuilder.toString();
    }

    private String getColumnAddStatement(DbTable dbTable, DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" ADD COLUMN ").append(dbColumn.getName())
                .append(" ").append(dbColumn.getTypeName());

        // HSQLDB takes the default before the nullability.
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ").append(dbColumn.getDefaultValue());
        }
        // NOT NULL comes after any DEFAULT clause, following the order noted above.
        if (!dbColumn.isNullable()) sqlBuilder.append(" NOT NULL");
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    private String getColumnAlterStatement(DbTable dbTable, DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The shared "ALTER TABLE s.t ALTER COLUMN c" prefix starts each statement this method
        // emits.
        String alterColumn = "ALTER TABLE " + dbTable.getSchemaName() + "." + dbTable.getName() + " ALTER COLUMN " + dbColumn.getName();
        // HSQLDB changes the type, the nullability and the default of a column in separate statements.
        sqlBuilder.append(alterColumn).append(" SET DATA TYPE ").append(dbColumn.getTypeName());
        // The type and nullability statements are always emitted, even if only one of them
        // changed. For example, a nullable AGE INTEGER gives "... ALTER COLUMN AGE SET DATA TYPE
        // INTEGER;" followed by "... ALTER COLUMN AGE DROP NOT NULL;".
        sqlBuilder.append(";\n").append(alterColumn).append(dbColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
        // A blank value emits no default statement, so the existing default stays in place.
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(";\n").append(alterColumn).append(" SET DEFAULT ").append(dbColumn.getDefaultValue());
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    private String getConstraintAddStatement(DbTable dbTable, DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" ADD CONSTRAINT ").append(constraint.getName()).append(" ");

        // The letters are the ones from getTableConstraintMap.
        switch (constraint.getType()) {
            case "p": // Primary Key
                // For p, u and f, the condition holds the column list; for c, it holds the check
                // expression.
                sqlBuilder.append("PRIMARY KEY (").append(constraint.getCondition()).append(");");
                break;
            case "c": // Check
                sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(");");
                break;
            case "u": // Unique
                sqlBuilder.append("UNIQUE (").append(constraint.getCondition()).append(");");
                break;
            case "f": // Foreign Key
                // The referenced schema, table and column list come from the constraint itself.
                sqlBuilder.append("FOREIGN KEY (").append(constraint.getCondition()).append(")")
                        .append(" REFERENCES ").append(constraint.getRefSchema()).append(".")
                        .append(constraint.getRefTable()).append(" (")
                        .append(constraint.getRefColumns()).append(");");
                break;
            default:
                // An unknown type is only logged, and the returned text ends after the constraint
                // name with no clause.
                log.info("Unsupported constraint type: {}", constraint.getType());
                break;
        }
        return sqlBuilder.toString();
    }

    private String getIndexAddStatement(DbTable dbTable, DbTable.Index index) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Column names are joined with ", " as given. The statement always creates a plain index,
        // whatever isUnique says.
        sqlBuilder.append("CREATE INDEX ").append(index.getIndexName())
                .append(" ON ").append(dbTable.getSchemaName())
                .append(".").append(dbTable.getName())
                .append(" (").append(String.join(", ", index.getColumnNames()))
                .append(");");
        return sqlBuilder.toString();
    }

    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        // 스키마 및 테이블 이름 처리
        String schemaName = dbTable.getSchemaName();
        String tableName = dbTable.getName();
        String printSchemaName = regularize(schemaName, true);
        String printTableName = regularize(tableName, true);

        // withSchema 옵션에 따라 스키마 포함 여부 결정
        String qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;

        StringBuilder ddl = new StringBuilder("CREATE TABLE " + qualifiedName + " (\n");

        // 컬럼 뒤에 PRIMARY KEY 제약조건이 출력되는지 여부
        boolean hasPrimaryKey = dbTable.getConstraints().stream()
                .anyMatch(constraint -> "p".equals(constraint.getType()));

        // 컬럼 정의
        List<DbColumn> columns = dbTable.getColumns();
        // A comma follows each column except the last; the last one also gets a comma when a
        // primary-key clause follows. For example, ID and NAME with a key give "ID INTEGER," and
        // "NAME VARCHAR(10)," and then the CONSTRAINT line.
        for (int i = 0; i < columns.size(); i++) {
            DbColumn column = columns.get(i);

            // 컬럼 이름 처리
            String columnName = regularize(column.getName(), true);
            ddl.append("    ").append(columnName).append(" ").append(column.getTypeName());

            // 기본값
            if (column.getValue() != null && !column.getValue().isBlank()) {
                // The default is written as given, so a string default must already carry its own
                // quotes.
                ddl.append(" DEFAULT ").append(column.getValue());
            }

            // NOT NULL 제약조건
            if (!column.isNullable()) {
                ddl.append(" NOT NULL");
            }

            // 마지막 컬럼이 아니거나 PRIMARY KEY 제약조건이 뒤따르면 쉼표 추가
            if (i < columns.size() - 1 || hasPrimaryKey) {
                ddl.append(",\n");
            }
        }

        // PRIMARY KEY 제약조건
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            // Only the first "p" constraint is written. The break keeps a second one from
            // producing a duplicate clause.
            if ("p".equals(constraint.getType())) {
                String constraintName = regularize(constraint.getName(), true);
                ddl.append("    CONSTRAINT ").append(constraintName)
                        .append(" PRIMARY KEY (")
                        .append(String.join(", ", constraint.getColumnNames().stream()
                                .map(name -> regularize(name, true))
                                .toList()))
                        .append(")");
                break;
            }
        }

        // The closing parenthesis starts on a new line because neither the last column nor the
        // constraint ends with one.
        ddl.append("\n);\n");

        // Index 생성 (option.isWithIndex 참조)
        if (option.isWithIndex()) {
            for (DbTable.Index index : dbTable.getIndices()) {
                // Primary-key indexes are skipped because the PRIMARY KEY constraint already
                // creates them.
                if (!index.isPrimaryIndex()) {
                    String indexName = regularize(index.getIndexName(), true);
                    ddl.append("CREATE ").append(index.isUnique() ? "UNIQUE " : "").append("INDEX ").append(indexName)
                            .append(" ON ").append(qualifiedName)
                            .append(" (")
                            .append(String.join(", ", index.getColumnNames().stream()
                                    .map(name -> regularize(name, true))
                                    .toList()))
                            .append(");\n");
                }
            }
        }

        // Comment 생성 (option.isWithComment 참조)
        if (option.isWithComment()) {
            if (dbTable.getComment() != null && !dbTable.getComment().isBlank()) {
                // Single quotes in comments are doubled for SQL, so it's becomes it''s.
                ddl.append("COMMENT ON TABLE ").append(qualifiedName)
                        .append(" IS '").append(dbTable.getComment().replace("'", "''")).append("';\n");
            }
            for (DbColumn column : columns) {
                if (column.getComment() != null && !column.getComment().isBlank()) {
                    String columnName = regularize(column.getName(), true);
                    ddl.append("COMMENT ON COLUMN ").append(qualifiedName)
                            .append(".").append(columnName)
                            .append(" IS '").append(column.getComment().replace("'", "''")).append("';\n");
                }
            }
        }

        return ddl.toString();
    }


    public SqlWrapper getDisableForeignKeySQL() {
        // This switches foreign-key checking off for the whole database, not just the session,
        // until getEnableForeignKeySQL's statement runs.
        return new SqlWrapper("SET DATABASE REFERENTIAL INTEGRITY FALSE");
    }

    public SqlWrapper getEnableForeignKeySQL() {
        return new SqlWrapper("SET DATABASE REFERENTIAL INTEGRITY TRUE");
    }

    public List<Block> parseBlocks(String sqlText) {
        // Null or blank text gives an empty list without calling the parser.
        if (sqlText == null || sqlText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return HsqldbAstParserUtil.parseScript(sqlText);
        } catch (Exception e) {
            // Parse failures are logged and also give an empty list, so callers cannot tell a
            // failed parse from an empty script.
            log.error("Failed to parse SQL script into blocks.", e);
            return Collections.emptyList();
        }
    }

    public boolean toggleTrigger() {
        // Always true; the enable and disable trigger SQL above exists for this database.
        return true;
    }
}
