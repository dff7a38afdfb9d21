package com.evdero.sqlife.component;

// Stand-in for the host application's API: the desktop tab of one open database connection.

import com.evdero.common.dto.DbCfg;
import com.evdero.web.base.JdbcAdapter;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Database {

  private final DbCfg dbCfg;
  private final String sessionId;
  /** The dialect from the plug-in's getJdbcAdapter for this session. */
  private final JdbcAdapter dialect;
}
