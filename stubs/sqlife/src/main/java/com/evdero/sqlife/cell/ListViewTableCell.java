package com.evdero.sqlife.cell;

// Stand-in for the host application's API: a cell holding a delimited list of names, edited by
// choosing among given items.

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

public class ListViewTableCell<S> extends TableCell<S, String> {

  private final String delimiter;
  private final boolean multiple;
  private final List<String> items;

  public ListViewTableCell(String delimiter, boolean multiple, String... items) {

    this.delimiter = delimiter;
    this.multiple = multiple;
    this.items = List.of(items);
  }

  public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn(String delimiter, boolean multiple,
          String... items) {

    return column -> new ListViewTableCell<>(delimiter, multiple, items);
  }

  /** The names of a delimited value. */
  public static List<String> split(String value, String delimiter) {

    return value == null || value.isBlank() ? List.of()
            : Arrays.stream(value.split(Pattern.quote(delimiter))).map(String::strip).filter(s -> !s.isEmpty()).toList();
  }

  @Override
  public void startEdit() {

    super.startEdit();
    if (!isEditing()) {
      return;
    }
    ListView<String> listView = new ListView<>();
    listView.getItems().setAll(items);
    listView.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    split(getItem(), delimiter).forEach(name -> listView.getSelectionModel().select(name));
    listView.setPrefHeight(Math.min(items.size(), 6) * 24 + 4);
    listView.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ENTER) {
        commitEdit(String.join(delimiter, listView.getSelectionModel().getSelectedItems()));
      } else if (e.getCode() == KeyCode.ESCAPE) {
        cancelEdit();
      }
    });
    listView.focusedProperty().addListener((o, was, now) -> {
      if (!now && isEditing()) {
        commitEdit(String.join(delimiter, listView.getSelectionModel().getSelectedItems()));
      }
    });
    setText(null);
    setGraphic(listView);
    listView.requestFocus();
  }

  @Override
  public void cancelEdit() {

    super.cancelEdit();
    setText(getItem());
    setGraphic(null);
  }

  @Override
  protected void updateItem(String item, boolean empty) {

    super.updateItem(item, empty);
    setText(empty ? null : item);
    setGraphic(null);
  }
}
