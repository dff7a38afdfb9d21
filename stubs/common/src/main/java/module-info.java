// Stand-in for the host application's API: module com.evdero.common (DTOs, results, utilities).
module com.evdero.common {
  requires transitive java.sql;
  requires transitive net.sf.jsqlparser;
  requires org.slf4j;
  requires static lombok;

  exports com.evdero.common;
  exports com.evdero.common.plugin;
  exports com.evdero.common.dto;
  exports com.evdero.common.dto.oracle;
  exports com.evdero.common.enums;
  exports com.evdero.common.io;
  exports com.evdero.common.response;
  exports com.evdero.common.utils;

  // Table cells read DTO properties by reflection.
  opens com.evdero.common.dto to javafx.base;
}
