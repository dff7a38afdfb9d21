package com.evdero.sqlife.cell;

// Stand-in for the host application's API: a cell edited as text.

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class TextFieldTableCell<S, T> extends javafx.scene.control.cell.TextFieldTableCell<S, T> {

  public TextFieldTableCell(StringConverter<T> converter) {

    super(converter);
  }

  /** A cell whose value is the typed text. */
  @SuppressWarnings("unchecked")
  public static <S, T> TextFieldTableCell<S, T> createStringEditCell() {

    return new TextFieldTableCell<>((StringConverter<T>) (StringConverter<?>) new DefaultStringConverter());
  }
}
