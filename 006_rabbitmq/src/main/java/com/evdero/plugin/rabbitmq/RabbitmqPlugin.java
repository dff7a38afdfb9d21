/*
 * Registers the RabbitMQ plugin with the host's tab plugin system. It supplies a localized name,
 * category and description, and declares a single server connection type with code "rabbit". For
 * that type it hands back the connect mode, an info tab and the per-connection base. The code
 * returned from getDbTypes must match the string tested in createConnectMode; otherwise the
 * interface's default mode is used.
 */
package com.evdero.plugin.rabbitmq;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.enums.DbMode;
import com.evdero.plugin.rabbitmq.component.RabbitmqBase;
import com.evdero.plugin.rabbitmq.mode.RabbitmqMode;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

public class RabbitmqPlugin implements TabPlugin {

    private static final String CONFIG_PATH = "/META-INF/rabbitmq.xml";

    @Override
    public String getName() {
        // Fixed internal identifier, unlike the display name, which is looked up in the resource
        // bundle and so changes with the locale.
        return "mq-rabbitmq";
    }

    @Override
    public String getDisplayName() {
        return ResourceBundleHolder.tr("Plugin.rabbitmq.displayName");
    }

    @Override
    public String getProvider() {
        return "Evdero";
    }

    @Override
    public String getCategory() {
        return ResourceBundleHolder.tr("Plugin.rabbitmq.category");
    }

    @Override
    public String getDescription() {
        return ResourceBundleHolder.tr("Plugin.rabbitmq.description");
    }

    @Override
    public List<TabPluginDbType> getDbTypes() {
        // Only one entry is declared. 15672 is the default port for this type, and both
        // CONFIG_PATH and the image are classpath resources under META-INF.
        return List.of(
                new TabPluginDbType("rabbit",
                        ResourceBundleHolder.tr("Plugin.rabbitmq.dbType.server"),
                        DbMode.SERVER, 15672, CONFIG_PATH,
                        "/META-INF/images/rabbitmq.png")
        );
    }

    @Override
    public AbstractConnectMode createConnectMode(String dbTypeCode) {
        if ("rabbit".equals(dbTypeCode)) {
            return new RabbitmqMode();
        }
        return TabPlugin.super.createConnectMode(dbTypeCode);
    }

    @Override
    public Tab createTab() {
        // The info tab shows only the display name and the description, stacked with a 12-pixel
        // gap inside 16 pixels of padding.
        VBox content = new VBox(12);
        content.setPadding(new Insets(16));
        content.getChildren().addAll(new Node[]{
                new Label(getDisplayName()),
                new Label(getDescription())
        });

        Tab tab = new Tab(getDisplayName());
        tab.setContent(content);
        return tab;
    }

    @Override
    public Base createBase(Tab dbTab) {
        return new RabbitmqBase(dbTab);
    }

    @Override
    public void onLoad() {
        // nothing to initialize
    }

    @Override
    public void onUnload() {
        // nothing to release
    }
}
