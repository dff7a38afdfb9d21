// Stand-in for the host application's API: module com.evdero.web (web workers, dialects, script
// parsers) and the web back end's job runner used by the start.
module com.evdero.web {
  requires transitive com.evdero.common;
  requires transitive com.fasterxml.jackson.databind;
  requires java.xml;
  requires org.slf4j;
  requires static lombok;

  exports com.evdero.web.base;
  exports com.evdero.web.controller;
  exports com.evdero.web.dialects;
  exports com.evdero.web.utils;
  exports com.evdero.antlr4.dto;
  exports com.evdero.antlr4.hive;
  exports com.evdero.antlr4.hsqldb;
  exports com.evdero.antlr4.pgsql;
  exports com.evdero.antlr4.plsql;
}
