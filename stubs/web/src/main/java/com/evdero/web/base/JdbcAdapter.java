package com.evdero.web.base;

// Stand-in for the host application's API: the dialect services the desktop views use.

import java.util.Map;

public interface JdbcAdapter {

  String[] getTypeNames();

  int getSqlType(String typeName);

  Map<String, String> getTableConstraintMap();

  String regularize(String name, boolean checkCase);

  String[] getIndexTypes();
}
