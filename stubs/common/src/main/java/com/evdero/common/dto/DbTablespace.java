package com.evdero.common.dto;

// Stand-in for the host application's API: a tablespace with its data files.

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DbTablespace {

  private String name;
  private String contents;
  /** Whether the tablespace is online. */
  private boolean status;
  private boolean bigFile;
  private boolean logging;
  private long blockSize;
  private long initialExtent;
  private long nextExtent;
  private long minExtents;
  private long maxExtents;
  private long pctIncrease;
  private String extentManagement;
  private String allocationType;
  private String segmentSpaceManagement;
  private String retention;
  private List<DbDataFile> dataFiles = new ArrayList<>();

  /** A data file of a tablespace. */
  @Data
  public static class DbDataFile {

    private int fileId;
    private String name;
    private String schemaName;
    private long bytes;
    private long blocks;
    private long maxBytes;
    private long maxBlocks;
    private long incrementBy;
    private long userBytes;
    private long userBlocks;
    private boolean autoExtensible;
    private boolean status;
  }
}
