/*
 * Adapts the generic database tooling to an Oracle-style SQL dialect (dual, sys_context, rowid,
 * to_date). It maps type names and JDBC type codes in both directions, turns Java date patterns
 * into date and timestamp masks, and builds the SQL text the tooling runs to browse, edit, toggle,
 * drop and create schema objects. Row edits work through rowid: getEditSql selects t.rowid, and
 * the update and delete wrappers find rows by binding that value. getTableDiffSql pairs the
 * objects of an edited table with those read from the database by object id and writes an
 * ALTER/COMMENT/CREATE/DROP script, while getTableDDL rebuilds a full CREATE TABLE script. Its one
 * instance field, defaultSchema, is set by changeDefaultSchema or initDefaultSchema.
 */
package com.evdero.plugin.dm.web;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.plsql.PlSqlAstParserUtil;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbInfoQuery;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Overrides the AbstractAdapter hooks for root object types, type names, the constraint map,
 * identifier normalization, SQL type mapping and table DDL. The remaining public methods return
 * plain strings or SqlWrapper objects built from their arguments. Apart from changeDefaultSchema
 * and initDefaultSchema, they change no instance state.
 */
@Slf4j
public class DMAdapter extends AbstractAdapter {

    /**
     * 作为列名时需要用双引号包起来的保留字。
     */
    public static final List<String> RES_SEMI = Arrays.asList(
            "INCREMENT",
            "FILE",
            "COMMENT",
            "SYSDATE",
            "ONLINE",
            "SESSION",
            "MODIFY",
            "VALIDATE",
            "ADD",
            "LEVEL",
            "USER",
            "ROWID",
            "MAXEXTENTS",
            "MLSLABEL",
            "ROWS",
            "IMMEDIATE",
            "CURRENT",
            "INITIAL",
            "AUDIT",
            "ROWNUM",
            "OFFLINE",
            "WHENEVER",
            "COLUMN",
            "PRIVILEGES",
            "SUCCESSFUL",
            "ACCESS",
            "UID",
            "NOAUDIT",
            "ROW",
            "INDEX",
            "RENAME"
    );
    /**
     * Holds the schema name in normalized form. changeDefaultSchema upper-cases it with
     * Locale.ROOT, while initDefaultSchema passes the configured user through regularize with
     * checkCase false. Lombok generates only a getter, so those two methods are the only way the
     * shown code changes it.
     */
    @Getter
    private String defaultSchema;

    /**
     * Columns whose JDBC type is in this list are kept out of the returning ... into clauses that
     * getInsertSqlWrapper and getUpdateSqlWrapper build. Such columns are still written when
     * changed; they are just not read back. Code that reads the out parameters must therefore
     * expect these columns to be absent.
     */
    public static final List<Integer> UNSUPPORTED_RETURN_TYPE = Arrays.asList(
            Types.LONGVARCHAR,
            Types.VARBINARY,
            Types.SQLXML
    );

    @Override
    public ObjectType[] getRootTypes() {
        // Object categories shown at the root of the object tree, in this display order. A new
        // array is built on each call, so a caller that reorders or edits it does not affect later
        // calls.
        return new ObjectType[]{
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.PROCEDURE,
                ObjectType.TRIGGER,
                ObjectType.INDEX,
                ObjectType.SEQUENCE,
                ObjectType.CONSTRAINT,
                ObjectType.MATERIALIZED_VIEW,
                ObjectType.SYNONYM,
                ObjectType.DATABASE_LINK,
                ObjectType.DBMS_JOB,
                ObjectType.TABLESPACE,
                ObjectType.DIRECTORY,
                ObjectType.PACKAGE,
                ObjectType.TYPE
        };
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the JVM locale; for example,
     * "hr" becomes "HR". Unlike initDefaultSchema, this method never adds quotes. A null argument
     * throws NullPointerException.
     */
    public void changeDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema.toUpperCase(Locale.ROOT);
    }

    public String getChangeSchemaSQL(String schemaName) {
        // The name is upper-cased and appended with no quoting, so the caller must pass a plain
        // identifier. For example, "hr" gives ALTER SESSION SET CURRENT_SCHEMA = HR.
        return "ALTER SESSION SET CURRENT_SCHEMA = " + schemaName.toUpperCase(Locale.ROOT);
    }

    public List<DbInfoQuery> getInfoQueries() {
        // Each group pairs a title with a query whose rows use the columns info_key and
        // info_value; the Parameters group adds info_description. UNION ALL branches take their
        // column names from the first SELECT, so only that SELECT needs aliases. The single-row
        // sys_context lookups read from dual.
        return List.of(
                infoQuery("Server", """
                        SELECT 'DB Name' AS info_key, sys_context('USERENV', 'DB_NAME') AS info_value FROM dual
                        UNION ALL
                        SELECT 'DB Unique Name', sys_context('USERENV', 'DB_UNIQUE_NAME') FROM dual
                        UNION ALL
                        SELECT 'Instance Name', sys_context('USERENV', 'INSTANCE_NAME') FROM dual
                        UNION ALL
                        SELECT 'Service Name', sys_context('USERENV', 'SERVICE_NAME') FROM dual
                        UNION ALL
                        SELECT 'Host', sys_context('USERENV', 'SERVER_HOST') FROM dual
                        UNION ALL
                        SELECT 'Current Schema', sys_context('USERENV', 'CURRENT_SCHEMA') FROM dual
                        UNION ALL
                        SELECT 'Session User', sys_context('USERENV', 'SESSION_USER') FROM dual
                        """),
                infoQuery("Versions", """
                        SELECT product AS info_key, version AS info_value
                        FROM product_component_version
                        WHERE version IS NOT NULL
                        """),
                infoQuery("Configuration", """
                        SELECT 'Current Edition' AS info_key, sys_context('USERENV', 'CURRENT_EDITION_NAME') AS info_value FROM dual
                        UNION ALL
                        SELECT 'Language', sys_context('USERENV', 'LANGUAGE') FROM dual
                        UNION ALL
                        SELECT parameter, value
                        FROM nls_database_parameters
                        WHERE parameter IN ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')
                        """),
                infoQuery("Parameters", """
                        SELECT name AS info_key, value AS info_value, description AS info_description
                        FROM v$parameter
                        ORDER BY name
                        """)
        );
    }

    /**
     * Passes zero fraction digits to convertDateFormater, so the mask never gets a
     * fractional-seconds suffix.
     */
    public String getDateExpression(String dateString, String javaPattern) {
        // 输入是java时间格式，转换成oracle的日期格式
        String oraclePattern = convertDateFormater(javaPattern, 0);
        // The date string is placed verbatim between single quotes, so it must not itself contain
        // a quote. For example, value <v> with pattern yyyy-MM-dd gives to_date('<v>',
        // 'YYYY-MM-DD').
        return "to_date('" + dateString + "', '" + oraclePattern + "')";
    }

    /**
     * Works like getDateExpression but uses to_timestamp and can add fractional seconds. Pattern
     * yyyy-MM-dd HH:mm:ss with 3 digits gives the mask YYYY-MM-DD HH24:MI:SS.FF3. With 0 digits
     * the mask has no .FF part.
     */
    public String getTsExpression(String dateString, String pattern, int fractionDigits) {
        String oraclePattern = convertDateFormater(pattern, fractionDigits);
        return "to_timestamp('" + dateString + "', '" + oraclePattern + "')";
    }

    @Override
    public String[] getTypeNames() {
        // Native type names offered for column definitions. Every name here has a matching
        // lower-case case in getSqlType, so each one maps to an explicit java.sql.Types code.
        return new String[]{
                "CHAR",
                "VARCHAR2",
                "NCHAR",
                "NVARCHAR2",
                "CLOB",
                "NCLOB",
                "BLOB",
                "BFILE",
                "RAW",
                "LONG RAW",
                "NUMBER",
                "FLOAT",
                "BINARY_FLOAT",
                "BINARY_DOUBLE",
                "DATE",
                "TIMESTAMP",
                "TIMESTAMP WITH TIME ZONE",
                "TIMESTAMP WITH LOCAL TIME ZONE",
                "INTERVAL YEAR TO MONTH",
                "INTERVAL DAY TO SECOND"
        };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps insertion order, so the display names come out as check, primary
        // key, unique, foreign key. The letter codes are the ones fromConstraintTypeConstant
        // returns and the ones getTableDDL and getConstraintAddStatement switch on.
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("check", "C");
        constraintMap.put("primary key", "P");
        constraintMap.put("unique", "U");
        constraintMap.put("foreign key", "R");
        return constraintMap;
    }

    /**
     * 获取索引类型
     */
    public String[] getIndexTypes() {
        // The three names are all accepted by toIndexTypeConstant, each giving a non-zero
        // constant. fromIndexTypeConstant turns that constant back into the same lower-case name.
        return new String[]{
                "normal", "bitmap", "unique"
        };
    }

    /**
     * 返回数据库特定的索引类型常量。如果类型未知则返回0。
     */
    public int toIndexTypeConstant(String indexType) {
        // Null or blank input returns 0, the same value as an unknown name, so callers cannot tell
        // the two cases apart.
        if (indexType == null || indexType.isBlank()) {
            return 0;
        }

        // 标准化索引类型字符串
        String normalized = indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");

        // The match runs on the normalized text: " bitmap " becomes BITMAP and returns 5. INDEX is
        // accepted as a synonym of NORMAL, so it comes back from fromIndexTypeConstant as normal.
        // Inner runs of whitespace are collapsed to one space before the switch.
        return switch (normalized) {
            case "NORMAL", "INDEX" -> 1;
            case "UNIQUE" -> 2;
            case "BITMAP" -> 5;
            default -> 0;
        };
    }

    /**
     * 将索引类型常量转换为索引类型名称。如果常量未知则返回"unknown"。
     */
    public String fromIndexTypeConstant(int indexTypeConstant) {
        // Inverse of toIndexTypeConstant for 1, 2 and 5. Every other value, including the 0 that
        // toIndexTypeConstant returns for unknown input, becomes "unknown".
        return switch (indexTypeConstant) {
            case 1 -> "normal";
            case 2 -> "unique";
            case 5 -> "bitmap";
            default -> "unknown";
        };
    }

    public int toConstraintTypeConstant(String constraintType) {
        // Accepts either the display name or its one-letter code, in any case. Null or blank input
        // returns 0.
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }

        // 标准化约束类型字符串
        String normalized = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");

        // Whitespace is collapsed first, so "primary   key" matches PRIMARY KEY and returns 2. F
        // is accepted as an alias of R; both return 4, which fromConstraintTypeConstant turns back
        // into R.
        return switch (normalized) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        // Inverse of toConstraintTypeConstant, giving the same one-letter codes used in
        // getTableConstraintMap. Zero and any value outside 1 to 4 give "unknown".
        return switch (constraintTypeConstant) {
            case 1 -> "C";
            case 2 -> "P";
            case 3 -> "U";
            case 4 -> "R";
            default -> "unknown";
        };
    }

    /**
     * 将java日期格式转换为oracle日期格式，如：yyyy-MM-dd HH:mm:ss 转换为 YYYY-MM-DD HH24:MI:SS
     */
    public String convertDateFormater(String javaDateFormater, int fractionDigits) {
        // Replacements are case-sensitive and applied in this order. yyyy-MM-dd HH:mm:ss becomes
        // YYYY-MM-DD HH24:MI:SS. Upper-case MM for months already matches the target and is left
        // alone, while lower-case mm for minutes becomes MI. HH is rewritten before mm, so the
        // inserted 24 is never touched again. Any letters outside these five pairs pass through
        // unchanged.
        String oracleDateFormater = javaDateFormater;
        oracleDateFormater = oracleDateFormater.replace("yyyy", "YYYY");
        oracleDateFormater = oracleDateFormater.replace("dd", "DD");
        oracleDateFormater = oracleDateFormater.replace("HH", "HH24");
        oracleDateFormater = oracleDateFormater.replace("mm", "MI");
        oracleDateFormater = oracleDateFormater.replace("ss", "SS");

        // A positive count appends the fractional-seconds element after the rest of the mask; for
        // example, 6 adds .FF6. Zero or a negative count adds nothing.
        if (fractionDigits > 0) {
            oracleDateFormater = oracleDateFormater + ".FF" + fractionDigits;
        }
        return oracleDateFormater;
    }

    /**
     * @see java.sql.Types
     */
    @Override
    public int getSqlType(String typeName) {
        //去掉长度信息，并转成小写
        typeName = typeName.replaceAll("\\(.+\\)", "").toLowerCase(Locale.ROOT);
        // The greedy regex removes everything from the first "(" to the last ")". NUMBER(10,2)
        // becomes number, which maps to NUMERIC. TIMESTAMP(6) WITH TIME ZONE becomes timestamp
        // with time zone. INTERVAL DAY(2) TO SECOND(6) is cut to interval day and reaches the
        // default OTHER. A null type name throws NullPointerException.
        return switch (typeName) {
            case "char" -> Types.CHAR;
            case "varchar2" -> Types.VARCHAR;
            case "nchar" -> Types.NCHAR;
            case "nvarchar2" -> Types.NVARCHAR;
            case "clob" -> Types.CLOB;
            case "nclob" -> Types.NCLOB;
            case "blob" -> Types.BLOB;
            // bfile and raw share the BINARY code, and getNativeType maps BINARY back to RAW, so a
            // BFILE name does not round-trip through the two methods.
            case "bfile" -> Types.BINARY;
            case "raw" -> Types.BINARY;
            case "long raw" -> Types.LONGVARBINARY;
            case "number" -> Types.NUMERIC;
            case "float" -> Types.FLOAT;
            case "binary_float" -> Types.FLOAT;
            case "binary_double" -> Types.DOUBLE;
            case "date" -> Types.DATE;
            case "timestamp" -> Types.TIMESTAMP;
            case "timestamp with time zone" -> Types.TIMESTAMP_WITH_TIMEZONE;
            // Local-time-zone timestamps share the TIMESTAMP_WITH_TIMEZONE code, so getNativeType
            // turns them into TIMESTAMP WITH TIME ZONE.
            case "timestamp with local time zone" -> Types.TIMESTAMP_WITH_TIMEZONE;
            // Both interval types map to OTHER, which getNativeType does not list, so they come
            // back from it as VARCHAR2.
            case "interval year to month" -> Types.OTHER;
            case "interval day to second" -> Types.OTHER;
            default -> Types.OTHER;
        };
    }

    public String getNativeType(int sqlType) {
        // Maps JDBC codes to a native type name for column creation. All integer and boolean codes
        // collapse into NUMBER without precision, and TIME becomes DATE. Unlisted codes such as
        // OTHER fall back to VARCHAR2.
        return switch (sqlType) {
            case Types.CHAR -> "CHAR";
            case Types.BIT, Types.BOOLEAN -> "NUMBER";
            case Types.TINYINT -> "NUMBER";
            case Types.SMALLINT -> "NUMBER";
            case Types.INTEGER -> "NUMBER";
            case Types.BIGINT -> "NUMBER";
            case Types.FLOAT -> "FLOAT";
            case Types.DOUBLE -> "BINARY_DOUBLE";
            case Types.DECIMAL -> "NUMBER";
            case Types.NUMERIC -> "NUMBER";
            case Types.REAL -> "FLOAT";
            case Types.DATE -> "DATE";
            case Types.TIME -> "DATE";
            case Types.BINARY -> "RAW";
            case Types.VARBINARY -> "RAW";
            case Types.LONGVARBINARY -> "LONG RAW";
            case Types.CLOB -> "CLOB";
            case Types.BLOB -> "BLOB";
            case Types.VARCHAR -> "VARCHAR2";
            case Types.NCHAR -> "NCHAR";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP WITH TIME ZONE";
            case Types.NCLOB -> "NCLOB";
            case Types.NVARCHAR, Types.LONGNVARCHAR -> "NVARCHAR2";
            case Types.SQLXML -> "XMLTYPE";
            case Types.TIMESTAMP -> "TIMESTAMP";
            default -> "VARCHAR2";
        };
    }

    /**
     * Plugin中获取可导出的对象类型
     */
    public List<ObjectType> exportableType() {
        // The five categories for which export is offered. List.of returns an unmodifiable list,
        // so callers cannot add to it.
        return List.of(
                ObjectType.TRIGGER,
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.PROCEDURE,
                ObjectType.FUNCTION
        );
    }

    public String getQuerySql(DbObject dbObject, String sessionSchema) {

        // A name is quoted only when StringUtils.hasComplicateCase reports true for it. Otherwise
        // it is used exactly as given, with no upper-casing, unlike regularize.
        String objectName = dbObject.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = '"' + dbObject.getObjectName() + '"';
        }

        String schemaName = dbObject.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = '"' + dbObject.getSchemaName() + '"';
        }

        String sql;
        // The schema prefix is left off when the object's raw schema name equals sessionSchema
        // exactly (case-sensitive). With schema HR, object EMP and session schema HR, the result
        // is select t.* from EMP t; otherwise it is select t.* from HR.EMP t, assuming neither
        // name needs quoting.
        if (dbObject.getSchemaName().equals(sessionSchema)) {
            sql = "select t.* from " + objectName + " t";
        } else {
            sql = "select t.* from " + schemaName + "." + objectName + " t";
        }

        return sql;
    }

    public String getEditSql(DbObject dbObject, String sessionUser) {
        // Selects t.rowid along with the columns, so each edited row carries the value that
        // getUpdateSqlWrapper and getDeleteSqlWrapper later bind in their where rowid = ? clause.
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // The raw schema name is compared with sessionUser before normalization, so a difference
        // only in letter case still produces the schema-qualified form.
        if (dbObject.getSchemaName().equals(sessionUser)) {
            return "select t.*, t.rowid from " + objectName + " t";
        }

        return "select t.*, t.rowid from " + schemaName + "." + objectName + " t";
    }

    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        // Passes checkCase false to regularize, so quoting of the user name depends on
        // hasComplicateCase in that mode. The normalized result is both stored in defaultSchema
        // and returned.
        this.defaultSchema = this.regularize(dbCfg.getDbUser(), false);
        return this.defaultSchema;
    }

    /**
     * 将名字转换成标准格式：已带引号的原样返回，大小写复杂的用引号包住，其余转成大写。
     */
    @Override
    public String regularize(String identifierName, boolean checkCase) {
        // A quote at either end counts as already quoted, and the name is returned unchanged; for
        // example, "Emp" with its quotes stays as is. A null name throws NullPointerException.
        if (identifierName.startsWith("\"") || identifierName.endsWith("\"")) {
            return identifierName;
        }
        // Names that hasComplicateCase flags keep their case inside double quotes. All other names
        // are upper-cased with Locale.ROOT.
        if (StringUtils.hasComplicateCase(identifierName, checkCase)) {
            return "\"" + identifierName + "\"";
        } else {
            return identifierName.toUpperCase(Locale.ROOT);
        }
    }

    /**
     * @see #getEnableIndexSql
     */
    public SqlWrapper getDisableIndexSql(DbObject dbObject) {
        // This builder and the toggle and drop builders below share one pattern: schema and object
        // names pass through regularize with checkCase true and are placed into a fixed
        // schema-qualified statement. Any DbObject works here, because only its schema and object
        // names are read.
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("alter index %s.%s unusable".formatted(schemaName, objectName));
    }

    public SqlWrapper getEnableIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // rebuild makes an index that getDisableIndexSql marked unusable usable again.
        return new SqlWrapper("alter index %s.%s rebuild".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop index %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getEnableTriggerSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        // Enable and disable here are inverses of each other, and both use the same regularized,
        // schema-qualified trigger name.
        return new SqlWrapper("alter trigger %s.%s enable".formatted(schemaName, objectName));
    }

    public SqlWrapper getDisableTriggerSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("alter trigger %s.%s disable".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop trigger %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDisableConstraintSql(DbObject dbObject) {
        // The cast needs a DbTable.Constraint; any other DbObject throws ClassCastException. The
        // table name is read because a constraint is toggled through alter table on its owning
        // table, not by its own name alone.
        DbTable.Constraint dbConstraint = (DbTable.Constraint) dbObject;
        String schemaName = regularize(dbConstraint.getSchemaName(), true);
        String tableName = regularize(dbConstraint.getTableName(), true);
        String objectName = regularize(dbConstraint.getObjectName(), true);

        return new SqlWrapper("alter table %s.%s disable constraint %s"
                .formatted(schemaName, tableName, objectName));
    }

    public SqlWrapper getEnableConstraintSql(DbObject dbObject) {
        // Same cast and name handling as getDisableConstraintSql, with enable in place of disable.
        DbTable.Constraint dbConstraint = (DbTable.Constraint) dbObject;
        String schemaName = regularize(dbConstraint.getSchemaName(), true);
        String tableName = regularize(dbConstraint.getTableName(), true);
        String objectName = regularize(dbConstraint.getObjectName(), true);

        return new SqlWrapper("alter table %s.%s enable constraint %s"
                .formatted(schemaName, tableName, objectName));
    }

    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop table %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop view %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropMaterializedViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop materialized view %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop sequence %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop function %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop procedure %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropTypeSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop type %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getDropPackageSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("drop package %s.%s".formatted(schemaName, objectName));
    }

    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {

        // Wraps the insert in an anonymous BEGIN ... END block so that its returning ... into
        // clause can pass generated and defaulted values back through out parameters. schemaName
        // and tableName are appended as given, so the caller must pass them already normalized.
        StringBuilder sqlBuilder = new StringBuilder("BEGIN\ninsert into ");
        StringBuilder valueBuilder = new StringBuilder(" values (");
        List<Object> params = new ArrayList<>(); // (值)
        sqlBuilder.append(schemaName).append('.').append(tableName).append(" (");

        // region 语句中加入项
        for (DbData.Column column : columns) {
            // Only non-aliased columns of the same table as rowIdColumn are candidates. A column
            // enters the insert when its ColumnValue is present, non-null, marked changed and not
            // of type ROWID. Each accepted column adds one name, one ? and one bound value in the
            // same order, so params lines up with the placeholders.
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                if (cv != null && cv.getValue() != null) {  // 当前条件过滤了null情况的新数据
                    if (cv.isChanged() && cv.getType() != Types.ROWID) {
                        sqlBuilder.append(regularize(column.getName(), true)).append(", ");
                        valueBuilder.append("?, ");
                        params.add(cv.getValue());
                    }
                }
            }
        }
        // Removes the trailing ", " from both lists before closing them. Example: with table S.T,
        // column A changed to 1 and column B unchanged, this yields insert into S.T (A) values (?)
        // with params [1].
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length()).append(")");
        valueBuilder.delete(valueBuilder.length() - 2, valueBuilder.length()).append(")");
        // endregion

        sqlBuilder.append(valueBuilder).append(" returning ");

        // region 往out中加入项
        columns.stream()
                .filter(c -> !c.isAliased())
                .filter(c -> !UNSUPPORTED_RETURN_TYPE.contains(c.getType()))  // skip 类型不能出现在out中
                .filter(c -> c.getType() != Types.ROWID || c.getLabel().equalsIgnoreCase(getRowIdName()))  // rowid只能出现一种情况
                .filter(c -> Objects.equals(c.getTableName(), rowIdColumn.getTableName()))
                .map(DbData.Column::getName)
                .map(name -> (regularize(name, true)))
                .forEach(it -> sqlBuilder.append(it).append(", "));
        // The returning list takes every non-aliased column of rowIdColumn's table whose type is
        // not in UNSUPPORTED_RETURN_TYPE. A ROWID-typed column is kept only when its label equals
        // getRowIdName(). Changed or not, each such column is read back, so the whole row can be
        // refreshed after the insert.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        sqlBuilder.append(" into ");

        // The into list applies exactly the same four filters as the returning list, so the nth
        // out placeholder receives the nth returned column. outTypes, outTypeNames and outLabels
        // stay parallel to those placeholders. Continuing the example, returning A, B into ?, ?
        // gives two out entries, A then B.
        List<Integer> outTypes = new ArrayList<>();
        List<String> outTypeNames = new ArrayList<>();
        List<String> outLabels = new ArrayList<>();
        columns.stream()
                .filter(c -> !c.isAliased())
                .filter(c -> !UNSUPPORTED_RETURN_TYPE.contains(c.getType()))
                .filter(c -> c.getType() != Types.ROWID || c.getLabel().equalsIgnoreCase(getRowIdName()))
                .filter(c -> Objects.equals(c.getTableName(), rowIdColumn.getTableName()))
                .forEach(it -> {
                    sqlBuilder.append("?").append(", ");
                    outTypes.add(it.getType());
                    outTypeNames.add(it.getTypeName());
                    outLabels.add(it.getName());
                });
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
        // endregion

        sqlBuilder.append(";\nEND;");

        // The wrapper carries the statement text, the input params and the three out-parameter
        // lists. The full example reads BEGIN, then insert into S.T (A) values (?) returning A, B
        // into ?, ?;, then END;.
        return new SqlWrapper(
                sqlBuilder.toString(),
                params,
                outTypes, outTypeNames, outLabels
        );
    }

    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {

        // Uses the same block-and-returning structure as getInsertSqlWrapper, but the row is
        // identified by rowid instead of by key columns.
        StringBuilder sqlBuilder = new StringBuilder("BEGIN\nupdate ")
                .append(schemaName).append('.').append(tableName).append(" set ");
        List<Object> params = new ArrayList<>();

        // region 语句中加入项
        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // Unlike the insert, a changed value may be null here, so a cell can be cleared.
                // The ROWID column itself is never assigned.
                if (cv != null && cv.isChanged() && cv.getType() != Types.ROWID) {  // 排除rowid列
                    sqlBuilder.append(regularize(column.getName(), true)).append(" = ?, ");
                    params.add(cv.getValue());
                }
            }
        }
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        sqlBuilder.append(" where rowid = ?");
        // The rowid is bound last, after all set values, matching the placeholder order.
        // columnValueMap must hold an entry for rowIdColumn's key. Example: if only A changed to
        // 5, the result is update S.T set A = ? where rowid = ? with params [5, rowid].
        params.add(columnValueMap.get(rowIdColumn.getColumnKey()).getValue());
        // endregion

        sqlBuilder.append(" returning ");

        // region 往out中加入项
        columns.stream()
                .filter(c -> !c.isAliased())
                .filter(c -> !UNSUPPORTED_RETURN_TYPE.contains(c.getType()))  // skip 类型不能出现在out中
                .filter(c -> c.getType() != Types.ROWID || c.getLabel().equalsIgnoreCase(getRowIdName()))  // rowid只能出现一种情况
                .filter(c -> Objects.equals(c.getTableName(), rowIdColumn.getTableName()))
                .map(DbData.Column::getName)
                .map(name -> (regularize(name, true)))
                .forEach(it -> sqlBuilder.append(it).append(", "));
        // The returning and into lists use the same filters as in getInsertSqlWrapper, so the
        // updated row is read back whole in matching order.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        sqlBuilder.append(" into ");

        List<Integer> outTypes = new ArrayList<>();
        List<String> outTypeNames = new ArrayList<>();
        List<String> outLabels = new ArrayList<>();
        columns.stream()
                .filter(c -> !c.isAliased())
                .filter(c -> !UNSUPPORTED_RETURN_TYPE.contains(c.getType()))
                .filter(c -> c.getType() != Types.ROWID || c.getLabel().equalsIgnoreCase(getRowIdName()))
                .filter(c -> Objects.equals(c.getTableName(), rowIdColumn.getTableName()))
                .forEach(it -> {
                    sqlBuilder.append("?").append(", ");
                    outTypes.add(it.getType());
                    outTypeNames.add(it.getTypeName());
                    outLabels.add(it.getName());
                });
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
        // endregion

        sqlBuilder.append(";\nEND;");

        return new SqlWrapper(
                sqlBuilder.toString(),
                params,
                outTypes, outTypeNames, outLabels
        );
    }

    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {

        // Nothing is read back, so no BEGIN block or returning clause is needed. Schema and table
        // are concatenated as given.
        String sql = "delete from " + schemaName + "." + tableName + " where rowid = ?";

        List<Object> params = new ArrayList<>();
        // The only bound parameter is the rowid value that getEditSql selected for this row.
        params.add(columnValueMap.get(rowIdColumn.getColumnKey()).getValue());

        return new SqlWrapper(sql, params);
    }

    public String getCreateTableSql(String schemaName) {
        // formatted fills each single %s with the schema name and turns each %%s into a literal
        // %s. The returned sample therefore still holds %s markers for the table, tablespace,
        // constraint and index names. The seven schema arguments match the seven single %s
        // markers.
        return """
                -- Example
                create table %s.%%s (
                    COL_1 varchar2(255) not null,
                    COL_2 date default sysdate not null
                )
                tablespace %%s
                alter table %s.%%s add constraint %%s primary key (COL_1);
                create index %s.%%s on %s.%%s (COL_2);
                comment on table %s.%%s is 'Table Comment';
                comment on column %s.COL_1 is 'Column Comment';
                comment on index %s.COL_2 is 'Index Comment';
                """.formatted(schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName);
    }

    public String getCreateViewSql(String schemaName) {
        // The two schema arguments fill the view's schema and the source table's schema; each %%s
        // stays in the result as %s.
        return """
                -- Example
                create or replace view %s.%%s as select col_1, col_2 from %s.%%s;
                """.formatted(schemaName, schemaName);
    }

    public String getCreateFunctionSql(String schemaName) {
        // %%type becomes the literal %type in the result, so the schema is the only value filled
        // in here.
        return """
                -- Example
                create or replace function %s.%%s(%%s IN %%type) returns %%type is
                begin
                    return 1;
                end;
                /
                """.formatted(schemaName);
    }

    public String getCreateProcedureSql(String schemaName) {
        return """
                -- Example
                create or replace procedure %s.%%s(%%s IN %%type, %%s OUT %%type) is
                begin
                    null;
                end;
                /
                """.formatted(schemaName);
    }

    public String getCreateTriggerSql(String schemaName) {
        // The two schema arguments qualify the trigger and the table it watches. The other markers
        // stay as %s in the sample.
        return """
                -- Example
                create or replace trigger %s.%%s
                after insert on %s.%%s
                for each row
                begin
                   :NEW.last_updated := SYSDATE;
                end;
                /
                ;
                """.formatted(schemaName, schemaName);
    }

    public String getCreateIndexSql(String schemaName) {
        // The square brackets mark an optional keyword in the sample text; they must be removed or
        // resolved before the statement can run.
        return """
                -- Example
                create [unique] index %s.%%s on %s.%%s (col_1);
                """.formatted(schemaName, schemaName);
    }

    public String getCreateSequenceSql(String schemaName) {
        return """
                -- Example
                create sequence %s.%%s
                start with 1
                increment by 1
                minvalue 1
                maxvalue 999999999
                cache 20
                -- cycle
                ;
                """.formatted(schemaName);
    }

    public String getCreateDbmsJobSql(String schemaName) {
        return """
                -- Example
                declare
                    job_id number;
                begin
                    dbms_job.submit(
                        job => job_id,
                        what => 'begin null; end;',
                        next_date => sysdate,
                        interval => 'sysdate + 1'
                    );
                    commit;
                end;
                """;
    }

    public String getDropMViewSql(String schemaName) {
        // Despite its name, this method returns a sample create materialized view statement. The
        // refresh line lists alternatives separated by slashes and must be cut down to one choice
        // of each before running.
        return """
                -- Example
                create materialized view %s.%%s
                using no index
                refresh complete/fast/force on demand/commit
                as
                (
                select col_1, col_2 from %s.%%s
                );
                """.formatted(schemaName, schemaName);
    }

    public String getCreateSynonymSql(String schemaName) {
        return """
                -- Example
                create or replace synonym %s.%%s for
                """.formatted(schemaName);
    }

    public String getCreateDbLinkSql(String schemaName) {
        return """
                -- Example
                create database link %s.%s
                connect to %s identified by %s using '
                    (DESCRIPTION =
                        (ADDRESS = (PROTOCOL = TCP)(HOST = %s)(PORT = %s))
                        (CONNECT_DATA =
                            (SERVER = DEDICATED)
                            (SERVICE_NAME = %s)
                        )
                    )
                ';
                """;
    }

    public String getCreateTablespaceSql(String schemaName) {
        return """
                -- Example
                create [temporary] tablespace %s
                logging
                tempfile/datafile '%s' size 10m autoextend on next 10m maxsize 100m
                """;
    }

    public String getCreateDirectorySql(String schemaName) {
        return """
                -- Example
                create directory %s.%%s as '%%s'
                """.formatted(schemaName);
    }

    public String getCreatePackageSql(String schemaName) {
        // The two schema arguments fill the package spec and the package body. Every %%s and
        // %%type stays in the result as %s and %type.
        return """
                -- Example of Package
                create or replace package %s.%%s as
                    function fun1(p_1 IN %%type, p_2 IN %%type) RETURN %%type;
                    procedure proc1(p_1 IN %%type, p_2 OUT %%type);
                end %%s;
                -- Example of Package Body
                create or replace package body %s.%%s as
                    function fun1(p_1 IN %%type, p_2 IN %%type) RETURN %%type is
                    begin
                        return 1;
                    end fun1;
                    procedure proc1(p_1 IN %%type, p_2 OUT %%type) is
                    begin
                        null;
                    end proc1;
                end %%s;""".formatted(schemaName, schemaName);
    }

    public String getCreateTypeSql(String schemaName) {
        // A single schema argument qualifies the object type; the attribute type markers stay as
        // %type.
        return """
                -- Example of Type
                create or replace type %s.%%s as object (
                    attr1 %%type,
                    attr2 %%type
                );
                """.formatted(schemaName);
    }

    /**
     * 对于表的各个属性生成差异sql语句：
     *
     * <p>表名 -> alter table XXX rename to YYY;
     * <p>表的注释 -> comment on table XXX is 'YYY';
     * <p>列 -> alter table XXX add/modify/drop COL_A varchar2(Y) default YYY null/not null;
     * <p>列的注释 ->  comment on column XXX.COL_A is 'YYY';
     * <p>约束 -> alter table XXX add/drop constraint YYY XXX (COL_A) XXX;
     * <p>索引 -> create/drop index XXX;
     * <p>触发器 -> alter trigger XXX enable/disable;
     * <p>分区 -> alter table XXX add/rename/drop partition YYY;
     *
     * <p>与最原始定义（来自数据库）对比生成sql，modify和drop列需要与原名对应；
     */
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        // Statements are appended in a fixed region order: table rename, table comment, column add
        // and modify, column drop, constraints, indexes, trigger status, partitions. Each pairing
        // between the edited and original lists uses getObjectId, so a renamed object stays
        // paired, while an id missing from the other side means the object is new or dropped.
        // Identifiers are written as stored, without regularize.
        StringBuilder sqlBuilder = new StringBuilder();

        // region 1 表名
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            // The rename comes first and uses the original name. Every later statement uses
            // dbTable.getName(), which is valid only after this rename has run. Example: T1
            // renamed to T2 in schema S gives alter table S.T1 rename to T2;, and all following
            // lines refer to S.T2.
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                    .append(originalDbTable.getName()).append(" rename to ")
                    .append(dbTable.getName()).append(";\n");
        }
        // endregion

        // region 2 表注释 非空判断
        if (!Objects.equals(dbTable.getComment(), originalDbTable.getComment())) {
            // A null new comment is written as an empty string. Single quotes are doubled so the
            // result is a valid literal; for example, it's becomes it''s.
            String escapedComment = dbTable.getComment() == null ? "" :
                    dbTable.getComment().replace("'", "''");
            sqlBuilder.append("comment on table ").append(dbTable.getSchemaName()).append(".")
                    .append(dbTable.getName()).append(" is '").append(escapedComment).append("';\n");
        }
        // endregion

        // region 3 列的差异 add / modify / drop
        for (DbColumn dbColumn : dbTable.getColumns()) {
            // Nameless columns are logged and skipped. Region 4 checks ids against all edited
            // columns, including nameless ones, so an existing column whose edited copy lost its
            // name is neither modified nor dropped.
            if (dbColumn.getName() == null || dbColumn.getName().isBlank()) {
                log.warn("Column {} is not complete, skipping", dbColumn);
                continue;
            }

            DbColumn originalColumn = originalDbTable.getColumns().stream().filter(it ->
                            Objects.equals(it.getObjectId(), dbColumn.getObjectId()))
                    .findFirst().orElse(null);
            // No original with the same object id means a new column. It gets one alter table add
            // statement, followed by a separate comment statement when a comment is set.
            if (originalColumn == null) {  // 新增列 new col [required]
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" add ").append(dbColumn.getName()).append(" ");

                // region 新增列的属性：如果为虚拟列则仅添加value
                if (dbColumn.isVirtual()) {
                    // A new virtual column is added as an expression only, for example as (A + B)
                    // virtual, with no type, default or nullability.
                    sqlBuilder.append("as (").append(dbColumn.getValue()).append(") virtual ");
                } else {
                    sqlBuilder.append(dbColumn.getTypeName());
                    // For a plain column, a blank value means no default clause. Example: type
                    // VARCHAR2(10), value 'x' and not nullable give add C VARCHAR2(10) default 'x'
                    // not null;.
                    if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
                        sqlBuilder.append(" default ").append(dbColumn.getValue());
                    }
                    sqlBuilder.append(dbColumn.isNullable() ? " null" : " not null");
                }
                sqlBuilder.append(";\n");
                // endregion

                // region 新增列的注释：添加注释属于新的一个语句，而不是加在新增列的后边
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    String escapedComment = dbColumn.getComment().replace("'", "''");
                    sqlBuilder.append("comment on column ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(".").append(dbColumn.getName())
                            .append(" is '").append(escapedComment).append("';\n");
                }
                // endregion

            } else {  // 改变列属性，old col --> new col
                // 列虚拟属性变化 [re-added]
                if (!Objects.equals(dbColumn.isVirtual(), originalColumn.isVirtual())) {
                    // Oracle不允许修改列为虚拟列或从虚拟列改回普通列，需要删除列再重新添加
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" drop ").append(originalColumn.getName())
                            .append(";\n");

                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" add ").append(dbColumn.getName())
                            .append(" ");
                    // On re-adding, a virtual column gets its type plus generated always as
                    // (expression) virtual. A plain column gets its type, an optional default and
                    // its nullability, as for a new column.
                    if (dbColumn.isVirtual()) {
                        sqlBuilder.append(dbColumn.getTypeName())
                                .append(" generated always as (").append(dbColumn.getValue())
                                .append(") virtual ");
                    } else {
                        sqlBuilder.append(dbColumn.getTypeName());
                        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
                            sqlBuilder.append(" default ").append(dbColumn.getValue());
                        }
                        sqlBuilder.append(dbColumn.isNullable() ? " null" : " not null");
                    }
                    sqlBuilder.append(";\n");
                    // continue skips the rename, modify and comment checks, because the drop and
                    // add already wrote the column from its current definition.
                    continue;
                }

                // 列名变化 [rename] 列的名称也是要和其他属性区分开的，否则在modify的时候还是用原名，会找不到
                if (!Objects.equals(dbColumn.getName(), originalColumn.getName())) {
                    // Example: column A renamed to B gives rename column A to B;, and any modify
                    // below then names B.
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" rename column ").append(originalColumn.getName())
                            .append(" to ").append(dbColumn.getName()).append(";\n");
                }

                // 其他列属性 [modify]
                StringJoiner modifications = new StringJoiner(" ");  // 有多个条件判断，用joiner + alter语句会方便一些
                // Each changed attribute adds one clause; unchanged ones are left out so the
                // modify does not restate them. Example: type changed to NUMBER(12) and nullable
                // switched off give modify C NUMBER(12)  not null;. The double space comes from
                // the clause's own leading space plus the joiner's separator.
                if (!Objects.equals(dbColumn.getTypeName(), originalColumn.getTypeName())) {
                    modifications.add(dbColumn.getTypeName());
                }
                // A change in value triggers this clause, and its text comes from getDefaultValue.
                // A null or blank default writes default null, which clears the column default.
                if (!Objects.equals(dbColumn.getValue(), originalColumn.getValue())) {
                    if (dbColumn.getDefaultValue() != null && !dbColumn.getDefaultValue().isBlank()) {
                        modifications.add(" default " + dbColumn.getDefaultValue());
                    } else {
                        modifications.add(" default null");
                    }
                }
                if (!Objects.equals(dbColumn.isNullable(), originalColumn.isNullable())) {
                    modifications.add(dbColumn.isNullable() ? " null" : " not null");
                }
                // The joiner's length is zero only when no attribute changed, so an empty modify
                // statement is never written.
                if (modifications.length() > 0) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" modify ").append(dbColumn.getName()).append(" ")
                            .append(modifications).append(";\n");
                }

                // 列注释修改 [re-commented]
                if (!Objects.equals(dbColumn.getComment(), originalColumn.getComment())) {
                    // A comment that became null is emitted as an empty comment.
                    String escapedComment = dbColumn.getComment() == null ? "" :
                            dbColumn.getComment().replace("'", "''");
                    sqlBuilder.append("comment on column ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(".").append(dbColumn.getName())
                            .append(" is '").append(escapedComment).append("';\n");
                }
            }
        }
        // endregion

        // region 4 删除列 old col --> deleted
        for (DbColumn originalColumn : originalDbTable.getColumns()) {
            // An original column whose id matches no edited column was removed. Drops are written
            // after all adds and modifies, and they use the original name.
            boolean ifDrop = dbTable.getColumns().stream().noneMatch(it ->
                    Objects.equals(it.getObjectId(), originalColumn.getObjectId()));
            if (ifDrop) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                        .append(dbTable.getName()).append(" drop column ").append(originalColumn.getName()).append(";\n");
            }
        }
        // endregion

        // region 5 约束 [required]: 新增, 修改（删除重新添加）, 禁用/启用, 删除
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            // A constraint missing its schema, name or condition is logged and skipped, so no add,
            // re-add or status statement is written for it.
            if (constraint.getSchemaName() == null || constraint.getSchemaName().isBlank()
                    || constraint.getName() == null || constraint.getName().isBlank()
                    || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }

            DbTable.Constraint originalConstraint = originalDbTable.getConstraints().stream().filter(it ->
                            Objects.equals(it.getObjectId(), constraint.getObjectId()))
                    .findFirst().orElse(null);
            // A constraint with no original of the same id is new and is written through
            // getConstraintAddStatement.
            if (originalConstraint == null) {  // new one
                sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
            } else {  // 原约束存在且有一项不同即删除后重新添加

                // A constraint is not altered in place. Any change of name, type or condition
                // drops the original under its old name and adds the new definition. continue
                // skips the status check, since the re-added constraint is written fresh.
                if (!Objects.equals(constraint.getName(), originalConstraint.getName())
                        || !Objects.equals(constraint.getType(), originalConstraint.getType())
                        || !Objects.equals(constraint.getCondition(), originalConstraint.getCondition())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" drop constraint ")
                            .append(originalConstraint.getName()).append(";\n");
                    sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
                    continue;
                }

                // 状态变化（仅在属性相同的时候判断状态）
                if (!Objects.equals(constraint.isStatus(), originalConstraint.isStatus())) {
                    // Reached only when name, type and condition all match, so only the enabled
                    // flag differs. Example: alter table S.T disable constraint C1;.
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" ")
                            .append(constraint.isStatus() ? "enable" : "disable").append(" constraint ")
                            .append(constraint.getName()).append(";\n");
                }
            }
        }
        // delete
        for (DbTable.Constraint originalConstraint : originalDbTable.getConstraints()) {
            // Originals whose id is missing from the edited list are dropped under their original
            // name.
            boolean ifDrop = dbTable.getConstraints().stream().noneMatch(it ->
                    Objects.equals(it.getObjectId(), originalConstraint.getObjectId()));
            if (ifDrop) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                        .append(dbTable.getName()).append(" drop constraint ").append(originalConstraint.getName()).append(";\n");
            }
        }
        // endregion

        // region 6 索引 [required]
        for (DbTable.Index index : dbTable.getIndices()) {
            // An index missing its schema, name or column names is logged and skipped.
            if (index.getSchemaName() == null || index.getSchemaName().isBlank()
                    || index.getIndexName() == null || index.getIndexName().isBlank()
                    || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }

            DbTable.Index originalIndex = originalDbTable.getIndices().stream().filter(it ->
                            Objects.equals(it.getObjectId(), index.getObjectId()))
                    .findFirst().orElse(null);

            // "normal" (in any case) maps to no keyword, so "create index". Other types such as
            // "bitmap" are written before "index".
            String type = "normal".equalsIgnoreCase(index.getType()) ? "" : index.getType();
            if (originalIndex == null) {  // new one
                sqlBuilder.append("create ");
                // Example: a unique index of type normal gives create unique index S.I on S.T (A,
                // B);. A non-unique bitmap index gives create bitmap index S.I on S.T (A, B);.
                if (index.isUnique()) {
                    sqlBuilder.append("unique ");
                }
                if (!type.isBlank()) {
                    sqlBuilder.append(type).append(" ");
                }
                sqlBuilder.append("index ").append(index.getSchemaName()).append(".").append(index.getIndexName())
                        .append(" on ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" (").append(String.join(", ", index.getColumnNames()))
                        .append(");\n");
            } else {  // 原索引存在且有一项不同即重新创建, 选项一致不会重新创建
                // A changed name, column set, type or uniqueness flag is applied by dropping and
                // recreating the index; matching indexes produce no statement.
                if (!Objects.equals(index.getIndexName(), originalIndex.getIndexName())
                        || !Objects.equals(index.getColumnNames(), originalIndex.getColumnNames())
                        || !Objects.equals(index.getType(), originalIndex.getType())
                        || index.isUnique() != originalIndex.isUnique()) {
                    // The drop uses the original schema and name, so a renamed index is removed
                    // under its old name before the new one is created.
                    sqlBuilder.append("drop index ").append(originalIndex.getSchemaName())
                            .append(".").append(originalIndex.getIndexName()).append(";\n");
                    sqlBuilder.append("create ").append(type).append(" index ")
                            .append(index.getSchemaName()).append(".").append(index.getIndexName())
                            .append(" on ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" (")
                            .append(String.join(", ", index.getColumnNames())).append(");\n");
                }
            }
        }
        // delete
        for (DbTable.Index originalIndex : originalDbTable.getIndices()) {
            // Originals whose id is missing from the edited index list are dropped by their
            // original schema and name.
            boolean ifDrop = dbTable.getIndices().stream().noneMatch(it ->
                    Objects.equals(it.getObjectId(), originalIndex.getObjectId()));
            if (ifDrop) {
                sqlBuilder.append("drop index ").append(originalIndex.getSchemaName())
                        .append(".").append(originalIndex.getIndexName()).append(";\n");
            }
        }
        // endregion

        // region 7 触发器：启用状态变化 [required]
        for (DbTrigger trigger : dbTable.getTriggers()) {
            // Only triggers present in both versions are considered, and only their enabled flag
            // is compared; trigger bodies are not part of this diff.
            DbTrigger originalTrigger = originalDbTable.getTriggers().stream().filter(it ->
                            Objects.equals(it.getObjectId(), trigger.getObjectId()))
                    .findFirst().orElse(null);
            if (originalTrigger == null) {  // 新触发器不在此处理
                continue;
            }
            if (!Objects.equals(trigger.isStatus(), originalTrigger.isStatus())) {
                sqlBuilder.append("alter trigger ").append(trigger.getSchemaName()).append(".")
                        .append(trigger.getName()).append(" ").append(trigger.isStatus() ? "enable" : "disable")
                        .append(";\n");
            }
        }
        // endregion

        // region 8 分区
        for (DbTable.Partition partition : dbTable.getPartitions()) {
            // A partition missing its name, type or partition columns is logged and skipped.
            if (partition.getName() == null || partition.getName().isBlank()
                    || partition.getType() == null || partition.getType().isBlank()
                    || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }
            DbTable.Partition originalPartition = originalDbTable.getPartitions().stream().filter(it ->
                            Objects.equals(it.getObjectId(), partition.getObjectId()))
                    .findFirst().orElse(null);
            if (originalPartition == null) {  // new one
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                        .append(dbTable.getName()).append(" add partition ").append(partition.getName());
                // Type strings match exactly and in upper case; the value clause comes from
                // getHighValue. Example: RANGE partition P2 with high value 100, tablespace USERS
                // and logging gives alter table S.T add partition P2 values less than (100)
                // tablespace USERS logging;. An unknown type only logs and gets no value clause.
                switch (partition.getType()) {
                    case "RANGE":
                        sqlBuilder.append(" values less than (").append(partition.getHighValue()).append(")");
                        break;
                    case "LIST":
                        sqlBuilder.append(" values (").append(partition.getHighValue()).append(")");
                        break;
                    case "HASH":
                        sqlBuilder.append(" hash keys ").append(partition.getHighValue());
                        break;
                    default:
                        log.warn("Unsupported partition type: {}", partition.getType());
                }
                if (partition.getTablespace() != null && !partition.getTablespace().isBlank()) {
                    sqlBuilder.append(" tablespace ").append(partition.getTablespace());
                }
                sqlBuilder.append(partition.isLogging() ? " logging" : " nologging");
                // A non-blank child partition type makes the statement end with a parenthesized
                // subpartition list instead of a plain semicolon.
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    sqlBuilder.append("\n(");
                    for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                        sqlBuilder.append("\n  subpartition ").append(subPartition.getName()).append(" ");
                        switch (subPartition.getType()) {
                            case "RANGE":
                                sqlBuilder.append("values less than (").append(subPartition.getHighValue()).append(")");
                                break;
                            case "LIST":
                                sqlBuilder.append("values (").append(subPartition.getHighValue()).append(")");
                                break;
                            case "HASH":
                                sqlBuilder.append("hash keys ").append(subPartition.getHighValue());
                                break;
                            default:
                                log.warn("Unsupported subpartition type: {}", subPartition.getType());
                                break;
                        }
                        if (subPartition.getTablespace() != null && !subPartition.getTablespace().isBlank()) {
                            sqlBuilder.append(" tablespace ").append(subPartition.getTablespace());
                        }
                        sqlBuilder.append(",\n");
                    }
                    // Removes the ",\n" after the last subpartition before closing the list with
                    // ");".
                    sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
                    sqlBuilder.append("\n);\n");
                } else {
                    sqlBuilder.append(";\n");
                }
            } else {  // 原分区存在，仅检测name
                // For an existing partition, only a name change is written for the partition
                // itself; other attributes are not compared.
                if (!Objects.equals(partition.getName(), originalPartition.getName())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" rename partition ")
                            .append(originalPartition.getName()).append(" to ")
                            .append(partition.getName()).append(";\n");
                }

                // 子分区的新增和rename
                for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                    // Subpartitions are paired by object id within their own parent. A new one is
                    // added through modify partition using the partition's current name, so it
                    // follows any rename written just above.
                    DbTable.Partition originalSubPartition = originalPartition.getSubPartitions().stream().filter(it ->
                                    Objects.equals(it.getObjectId(), subPartition.getObjectId()))
                            .findFirst().orElse(null);
                    if (originalSubPartition == null) {  // new one
                        sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                                .append(dbTable.getName()).append("\nmodify partition ")
                                .append(partition.getName()).append("\nadd subpartition ")
                                .append(subPartition.getName());
                        switch (subPartition.getType()) {
                            case "RANGE":
                                sqlBuilder.append(" values less than (").append(subPartition.getHighValue()).append(");\n");
                                break;
                            case "LIST":
                                sqlBuilder.append(" values (").append(subPartition.getHighValue()).append(");\n");
                                break;
                            case "HASH":
                                sqlBuilder.append(" hash keys ").append(subPartition.getHighValue()).append(";\n");
                                break;
                            default:
                                log.warn("Unsupported subpartition type: {}", subPartition.getType());
                                break;
                        }
                    } else {  // 原子分区存在而name不同
                        // An existing subpartition is only checked for a new name, which is
                        // written as a rename subpartition statement.
                        if (!Objects.equals(subPartition.getName(), originalSubPartition.getName())) {
                            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                                    .append(dbTable.getName()).append(" rename subpartition ")
                                    .append(originalSubPartition.getName()).append(" to ")
                                    .append(subPartition.getName()).append(";\n");
                        }
                    }
                }
            }
        }

        // delete
        for (DbTable.Partition originalPartition : originalDbTable.getPartitions()) {
            // A second pass runs from the original side. A missing partition is dropped, and
            // continue skips its subpartitions, which need no separate statement. Otherwise,
            // original subpartitions absent from the edited partition are dropped one by one.
            DbTable.Partition partition = dbTable.getPartitions().stream().filter(it ->
                            Objects.equals(it.getObjectId(), originalPartition.getObjectId()))
                    .findFirst().orElse(null);
            if (partition == null) {  // dropped
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                        .append(dbTable.getName()).append(" drop partition ")
                        .append(originalPartition.getName()).append(";\n");
                continue;
            }

            // 子分区的delete
            for (DbTable.Partition originalSubPartition : originalPartition.getSubPartitions()) {
                DbTable.Partition subPartition = partition.getSubPartitions().stream().filter(it ->
                                Objects.equals(it.getObjectId(), originalSubPartition.getObjectId()))
                        .findFirst().orElse(null);
                if (subPartition == null) {  // dropped
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(" drop subpartition ")
                            .append(originalSubPartition.getName()).append(";\n");
                }
            }
        }
        // endregion

        return sqlBuilder.toString();
    }

    private String getConstraintAddStatement(DbTable dbTable, DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();

        // Writes one alter table add constraint statement, with the condition inserted verbatim.
        // Example: type R, name FK1, condition A and reference S2.T2 (B) give alter table S.T add
        // constraint FK1 foreign key (A) references S2.T2 (B);.
        sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName()).append(" add constraint ")
                .append(constraint.getName()).append(" ");

        // region alter table XXX add constraint YYY YZ XXX (COL_A) XXX;
        switch (constraint.getType()) {
            // Condition is written verbatim as the column list or check expression; "R" adds the
            // referenced table and columns.
            case "P" ->
                    sqlBuilder.append("primary key (").append(constraint.getCondition()).append(");\n");
            case "C" ->
                    sqlBuilder.append("check (").append(constraint.getCondition()).append(");\n");
            case "U" ->
                    sqlBuilder.append("unique (").append(constraint.getCondition()).append(");\n");
            case "R" ->
                    sqlBuilder.append("foreign key (").append(constraint.getCondition()).append(") references ")
                            .append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                            .append(" (").append(constraint.getRefColumns()).append(");\n");
            default -> log.info("Unsupported constraint type: {}", constraint.getType());
        }
        // endregion

        return sqlBuilder.toString();
    }

    /**
     * 定义表生成ddl：定义表头 -> 定义所有列 -> 定义约束 -> 闭合表头
     * -> 定义表空间 -> 定义索引 -> 定义表注释 -> 定义列注释
     */
    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        // Unlike getTableDiffSql, names here pass through regularize, and withSchema decides
        // whether the table is qualified. qualifiedName is reused by every index and comment
        // statement below. Example: schema HR, table EMP and withSchema true start the script with
        // create table HR.EMP (.
        String schemaName = dbTable.getSchemaName();
        String tableName = dbTable.getName();
        String printSchemaName = regularize(schemaName, true);
        String printTableName = regularize(tableName, true);
        String qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;
        StringBuilder ddl = new StringBuilder("create table " + qualifiedName + " (\n");

        // region 列信息
        //    COL_1 varchar2(255) not null,
        //    COL_2 date default sysdate not null,
        List<String> columnNameList = new ArrayList<>();
        // allColumns is read twice: first for the column definitions and later for the column
        // comments. Hidden columns are skipped in both passes.
        final List<DbColumn> allColumns = dbTable.getColumns();
        for (DbColumn column : allColumns) {
            // 跳过hidden列
            if (column.isHidden()) continue;
            String columnName = column.getName();
            columnNameList.add(columnName);
            String columnType = column.getTypeName();

            // region 大小写复杂或为保留字的列名用双引号包住
            if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName)) {
                // RES_SEMI.contains is an exact, case-sensitive match, so only reserved names
                // written in upper case, such as COMMENT, are quoted by that test.
                columnName = "\"" + columnName + "\"";
            }

            ddl.append("    ").append(columnName).append(" ").append(columnType);

            // varchar2/char/number/raw的大小限定, unless the type name already carries it
            if (column.getLength() > 0 && needsLength(columnType) && !columnType.contains("(")) {
                // Length is added only for types that needsLength accepts and whose name has no
                // parenthesis yet. Length 255 on VARCHAR2 gives VARCHAR2(255), and length 10 with
                // scale 2 on NUMBER gives NUMBER(10,2). A type name already reading NUMBER(10,2)
                // is left as is.
                if (column.getScale() > 0) {
                    ddl.append("(").append(column.getLength()).append(",").append(column.getScale()).append(")");
                } else {
                    ddl.append("(").append(column.getLength()).append(")");
                }
            }
            // endregion

            // default和not null与列定义放在同一行
            if (column.getValue() != null && !column.getValue().isBlank()) {
                // The default clause and not null stay on the column's own line, as in COL_2 DATE
                // default sysdate not null,. Each line ends with a comma, and the closing step
                // removes the last one.
                ddl.append(" default ").append(column.getDefaultValue());
            }

            if (!column.isNullable()) {
                ddl.append(" not null");
            }
            ddl.append(",\n");
        }
        // endregion

        // region 约束信息
        // oracle中约束的类型以字母定义，我们需要使用者一眼就知道约束类型
        final List<DbTable.Constraint> constraints = dbTable.getConstraints();
        // Inline constraints follow the columns. P, R and U list their columns from
        // getColumnNames, C writes its condition only when withCheck is set and the condition is
        // not null, and any other type letter is skipped.
        for (DbTable.Constraint constraint : constraints) {
            String constraintName = constraint.getName();
            switch (constraint.getType()) {
                case "P":  // primary key
                    ddl.append("    constraint ").append(constraintName).append(" primary key (")
                            .append(String.join(", ", constraint.getColumnNames())).append("),\n");
                    break;
                case "R":  // foreign key
                    ddl.append("    constraint ").append(constraintName).append(" foreign key (")
                            .append(String.join(", ", constraint.getColumnNames())).append(") references ");
                    // The referenced table is qualified only when withSchema is set, matching how
                    // the table itself is named. Example: FK1 on DEPT_ID referencing HR.DEPT (ID)
                    // gives constraint FK1 foreign key (DEPT_ID) references HR.DEPT (ID),.
                    if (option.isWithSchema()) {
                        ddl.append(regularize(constraint.getRefSchema(), true)).append(".");
                    }
                    ddl.append(regularize(constraint.getRefTable(), true))
                            .append(" (").append(constraint.getRefColumns()).append("),\n");
                    break;
                case "U":  // unique
                    ddl.append("    constraint ").append(constraintName).append(" unique (")
                            .append(String.join(", ", constraint.getColumnNames())).append("),\n");
                    break;
                case "C":  // check
                    if (option.isWithCheck() && constraint.getCondition() != null) {
                        ddl.append("    constraint ").append(constraintName).append(" check (")
                                .append(constraint.getCondition()).append("),\n");
                    }
                    break;
                default:
                    break;
            }
        }
        // endregion

        // 删除最后的逗号，闭合表头
        ddl.setLength(ddl.length() - 2);
        // The trim before this line cuts the last two characters whatever they are, so it needs at
        // least one column or constraint line to have been written.
        ddl.append("\n)");
        // The tablespace clause is written only when withStorage is set and the table has a
        // tablespace; the semicolon then ends the create statement.
        if (option.isWithStorage() && dbTable.getTablespace() != null)
            ddl.append("\ntablespace ").append(dbTable.getTablespace());
        ddl.append(";\n");

        // region 索引信息
        if (option.isWithIndex()) {
            final List<DbTable.Index> indices = dbTable.getIndices();
            for (DbTable.Index index : indices) {
                // skip primary index, and the indexes of the unique constraints written above
                if (index.isPrimaryIndex() || index.isConstraint()) continue;
                // The index name is written as stored, while each column goes through regularize.
                // Example: a unique index I1 on A and B gives create unique index I1 on HR.EMP (A,
                // B);.
                ddl.append("create ").append(index.isUnique() ? "unique " : "")
                        .append("index ").append(index.getIndexName()).append(" on ").append(qualifiedName).append(" (");
                index.getColumnNames().forEach(indexColumn -> ddl.append(regularize(indexColumn, true)).append(", "));
                // delete ", " and insert ")\n"
                ddl.setLength(ddl.length() - 2);
                ddl.append(");\n");
            }
        }
        // endregion

        // region 注释
        if (option.isWithComment()) {
            // The table comment is written only when withComment is set and the comment is
            // non-blank. Single quotes are doubled inside the literal.
            if (dbTable.getComment() != null && !dbTable.getComment().isBlank()) {
                String comment = dbTable.getComment().replace("'", "''");
                ddl.append("comment on table ").append(qualifiedName).append(" is '").append(comment).append("';\n");
            }

            // region 列注释
            Map<String, String> columnComments = new LinkedHashMap<>();
            // Comments are gathered in a LinkedHashMap keyed by column name, so they come out in
            // column order. A duplicate name keeps its first position but takes the later comment.
            for (DbColumn column : allColumns) {
                if (!column.isHidden() && column.getComment() != null && !column.getComment().isBlank()) {
                    columnComments.put(column.getName(), column.getComment());
                }
            }
            for (Map.Entry<String, String> entry : columnComments.entrySet()) {
                String columnName = entry.getKey();
                // 引号问题
                if (StringUtils.hasComplicateCase(columnName, true) || RES_SEMI.contains(columnName)) {
                    // Uses the same quoting test as the column definitions, so each comment
                    // targets exactly the name written in the create table statement.
                    columnName = "\"" + columnName + "\"";
                }
                String comment = entry.getValue();
                if (comment != null) comment = comment.replace("'", "''");
                ddl.append("comment on column ").append(qualifiedName).append(".").append(columnName).append(" is '").append(comment).append("';\n");
            }
            // endregion

        }
        // endregion

        return ddl.toString();
    }

    private boolean needsLength(String columnType) {
        // The prefix match covers names like "CHAR", "VARCHAR2", "NCHAR" and "NVARCHAR2".
        String upperType = columnType.toUpperCase();
        // The prefix tests match both VARCHAR2 and NUMBER(5), while LONG RAW, CLOB and DATE never
        // match.
        return upperType.startsWith("VARCHAR") || upperType.startsWith("CHAR")
                || upperType.startsWith("NVARCHAR") || upperType.startsWith("NCHAR")
                || upperType.startsWith("NUMBER") || upperType.startsWith("RAW");
    }

    public SqlWrapper getDisableForeignKeySQL() {
        // Returns null rather than a statement, so a caller using it must check for null before
        // running anything.
        return null;
    }

    public SqlWrapper getEnableForeignKeySQL() {
        return null;
    }

    public List<Block> parseBlocks(String sqlText) {
        // Null or whitespace-only text returns an empty list without calling the parser.
        if (sqlText == null || sqlText.trim().isEmpty()) {
            return Collections.emptyList();
        }

        try {
            // Any exception from the parser is logged and turned into an empty list, so an empty
            // result can mean either no blocks or a failed parse.
            return PlSqlAstParserUtil.parseScript(sqlText);
        } catch (Exception e) {
            log.error("Failed to parse SQL script into blocks.", e);
            return Collections.emptyList();
        }
    }

    public boolean supportCompilation() {
        // Reports that compiling stored code is supported for this dialect.
        return true;
    }

    public boolean supportRowId() {
        // Rowid editing is what getEditSql, getUpdateSqlWrapper and getDeleteSqlWrapper depend on;
        // each of them selects or binds rowid.
        return true;
    }

    public boolean toggleIndex() {
        // Index toggling is served by getDisableIndexSql, which marks an index unusable, and
        // getEnableIndexSql, which rebuilds it.
        return true;
    }

    public boolean toggleTrigger() {
        // Trigger toggling is served by getEnableTriggerSql and getDisableTriggerSql.
        return true;
    }

    public boolean toggleConstraint() {
        // Constraint toggling is served by getEnableConstraintSql and getDisableConstraintSql,
        // both of which need a DbTable.Constraint argument.
        return true;
    }

    /**
     * 支持依靠 v$lock / v$session / all_objects 做锁快照。
     */
    public boolean supportLockMonitoring() {
        // getLockSnapshotSql supplies the query behind this snapshot. It groups lock rows per
        // object and lock type, and LISTAGG drops the null CASE results, so each list holds only
        // holder or only waiter session ids.
        return true;
    }

    /**
     * 返回用于锁快照分析的 SQL，输出列结构为 [object_id, object_type, lock_mode, holders, waiters]：
     * <ul>
     *   <li>object_id — 对象标识字符串，格式为 {@code owner.object_name}</li>
     *   <li>object_type — 对象类型，如 {@code TABLE}、{@code INDEX}</li>
     *   <li>lock_mode — Oracle 内部锁类型缩写，如 {@code TM}、{@code TX}</li>
     *   <li>holders — 持锁会话 sid 列表（逗号分隔，{@code REQUEST} 为零的会话）</li>
     *   <li>waiters — 等锁会话 sid 列表（逗号分隔，{@code REQUEST} 大于零的会话）</li>
     * </ul>
     *
     * <p>需要的权限：
     * <ul>
     *   <li>{@code SELECT ON v$lock}</li>
     *   <li>{@code SELECT ON v$session}</li>
     *   <li>{@code SELECT ON all_objects}</li>
     * </ul>
     */
    public SqlWrapper getLockSnapshotSql() {
        // 一次聚合出 object / holders / waiters
        return new SqlWrapper(
                """
                SELECT
                    o.owner || '.' || o.object_name AS object_id,
                    o.object_type AS object_type,
                    l.type AS lock_mode,
                    LISTAGG(CASE WHEN l.request = 0 THEN TO_CHAR(s.sid) END, ',') WITHIN GROUP (ORDER BY s.sid) AS holders,
                    LISTAGG(CASE WHEN l.request > 0 THEN TO_CHAR(s.sid) END, ',') WITHIN GROUP (ORDER BY s.sid) AS waiters
                FROM v$lock l
                JOIN v$session s
                    ON s.sid = l.sid
                LEFT JOIN all_objects o
                    ON o.object_id = l.id1
                WHERE o.owner IS NOT NULL
                  AND o.object_name IS NOT NULL
                GROUP BY
                    o.owner || '.' || o.object_name,
                    o.object_type,
                    l.type
                ORDER BY object_id, lock_mode
                """,
                false
        );
    }

}
