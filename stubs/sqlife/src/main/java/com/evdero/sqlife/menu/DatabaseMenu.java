package com.evdero.sqlife.menu;

// Stand-in for the host application's API: the context menu of a connection tab.

import com.evdero.sqlife.base.Base;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

public final class DatabaseMenu extends ContextMenu {

  private static DatabaseMenu instance;

  private DatabaseMenu() {
  }

  public static synchronized DatabaseMenu getInstance() {

    if (instance == null) {
      instance = new DatabaseMenu();
    }
    return instance;
  }

  /** Offers reconnect, rename and close for the tab's base. */
  public void setupMenu(Base base, Tab dbTab) {

    MenuItem reconnect = new MenuItem("Reconnect");
    reconnect.setOnAction(e -> base.reconnect());
    MenuItem rename = new MenuItem("Rename");
    rename.setOnAction(e -> base.renameBase(dbTab));
    MenuItem close = new MenuItem("Close");
    close.setOnAction(e -> {
      if (base.disconnect() && dbTab.getTabPane() != null) {
        dbTab.getTabPane().getTabs().remove(dbTab);
      }
    });
    getItems().setAll(reconnect, rename, close);
  }
}
