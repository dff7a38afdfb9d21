package com.evdero.common.dto;

// Stand-in for the host application's API: a statement to run, parsed with JSqlParser.

import com.evdero.common.utils.UUIDUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

@Data
public class SqlWrapper {

  @Setter(AccessLevel.NONE)
  private String sql;
  /** Id under which a running statement can be cancelled. */
  private String executionId = UUIDUtil.randomString();
  private List<Object> inParams = new ArrayList<>();
  private boolean autoCommit;
  /** Whether the statement goes into the history. */
  private boolean remember = true;
  /** A statement the client issues itself rather than one the user typed. */
  private boolean system;
  /** The parsed statement; null when the parser does not know the text. */
  private Statement statement;
  /** The table a single-table statement reads or changes. */
  private Table defaultTable;
  private String tableName;
  private boolean select;
  private boolean simpleSelect;
  private boolean insert;
  private boolean DML;

  public SqlWrapper(String sql) {

    setSql(sql);
  }

  public SqlWrapper(String sql, boolean remember) {

    this(sql);
    this.remember = remember;
  }

  public SqlWrapper(String sql, List<Object> inParams) {

    this(sql);
    this.inParams = inParams;
  }

  /** Sets the text and parses it again. */
  public void setSql(String sql) {

    this.sql = sql;
    statement = null;
    defaultTable = null;
    select = simpleSelect = insert = DML = false;
    try {
      statement = CCJSqlParserUtil.parse(sql);
    } catch (Exception | Error e) {
      // Text the parser does not know stays unparsed.
    }
    if (statement instanceof Select s) {
      select = true;
      if (s instanceof PlainSelect ps && ps.getFromItem() instanceof Table t) {
        defaultTable = t;
        simpleSelect = ps.getJoins() == null || ps.getJoins().isEmpty();
      }
    } else if (statement instanceof Insert s) {
      insert = DML = true;
      defaultTable = s.getTable();
    } else if (statement instanceof Update s) {
      DML = true;
      defaultTable = s.getTable();
    } else if (statement instanceof Delete s) {
      DML = true;
      defaultTable = s.getTable();
    } else if (statement instanceof Merge s) {
      DML = true;
      defaultTable = s.getTable();
    }
    tableName = defaultTable == null ? null : defaultTable.getName();
  }
}
