/**
 * Declares the DuckDB plugin module: it needs the host, common, web and JavaFX modules, opens the
 * component package so FXML can inject private fields, and offers DuckDBPlugin as both the Plugin
 * and the WebPlugin service.
 */
module db.duckdb {
	requires com.evdero.sqlife;
	requires com.evdero.common;
	requires com.evdero.web;
	requires com.evdero.codearea;
	requires javafx.controls;
	requires javafx.fxml;
	requires static lombok;
	requires org.slf4j;
	requires net.sf.jsqlparser;
	exports com.evdero.plugin.duckdb.web;
	opens com.evdero.plugin.duckdb.component to javafx.fxml;
	uses java.sql.Driver;
	provides com.evdero.common.plugin.Plugin with com.evdero.plugin.duckdb.DuckDBPlugin;
	provides com.evdero.web.base.WebPlugin with com.evdero.plugin.duckdb.DuckDBPlugin;
}
