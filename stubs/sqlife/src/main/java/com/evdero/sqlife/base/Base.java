package com.evdero.sqlife.base;

// Stand-in for the host application's API: the content of a connection tab.

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.Script;
import com.evdero.common.io.BreakableFuture;
import com.evdero.web.base.JdbcAdapter;

import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;

public interface Base extends Recoverable {

  /** Opens the connection in the background; the base puts itself into its tab when it is open. */
  BreakableFuture<Void> connect();

  /** Closes the connection; false keeps the tab open. */
  boolean disconnect();

  void reconnect();

  DbCfg getDbCfg();

  void setDbCfg(DbCfg dbCfg);

  String getSessionId();

  JdbcAdapter getDialect();

  TabPane getEditorTabPane();

  SimpleBooleanProperty getClosableProperty();

  Tab createNewFile(String name, Function<String, Script> sql, boolean active, Recoverable.TabState state);

  /** Asks for a new title of the tab and shows it on the tab's label. */
  default void renameBase(Tab dbTab) {

    if (dbTab.getGraphic() instanceof Label label) {
      TextInputDialog dialog = new TextInputDialog(label.getText());
      dialog.setHeaderText(null);
      dialog.showAndWait().filter(title -> !title.isBlank()).ifPresent(label::setText);
    }
  }
}
