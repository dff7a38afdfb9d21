/*
 * Shows consumer groups and, for the selected group, its members and per-partition offsets.
 * refresh loads the group list through the shared client and selects the first row when nothing is
 * selected yet. The selection listener then fetches that group's details, which fill the title
 * label, the members table and a two-level tree of topics and partitions. The session id must be
 * set first, since both requests use it.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.plugin.kafka.dto.KafkaSection;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;

public class ConsumerGroup extends VBox implements KafkaSection {

    private String sessionId;

    @FXML
    private TableView<KafkaClient.GroupInfo> groupsTable;
    @FXML
    private Label groupTitleLabel;
    @FXML
    private TableView<KafkaClient.GroupMemberInfo> groupMembersTable;
    @FXML
    private TreeTableView<OffsetRow> groupOffsetsTree;

    public ConsumerGroup() {
        KafkaUIUtil.loadFXML(this, this, "consumer-group.fxml");
    }

    @FXML
    private void initialize() {
        groupsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        groupsTable.getColumns().addAll(
                KafkaUIUtil.textColumn("Group ID", KafkaClient.GroupInfo::groupId),
                KafkaUIUtil.textColumn("Protocol", KafkaClient.GroupInfo::protocolType),
                KafkaUIUtil.textColumn("Status", KafkaClient.GroupInfo::state)
        );
        // Each new selection triggers a detail load, including the automatic one from refresh.
        // When the selection is cleared (newValue null), the previous details stay on screen.
        groupsTable.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadGroupDetails(newValue.groupId());
                    }
                });

        groupMembersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        groupMembersTable.getColumns().addAll(
                KafkaUIUtil.textColumn("Member ID", KafkaClient.GroupMemberInfo::memberId),
                KafkaUIUtil.textColumn("Client ID", KafkaClient.GroupMemberInfo::clientId),
                KafkaUIUtil.textColumn("Host", KafkaClient.GroupMemberInfo::host),
                KafkaUIUtil.textColumn("Assignments", KafkaClient.GroupMemberInfo::assignment)
        );

        // The root row is a blank placeholder, so hiding it makes topics appear as the top-level
        // rows.
        groupOffsetsTree.setShowRoot(false);
        groupOffsetsTree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        groupOffsetsTree.getColumns().addAll(
                KafkaUIUtil.treeTextColumn("Topic / Partition", OffsetRow::name),
                KafkaUIUtil.treeTextColumn("Current", row -> KafkaUIUtil.formatNumber(row.currentOffset())),
                KafkaUIUtil.treeTextColumn("Latest", row -> KafkaUIUtil.formatNumber(row.latestOffset())),
                KafkaUIUtil.treeTextColumn("Lag", row -> KafkaUIUtil.formatNumber(row.lag()))
        );
    }

    private void loadGroupDetails(String groupId) {
        // The describeGroup call is handed to KafkaUIUtil.runAsync, and its result goes to
        // updateGroupDetails.
        KafkaUIUtil.runAsync(this, () -> KafkaUIUtil.KAFKA_CLIENT.describeGroup(sessionId, groupId), this::updateGroupDetails);
    }

    private void updateGroupDetails(KafkaClient.GroupDetails details) {
        groupTitleLabel.setText(details.groupId() + " (" + details.state() + ")");
        groupMembersTable.getItems().setAll(details.members());
        // A fresh tree is built for each group, and it replaces the previous root as a whole.
        groupOffsetsTree.setRoot(buildOffsetsRoot(details));
    }

    private TreeItem<OffsetRow> buildOffsetsRoot(KafkaClient.GroupDetails details) {
        TreeItem<OffsetRow> root = new TreeItem<>(new OffsetRow("", 0, 0, 0));
        // LinkedHashMap keeps topics in the order they first appear in details.offsets(), so the
        // tree follows the client's ordering instead of sorting topics by name.
        Map<String, List<KafkaClient.GroupOffsetInfo>> grouped = details.offsets().stream()
                .collect(Collectors.groupingBy(KafkaClient.GroupOffsetInfo::topic, LinkedHashMap::new, Collectors.toList()));

        grouped.forEach((topic, offsets) -> {
            // Topic rows sum their partitions. For example, partition 1 (current 5, latest 8, lag
            // 3) and partition 0 (current 10, latest 10, lag 0) give a topic row of 15, 18 and 3.
            long current = offsets.stream().mapToLong(KafkaClient.GroupOffsetInfo::currentOffset).sum();
            long latest = offsets.stream().mapToLong(KafkaClient.GroupOffsetInfo::latestOffset).sum();
            long lag = offsets.stream().mapToLong(KafkaClient.GroupOffsetInfo::lag).sum();
            TreeItem<OffsetRow> topicItem = new TreeItem<>(new OffsetRow(topic, current, latest, lag));
            // Partition children are sorted by number, so the example above lists "Partition 0"
            // before "Partition 1" whatever order the client returned.
            offsets.stream().sorted(Comparator.comparingInt(KafkaClient.GroupOffsetInfo::partition))
                    .forEach(offset -> topicItem.getChildren().add(new TreeItem<>(
                            new OffsetRow("Partition " + offset.partition(), offset.currentOffset(), offset.latestOffset(), offset.lag())
                    )));
            root.getChildren().add(topicItem);
        });

        return root;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        KafkaUIUtil.runAsync(this, () -> KafkaUIUtil.KAFKA_CLIENT.loadGroups(sessionId), groups -> {
            groupsTable.getItems().setAll(groups);
            // selectFirst fires the selection listener, so the first group's details load without
            // a click. An existing selection is left as it is.
            if (!groups.isEmpty() && groupsTable.getSelectionModel().getSelectedItem() == null) {
                groupsTable.getSelectionModel().selectFirst();
            }
        });
    }

    /**
     * One row type serves both tree levels, topic totals and single partitions; only the name
     * tells them apart.
     */
    record OffsetRow(String name, long currentOffset, long latestOffset, long lag) {
    }

}
