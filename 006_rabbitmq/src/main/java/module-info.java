/**
 * Declares the plugin module. It depends on the host modules, JavaFX, and the RabbitMQ AMQP and
 * HTTP clients, opens the UI packages for FXML reflection, and registers the plugin and its
 * resource bundle provider as services.
 */
module mq.rabbitmq {

	requires com.evdero.common;
	requires com.evdero.sqlife;
	requires com.evdero.web;

	requires javafx.controls;
	requires javafx.fxml;
	requires com.rabbitmq.client;
	requires com.rabbitmq.http.client;
	requires org.controlsfx.controls;
	requires org.kordamp.ikonli.javafx;
	requires org.kordamp.ikonli.materialdesign2;
	requires org.slf4j;
	requires static lombok;

	opens com.evdero.plugin.rabbitmq.mode to javafx.fxml;
	opens com.evdero.plugin.rabbitmq.component to javafx.fxml, javafx.base;
	opens com.evdero.plugin.rabbitmq.dto to javafx.fxml;

	provides com.evdero.common.plugin.Plugin with com.evdero.plugin.rabbitmq.RabbitmqPlugin;
	provides java.util.spi.ResourceBundleProvider
			with com.evdero.plugin.rabbitmq.i18n.RabbitmqBundleProvider;
}
