/*
 * Describes the Kafka plugin to the host application: a fixed name and provider, localized
 * display, category and description strings, and a single server-mode database type "kafka" with
 * default port 9092, the kafka.xml config resource and an icon. The host then asks the plugin for
 * the objects behind that type. createConnectMode yields a KafkaMode for the "kafka" code, and
 * createBase wraps the database tab in a KafkaBase. The load and unload hooks do nothing.
 */
package com.evdero.plugin.kafka;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.kafka.component.KafkaBase;
import com.evdero.plugin.kafka.mode.KafkaMode;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

public class KafkaPlugin implements TabPlugin {

    private static final String CONFIG_PATH = "/META-INF/kafka.xml";

    @Override
    public String getName() {
        return "mq-kafka";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.kafka.displayName");
    }

    @Override
    public String getProvider() {
        return "Evdero";
    }

    @Override
    public String getCategory() {
        return ResourceBundleHolder.tr("Plugin.kafka.category");
    }

    @Override
    public String getDescription() {
        return ResourceBundleHolder.tr("Plugin.kafka.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        return List.of(new TabPluginDbType(
                "kafka",
                ResourceBundleHolder.tr("Plugin.kafka.dbType.server"),
                DbMode.SERVER,
                9092,
                CONFIG_PATH,
                "/META-INF/images/kafka.png"
        ));
    }

    @Override
    public AbstractConnectMode createConnectMode(String dbTypeCode) {
        if ("kafka".equals(dbTypeCode)) {
            return new KafkaMode();
        }
        // Any code other than "kafka" gets whatever the interface's default implementation
        // returns.
        return TabPlugin.super.createConnectMode(dbTypeCode);
    }

    @Override
    public Tab createTab() {
        // The tab shows only the display name and description, stacked with 12px spacing inside
        // 16px padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(
                new Label(getDisplayName()),
                new Label(getDescription())
        );

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

    @Override
    public Base createBase(Tab dbTab) {
        return new KafkaBase(dbTab);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
    }
}
