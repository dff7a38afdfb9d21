package com.evdero.common.dto;

// Stand-in for the host application's API: a statement to run, parsed with JSqlParser.

import com.evdero.common.utils.UUIDUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;

@Data
public class SqlWrapper {

  /** A PL/SQL block: an anonymous block or the creation of a stored unit. */
  private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*(?:DECLARE|BEGIN)\\b.*");
  private static final Pattern CREATE_UNIT = Pattern.compile("(?is)^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
          + "(?:EDITIONABLE\\s+|NONEDITIONABLE\\s+)?(?:PROCEDURE|FUNCTION|PACKAGE(?:\\s+BODY)?|TYPE(?:\\s+BODY)?|TRIGGER)"
          + "\\s+((?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?).*");

  @Setter(AccessLevel.NONE)
  private String sql;
  /** Id under which a running statement can be cancelled. */
  private String executionId = UUIDUtil.randomString();
  private List<Object> inParams = new ArrayList<>();
  /** SQL types, type names and labels of the OUT parameters that follow the IN parameters. */
  private List<Integer> outTypes = new ArrayList<>();
  private List<String> outTypeNames = new ArrayList<>();
  private List<String> outLabels = new ArrayList<>();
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
  private boolean sqlBlock;
  /** Whether the statement creates a stored unit (procedure, function, package, type, trigger). */
  private boolean createFunctional;
  /** The unit's name as written, e.g. "S.P". */
  private String functionalName;
  /** The select list of a plain select. */
  private List<SelectItem<?>> selectItems = new ArrayList<>();
  /** Column label to the table the column comes from, for the plain columns of a select. */
  private Map<String, String> columnTableMap = new LinkedHashMap<>();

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

  public SqlWrapper(String sql, List<Object> inParams, List<Integer> outTypes, List<String> outTypeNames, List<String> outLabels) {

    this(sql, inParams);
    this.outTypes = outTypes;
    this.outTypeNames = outTypeNames;
    this.outLabels = outLabels;
  }

  /** Sets the text and parses it again. */
  public void setSql(String sql) {

    this.sql = sql;
    statement = null;
    defaultTable = null;
    select = simpleSelect = insert = DML = sqlBlock = createFunctional = false;
    functionalName = null;
    selectItems.clear();
    columnTableMap.clear();
    Matcher unit = CREATE_UNIT.matcher(sql);
    if (unit.matches()) {
      sqlBlock = createFunctional = true;
      functionalName = unit.group(1);
    }
    sqlBlock |= BLOCK.matcher(sql).matches();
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
        selectItems.addAll(ps.getSelectItems());
        for (SelectItem<?> item : ps.getSelectItems()) {
          if (item.getExpression() instanceof Column c) {
            String qualifier = c.getTable() == null ? null : c.getTable().getName();
            boolean own = qualifier == null || qualifier.equalsIgnoreCase(t.getAlias() == null ? t.getName() : t.getAlias().getName());
            columnTableMap.put(item.getAlias() != null ? item.getAlias().getName() : c.getColumnName(), own ? t.getName() : qualifier);
          }
        }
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
