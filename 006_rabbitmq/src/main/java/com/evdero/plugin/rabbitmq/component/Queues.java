/*
 * Provides a JavaFX panel for one RabbitMQ session that lists the queues of the session's vhost,
 * shows a selected queue's details, bindings and consumers, creates and deletes queues, adds and
 * removes bindings, and fetches messages. The layout comes from queue.fxml, and initialize builds
 * the table columns and filtered lists that later calls fill. refresh loads the queue list through
 * the session's management HTTP client. Selecting a row calls showQueueDetail, which loads that
 * queue's bindings and consumers and also picks the queue in the get-messages combo. Most server
 * calls go through RabbitmqUIUtil.runAsync as a pair of lambdas: one returns a Result, with code
 * 500 and a message when the session has no client, and the other updates the view. setSessionId
 * must be called before refresh loads anything, because refresh returns early on a null or blank
 * id.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.rabbitmq.http.client.GetAckMode;
import com.rabbitmq.http.client.GetEncoding;
import com.rabbitmq.http.client.domain.BindingInfo;
import com.rabbitmq.http.client.domain.ChannelDetails;
import com.rabbitmq.http.client.domain.ConsumerDetails;
import com.rabbitmq.http.client.domain.ExchangeInfo;
import com.rabbitmq.http.client.domain.InboundMessage;
import com.rabbitmq.http.client.domain.QueueInfo;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

/**
 * RabbitMQ Queues management panel.
 */
public class Queues extends VBox implements RabbitmqSection {

    /**
     * Session key used to look up the HTTP client and vhost in
     * RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT. While it is null or blank, refresh and loadExchanges
     * return without contacting the server.
     */
    private String sessionId;
    private Consumer<String> onNavigate;
    /**
     * Filtered views created by setupFilteredTable in initialize. Every later update of the three
     * tables goes through setTableItems on these lists together with their count labels, so they
     * cannot be used before initialize has run.
     */
    private FilteredList<QueueInfo> filteredQueues;
    private FilteredList<BindingInfo> filteredBindings;
    private FilteredList<ConsumerDetails> filteredConsumers;

    // Top section - Queue list
    @FXML private SplitPane topSection;
    @FXML private TableView<QueueInfo> queuesTable;
    @FXML private Label totalLabel;
    @FXML private CustomTextField filterField;
    @FXML private Button btnAddQueue;
    @FXML private Button btnDeleteQueue;

    // Get messages section
    @FXML private SearchableComboBox<String> getQueueCombo;
    @FXML private TextField getCountField;
    @FXML private Button getMessagesButton;
    @FXML private TextArea getMessagesArea;

    // Bottom section - Queue detail
    @FXML private Label queueTitleLabel;
    @FXML private TextArea queueDetailsArea;

    @FXML private TableView<BindingInfo> queueBindingsTable;
    @FXML private Label bindingTotalLabel;
    @FXML private CustomTextField bindingFilterField;
    @FXML private Button btnAddBinding;

    @FXML private TableView<ConsumerDetails> queueConsumersTable;
    @FXML private Label consumerTotalLabel;
    @FXML private CustomTextField consumerFilterField;

    /**
     * Queue shown in the detail pane, or null when nothing is shown. showQueueDetail sets it and
     * clearQueueDetail resets it. refresh compares it by name to drop a queue that has disappeared
     * from the server.
     */
    private QueueInfo currentQueue;

    public Queues(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate;
        RabbitmqUIUtil.loadFXML(this, this, "queue.fxml");
    }

    /**
     * Runs once the FXML controls exist. It builds the columns of the three tables and wraps each
     * table in a filtered list tied to its filter field and total label. It also wires the queue
     * selection and the get-messages button, and sets the button icons.
     */
    @FXML
    private void initialize() {
        // ── Queue list table ──
        queuesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Numeric values go through formatNumber and booleans through String.valueOf, so
        // textColumn renders every column as text.
        queuesTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.name"), QueueInfo::getName),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.vhost"), QueueInfo::getVhost),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.durable"), q -> String.valueOf(q.isDurable())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.state"), QueueInfo::getState),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.messages"), q -> RabbitmqUIUtil.formatNumber(q.getTotalMessages())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.messagesReady"), q -> RabbitmqUIUtil.formatNumber(q.getMessagesReady())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.messagesUnacked"), q -> RabbitmqUIUtil.formatNumber(q.getMessagesUnacknowledged())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.consumers"), q -> String.valueOf(q.getConsumerCount())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.queue.node"), QueueInfo::getNode)
        );

        filteredQueues = RabbitmqUIUtil.setupFilteredTable(queuesTable, filterField, totalLabel);
        // Only a non-null selection updates the detail pane and the get-messages combo. A
        // selection that becomes null leaves the previous details on screen until refresh or
        // clearQueueDetail replaces them.
        queuesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val != null) {
                showQueueDetail(val);
                getQueueCombo.setValue(val.getName());
            }
        });

        UIUtil.setupClearButtonField(consumerFilterField);

        // ── Bindings table (queue detail) ──
        queueBindingsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Action column that holds only a delete button. Min, pref and max width are all 48, so
        // the constrained resize policy never stretches or squeezes it.
        TableColumn<BindingInfo, Void> deleteCol = new TableColumn<>();
        deleteCol.setPrefWidth(48);
        deleteCol.setMaxWidth(48);
        deleteCol.setMinWidth(48);
        deleteCol.setCellFactory(col -> new TableCell<>() {
            // Each cell instance owns one button. Cells are reused across rows, so the handler
            // looks up the row's binding by the cell's current index at click time instead of
            // capturing a binding.
            private final Button btn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
            {
                btn.setOnAction(e -> {
                    BindingInfo binding = getTableView().getItems().get(getIndex());
                    removeBinding(binding);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    return;
                }
                // A null or blank source marks the default-exchange binding that every queue has
                // implicitly. RabbitMQ does not allow deleting that binding, so such rows get no
                // button. For example, a queue "orders" always lists a binding with an empty
                // source and the routing key "orders".
                BindingInfo binding = getTableView().getItems().get(getIndex());
                boolean isDefaultExchange = binding.getSource() == null || binding.getSource().isBlank();
                setGraphic(isDefaultExchange ? null : btn);
            }
        });
        queueBindingsTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.exchange.name"), BindingInfo::getSource),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.exchange.routingKey"), BindingInfo::getRoutingKey),
                deleteCol
        );
        filteredBindings = RabbitmqUIUtil.setupFilteredTable(queueBindingsTable, bindingFilterField, bindingTotalLabel);

        // ── Consumers table ──
        queueConsumersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The channel-derived columns show an empty string when a consumer has no channel details,
        // instead of dereferencing null.
        queueConsumersTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.tag"), ConsumerDetails::getConsumerTag),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.channel"),
                        cd -> { ChannelDetails ch = cd.getChannelDetails(); return ch != null ? ch.getName() : ""; }),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.user"),
                        cd -> { ChannelDetails ch = cd.getChannelDetails(); return ch != null ? ch.getUser() : ""; }),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.connection"),
                        cd -> { ChannelDetails ch = cd.getChannelDetails(); return ch != null ? ch.getConnectionName() : ""; }),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.prefetchCount"),
                        cd -> String.valueOf(cd.getPrefetchCount())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.exclusive"), cd -> String.valueOf(cd.isExclusive())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.consumer.active"), cd -> String.valueOf(cd.isActive()))
        );
        filteredConsumers = RabbitmqUIUtil.setupFilteredTable(queueConsumersTable, consumerFilterField, consumerTotalLabel);

        // Set icon graphics
        btnAddQueue.setGraphic(new FontIcon(MaterialDesignP.PLUS));
        btnDeleteQueue.setGraphic(new FontIcon(MaterialDesignD.DELETE));
        btnAddBinding.setGraphic(new FontIcon(MaterialDesignP.PLUS));

        getMessagesButton.setOnAction(e -> getMessagesFromQueue());
    }

    @FXML
    private void onBtnDeleteQueueClick() {
        // Does nothing when no row is selected. Otherwise the queue is deleted only after the
        // confirmation dialog.
        QueueInfo selected = queuesTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            showConfirmDelete(selected);
        }
    }

    @FXML
    private void onBtnAddQueueClick() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Rabbitmq.createQueue.title"));
        dialog.setHeaderText(null);
        // The owner is set only when the panel is already in a scene. WINDOW_MODAL then blocks
        // input to that owner window while the dialog is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ButtonType createButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        TextField tfName = new TextField();
        tfName.setPromptText("my.queue");
        ComboBox<String> cbDurable = new ComboBox<>();
        cbDurable.getItems().setAll("true", "false");
        cbDurable.setValue("true");
        ComboBox<String> cbAutoDelete = new ComboBox<>();
        cbAutoDelete.getItems().setAll("false", "true");
        cbAutoDelete.setValue("false");

        SearchableComboBox<String> cbExchange = new SearchableComboBox<>();
        cbExchange.setPromptText(ResourceBundleHolder.tr("Rabbitmq.createQueue.exchange"));
        // Offers the exchanges of the current vhost. If there is no session or client, or the
        // lookup fails, the list stays empty and the queue can still be created without a binding.
        loadExchanges(cbExchange);

        TextField tfRoutingKey = new TextField();
        tfRoutingKey.setPromptText(ResourceBundleHolder.tr("Rabbitmq.createQueue.routingKey"));

        grid.addRow(0, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.createQueue.name") + ":"), tfName);
        grid.addRow(1, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.createQueue.durable") + ":"), cbDurable);
        grid.addRow(2, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.createQueue.autoDelete") + ":"), cbAutoDelete);
        grid.addRow(3, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.createQueue.exchange") + ":"), cbExchange);
        grid.addRow(4, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.createQueue.routingKey") + ":"), tfRoutingKey);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        javafx.scene.Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        // Create stays disabled while the name field is empty. A name of only spaces still enables
        // it, and the name is trimmed before use.
        createButton.disableProperty().bind(tfName.textProperty().isEmpty());

        // Focus on first field
        javafx.application.Platform.runLater(tfName::requestFocus);

        // showAndWait blocks until the dialog closes, which is why the focus request above is
        // queued with runLater: it runs once the dialog is on screen. Cancel or closing the window
        // skips creation.
        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == createButtonType) {
                String name = tfName.getText().trim();
                // Durable and auto-delete are chosen as strings. Comparing with "true".equals
                // turns an unset combo into false instead of failing.
                boolean durable = "true".equals(cbDurable.getValue());
                boolean autoDelete = "true".equals(cbAutoDelete.getValue());
                // Null when no exchange was chosen; createQueue then skips the binding step.
                String exchange = cbExchange.getValue();
                String routingKey = tfRoutingKey.getText().trim();
                createQueue(name, durable, autoDelete, exchange, routingKey);
            }
        });
    }

    private void loadExchanges(SearchableComboBox<String> cbExchange) {
        // Returns early when there is no session or no client, and leaves the combo's items
        // untouched.
        if (sessionId == null || sessionId.isBlank()) return;
        var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
        if (client == null) return;
        try {
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // Offers only exchanges in the session's vhost, which is the vhost that createQueue
            // and addBinding use. The items are set through Platform.runLater so the update runs
            // on the JavaFX application thread. Any exception in the lookup is swallowed and the
            // list stays empty.
            List<String> names = client.getExchanges().stream()
                    .filter(e -> vhost.equals(e.getVhost()))
                    .map(ExchangeInfo::getName).toList();
            javafx.application.Platform.runLater(() -> cbExchange.getItems().setAll(names));
        } catch (Exception ignored) {}
    }

    private void createQueue(String name, boolean durable, boolean autoDelete, String exchange, String routingKey) {
        // Declares the queue and then binds it, but only when an exchange name is given; a null
        // routing key becomes the empty string. On success the panel shows a tip, clears the
        // detail pane and reloads the list so the new queue appears.
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // The middle constructor flag is exclusive, so queues created here are never
            // exclusive. The name is set on the info object and is also passed to declareQueue.
            QueueInfo info = new QueueInfo(durable, false, autoDelete);
            info.setName(name);
            // Declares the queue in the session's vhost, not in the vhost of the selected queue.
            client.declareQueue(vhost, name, info);
            if (exchange != null && !exchange.isBlank()) {
                client.bindQueue(vhost, name, exchange, routingKey != null ? routingKey : "");
            }
            return new Result.Builder(200).data(name).build();
        }, ignored -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.createQueue.success")));
            clearQueueDetail();
            refresh();
        });
    }

    /**
     * Records the queue, writes a plain-text summary from the QueueInfo values, then reloads the
     * queue's bindings and consumers. The summary shows the snapshot from the last refresh, not
     * live counts.
     */
    private void showQueueDetail(QueueInfo queue) {
        this.currentQueue = queue;
        queueTitleLabel.setText(queue.getName());

        // Details text
        StringBuilder sb = new StringBuilder();
        sb.append("Name: ").append(queue.getName()).append("\n");
        sb.append("Vhost: ").append(queue.getVhost()).append("\n");
        sb.append("Durable: ").append(queue.isDurable()).append("\n");
        sb.append("Auto Delete: ").append(queue.isAutoDelete()).append("\n");
        sb.append("Exclusive: ").append(queue.isExclusive()).append("\n");
        sb.append("State: ").append(queue.getState()).append("\n");
        sb.append("Messages: ").append(RabbitmqUIUtil.formatNumber(queue.getTotalMessages())).append("\n");
        sb.append("Ready: ").append(RabbitmqUIUtil.formatNumber(queue.getMessagesReady())).append("\n");
        sb.append("Unacked: ").append(RabbitmqUIUtil.formatNumber(queue.getMessagesUnacknowledged())).append("\n");
        sb.append("Consumers: ").append(queue.getConsumerCount()).append("\n");
        sb.append("Node: ").append(queue.getNode()).append("\n");
        // The Type line appears only when the server reported a type.
        if (queue.getType() != null) sb.append("Type: ").append(queue.getType()).append("\n");
        queueDetailsArea.setText(sb.toString());

        // Load bindings & consumers
        refreshBindings(queue);
        refreshConsumers(queue);
    }

    /**
     * Like loadExchanges, this calls the client directly instead of through runAsync. Any
     * exception is swallowed, so the bindings shown before stay in place. It uses the queue's own
     * vhost, not the session's.
     */
    private void refreshBindings(QueueInfo queue) {
        var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
        if (client == null) return;
        try {
            List<BindingInfo> bindings = client.getQueueBindings(queue.getVhost(), queue.getName());
            RabbitmqUIUtil.setTableItems(filteredBindings, bindingTotalLabel, bindings);
        } catch (Exception ignored) {}
    }

    private void refreshConsumers(QueueInfo queue) {
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            // The client returns consumers of every queue, so the list is narrowed to those whose
            // queue details match both vhost and name. Consumers without queue details are
            // dropped. Matching on name alone would also pick up consumers of a queue with the
            // same name in another vhost.
            List<ConsumerDetails> allConsumers = client.getConsumers();
            List<ConsumerDetails> consumers = allConsumers.stream()
                    .filter(c -> c.getQueueDetails() != null
                            && queue.getVhost().equals(c.getQueueDetails().getVhost()))
                    .filter(c -> queue.getName().equals(c.getQueueDetails().getName()))
                    .toList();
            return new Result.Builder(200).data(consumers).build();
        }, consumers -> RabbitmqUIUtil.setTableItems(filteredConsumers, consumerTotalLabel, consumers));
    }

    /**
     * Resets the pane to the no-selection state. It runs after a queue is created or deleted, and
     * when refresh no longer finds the queue being shown.
     */
    private void clearQueueDetail() {
        this.currentQueue = null;
        queueTitleLabel.setText(ResourceBundleHolder.tr("Rabbitmq.noSelection"));
        queueDetailsArea.clear();
        // The tables show read-only filtered lists, so their sources are emptied.
        RabbitmqUIUtil.setTableItems(filteredBindings, bindingTotalLabel, List.of());
        RabbitmqUIUtil.setTableItems(filteredConsumers, consumerTotalLabel, List.of());
    }

    @FXML
    private void onBtnAddBindingClick() {
        // A binding needs a target queue, so without a selected queue an error message is fired
        // and no dialog opens.
        if (currentQueue == null) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    ResourceBundleHolder.tr("Rabbitmq.error.queueRequired")));
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Rabbitmq.bind.add"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ButtonType bindButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(bindButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        SearchableComboBox<String> cbExchange = new SearchableComboBox<>();
        cbExchange.setPromptText(ResourceBundleHolder.tr("Rabbitmq.bind.selectExchange"));
        loadExchanges(cbExchange);

        TextField tfRoutingKey = new TextField();
        tfRoutingKey.setPromptText(ResourceBundleHolder.tr("Rabbitmq.bind.routingKey"));

        grid.addRow(0, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.bind.selectExchange") + ":"), cbExchange);
        grid.addRow(1, new javafx.scene.control.Label(ResourceBundleHolder.tr("Rabbitmq.bind.routingKey") + ":"), tfRoutingKey);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        // Queued so that it runs after showAndWait has put the dialog on screen.
        Platform.runLater(cbExchange::requestFocus);

        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == bindButtonType) {
                String exchange = cbExchange.getValue();
                String routingKey = tfRoutingKey.getText().trim();
                // No button binding blocks an empty choice here, unlike queue creation, so the
                // exchange is checked after the dialog closes. The routing key may be empty.
                if (exchange == null || exchange.isBlank()) {
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            ResourceBundleHolder.tr("Rabbitmq.error.exchangeRequired")));
                    return;
                }
                addBinding(exchange, routingKey);
            }
        });
    }

    private void addBinding(String exchange, String routingKey) {
        // Reads currentQueue now, so a selection change or clear during the async call does not
        // change which queue is bound or refreshed.
        QueueInfo queue = currentQueue;
        if (queue == null) return;
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // Binds in the session's vhost; a null routing key becomes the empty string. On
            // success a tip is fired and the captured queue's bindings are reloaded.
            client.bindQueue(vhost, queue.getName(), exchange, routingKey != null ? routingKey : "");
            return new Result.Builder(200).build();
        }, data -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.bind.success")));
            refreshBindings(queue);
        });
    }

    private void removeBinding(BindingInfo binding) {
        // Same snapshot of currentQueue as in addBinding; the binding itself comes from the
        // clicked row.
        QueueInfo queue = currentQueue;
        if (queue == null) return;
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // The management HTTP API addresses a binding by its properties key, which also
            // covers the binding's arguments ("~" for an empty routing key without arguments).
            client.unbindQueue(vhost, queue.getName(), binding.getSource(), binding.getPropertiesKey());
            return new Result.Builder(200).build();
        }, data -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.bind.unbindSuccess")));
            refreshBindings(queue);
        });
    }

    private void showConfirmPurge(QueueInfo queue) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Rabbitmq.queue.purgeConfirmTitle"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("Rabbitmq.queue.purgeConfirm").formatted(queue.getName()));
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            purgeQueue(queue);
        }
    }

    private void purgeQueue(QueueInfo queue) {
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            client.purgeQueue(queue.getVhost(), queue.getName());
            return new Result.Builder(200).build();
        }, data -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.queue.purgeSuccess")));
            refresh();
        });
    }

    /**
     * Deletion happens only when the dialog closes with OK. The message is a translated format
     * string, and formatted inserts the queue name into it.
     */
    private void showConfirmDelete(QueueInfo queue) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Rabbitmq.queue.deleteConfirmTitle"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("Rabbitmq.queue.deleteConfirm").formatted(queue.getName()));
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            deleteQueue(queue);
        }
    }

    private void deleteQueue(QueueInfo queue) {
        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            // Uses the queue's own vhost. Afterwards the detail pane is cleared before the reload,
            // since the deleted queue may be the one shown there.
            client.deleteQueue(queue.getVhost(), queue.getName());
            return new Result.Builder(200).build();
        }, data -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.queue.deleteSuccess")));
            clearQueueDetail();
            refresh();
        });
    }

    private void getMessagesFromQueue() {
        // Takes the combo value, which follows the table selection but can also be picked
        // directly, so it need not match currentQueue.
        String queueName = getQueueCombo.getValue();
        if (queueName == null || queueName.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    ResourceBundleHolder.tr("Rabbitmq.error.queueRequired")));
            return;
        }

        int count;
        // The count falls back to 1 whenever the text is not a positive integer. "5" gives 5, "0"
        // or "-3" give 1, and "abc" or an empty field throws NumberFormatException and also gives
        // 1. The copy in finalCount exists because the lambda below can capture only effectively
        // final locals.
        try {
            count = Integer.parseInt(getCountField.getText());
            if (count <= 0) count = 1;
        } catch (NumberFormatException e) {
            count = 1;
        }
        int finalCount = count;

        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // ACK_REQUEUE_FALSE acknowledges the fetched messages without requeuing them, so
            // fetching removes them from the queue. GetEncoding.AUTO has the server return UTF-8
            // payloads as text and other payloads as base64.
            List<InboundMessage> messages = client.get(vhost, queueName, finalCount,
                    GetAckMode.ACK_REQUEUE_FALSE, GetEncoding.AUTO);
            return new Result.Builder(200).data(messages).build();
        }, messages -> {
            // Messages are numbered from 1 in the output, and properties are printed only when
            // present. A null or empty result shows the translated empty text instead.
            if (messages != null && !messages.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < messages.size(); i++) {
                    InboundMessage msg = messages.get(i);
                    sb.append("--- Message ").append(i + 1).append(" ---\n");
                    sb.append("Routing Key: ").append(msg.getRoutingKey()).append("\n");
                    sb.append("Redelivered: ").append(msg.isRedelivered()).append("\n");
                    sb.append("Payload: ").append(msg.getPayload()).append("\n");
                    if (msg.getProperties() != null) {
                        sb.append("Properties: ").append(msg.getProperties()).append("\n");
                    }
                    sb.append("\n");
                }
                getMessagesArea.setText(sb.toString());
            } else {
                getMessagesArea.setText(ResourceBundleHolder.tr("Rabbitmq.messages.empty"));
            }
        });
    }

    /**
     * Only stores the id; nothing is reloaded until refresh is called.
     */
    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // With no session there is nothing to query, so the table keeps its current content.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }

        RabbitmqUIUtil.runAsync(this, () -> {
            var client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // The client returns the queues of all vhosts; only those in the session's vhost are
            // kept.
            List<QueueInfo> allQueues = client.getQueues();
            List<QueueInfo> queues = allQueues.stream()
                    .filter(q -> vhost.equals(q.getVhost()))
                    .toList();
            return new Result.Builder(200).data(queues).build();
        }, queues -> {
            RabbitmqUIUtil.setTableItems(filteredQueues, totalLabel, queues);

            // Update Get Messages queue combo
            List<String> names = queues.stream().map(QueueInfo::getName).toList();
            // A new list, not setAll: the searchable combo's inner list would be read while stale
            // and its pick moved to another queue.
            getQueueCombo.setItems(FXCollections.observableArrayList(names));
            // An existing combo choice is kept, and the first queue name becomes the default only
            // when nothing is chosen. With no queues, the combo keeps whatever value it had.
            if (!names.isEmpty() && getQueueCombo.getValue() == null) {
                getQueueCombo.setValue(names.getFirst());
            }

            // Clear detail if current queue no longer exists
            if (currentQueue != null) {
                // Presence is checked by name only, among queues of the session's vhost. A shown
                // queue that was removed on the server clears the pane on the next refresh. A
                // queue that still exists keeps its old summary, which is not reloaded here.
                boolean stillExists = queues.stream().anyMatch(q -> q.getName().equals(currentQueue.getName()));
                if (!stillExists) {
                    clearQueueDetail();
                }
            }
        });
    }
}
