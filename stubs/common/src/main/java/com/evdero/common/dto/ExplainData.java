package com.evdero.common.dto;

// Stand-in for the host application's API: the plan of a statement.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExplainData {

  private String plainText;
  private String sqlState;
  private Integer errorCode;
  private Integer errorPosition;
  private List<MySQLDetail> mysqlDetails = new ArrayList<>();
  /** The rows of an Oracle-style plan table. */
  private List<OraDetail> oraDetails = new ArrayList<>();

  public void addOraDetail(OraDetail detail) {

    oraDetails.add(detail);
  }

  /** One row of a MySQL plan; depth places it in the plan tree. */
  @Data
  public static class MySQLDetail {

    private Long id;
    private String table;
    private String partitions;
    private String type;
    private String possibleKeys;
    private String key;
    private String keyLen;
    private String ref;
    private Long rows;
    private Double filtered;
    private String extra;
    private int depth;
  }

  /** One row of an Oracle-style plan; depth places it in the plan tree. */
  @Data
  public static class OraDetail {

    private int id;
    private int depth;
    private String operation;
    private String options;
    private String objectOwner;
    private String objectName;
    private String objectType;
    private int cost;
    private int cardinality;
    private long bytes;
  }
}
