package com.evdero.common.dto;

// Stand-in for the host application's API: a view with its columns.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DbView extends DbTableOrView {

  private String schemaName;
  private String name;
  private int objectId;
  private String definition;
  private String comment;
  private List<DbColumn> columns = new ArrayList<>();
  private List<DbTrigger> triggers = new ArrayList<>();
}
