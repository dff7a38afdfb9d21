/*
 * Shows the channels of the session's virtual host in a table that has a text filter and a total
 * count. initialize() adds the columns and gets a FilteredList from
 * RabbitmqUIUtil.setupFilteredTable, which links the table, the filter field and the label.
 * refresh() passes a task to RabbitmqUIUtil.runAsync; the task lists every channel through the
 * session's HTTP client, keeps those whose vhost equals the session's, and wraps them in a Result
 * with code 200. It returns code 500 with "Not connected" when there is no client. The success
 * callback puts the list into the filtered items through setTableItems.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.ChannelInfo;

import java.util.List;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

public class Channels extends VBox implements RabbitmqSection {

    private String sessionId;
    /**
     * Set once in initialize(); refresh() results are always written here and never straight to
     * the table.
     */
    private FilteredList<ChannelInfo> filteredItems;

    @FXML
    private TableView<ChannelInfo> channelsTable;

    @FXML
    private Label totalLabel;

    @FXML
    private CustomTextField filterField;

    public Channels() {
        RabbitmqUIUtil.loadFXML(this, this, "channel.fxml");
    }

    @FXML
    private void initialize() {
        // Constrained resizing makes the columns share the table width, with no horizontal scroll.
        channelsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Each column shows a string derived from a ChannelInfo. A channel with no connection
        // details shows an empty Connection cell.
        channelsTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn("Name", ChannelInfo::getName),
                RabbitmqUIUtil.textColumn("Number", ch -> String.valueOf(ch.getNumber())),
                RabbitmqUIUtil.textColumn("User", ChannelInfo::getUser),
                RabbitmqUIUtil.textColumn("State", ChannelInfo::getState),
                RabbitmqUIUtil.textColumn("Connection", ch ->
                        ch.getConnectionDetails() != null ? ch.getConnectionDetails().getName() : ""),
                RabbitmqUIUtil.textColumn("Virtual Host", ChannelInfo::getVhost),
                RabbitmqUIUtil.textColumn("Consumers", ch -> String.valueOf(ch.getConsumerCount())),
                RabbitmqUIUtil.textColumn("Unacked", ch -> String.valueOf(ch.getMessagesUnacknowledged()))
        );
        filteredItems = RabbitmqUIUtil.setupFilteredTable(channelsTable, filterField, totalLabel);
    }

    @Override
    public void setSessionId(String sessionId) {
        // Only stores the id; the table changes when refresh() is called.
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // With no usable session id, nothing is fetched and the table keeps its rows.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) {
                return new Result.Builder(500).msg("Not connected").build();
            }
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // The server returns channels for all virtual hosts, so they are filtered on the
            // client side.
            List<ChannelInfo> allChannels = client.getChannels();
            // Exact, case-sensitive match on the vhost name; channels of other vhosts are left
            // out.
            List<ChannelInfo> channels = allChannels.stream()
                    .filter(c -> vhost.equals(c.getVhost()))
                    .toList();
            return new Result.Builder(200).data(channels).build();
        }, data -> RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, data));
    }
}
