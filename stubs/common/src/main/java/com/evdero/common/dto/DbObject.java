package com.evdero.common.dto;

// Stand-in for the host application's API: an object in the database tree.

import com.evdero.common.enums.ObjectType;

import lombok.Data;

@Data
public class DbObject {

  private int objectId;
  private String schemaName;
  private String objectName;
  private ObjectType objectType;
  private String comment;
  private boolean status;
  /** For extensions: whether it is loaded into the session. */
  private boolean loaded;
}
