/*
 * Static helpers for the JavaFX screens of the Kafka plugin: a shared Kafka client, grouped
 * integer formatting, string table and tree-table columns built from a row-to-text mapper, a
 * background runner that hands results back to the FX thread, and FXML loading into an existing
 * node.
 */
package com.evdero.plugin.kafka.utils;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableColumn;

public final class KafkaUIUtil {

    /**
     * One client is created when the class loads and is shared by every caller of this field.
     */
    public static final KafkaClient KAFKA_CLIENT = new KafkaClient();
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(Locale.US);

    private KafkaUIUtil() {
    }

    /**
     * US grouping puts commas every three digits, so 1234567 becomes "1,234,567".
     */
    public static String formatNumber(long value) {
        return NUMBER_FORMAT.format(value);
    }

    public static <T> TableColumn<T, String> textColumn(String title, Function<T, String> mapper) {
        TableColumn<T, String> column = new TableColumn<>(title);
        // The mapper runs each time the table asks for a cell value, and its text is wrapped in a
        // fresh property.
        column.setCellValueFactory(data -> new SimpleStringProperty(mapper.apply(data.getValue())));
        return column;
    }

    public static <T> TreeTableColumn<T, String> treeTextColumn(String title, Function<T, String> mapper) {
        TreeTableColumn<T, String> column = new TreeTableColumn<>(title);
        // The factory receives a TreeItem, so the second getValue unwraps the row object before
        // mapping.
        column.setCellValueFactory(data -> new SimpleStringProperty(mapper.apply(data.getValue().getValue())));
        return column;
    }

    // Runs the supplier off the FX thread; errors and non-200 results are reported as MessageEvents on the source node.
    public static <T> void runAsync(Node source, Supplier<Result<T>> supplier, Consumer<T> consumer) {
        CompletableFuture.supplyAsync(supplier, ThreadPoolUtil.EXECUTOR).whenComplete((result, throwable) ->
                Platform.runLater(() -> {
                    if (throwable != null) {
                        source.fireEvent(new MessageEvent(MessageEvent.ERROR, throwable.getMessage()));
                        return;
                    }
                    // A null result is dropped without any message, and the consumer is not
                    // called.
                    if (result == null) {
                        return;
                    }
                    // Only code 200 counts as success; any other code shows the result's message.
                    if (result.getCode() != 200) {
                        source.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                        return;
                    }
                    consumer.accept(result.getData());
                })
        );
    }

    public static void loadFXML(Object controller, Node root, String fxmlName) {
        // The name resolves relative to the root node's class, and the shared bundle fills
        // resource keys.
        FXMLLoader loader = new FXMLLoader(root.getClass().getResource(fxmlName), ResourceBundleHolder.bundle);
        // Root and controller must be set before load, since the FXML builds into them.
        loader.setRoot(root);
        loader.setController(controller);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
