package com.evdero.sqlife.cell;

// Stand-in for the host application's API: a cell edited with a combo box that offers the given
// items and also takes typed text. The plug-ins edit column types with it, so its rows are columns.

import com.evdero.common.dto.DbColumn;

import javafx.scene.control.cell.ComboBoxTableCell;

public class EditableComboBoxCell<S extends DbColumn, T> extends ComboBoxTableCell<S, T> {

  @SafeVarargs
  public EditableComboBoxCell(T... items) {

    super(items);
    setComboBoxEditable(true);
  }
}
