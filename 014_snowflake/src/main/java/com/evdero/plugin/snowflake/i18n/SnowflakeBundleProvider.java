/*
 * Supplies the "lang/lang" translations as a ResourceBundleProvider: getBundle builds a list of
 * properties-file paths for the locale, from most to least specific, and tryLoad returns the first
 * one found in this class's module as a PropertyResourceBundle; null means no bundle.
 */
package com.evdero.plugin.snowflake.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

public class SnowflakeBundleProvider implements ResourceBundleProvider {

    @Override
    public ResourceBundle getBundle(String baseName, Locale locale) {
        if (!"lang/lang".equals(baseName)) {
            return null;
        }
        return tryLoad(pathCandidates("lang/lang", locale));
    }

    private static ResourceBundle tryLoad(List<String> candidates) {
        for (String path : candidates) {
            try (InputStream is = SnowflakeBundleProvider.class.getModule().getResourceAsStream(path)) {
                if (is == null) {
                    continue;
                }
                // The first readable candidate wins; its parent is not set, so keys missing from a
                // locale file are not filled in from lang/lang.properties.
                return new PropertyResourceBundle(is);
            } catch (IOException e) {
                // Ignore
            }
        }
        // Null when no candidate exists or every one failed to read.
        return null;
    }

    private static List<String> pathCandidates(String baseName, Locale locale) {
        String basePath = baseName.replace('.', '/');
        List<String> candidates = new ArrayList<>();
        // For Locale "de_CH" the list is lang/lang_de_CH.properties, lang/lang_de.properties,
        // lang/lang.properties; a null or empty locale gives only the last.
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
        candidates.add(basePath + ".properties");
        return candidates;
    }
}
