package com.evdero.common.dto;

// Stand-in for the host application's API: a table or view column.

import lombok.Data;

@Data
public class DbColumn {

  private String name;
  private String schemaName;
  private String tableName;
  private String typeName;
  private int type;
  private long length;
  private int scale;
  private int objectId;
  private boolean nullable;
  /** An invisible column, left out of generated DDL. */
  private boolean hidden;
  /** A column that the table inherits from a parent table. */
  private boolean inherited;
  /** A computed column. */
  private boolean virtual;
  /** A column whose values the database generates. */
  private boolean identity;
  /** The default expression as the database reports it. */
  private String value;
  private String comment;

  /** The default expression written into DDL: the same text as {@link #getValue()}. */
  public String getDefaultValue() {

    return value;
  }
}
