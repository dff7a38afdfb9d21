package com.evdero.web.base;

// Stand-in for the host application's API: where workers leave history and the last schema.

public interface Memo {

  void saveHistory(String sessionId, String dbIdentifier, String sql, long startMillis, long durationMillis);

  void saveLastSchema(String dbCfgId, String schema);
}
