package com.evdero.web.base;

// Stand-in for the host application's API: one open connection of a worker, with its parked
// result sets and LOB values.

import com.evdero.common.dto.DbCfg;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Session {

  private final String sessionId;
  @Setter
  private Connection connection;
  private final DbCfg dbCfg;
  private final Map<String, ResultSet> resultSetMap = new ConcurrentHashMap<>();
  private final Map<String, String> rsIdToExecutionIdMap = new ConcurrentHashMap<>();
  private final Map<String, InputStream> streamMap = new ConcurrentHashMap<>();
  private final Map<String, Blob> blobMap = new ConcurrentHashMap<>();
  /** The session's own adapter (see AbstractWorker.createSession); null for sessions made directly. */
  @Setter
  private AbstractAdapter adapter;
  /** Whether the connection has changes that are not committed. */
  @Setter
  private boolean dirty;

  public Session(String sessionId, Connection connection, DbCfg dbCfg) {

    this.sessionId = sessionId;
    this.connection = connection;
    this.dbCfg = dbCfg;
  }

  public void addResultSet(String rsId, ResultSet rs) {

    resultSetMap.put(rsId, rs);
  }

  public void addResultSet(String rsId, ResultSet rs, String executionId) {

    resultSetMap.put(rsId, rs);
    if (executionId != null) {
      rsIdToExecutionIdMap.put(rsId, executionId);
    }
  }

  public ResultSet getResultSet(String rsId) {

    return rsId == null ? null : resultSetMap.get(rsId);
  }

  public ResultSet removeResultSet(String rsId) {

    if (rsId == null) {
      return null;
    }
    rsIdToExecutionIdMap.remove(rsId);
    return resultSetMap.remove(rsId);
  }

  public String getExecutionId(String rsId) {

    return rsId == null ? null : rsIdToExecutionIdMap.get(rsId);
  }

  /** Closes and forgets every parked result set and LOB value. */
  public void clearResult() {

    resultSetMap.values().forEach(rs -> {
      try {
        rs.close();
      } catch (SQLException e) {
        // already closed with its connection
      }
    });
    resultSetMap.clear();
    rsIdToExecutionIdMap.clear();
    streamMap.clear();
    blobMap.clear();
  }

  /** Keeps a LOB value for getDataInputStream; the stream must support reset. */
  public void addStream(String blobId, InputStream in) {

    streamMap.put(blobId, in);
  }

  /** Keeps a LOB of the driver for getDataInputStream. */
  public void addBlob(String blobId, Blob blob) {

    blobMap.put(blobId, blob);
  }

  public Blob getBlob(String blobId) {

    return blobId == null ? null : blobMap.get(blobId);
  }

  public InputStream getStream(String blobId) {

    return blobId == null ? null : streamMap.get(blobId);
  }
}
