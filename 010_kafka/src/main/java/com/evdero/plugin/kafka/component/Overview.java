/*
 * Shows cluster summary figures and a table of top topics for one session. Clicks become
 * navigation requests by passing a section name ("brokers", "topics" or "groups") to the callback
 * given at construction. refresh fetches the overview through the client, and updateOverview fills
 * every label and the table from the result. updateBrokers touches only the broker count.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.plugin.kafka.bg.KafkaClient.BrokerInfo;
import com.evdero.plugin.kafka.bg.KafkaClient.TopicInfo;
import com.evdero.plugin.kafka.dto.KafkaSection;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;

import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import static com.evdero.plugin.kafka.utils.KafkaUIUtil.KAFKA_CLIENT;
import static com.evdero.plugin.kafka.utils.KafkaUIUtil.runAsync;

public class Overview extends VBox implements KafkaSection {
    private String sessionId;
    /**
     * May be null; each navigation checks for it and otherwise does nothing.
     */
    private Consumer<String> onNavigate;

    @FXML private HBox statCards;
    @FXML private TableView<TopicInfo> topTopicsTable;
    @FXML private Label brokersValueLabel;
    @FXML private Label topicsValueLabel;
    @FXML private Label groupsValueLabel;
    @FXML private Label totalMessagesValueLabel;
    @FXML private Label consumedMessagesValueLabel;

    public Overview(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate;
        KafkaUIUtil.loadFXML(this, this, "overview.fxml");
    }

    @FXML
    private void initialize() {
        topTopicsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The "#" column is computed from the row item's position in the table's current items, so
        // it shows the 1-based rank in the list as given rather than a stored value.
        topTopicsTable.getColumns().addAll(
                KafkaUIUtil.textColumn("#", topic -> String.valueOf(topTopicsTable.getItems().indexOf(topic) + 1)),
                KafkaUIUtil.textColumn("Topic", TopicInfo::name),
                KafkaUIUtil.textColumn("Messages", topic -> KafkaUIUtil.formatNumber(topic.messageCount()))
        );
        // Double-clicking any non-empty row opens the topics section, whichever topic was clicked.
        // Single clicks and clicks on empty filler rows are ignored.
        topTopicsTable.setRowFactory(table -> {
            TableRow<TopicInfo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty() && onNavigate != null) {
                    onNavigate.accept("topics");
                }
            });
            return row;
        });
    }

    @FXML
    private void onBrokersClick() {
        navigateWithSection("brokers");
    }

    @FXML
    private void onTopicsClick() {
        navigateWithSection("topics");
    }

    @FXML
    private void onGroupsClick() {
        navigateWithSection("groups");
    }

    private void navigateWithSection(String section) {
        if (onNavigate != null) {
            onNavigate.accept(section);
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // Skips when there is no session id or it is blank.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        runAsync(this,
                () -> KAFKA_CLIENT.fetchOverview(sessionId),
                this::updateOverview);
    }

    /**
     * The broker count is the size of the brokers list, while the topic and group counts come
     * straight from fields of the overview. The table items are replaced as a whole.
     */
    private void updateOverview(KafkaClient.Overview overview) {
        brokersValueLabel.setText(String.valueOf(overview.brokers().size()));
        topicsValueLabel.setText(String.valueOf(overview.topicCount()));
        groupsValueLabel.setText(String.valueOf(overview.groupCount()));
        totalMessagesValueLabel.setText(KafkaUIUtil.formatNumber(overview.totalMessages()));
        consumedMessagesValueLabel.setText(KafkaUIUtil.formatNumber(overview.consumedMessages()));
        topTopicsTable.getItems().setAll(overview.topTopics());
    }

    /**
     * Changes only the broker count label, leaving the table and the other figures as they are.
     */
    public void updateBrokers(List<BrokerInfo> brokers) {
        brokersValueLabel.setText(String.valueOf(brokers.size()));
    }
}
