/*
 * Lists the cluster's brokers in a three-column table of ID, host:port and rack. The constructor
 * loads the FXML, which injects brokersTable and runs initialize to add the columns. The owning
 * view then sets a session id and calls refresh, which fetches the broker list from the shared
 * client through runAsync and replaces the table rows with the result.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.plugin.kafka.dto.KafkaSection;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;

import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

public class Broker extends VBox implements KafkaSection {

    private String sessionId;

    @FXML
    private TableView<KafkaClient.BrokerInfo> brokersTable;

    public Broker() {
        KafkaUIUtil.loadFXML(this, this, "broker.fxml");
    }

    @FXML
    private void initialize() {
        brokersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        brokersTable.getColumns().addAll(
                KafkaUIUtil.textColumn("ID", broker -> String.valueOf(broker.id())),
                KafkaUIUtil.textColumn("Broker", broker -> broker.host() + ":" + broker.port()),
                KafkaUIUtil.textColumn("Rack", KafkaClient.BrokerInfo::rack)
        );
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        // Until a non-blank session id is set, refresh does nothing and the table keeps whatever
        // rows it already has.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        KafkaUIUtil.runAsync(this, () -> KafkaUIUtil.KAFKA_CLIENT.loadBrokerList(sessionId), brokersTable.getItems()::setAll);
    }

}
