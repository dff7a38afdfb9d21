/*
 * Answers resource-bundle lookups only for the base name "lang/lang", returning null for any
 * other. It builds a most-specific-first list of properties paths for the locale and loads the
 * first one this class's module can open.
 */
package com.evdero.plugin.db2.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

/**
 * Provides Java-properties translations bundled in {@code lang/*.properties} from this class's
 * module.
 */
public class Db2BundleProvider implements ResourceBundleProvider {

  private static final String BUNDLE_BASE = "lang/lang";

  @Override
  public ResourceBundle getBundle(String baseName, Locale locale) {
    if (!BUNDLE_BASE.equals(baseName)) {
      return null;
    }
    return tryLoad(pathCandidates(BUNDLE_BASE, locale));
  }

  /**
   * Returns the first candidate that opens as a bundle. An IOException skips to the next path, and
   * null means no candidate was found.
   */
  private static ResourceBundle tryLoad(List<String> candidates) {
    for (String path : candidates) {
      try (InputStream is = Db2BundleProvider.class.getModule().getResourceAsStream(path)) {
        if (is == null) {
          continue;
        }
        return new PropertyResourceBundle(is);
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  private static List<String> pathCandidates(String baseName, Locale locale) {
    String basePath = baseName.replace('.', '/');
    List<String> candidates = new ArrayList<>();
    // A null or empty locale yields only the root file. For example, de_CH gives
    // lang/lang_de_CH.properties, then lang/lang_de.properties, then lang/lang.properties.
    if (locale != null && !locale.toString().isEmpty()) {
      String lang = locale.getLanguage();
      String country = locale.getCountry();
      String variant = locale.getVariant();
      if (!variant.isEmpty()) {
        candidates.add(basePath + "_" + lang + "_" + country + "_" + variant + ".properties");
      }
      if (!country.isEmpty()) {
        candidates.add(basePath + "_" + lang + "_" + country + ".properties");
      }
      if (!lang.isEmpty()) {
        candidates.add(basePath + "_" + lang + ".properties");
      }
    }
    // The root file is always the last fallback.
    candidates.add(basePath + ".properties");
    return candidates;
  }
}
