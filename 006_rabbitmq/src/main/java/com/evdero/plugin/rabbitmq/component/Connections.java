/*
 * Shows the connections whose virtual host matches the session's in a filterable table with a
 * total label. initialize() adds seven text columns and gets the FilteredList that
 * setupFilteredTable links to the filter field and the count label. refresh() passes a task to
 * RabbitmqUIUtil.runAsync; the task returns a Result with code 500 and "Not connected" when the
 * session has no client. Otherwise it lists all connections, keeps those whose vhost matches
 * exactly, and returns them with code 200. The success callback writes them into the filtered
 * list.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.ConnectionInfo;

import java.util.List;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

public class Connections extends VBox implements RabbitmqSection {

    private String sessionId;
    /**
     * Built by setupFilteredTable in initialize(), and the only place refresh() writes rows.
     */
    private FilteredList<ConnectionInfo> filteredItems;

    @FXML
    private TableView<ConnectionInfo> connectionsTable;

    @FXML
    private Label totalLabel;

    @FXML
    private CustomTextField filterField;

    public Connections() {
        RabbitmqUIUtil.loadFXML(this, this, "connection.fxml");
    }

    @FXML
    private void initialize() {
        // Columns share the table width instead of scrolling sideways.
        connectionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        connectionsTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn("Name", ConnectionInfo::getName),
                RabbitmqUIUtil.textColumn("User", ConnectionInfo::getUser),
                RabbitmqUIUtil.textColumn("State", ConnectionInfo::getState),
                RabbitmqUIUtil.textColumn("Protocol", ConnectionInfo::getProtocol),
                RabbitmqUIUtil.textColumn("Channels", ci -> String.valueOf(ci.getChannels())),
                RabbitmqUIUtil.textColumn("Virtual Host", ConnectionInfo::getVhost),
                RabbitmqUIUtil.textColumn("Node", ConnectionInfo::getNode)
        );
        filteredItems = RabbitmqUIUtil.setupFilteredTable(connectionsTable, filterField, totalLabel);
    }

    @Override
    public void setSessionId(String sessionId) {
        // Stores the id only; call refresh() to load data for it.
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // With no usable session id, the table keeps whatever it showed before.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) {
                return new Result.Builder(500).msg("Not connected").build();
            }
            // Fetches connections for every virtual host; the stream below narrows them to the
            // session's vhost.
            List<ConnectionInfo> all = client.getConnections();
            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // Exact string match on the vhost name, so connections on other vhosts never reach the
            // table.
            List<ConnectionInfo> filtered = all.stream()
                    .filter(ci -> vhost.equals(ci.getVhost()))
                    .toList();
            return new Result.Builder(200).data(filtered).build();
        }, data -> RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, data));
    }
}
