package com.evdero.common.dto;

// Stand-in for the host application's API: one cell of an edited result row.

import lombok.Data;

@Data
public class ColumnValue {

  private Object value;
  private Object originalValue;
  private boolean changed;
  private int type;

  /** The value the row had before the edit, or the current value when the cell was not edited. */
  public Object getOriginalValueOrCurrent() {

    return changed ? originalValue : value;
  }
}
