/*
 * Shows the exchanges of one RabbitMQ virtual host in a filterable table, and lets the user
 * declare new exchanges and publish text messages through the management HTTP client. A session id
 * must be set before refresh does anything. Each server call looks up the client and vhost from
 * that id inside the first lambda passed to RabbitmqUIUtil.runAsync, and the second lambda updates
 * the UI with the returned data. Refresh fills both the table and the publish combo. Selecting a
 * row copies its publish name into the combo, and creating an exchange ends with a refresh so the
 * new exchange shows up.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.ExchangeInfo;
import com.rabbitmq.http.client.domain.OutboundMessage;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class Exchanges extends VBox implements RabbitmqSection {

    /**
     * Set through setSessionId. While it is null or blank, refresh returns at once, and every
     * other server call uses it to look up its client.
     */
    private String sessionId;
    @SuppressWarnings("unused")
    private Consumer<String> onNavigate;
    /**
     * Backs the table. It is created in initialize by setupFilteredTable and filled by refresh, so
     * refresh relies on initialize having run first.
     */
    private FilteredList<ExchangeInfo> filteredItems;

    @FXML
    private SplitPane topSection;
    @FXML
    private TableView<ExchangeInfo> exchangesTable;
    @FXML
    private Label totalLabel;
    @FXML
    private CustomTextField filterField;

    // Publish section
    @FXML
    private SearchableComboBox<String> publishExchangeCombo;
    @FXML
    private TextField publishRoutingKeyField;
    @FXML
    private TextArea publishPayloadArea;
    @FXML
    private Button publishSendButton;
    @FXML
    private Button btnAddExchange;

    public Exchanges(Consumer<String> onNavigate) {
        this.onNavigate = onNavigate;
        RabbitmqUIUtil.loadFXML(this, this, "exchange.fxml");
    }

    @FXML
    private void initialize() {
        exchangesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        exchangesTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn("Name", ExchangeInfo::getName),
                RabbitmqUIUtil.textColumn("Type", ExchangeInfo::getType),
                RabbitmqUIUtil.textColumn("Virtual Host", ExchangeInfo::getVhost),
                RabbitmqUIUtil.textColumn("Durable", ex -> String.valueOf(ex.isDurable())),
                RabbitmqUIUtil.textColumn("Auto Delete", ex -> String.valueOf(ex.isAutoDelete())),
                RabbitmqUIUtil.textColumn("Internal", ex -> String.valueOf(ex.isInternal()))
        );

        filteredItems = RabbitmqUIUtil.setupFilteredTable(exchangesTable, filterField, totalLabel);
        // Picking a row pre-fills the publish target. publishName turns the default exchange,
        // whose name is empty, into amq.default. Clearing the selection leaves the combo as it is.
        exchangesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val != null) {
                publishExchangeCombo.setValue(publishName(val));
            }
        });
        UIUtil.setupClearButtonField(filterField);
        btnAddExchange.setGraphic(new FontIcon(MaterialDesignP.PLUS));

        publishSendButton.setOnAction(e -> sendMessage());
    }

    @FXML
    private void onBtnAddExchangeClick() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Rabbitmq.createExchange.title"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        // The dialog is window-modal to the window holding this view. When the view is not yet in
        // a scene, the dialog gets no owner.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ButtonType createButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        TextField tfName = new TextField();
        tfName.setPromptText("my.exchange");
        ComboBox<String> cbType = new ComboBox<>();
        // These are the four standard exchange types, and direct is preselected so the combo
        // always has a value.
        cbType.getItems().setAll("direct", "fanout", "topic", "headers");
        cbType.setValue("direct");

        grid.addRow(0, new Label(ResourceBundleHolder.tr("Rabbitmq.createExchange.name") + ":"), tfName);
        grid.addRow(1, new Label(ResourceBundleHolder.tr("Rabbitmq.createExchange.type") + ":"), cbType);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        // Create stays disabled while the name field is empty, so the dialog cannot be confirmed
        // without some text.
        createButton.disableProperty().bind(tfName.textProperty().isEmpty());

        // The focus request is deferred so it runs once the dialog is showing. showAndWait blocks
        // this call but keeps processing queued FX events.
        Platform.runLater(tfName::requestFocus);

        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == createButtonType) {
                // Surrounding whitespace is trimmed before the name goes to the server. Cancel, or
                // closing the dialog, skips creation.
                String name = tfName.getText().trim();
                String type = cbType.getValue();
                createExchange(name, type);
            }
        });
    }

    private void createExchange(String name, String type) {
        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            ExchangeInfo info = new ExchangeInfo();
            info.setName(name);
            info.setType(type);
            // Durability and auto-delete are fixed here, not chosen in the dialog. The exchange
            // survives a broker restart and is not removed when its bindings go.
            info.setDurable(true);
            info.setAutoDelete(false);

            // The exchange is declared in the session's vhost. The Result carries the name, but
            // the success handler ignores it.
            client.declareExchange(vhost, name, info);
            return new Result.Builder(200).data(name).build();
        }, ignored -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.createExchange.success")));
            refresh();
        });
    }

    private void sendMessage() {
        String exchange = publishExchangeCombo.getValue();
        String routingKey = publishRoutingKeyField.getText();
        String payload = publishPayloadArea.getText();

        // Validation runs before any server work. A missing exchange or a blank payload fires an
        // error event and nothing is sent, while an empty routing key is allowed.
        if (exchange == null || exchange.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.exchangeRequired")));
            return;
        }
        if (payload == null || payload.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.payloadRequired")));
            return;
        }

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            OutboundMessage msg = new OutboundMessage().payload(payload).utf8Encoded();
            // A null routing key is sent as the empty string, and the payload goes as UTF-8 text.
            client.publish(vhost, exchange, routingKey != null ? routingKey : "", msg);
            return new Result.Builder(200).build();
        }, ignored -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.exchange.publishSuccess")));
            // Only the payload is cleared on success, so exchange and routing key stay ready for
            // the next send.
            publishPayloadArea.clear();
        });
    }

    /** The default exchange, named "", is published to under its address amq.default. */
    static String publishName(ExchangeInfo exchange) {
        return exchange.getName().isEmpty() ? "amq.default" : exchange.getName();
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) return;

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            List<ExchangeInfo> allExchanges = client.getExchanges();
            // getExchanges returns exchanges from every vhost, and only those whose vhost equals
            // the session's are kept. For example, with session vhost / an exchange in vhost test
            // is dropped.
            List<ExchangeInfo> exchanges = allExchanges.stream()
                    .filter(e -> vhost.equals(e.getVhost()))
                    .toList();
            return new Result.Builder(200).data(exchanges).build();
        }, exchanges -> {
            RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, exchanges);

            // Update publish exchange combo
            List<String> names = exchanges.stream().map(Exchanges::publishName).toList();
            publishExchangeCombo.getItems().setAll(names);
            // Items are replaced on every refresh, but the value defaults to the first name only
            // when nothing is chosen yet. That way a user's pick survives a refresh.
            if (!names.isEmpty() && publishExchangeCombo.getValue() == null) {
                publishExchangeCombo.setValue(names.getFirst());
            }
        });
    }
}
