package com.evdero.sqlife.bg;

// Stand-in for the host application's API: the desktop client's way to the web workers.

import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;

public abstract class AbstractClient {

  public abstract Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper);

  public abstract Result<Void> commit(String sessionId);

  public abstract Result<Void> rollback(String sessionId);

  /** Whether the session's statements commit by themselves. */
  public abstract void setAutoCommit(String sessionId, boolean autoCommit);

  public abstract Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String table);
}
