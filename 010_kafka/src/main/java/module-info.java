/**
 * Declares the plugin module's dependencies and opens the mode, component, utils and dto packages
 * to FXML reflection. The component package is also opened to javafx.base. KafkaPlugin is
 * registered as a Plugin service and KafkaBundleProvider as a resource bundle provider.
 */
module mq.kafka {
    requires org.slf4j;
    requires javafx.controls;
    requires javafx.fxml;
    requires static lombok;
    requires kafka.clients;
    requires com.evdero.web;
    requires com.evdero.common;
    requires com.evdero.sqlife;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.materialdesign2;
    requires org.controlsfx.controls;
    opens com.evdero.plugin.kafka.mode to javafx.fxml;
    opens com.evdero.plugin.kafka.component to javafx.fxml, javafx.base;
    opens com.evdero.plugin.kafka.utils to javafx.fxml;
    opens com.evdero.plugin.kafka.dto to javafx.fxml;

    provides com.evdero.common.plugin.Plugin with com.evdero.plugin.kafka.KafkaPlugin;
    provides java.util.spi.ResourceBundleProvider with com.evdero.plugin.kafka.i18n.KafkaBundleProvider;
}
