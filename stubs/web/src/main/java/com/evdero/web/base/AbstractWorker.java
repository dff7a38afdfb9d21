package com.evdero.web.base;

// Stand-in for the host application's API: the web back end's worker of one database type, with
// the session registry and the helpers that the plug-ins' workers share.

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractWorker {

  /** LOB values longer than this are parked in the session and read in full with getDataInputStream. */
  static final int LOB_PREVIEW = 1024;

  protected final Map<String, Session> sessionMap = new ConcurrentHashMap<>();
  protected final AbstractAdapter adapter;
  protected final Memo memo;
  /** Makes each session's own adapter, for workers whose dialect keeps per-session state; else null. */
  private final Supplier<? extends AbstractAdapter> adapterFactory;
  /** Object type names (spaces for '_') that the object search lists. */
  protected final List<String> cacheTypes;

  private final Map<String, Statement> statements = new ConcurrentHashMap<>();
  private final Map<String, ResultSet> resultSets = new ConcurrentHashMap<>();
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

  protected AbstractWorker(Memo memo, AbstractAdapter adapter) {

    this.memo = memo;
    this.adapter = adapter;
    this.adapterFactory = null;
    this.cacheTypes = Stream.of(adapter.getRootTypes()).map(t -> t.name().replace("_", " ")).toList();
  }

  /** A worker that gives every session an adapter of its own (see createSession). */
  protected AbstractWorker(Memo memo, Supplier<? extends AbstractAdapter> adapterFactory) {

    this.memo = memo;
    this.adapter = adapterFactory.get();
    this.adapterFactory = adapterFactory;
    this.cacheTypes = Stream.of(adapter.getRootTypes()).map(t -> t.name().replace("_", " ")).toList();
  }

  /** A new session on the connection, with its own adapter when the worker makes them. */
  protected Session createSession(String sessionId, Connection conn, DbCfg dbCfg) {

    Session session = new Session(sessionId, conn, dbCfg);
    session.setAdapter(adapterFactory == null ? adapter : adapterFactory.get());
    return session;
  }

  /** The adapter of the session; the worker's own for an unknown session. */
  protected AbstractAdapter getSessionAdapter(String sessionId) {

    Session session = sessionId == null ? null : sessionMap.get(sessionId);
    return session == null || session.getAdapter() == null ? adapter : session.getAdapter();
  }

  // Sessions

  public abstract Result<String> connect(DbCfg dbCfg);

  public Result<String> reconnect(DbCfg dbCfg, String oldSessionId) {

    disconnect(oldSessionId, false, null);
    return connect(dbCfg);
  }

  public abstract Result<Void> setDefaultSchema(String sessionId, String schema);

  /** Closes the session's result sets and connection, rolling back first when asked. */
  public Result<Void> disconnect(String sessionId, boolean rollback, String lastSchema) {

    Session session = sessionMap.remove(sessionId);
    if (session == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }
    session.clearResult();
    DbCfg dbCfg = session.getDbCfg();
    if (lastSchema != null && dbCfg != null && StringUtils.isNotBlank(dbCfg.getId())) {
      memo.saveLastSchema(dbCfg.getId(), lastSchema);
    }
    Connection conn = session.getConnection();
    try {
      if (conn != null && !conn.isClosed()) {
        if (rollback && !conn.getAutoCommit()) {
          conn.rollback();
        }
        conn.close();
      }
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      log.error("Failed to close the connection", e);
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  protected abstract Connection getConnection(String sessionId);

  // Browsing

  public abstract Result<List<DBSchema>> getSchemaList(String sessionId);

  public abstract Result<List<DbObject>> getObjectList(String sessionId, String schema, List<String> objectTypes);

  public abstract Result<List<DbObject>> getObjectsFast(String sessionId, String schema, boolean searchable);

  public abstract Result<List<DbObject>> getExportableObjects(String sessionId, String schema);

  public abstract Result<List<DbTable>> getTables(String sessionId, String schema);

  public abstract Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String name);

  public abstract Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String table);

  public abstract Result<DbTable.Constraint> getConstraint(String sessionId, String schema, String name);

  public abstract Result<DbTable.Index> getIndex(String sessionId, String schema, String name);

  public abstract Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option);

  /** A user-defined type of the schema; dialects without types answer that they have none. */
  public Result<DbType> getType(String sessionId, String schema, String typeName) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  /** Data files of a tablespace; dialects without tablespaces answer that they have none. */
  public Result<DbTablespace> getDataFile(String sessionId, String tablespace) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  /** A package with its routines and their arguments. */
  public Result<DbPackage> getPackage(String sessionId, String schema, String packageName) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  /** Compiles a stored unit (procedure, function, package, trigger, view, type). */
  public Result<Void> compile(String sessionId, DbObject dbObject) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  /** The jobs, schedules, programs, windows, classes and chains of the job scheduler. */
  public Result<Scheduler> getScheduler(String sessionId) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  /** A page of the scheduler's job log, filtered by day, schema, text and status. */
  public Result<PageInfo<JobLog>> getJobLog(String sessionId, String date, String schema, String query, String status, int page,
          int size) {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
  }

  // Statements

  public abstract Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper);

  public abstract Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params);

  public abstract Result<DbData> loadMoreData(String sessionId, String rsId);

  public abstract Result<Void> closeResultSet(String sessionId, String rsId);

  public abstract Result<Void> commit(String sessionId);

  public abstract Result<Void> rollback(String sessionId);

  public abstract Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper);

  public abstract Result<InputStream> getDataInputStream(String sessionId, String blobId);

  /** Cancels the statement running under an execution id; its fetch loop stops at the next row. */
  public Result<Void> cancel(String executionId) {

    cancelled.add(executionId);
    Statement stmt = statements.get(executionId);
    try {
      if (stmt != null) {
        stmt.cancel();
      }
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  protected void registerStatement(String executionId, Statement stmt) {

    if (executionId != null) {
      statements.put(executionId, stmt);
    }
  }

  protected void registerResultSet(String executionId, ResultSet rs) {

    if (executionId != null) {
      resultSets.put(executionId, rs);
    }
  }

  protected void unregisterStatement(String executionId) {

    if (executionId != null) {
      statements.remove(executionId);
      cancelled.remove(executionId);
    }
  }

  protected void unregisterResultSet(String executionId) {

    if (executionId != null) {
      resultSets.remove(executionId);
    }
  }

  protected boolean isCancelled(String executionId) {

    return executionId != null && cancelled.contains(executionId);
  }

  /**
   * Adds column i of the current row to the row as a serializable value. Binary values longer
   * than {@link #LOB_PREVIEW} bytes become a {@link BlobClip} whose whole value is parked in the
   * session; types it cannot read go to the plug-in's fallback, which adds the value itself.
   */
  protected void processData(ResultSetMetaData md, int i, ResultSet rs, Session session, DbData.Row row,
          BiConsumer<String, Integer> fallback) throws SQLException, IOException {

    int type = md.getColumnType(i);
    switch (type) {
      case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> {
        byte[] bytes = rs.getBytes(i);
        if (bytes == null || bytes.length <= LOB_PREVIEW) {
          row.add(bytes == null ? null : new BlobClip(bytes));
        } else {
          String blobId = UUIDUtil.randomString();
          session.addStream(blobId, new ByteArrayInputStream(bytes));
          BlobClip clip = new BlobClip(session.getSessionId(), blobId);
          clip.setType(type);
          clip.setContent(Arrays.copyOf(bytes, LOB_PREVIEW));
          row.add(clip);
        }
      }
      case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.SQLXML -> row.add(rs.getString(i));
      case Types.DATE -> row.add(rs.getDate(i));
      case Types.TIME -> row.add(rs.getTime(i));
      case Types.TIMESTAMP -> row.add(rs.getTimestamp(i));
      case Types.ARRAY, Types.STRUCT, Types.OTHER, Types.JAVA_OBJECT, Types.DISTINCT, Types.REF, Types.DATALINK ->
              fallback.accept(md.getColumnTypeName(i), i);
      default -> {
        Object value = rs.getObject(i);
        row.add(value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                ? value : value.toString());
      }
    }
  }

  /**
   * The OUT parameters of a call as a row: the parameters after the IN ones, in order, each read
   * with reader (given the parameter's index).
   */
  protected DbData.Row processOutData(List<String> outLabels, int inCount, List<Integer> outTypes, CallableStatement cs,
          Session session, java.util.function.IntFunction<Object> reader) {

    DbData.Row row = new DbData.Row();
    for (int i = 0; i < outLabels.size(); i++) {
      row.add(reader.apply(inCount + i + 1));
    }
    return row;
  }

  /**
   * A plan result as text: a single-column result gives its rows as lines; a wider one a header of
   * the column labels and one tab-separated line per row.
   */
  protected String buildExplainPlainText(ResultSet rs) throws SQLException {

    ResultSetMetaData md = rs.getMetaData();
    int count = md.getColumnCount();
    List<String> lines = new ArrayList<>();
    if (count > 1) {
      List<String> labels = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        labels.add(md.getColumnLabel(i));
      }
      lines.add(String.join("\t", labels));
    }
    while (rs.next()) {
      List<String> values = new ArrayList<>();
      for (int i = 1; i <= count; i++) {
        values.add(String.valueOf(rs.getString(i)));
      }
      lines.add(String.join("\t", values));
    }
    return String.join("\n", lines);
  }

  /** Arrays and structures of the driver as lists, so that they can be sent. */
  protected Object toSerializableExportValue(Object value) throws SQLException {

    if (value instanceof Array array) {
      return toSerializableExportValue(array.getArray());
    }
    if (value instanceof Struct struct) {
      return toSerializableExportValue(struct.getAttributes());
    }
    if (value != null && value.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
        list.add(toSerializableExportValue(java.lang.reflect.Array.get(value, i)));
      }
      return list;
    }
    return value;
  }

  /** Binds value to parameter index + 1. */
  protected void processInParam(SqlWrapper sqlWrapper, int index, Connection conn, PreparedStatement ps, Object value)
          throws SQLException, IOException {

    int position = index + 1;
    if (value == null) {
      int type;
      try {
        type = ps.getParameterMetaData().getParameterType(position);
      } catch (SQLException e) {
        type = Types.NULL;
      }
      ps.setNull(position, type);
    } else if (value instanceof byte[] bytes) {
      ps.setBytes(position, bytes);
    } else if (value instanceof InputStream in) {
      ps.setBinaryStream(position, in);
    } else {
      ps.setObject(position, value);
    }
  }

  /**
   * A row-id column for a single-table result: label and type ROWID, with the table's primary key
   * (or first unique index) as its reference columns; null when the table has no key.
   */
  protected DbData.Column getVirtualRowId(Connection conn, String schema, String table) throws SQLException {

    return getVirtualRowId(conn, null, schema, table);
  }

  /** As above, for a table in a named catalog (null: the connection's). */
  protected DbData.Column getVirtualRowId(Connection conn, String catalogName, String schema, String table) throws SQLException {

    DatabaseMetaData md = conn.getMetaData();
    String storedSchema = storedName(md, schema);
    String storedTable = storedName(md, table);
    // Drivers whose databases are catalogs (the MySQL family) take the schema as the catalog.
    boolean catalogs = catalogName == null && !md.supportsSchemasInTableDefinitions() && md.supportsCatalogsInTableDefinitions();
    String catalog = catalogs ? storedSchema : storedName(md, catalogName);
    storedSchema = catalogs ? null : storedSchema;
    TreeMap<Short, String> keys = new TreeMap<>();
    String keyName = null;
    try (ResultSet rs = md.getPrimaryKeys(catalog, storedSchema, storedTable)) {
      while (rs.next()) {
        keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        keyName = rs.getString("PK_NAME");
      }
    }
    if (keys.isEmpty()) {
      try (ResultSet rs = md.getIndexInfo(catalog, storedSchema, storedTable, true, true)) {
        while (rs.next()) {
          String indexName = rs.getString("INDEX_NAME");
          if (rs.getString("COLUMN_NAME") == null || keyName != null && !keyName.equals(indexName)) {
            continue;
          }
          keyName = indexName;
          keys.put(rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
        }
      } catch (SQLFeatureNotSupportedException e) {
        // a driver without index information: only the primary key counts
      }
    }
    if (keys.isEmpty()) {
      return null;
    }
    DbData.Column column = new DbData.Column();
    column.setName(keyName);
    column.setLabel("ROWID");
    column.setTableName(storedTable);
    column.setType(Types.ROWID);
    column.setTypeName("ROWID");
    column.getRefColumnNames().addAll(keys.values());
    return column;
  }

  /** Whether the result holds every key column the row id refers to, so that rows can be edited. */
  protected boolean hasAllRefColumns(DbData dbData, DbData.Column rowIdColumn) {

    return rowIdColumn != null && rowIdColumn.getRefColumnNames().stream()
            .allMatch(ref -> dbData.getColumns().stream().anyMatch(c -> ref.equalsIgnoreCase(c.getName())));
  }

  /** An identifier as the catalog stores it: quotes removed, or folded like unquoted names. */
  private static String storedName(DatabaseMetaData md, String name) throws SQLException {

    if (name == null || name.length() < 2) {
      return name;
    }
    char first = name.charAt(0);
    if ((first == '"' || first == '`' || first == '[') && "\"`]".indexOf(name.charAt(name.length() - 1)) >= 0) {
      return name.substring(1, name.length() - 1);
    }
    if (md.storesUpperCaseIdentifiers()) {
      return name.toUpperCase();
    }
    return md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
  }
}
