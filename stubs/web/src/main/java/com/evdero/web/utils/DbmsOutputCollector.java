package com.evdero.web.utils;

// Stand-in for the host application's API: collects what PL/SQL blocks print with the database's
// DBMS_OUTPUT package.

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public final class DbmsOutputCollector {

  private DbmsOutputCollector() {
  }

  /** Turns the session's output buffer on with room for the given number of bytes. */
  public static void enable(Connection conn, int bufferSize) throws SQLException {

    try (CallableStatement cs = conn.prepareCall("{call DBMS_OUTPUT.ENABLE(?)}")) {
      cs.setInt(1, bufferSize);
      cs.execute();
    }
  }

  /** The lines printed since the last fetch, in order. */
  public static List<String> fetchAll(Connection conn) throws SQLException {

    List<String> lines = new ArrayList<>();
    try (CallableStatement cs = conn.prepareCall("{call DBMS_OUTPUT.GET_LINE(?, ?)}")) {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.registerOutParameter(2, Types.INTEGER);
      while (true) {
        cs.execute();
        if (cs.getInt(2) != 0) {
          return lines;
        }
        lines.add(cs.getString(1));
      }
    }
  }

  public static void disable(Connection conn) throws SQLException {

    try (Statement stmt = conn.createStatement()) {
      stmt.execute("{call DBMS_OUTPUT.DISABLE()}");
    }
  }
}
