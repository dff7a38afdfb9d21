package com.evdero.common.dto.oracle;

// Stand-in for the host application's API: a user-defined type.

import lombok.Data;

@Data
public class DbType {

  private String schemaName;
  private String typeName;
  private String typeCode;
  private String comment;
  private int objectId;
}
