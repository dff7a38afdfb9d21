package com.evdero.common.dto;

// Stand-in for the host application's API: a trigger of a table.

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DbTrigger extends DbObject {

  private String name;
  private String tableName;
  private String type;
  private String event;
  private String description;
  /** The statement that creates the trigger. */
  private String definition;
}
