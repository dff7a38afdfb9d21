package com.evdero.common.dto;

// Stand-in for the host application's API: what a generated DDL includes.

import lombok.Data;

@Data
public class ObjectOption {

  private boolean withSchema = true;
  private boolean withIndex = true;
  private boolean withComment = true;
}
