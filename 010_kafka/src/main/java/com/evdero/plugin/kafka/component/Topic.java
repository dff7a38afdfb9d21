/*
 * JavaFX panel for one Kafka session. It lists the session's topics, shows partitions,
 * configuration and consumer groups for the selected topic, and lets the user create or delete
 * topics and send a text message. setSessionId must be called before refresh does anything.
 * refresh loads the topics and fills the table and the produce combo, and selecting a row loads
 * that topic into the detail tabs. Every client call goes to KafkaUIUtil.runAsync along with a
 * handler, and only that handler updates controls with the result. Create and delete both end by
 * calling refresh, so the list matches the cluster again.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.plugin.kafka.dto.KafkaSection;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;
import com.evdero.sqlife.event.MessageEvent;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

/**
 * Topic management component with split pane layout.
 * Top: Topic list. Bottom: Topic detail with tabs (Partitions, Configuration, Consumers, Produce).
 */
public class Topic extends VBox implements KafkaSection {

    /**
     * Set only through setSessionId. refresh and refreshTopicNames return early while it is null
     * or blank. The detail, produce, create and delete calls pass it to the client unchecked.
     */
    private String sessionId;
    /**
     * May be null; the double-click handler checks for that before calling it.
     */
    private Consumer<String> onNavigate; // Callback for navigation to consumer groups

    // Top section - Topic list
    @FXML private SplitPane topSection;
    /**
     * Its selection drives both the detail tabs and the topic chosen in the produce combo.
     */
    @FXML private TableView<KafkaClient.TopicInfo> topicsTable;
    @FXML private Pagination pgTopics;

    // Bottom section - Topic detail
    @FXML private Label topicTitleLabel;

    // Partitions tab
    @FXML private TableView<KafkaClient.TopicPartitionInfo> topicPartitionsTable;

    // Configuration tab
    @FXML private TextArea topicConfigArea;

    // Consumers tab
    @FXML private TableView<KafkaClient.GroupInfo> topicGroupsTable;

    // Produce tab
    @FXML private ComboBox<String> produceTopicCombo;
    @FXML private TextArea produceMessageArea;
    @FXML private Button sendButton;

    @FXML private Button btnAddTopic;

    public Topic(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate;
        KafkaUIUtil.loadFXML(this, this, "topic.fxml");
    }

    @FXML
    private void initialize() {
        // Columns for all three tables are built here in code, each cell text coming from a
        // KafkaUIUtil.textColumn extractor.
        topicsTable.setPlaceholder(new Label(ResourceBundleHolder.tr("Kafka.noSelection")));
        topicsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Remove button column
        TableColumn<KafkaClient.TopicInfo, Void> removeCol = new TableColumn<>();
        // Min, max and preferred width are all 48 and resizing is off, so the column stays the
        // width of one icon button.
        removeCol.setPrefWidth(48);
        removeCol.setMaxWidth(48);
        removeCol.setMinWidth(48);
        removeCol.setResizable(false);
        removeCol.setReorderable(false);
        removeCol.setCellFactory(col -> new TableCell<>() {
            // Each cell keeps one button for its whole life, even as the table reuses the cell for
            // other rows. The handler reads the row's item at click time, so it always acts on the
            // topic the row currently shows.
            private final Button btn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
            {
                btn.setOnAction(e -> {
                    KafkaClient.TopicInfo topic = getTableRow().getItem();
                    if (topic != null) deleteTopicWithConfirm(topic.name());
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no button. The null check in the handler above still guards a
                // row whose item is gone.
                setGraphic(empty ? null : btn);
            }
        });

        topicsTable.getColumns().addAll(
                KafkaUIUtil.textColumn("Topic", KafkaClient.TopicInfo::name),
                KafkaUIUtil.textColumn("Partitions", topic -> String.valueOf(topic.partitions())),
                KafkaUIUtil.textColumn("Messages", topic -> KafkaUIUtil.formatNumber(topic.messageCount())),
                removeCol
        );
        // A null new value, as when the selection is cleared, changes nothing, so the detail tabs
        // keep showing the last topic. Otherwise the details load and the produce combo switches
        // to the selected topic.
        topicsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                loadTopicDetails(newVal.name());
                produceTopicCombo.setValue(newVal.name());
            }
        });

        topicPartitionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        topicPartitionsTable.getColumns().addAll(
                KafkaUIUtil.textColumn("Partition", partition -> String.valueOf(partition.partitionId())),
                KafkaUIUtil.textColumn("Leader", partition -> partition.leaderId() == null ? "" : "Broker " + partition.leaderId()),
                KafkaUIUtil.textColumn("Replicas", partition -> partition.replicas().toString()),
                KafkaUIUtil.textColumn("ISR", partition -> partition.inSyncReplicas().toString()),
                KafkaUIUtil.textColumn("Earliest", partition -> KafkaUIUtil.formatNumber(partition.earliestOffset())),
                KafkaUIUtil.textColumn("Latest", partition -> KafkaUIUtil.formatNumber(partition.latestOffset()))
        );

        topicConfigArea.setEditable(false);
        topicConfigArea.setWrapText(false);

        topicGroupsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        topicGroupsTable.getColumns().addAll(
                KafkaUIUtil.textColumn("Group ID", KafkaClient.GroupInfo::groupId),
                KafkaUIUtil.textColumn("Protocol", KafkaClient.GroupInfo::protocolType),
                KafkaUIUtil.textColumn("Status", KafkaClient.GroupInfo::state)
        );
        topicGroupsTable.setRowFactory(tv -> {
            TableRow<KafkaClient.GroupInfo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double click on a row that holds a group navigates. The literal "groups"
                // goes to the callback; the clicked group id is not passed.
                if (event.getClickCount() == 2 && !row.isEmpty() && onNavigate != null) {
                    onNavigate.accept("groups");
                }
            });
            return row;
        });

        btnAddTopic.setGraphic(new FontIcon(MaterialDesignP.PLUS));
        produceTopicCombo.setMaxWidth(Double.MAX_VALUE);
        // The prompt shows a sample JSON body. sendMessage checks only that the text is not blank.
        produceMessageArea.setPromptText("{\n  \"key\": \"value\"\n}");
        sendButton.setOnAction(event -> sendMessage());
    }

    private void loadTopicDetails(String topicName) {
        // Asks the client to describe the named topic in the current session and hands the result
        // to updateTopicDetails.
        KafkaUIUtil.runAsync(this,
                () -> KafkaUIUtil.KAFKA_CLIENT.describeTopic(sessionId, topicName),
                this::updateTopicDetails);
    }

    private void updateTopicDetails(KafkaClient.TopicDetails details) {
        topicTitleLabel.setText(details.name());
        topicPartitionsTable.getItems().setAll(details.partitions());
        // Each configuration entry becomes one key=value line, in the map's iteration order. An
        // empty map leaves the area blank.
        topicConfigArea.setText(details.configuration().entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("\n")));
        topicGroupsTable.getItems().setAll(details.consumerGroups());
    }

    private void sendMessage() {
        String topic = produceTopicCombo.getValue();
        String message = produceMessageArea.getText();
        // Both checks raise an ERROR message event and return before any client call. For example,
        // a text of spaces only counts as blank.
        if (topic == null || topic.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Kafka.error.topicRequired")));
            return;
        }
        if (message == null || message.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Kafka.error.messageRequired")));
            return;
        }

        KafkaUIUtil.runAsync(this,
                () -> KafkaUIUtil.KAFKA_CLIENT.produce(sessionId, topic, message),
                ignored -> {
                    // The text is cleared only when the produce call succeeds, so a failed send
                    // leaves it for another try.
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Kafka.sendMessage") + " OK"));
                    produceMessageArea.clear();
                });

        // Runs right after the call is handed off, without waiting for its result.
        produceMessageArea.requestFocus();
    }

    @FXML
    private void onBtnAddTopicClick() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Kafka.createTopic.title"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        // The window owner is set only when the component is in a scene. Without one the dialog
        // opens without an owner.
        if (getScene() != null) dialog.initOwner(getScene().getWindow());

        ButtonType createButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        TextField tfTopicName = new TextField();
        tfTopicName.setPromptText("my-topic");

        // Partitions range from 1 to 100 and replicas from 1 to 10, both starting at 1. Editable
        // spinners accept typed values.
        Spinner<Integer> spPartitions = new Spinner<>(1, 100, 1);
        spPartitions.setEditable(true);
        Spinner<Integer> spReplicas = new Spinner<>(1, 10, 1);
        spReplicas.setEditable(true);

        grid.addRow(0, new Label(ResourceBundleHolder.tr("Kafka.topicName") + ":"), tfTopicName);
        grid.addRow(1, new Label(ResourceBundleHolder.tr("Kafka.partitions") + ":"), spPartitions);
        grid.addRow(2, new Label(ResourceBundleHolder.tr("Kafka.replicationFactor") + ":"), spReplicas);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        // The binding tests only whether the field is empty. The name is trimmed only after Create
        // is pressed.
        createButton.disableProperty().bind(tfTopicName.textProperty().isEmpty());

        // Deferred with runLater so focus is requested once the dialog is showing, not while it is
        // still being built.
        Platform.runLater(tfTopicName::requestFocus);

        // Cancel or closing the window produces no createTopic call.
        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == createButtonType) {
                String name = tfTopicName.getText().trim();
                int partitions = spPartitions.getValue();
                int replicas = spReplicas.getValue();
                createTopic(name, partitions, replicas);
            }
        });
    }

    private void deleteTopicWithConfirm(String topicName) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Kafka.deleteTopic.title"));
        alert.setHeaderText(null);
        // The localized text is a format pattern, and the topic name fills its placeholder.
        alert.setContentText(ResourceBundleHolder.tr("Kafka.deleteTopic.confirm").formatted(topicName));
        alert.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) alert.initOwner(getScene().getWindow());

        Optional<ButtonType> result = alert.showAndWait();
        // Only the OK button goes on to delete; an empty result or Cancel does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            KafkaUIUtil.runAsync(this,
                    () -> KafkaUIUtil.KAFKA_CLIENT.deleteTopic(sessionId, topicName),
                    ignored -> {
                        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Kafka.deleteTopic.success")));
                        // The detail tabs may still show the deleted topic, so they are reset to
                        // the no-selection state before the list reloads.
                        topicTitleLabel.setText(ResourceBundleHolder.tr("Kafka.noSelection"));
                        topicPartitionsTable.getItems().clear();
                        topicConfigArea.clear();
                        topicGroupsTable.getItems().clear();
                        refresh();
                    });
        }
    }

    private void createTopic(String name, int partitions, int replicas) {
        KafkaUIUtil.runAsync(this,
                () -> KafkaUIUtil.KAFKA_CLIENT.createTopic(sessionId, name, partitions, replicas),
                ignored -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Kafka.createTopic.success")));
                    // Reloads the list so the new topic appears in both the table and the produce
                    // combo.
                    refresh();
                });
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // Without a session nothing is requested and the current table contents stay as they are.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        KafkaUIUtil.runAsync(this,
                () -> KafkaUIUtil.KAFKA_CLIENT.loadTopics(sessionId),
                topics -> {
                    // Replaces the rows and combo items with the freshly loaded list.
                    topicsTable.getItems().setAll(topics);
                    List<String> topicNames = topics.stream().map(KafkaClient.TopicInfo::name).toList();
                    produceTopicCombo.getItems().setAll(topicNames);
                    if (!topicNames.isEmpty()) {
                        // A topic already chosen in the combo is kept even if it is no longer in
                        // the new list. Only a null value falls back to the first name.
                        if (produceTopicCombo.getValue() == null) {
                            produceTopicCombo.setValue(topicNames.getFirst());
                        }
                        // For example, with topics [a, b] and nothing selected, row a is selected.
                        // The selection listener then loads a's details and sets the combo to a.
                        // An empty list selects nothing.
                        if (topicsTable.getSelectionModel().getSelectedItem() == null) {
                            topicsTable.getSelectionModel().selectFirst();
                        }
                    }
                });
    }

    /**
     * Refresh only topic names in the produce topic combo box.
     */
    public void refreshTopicNames() {
        // Uses the same session guard and client call as refresh. It leaves the table, its
        // selection and the detail tabs untouched.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        KafkaUIUtil.runAsync(this,
                () -> KafkaUIUtil.KAFKA_CLIENT.loadTopics(sessionId),
                topics -> {
                    List<String> topicNames = topics.stream().map(KafkaClient.TopicInfo::name).toList();
                    produceTopicCombo.getItems().setAll(topicNames);
                    // As in refresh, the combo's current value is replaced only when it is null
                    // and at least one topic exists.
                    if (!topicNames.isEmpty() && produceTopicCombo.getValue() == null) {
                        produceTopicCombo.setValue(topicNames.getFirst());
                    }
                });
    }
}
