package com.evdero.common.enums;

// Stand-in for the host application's API: the kinds of objects in the database tree.

public enum ObjectType {
  TABLE,
  VIEW,
  FUNCTION,
  PROCEDURE,
  TRIGGER,
  INDEX,
  SEQUENCE,
  CONSTRAINT,
  MATERIALIZED_VIEW,
  TABLESPACE,
  SYNONYM,
  DATABASE_LINK,
  DBMS_JOB,
  DIRECTORY,
  PACKAGE,
  EXTENSION,
  TYPE,
  SECRET,
  EVENT
}
