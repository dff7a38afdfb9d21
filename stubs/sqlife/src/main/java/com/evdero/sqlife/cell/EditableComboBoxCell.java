package com.evdero.sqlife.cell;

// Stand-in for the host application's API: a cell edited with a combo box that offers the given
// items and also takes typed text.

import javafx.scene.control.cell.ComboBoxTableCell;

public class EditableComboBoxCell<S, T> extends ComboBoxTableCell<S, T> {

  @SafeVarargs
  public EditableComboBoxCell(T... items) {

    super(items);
    setComboBoxEditable(true);
  }
}
