/*
 * Table cell for the integer port column of KafkaMode.BrokerRow rows. It shows plain text and
 * swaps in a Spinner limited to 0–65535 while editing. Enter in the spinner's editor or the
 * spinner losing focus commits, and Escape cancels. A commit goes through the normal cell commit,
 * writes the value into the row's port property, and re-renders on a later pulse.
 */
package com.evdero.plugin.kafka.mode;

import javafx.application.Platform;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class BrokerRowIntegerTableCell extends TableCell<KafkaMode.BrokerRow, Integer> {
    private Spinner<Integer> spinner;

    @Override
    protected void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(spinner);
        } else {
            setText(item == null ? "" : String.valueOf(item));
            setGraphic(null);
        }
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableRow().isEditable()) return;
        super.startEdit();

        if (spinner == null) {
            // Built once per cell on its first edit and reused afterwards. The 9092 start value
            // only stays when the item is null, because a non-null item overwrites it below.
            spinner = new Spinner<>(0, 65535, 9092);
            spinner.setEditable(true);

            // 提交逻辑
            spinner.getEditor().setOnAction(evt -> {
                // commitValue parses the typed editor text into the spinner's value first; without
                // it getValue would return the value from before the typing.
                spinner.commitValue();
                commitEdit(spinner.getValue());
            });

            // 失去焦点提交
            spinner.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                // The isEditing check stops a second commit after Enter or Escape has already
                // ended the edit.
                if (!isNowFocused && isEditing()) {
                    commitEdit(spinner.getValue());
                }
            });

            // Esc 取消
            spinner.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    event.consume();
                }
            });
        }

        if (getItem() != null) {
            spinner.getValueFactory().setValue(getItem());
        }
        setText(null);
        setGraphic(spinner);
        spinner.getEditor().selectAll();
        spinner.getEditor().requestFocus();
    }

    @Override
    public void commitEdit(Integer newValue) {
        super.commitEdit(newValue);
        // 🔑 同步回 BrokerRow
        KafkaMode.BrokerRow row = getTableRow().getItem();
        if (row != null) {
            // Writes directly into the row's port property as well as committing through the cell.
            row.port.set(newValue);
        }
        setText(String.valueOf(newValue));
        setGraphic(null);
        // Deferred so the cell redraws as non-editing once the table has finished handling the
        // commit.
        Platform.runLater(() -> updateItem(newValue, false));
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem() == null ? "" : String.valueOf(getItem()));
        setGraphic(null);
    }
}
