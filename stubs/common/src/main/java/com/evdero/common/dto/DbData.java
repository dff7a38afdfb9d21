package com.evdero.common.dto;

// Stand-in for the host application's API: one page of a statement's result.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DbData {

  private boolean resultSet;
  private Integer updateCount;
  private long duration;
  /** Id of the result set parked for the next page; null when all rows were read. */
  private String rsId;
  private boolean pause;
  private boolean uncommitted;
  private String sqlState;
  private int errorCode;
  private List<Column> columns = new ArrayList<>();
  private List<Row> rows = new ArrayList<>();

  /** Lines a PL/SQL block printed. */
  private List<String> dbmsOutput;
  /** Where in the statement the error stands. */
  private Integer errorPosition;

  public void addColumn(Column column) {

    columns.add(column);
  }

  public void addRow(Row row) {

    rows.add(row);
  }

  @Data
  public static class Column {

    private String name;
    private String label;
    private String tableName;
    private String typeName;
    private int type;
    private int length;
    private int scale;
    private int index;
    private List<String> refColumnNames = new ArrayList<>();

    /** A column shown under another label than its own name (an alias or an expression). */
    public boolean isAliased() {

      return label != null && name != null && !label.equalsIgnoreCase(name);
    }

    /** Key of the column's value in the map of edited values. */
    public String getColumnKey() {

      return index + ":" + label;
    }
  }

  public static class Row extends ArrayList<Object> {
  }
}
