package com.evdero.web.utils;

// Stand-in for the host application's API: small JDBC query helpers. SQL errors come back as
// RuntimeExceptions with the SQLException as their cause.

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

    return queryForList(conn, sql, params, 0, mapper);
  }

  /** As queryForList, cancelled after timeoutSeconds (0: no limit). */
  public static <T> List<T> queryForList(Connection conn, String sql, List<?> params, int timeoutSeconds, Function<ResultSet, T> mapper) {

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setQueryTimeout(timeoutSeconds);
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

  /** The first row as column label (upper case) to value; null when there is no row. */
  public static Map<String, Object> queryForMap(Connection conn, String sql) {

    return queryForObject(conn, sql, rs -> {
      try {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
        }
        return row;
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
  }

  /** The first column of each row to its second, in row order. */
  public static <K, V> Map<K, V> queryForMap(Connection conn, String sql, Class<K> keyType, Class<V> valueType) {

    Map<K, V> map = new LinkedHashMap<>();
    queryForList(conn, sql, rs -> {
      try {
        map.put(rs.getObject(1, keyType), rs.getObject(2, valueType));
        return null;
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
    return map;
  }
}
