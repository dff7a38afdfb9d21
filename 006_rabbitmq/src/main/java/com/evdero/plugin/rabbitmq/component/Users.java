/*
 * A JavaFX panel that lists the users of a RabbitMQ broker through the management HTTP client tied
 * to one session, and lets the user filter the list, create users and delete them. The constructor
 * loads the FXML, and initialize then builds the columns and the filtered list. The owner calls
 * setSessionId and then refresh to fill the table. Creating runs add dialog → createUser, and
 * deleting runs confirm alert → deleteUser. Each action hands a background call to
 * RabbitmqUIUtil.runAsync, then posts a tip event and calls refresh again. The sessionId field is
 * read inside every task when it runs, and filteredItems is where each fetched list ends up.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.UserInfo;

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
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class Users extends VBox implements RabbitmqSection {

    /**
     * Key into RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT. refresh returns early while it is null or
     * blank, so setSessionId must come before refresh for any rows to appear.
     */
    private String sessionId;

    /**
     * Set in initialize by setupFilteredTable, which ties the table, filter field and total label
     * together. The refresh callback writes each fetched user list into it.
     */
    private FilteredList<UserInfo> filteredItems;

    @FXML
    private TableView<UserInfo> usersTable;
    @FXML
    private Label totalLabel;
    @FXML
    private CustomTextField filterField;
    @FXML
    private Button btnAddUser;
    @FXML
    private Button btnDeleteUser;

    public Users() {
        // initialize depends on the @FXML fields, which exist only after this load.
        RabbitmqUIUtil.loadFXML(this, this, "users.fxml");
    }

    @FXML
    private void initialize() {
        // Tags are joined with ", ", so tags [administrator, monitoring] show as "administrator,
        // monitoring". The three flags show as "true" or "false".
        usersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        usersTable.getColumns().addAll(
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.user.name"), UserInfo::getName),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.user.tags"), u -> String.join(", ", u.getTags())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.user.admin"), u -> String.valueOf(u.isAdministrator())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.user.httpApi"), u -> String.valueOf(u.canAccessHttpApi())),
                RabbitmqUIUtil.textColumn(ResourceBundleHolder.tr("Rabbitmq.user.monitoring"), u -> String.valueOf(u.canAccessMonitoringEndpoints()))
        );
        // This must be assigned before any refresh result arrives, because the refresh callback
        // passes it to setTableItems.
        filteredItems = RabbitmqUIUtil.setupFilteredTable(usersTable, filterField, totalLabel);
        UIUtil.setupClearButtonField(filterField);
        btnAddUser.setGraphic(new FontIcon(MaterialDesignP.PLUS));
        btnDeleteUser.setGraphic(new FontIcon(MaterialDesignD.DELETE));
    }

    @FXML
    private void onBtnAddUserClick() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Rabbitmq.createUser.title"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.WINDOW_MODAL);
        // The owner is set only when this panel is attached to a scene. initOwner has to be called
        // before the dialog is shown.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ButtonType createButtonType = new ButtonType(ResourceBundleHolder.tr("BtnCreate"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        TextField tfName = new TextField();
        tfName.setPromptText("username");
        PasswordField pfPassword = new PasswordField();
        pfPassword.setPromptText("password");
        TextField tfTags = new TextField();
        tfTags.setPromptText("administrator, monitoring");

        grid.addRow(0, new Label(ResourceBundleHolder.tr("Rabbitmq.user.name") + ":"), tfName);
        grid.addRow(1, new Label(ResourceBundleHolder.tr("Rabbitmq.user.password") + ":"), pfPassword);
        grid.addRow(2, new Label(ResourceBundleHolder.tr("Rabbitmq.user.tags") + ":"), tfTags);

        dialog.getDialogPane().setContent(grid);
        dialog.setResizable(true);

        // lookupButton finds only button types already in the pane, so this must come after the
        // addAll above. The binding keeps Create disabled while the name field is empty.
        Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        createButton.disableProperty().bind(tfName.textProperty().isEmpty());

        dialog.showAndWait().ifPresent(buttonType -> {
            if (buttonType == createButtonType) {
                // Trimming happens only here. The disable binding above sees the untrimmed text.
                String name = tfName.getText().trim();
                String password = pfPassword.getText();
                // Tags are entered comma-separated; whitespace around commas is dropped
                List<String> tags = tfTags.getText() == null || tfTags.getText().isBlank()
                        ? List.of()
                        : List.of(tfTags.getText().trim().split("\\s*,\\s*"));
                // Worked example: " administrator , monitoring" is trimmed to "administrator ,
                // monitoring" and split into [administrator, monitoring]. A null or blank field
                // gives an empty list.
                createUser(name, password, tags);
            }
        });
    }

    @FXML
    private void onBtnDeleteUserClick() {
        // Nothing happens when no row is selected.
        UserInfo selected = usersTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            showConfirmDelete(selected);
        }
    }

    /**
     * The first lambda makes the HTTP call and returns a Result: 500 with "Not connected" when no
     * client exists for sessionId, otherwise 200 with no data. The second lambda posts a success
     * tip and reloads the table, and its argument is unused.
     */
    private void createUser(String name, String password, List<String> tags) {
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<Void>(500).msg("Not connected").build();
                    client.createUser(name, password.toCharArray(), tags);
                    return new Result.Builder<Void>(200).build();
                },
                ignored -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.createUser.success")));
                    refresh();
                });
    }

    private void showConfirmDelete(UserInfo user) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Rabbitmq.deleteUser.confirmTitle"));
        alert.setHeaderText(null);
        // The translated message is used as a format string, with the user name as its argument.
        alert.setContentText(ResourceBundleHolder.tr("Rabbitmq.deleteUser.confirm").formatted(user.getName()));
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.showAndWait().ifPresent(buttonType -> {
            // Only OK leads to deletion. Cancel or closing the alert does nothing.
            if (buttonType == ButtonType.OK) {
                deleteUser(user);
            }
        });
    }

    private void deleteUser(UserInfo user) {
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<Void>(500).msg("Not connected").build();
                    // Only the user name from the selected row is sent with the delete call.
                    client.deleteUser(user.getName());
                    return new Result.Builder<Void>(200).build();
                },
                ignored -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.deleteUser.success")));
                    refresh();
                });
    }

    @Override
    public void setSessionId(String sessionId) {
        // This only stores the id. Nothing loads until refresh is called.
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) return;
        RabbitmqUIUtil.runAsync(this,
                () -> {
                    Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                    if (client == null) return new Result.Builder<List<UserInfo>>(500).msg("Not connected").build();
                    // The fetched list travels as the Result's data to the callback, which puts it
                    // into filteredItems and updates totalLabel.
                    List<UserInfo> users = client.getUsers();
                    return new Result.Builder<List<UserInfo>>(200).data(users).build();
                },
                data -> RabbitmqUIUtil.setTableItems(filteredItems, totalLabel, data));
    }
}
