/*
 * Connection-settings form for a Kafka target, loaded from kafka-mode.fxml with itself as both
 * root and controller. It edits a main host and port plus an editable table of extra broker
 * host/port rows. selectDbCfg fills the form from a DbCfg and rebuilds the rows from
 * ext["clusterBrokers"]. After that, every row add, removal or host/port edit rewrites that
 * DbCfg's ext through currentDbCfg, which stays null while rows are rebuilt. isInvalid checks the
 * fields, and fillDbCfg copies them into a DbCfg.
 */
package com.evdero.plugin.kafka.mode;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;

@Slf4j
public class KafkaMode extends AbstractConnectMode implements RemoteMode {


    @FXML
    private CustomTextField tfHost;
    @FXML
    private Spinner<Integer> spinPort;
    @FXML
    private TableView<BrokerRow> tvBrokers;
    @FXML
    private TableColumn<BrokerRow, String> tcBrokerHost;
    @FXML
    private TableColumn<BrokerRow, Integer> tcBrokerPort;
    @FXML
    private Button btnAddBroker;
    @FXML
    private TableColumn<BrokerRow, Void> tcBrokerRemove;


    // ---------------- Cluster Brokers 数据结构 ----------------

    public static class BrokerRow {
        /**
         * These are public observable fields: the cell value factories bind to them, the edit
         * cells write to them, and KafkaMode listens to both.
         */
        public final StringProperty host = new SimpleStringProperty();
        public final IntegerProperty port = new SimpleIntegerProperty();

        public BrokerRow(String host, int port) {
            this.host.set(host);
            this.port.set(port);
        }

        public StringProperty hostProperty() {
            return host;
        }

        public IntegerProperty portProperty() {
            return port;
        }
    }

    /**
     * Backing list of the broker table. Any change to it, or to an added row's host or port,
     * triggers syncBrokersToDbCfg(currentDbCfg).
     */
    private final ObservableList<BrokerRow> brokerRows = FXCollections.observableArrayList();

    // 当前正在显示/编辑的连接配置
    private DbCfg currentDbCfg;

    public KafkaMode() {
        // The bundle resolves %key texts in the FXML. Using this class's loader lets classes named
        // in the FXML resolve from the plugin's own loader.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("kafka-mode.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setClassLoader(getClass().getClassLoader());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // Injects the @FXML fields and then calls initialize(). A failure is only logged, so
            // the object still exists with its controls missing.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        // The main port spinner allows 0–65535 and starts at 9092.
        spinPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, 9092));
        UIUtil.setupClearButtonField(tfHost);
        // ----- 初始化表格 -----
        tcBrokerHost.setCellValueFactory(cell -> cell.getValue().hostProperty());
        // Inside this class the name resolves to the nested private cell class, not the
        // package-level class of the same name.
        tcBrokerHost.setCellFactory(col -> new BrokerRowStringTableCell());
        // asObject() adapts the int property to the column's Integer type.
        tcBrokerPort.setCellValueFactory(cell -> cell.getValue().portProperty().asObject());
        tcBrokerPort.setCellFactory(col -> new BrokerRowIntegerTableCell());
        tvBrokers.setItems(brokerRows);
        tvBrokers.setEditable(true);
        // Each added row also gets listeners on its host and port, so in-place edits resync. After
        // all changes are walked, one sync runs whatever the change kind, which covers removals.
        // The sync rebuilds ext from the whole list, so repeated calls give the same result.
        brokerRows.addListener((ListChangeListener<BrokerRow>) c -> {
            while (c.next()) {
                if (c.wasAdded()){
                    for (BrokerRow row : c.getAddedSubList()) {
                        row.hostProperty().addListener(o -> {
                            syncBrokersToDbCfg(currentDbCfg);
                        });
                        row.portProperty().addListener(o -> {
                            syncBrokersToDbCfg(currentDbCfg);
                        });
                    }

                }
            }
            syncBrokersToDbCfg(currentDbCfg);
        });
        // ----- 按钮事件 -----
        btnAddBroker.setOnAction(e -> {
            // New rows start with an empty host, which syncBrokersToDbCfg skips until a host is
            // typed.
            brokerRows.add(new BrokerRow("", 9092));
            syncBrokersToDbCfg(currentDbCfg);
        });
        // Each non-empty row gets a delete button. Removing the row fires the list listener, which
        // resyncs ext.
        tcBrokerRemove.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button("", FontIcon.of(MaterialDesignD.DELETE));
            {
                btn.setOnAction(e -> {
                    BrokerRow row = getTableRow().getItem();
                    if (row != null) {
                        brokerRows.remove(row);
                    }
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Filler rows below the data are empty, so they show no button.
                setGraphic(empty ? null : btn);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);

        // 基本字段
        tfHost.setText(dbCfg.getDbHost());
        spinPort.getValueFactory().setValue(dbCfg.getDbPort());

        // 加载 clusterBrokers（从 ext 恢复）
        // 重建表格期间不向之前的配置同步
        currentDbCfg = null;
        brokerRows.clear();
        Map<String, Object> ext = dbCfg.getExt();
        if (ext != null) {
            // The value is read as a list of maps with "host" and "port" keys, the same shape
            // syncBrokersToDbCfg writes; the cast is unchecked.
            List<Map<String, Object>> brokers = (List<Map<String, Object>>) ext.get("clusterBrokers");
            if (brokers != null) {
                for (Map<String, Object> b : brokers) {
                    // A missing host becomes "". A port that is not a Number falls back to 9092.
                    // For example, {host: "b1", port: 9093L} becomes row b1:9093, and {host: "b2"}
                    // becomes row b2:9092.
                    String host = Objects.toString(b.get("host"), "");
                    int port = b.get("port") instanceof Number num ? num.intValue() : 9092;
                    brokerRows.add(new BrokerRow(host, port));
                }
            }
        }
        // Set only after the rows exist, so later edits and adds sync into this config.
        currentDbCfg = dbCfg;
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, firing one ERROR
     * MessageEvent and returning true. A return of false means every check passed.
     */
    public boolean isInvalid(boolean verifyPwd) {
        String host = getHost();
        if (host == null || host.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbHostDesc") + " " + tr("FieldEmpty")));
            return true;
        } else if (host.length() > 500) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbHostDesc") + " " + tr("FieldTooLong").formatted(500)));
            return true;
        }

        // The spinner already excludes negative values, so this in effect rejects port 0.
        if (getPort() <= 0) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbPortDesc") + " " + tr("FieldEmpty")));
            return true;
        }

        // ----- 校验 brokers -----
        for (BrokerRow broker : brokerRows) {
            if (broker.hostProperty().get() == null || broker.hostProperty().get().isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR,
                        tr("Kafka.connect.brokerHostEmpty")));
                return true;
            }
            if (broker.portProperty().get() <= 0) {
                fireEvent(new MessageEvent(MessageEvent.ERROR,
                        tr("Kafka.connect.brokerPortInvalid")));
                return true;
            }
        }

        // The sid field is used as the client id. Only its length is limited, and empty is
        // accepted.
        String clientId = getSid();
        if (clientId != null && clientId.length() > 200) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbSidDesc") + " " + tr("FieldTooLong").formatted(200)));
            return true;
        }
        String user = getUser();
        if (user != null && user.length() > 200) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbUserDesc") + " " + tr("FieldTooLong").formatted(200)));
            return true;
        }
        String password = getPassword();
        if (password != null && password.length() > 500) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    tr("DbPwdDesc") + " " + tr("FieldTooLong").formatted(500)));
            return true;
        }
        return false;
    }

    /**
     * 将表格数据同步到 dbCfg.ext
     */
    private void syncBrokersToDbCfg(DbCfg dbCfg) {
        // dbCfg is null before any config is selected and while selectDbCfg rebuilds the rows.
        if (dbCfg == null) return;

        // Only rows with a non-blank host are kept. Rows ("a", 9092) and ("", 9093) produce
        // [{host=a, port=9092}].
        List<Map<String, Object>> extraBrokers = new ArrayList<>();
        for (BrokerRow broker : brokerRows) {
            String host = broker.hostProperty().get();
            if (host == null || host.isBlank()) {
                continue;
            }
            Map<String, Object> b = new HashMap<>();
            b.put("host", host);
            b.put("port", broker.portProperty().get());
            extraBrokers.add(b);
        }
        // A fresh map replaces the whole ext, so any other ext entries on the DbCfg are not kept.
        Map<String, Object> ext = new HashMap<>();
        ext.put("clusterBrokers", extraBrokers);
        dbCfg.setExt(ext);
    }

    /**
     * Copies the form into dbCfg, trimming each string (the password included) and turning null
     * into "". It does no validation of its own.
     */
    public void fillDbCfg(DbCfg dbCfg) {
        String host = getHost() == null ? "" : getHost().trim();
        String clientId = getSid() == null ? "" : getSid().trim();
        String user = getUser() == null ? "" : getUser().trim();
        String password = getPassword() == null ? "" : getPassword().trim();

        // 写回公共字段
        dbCfg.setDbName(getName() == null ? "" : getName().trim());
        dbCfg.setDbHost(host);
        dbCfg.setDbPort(getPort());
        dbCfg.setDbSid(clientId);
        dbCfg.setDbUser(user);
        dbCfg.setDbPwd(password);
        // The save-password flag is stored as "1" or "0".
        dbCfg.setDbSavePwd(isSavePwd() ? "1" : "0");
        dbCfg.setDbKeepAlive(getKeepAlive());
        dbCfg.setDbOpt(getDbOpt());

        // 同步 clusterBrokers -> ext
        syncBrokersToDbCfg(dbCfg);
    }


    public String getHost() {
        return tfHost.getText();
    }

    public int getPort() {
        // The spinner's Integer value is unboxed to int.
        return spinPort.getValue();
    }

    @Override
    public void bindBusy(SimpleBooleanProperty busy) {
        super.bindBusy(busy);
        // These are bindings, not one-off sets: while busy is true the controls are disabled, and
        // calling setDisable on them while bound throws. tfSid comes from the superclass.
        tfHost.disableProperty().bind(busy);
        tfSid.disableProperty().bind(busy);
        spinPort.disableProperty().bind(busy);
        // Cluster Brokers 表格
        tvBrokers.disableProperty().bind(busy);
        btnAddBroker.disableProperty().bind(busy);
    }

    public void setDefaultPort(int port) {
        // Only the main port spinner changes; existing broker rows and new-row defaults keep 9092.
        spinPort.getValueFactory().setValue(port);
    }

    
    // ---------------- Cluster Brokers 表格单元格 ----------------

    /**
     * host 单元格：直接编辑，回车 / 失焦提交，ESC 取消
     */
    private static class BrokerRowStringTableCell extends TableCell<BrokerRow, String> {
        /**
         * Created on the cell's first edit and kept for its later edits. Unlike the package-level
         * cell of the same name, commitEdit here redraws immediately and schedules no later
         * updateItem.
         */
        private TextField textField;

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                setText(null);
                setGraphic(textField);
            } else {
                setText(item);
                setGraphic(null);
            }
        }

        @Override
        public void startEdit() {
            // Editing is refused when either the cell or its row is not editable.
            if (!isEditable() || !getTableRow().isEditable()) return;
            super.startEdit();

            if (textField == null) {
                textField = new TextField();

                // 回车提交
                textField.setOnAction(evt -> commitEdit(textField.getText()));

                // 失去焦点提交
                textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                    if (!isNowFocused && isEditing()) {
                        commitEdit(textField.getText());
                    }
                });

                // Esc 取消
                textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                        event.consume();
                    }
                });
            }

            // A null item starts the editor empty rather than showing "null".
            textField.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void commitEdit(String newValue) {
            super.commitEdit(newValue);
            // 同步回 BrokerRow
            BrokerRow row = getTableRow().getItem();
            if (row != null) {
                // Setting the host fires the row listener added in initialize(), which resyncs
                // currentDbCfg's ext.
                row.hostProperty().set(newValue);
            }
            setText(newValue);
            setGraphic(null);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
        }
    }

    /**
     * port 单元格：Spinner 编辑，回车 / 失焦提交，ESC 取消
     */
    private static class BrokerRowIntegerTableCell extends TableCell<BrokerRow, Integer> {
        /**
         * Created on the cell's first edit, with range 0–65535, and reused for later edits.
         */
        private Spinner<Integer> spinner;

        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                setText(null);
                setGraphic(spinner);
            } else {
                setText(item == null ? "" : String.valueOf(item));
                setGraphic(null);
            }
        }

        @Override
        public void startEdit() {
            if (!isEditable() || !getTableRow().isEditable()) return;
            super.startEdit();

            if (spinner == null) {
                spinner = new Spinner<>(0, 65535, 9092);
                spinner.setEditable(true);

                // 回车提交: this handler replaces the Spinner's own, so the typed text is committed first.
                spinner.getEditor().setOnAction(evt -> {
                    spinner.commitValue();
                    commitEdit(spinner.getValue());
                });

                // 失去焦点提交
                spinner.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                    // The isEditing guard keeps focus loss after Enter or Escape from committing
                    // again.
                    if (!isNowFocused && isEditing()) {
                        commitEdit(spinner.getValue());
                    }
                });

                // Esc 取消
                spinner.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                    if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                        event.consume();
                    }
                });
            }

            // For a null item the spinner keeps its previous or default value.
            if (getItem() != null) {
                spinner.getValueFactory().setValue(getItem());
            }
            setText(null);
            setGraphic(spinner);
            spinner.getEditor().selectAll();
            spinner.getEditor().requestFocus();
        }

        @Override
        public void commitEdit(Integer newValue) {
            super.commitEdit(newValue);
            // 同步回 BrokerRow
            BrokerRow row = getTableRow().getItem();
            if (row != null) {
                // Setting the port fires the row listener added in initialize(), which resyncs
                // currentDbCfg's ext.
                row.portProperty().set(newValue);
            }
            setText(String.valueOf(newValue));
            setGraphic(null);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem() == null ? "" : String.valueOf(getItem()));
            setGraphic(null);
        }
    }
}
