package com.evdero.sqlife.base;

// Stand-in for the host application's API: a plug-in of the desktop client.

import com.evdero.common.plugin.Plugin;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.Database;
import com.evdero.web.base.JdbcAdapter;

import java.io.File;
import java.util.List;

import javafx.scene.control.Tab;

public interface TabPlugin extends Plugin {

  List<TabPluginDbType> getDbTypes();

  /** The plug-in's own tab in the plug-in manager. */
  Tab createTab();

  default JdbcAdapter getJdbcAdapter(String dbTypeCode, AbstractClient client, String sessionId) {

    return null;
  }

  default TableProperty createTableProperty(String dbTypeCode, Database database, String sessionId, String schemaName,
          String tableName) {

    return null;
  }

  default ExplainView createExplainView(String dbTypeCode) {

    return null;
  }

  /** The connect form of a type; the host's own form for JDBC types is not part of the stand-in. */
  default AbstractConnectMode createConnectMode(String dbTypeCode) {

    return null;
  }

  /** The content of a new connection tab; the host's own JDBC tab is not part of the stand-in. */
  default Base createBase(Tab dbTab) {

    return null;
  }

  /** Whether the connect form requires a password. */
  default boolean isPwdRequired() {

    return true;
  }

  /** Whether the connect form requires a database (SID) name. */
  default boolean isSidRequired() {

    return true;
  }

  default String getFileChooserDescription(String dbTypeCode) {

    return "All files";
  }

  default List<String> getFileChooserPatterns(String dbTypeCode) {

    return List.of("*.*");
  }

  default boolean validateFileSelection(String dbTypeCode, File file) {

    return file != null && file.exists();
  }
}
