package com.evdero.web.base;

// Stand-in for the host application's API: reads URL properties and sorts them into the option
// groups of a plug-in's META-INF/jdbc/<db>.xml.
//
// The XML has the form
//   <options>
//     <group name="Connection" types="57,58">            (types: optional list of type codes)
//       <option key="ifexists" type="boolean"/>           (type: string | boolean | int)
//     </group>
//   </options>

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JdbcParserUtil {

  /** Group of the URL properties that the plug-in's XML does not describe. */
  public static final String OTHER_GROUP = "Other";

  private JdbcParserUtil() {
  }

  /** "k=v&k2=v2" to a new mutable map; empty segments are skipped, a key without "=" maps to "". */
  public static Map<String, String> parseProperties(String text) {

    Map<String, String> map = new LinkedHashMap<>();
    if (text == null) {
      return map;
    }
    for (String part : text.split("&")) {
      if (part.isBlank()) {
        continue;
      }
      int eq = part.indexOf('=');
      map.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
    }
    return map;
  }

  /** Option group to (option to typed value) for the properties not in excludedKeys. */
  public static Map<String, Map<String, Object>> buildDbOpt(Map<String, String> props, Set<String> excludedKeys,
          String dbTypeCode, InputStream configXml) {

    Map<String, String> left = new LinkedHashMap<>(props);
    excludedKeys.forEach(left::remove);
    Map<String, Map<String, Object>> dbOpt = new LinkedHashMap<>();
    if (configXml != null) {
      try (configXml) {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configXml).getDocumentElement();
        NodeList groups = root.getElementsByTagName("group");
        for (int g = 0; g < groups.getLength(); g++) {
          Element group = (Element) groups.item(g);
          String types = group.getAttribute("types");
          if (!types.isBlank() && !Set.of(types.split("\\s*,\\s*")).contains(dbTypeCode)) {
            continue;
          }
          NodeList options = group.getElementsByTagName("option");
          for (int o = 0; o < options.getLength(); o++) {
            Element option = (Element) options.item(o);
            String key = option.getAttribute("key");
            if (left.containsKey(key)) {
              dbOpt.computeIfAbsent(group.getAttribute("name"), k -> new LinkedHashMap<>())
                      .put(key, typed(option.getAttribute("type"), left.remove(key)));
            }
          }
        }
      } catch (Exception e) {
        throw new IllegalArgumentException("Unreadable option file: " + e.getMessage(), e);
      }
    }
    if (!left.isEmpty()) {
      dbOpt.computeIfAbsent(OTHER_GROUP, k -> new LinkedHashMap<>()).putAll(left);
    }
    return dbOpt;
  }

  static Object typed(String type, String value) {

    return switch (type) {
      case "boolean" -> Boolean.valueOf(value);
      case "int" -> Integer.valueOf(value);
      default -> value;
    };
  }
}
