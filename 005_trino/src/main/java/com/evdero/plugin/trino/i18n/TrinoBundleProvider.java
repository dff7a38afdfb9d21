/*
 * Supplies the resource bundle for the base name "lang/lang" from this class's own module and
 * refuses any other base name by returning null. pathCandidates orders properties-file paths from
 * the most specific locale to the plain base file. tryLoad returns a bundle from the first path
 * the module can open. A missing file or an I/O error moves on to the next candidate, and null
 * comes back only when none of them loads.
 */
package com.evdero.plugin.trino.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

/**
 * Java 9+ 模块化环境下的资源包加载器：从本类所在的模块读取
 * {@code lang/lang} 的多语言文件。
 */
public class TrinoBundleProvider implements ResourceBundleProvider {

    @Override
    public ResourceBundle getBundle(String baseName, Locale locale) {
        if (!"lang/lang".equals(baseName)) {
            return null;
        }
        return tryLoad(pathCandidates(baseName, locale));
    }

    private static ResourceBundle tryLoad(List<String> candidates) {
        for (String path : candidates) {
            // try-with-resources closes each stream, which is fine because PropertyResourceBundle
            // reads every entry while it is being constructed.
            try (InputStream is = TrinoBundleProvider.class.getModule().getResourceAsStream(path)) {
                if (is == null) {
                    continue;
                }
                return new PropertyResourceBundle(is);
            } catch (IOException e) {
                // 忽略，继续尝试候选路径
            }
        }
        return null;
    }

    /**
     * Example: base "lang/lang" with locale zh_CN gives "lang/lang_zh_CN.properties", then
     * "lang/lang_zh.properties", then "lang/lang.properties".
     */
    private static List<String> pathCandidates(String baseName, Locale locale) {
        String basePath = baseName.replace('.', '/');
        List<String> candidates = new ArrayList<>();
        // A null or empty locale such as Locale.ROOT produces only the base file.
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
        // The base file is always the last candidate, so it is the final fallback.
        candidates.add(basePath + ".properties");
        return candidates;
    }
}
