package com.evdero.common.dto.oracle;

// Stand-in for the host application's API: one entry of the scheduler's job log.

import java.sql.Timestamp;

import lombok.Data;

@Data
public class JobLog {

  private long logId;
  private Timestamp logDate;
  private String owner;
  private String jobName;
  private String jobClass;
  private String operation;
  private String status;
  private String additionalInfo;
}
