package com.evdero.common.dto;

// Stand-in for the host application's API: a table with its columns, keys, indexes and triggers.

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
  private String tablespace;
  // Oracle-family storage
  private boolean logging;
  private boolean backedUp;
  private int initialExtent;
  private int nextExtent;
  private int minExtents;
  private int maxExtents;
  /** The interval of an interval-partitioned table. */
  private String interval;
  private List<DbColumn> columns = new ArrayList<>();
  private List<Index> indices = new ArrayList<>();
  private List<Constraint> constraints = new ArrayList<>();
  private List<DbTrigger> triggers = new ArrayList<>();
  private List<Partition> partitions = new ArrayList<>();
  private String partitionType;
  private String subPartitionType;
  private List<String> partitionColumns;
  // Hive: partition column types and comments, buckets, sorting and table parameters
  private List<String> partitionColumnTypes;
  private List<String> partitionColumnComments;
  private Integer bucketCount;
  private List<String> clusterColumns;
  private List<String> sortColumns;
  private List<String> sortOrders;
  private Map<String, String> tableParams;
  // MySQL table status
  private String tableType;
  private String engine;
  private long version;
  private String rowFormat;
  private long avgRowLength;
  private long dataLength;
  private long maxDataLength;
  private long indexLength;
  private long dataFree;
  private long autoIncrement;
  private Timestamp createTime;
  private Timestamp updateTime;
  private Timestamp checkTime;
  private Timestamp lastAnalyzed;
  private String collation;
  private long checksum;
  private String createOptions;

  /** An index; two rows of one index (one per column) are equal, so that they can be grouped. */
  @Data
  @EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
  public static class Index extends DbObject {

    @EqualsAndHashCode.Include
    private String indexName;
    @EqualsAndHashCode.Include
    private String tableName;
    @EqualsAndHashCode.Include
    private String type;
    @EqualsAndHashCode.Include
    private boolean unique;
    @EqualsAndHashCode.Include
    private boolean primaryIndex;
    /** Whether a key constraint owns the index. */
    private boolean constraint;
    private List<String> columnNames = new ArrayList<>();

    @EqualsAndHashCode.Include
    String schema() {

      return getSchemaName();
    }
  }

  /** A constraint; the rows of one constraint (one per column) are equal, so that they can be grouped. */
  @Data
  @EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
  public static class Constraint extends DbObject {

    @EqualsAndHashCode.Include
    private String name;
    @EqualsAndHashCode.Include
    private String tableName;
    @EqualsAndHashCode.Include
    private String type;
    private String condition;
    private String refSchema;
    private String refTable;
    private String refColumns;
    /** The index that backs a key constraint. */
    private String indexSchema;
    private String indexName;
    private List<String> columnNames = new ArrayList<>();

    @EqualsAndHashCode.Include
    String schema() {

      return getSchemaName();
    }
  }

  /** A partition; the rows of one partition (one per subpartition) are equal. */
  @Data
  @EqualsAndHashCode(onlyExplicitlyIncluded = true)
  public static class Partition {

    private Integer objectId;
    @EqualsAndHashCode.Include
    private String name;
    @EqualsAndHashCode.Include
    private int position;
    private String type;
    private List<String> partitionColumns;
    private Long rowCount;
    private String highValue;
    private String childPartitionType;
    private List<String> childPartitionColumns;
    private boolean composite;
    private int subCount;
    private String schemaName;
    private String tablespace;
    private boolean logging;
    private Timestamp lastAnalyzed;
    private List<Partition> subPartitions = new ArrayList<>();
  }
}
