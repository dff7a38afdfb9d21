/*
 * Supplies resource bundles for the base name "lang/lang" only. It builds an ordered list of
 * .properties paths, from the most specific locale form down to the bare base file, and returns
 * the first one this class's module can open. getBundle filters the name, pathCandidates builds
 * the list, and tryLoad walks it.
 */
package com.evdero.plugin.kafka.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

/**
 * KafkaBundleProvider 类，实现 ResourceBundleProvider 接口
 */
public class KafkaBundleProvider implements ResourceBundleProvider {
    @Override
    public ResourceBundle getBundle(String baseName, Locale locale) {
        // Any other base name yields null, meaning this provider has no bundle for it.
        if (!"lang/lang".equals(baseName)) {
            return null;
        }
        List<String> candidates = pathCandidates(baseName, locale);
        return tryLoad(candidates);
    }

    private static ResourceBundle tryLoad(List<String> candidates) {
        for (String path : candidates) {
            // Resources are looked up through this class's module. A missing path gives null and a
            // read failure throws IOException; both just move on to the next candidate.
            try (InputStream is = KafkaBundleProvider.class.getModule().getResourceAsStream(path)) {
                if (is == null) {
                    continue;
                }
                return new PropertyResourceBundle(is);
            } catch (IOException ignored) {
            }
        }
        // Reached only when no candidate could be opened.
        return null;
    }

    private static List<String> pathCandidates(String baseName, Locale locale) {
        // For "lang/lang" the replace changes nothing; dotted names become slash paths.
        String basePath = baseName.replace('.', '/');
        List<String> candidates = new ArrayList<>();
        // The root locale has an empty string form, so only the bare base file is tried. Locale
        // zh_CN gives lang/lang_zh_CN.properties, then lang/lang_zh.properties, then
        // lang/lang.properties.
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
        // Always added last as the final fallback.
        candidates.add(basePath + ".properties");
        return candidates;
    }
}
