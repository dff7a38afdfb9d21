package com.evdero.common;

// Stand-in for the host application's API: the merged translations of the host and its plug-ins.

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.spi.ResourceBundleProvider;

public final class ResourceBundleHolder {

  /** Base name that every plug-in's provider answers. */
  public static final String BASE_NAME = "lang/lang";

  private static final List<ResourceBundle> BUNDLES = new CopyOnWriteArrayList<>();

  /** One bundle over the host's texts and every merged plug-in bundle; an unknown key answers itself. */
  public static final ResourceBundle bundle = new ResourceBundle() {

    @Override
    protected Object handleGetObject(String key) {

      for (ResourceBundle b : BUNDLES) {
        if (b.containsKey(key)) {
          return b.getObject(key);
        }
      }
      return key;
    }

    @Override
    public Enumeration<String> getKeys() {

      Set<String> keys = new LinkedHashSet<>();
      BUNDLES.forEach(b -> keys.addAll(b.keySet()));
      return Collections.enumeration(keys);
    }
  };

  static {
    try (InputStream in = ResourceBundleHolder.class.getResourceAsStream("lang/lang.properties")) {
      BUNDLES.add(new PropertyResourceBundle(in));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private ResourceBundleHolder() {
  }

  public static String tr(String key) {

    return bundle.getString(key);
  }

  /** Merges a plug-in's "lang/lang" bundle; its keys take precedence over the host's. */
  public static void merge(ResourceBundleProvider provider) {

    try {
      ResourceBundle b = provider.getBundle(BASE_NAME, Locale.getDefault());
      if (b != null) {
        BUNDLES.add(BUNDLES.size() - 1, b);
      }
    } catch (MissingResourceException e) {
      // a provider without texts adds nothing
    }
  }
}
