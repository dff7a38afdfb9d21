package com.evdero.common.dto.oracle;

// Stand-in for the host application's API: a user-defined type.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DbType {

  private String schemaName;
  private String typeName;
  private String typeCode;
  private String comment;
  private int objectId;
  private List<DbAttribute> attributes = new ArrayList<>();

  /** An attribute of an object type. */
  @Data
  public static class DbAttribute {

    private String name;
    private String type;
    private int length;
    private int scale;
  }
}
