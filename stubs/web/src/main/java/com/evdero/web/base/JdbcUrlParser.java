package com.evdero.web.base;

// Stand-in for the host application's API: turns a JDBC URL into a connection configuration.

import com.evdero.common.dto.DbCfg;

public interface JdbcUrlParser {

  boolean supports(String jdbcUrl);

  DbCfg parseJdbcUrl(String jdbcUrl);
}
