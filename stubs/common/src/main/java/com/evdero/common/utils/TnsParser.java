package com.evdero.common.utils;

// Stand-in for the host application's API: reads a connection configuration from an Oracle-style
// connect descriptor, "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521))
// (CONNECT_DATA=(SERVICE_NAME=s)))", or from an easy-connect string "h[:port][/service]".

import com.evdero.common.dto.DbCfg;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TnsParser {

  private TnsParser() {
  }

  /** The host, port and service of the descriptor; what it does not name stays null. */
  public static DbCfg parseConfig(String tnsDescriptor) {

    DbCfg cfg = new DbCfg();
    if (tnsDescriptor == null || tnsDescriptor.isBlank()) {
      return cfg;
    }
    String text = tnsDescriptor.strip();
    if (text.startsWith("(")) {
      cfg.setDbHost(value(text, "HOST"));
      String port = value(text, "PORT");
      cfg.setDbPort(port != null && port.matches("\\d+") ? Integer.valueOf(port) : null);
      String service = value(text, "SERVICE_NAME");
      cfg.setDbSid(service != null ? service : value(text, "SID"));
      return cfg;
    }
    Matcher m = Pattern.compile("^(?://)?([^:/]+)(?::(\\d+))?(?:/(.+))?$").matcher(text);
    if (m.matches()) {
      cfg.setDbHost(m.group(1));
      cfg.setDbPort(m.group(2) == null ? null : Integer.valueOf(m.group(2)));
      cfg.setDbSid(m.group(3));
    }
    return cfg;
  }

  private static String value(String text, String key) {

    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()]*?)\\s*\\)").matcher(text.toUpperCase(Locale.ROOT));
    return m.find() ? text.substring(m.start(1), m.end(1)) : null;
  }
}
