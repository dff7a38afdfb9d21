package com.evdero.common.dto;

// Stand-in for the host application's API: a table with its columns, keys, indexes and triggers.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DbTable extends DbTableOrView {

  private String schemaName;
  private String name;
  private String comment;
  private int objectId;
  private long rowCount;
  private List<DbColumn> columns = new ArrayList<>();
  private List<Index> indices = new ArrayList<>();
  private List<Constraint> constraints = new ArrayList<>();
  private List<DbTrigger> triggers = new ArrayList<>();

  @Data
  @EqualsAndHashCode(callSuper = true)
  public static class Index extends DbObject {

    private String indexName;
    private String tableName;
    private String type;
    private boolean unique;
    private boolean primaryIndex;
    private List<String> columnNames = new ArrayList<>();
  }

  @Data
  @EqualsAndHashCode(callSuper = true)
  public static class Constraint extends DbObject {

    private String name;
    private String tableName;
    private String type;
    private String condition;
    private String refSchema;
    private String refTable;
    private String refColumns;
    private List<String> columnNames = new ArrayList<>();
  }

  public static class Partition {
  }
}
