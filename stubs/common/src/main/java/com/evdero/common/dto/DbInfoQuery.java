package com.evdero.common.dto;

// Stand-in for the host application's API: a query whose rows describe the connection.

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DbInfoQuery {

  private String title;
  /** Returns rows of (info_key, info_value). */
  private String sql;
}
