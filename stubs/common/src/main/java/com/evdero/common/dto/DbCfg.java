package com.evdero.common.dto;

// Stand-in for the host application's API: one connection configuration.

import java.util.Map;

import lombok.Data;

@Data
public class DbCfg {

  private String id;
  private String dbType;
  private String dbName;
  private String dbHost;
  private Integer dbPort;
  private String dbSid;
  private String dbUser;
  private String dbPwd;
  private String dbSavePwd;
  private int dbKeepAlive;
  private Map<String, Map<String, Object>> dbOpt;
  /** The schema the connection used last. */
  private String lastSchema;
  /** Settings of a connection type beyond the common fields. */
  private Map<String, Object> ext;

  public static DbCfg createDbCfg(String dbType, String dbName, String dbHost, Integer dbPort, String dbSid, String dbUser,
          String dbPwd, String dbSavePwd, int dbKeepAlive, Map<String, Map<String, Object>> dbOpt) {

    DbCfg cfg = new DbCfg();
    cfg.setDbType(dbType);
    cfg.setDbName(dbName);
    cfg.setDbHost(dbHost);
    cfg.setDbPort(dbPort);
    cfg.setDbSid(dbSid);
    cfg.setDbUser(dbUser);
    cfg.setDbPwd(dbPwd);
    cfg.setDbSavePwd(dbSavePwd);
    cfg.setDbKeepAlive(dbKeepAlive);
    cfg.setDbOpt(dbOpt);
    return cfg;
  }

  /** Readable identity of the connection, e.g. "sa@localhost:9001/db". */
  public String getDbIdentifier() {

    StringBuilder sb = new StringBuilder();
    if (dbUser != null && !dbUser.isEmpty()) {
      sb.append(dbUser).append('@');
    }
    if (dbHost != null) {
      sb.append(dbHost);
    }
    if (dbPort != null && dbPort != 0) {
      sb.append(':').append(dbPort);
    }
    if (dbSid != null) {
      sb.append(dbHost == null || dbSid.startsWith("/") ? "" : "/").append(dbSid);
    }
    return sb.toString();
  }
}
