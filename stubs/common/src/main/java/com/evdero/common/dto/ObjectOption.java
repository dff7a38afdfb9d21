package com.evdero.common.dto;

// Stand-in for the host application's API: what a generated DDL includes.

import lombok.Data;

@Data
public class ObjectOption {

  private boolean withSchema = true;
  private boolean withIndex = true;
  private boolean withComment = true;
  /** Leaves comments out even where a dialect writes them by default. */
  private boolean ignoreComment;
  private boolean withCheck = true;
  private boolean withTrigger = true;
  private boolean withFk = true;
  private boolean withStorage;
  /** Whether a table's DDL is built from its loaded details by the dialect instead of the catalog's. */
  private boolean useNewDdlGeneration;
  private boolean restrictIndexSchema;
  private boolean renamePk;
  private String pkNamePattern = "PK_${TABLE_NAME}";
  private boolean withEngine = true;
  private boolean withCharset = true;
  private boolean ignorePartition;
  /** Whether constraints and indexes get generated names from the patterns ("#" is a digit). */
  private boolean renameConstraint;
  private String constraintNamePattern = "${TABLE_NAME}_C##";
  private boolean renameIndex;
  private String indexNamePattern = "${TABLE_NAME}_I##";
}
