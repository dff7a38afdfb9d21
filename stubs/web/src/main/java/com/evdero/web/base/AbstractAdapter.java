package com.evdero.web.base;

// Stand-in for the host application's API: the dialect of a database type. The host calls these
// members through this type; the defaults answer for dialects that lack a member.

import com.evdero.antlr4.ScriptSplitter;
import com.evdero.antlr4.dto.Block;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAdapter implements JdbcAdapter {

  // Objects and the session's schema

  public abstract ObjectType[] getRootTypes();

  public abstract List<ObjectType> exportableType();

  public abstract void changeDefaultSchema(String schema);

  public abstract String initDefaultSchema(List<DBSchema> schemaList, DbCfg dbCfg);

  public String getDefaultSchema() {

    return null;
  }

  public String getChangeSchemaSQL(String schema) {

    return null;
  }

  /** Queries whose info_key/info_value rows the host shows as the connection's information. */
  public List<DbInfoQuery> getInfoQueries() {

    return List.of();
  }

  protected DbInfoQuery infoQuery(String title, String sql) {

    return new DbInfoQuery(title, sql);
  }

  public abstract String getQuerySql(DbObject dbObject, String schema);

  public abstract String getEditSql(DbObject dbObject, String schema);

  // Types, constraints and indexes

  @Override
  public abstract String[] getTypeNames();

  @Override
  public abstract int getSqlType(String typeName);

  public abstract String getNativeType(int sqlType);

  @Override
  public abstract LinkedHashMap<String, String> getTableConstraintMap();

  public abstract int toConstraintTypeConstant(String constraintType);

  public abstract String fromConstraintTypeConstant(int constraintType);

  @Override
  public abstract String[] getIndexTypes();

  public int toIndexTypeConstant(String indexType) {

    return 0;
  }

  public String fromIndexTypeConstant(int indexType) {

    return null;
  }

  // Identifiers and literals

  /** An identifier without its surrounding double quotes (doubled quotes inside made single). */
  protected String removeQuotes(String name) {

    if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
      return name.substring(1, name.length() - 1).replace("\"\"", "\"");
    }
    return name;
  }

  @Override
  public abstract String regularize(String name, boolean checkCase);

  public abstract String getDateExpression(String value, String javaPattern);

  public abstract String getTsExpression(String value, String javaPattern, int fractionDigits);

  public abstract String convertDateFormater(String javaPattern, int scale);

  // DDL

  public abstract String getTableDDL(DbTable dbTable, ObjectOption option);

  /** ALTER statements that turn the original table into the current one. */
  protected String getTableDiffSql(DbTable current, DbTable original) {

    return "";
  }

  // Row edits of a result grid

  public abstract SqlWrapper getInsertSqlWrapper(String schema, String table, DbData.Column rowIdColumn,
          ArrayList<DbData.Column> columns, Map<String, ColumnValue> values);

  public abstract SqlWrapper getUpdateSqlWrapper(String schema, String table, DbData.Column rowIdColumn,
          ArrayList<DbData.Column> columns, Map<String, ColumnValue> values);

  public abstract SqlWrapper getDeleteSqlWrapper(String schema, String table, DbData.Column rowIdColumn,
          ArrayList<DbData.Column> columns, Map<String, ColumnValue> values);

  // Drop statements

  public abstract SqlWrapper getDropTableSql(DbObject dbObject);

  public abstract SqlWrapper getDropViewSql(DbObject dbObject);

  public SqlWrapper getDropIndexSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropSequenceSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropFunctionSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropProcedureSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropTriggerSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropMaterializedViewSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropPackageSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropTypeSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropSecretSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getCreateExtensionSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDropExtensionSql(DbObject dbObject) {

    return null;
  }

  // Triggers, indexes, constraints and foreign keys on and off; compiling; row ids

  public boolean toggleIndex() {

    return false;
  }

  public SqlWrapper getEnableIndexSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDisableIndexSql(DbObject dbObject) {

    return null;
  }

  public boolean toggleConstraint() {

    return false;
  }

  public SqlWrapper getEnableConstraintSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDisableConstraintSql(DbObject dbObject) {

    return null;
  }

  /** Whether stored units can be compiled (the worker's compile job). */
  public boolean supportCompilation() {

    return false;
  }

  /** Whether rows are addressed by the database's row id pseudo column. */
  public boolean supportRowId() {

    return false;
  }

  /** The name of the row id pseudo column. */
  public String getRowIdName() {

    return "ROWID";
  }

  public boolean triggerSupported() {

    return true;
  }

  public boolean indexSupported() {

    return true;
  }

  /** The statement that renames a table; null where the dialect has none. */
  public SqlWrapper getRenameTableSql(String schema, String oldName, String newName) {

    return null;
  }

  public boolean toggleTrigger() {

    return false;
  }

  public SqlWrapper getEnableTriggerSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getDisableTriggerSql(DbObject dbObject) {

    return null;
  }

  public SqlWrapper getEnableForeignKeySQL() {

    return null;
  }

  public SqlWrapper getDisableForeignKeySQL() {

    return null;
  }

  // Create templates

  public String getCreateTableSql(String schema) {

    return null;
  }

  public String getCreateViewSql(String schema) {

    return null;
  }

  public String getCreateFunctionSql(String schema) {

    return null;
  }

  public String getCreateProcedureSql(String schema) {

    return null;
  }

  public String getCreateTriggerSql(String schema) {

    return null;
  }

  public String getCreateIndexSql(String schema) {

    return null;
  }

  public String getCreateSequenceSql(String schema) {

    return null;
  }

  public String getCreateSynonymSql(String schema) {

    return null;
  }

  public String getCreateDbLinkSql(String schema) {

    return null;
  }

  public String getCreateDbmsJobSql(String schema) {

    return null;
  }

  public String getCreateTablespaceSql(String schema) {

    return null;
  }

  public String getCreatePackageSql(String schema) {

    return null;
  }

  public String getCreateDirectorySql(String schema) {

    return null;
  }

  public String getCreateTypeSql(String schema) {

    return null;
  }

  public String getDropMViewSql(String schema) {

    return null;
  }

  // Lock monitor

  public boolean supportLockMonitoring() {

    return false;
  }

  /** One row per locked object and mode, with the holding and waiting sessions. */
  public SqlWrapper getLockSnapshotSql() {

    return null;
  }

  // Scripts

  /** The statements of a script; dialects with their own parser override this. */
  public List<Block> parseBlocks(String sqlText) {

    return sqlText == null ? List.of() : ScriptSplitter.split(sqlText);
  }
}
