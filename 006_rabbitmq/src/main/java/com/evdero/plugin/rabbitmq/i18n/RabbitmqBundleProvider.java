/*
 * Supplies the lang/lang bundle from this module's own resources. It builds a list of
 * property-file paths for the locale, most specific first, and reads the first one that exists.
 */
package com.evdero.plugin.rabbitmq.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

/**
 * {@link ResourceBundleProvider} that resolves {@code lang/lang} from this
 * module's own resources.
 * <p>
 * Returns {@code null} for any other base name.
 */
public class RabbitmqBundleProvider implements ResourceBundleProvider {

    @Override
    public ResourceBundle getBundle(String baseName, Locale locale) {
        if (!"lang/lang".equals(baseName)) return null;
        return tryLoad(pathCandidates(baseName, locale));
    }

    private static ResourceBundle tryLoad(List<String> candidates) {
        for (String path : candidates) {
            // The resource is read through this class's module. A missing file gives null, and an
            // IOException is swallowed; both move on to the next candidate.
            try (InputStream is = RabbitmqBundleProvider.class.getModule().getResourceAsStream(path)) {
                if (is == null) continue;
                return new PropertyResourceBundle(is);
            } catch (IOException ignored) {
            }
        }
        // Reached only when no candidate exists, including the plain base file.
        return null;
    }

    private static List<String> pathCandidates(String baseName, Locale locale) {
        String basePath = baseName.replace('.', '/');
        List<String> candidates = new ArrayList<>();
        // Example: for en_US the candidates are lang/lang_en_US.properties,
        // lang/lang_en.properties, then lang/lang.properties. An empty locale such as Locale.ROOT
        // yields only the base file.
        if (locale != null && !locale.toString().isEmpty()) {
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            if (!variant.isEmpty()) candidates.add(basePath + "_" + lang + "_" + country + "_" + variant + ".properties");
            if (!country.isEmpty()) candidates.add(basePath + "_" + lang + "_" + country + ".properties");
            if (!lang.isEmpty()) candidates.add(basePath + "_" + lang + ".properties");
        }
        candidates.add(basePath + ".properties");
        return candidates;
    }
}
