/*
 * Shows a table of RabbitMQ nodes fetched through the management HTTP client for the current
 * session, with a filter box and a detail pane for the selected node. refresh loads the node list
 * in the background and passes it into the filtered table. Selecting a row fills the detail
 * labels, redraws the memory chart from that node's memory samples and starts a second node fetch
 * to list every cluster member. The detail pane is hidden and taken out of layout while nothing is
 * selected. setSessionId must supply a non-blank id before refresh or the cluster list does
 * anything.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.NodeInfo;
import com.rabbitmq.http.client.domain.Sample;

import java.util.List;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

public class Nodes extends VBox implements RabbitmqSection {
    /**
     * Chart window length: 24 h in milliseconds, 86,400,000; samples older than this are left off
     * the memory chart.
     */
    private static final long MAX_CHART_AGE_MS = 24L * 60 * 60 * 1000;

    private String sessionId;
    /**
     * Backing list returned by setupFilteredTable; refresh passes new data into it rather than
     * setting the table's items directly.
     */
    private FilteredList<NodeInfo> filteredItems;

    @FXML private TableView<NodeInfo> nodesTable;
    @FXML private Label totalLabel;
    @FXML private CustomTextField filterField;

    @FXML private Label detailNodeName;
    @FXML private Label detailNodeStatus;
    @FXML private Label detailNodeType;

    @FXML private Label procErlangProcesses;
    @FXML private Label procErlangRunQueue;
    @FXML private Label procProcessors;
    @FXML private Label procOsPid;

    @FXML private Label persistMnesiaDiskTx;
    @FXML private Label persistMnesiaRamTx;
    @FXML private Label persistDiskFree;
    @FXML private Label persistDiskFreeLimit;
    @FXML private Label persistDbDir;

    @FXML private Label ioReadAvg;
    @FXML private Label ioWriteAvg;
    @FXML private Label ioSyncAvg;

    @FXML private Label churnFdUsed;
    @FXML private Label churnFdTotal;
    @FXML private Label churnMemUsed;
    @FXML private Label churnMemLimit;

    @FXML private Label clusterNodes;
    @FXML private Label clusterEnabledPlugins;
    @FXML private Label clusterConfigFiles;
    @FXML private Label clusterLogFile;

    @FXML private LineChart<Number, Number> memoryChart;
    @FXML private VBox detailPane;

    public Nodes() {
        RabbitmqUIUtil.loadFXML(this, this, "nodes.fxml");
    }

    @FXML
    private void initialize() {
        nodesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Each column derives its text from the row: used/total pairs print as "used / total",
        // sizes go through formatBytes and uptime through formatUptime.
        nodesTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn("Name", NodeInfo::getName),
                RabbitmqUIUtil.textColumn("Type", NodeInfo::getType),
                RabbitmqUIUtil.textColumn("File descriptors", n -> n.getFileDescriptorsUsed() + " / " + n.getFileDescriptorsTotal()),
                RabbitmqUIUtil.textColumn("Erlang processes", n -> n.getErlangProcessesUsed() + " / " + n.getErlangProcessesTotal()),
                RabbitmqUIUtil.textColumn("Memory", n -> formatBytes(n.getMemoryUsed())),
                RabbitmqUIUtil.textColumn("Disk space", n -> formatBytes(n.getDiskFree())),
                RabbitmqUIUtil.textColumn("Uptime", n -> formatUptime(n.getUptime())),
                RabbitmqUIUtil.textColumn("Cores", n -> String.valueOf(n.getNumberOfProcessors())),
                RabbitmqUIUtil.textColumn("Running", n -> n.isRunning() ? "Yes" : "No")
        );

        filteredItems = RabbitmqUIUtil.setupFilteredTable(nodesTable, filterField, totalLabel);

        // Selection drives the detail pane; setManaged(false) alongside setVisible(false) also
        // frees the pane's space in the VBox layout.
        nodesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            if (sel != null) {
                updateDetailView(sel);
                detailPane.setVisible(true);
                detailPane.setManaged(true);
            } else {
                detailPane.setVisible(false);
                detailPane.setManaged(false);
            }
        });

        // Start hidden, since no row is selected yet.
        detailPane.setVisible(false);
        detailPane.setManaged(false);

        // Memory is shown as a single bare series with no markers, legend, grid or animation; the
        // series is rebuilt whole on each update.
        memoryChart.setCreateSymbols(false);
        memoryChart.setAnimated(false);
        memoryChart.setHorizontalGridLinesVisible(false);
        memoryChart.setVerticalGridLinesVisible(false);
        memoryChart.setLegendVisible(false);

        UIUtil.setupClearButtonField(filterField);
    }

    /**
     * Nullable text fields fall back to "-", numeric fields print as they are. Ends by redrawing
     * the chart and refetching the member list, so every selection change, and every refresh while
     * a row is selected, issues one more getNodes request.
     */
    private void updateDetailView(NodeInfo node) {
        detailNodeName.setText(node.getName());
        detailNodeStatus.setText(node.isRunning() ? "Running" : "Stopped");
        detailNodeType.setText(node.getType());

        procErlangProcesses.setText(node.getErlangProcessesUsed() + " / " + node.getErlangProcessesTotal());
        procErlangRunQueue.setText(String.valueOf(node.getErlangRunQueueLength()));
        procProcessors.setText(String.valueOf(node.getNumberOfProcessors()));
        procOsPid.setText(node.getOsPid() != null ? node.getOsPid() : "-");

        persistMnesiaDiskTx.setText(String.valueOf(node.getMnesiaDiskTransactionsCount()));
        persistMnesiaRamTx.setText(String.valueOf(node.getMnesiaRamTransactionsCount()));
        persistDiskFree.setText(formatBytes(node.getDiskFree()));
        persistDiskFreeLimit.setText(formatBytes(node.getDiskFreeLimit()));
        persistDbDir.setText(node.getDbDirectoryPath() != null ? node.getDbDirectoryPath() : "-");

        ioReadAvg.setText(node.getIoReadAvgTime() + " ms");
        ioWriteAvg.setText(node.getIoWriteAvgTime() + " ms");
        ioSyncAvg.setText(node.getIoSyncAvgTime() + " ms");

        churnFdUsed.setText(String.valueOf(node.getFileDescriptorsUsed()));
        churnFdTotal.setText(String.valueOf(node.getFileDescriptorsTotal()));
        churnMemUsed.setText(formatBytes(node.getMemoryUsed()));
        churnMemLimit.setText(formatBytes(node.getMemoryLimit()));

        if (node.getEnabledPlugins() != null) {
            clusterEnabledPlugins.setText(String.join(", ", node.getEnabledPlugins()));
        } else {
            clusterEnabledPlugins.setText("-");
        }

        if (node.getConfigFilePaths() != null) {
            clusterConfigFiles.setText(String.join("\n", node.getConfigFilePaths()));
        } else {
            clusterConfigFiles.setText("-");
        }

        clusterLogFile.setText(node.getLogFilePath() != null ? node.getLogFilePath() : "-");

        updateMemoryChart(node);
        loadClusterNodes();
    }

    private void updateMemoryChart(NodeInfo node) {
        // A fresh series replaces the old one instead of appending, so points from a previously
        // selected node never linger.
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        series.setName("Memory Used");

        // No memory details or no samples yields an empty series, which still clears the previous
        // chart.
        List<Sample> samples = node.getMemoryUsedDetails() != null
                ? node.getMemoryUsedDetails().getSamples() : null;
        if (samples != null) {
            long now = System.currentTimeMillis();
            for (Sample s : samples) {
                // Sample timestamps are in milliseconds and are compared directly with the
                // clock.
                long ts = s.getTimestamp();
                // Strict comparison: a sample exactly 24 h old is dropped. Example: a sample 1 h
                // old gives x = (−3,600,000 + 86,400,000) / 1000 = 82,800, so the newest points
                // sit near 86,400.
                if (ts > now - MAX_CHART_AGE_MS) {
                    // x value: seconds since the start of the chart window
                    series.getData().add(new XYChart.Data<>((ts - now + MAX_CHART_AGE_MS) / 1000.0, s.getSample()));
                }
            }
        }

        memoryChart.getData().clear();
        memoryChart.getData().add(series);
    }

    private void loadClusterNodes() {
        // Without a session the cluster label keeps whatever text it had.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }

        // The fetch runs in the background; a missing client yields a 500 result with "Not
        // connected" instead of throwing, and the second lambda receives the node list.
        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) {
                return new Result.Builder(500).msg("Not connected").build();
            }

            return new Result.Builder(200).data(client.getNodes()).build();
        }, nodes -> {
            StringBuilder sb = new StringBuilder();
            // One line per node, for example "rabbit@host (disc) [Running]", each ending in a
            // newline.
            for (NodeInfo n : nodes) {
                sb.append(n.getName()).append(" (").append(n.getType()).append(")")
                        .append(n.isRunning() ? " [Running]" : " [Stopped]").append("\n");
            }
            clusterNodes.setText(sb.toString());
        });
    }

    @Override
    public void setSessionId(String sessionId) {
        // Only stores the id; nothing loads until refresh is called.
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // Same blank-session guard as loadClusterNodes; the table keeps its previous rows.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) {
                return new Result.Builder(500).msg("Not connected").build();
            }

            return new Result.Builder(200).data(client.getNodes()).build();
        }, data -> {
            RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, data);

            // After the new items are set, the detail of whatever is still selected is redrawn so
            // the pane shows fresh numbers.
            NodeInfo selected = nodesTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                updateDetailView(selected);
            }
        });
    }

    /**
     * Binary units: values under 1024 print as raw bytes, then one decimal for KB and MB and two
     * for GB. Example: 1536 gives "1.5 KB"; 3,221,225,472 gives "3.00 GB". The 1024³ bound still
     * fits in an int.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Truncates to whole minutes. Example: 90,061,000 ms is 90,061 s, which is 1 day with 3,661 s
     * left, giving 1 h and then 61 s for 1 m: "1d 1h 1m".
     */
    private static String formatUptime(long millis) {
        long secs = millis / 1000;
        long days = secs / 86400;
        long hours = (secs % 86400) / 3600;
        long mins = (secs % 3600) / 60;
        return days + "d " + hours + "h " + mins + "m";
    }
}
