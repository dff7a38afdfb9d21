/*
 * Serves this module's own lang/lang properties bundles to ResourceBundle lookups. getBundle turns
 * away every other base name with null. For lang/lang, pathCandidates builds resource paths from
 * the locale, most specific first, and tryLoad reads them through the class's module in that
 * order, wrapping the first one found. A null locale, or one with an empty toString, yields only
 * lang/lang.properties. When no candidate can be read, null comes back.
 */
package com.evdero.plugin.clickhouse.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleProvider;

/**
 * 为 ClickHouse 插件模块内部提供本地化资源。
 *
 * <p>只处理 {@code lang/lang}：按 locale 生成候选路径（由具体到通用），
 * 通过 {@code ClickHouseBundleProvider.class.getModule().getResourceAsStream(path)} 依次读取，
 * 返回第一个找到的 {@link PropertyResourceBundle}。
 */
public class ClickHouseBundleProvider implements ResourceBundleProvider {

    @Override
    public ResourceBundle getBundle(String baseName, Locale locale) {
        // Only the exact name lang/lang is served; null tells the caller this provider has no
        // bundle for any other name.
        if (!"lang/lang".equals(baseName)) {
            return null;
        }
        return tryLoad(pathCandidates(baseName, locale));
    }

    private static ResourceBundle tryLoad(List<String> candidates) {
        for (String path : candidates) {
            // Reading through the class's module reaches resources inside this named module.
            // PropertyResourceBundle reads the whole stream in its constructor, so closing it on
            // return does no harm.
            try (InputStream is = ClickHouseBundleProvider.class.getModule().getResourceAsStream(path)) {
                if (is != null) {
                    return new PropertyResourceBundle(is);
                }
            } catch (IOException ignored) {
                // try next candidate
            }
        }
        // Null when no candidate exists or every existing one failed to read.
        return null;
    }

    private static List<String> pathCandidates(String baseName, Locale locale) {
        // Dots become slashes; lang/lang has none, so the base stays as it is.
        String base = baseName.replace('.', '/');
        List<String> list = new ArrayList<>();
        if (locale != null && !locale.toString().isEmpty()) {
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            if (variant != null && !variant.isEmpty()) {
                // Example: zh_CN gives lang/lang_zh_CN.properties, then lang/lang_zh.properties,
                // then lang/lang.properties. A variant without a country leaves an empty part, as
                // in lang_en__V.properties.
                list.add(base + "_" + lang + "_" + country + "_" + variant + ".properties");
            }
            if (country != null && !country.isEmpty()) {
                list.add(base + "_" + lang + "_" + country + ".properties");
            }
            if (lang != null && !lang.isEmpty()) {
                list.add(base + "_" + lang + ".properties");
            }
        }
        // The unsuffixed file is added for every locale, always as the last fallback.
        list.add(base + ".properties");
        return list;
    }
}
