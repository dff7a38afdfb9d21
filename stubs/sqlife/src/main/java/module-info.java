// Stand-in for the host application's API: module com.evdero.sqlife (desktop plug-in types, views,
// cells, events) and the start (DesktopApp), which loads every plug-in into its own layer.
module com.evdero.sqlife {
  requires transitive com.evdero.common;
  requires transitive com.evdero.web;
  requires transitive com.evdero.codearea;
  requires transitive javafx.controls;
  requires transitive javafx.fxml;
  requires java.desktop;
  // JDK modules the plug-ins' clients and drivers need (HTTP, JMX metrics, SASL, Unsafe, row sets, socket options), which a plug-in
  // layer cannot add.
  requires java.net.http;
  requires java.management;
  requires java.security.sasl;
  requires jdk.unsupported;
  requires java.sql.rowset;
  requires jdk.net;
  requires transitive org.controlsfx.controls;
  requires org.kordamp.ikonli.javafx;
  requires org.kordamp.ikonli.materialdesign2;
  requires org.slf4j;
  requires static lombok;

  exports com.evdero.sqlife;
  exports com.evdero.sqlife.base;
  exports com.evdero.sqlife.bg;
  exports com.evdero.sqlife.cell;
  exports com.evdero.sqlife.component;
  exports com.evdero.sqlife.component.mysql;
  exports com.evdero.sqlife.event;
  exports com.evdero.sqlife.menu;

  opens com.evdero.sqlife.base to javafx.fxml;
  opens com.evdero.sqlife.component.mysql to javafx.fxml;

  uses com.evdero.common.plugin.Plugin;
  uses com.evdero.web.base.WebPlugin;
  uses java.util.spi.ResourceBundleProvider;
  uses java.sql.Driver;
}
