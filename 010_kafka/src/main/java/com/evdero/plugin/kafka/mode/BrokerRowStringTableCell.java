/*
 * Table cell for the host column of KafkaMode.BrokerRow rows. It shows plain text and swaps in a
 * TextField while editing. Enter or the field losing focus commits the text, and Escape cancels. A
 * commit goes through the normal cell commit, writes the text into the row's host property, and
 * re-renders on a later pulse.
 */
package com.evdero.plugin.kafka.mode;

import javafx.application.Platform;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class BrokerRowStringTableCell extends TableCell<KafkaMode.BrokerRow, String> {
    private TextField textField;

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(textField);
        } else {
            setText(item);
            setGraphic(null);
        }
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableRow().isEditable()) return;
        super.startEdit();

        // Created on first edit and reused; its handlers refer back to this cell.
        if (textField == null) {
            textField = new TextField();

            // 回车提交
            textField.setOnAction(evt -> commitEdit(textField.getText()));

            // 失去焦点提交
            textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                // The isEditing guard keeps focus loss after Enter or Escape from committing a
                // second time.
                if (!isNowFocused && isEditing()) {
                    commitEdit(textField.getText());
                }
            });

            // Esc 取消
            textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    event.consume();
                }
            });
        }

        // A null item starts the editor empty rather than showing "null".
        textField.setText(getItem() == null ? "" : getItem());
        setText(null);
        setGraphic(textField);
        textField.selectAll();
        textField.requestFocus();
    }

    @Override
    public void commitEdit(String newValue) {
        super.commitEdit(newValue);
// 🔑 同步回 BrokerRow
        KafkaMode.BrokerRow row = getTableRow().getItem();
        if (row != null) {
            // The row's host property is updated directly, so listeners on it see the new text at
            // once.
            row.host.set(newValue);
        }
        setText(newValue);
        setGraphic(null);
        // Runs after the current event, so the redraw happens once the table's own commit handling
        // is done.
        Platform.runLater(() -> {
            updateItem(newValue,false);
        });
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }
}
