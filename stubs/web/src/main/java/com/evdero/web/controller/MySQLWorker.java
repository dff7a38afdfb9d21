package com.evdero.web.controller;

// Stand-in for the host application's API: the MySQL worker that MySQL-family plug-ins extend.
// The plug-in opens the connections and reads table details; this class does the rest of the
// web jobs with plain MySQL (information_schema, SHOW CREATE, 50-row pages).

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

@Slf4j
public abstract class MySQLWorker extends AbstractWorker {

  private static final int PAGE = 50;

  protected MySQLWorker(Memo memo, AbstractAdapter adapter) {

    super(memo, adapter);
  }

  private static <T> Result<T> failed(String key) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr(key));
  }

  @Override
  public Result<Void> setDefaultSchema(String sessionId, String schema) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(adapter.getChangeSchemaSQL(schema));
      adapter.changeDefaultSchema(schema);
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
    }
  }

  @Override
  public Result<List<DBSchema>> getSchemaList(String sessionId) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    return ResultGenerator.genOkResult(DbUtil.queryForList(conn,
            "select schema_name from information_schema.schemata order by schema_name", rs -> {
              DBSchema schema = new DBSchema();
              schema.setSchemaName(string(rs, 1));
              return schema;
            }));
  }

  /** Tables, views, routines, triggers and events of a schema, of the given types (spaces for '_'). */
  @Override
  public Result<List<DbObject>> getObjectList(String sessionId, String schema, List<String> objectTypes) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    String sql = """
            select * from (
                select table_name object_name, case table_type when 'VIEW' then 'VIEW' else 'TABLE' end object_type,
                       table_comment object_comment
                from information_schema.tables where table_schema = ?
                union all
                select routine_name, routine_type, routine_comment from information_schema.routines where routine_schema = ?
                union all
                select trigger_name, 'TRIGGER', event_object_table from information_schema.triggers where trigger_schema = ?
                union all
                select event_name, 'EVENT', event_comment from information_schema.events where event_schema = ?
            ) o
            """;
    List<Object> params = new ArrayList<>(Collections.nCopies(4, schema));
    if (!objectTypes.isEmpty()) {
      sql += "where object_type in (" + String.join(", ", Collections.nCopies(objectTypes.size(), "?")) + ")\n";
      params.addAll(objectTypes);
    }
    sql += "order by object_type, object_name";
    return ResultGenerator.genOkResult(DbUtil.queryForList(conn, sql, params, rs -> {
      DbObject object = new DbObject();
      object.setSchemaName(schema);
      object.setObjectName(string(rs, 1));
      object.setObjectType(ObjectType.valueOf(string(rs, 2).replace(" ", "_")));
      object.setComment(string(rs, 3));
      object.setObjectId(Objects.hash(schema, object.getObjectName(), object.getObjectType()));
      object.setStatus(true);
      return object;
    }));
  }

  @Override
  public Result<List<DbObject>> getObjectsFast(String sessionId, String schema, boolean searchable) {

    return getObjectList(sessionId, schema, searchable ? cacheTypes
            : Arrays.stream(adapter.getRootTypes()).map(t -> t.name().replace("_", " ")).toList());
  }

  @Override
  public Result<List<DbObject>> getExportableObjects(String sessionId, String schema) {

    return getObjectList(sessionId, schema, adapter.exportableType().stream().map(t -> t.name().replace("_", " ")).toList());
  }

  @Override
  public Result<List<DbTable>> getTables(String sessionId, String schema) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    return ResultGenerator.genOkResult(DbUtil.queryForList(conn, """
            select table_name, table_comment from information_schema.tables
            where table_schema = ? and table_type = 'BASE TABLE' order by table_name
            """, List.of(schema), rs -> {
      DbTable table = new DbTable();
      table.setSchemaName(schema);
      table.setName(string(rs, 1));
      table.setComment(string(rs, 2));
      return table;
    }));
  }

  @Override
  public Result<DbTable.Index> getIndex(String sessionId, String schema, String name) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    Map<DbTable.Index, List<String>> indexes = new LinkedHashMap<>();
    DbUtil.queryForList(conn, """
            select table_name, non_unique, index_type, column_name from information_schema.statistics
            where index_schema = ? and index_name = ? order by table_name, seq_in_index
            """, List.of(schema, name), rs -> {
      DbTable.Index index = new DbTable.Index();
      index.setSchemaName(schema);
      index.setIndexName(name);
      index.setTableName(string(rs, 1));
      index.setUnique("0".equals(string(rs, 2)));
      index.setType(string(rs, 3));
      index.setPrimaryIndex("PRIMARY".equals(name));
      index.setObjectId(Objects.hash(schema, name));
      return indexes.computeIfAbsent(index, k -> new ArrayList<>()).add(string(rs, 4));
    });
    if (indexes.isEmpty()) {
      return failed("NotFound");
    }
    Map.Entry<DbTable.Index, List<String>> first = indexes.entrySet().iterator().next();
    first.getKey().setColumnNames(first.getValue());
    return ResultGenerator.genOkResult(first.getKey());
  }

  @Override
  public Result<DbTable.Constraint> getConstraint(String sessionId, String schema, String name) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    List<DbTable.Constraint> rows = DbUtil.queryForList(conn, """
            select c.table_name, c.constraint_type, k.column_name, k.referenced_table_schema, k.referenced_table_name,
                   k.referenced_column_name
            from information_schema.table_constraints c
            left join information_schema.key_column_usage k on k.constraint_schema = c.constraint_schema
                and k.table_name = c.table_name and k.constraint_name = c.constraint_name
            where c.constraint_schema = ? and c.constraint_name = ?
            order by c.table_name, k.ordinal_position
            """, List.of(schema, name), rs -> {
      DbTable.Constraint constraint = new DbTable.Constraint();
      constraint.setSchemaName(schema);
      constraint.setName(name);
      constraint.setTableName(string(rs, 1));
      constraint.setType(string(rs, 2));
      constraint.setCondition(string(rs, 3));
      constraint.setRefSchema(string(rs, 4));
      constraint.setRefTable(string(rs, 5));
      constraint.setRefColumns(string(rs, 6));
      return constraint;
    });
    if (rows.isEmpty()) {
      return failed("NotFound");
    }
    // The rows of the first table's constraint, one per column.
    DbTable.Constraint constraint = rows.getFirst();
    List<DbTable.Constraint> own = rows.stream().filter(constraint::equals).toList();
    constraint.setColumnNames(own.stream().map(DbTable.Constraint::getCondition).filter(Objects::nonNull).toList());
    constraint.setCondition(String.join(", ", constraint.getColumnNames()));
    constraint.setRefColumns(own.stream().map(DbTable.Constraint::getRefColumns).filter(Objects::nonNull)
            .reduce((a, b) -> a + ", " + b).orElse(null));
    constraint.setObjectId(Objects.hash(schema, constraint.getTableName(), name));
    return ResultGenerator.genOkResult(constraint);
  }

  /** Tables from the dialect's DDL of the plug-in's table details; other objects from SHOW CREATE. */
  @Override
  public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    if (dbObject.getObjectType() == ObjectType.TABLE) {
      Result<? extends DbTableOrView> table = getTableAndView(sessionId, dbObject.getSchemaName(), dbObject.getObjectName());
      return table.getData() instanceof DbTable dbTable ? ResultGenerator.genOkResult(adapter.getTableDDL(dbTable, option))
              : ResultGenerator.genFailedResult(table.getMsg());
    }
    String name = adapter.regularize(dbObject.getSchemaName(), true) + "." + adapter.regularize(dbObject.getObjectName(), true);
    int column = switch (dbObject.getObjectType()) {
      case VIEW -> 2;
      case FUNCTION, PROCEDURE, TRIGGER -> 3;
      case EVENT -> 4;
      default -> 0;
    };
    if (column == 0) {
      return ResultGenerator.genOkResult(null);
    }
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("show create " + dbObject.getObjectType().name().toLowerCase() + " " + name)) {
      return ResultGenerator.genOkResult(rs.next() ? rs.getString(column) : null);
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  @Override
  public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {

    Session session = sessionMap.get(sessionId);
    Connection conn = getConnection(sessionId);
    if (session == null || conn == null) {
      return failed("SessionInvalid");
    }
    String executionId = sqlWrapper.getExecutionId();
    long start = System.currentTimeMillis();
    try {
      PreparedStatement stmt = conn.prepareStatement(sqlWrapper.getSql(), Statement.RETURN_GENERATED_KEYS);
      for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
        processInParam(sqlWrapper, i, conn, stmt, sqlWrapper.getInParams().get(i));
      }
      registerStatement(executionId, stmt);
      DbData dbData = new DbData();
      dbData.setResultSet(stmt.execute());
      if (dbData.isResultSet()) {
        ResultSet rs = stmt.getResultSet();
        stmt.closeOnCompletion();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          DbData.Column column = new DbData.Column();
          column.setTableName(md.getTableName(i));
          column.setName(md.getColumnName(i));
          column.setLabel(md.getColumnLabel(i));
          column.setIndex(i - 1);
          column.setTypeName(md.getColumnTypeName(i));
          column.setType(md.getColumnType(i));
          column.setLength(md.getPrecision(i));
          column.setScale(md.getScale(i));
          dbData.addColumn(column);
        }
        Table table = sqlWrapper.getDefaultTable();
        if (sqlWrapper.isSimpleSelect() && table != null) {
          DbData.Column rowId = getVirtualRowId(conn, Objects.requireNonNullElse(table.getSchemaName(), conn.getCatalog()),
                  table.getName());
          if (hasAllRefColumns(dbData, rowId)) {
            dbData.addColumn(rowId);
          }
        }
        readPage(rs, session, dbData, executionId);
        if (dbData.getRsId() != null) {
          session.addResultSet(dbData.getRsId(), rs, executionId);
        }
      } else {
        dbData.setUpdateCount(stmt.getUpdateCount());
        dbData.setUncommitted(!conn.getAutoCommit() && sqlWrapper.isDML());
        stmt.close();
      }
      if (sqlWrapper.isAutoCommit() && !conn.getAutoCommit()) {
        conn.commit();
        dbData.setUncommitted(false);
      }
      dbData.setDuration(System.currentTimeMillis() - start);
      if (sqlWrapper.isRemember()) {
        memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sqlWrapper.getSql(), start, dbData.getDuration());
      }
      return ResultGenerator.genOkResult(dbData);
    } catch (SQLException e) {
      DbData dbData = new DbData();
      dbData.setSqlState(e.getSQLState());
      dbData.setErrorCode(e.getErrorCode());
      return ResultGenerator.genFailedResult(e.getMessage(), dbData);
    } catch (IOException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    } finally {
      unregisterStatement(executionId);
    }
  }

  /** Reads up to one page; a result with rows left gets an rsId (the caller parks it), else it is closed. */
  private void readPage(ResultSet rs, Session session, DbData dbData, String executionId) throws SQLException, IOException {

    ResultSetMetaData md = rs.getMetaData();
    while (dbData.getRows().size() < PAGE && rs.next()) {
      DbData.Row row = new DbData.Row();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        processData(md, i, rs, session, row, (type, index) -> row.add(object(rs, index)));
      }
      dbData.addRow(row);
      if (isCancelled(executionId)) {
        dbData.setPause(true);
        break;
      }
    }
    if (rs.isAfterLast() || dbData.getRows().size() < PAGE && !dbData.isPause()) {
      rs.close();
      dbData.setRsId(null);
    } else if (dbData.getRsId() == null) {
      dbData.setRsId(UUIDUtil.randomString());
    }
  }

  @Override
  public Result<DbData> loadMoreData(String sessionId, String rsId) {

    Session session = sessionMap.get(sessionId);
    ResultSet rs = session == null ? null : session.getResultSet(rsId);
    if (rs == null) {
      return failed(session == null ? "SessionInvalid" : "InvalidResultSet");
    }
    DbData dbData = new DbData();
    dbData.setResultSet(true);
    dbData.setRsId(rsId);
    try {
      readPage(rs, session, dbData, session.getExecutionId(rsId));
      if (dbData.getRsId() == null) {
        session.removeResultSet(rsId);
      }
      return ResultGenerator.genOkResult(dbData);
    } catch (SQLException | IOException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  @Override
  public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    String executionId = sqlWrapper.getExecutionId();
    try (PreparedStatement stmt = conn.prepareStatement(sqlWrapper.getSql())) {
      registerStatement(executionId, stmt);
      for (List<Object> row : params) {
        for (int i = 0; i < row.size(); i++) {
          processInParam(sqlWrapper, i, conn, stmt, row.get(i));
        }
        stmt.addBatch();
      }
      DbData dbData = new DbData();
      dbData.setUpdateCount(Arrays.stream(stmt.executeBatch()).sum());
      dbData.setUncommitted(!conn.getAutoCommit());
      if (sqlWrapper.isAutoCommit() && !conn.getAutoCommit()) {
        conn.commit();
        dbData.setUncommitted(false);
      }
      return ResultGenerator.genOkResult(dbData);
    } catch (SQLException | IOException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    } finally {
      unregisterStatement(executionId);
    }
  }

  @Override
  public Result<InputStream> getDataInputStream(String sessionId, String blobId) {

    Session session = sessionMap.get(sessionId);
    InputStream stream = session == null ? null : session.getStream(blobId);
    if (stream == null) {
      return failed(session == null ? "SessionInvalid" : "InvalidBlob");
    }
    try {
      stream.reset();
      return ResultGenerator.genOkResult(stream);
    } catch (IOException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  @Override
  public Result<Void> commit(String sessionId) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    try {
      conn.commit();
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  @Override
  public Result<Void> rollback(String sessionId) {

    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return failed("SessionInvalid");
    }
    try {
      conn.rollback();
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  @Override
  public Result<Void> closeResultSet(String sessionId, String rsId) {

    Session session = sessionMap.get(sessionId);
    if (session == null) {
      return failed("SessionInvalid");
    }
    try (ResultSet rs = session.removeResultSet(rsId)) {
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  private static String string(ResultSet rs, int column) {

    try {
      return rs.getString(column);
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private static Object object(ResultSet rs, int column) {

    try {
      Object value = rs.getObject(column);
      return value == null || value instanceof Number || value instanceof String || value instanceof Boolean ? value : value.toString();
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
