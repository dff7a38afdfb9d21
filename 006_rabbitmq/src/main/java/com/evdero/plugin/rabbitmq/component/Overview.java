/*
 * Dashboard section showing object and message totals from the overview response, a bandwidth
 * chart and the ten fullest queues of the session's vhost. refresh fetches the overview and the
 * queue list together in the background, wraps them in OverviewData and hands them to
 * updateOverview, then starts and refreshes the bandwidth chart. Clicks on the stat cards and
 * double-clicks on queue rows go to the onNavigate callback as section names, and the cluster name
 * and version are reported through onClusterInfo.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.OverviewResponse;
import com.rabbitmq.http.client.domain.QueueInfo;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

public class Overview extends VBox implements RabbitmqSection {
    private String sessionId;
    /**
     * Receives a section name such as "queues"; may be null, in which case navigation clicks do
     * nothing.
     */
    private Consumer<String> onNavigate;
    /**
     * Called with cluster name and RabbitMQ version after each successful refresh; null turns it
     * off.
     */
    private BiConsumer<String, String> onClusterInfo;
    private BandwidthChart bandwidthChart;
    private FilteredList<QueueInfo> filteredTopQueues;

    @FXML private HBox statCards;
    @FXML private VBox chartContainer;
    @FXML private TableView<QueueInfo> topQueuesTable;
    @FXML private Label topQueuesTotalLabel;
    @FXML private CustomTextField topQueuesFilterField;

    @FXML private Label connectionsValueLabel;
    @FXML private Label channelsValueLabel;
    @FXML private Label exchangesValueLabel;
    @FXML private Label queuesValueLabel;
    @FXML private Label readyValueLabel;
    @FXML private Label unackedValueLabel;

    public Overview(Consumer<String> onNavigate, BiConsumer<String, String> onClusterInfo) {
        this.onNavigate = onNavigate;
        this.onClusterInfo = onClusterInfo;
        RabbitmqUIUtil.loadFXML(this, this, "overview.fxml");
    }

    @FXML
    private void initialize() {
        // The chart is created here, so setSessionId relies on the FXML load in the constructor
        // having already run initialize.
        bandwidthChart = new BandwidthChart();
        chartContainer.getChildren().setAll(bandwidthChart);

        UIUtil.setupClearButtonField(topQueuesFilterField);

        topQueuesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        topQueuesTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn("#", q -> String.valueOf(topQueuesTable.getItems().indexOf(q) + 1)),
                RabbitmqUIUtil.textColumn("Queue", QueueInfo::getName),
                RabbitmqUIUtil.textColumn("Messages", q -> RabbitmqUIUtil.formatNumber(q.getTotalMessages())),
                RabbitmqUIUtil.textColumn("Ready", q -> RabbitmqUIUtil.formatNumber(q.getMessagesReady())),
                RabbitmqUIUtil.textColumn("Unacked", q -> RabbitmqUIUtil.formatNumber(q.getMessagesUnacknowledged()))
        );

        filteredTopQueues = RabbitmqUIUtil.setupFilteredTable(topQueuesTable, topQueuesFilterField, topQueuesTotalLabel);

        // A double-click on a filled row jumps to the queues section; which queue was clicked is
        // not passed on.
        topQueuesTable.setRowFactory(table -> {
            TableRow<QueueInfo> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty() && onNavigate != null) {
                    onNavigate.accept("queues");
                }
            });

            return row;
        });
    }

    @FXML
    private void onConnectionsClick() {
        navigateWithSection("connections");
    }

    @FXML
    private void onChannelsClick() {
        navigateWithSection("channels");
    }

    @FXML
    private void onExchangesClick() {
        navigateWithSection("exchanges");
    }

    @FXML
    private void onQueuesClick() {
        navigateWithSection("queues");
    }

    private void navigateWithSection(String section) {
        if (onNavigate != null) {
            onNavigate.accept(section);
        }
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        // Forward the id so the chart works against the same session.
        bandwidthChart.setSessionId(sessionId);
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) {
                return new Result.Builder(500).msg("Not connected").build();
            }

            OverviewResponse overview = client.getOverview();
            // Queues are narrowed to the session's vhost, while the totals in the overview
            // response are shown unfiltered.
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            List<QueueInfo> allQueues = client.getQueues();

            List<QueueInfo> queues = allQueues.stream()
                    .filter(q -> vhost.equals(q.getVhost())).toList();

            return new Result.Builder(200).data(new OverviewData(overview, queues)).build();
        }, this::updateOverview);

        // Chart start and refresh run right after the fetch is scheduled, without waiting for its
        // result.
        bandwidthChart.start();
        bandwidthChart.refresh();
    }

    private void updateOverview(OverviewData data) {
        OverviewResponse overview = data.overview;
        List<QueueInfo> queues = data.queues;

        connectionsValueLabel.setText(String.valueOf(overview.getObjectTotals().getConnections()));
        channelsValueLabel.setText(String.valueOf(overview.getObjectTotals().getChannels()));
        exchangesValueLabel.setText(String.valueOf(overview.getObjectTotals().getExchanges()));
        queuesValueLabel.setText(String.valueOf(overview.getObjectTotals().getQueues()));
        readyValueLabel.setText(RabbitmqUIUtil.formatNumber(overview.getQueueTotals().getMessagesReady()));
        unackedValueLabel.setText(RabbitmqUIUtil.formatNumber(overview.getQueueTotals().getMessagesUnacknowledged()));

        if (onClusterInfo != null) {
            onClusterInfo.accept(overview.getClusterName(), overview.getRabbitMQVersion());
        }

        // Descending by total messages, cut to ten. Example: totals 5, 50, 12 give rows 50, 12, 5;
        // ties keep the fetched order because stream sorting is stable on ordered lists.
        List<QueueInfo> sorted = queues.stream()
                .sorted(Comparator.comparingLong(QueueInfo::getTotalMessages).reversed())
                .limit(10).collect(Collectors.toList());

        RabbitmqUIUtil.setTableItems(filteredTopQueues, topQueuesTotalLabel, sorted);
    }

    /**
     * Carries both fetched results from the background task to updateOverview as one value.
     */
    private record OverviewData(OverviewResponse overview, List<QueueInfo> queues) {}
}
