package com.evdero.common.dto;

// Stand-in for the host application's API: a schema of a connection.

import lombok.Data;

@Data
public class DBSchema {

  private String schemaId;
  private String schemaName;
}
