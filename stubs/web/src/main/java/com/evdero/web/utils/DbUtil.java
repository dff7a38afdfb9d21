package com.evdero.web.utils;

// Stand-in for the host application's API: small JDBC query helpers. SQL errors come back as
// RuntimeExceptions with the SQLException as their cause.

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class DbUtil {

  private DbUtil() {
  }

  public static <T> List<T> queryForList(Connection conn, String sql, Function<ResultSet, T> mapper) {

    return queryForList(conn, sql, List.of(), mapper);
  }

  /** The mapper's answer for the first row; null when there is no row. */
  public static <T> T queryForObject(Connection conn, String sql, List<?> params, Function<ResultSet, T> mapper) {

    List<T> list = queryForList(conn, sql, params, mapper);
    return list.isEmpty() ? null : list.getFirst();
  }

  public static <T> T queryForObject(Connection conn, String sql, Function<ResultSet, T> mapper) {

    return queryForObject(conn, sql, List.of(), mapper);
  }

  /** The first column of the first row as an int; 0 when there is no row. */
  public static int queryForInt(Connection conn, String sql) {

    Integer value = queryForObject(conn, sql, List.of(), rs -> {
      try {
        return rs.getInt(1);
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
    return value == null ? 0 : value;
  }

  /** The first column of the first row; null when there is no row. */
  public static String queryForString(Connection conn, String sql) {

    return queryForObject(conn, sql, List.of(), rs -> {
      try {
        return rs.getString(1);
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
  }

  /** One mapper call per row, in row order; nulls the mapper returns are kept. */
  public static <T> List<T> queryForList(Connection conn, String sql, List<?> params, Function<ResultSet, T> mapper) {

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        ps.setObject(i + 1, params.get(i));
      }
      List<T> list = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          list.add(mapper.apply(rs));
        }
      }
      return list;
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
