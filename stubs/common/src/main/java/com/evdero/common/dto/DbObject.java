package com.evdero.common.dto;

// Stand-in for the host application's API: an object in the database tree.

import com.evdero.common.enums.ObjectType;

import java.util.ArrayList;
import java.util.List;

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
  /** Whether the row names an object of the tree (rather than a detail of one). */
  private boolean object;
  /** The objects this one needs, for an export in dependency order. */
  private List<DbObject> dependencies = new ArrayList<>();
}
