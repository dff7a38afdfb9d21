/*
 * A JavaFX panel that lists a RabbitMQ broker's virtual hosts, with message counts, tracing flag
 * and description, through the management HTTP client tied to one session. It also lets the user
 * filter, create and delete vhosts. Loading the FXML triggers initialize, which builds the columns
 * and the filtered list. setSessionId followed by refresh fills the table. Add and delete go
 * through a dialog or confirmation alert and then a background task in RabbitmqUIUtil.runAsync. On
 * success, that task reloads this table and runs the onVhostChanged callback, so the owner can
 * react to the set of vhosts changing.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.VhostInfo;

import java.util.List;

import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class VirtualHosts extends VBox implements RabbitmqSection {

    /**
     * Supplied by the owner and run after each create or delete callback, after refresh has been
     * started. It may be null, which is checked before each call.
     */
    private final Runnable onVhostChanged;
    /**
     * Looked up in RABBITMQ_HTTP_CLIENT by each task when it runs. refresh skips loading while it
     * is null or blank.
     */
    private String sessionId;

    /**
     * Created in initialize by setupFilteredTable, linking table, filter field and total label.
     * refresh's callback puts each fetched vhost list into it.
     */
    private FilteredList<VhostInfo> filteredItems;

    @FXML
    private TableView<VhostInfo> vhostsTable;
    @FXML
    private Label totalLabel;
    @FXML
    private CustomTextField filterField;
    @FXML
    private Button btnAddVhost;
    @FXML
    private Button btnDeleteVhost;

    public VirtualHosts(Runnable onVhostChanged) {
        this.onVhostChanged = onVhostChanged;
        // The callback is stored before the FXML load, and initialize needs the injected @FXML
        // fields that this load provides.
        RabbitmqUIUtil.loadFXML(this, this, "virtualhosts.fxml");
    }

    @FXML
    private void initialize() {
        vhostsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The three message counts go through RabbitmqUIUtil.formatNumber, and tracing shows as
        // "true" or "false".
        vhostsTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.name"), VhostInfo::getName),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.messages"), v -> RabbitmqUIUtil.formatNumber(v.getMessages())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.messagesReady"), v -> RabbitmqUIUtil.formatNumber(v.getMessagesReady())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.messagesUnacked"), v -> RabbitmqUIUtil.formatNumber(v.getMessagesUnacknowledged())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.tracing"), v -> String.valueOf(v.isTracing())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.vhost.description"), VhostInfo::getDescription)
        );
        // This must be assigned before any refresh result comes back, since that callback writes
        // into it.
        filteredItems = RabbitmqUIUtil.setupFilteredTable(vhostsTable, filterField, totalLabel);
        UIUtil.setupClearButtonField(filterField);
        btnAddVhost.setGraphic(new FontIcon(MaterialDesignP.PLUS));
        btnDeleteVhost.setGraphic(new FontIcon(MaterialDesignD.DELETE));
    }

    @FXML
    private void onBtnAddVhostClick() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Rabbitmq.createVhost.title"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        // The owner is set only when this panel is already in a scene, and only before the dialog
        // is shown.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ButtonType createButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        TextField tfName = new TextField();
        tfName.setPromptText("my-vhost");
        TextField tfDescription = new TextField();

        grid.addRow(0, new Label(ResourceBundleHolder.tr("Rabbitmq.vhost.name") + ":"), tfName);
        grid.addRow(1, new Label(ResourceBundleHolder.tr("Rabbitmq.vhost.description") + ":"), tfDescription);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        // The lookup works only after the button types have been added. The binding disables
        // Create while the raw name text is empty.
        Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        createButton.disableProperty().bind(tfName.textProperty().isEmpty());

        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == createButtonType) {
                String name = tfName.getText().trim();
                // Both values are trimmed only here. A blank description is sent as an empty
                // string.
                String description = tfDescription.getText().trim();
                createVhost(name, description);
            }
        });
    }

    @FXML
    private void onBtnDeleteVhostClick() {
        // Without a selected row the click is ignored.
        VhostInfo selected = vhostsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            showConfirmDelete(selected);
        }
    }

    /**
     * The first lambda returns a 500 Result with "Not connected" when the session has no client,
     * otherwise it calls createVhost and returns 200. The second lambda shows a tip, reloads the
     * table, then notifies the owner.
     */
    private void createVhost(String name, String description) {
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<Void>(500).msg("Not connected").build();
                    client.createVhost(name, description);
                    return new Result.Builder<Void>(200).build();
                },
                ignored -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.createVhost.success")));
                    refresh();
                    if (onVhostChanged != null) onVhostChanged.run();
                });
    }

    private void showConfirmDelete(VhostInfo vhost) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Rabbitmq.deleteVhost.confirmTitle"));
        alert.setHeaderText(null);
        // The translated message is a format string that takes the vhost name.
        alert.setContentText(ResourceBundleHolder.tr("Rabbitmq.deleteVhost.confirm").formatted(vhost.getName()));
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.showAndWait().ifPresent(buttonType -> {
            // Only OK confirms. Any other result, including closing the alert, leaves the vhost
            // alone.
            if (buttonType == ButtonType.OK) {
                deleteVhost(vhost);
            }
        });
    }

    private void deleteVhost(VhostInfo vhost) {
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<Void>(500).msg("Not connected").build();
                    // Only the vhost name from the selected row is passed to the delete call.
                    client.deleteVhost(vhost.getName());
                    return new Result.Builder<Void>(200).build();
                },
                ignored -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.deleteVhost.success")));
                    refresh();
                    // The owner is notified after the reload request, the same way as after a
                    // create.
                    if (onVhostChanged != null) onVhostChanged.run();
                });
    }

    @Override
    public void setSessionId(String sessionId) {
        // This only stores the id. Call refresh afterwards to load data.
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) return;
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<List<VhostInfo>>(500).msg("Not connected").build();
                    // The fetched list travels as the Result's data and is handed to setTableItems
                    // together with the total label.
                    List<VhostInfo> vhosts = client.getVhosts();
                    return new Result.Builder<List<VhostInfo>>(200).data(vhosts).build();
                },
                data -> RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, data));
    }
}
