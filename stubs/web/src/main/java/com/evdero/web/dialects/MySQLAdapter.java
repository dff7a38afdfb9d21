package com.evdero.web.dialects;

// Stand-in for the host application's API: the MySQL dialect that MySQL-family plug-ins extend.
// Each plug-in supplies its own table DDL; the rest is plain MySQL.

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractAdapter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

public abstract class MySQLAdapter extends AbstractAdapter {

  /** MySQL reserved words, which need backticks as identifiers (any case). */
  protected static final Collection<String> RES_SEMI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

  static {
    RES_SEMI.addAll(Set.of("add", "all", "alter", "and", "as", "asc", "between", "by", "case", "change", "check", "column",
            "constraint", "create", "cross", "database", "default", "delete", "desc", "distinct", "drop", "else", "exists",
            "foreign", "from", "group", "having", "in", "index", "inner", "insert", "interval", "into", "is", "join", "key",
            "keys", "left", "like", "limit", "lock", "not", "null", "on", "or", "order", "outer", "primary", "references",
            "rename", "right", "select", "set", "show", "table", "then", "to", "union", "unique", "update", "use", "using",
            "values", "when", "where", "with"));
  }

  private String defaultSchema;

  @Override
  public ObjectType[] getRootTypes() {

    return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE,
            ObjectType.TRIGGER, ObjectType.EVENT};
  }

  @Override
  public List<ObjectType> exportableType() {

    return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER);
  }

  @Override
  public void changeDefaultSchema(String schema) {

    defaultSchema = schema;
  }

  @Override
  public String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg) {

    defaultSchema = StringUtils.isNotBlank(dbCfg.getDbSid()) ? dbCfg.getDbSid()
            : schemaList.isEmpty() ? null : schemaList.getFirst().getSchemaName();
    return defaultSchema;
  }

  @Override
  public String getDefaultSchema() {

    return defaultSchema;
  }

  @Override
  public String getChangeSchemaSQL(String schema) {

    return "use " + regularize(schema, true);
  }

  @Override
  public String getQuerySql(DbObject dbObject, String schema) {

    return "select * from " + regularize(dbObject.getSchemaName(), true) + "." + regularize(dbObject.getObjectName(), true);
  }

  @Override
  public String getEditSql(DbObject dbObject, String schema) {

    return getQuerySql(dbObject, schema);
  }

  /** Backticks around names that are reserved or need quoting; MySQL keeps the case as written. */
  @Override
  public String regularize(String name, boolean checkCase) {

    if (name == null || name.isEmpty() || name.startsWith("`")) {
      return name;
    }
    return StringUtils.hasComplicateCase(name, checkCase) || RES_SEMI.contains(name) ? "`" + name.replace("`", "``") + "`" : name;
  }

  @Override
  public int getSqlType(String typeName) {

    return switch (typeName.replaceAll("\\(.*\\).*", "").trim().toLowerCase(Locale.ROOT)) {
      case "char" -> Types.CHAR;
      case "varchar", "enum", "set" -> Types.VARCHAR;
      case "text", "tinytext", "mediumtext", "longtext" -> Types.LONGVARCHAR;
      case "binary" -> Types.BINARY;
      case "varbinary" -> Types.VARBINARY;
      case "blob", "tinyblob", "mediumblob", "longblob" -> Types.LONGVARBINARY;
      case "tinyint" -> Types.TINYINT;
      case "smallint" -> Types.SMALLINT;
      case "int", "integer", "mediumint" -> Types.INTEGER;
      case "bigint" -> Types.BIGINT;
      case "decimal", "numeric" -> Types.DECIMAL;
      case "float" -> Types.REAL;
      case "double" -> Types.DOUBLE;
      case "date" -> Types.DATE;
      case "time" -> Types.TIME;
      case "datetime", "timestamp" -> Types.TIMESTAMP;
      case "year" -> Types.SMALLINT;
      case "bit" -> Types.BIT;
      default -> Types.OTHER;
    };
  }

  @Override
  public int toConstraintTypeConstant(String constraintType) {

    return switch (constraintType == null ? "" : constraintType.toUpperCase(Locale.ROOT)) {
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
      default -> null;
    };
  }

  @Override
  public String getDateExpression(String value, String javaPattern) {

    return "str_to_date('" + value + "', '" + convertDateFormater(javaPattern, 0) + "')";
  }

  @Override
  public String getTsExpression(String value, String javaPattern, int fractionDigits) {

    return "str_to_date('" + value + "', '" + convertDateFormater(javaPattern, fractionDigits) + "')";
  }

  /** A Java date pattern as a MySQL format, e.g. yyyy-MM-dd HH:mm:ss to %Y-%m-%d %H:%i:%s. */
  @Override
  public String convertDateFormater(String javaPattern, int scale) {

    String format = javaPattern.replace("yyyy", "%Y").replace("MM", "%m").replace("dd", "%d").replace("HH", "%H")
            .replace("mm", "%i").replace("ss", "%s");
    return scale > 0 ? format + ".%f" : format;
  }

  @Override
  public SqlWrapper getInsertSqlWrapper(String schema, String table, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
          Map<String, ColumnValue> values) {

    StringJoiner names = new StringJoiner(", ");
    List<Object> params = new ArrayList<>();
    for (DbData.Column column : ownColumns(rowIdColumn, columns)) {
      ColumnValue value = values.get(column.getColumnKey());
      if (value != null && value.isChanged() && value.getValue() != null) {
        names.add(regularize(column.getName(), true));
        params.add(value.getValue());
      }
    }
    return new SqlWrapper("insert into " + qualify(schema, table) + " (" + names + ") values ("
            + String.join(", ", java.util.Collections.nCopies(params.size(), "?")) + ")", params);
  }

  @Override
  public SqlWrapper getUpdateSqlWrapper(String schema, String table, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
          Map<String, ColumnValue> values) {

    StringJoiner sets = new StringJoiner(", ");
    List<Object> params = new ArrayList<>();
    for (DbData.Column column : ownColumns(rowIdColumn, columns)) {
      ColumnValue value = values.get(column.getColumnKey());
      if (value != null && value.isChanged()) {
        sets.add(regularize(column.getName(), true) + " = ?");
        params.add(value.getValue());
      }
    }
    return new SqlWrapper("update " + qualify(schema, table) + " set " + sets + keyCondition(rowIdColumn, columns, values, params),
            params);
  }

  @Override
  public SqlWrapper getDeleteSqlWrapper(String schema, String table, DbData.Column rowIdColumn, ArrayList<DbData.Column> columns,
          Map<String, ColumnValue> values) {

    List<Object> params = new ArrayList<>();
    return new SqlWrapper("delete from " + qualify(schema, table) + keyCondition(rowIdColumn, columns, values, params), params);
  }

  /** The result columns of the row id's table, not aliased. */
  private static List<DbData.Column> ownColumns(DbData.Column rowIdColumn, List<DbData.Column> columns) {

    return columns.stream().filter(c -> !c.isAliased() && rowIdColumn.getTableName().equalsIgnoreCase(c.getTableName())).toList();
  }

  /** " where k1 = ? and k2 = ?" over the row id's key columns, with their values before the edit. */
  private String keyCondition(DbData.Column rowIdColumn, List<DbData.Column> columns, Map<String, ColumnValue> values,
          List<Object> params) {

    StringJoiner where = new StringJoiner(" and ", " where ", "");
    for (DbData.Column column : columns) {
      if (rowIdColumn.getRefColumnNames().contains(column.getName())) {
        where.add(regularize(column.getName(), true) + " = ?");
        params.add(values.get(column.getColumnKey()).getOriginalValueOrCurrent());
      }
    }
    return where.toString();
  }

  private String qualify(String schema, String name) {

    return StringUtils.isBlank(schema) ? regularize(name, true) : regularize(schema, true) + "." + regularize(name, true);
  }

  @Override
  public SqlWrapper getDropTableSql(DbObject dbObject) {

    return new SqlWrapper("drop table " + qualify(dbObject.getSchemaName(), dbObject.getObjectName()));
  }

  @Override
  public SqlWrapper getDropViewSql(DbObject dbObject) {

    return new SqlWrapper("drop view " + qualify(dbObject.getSchemaName(), dbObject.getObjectName()));
  }

  @Override
  public SqlWrapper getDropFunctionSql(DbObject dbObject) {

    return new SqlWrapper("drop function " + qualify(dbObject.getSchemaName(), dbObject.getObjectName()));
  }

  @Override
  public SqlWrapper getDropProcedureSql(DbObject dbObject) {

    return new SqlWrapper("drop procedure " + qualify(dbObject.getSchemaName(), dbObject.getObjectName()));
  }

  @Override
  public SqlWrapper getDropTriggerSql(DbObject dbObject) {

    return new SqlWrapper("drop trigger " + qualify(dbObject.getSchemaName(), dbObject.getObjectName()));
  }

  @Override
  public String getCreateTableSql(String schema) {

    return """
            create table %s.table_name (
                id int not null auto_increment,
                name varchar(100) not null,
                primary key (id)
            ) engine=InnoDB default charset=utf8;
            """.formatted(regularize(schema, true));
  }

  @Override
  public String getCreateViewSql(String schema) {

    return "create view %s.view_name as\nselect id, name from %s.table_name;\n".formatted(regularize(schema, true), regularize(schema, true));
  }

  @Override
  public String getCreateFunctionSql(String schema) {

    return "create function %s.function_name(p int) returns int deterministic\nreturn p * 2;\n".formatted(regularize(schema, true));
  }

  @Override
  public String getCreateProcedureSql(String schema) {

    return "create procedure %s.procedure_name(in p int)\nbegin\n    select p;\nend;\n".formatted(regularize(schema, true));
  }

  @Override
  public String getCreateTriggerSql(String schema) {

    return "create trigger %s.trigger_name before insert on %s.table_name\nfor each row set new.name = upper(new.name);\n"
            .formatted(regularize(schema, true), regularize(schema, true));
  }

  @Override
  public String getCreateIndexSql(String schema) {

    return "create index index_name on %s.table_name (column_name);\n".formatted(regularize(schema, true));
  }
}
