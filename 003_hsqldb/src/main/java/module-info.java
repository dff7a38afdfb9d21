/**
 * Declares the HyperSQL plugin module and registers HsqlDBPlugin as a provider for both the Plugin
 * and WebPlugin service interfaces.
 */
module db.hsqldb {

  requires com.evdero.sqlife;
  requires com.evdero.common;
  requires com.evdero.web;
  requires com.evdero.codearea;

  requires javafx.controls;
  requires javafx.fxml;
  requires net.sf.jsqlparser;
  requires org.slf4j;
  requires static lombok;

  // Opened so FXMLLoader can inject the private @FXML fields reflectively.
  opens com.evdero.plugin.hsqldb.component to javafx.fxml;

  exports com.evdero.plugin.hsqldb.web;

  uses java.sql.Driver;

  provides com.evdero.common.plugin.Plugin with com.evdero.plugin.hsqldb.HsqlDBPlugin;
  provides com.evdero.web.base.WebPlugin with com.evdero.plugin.hsqldb.HsqlDBPlugin;

}
