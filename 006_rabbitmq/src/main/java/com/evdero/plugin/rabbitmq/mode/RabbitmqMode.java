/*
 * Connection form for a RabbitMQ endpoint. The constructor loads the FXML with this object as both
 * root and controller, which triggers initialize to set up the port spinner and the clear buttons.
 * selectDbCfg copies a stored config into the fields. isInvalid checks host and port and reports
 * the first problem as an error MessageEvent. fillDbCfg writes trimmed field values back into a
 * config, and bindBusy ties the inputs' disabled state to a shared busy flag.
 */
package com.evdero.plugin.rabbitmq.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import org.controlsfx.control.textfield.CustomTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ connection form, loaded from {@code rabbitmq-mode.fxml}.
 * <p>
 * {@link #fillDbCfg(DbCfg)} populates the DB-config DTO from the form fields.
 */
public class RabbitmqMode extends AbstractConnectMode implements RemoteMode {
    private static final Logger log = LoggerFactory.getLogger(RabbitmqMode.class);

    @FXML
    private CustomTextField tfHost;

    @FXML
    private Spinner<Integer> spinPort;

    @FXML
    private CustomTextField tfUser;

    public RabbitmqMode() {
        // The FXML is resolved next to this class, and the shared bundle supplies its translated
        // texts.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("rabbitmq-mode.fxml"),
                ResourceBundleHolder.bundle);
        // Classes named in the FXML are loaded through the same class loader as this plugin class.
        fxmlLoader.setClassLoader(getClass().getClassLoader());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // A load failure is only logged, not rethrown, so construction still completes.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        // The spinner accepts 0 to 65535 and starts at 15672. Port 0 is allowed here but rejected
        // by isInvalid.
        spinPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, 15672));

        UIUtil.setupClearButtonField(tfHost);
        UIUtil.setupClearButtonField(tfUser);
    }

    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);

        tfHost.setText(dbCfg.getDbHost());
        spinPort.getValueFactory().setValue(dbCfg.getDbPort());
        tfUser.setText(dbCfg.getDbUser());
        // tfPwd, like the name, save-password, keep-alive and option values used below, comes from
        // the inherited base form.
        tfPwd.setText(dbCfg.getDbPwd());
    }

    /**
     * Checks run in order: blank host, then host length, then port. The first failure fires one
     * error event and returns true. For example, a host of "   " reports FieldEmpty and never
     * reaches the port check.
     */
    public boolean isInvalid(boolean verifyPwd) {
        String host = getHost();
        if (host == null || host.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("DbHostDesc") + " " + ResourceBundleHolder.tr("FieldEmpty")));
            return true;
        }

        if (host.length() > 500) {
            // The FieldTooLong text is a format pattern filled with the 500-character limit.
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("DbHostDesc") + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(500)));
            return true;
        }

        if (getPort() <= 0) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("DbPortDesc") + " " + ResourceBundleHolder.tr("FieldEmpty")));
            return true;
        }
        return false;
    }

    public void fillDbCfg(DbCfg dbCfg) {
        // Null fields become empty strings and the rest are trimmed. The password is trimmed too,
        // so its leading and trailing spaces are dropped.
        String host = getHost() == null ? "" : getHost().trim();
        String username = tfUser.getText() == null ? "" : tfUser.getText().trim();
        String password = tfPwd.getText() == null ? "" : tfPwd.getText().trim();

        dbCfg.setDbName(getName() == null ? "" : getName().trim());
        dbCfg.setDbHost(host);
        dbCfg.setDbPort(getPort());
        dbCfg.setDbUser(username);
        // The SID is always cleared. The save-password flag is stored as "1" or "0".
        dbCfg.setDbSid("");
        dbCfg.setDbPwd(password);
        dbCfg.setDbSavePwd(isSavePwd() ? "1" : "0");
        dbCfg.setDbKeepAlive(getKeepAlive());
        dbCfg.setDbOpt(getDbOpt());
    }

    public String getHost() {
        return tfHost.getText();
    }

    public int getPort() {
        return spinPort.getValue();
    }

    @Override
    public void bindBusy(SimpleBooleanProperty flag) {
        super.bindBusy(flag);
        // Once bound, these controls follow the flag only. A later setDisable on them would throw,
        // and calling bindBusy again rebinds them to the new flag.
        tfHost.disableProperty().bind(flag);
        spinPort.disableProperty().bind(flag);
        tfUser.disableProperty().bind(flag);
        tfPwd.disableProperty().bind(flag);
    }

    public void setDefaultPort(int port) {
        // Lets a caller replace the default port chosen in initialize.
        spinPort.getValueFactory().setValue(port);
    }
}
