package com.evdero.sqlife.base;

// Stand-in for the host application's API: the connect form of a connection type. The plug-in's
// FXML (its root a VBox) holds the form; the fields below are those of the host that it may
// include (a missing one reads as empty). The stand-in has no option editor: the options are those
// of the configuration the form was opened with.

import com.evdero.common.dto.DbCfg;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

public abstract class AbstractConnectMode extends VBox {

  @FXML
  protected TextField tfName;
  @FXML
  protected TextField tfSid;
  @FXML
  protected TextField tfUser;
  @FXML
  protected TextInputControl tfPwd;
  @FXML
  protected CheckBox cbSavePwd;
  @FXML
  protected Spinner<Integer> spinKeepAlive;

  private final Map<String, Map<String, Object>> dbOpt = new LinkedHashMap<>();

  @FXML
  protected void initialize() {

    if (spinKeepAlive != null) {
      spinKeepAlive.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 86400, 0));
    }
  }

  /** Fills the form with a saved configuration. */
  public void selectDbCfg(DbCfg dbCfg) {

    setText(tfName, dbCfg.getDbName());
    setText(tfSid, dbCfg.getDbSid());
    setText(tfUser, dbCfg.getDbUser());
    setText(tfPwd, dbCfg.getDbPwd());
    if (cbSavePwd != null) {
      cbSavePwd.setSelected("1".equals(dbCfg.getDbSavePwd()));
    }
    if (spinKeepAlive != null) {
      spinKeepAlive.getValueFactory().setValue(dbCfg.getDbKeepAlive());
    }
    dbOpt.clear();
    if (dbCfg.getDbOpt() != null) {
      dbCfg.getDbOpt().forEach((group, options) -> dbOpt.put(group, new LinkedHashMap<>(options)));
    }
  }

  /** Disables the fields while the host tests or opens the connection. */
  public void bindBusy(SimpleBooleanProperty busy) {

    for (var field : new javafx.scene.Node[]{tfName, tfSid, cbSavePwd, spinKeepAlive}) {
      if (field != null) {
        field.disableProperty().bind(busy);
      }
    }
  }

  /** Whether the form holds a mistake; it tells which with a MessageEvent. */
  public abstract boolean isInvalid(boolean verifyPwd);

  /** Writes the form into the configuration. */
  public abstract void fillDbCfg(DbCfg dbCfg);

  public String getName() {

    return tfName == null ? null : tfName.getText();
  }

  public String getSid() {

    return tfSid == null ? null : tfSid.getText();
  }

  public String getUser() {

    return tfUser == null ? null : tfUser.getText();
  }

  public String getPassword() {

    return tfPwd == null ? null : tfPwd.getText();
  }

  public boolean isSavePwd() {

    return cbSavePwd != null && cbSavePwd.isSelected();
  }

  public int getKeepAlive() {

    return spinKeepAlive == null || spinKeepAlive.getValue() == null ? 0 : spinKeepAlive.getValue();
  }

  /** Option group to option to value (typed as the configuration holds them). */
  public Map<String, Map<String, Object>> getDbOpt() {

    Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
    dbOpt.forEach((group, options) -> copy.put(group, new LinkedHashMap<>(options)));
    return copy;
  }

  private static void setText(TextInputControl field, String text) {

    if (field != null) {
      field.setText(text);
    }
  }
}
