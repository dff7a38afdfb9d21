/*
 * Supplies PostgreSQL-dialect behaviour for a database adapter: type and code mappings, identifier
 * quoting, SQL for browsing, editing, dropping and creating objects, DDL export, table diff
 * scripts and a lock snapshot query. Nearly every method builds SQL text without touching a
 * database. The one piece of shared state is searchPath, a comma-separated schema list.
 * initDefaultSchema or changeDefaultSchema must fill it before getQuerySql, getEditSql or
 * getDefaultSchema are called. Row edits come back as SqlWrapper objects holding ? placeholders
 * and a parameter list drawn from changed ColumnValue entries, with rows identified by the
 * referenced columns of a row id column. getTableDiffSql pairs the parts of an edited table with
 * the original by object id and emits alter, drop and create statements in a fixed order,
 * recursing through partition trees with two private helpers.
 */
package com.evdero.plugin.gauss.web;

import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.pgsql.PostgreSQLAstParserUtil;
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

import java.math.BigDecimal;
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
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Only searchPath carries state between calls, so the results of getQuerySql, getEditSql and
 * getDefaultSchema depend on whatever was last stored there.
 */
@Slf4j
@SuppressWarnings("java:S125")
public class GaussAdapter extends AbstractAdapter {

    /**
     * Holds comma-separated schema names and is null until initDefaultSchema or
     * changeDefaultSchema sets it; after initDefaultSchema the entries are trimmed and the "$user"
     * token is resolved, while changeDefaultSchema stores its argument exactly as given.
     */
    private String searchPath;

    @Override
    public ObjectType[] getRootTypes() {
        // Delegates to the static list, so instance callers and static callers see the same twelve
        // root types in the same order.
        return getRootObjectTypes();
    }


    public static ObjectType[] getRootObjectTypes() {
        // A new array is built on each call, so a caller that modifies the result does not change
        // what later calls return.
        return new ObjectType[]{
            ObjectType.TABLE, ObjectType.VIEW,
            ObjectType.FUNCTION, ObjectType.PROCEDURE,
            ObjectType.TRIGGER, ObjectType.INDEX,
            ObjectType.SEQUENCE, ObjectType.CONSTRAINT,
            ObjectType.MATERIALIZED_VIEW, ObjectType.TABLESPACE,
            ObjectType.EXTENSION, ObjectType.TYPE,
        };
    }

    /**
     * No trimming or "$user" resolution happens here; getQuerySql and getEditSql split the stored
     * text on commas and compare entries exactly, so a value such as "a, b" keeps the leading
     * space on b.
     */
    public void changeDefaultSchema(String defaultSchema) {
        this.searchPath = defaultSchema;
    }

    /**
     * Only builds the statement and leaves searchPath here unchanged, so changeDefaultSchema has
     * to be called as well before getQuerySql and getEditSql reflect the new schema; the name is
     * appended as passed, without regularize.
     */
    public String getChangeSchemaSQL(String schemaName) {
        return "SET search_path TO " + schemaName;
    }

    /**
     * Three groups of key/value rows: server address and session, version settings, and every row
     * of pg_settings ordered by name. Host and port fall back to '' when inet_server_addr or
     * inet_server_port return null. The configuration description uses short_desc alone when
     * extra_desc is null or empty, extra_desc alone when short_desc is empty, and otherwise both
     * joined by a space.
     */
    public List<DbInfoQuery> getInfoQueries() {
        return List.of(
            infoQuery("Server", """
                SELECT 'Host' AS info_key, COALESCE(inet_server_addr()::text, '') AS info_value
                UNION ALL
                SELECT 'Port', COALESCE(inet_server_port()::text, '')
                UNION ALL
                SELECT 'Current Database', current_database()
                UNION ALL
                SELECT 'Current Schema', current_schema()
                UNION ALL
                SELECT 'Current User', current_user
                UNION ALL
                SELECT 'Server Start Time', pg_postmaster_start_time()::text
                """
            ),
            infoQuery("Versions", """
                SELECT 'Server Version' AS info_key, current_setting('server_version') AS info_value
                UNION ALL
                SELECT 'Server Version Num', current_setting('server_version_num')
                UNION ALL
                SELECT 'Version String', version()
                """
            ),
            infoQuery("Configuration", """
                SELECT name AS info_key,
                       setting AS info_value,
                       CASE
                           WHEN extra_desc IS NULL OR extra_desc = '' THEN COALESCE(short_desc, '')
                           WHEN short_desc IS NULL OR short_desc = '' THEN extra_desc
                           ELSE short_desc || ' ' || extra_desc
                       END AS info_description
                FROM pg_settings
                ORDER BY name
                """
            )
        );
    }

    /**
     * Converts the Java pattern with no fractional part and wraps both strings in to_timestamp; a
     * pattern of yyyy-MM-dd becomes the format argument YYYY-MM-DD.
     */
    public String getDateExpression(String dateString, String javaPattern) {
        String pgPattern = convertDateFormater(javaPattern, 0);
        return "to_timestamp('%s', '%s')".formatted(dateString, pgPattern);
    }

    /**
     * Matches getDateExpression except for fractionDigits: any value above zero appends .US
     * (microseconds) to the format whatever the count, so 3 and 6 both end in SS.US.
     */
    public String getTsExpression(String timestampString, String pattern, int fractionDigits) {
        String pgPattern = convertDateFormater(pattern, fractionDigits);
        return "to_timestamp('%s', '%s')".formatted(timestampString, pgPattern);
    }

    /**
     * create table  type list
     *
     * @return type list
     */
    @Override
    public String[] getTypeNames() {
        // Type names offered for new columns; all but interval and uuid have an explicit case in
        // getSqlType, which maps those two to Types.OTHER.
        return new String[]{"char", "varchar", "text", "bytea", "smallint", "integer", "bigint", "decimal", "numeric", "real",
            "double precision", "date", "time", "timestamp", "timestamptz", "interval", "boolean", "uuid", "json", "jsonb"};
    }

    /**
     * Returns the constraint types supported by this adapter.
     *
     * @return a map of friendly readable constraint name and its value
     */
    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // The LinkedHashMap keeps insertion order as display order, and its letter values are the
        // codes that getConstraintAddStatement switches on and toConstraintTypeConstant accepts.
        LinkedHashMap<String, String> constraintMap = new LinkedHashMap<>();
        constraintMap.put("CHECK", "c");
        constraintMap.put("PRIMARY KEY", "p");
        constraintMap.put("UNIQUE", "u");
        constraintMap.put("FOREIGN KEY", "f");
        constraintMap.put("EXCLUDE", "x");
        return constraintMap;
    }

    public String[] getIndexTypes() {
        // Each of these seven names has a code in toIndexTypeConstant and comes back unchanged
        // through fromIndexTypeConstant.
        return new String[]{"btree", "hash", "brin", "gin", "heap", "spgist", "gist"};
    }

    // Maps an index type name to its internal numeric code (0 = unknown)
    public int toIndexTypeConstant(String indexType) {
        // Null or blank input returns 0 before normalizing, so trim is never reached with null.
        if (indexType == null || indexType.isBlank()) {
            return 0;
        }

        // Trims, upper-cases with Locale.ROOT and collapses whitespace runs, so " gist " and
        // "Gist" both become GIST and return 9; Locale.ROOT keeps the outcome from depending on
        // the JVM's default locale.
        String normalized = indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");

        // The codes are not contiguous, since 5 to 7 are never produced, and any unmatched name
        // yields 0.
        return switch (normalized) {
            case "BTREE" -> 3;
            case "HASH" -> 4;
            case "GIN" -> 8;
            case "GIST" -> 9;
            case "SPGIST" -> 10;
            case "BRIN" -> 11;
            case "HEAP" -> 12;
            default -> 0;
        };
    }

    /**
     * Inverse of toIndexTypeConstant for its seven codes, returning lower-case names; 0 and any
     * other code give "unknown".
     */
    public String fromIndexTypeConstant(int indexTypeConstant) {
        return switch (indexTypeConstant) {
            case 3 -> "btree";
            case 4 -> "hash";
            case 8 -> "gin";
            case 9 -> "gist";
            case 10 -> "spgist";
            case 11 -> "brin";
            case 12 -> "heap";
            default -> "unknown";
        };
    }

    // Maps a constraint type name or letter to its internal numeric code (0 = unknown)
    public int toConstraintTypeConstant(String constraintType) {
        // Null or blank input returns 0 before normalizing.
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }

        // Collapsing inner whitespace turns "primary   key" into PRIMARY KEY, which returns 2, the
        // same code as the single letter p.
        String normalized = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");

        // R and F both map to 4, and 5 is never produced.
        return switch (normalized) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            case "EXCLUDE", "X" -> 6;
            default -> 0;
        };
    }

    /**
     * Returns the lower-case letters used as values in getTableConstraintMap; code 4 always comes
     * back as "f", so an input of "R" does not round-trip to itself.
     */
    public String fromConstraintTypeConstant(int constraintTypeConstant) {
        return switch (constraintTypeConstant) {
            case 3 -> "u";
            case 2 -> "p";
            case 1 -> "c";
            case 4 -> "f";
            case 6 -> "x";
            default -> "unknown";
        };
    }

    /**
     * Rewrites Java date-pattern tokens into PostgreSQL to_timestamp tokens by plain text
     * replacement, in this order: yyyy to YYYY, dd to DD, HH to HH24, mm to MI, ss to SS. Tokens
     * such as MM pass through unchanged. Tracing yyyy-MM-dd HH:mm:ss with fractionDigits 3 gives
     * YYYY-MM-DD HH24:MI:SS.US. A null pattern throws NullPointerException at the first replace.
     */
    public String convertDateFormater(String javaDateFormater, int fractionDigits) {
        String pgDateFormater = javaDateFormater;
        pgDateFormater = pgDateFormater.replace("yyyy", "YYYY");
        pgDateFormater = pgDateFormater.replace("dd", "DD");
        // HH is replaced before mm, and the HH24 it produces contains no mm, so the next
        // replacement leaves it alone.
        pgDateFormater = pgDateFormater.replace("HH", "HH24");
        pgDateFormater = pgDateFormater.replace("mm", "MI");
        pgDateFormater = pgDateFormater.replace("ss", "SS");
        if (fractionDigits > 0) {
            pgDateFormater += ".US";
        }
        return pgDateFormater;
    }

    /**
     * Gets the data type as int from java.sql.Types for the given type name.
     *
     * @param typeName the data type as String
     * @return the data type as int from java.sql.Types
     */
    @Override
    public int getSqlType(String typeName) {
        // Arrays are recognized before anything is stripped, so integer[] and varchar(10)[] both
        // return Types.ARRAY; a null typeName throws NullPointerException here.
        if (typeName.endsWith("[]")) {
            return Types.ARRAY;
        }

        // Removes the span from the first ( to the last ) and lower-cases the rest, so
        // numeric(10,2) becomes numeric and VARCHAR(255) becomes varchar.
        typeName = typeName.replaceAll("\\(.+\\)", "").toLowerCase(Locale.ROOT);
        // Names not listed, including interval, uuid and spellings such as character varying, fall
        // to Types.OTHER; text, json, jsonb and enum are all reported as VARCHAR, and money as
        // DECIMAL, while decimal and numeric give NUMERIC.
        return switch (typeName) {
            case "char" -> Types.CHAR;
            case "smallint", "int2", "smallserial" -> Types.SMALLINT;
            case "integer", "int4", "serial" -> Types.INTEGER;
            case "bigint", "int8", "bigserial" -> Types.BIGINT;
            case "decimal", "numeric" -> Types.NUMERIC;
            case "money" -> Types.DECIMAL;
            case "real" -> Types.REAL;
            case "double precision" -> Types.DOUBLE;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "timestamp", "timestamptz" -> Types.TIMESTAMP;
            case "boolean" -> Types.BOOLEAN;
            case "bytea" -> Types.BINARY;
            case "text", "json", "jsonb", "enum" -> Types.VARCHAR;
            case "xml" -> Types.SQLXML;
            case "varchar" -> Types.VARCHAR;
            default -> Types.OTHER;
        };
    }

    /**
     * Gets the DBs data type from java.sql.Types.
     *
     * @param sqlType type from java.sql.Types to get the native DB type for
     * @return the DBs native type to be used in create table or alter table statements
     */
    public String getNativeType(int sqlType) {
        // Not the inverse of getSqlType: money goes to DECIMAL and returns as decimal, timestamptz
        // goes to TIMESTAMP and returns as timestamp, and text returns as varchar. Arrays always
        // map to text[] because a Types code carries no element type, and any unlisted code falls
        // to text.
        return switch (sqlType) {
            case Types.CHAR, Types.NCHAR -> "char";
            case Types.VARCHAR, Types.NVARCHAR -> "varchar";
            case Types.BIGINT -> "bigint";
            case Types.DECIMAL -> "decimal";
            case Types.BIT, Types.BOOLEAN -> "boolean";
            case Types.TINYINT, Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "integer";
            case Types.DOUBLE, Types.FLOAT -> "double precision";
            case Types.REAL -> "real";
            case Types.NUMERIC -> "numeric";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "timestamptz";
            case Types.TIMESTAMP -> "timestamp";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "bytea";
            case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> "text";
            case Types.ARRAY -> "text[]";
            case Types.SQLXML -> "xml";
            default -> "text";
        };
    }

    /**
     * Five object types; the other seven root types from getRootObjectTypes are absent from this
     * list.
     */
    public List<ObjectType> exportableType() {
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER);
    }


    /**
     * Builds a browse query with the alias t. Names are wrapped in double quotes only when
     * StringUtils.hasComplicateCase reports true; unlike regularize, names are not lower-cased
     * otherwise.
     */
    public String getQuerySql(DbObject dbObject, String sessionSchema) {
        String objectName = dbObject.getObjectName();
        if (StringUtils.hasComplicateCase(objectName, true)) {
            objectName = "\"" + dbObject.getObjectName() + "\"";
        }

        String schemaName = dbObject.getSchemaName();
        if (StringUtils.hasComplicateCase(schemaName, true)) {
            schemaName = "\"" + dbObject.getSchemaName() + "\"";
        }

        String sql;
        // A schema on the search path leaves the table unqualified. Throws NullPointerException
        // if initDefaultSchema or changeDefaultSchema has not set searchPath.
        if (Arrays.asList(searchPath.split(",")).contains(dbObject.getSchemaName())) {
            // Example: with searchPath alice,public, schema public and table orders this gives
            // select t.* from orders t, and schema hr gives select t.* from hr.orders t; the test
            // uses dbObject's unquoted schema name, not the quoted form.
            sql = "select t.* from " + objectName + " t";
        } else {
            sql = "select t.* from " + schemaName + "." + objectName + " t";
        }
        return sql;
    }

    /**
     * Makes the same qualified-or-not choice as getQuerySql, but passes names through regularize
     * and also selects the ctid system column, which identifies each row's physical position.
     */
    public String getEditSql(DbObject dbObject, String sessionUser) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        // This branch tests the object's schema against the search path;
        // the unqualified form then resolves through the search path.
        if (Arrays.asList(searchPath.split(",")).contains(dbObject.getSchemaName())) {
            return "select t.*, t.ctid from " + objectName + " t";
        }

        // Example: schema hr and table Orders give select t.*, t.ctid from hr. followed by the
        // regularized table name and the alias t.
        return "select t.*, t.ctid from " + schemaName + "." + objectName + " t";
    }

    /**
     * Defaults searchPath to "$user",public when nothing is set, resolves the "$user" entry
     * against the schema list, stores the result and returns its first entry as the default
     * schema.
     */
    public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {
        if (searchPath == null) {
            // The token keeps its double quotes, so the comparison below has to match "$user" with
            // the quotes included.
            searchPath = "\"$user\",public";
        }

        // Each entry is trimmed. The "$user" entry becomes the login name when some schema in
        // schemaList has that name ignoring case, and is otherwise dropped by the null filter.
        // Example: user alice with a schema alice gives alice,public and returns alice; without
        // that schema the result is public.
        searchPath = Arrays.stream(searchPath.split(",")).map(String::trim)
            .map(schemaName -> {
                if (schemaName.equals("\"$user\"")) {
                    return schemaList.stream()
                        .anyMatch(schema -> schema.getSchemaName().equalsIgnoreCase(dbCfg.getDbUser()))
                        ? dbCfg.getDbUser() : null;
                } else {
                    return schemaName;
                }
            }).filter(Objects::nonNull).collect(Collectors.joining(","));

        // Routes the resolved path through changeDefaultSchema, so a subclass overriding that
        // method also sees the value.
        changeDefaultSchema(searchPath);

        // The first entry is the schema that unqualified names resolve to first.
        return searchPath.split(",")[0];
    }

    public String getDefaultSchema() {
        // Throws NullPointerException when searchPath has not been set yet.
        return searchPath.split(",")[0];
    }

    @Override
    public String regularize(String identifierName, boolean checkCase) {
        // A double quote at either end marks the name as already quoted, so it is returned
        // untouched with its case intact; a null name throws NullPointerException here.
        if (identifierName.startsWith("\"") || identifierName.endsWith("\"")) {
            return identifierName;
        } else {
            // Names that StringUtils.hasComplicateCase flags are wrapped in double quotes to keep
            // their spelling; any other name is lower-cased with Locale.ROOT, matching how
            // PostgreSQL folds unquoted identifiers.
            if (StringUtils.hasComplicateCase(identifierName, checkCase)) {
                return "\"" + identifierName + "\"";
            }
            return identifierName.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Regularizes schema and object names and places one drop statement between begin and commit,
     * so it runs in a transaction block of its own; the other drop builders below follow the same
     * shape.
     */
    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop index %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    /**
     * IF NOT EXISTS turns a repeated create into a no-op, and the extension name is written
     * without a schema.
     */
    public SqlWrapper getCreateExtensionSql(DbObject dbObject) {
        String extensionName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            CREATE EXTENSION IF NOT EXISTS %s;
            commit;
            """.formatted(extensionName));
    }

    /**
     * IF EXISTS turns dropping an absent extension into a no-op.
     */
    public SqlWrapper getDropExtensionSql(DbObject dbObject) {
        String extensionName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            DROP EXTENSION IF EXISTS %s;
            commit;
            """.formatted(extensionName));
    }

    /**
     * The cast needs a DbTrigger, so any other DbObject throws ClassCastException; triggers are
     * switched through ALTER TABLE on their owning table, which is why the table name is needed as
     * well as the trigger name.
     */
    public SqlWrapper getEnableTriggerSql(DbObject dbObject) {
        DbTrigger dbTrigger = (DbTrigger) dbObject;
        String schemaName = regularize(dbTrigger.getSchemaName(), true);
        String tableName = regularize(dbTrigger.getTableName(), true);
        String objectName = regularize(dbTrigger.getObjectName(), true);

        return new SqlWrapper("""
            begin;
            alter table %s.%s enable trigger %s;
            commit;
            """.formatted(schemaName, tableName, objectName));
    }

    /**
     * Same statement shape as getEnableTriggerSql with disable; it closes with end, which
     * PostgreSQL treats like commit.
     */
    public SqlWrapper getDisableTriggerSql(DbObject dbObject) {
        DbTrigger dbTrigger = (DbTrigger) dbObject;
        String schemaName = regularize(dbTrigger.getSchemaName(), true);
        String tableName = regularize(dbTrigger.getTableName(), true);
        String objectName = regularize(dbTrigger.getObjectName(), true);

        return new SqlWrapper("""
            begin;
            alter table %s.%s disable trigger %s;
            end;
            """.formatted(schemaName, tableName, objectName));
    }

    /**
     * The cast needs a DbTrigger, as in the enable and disable builders.
     */
    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        DbTrigger dbTrigger = (DbTrigger) dbObject;
        String schemaName = regularize(dbTrigger.getSchemaName(), true);
        String tableName = regularize(dbTrigger.getTableName(), true);
        String objectName = regularize(dbTrigger.getObjectName(), true);
        // A trigger belongs to its table, so the schema qualifies the table.
        return new SqlWrapper("""
            begin;
            drop trigger %s on %s.%s;
            commit;
            """.formatted(objectName, schemaName, tableName));
    }

    /**
     * No CASCADE is written, so PostgreSQL refuses the drop while other objects depend on the
     * table; the view, materialized view, sequence and type drops below behave the same way.
     */
    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop table %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop view %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    public SqlWrapper getDropMaterializedViewSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop materialized view %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    public SqlWrapper getDropSequenceSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop sequence %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    /**
     * The function is named without an argument list, which PostgreSQL accepts only when that name
     * is unique within the schema.
     */
    public SqlWrapper getDropFunctionSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop function %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    /**
     * Named without an argument list, as in getDropFunctionSql.
     */
    public SqlWrapper getDropProcedureSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);

        return new SqlWrapper("""
            begin;
            drop procedure %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    public SqlWrapper getDropTypeSql(DbObject dbObject) {
        String schemaName = regularize(dbObject.getSchemaName(), true);
        String objectName = regularize(dbObject.getObjectName(), true);
        return new SqlWrapper("""
            begin;
            drop type %s.%s;
            commit;
            """.formatted(schemaName, objectName));
    }

    /**
     * Builds a parameterized insert into the table of rowIdColumn. A column is written only when
     * it is not aliased, belongs to that table ignoring case, and has a changed, non-null value in
     * columnValueMap under its column key. The returning clause lists every non-aliased, non-ROWID
     * column of the table. Example: for a table of only id and name with both changed to 7 and
     * 'a', the result is insert into public.users (id, name) values (?, ?) returning id, name with
     * params [7, 'a'].
     */
    public SqlWrapper getInsertSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn,
                                          ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("insert into ");
        StringBuilder valueBuilder = new StringBuilder(" values (");
        List<Object> params = new ArrayList<>();
        sqlBuilder
            .append(regularize(schemaName, true)).append('.')
            .append(regularize(tableName, true)).append(" (");

        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                if (cv != null && cv.getValue() != null && cv.isChanged()) {
                    // ROWID-typed values are left out of both the column list and the value list.
                    if (cv.getType() == Types.ROWID) {
                        continue;
                    }

                    sqlBuilder.append(regularize(column.getName(), true)).append(", ");
                    valueBuilder.append("?, ");
                    params.add(cv.getValue());
                }
            }
        }

        // Strips the trailing ", " from both builders before closing their parentheses; the method
        // relies on at least one column having been appended.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length()).append(")");
        valueBuilder.delete(valueBuilder.length() - 2, valueBuilder.length()).append(")");
        // Joins the value list onto the column list; params are already in placeholder order
        // because both grew in the same loop pass.
        sqlBuilder.append(valueBuilder).append(" returning ");

        //返回值
        columns.stream()
            .filter(c -> !c.isAliased())
            .filter(c -> c.getTableName().equals(rowIdColumn.getTableName()))
            .filter(c -> c.getType() != Types.ROWID)
            .map(DbData.Column::getName)
            .map(identifierName -> regularize(identifierName, true))
            .forEach(s -> sqlBuilder.append(s).append(", "));
        // Strips the last ", " of the returning list.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        return new SqlWrapper(sqlBuilder.toString(), params);
    }


    /**
     * The set clause covers changed values in the row's table, and the where clause matches the
     * row by rowIdColumn's referenced columns. Example: name changed to 'b' with key column id
     * holding 7 gives update public.users set name = ? where id = ? returning id, name with params
     * ['b', 7], set values first and key values after.
     */
    public SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn,
                                          ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {
        StringBuilder sqlBuilder = new StringBuilder("update ")
            .append(regularize(schemaName, true)).append('.')
            .append(regularize(tableName, true)).append(" set ");
        List<Object> params = new ArrayList<>();

        for (DbData.Column column : columns) {
            if (!column.isAliased() && column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // Unlike the insert, a changed value that is null is kept, so a cleared cell sets
                // the column to null.
                if (cv != null && cv.isChanged()) {
                    if (cv.getType() == Types.ROWID) {
                        continue;
                    }

                    sqlBuilder.append(regularize(column.getName(), true)).append(" = ?, ");
                    // money values are passed as BigDecimal built from the value's text, so the
                    // driver binds a numeric rather than a string; a cleared value stays null.
                    if (column.getTypeName().equals("money") && cv.getValue() != null) {
                        params.add(new BigDecimal(cv.getValue().toString()));
                    } else {
                        params.add(cv.getValue());
                    }
                }
            }
        }

        // Strips the trailing ", " of the set list; as in the insert, at least one changed column
        // is needed.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        sqlBuilder.append(" where ");
        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            // Key columns are matched by exact name against getRefColumnNames, and their
            // parameters are added after all set parameters, matching the placeholder order.
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                // A key column missing from columnValueMap makes cv null and throws
                // NullPointerException here.
                params.add(cv.getOriginalValueOrCurrent());
            }
        }

        sqlBuilder.append(whereCondition);
        sqlBuilder.append(" returning ");

        //返回值
        columns.stream()
            .filter(c -> !c.isAliased())
            .filter(c -> c.getTableName().equals(rowIdColumn.getTableName()))
            .filter(c -> c.getType() != Types.ROWID)
            .map(DbData.Column::getName)
            .map(identifierName -> regularize(identifierName, true))
            .forEach(s -> sqlBuilder.append(s).append(", "));

        // Strips the last ", " of the returning list.
        sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());

        return new SqlWrapper(sqlBuilder.toString(), params);
    }


    /**
     * Matches the row only through rowIdColumn's referenced columns, so key values are the only
     * bound parameters. Example: key id holding 7 gives delete from public.users where id = ? with
     * params [7].
     */
    public SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName,
                                          DbData.Column rowIdColumn,
                                          ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> columnValueMap) {
        String sql = "delete from " + regularize(schemaName, true) + "." + regularize(tableName, true) + " where ";

        List<Object> params = new ArrayList<>();
        StringJoiner whereCondition = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
                whereCondition.add(regularize(column.getName(), true) + " = ?");
                ColumnValue cv = columnValueMap.get(column.getColumnKey());
                params.add(cv.getOriginalValueOrCurrent());
            }
        }

        sql += whereCondition.toString();

        return new SqlWrapper(sql, params);
    }

    /**
     * Example DDL for the editor. It is formatted once with the schema here, while %% leaves
     * literal %s markers for the table, tablespace, constraint and index names. For schema hr the
     * first statement line becomes create table hr.%s ( and nine %s markers remain in all, ready
     * for a second formatting pass.
     */
    public String getCreateTableSql(String schemaName) {
        return """
             -- Example
            create table %s.%%s (
                col_1 varchar(255) not null,
                col_2 date default current_date not null
            ) tablespace %%s;
            alter table %s.%%s add constraint %%s primary key (col_1);
            create index %s.%%s on %s.%%s (col_2);
            comment on table %s.%%s is 'Table Comment';
            comment on column %s.%%s.col_1 is 'Column Comment';
            comment on column %s.%%s.col_2 is 'Column Comment';
            """.formatted(schemaName, schemaName, schemaName, schemaName, schemaName, schemaName, schemaName);
    }

    /**
     * Two %s markers remain: the view name and the source table.
     */
    public String getCreateViewSql(String schemaName) {
        return """
            -- Example
            create or replace view %s.%%s as select col_1, col_2 from %s.%%s;
            """.formatted(schemaName, schemaName);
    }

    /**
     * The %% pairs become literal %s and %type after formatting, and the closing / line is part of
     * the template text.
     */
    public String getCreateFunctionSql(String schemaName) {
        return """
            -- Example
            create or replace function %s.%%s(%%s IN %%type) returns %%type is
            begin
                return 1;
            end;
            /
            """.formatted(schemaName);
    }

    /**
     * Formatting leaves three %s markers for the name and two parameters, and leaves %type literal
     * for both parameter types.
     */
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

    /**
     * Two %s markers remain: the trigger name and the table it fires on.
     */
    public String getCreateTriggerSql(String schemaName) {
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

    /**
     * [unique] is literal text in the example; two %s markers remain, one for the index and one
     * for the table.
     */
    public String getCreateIndexSql(String schemaName) {
        return """
            -- Example
            create [unique] index %s.%%s on %s.%%s (col_1);
            """.formatted(schemaName, schemaName);
    }

    /**
     * One marker remains for the sequence name, and the cycle line stays commented out in the
     * emitted SQL.
     */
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

    /**
     * No template for this object type, so an empty string is returned; getCreateSynonymSql and
     * getCreateDbLinkSql below do the same.
     */
    public String getCreateDbmsJobSql(String schemaName) {
        return "";
    }

    /**
     * Returns a create materialized view example with markers for the view name and the source
     * table.
     */
    public String getDropMViewSql(String schemaName) {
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
        return "";
    }

    public String getCreateDbLinkSql(String schemaName) {
        return "";
    }

    /**
     * The argument is placed as the owner, and the single %s marker left is the tablespace name.
     */
    public String getCreateTablespaceSql(String schemaName) {
        return """
            -- Example
            create tablespace %%s
            owner %s
            location '/path/to/tablespace';
            """.formatted(schemaName);
    }

    /**
     * Composite type example with one marker for the type name; unlike the other templates it has
     * no -- Example line.
     */
    public String getCreateTypeSql(String schemaName) {
        return """
            create type %s.%%s as (
                col_1 varchar(255),
                col_2 date
            );
            """.formatted(schemaName);
    }

    /**
     * Builds a script that turns originalDbTable into dbTable. Parts are paired by object id
     * rather than by name, so a renamed column, constraint or index is seen as a change, not as a
     * drop plus an add. Statements come out in a fixed order: table rename, table comment, column
     * adds and changes, column drops, constraint changes and drops, index changes and drops,
     * trigger status, partition creates and renames, then partition drops. Identifiers are written
     * as stored, without regularize.
     */
    @SuppressWarnings("DuplicatedCode")
    protected String getTableDiffSql(DbTable dbTable, DbTable originalDbTable) {
        StringBuilder sqlBuilder = new StringBuilder();

        // Check if the table name has changed
        if (!Objects.equals(dbTable.getName(), originalDbTable.getName())) {
            // The rename takes the original name as its source and every later statement uses the
            // new name, so this statement has to stay first.
            sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(originalDbTable.getName())
                .append(" rename to ").append(dbTable.getName()).append(";\n");
        }

        // Check if the comment has changed
        if (!Objects.equals(dbTable.getComment(), originalDbTable.getComment())) {
            // A cleared comment is removed with IS NULL.
            String escapedComment = dbTable.getComment() == null ? "null" : "'" + dbTable.getComment().replace("'", "''") + "'";
            // Example: a comment It's becomes is 'It''s'; doubling each quote keeps the literal
            // closed.
            sqlBuilder.append("comment on table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                .append(" is ").append(escapedComment).append(";\n");
        }

        // check if the column has changed
        for (DbColumn dbColumn : dbTable.getColumns()) {
            // Columns without a name or type are logged and skipped; because they still sit in
            // dbTable's list, the drop pass below does not drop them either.
            if (dbColumn.getName() == null || dbColumn.getName().isBlank() || dbColumn.getTypeName() == null || dbColumn.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", dbColumn);
                continue;
            }

            // A column whose object id is not found among the original columns takes the add
            // branch.
            DbColumn originalColumn = originalDbTable.getColumns().stream()
                .filter(column -> Objects.equals(column.getObjectId(), dbColumn.getObjectId()))
                .findFirst().orElse(null);

            if (originalColumn == null) {
                // The default clause appears only when getValue is non-blank, but the text written
                // is getDefaultValue, and a comment statement follows only for a non-blank
                // comment.
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" add column ").append(dbColumn.getName()).append(" ").append(dbColumn.getTypeName()).append(" ").append(dbColumn.isNullable() ? "" : "not null");
                if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
                    sqlBuilder.append(" default ").append(dbColumn.getDefaultValue());
                }
                sqlBuilder.append(";\n");
                if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
                    String escapedComment = dbColumn.getComment().replace("'", "''");
                    sqlBuilder.append("comment on column ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(".").append(dbColumn.getName())
                        .append(" is '").append(escapedComment).append("';\n");
                }
            } else {
                // The rename runs before the type, default, null and comment changes, which all
                // address the column by its new name.
                if (!Objects.equals(dbColumn.getName(), originalColumn.getName())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" rename column ").append(originalColumn.getName()).append(" to ").append(dbColumn.getName()).append(";\n");
                }

                // Array targets use set data type with using array[col], which wraps each existing
                // value into a one-element array; other type changes carry no USING clause.
                // Example: text to text[] on column tags gives alter column tags set data type
                // text[] using array[tags].
                if (!Objects.equals(dbColumn.getTypeName(), originalColumn.getTypeName())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" alter column ").append(dbColumn.getName());
                    // 判断如何是数组类型
                    if (dbColumn.getTypeName().endsWith("[]")) {
                        sqlBuilder.append(" set data type ").append(dbColumn.getTypeName()).append(" using array[").append(dbColumn.getName()).append("]").append(";\n");
                    } else {
                        sqlBuilder.append(" type ").append(dbColumn.getTypeName()).append(";\n");
                    }
                }

                // The change test compares getValue, while the text written is getDefaultValue; a
                // blank new default is written as set default null.
                if (!Objects.equals(dbColumn.getValue(), originalColumn.getValue())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" alter column ").append(dbColumn.getName());
                    if (dbColumn.getDefaultValue() != null && !dbColumn.getDefaultValue().isBlank()) {
                        sqlBuilder.append(" set default ").append(dbColumn.getDefaultValue()).append(";\n");
                    } else {
                        sqlBuilder.append(" set default null;\n");
                    }
                }

                // A column that became nullable gets drop not null; one that became required gets
                // set not null.
                if (!Objects.equals(dbColumn.isNullable(), originalColumn.isNullable())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" alter column ").append(dbColumn.getName())
                        .append(dbColumn.isNullable() ? " drop not null" : " set not null").append(";\n");
                }

                // A comment cleared to null is written as is null, which removes it, while an
                // empty string is written as ''.
                if (!Objects.equals(dbColumn.getComment(), originalColumn.getComment())) {
                    String escapedComment = dbColumn.getComment() == null ? "null" : "'" + dbColumn.getComment().replace("'", "''") + "'";
                    sqlBuilder.append("comment on column ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(".").append(dbColumn.getName())
                        .append(" is ").append(escapedComment).append(";\n");
                }
            }
        }

        // check if the column has been deleted
        for (DbColumn originalColumn : originalDbTable.getColumns()) {
            // Any original column whose object id no longer appears in dbTable is dropped.
            if (dbTable.getColumns().stream().noneMatch(column -> Objects.equals(column.getObjectId(), originalColumn.getObjectId()))) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" drop column ").append(originalColumn.getName()).append(";\n");
            }
        }

        // check if the constraint has changed
        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            // Constraints without a name or condition are skipped and, still being present in
            // dbTable, escape the drop pass as well.
            if (constraint.getName() == null || constraint.getName().isBlank() || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }

            DbTable.Constraint originalConstraint = originalDbTable.getConstraints().stream()
                .filter(con -> Objects.equals(con.getObjectId(), constraint.getObjectId()))
                .findFirst().orElse(null);

            if (originalConstraint == null) {
                sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
            } else {
                // Any change of name, type or condition is applied as a drop of the original name
                // followed by a fresh add with the new definition.
                if (!Objects.equals(constraint.getName(), originalConstraint.getName()) ||
                    !Objects.equals(constraint.getType(), originalConstraint.getType()) ||
                    !Objects.equals(constraint.getCondition(), originalConstraint.getCondition())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" drop constraint ").append(originalConstraint.getName()).append(";\n");
                    sqlBuilder.append(getConstraintAddStatement(dbTable, constraint));
                }
            }
        }

        // check if the constraint has been deleted
        for (DbTable.Constraint originalConstraint : originalDbTable.getConstraints()) {
            // Any original constraint whose object id no longer appears in dbTable is dropped.
            if (dbTable.getConstraints().stream().noneMatch(con -> Objects.equals(con.getObjectId(), originalConstraint.getObjectId()))) {
                sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" drop constraint ").append(originalConstraint.getName()).append(";\n");
            }
        }

        // check if the index has changed
        for (DbTable.Index index : dbTable.getIndices()) {
            // Indexes without a name, type or columns are skipped and, like incomplete
            // constraints, are also kept out of the drop pass.
            if (index.getIndexName() == null || index.getIndexName().isBlank() || index.getType() == null || index.getType().isBlank()
                || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }

            DbTable.Index originalIndex = originalDbTable.getIndices().stream()
                .filter(ind -> Objects.equals(ind.getObjectId(), index.getObjectId()))
                .findFirst().orElse(null);

            if (originalIndex == null) {
                sqlBuilder.append(getIndexAddStatement(dbTable, index));
            } else {
                // A change of name, columns, type or uniqueness is applied as a drop of the
                // original index followed by a create of the new one.
                if (!Objects.equals(index.getIndexName(), originalIndex.getIndexName()) ||
                    !Objects.equals(index.getColumnNames(), originalIndex.getColumnNames()) ||
                    !Objects.equals(index.getType(), originalIndex.getType()) ||
                    index.isUnique() != originalIndex.isUnique()) {
                    // Indexes are recreated the same way; an index lives in its table's schema.
                    sqlBuilder.append("drop index if exists ").append(dbTable.getSchemaName()).append(".").append(originalIndex.getIndexName()).append(";\n");
                    sqlBuilder.append(getIndexAddStatement(dbTable, index));
                }
            }
        }

        // check if the index has been deleted
        for (DbTable.Index originalIndex : originalDbTable.getIndices()) {
            if (dbTable.getIndices().stream().noneMatch(ind -> Objects.equals(ind.getObjectId(), originalIndex.getObjectId()))) {
                // if exists keeps the statement from failing when the index is already gone.
                sqlBuilder.append("drop index if exists ").append(dbTable.getSchemaName()).append(".").append(originalIndex.getIndexName()).append(";\n");
            }
        }

        // Only the enabled status of triggers that exist in both tables is compared; new, removed
        // or redefined triggers produce no SQL here. The statement qualifies the table with the
        // trigger's own schema.
        for (DbTrigger trigger : dbTable.getTriggers()) {
            DbTrigger originalTrigger = originalDbTable.getTriggers().stream()
                .filter(trig -> Objects.equals(trig.getObjectId(), trigger.getObjectId()))
                .findFirst().orElse(null);

            if (originalTrigger != null && !Objects.equals(trigger.isStatus(), originalTrigger.isStatus())) {
                sqlBuilder.append("alter table ").append(trigger.getSchemaName()).append(".").append(dbTable.getName())
                    .append(" ").append(trigger.isStatus() ? "enable" : "disable").append(" trigger ").append(trigger.getName()).append(";\n");
            }
        }

        // check if the partition has changed
        for (DbTable.Partition partition : dbTable.getPartitions()) {
            // Partitions without a name, type or columns are logged and skipped, and their
            // sub-partitions are never visited.
            if (partition.getName() == null || partition.getName().isBlank() || partition.getType() == null || partition.getType().isBlank()
                || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }

            DbTable.Partition originalPartition = originalDbTable.getPartitions().stream()
                .filter(part -> Objects.equals(part.getObjectId(), partition.getObjectId()))
                .findFirst().orElse(null);

            if (originalPartition == null) {
                // A new top-level partition is attached to the table itself, with getHighValue
                // written as the bound clause; a child partition type adds a partition by clause
                // so the new partition can hold sub-partitions. Example: partition p2 with bound
                // for values in (2) gives create table hr.p2 partition of hr.t, then a new line
                // with for values in (2);.
                sqlBuilder.append("create table ").append(dbTable.getSchemaName()).append(".").append(partition.getName()).append(" partition of ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                    .append("\n ").append(partition.getHighValue());
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    sqlBuilder.append("\n  partition by ").append(partition.getChildPartitionType()).append("(").append(String.join(",", partition.getChildPartitionColumns())).append(")");
                }
                sqlBuilder.append(";\n");
            } else {
                if (!Objects.equals(partition.getName(), originalPartition.getName())) {
                    // The rename is addressed by the original partition name.
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(originalPartition.getName())
                        .append(" rename to ").append(partition.getName()).append(";\n");
                }
            }

            //递归判断是否有分区有修改
            upsertPartitionRecursive(sqlBuilder, dbTable, partition.getSubPartitions(), originalPartition == null ? List.of() : originalPartition.getSubPartitions(), partition);
        }

        //递归判断是否有分区被删除
        for (DbTable.Partition originalPartition : originalDbTable.getPartitions()) {
            // Removed top-level partitions are dropped as tables; for partitions still present,
            // the helper walks their sub-partition trees.
            DbTable.Partition partition = dbTable.getPartitions().stream()
                .filter(part -> Objects.equals(part.getObjectId(), originalPartition.getObjectId()))
                .findFirst().orElse(null);
            if (partition == null) {
                sqlBuilder.append("drop table if exists ").append(dbTable.getSchemaName()).append(".").append(originalPartition.getName()).append(";\n");
                continue;
            }

            //递归删除分区
            dropPartitionRecursive(sqlBuilder, dbTable, originalPartition.getSubPartitions(), partition.getSubPartitions());
        }

        return sqlBuilder.toString();
    }

    // Builds the "add constraint" statement for a single constraint
    private String getConstraintAddStatement(DbTable dbTable, DbTable.Constraint constraint) {
        // Uses the constraint's condition as its body: the column list for p, u and f, the boolean
        // expression for c, and everything after exclude using for x. Any other type is only
        // logged.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
            .append(" add constraint ").append(constraint.getName()).append(" ");

        switch (constraint.getType()) {
            case "p":
                sqlBuilder.append("primary key (").append(constraint.getCondition()).append(");\n");
                break;
            case "c":
                sqlBuilder.append("check (").append(constraint.getCondition()).append(");\n");
                break;
            case "u":
                sqlBuilder.append("unique (").append(constraint.getCondition()).append(");\n");
                break;
            case "f":
                // The referenced schema, table and columns are written as they are stored on the
                // constraint.
                sqlBuilder.append("foreign key (").append(constraint.getCondition()).append(") references ")
                    .append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                    .append(" (").append(constraint.getRefColumns()).append(");\n");
                break;
            case "x":
                sqlBuilder.append("exclude using ").append(constraint.getCondition()).append(";\n");
                break;
            default:
                log.info("Unsupported constraint type: {}", constraint.getType());
                break;
        }

        return sqlBuilder.toString();
    }


    // Builds the "create index" statement for a single index
    private String getIndexAddStatement(DbTable dbTable, DbTable.Index index) {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("create");
        if (index.isUnique()) {
            sqlBuilder.append(" unique");
        }
        // The index name is written unqualified, because PostgreSQL creates an index in its
        // table's schema.
        sqlBuilder.append(" index ").append(index.getIndexName()).append(" on ").append(dbTable.getSchemaName())
            .append(".").append(dbTable.getName());
        // btree is left out because it is the default; other types go in a USING clause.
        if (!index.getType().equals("btree")) {
            sqlBuilder.append(" using ").append(index.getType());
        }
        // Columns are joined with ", " in the order the index stores them.
        sqlBuilder.append(" (").append(String.join(", ", index.getColumnNames())).append(");\n");

        return sqlBuilder.toString();
    }

    //递归删除分区
    private void dropPartitionRecursive(StringBuilder sqlBuilder, DbTable dbTable, List<DbTable.Partition> originalPartitions, List<DbTable.Partition> partitions) {
        // Walks the original tree. A partition missing from the new tree is dropped and its
        // subtree is not visited, since dropping a partitioned table in PostgreSQL also removes
        // its partitions. A partition still present is descended into.
        for (DbTable.Partition originalPartition : originalPartitions) {
            DbTable.Partition partition = partitions.stream()
                .filter(part -> Objects.equals(part.getObjectId(), originalPartition.getObjectId()))
                .findFirst().orElse(null);
            if (partition == null) {
                sqlBuilder.append("drop table if exists ").append(dbTable.getSchemaName()).append(".").append(originalPartition.getName()).append(";\n");
                continue;
            }

            // 递归删除分区
            dropPartitionRecursive(sqlBuilder, dbTable, originalPartition.getSubPartitions(), partition.getSubPartitions());
        }
    }

    //递归创建分区
    private void upsertPartitionRecursive(StringBuilder sqlBuilder, DbTable dbTable, List<DbTable.Partition> partitions, List<DbTable.Partition> originalPartitions,
                                          DbTable.Partition parentPartition) {
        // Walks the new tree alongside the matching original children; an incomplete partition is
        // skipped together with its whole subtree, because the recursive call comes after the
        // continue.
        for (DbTable.Partition partition : partitions) {
            if (partition.getName() == null || partition.getName().isBlank() || partition.getType() == null || partition.getType().isBlank() || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }

            DbTable.Partition originalPartition = originalPartitions.stream()
                .filter(part -> Objects.equals(part.getObjectId(), partition.getObjectId()))
                .findFirst().orElse(null);

            if (originalPartition == null) {
                sqlBuilder.append("create table ").append(dbTable.getSchemaName()).append(".").append(partition.getName()).append(" partition of ");
                // getTableDiffSql always passes a non-null parent, so new sub-partitions attach to
                // their parent partition; the table itself is the parent only when null is passed.
                if (parentPartition != null) {
                    sqlBuilder.append(dbTable.getSchemaName()).append(".").append(parentPartition.getName());
                } else {
                    sqlBuilder.append(dbTable.getSchemaName()).append(".").append(dbTable.getName());
                }
                sqlBuilder.append("\n ").append(partition.getHighValue());
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    sqlBuilder.append("\n  partition by ").append(partition.getChildPartitionType()).append("(").append(String.join(",", partition.getChildPartitionColumns())).append(")");
                }
                sqlBuilder.append(";\n");
            } else {
                // An existing partition can only be renamed here; changes to its bounds produce no
                // statement.
                if (!Objects.equals(partition.getName(), originalPartition.getName())) {
                    sqlBuilder.append("alter table ").append(dbTable.getSchemaName()).append(".").append(originalPartition.getName())
                        .append(" rename to ").append(partition.getName()).append(";\n");
                }
            }

            // 递归创建子分区
            upsertPartitionRecursive(sqlBuilder, dbTable, partition.getSubPartitions(), originalPartition == null ? List.of() : originalPartition.getSubPartitions(), partition);
        }
    }


    /**
     * Renders create table DDL from a DbTable, then appends statements chosen by ObjectOption:
     * constraints other than the primary key, indexes not backing constraints, comments and
     * trigger definitions.
     */
    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        String schemaName = dbTable.getSchemaName();
        String tableName = dbTable.getName();

        String printSchemaName = regularize(schemaName, true);
        String printTableName = regularize(tableName, true);

        // withSchema decides whether every statement below names the table as schema.table or by
        // table name alone.
        String qualifiedName = option.isWithSchema() ? printSchemaName + "." + printTableName : printTableName;

        StringBuilder ddl = new StringBuilder();
        ddl.append("create table ").append(qualifiedName).append(" (\n");

        List<String> columnNameList = new ArrayList<>();
        List<DbColumn> columns = dbTable.getColumns();
        for (DbColumn column : columns) {
            // Columns flagged inherited are not written, here or in the comment pass below.
            if (column.isInherited()) {
                continue;
            }

            String columnName = column.getName();
            columnNameList.add(columnName);
            if (StringUtils.hasComplicateCase(columnName, true)) {
                columnName = "\"" + columnName + "\"";
            }
            // A nextval(...) default marks a sequence-backed column, which is written as the
            // matching serial type so the sequence and default come from that type. Example: id
            // integer with default nextval('t_id_seq'::regclass) becomes id serial not null. Other
            // types keep their own type and default text.
            if (column.getValue() != null && column.getValue().matches("nextval\\(.*\\)")) {
                // 如果是序列
                switch (column.getTypeName().toLowerCase()) {
                    case "smallint" -> ddl.append("    ").append(columnName).append(" smallserial");
                    case "integer", "int", "int4" -> ddl.append("    ").append(columnName).append(" serial");
                    case "bigint", "int8" -> ddl.append("    ").append(columnName).append(" bigserial");
                    default -> {
                            ddl.append("    ").append(columnName).append(" ").append(column.getTypeName());
                            if (column.getValue() != null && !column.getValue().isBlank()) {
                                ddl.append(" default ").append(column.getDefaultValue());
                            }
                    }
                }
            } else {
                ddl.append("    ").append(columnName).append(" ").append(column.getTypeName());
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    ddl.append(" default ").append(column.getDefaultValue());
                }
            }
            // Nullability is always spelled out, as either null or not null.
            if (!column.isNullable()) {
                ddl.append(" not null");
            } else {
                ddl.append(" null");
            }
            ddl.append(",\n");
        }

        List<DbTable.Constraint> constraints = dbTable.getConstraints();
        // the primary key is written inline in the create table statement
        List<DbTable.Constraint> otherConstraints = new ArrayList<>();
        // The primary key goes inside the parentheses as a named constraint; every other
        // constraint is saved for alter table statements after the create.
        for (DbTable.Constraint constraint : constraints) {
            String constraintName = constraint.getName();
            if ("p".equals(constraint.getType())) {
                ddl.append("    constraint ").append(constraintName).append(" primary key (")
                    .append(String.join(", ", constraint.getColumnNames()))
                    .append("),\n");
            } else {
                otherConstraints.add(constraint);
            }
        }
        // Cuts the trailing comma and newline of the last column or primary key line before the
        // parenthesis is closed.
        ddl.setLength(ddl.length() - 2);
        ddl.append("\n)");
        if (dbTable.getTablespace() != null && !dbTable.getTablespace().isBlank()) {
            ddl.append("\ntablespace ").append(dbTable.getTablespace());
        }
        ddl.append(";\n");

        for (DbTable.Constraint constraint : otherConstraints) {
            String constraintName = constraint.getName();
            // statementStart records where this statement began, so skipped types can be erased
            // with setLength.
            int statementStart = ddl.length();
            ddl.append("alter table ").append(qualifiedName);
            switch (constraint.getType()) {
                case "f" -> {
                    // Foreign Key Constraint
                    ddl.append(" add constraint ").append(constraintName).append(" foreign key (")
                        .append(String.join(", ", constraint.getColumnNames())).append(") references ");
                    // The referenced schema follows withSchema, as the table name does.
                    if (option.isWithSchema()) {
                        ddl.append(regularize(constraint.getRefSchema(), true)).append(".");
                    }
                    ddl.append(regularize(constraint.getRefTable(), true)).append(" (").append(constraint.getRefColumns()).append(")");
                }
                case "u" ->
                    // Unique Constraint
                    ddl.append(" add constraint ").append(constraintName).append(" unique (")
                        .append(String.join(", ", constraint.getColumnNames())).append(")");
                case "c" -> {
                    // Check constraints are written only when withCheck is set and a condition
                    // exists; otherwise the partial alter table text is erased and continue skips
                    // the terminator.
                    if  (option.isWithCheck() && constraint.getCondition() != null) {
                        // Check Constraint
                        ddl.append(" add constraint ").append(constraintName).append(" check (")
                            .append(constraint.getCondition()).append(")");
                    } else {
                        ddl.setLength(statementStart);
                        continue;
                    }
                }
                // Other types, such as x, are erased the same way and leave no text behind.
                default -> {
                    ddl.setLength(statementStart);
                    continue;
                }
            }
            ddl.append(";\n");
        }

        if (option.isWithIndex()) {
            List<DbTable.Index> indices = dbTable.getIndices();
            // The index backing the primary key shares its name and was already created inline, so
            // it is skipped; so are the indexes of the unique constraints added above.
            String primaryKeyName = constraints.stream()
                .filter(c -> "p".equals(c.getType()))
                .map(DbTable.Constraint::getName)
                .findFirst()
                .orElse(null);
            for (DbTable.Index index : indices) {
                // && binds tighter than ||, so the name comparison runs only when a primary key
                // exists.
                if (index.isConstraint() || primaryKeyName != null && primaryKeyName.equals(index.getIndexName())) {
                    continue;
                }
                ddl.append("create ");
                if (index.isUnique()) {
                    ddl.append("unique ");
                }
                ddl.append("index ").append(index.getIndexName()).append(" on ").append(qualifiedName);
                // A null or btree type gets no USING clause, since btree is the default.
                if (index.getType() != null && !index.getType().equals("btree")) {
                    ddl.append(" using ").append(index.getType());
                }
                ddl.append(" (")
                    .append(String.join(", ", index.getColumnNames())).append(");\n");
            }
        }
        if (option.isWithComment()) {
            if (dbTable.getComment() != null && !dbTable.getComment().isBlank()) {
                // Doubling single quotes keeps the comment literal closed.
                String comment = dbTable.getComment().replace("'", "''");
                ddl.append("comment on table ").append(qualifiedName).append(" is '")
                    .append(comment).append("';\n");
            }
            for (DbColumn column : columns) {
                if (column.isInherited()) {
                    continue;
                }
                if (column.getComment() == null || column.getComment().isBlank()) {
                    continue;
                }
                String columnName = column.getName();
                // Column names are quoted by the same rule as in the create table body.
                if (StringUtils.hasComplicateCase(columnName, true)) {
                    columnName = "\"" + columnName + "\"";
                }
                String comment = column.getComment().replace("'", "''");
                ddl.append("comment on column ").append(qualifiedName).append(".").append(columnName).append(" is '")
                    .append(comment).append("';\n");
            }
        }
        if (option.isWithTrigger()) {
            List<DbTrigger> triggers = dbTable.getTriggers();
            for (DbTrigger trigger : triggers) {
                // Stored definitions are appended as they are, followed by a semicolon; null or
                // blank definitions are skipped.
                if (trigger.getDefinition() != null && !trigger.getDefinition().isBlank()) {
                    ddl.append(trigger.getDefinition()).append(";\n");
                }
            }
        }
        return ddl.toString();
    }

    public SqlWrapper getDisableForeignKeySQL() {
        // Setting session_replication_role to replica stops ordinary triggers for the session,
        // including those PostgreSQL uses to enforce foreign keys; getEnableForeignKeySQL sets it
        // back to DEFAULT.
        return new SqlWrapper("SET session_replication_role = replica");
    }

    public SqlWrapper getEnableForeignKeySQL() {
        return new SqlWrapper("SET session_replication_role = DEFAULT");
    }

    public List<Block> parseBlocks(String sqlText) {
        // Null or whitespace-only text returns an empty list without calling the parser.
        if (sqlText == null || sqlText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return PostgreSQLAstParserUtil.parseScript(sqlText);
        } catch (Exception e) {
            log.error("Failed to parse SQL script into blocks.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Fixed capability answers: this method and supportLockMonitoring always return true for this
     * adapter.
     */
    public boolean toggleTrigger() {
        return true;
    }

    public boolean supportLockMonitoring() {
        return true;
    }

    /**
     * Returns one row per locked object and lock mode, leaving out the session that runs the
     * query. object_id is schema.table plus :tuple_page_tuple for row locks, schema.table for
     * other relation locks, a tx:, vxid: or obj: prefix for transaction, virtual transaction and
     * object locks, and otherwise the lock type with the virtual transaction or pid.
     */
    public SqlWrapper getLockSnapshotSql() {
        // holders and waiters list distinct granted and waiting pids joined by commas. The detail
        // columns join pid|duration_ms|query entries, and runs of line breaks, commas and pipes in
        // the query text become one space so the separators stay unambiguous. The duration is 0
        // when the backend has no query start time.
        return new SqlWrapper("""
            WITH lock_rows AS (
                SELECT
                    CASE
                        WHEN l.locktype = 'tuple' AND n.nspname IS NOT NULL THEN n.nspname || '.' || c.relname || ':tuple_' || COALESCE(l.page::text, '0') || '_' || COALESCE(l.tuple::text, '0')
                        WHEN l.relation IS NOT NULL AND n.nspname IS NOT NULL THEN n.nspname || '.' || c.relname
                        WHEN l.transactionid IS NOT NULL THEN 'tx:' || l.transactionid::text
                        WHEN l.virtualxid IS NOT NULL THEN 'vxid:' || l.virtualxid
                        WHEN l.classid IS NOT NULL AND l.objid IS NOT NULL THEN 'obj:' || l.classid::text || ':' || l.objid::text
                        ELSE l.locktype || ':' || COALESCE(l.virtualtransaction, l.pid::text)
                    END AS object_id,
                    CASE
                        WHEN l.locktype = 'tuple' THEN 'ROW'
                        WHEN l.relation IS NOT NULL THEN 'TABLE'
                        ELSE upper(l.locktype)
                    END AS object_type,
                    l.mode AS lock_mode,
                    l.granted,
                    l.pid,
                    CASE
                        WHEN a.query_start IS NOT NULL THEN CAST(EXTRACT(EPOCH FROM (clock_timestamp() - a.query_start)) * 1000 AS BIGINT)
                        ELSE 0
                    END AS query_duration_ms,
                    regexp_replace(COALESCE(a.query, ''), '[\\r\\n,|]+', ' ', 'g') AS query_text
                FROM pg_locks l
                LEFT JOIN pg_class c ON c.oid = l.relation
                LEFT JOIN pg_namespace n ON n.oid = c.relnamespace
                LEFT JOIN pg_stat_activity a ON a.pid = l.pid
                WHERE l.pid <> pg_backend_pid()
            )
            SELECT
                object_id,
                object_type,
                lock_mode,
                array_to_string(array_remove(array_agg(DISTINCT CASE WHEN granted THEN pid::text END), NULL), ',') AS holders,
                array_to_string(array_remove(array_agg(DISTINCT CASE WHEN NOT granted THEN pid::text END), NULL), ',') AS waiters,
                array_to_string(array_remove(array_agg(DISTINCT CASE
                    WHEN granted THEN pid::text || '|' || query_duration_ms::text || '|' || query_text
                END), NULL), ',') AS holder_details,
                array_to_string(array_remove(array_agg(DISTINCT CASE
                    WHEN NOT granted THEN pid::text || '|' || query_duration_ms::text || '|' || query_text
                END), NULL), ',') AS waiter_details
            FROM lock_rows
            GROUP BY object_id, object_type, lock_mode
            ORDER BY object_id, lock_mode
            """, false);
    }

}
