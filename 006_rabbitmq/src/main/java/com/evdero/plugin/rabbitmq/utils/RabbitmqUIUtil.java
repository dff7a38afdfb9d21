/*
 * Shared helpers for the RabbitMQ plugin's JavaFX views: the client instances, text columns built
 * from mapper functions, a background-call helper that delivers results on the FX thread, FXML
 * loading, and a filterable table whose count is shown in a label. setupFilteredTable must run
 * first, because it creates the FilteredList that setTableItems later fills. The filter listener
 * and setTableItems both refresh the label through updateTotalLabel.
 */
package com.evdero.plugin.rabbitmq.utils;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.plugin.rabbitmq.bg.RabbitmqClient;
import com.evdero.plugin.rabbitmq.bg.RabbitmqHttpClient;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;

public final class RabbitmqUIUtil {

    /**
     * A single instance of each client, shared by every caller of this class.
     */
    public static final RabbitmqClient RABBITMQ_CLIENT = new RabbitmqClient();
    public static final RabbitmqHttpClient RABBITMQ_HTTP_CLIENT = new RabbitmqHttpClient();
    /**
     * The fixed US locale makes grouping always use commas, so 1234567 formats as "1,234,567".
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(Locale.US);

    private RabbitmqUIUtil() {
    }

    public static String formatNumber(long value) {
        return NUMBER_FORMAT.format(value);
    }

    public static <T> TableColumn<T, String> textColumn(String title, Function<T, String> mapper) {
        TableColumn<T, String> column = new TableColumn<>(title);
        // The mapper runs whenever a cell asks for its value. The result is wrapped in a new
        // property, so a cell changes only when the table re-reads it.
        column.setCellValueFactory(cell -> new SimpleStringProperty(mapper.apply(cell.getValue())));
        return column;
    }

    public static <T> TreeTableColumn<T, String> treeTextColumn(String title, Function<T, String> mapper) {
        TreeTableColumn<T, String> column = new TreeTableColumn<>(title);
        // A tree cell's value is a TreeItem, so the row object is unwrapped with getValue before
        // mapping.
        column.setCellValueFactory(cell -> new SimpleStringProperty(mapper.apply(cell.getValue().getValue())));
        return column;
    }

    public static <T> void runAsync(Node source, Supplier<Result<T>> supplier, Consumer<T> consumer) {
        // The supplier runs on the shared executor, and the outcome is handled on the FX thread.
        // An exception fires an error with its message. A null result is dropped silently. A code
        // other than 200 fires an error with the result's message. Only a 200 result passes its
        // data to the consumer.
        CompletableFuture.supplyAsync(supplier, ThreadPoolUtil.EXECUTOR).whenComplete((result, throwable) ->
                Platform.runLater(() -> {
                    if (throwable != null) {
                        source.fireEvent(new MessageEvent(MessageEvent.ERROR, throwable.getMessage()));
                        return;
                    }
                    if (result == null) {
                        return;
                    }
                    if (result.getCode() != 200) {
                        source.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                        return;
                    }
                    consumer.accept(result.getData());
                }));
    }

    public static void loadFXML(Object controller, Node root, String fxmlName) {
        // The FXML is resolved relative to the root node's class, not the controller's. Load
        // failures are rethrown unchecked.
        FXMLLoader loader = new FXMLLoader(root.getClass().getResource(fxmlName), ResourceBundleHolder.bundle);
        loader.setRoot(root);
        loader.setController(controller);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wires a {@link FilteredList} to a {@link TableView} with a live text-filter
     * on the given TextField and keeps the total-count label in sync.
     * Items match when their {@code toString()} contains the filter text, ignoring case.
     *
     * @param table      the table to wire up (items are set automatically)
     * @param filterField the text field that drives the live filter
     * @param totalLabel  label showing the number of visible items
     * @return the {@link FilteredList} backing the table items;
     *         pass it to {@link #setTableItems} to replace the data
     */
    public static <T> FilteredList<T> setupFilteredTable(
            TableView<T> table,
            TextField filterField,
            Label totalLabel) {

        // This backing list is reached later only through getSource in setTableItems.
        javafx.collections.ObservableList<T> allItems = FXCollections.observableArrayList();
        FilteredList<T> filteredItems = new FilteredList<>(allItems, item -> true);
        table.setItems(filteredItems);
        updateTotalLabel(totalLabel, 0);

        filterField.textProperty().addListener((obs, oldValue, newValue) -> {
            // The filter is lowercased and trimmed, so "  Orders " matches any item whose toString
            // contains "orders". A blank filter clears the predicate and shows all items.
            String filter = newValue == null ? "" : newValue.toLowerCase().trim();
            if (filter.isEmpty()) {
                filteredItems.setPredicate(null);
            } else {
                filteredItems.setPredicate(item -> item.toString().toLowerCase().contains(filter));
            }
            // The label counts the visible items, not the full list.
            updateTotalLabel(totalLabel, filteredItems.size());
        });
        return filteredItems;
    }

    /** Updates the total-count label (JavaFX thread safe). */
    public static void updateTotalLabel(Label totalLabel, int count) {
        // The pattern is looked up on each call, and the count fills its MessageFormat
        // placeholder.
        String pattern = ResourceBundleHolder.tr("Rabbitmq.total");
        // The update is always deferred with runLater, even when the caller is already on the FX
        // thread.
        Platform.runLater(() -> totalLabel.setText(MessageFormat.format(pattern, count)));
    }

    @SuppressWarnings("unchecked")
    public static <T> void setTableItems(FilteredList<T> filteredList, Label totalLabel, List<T> items) {
        // The cast holds for lists made by setupFilteredTable, whose source is an ObservableList
        // of T. setAll replaces every item while the current filter stays applied, so the size
        // reported afterwards is the visible count.
        ObservableList<T> source = (ObservableList<T>) filteredList.getSource();
        source.setAll(items);
        updateTotalLabel(totalLabel, filteredList.size());
    }
}
