package com.evdero.common.dto;

// Stand-in for the host application's API: the plan of a statement.

import lombok.Data;

@Data
public class ExplainData {

  private String plainText;
  private String sqlState;
  private Integer errorCode;
}
