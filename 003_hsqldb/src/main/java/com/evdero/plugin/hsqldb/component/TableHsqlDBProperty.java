/*
 * Table property editor for HyperSQL. It loads its FXML with itself as root and controller, then
 * wires the column-type, nullable and constraint-type cells so that each edit updates the row
 * model and calls updateSql. It overrides the base class's statement builders with HSQLDB syntax.
 * saveTable splits the script area into statements and runs them one by one for the session
 * through DesktopApp.client; only when all of them succeed does it fire TABLE_SAVED and reload.
 * Edit cells are locked while busyProperty is true, and saveTable holds it true for the whole run.
 */
package com.evdero.plugin.hsqldb.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableHsqlDBProperty extends TableProperty {

  /**
   * FXMLLoader injects these from the matching fx:id entries; this class sets no factories on
   * them.
   */
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefTable;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

  public TableHsqlDBProperty(Database database, String sessionId, String schemaName, String tableName) {

    // The base constructor runs before fxmlLoader.load() calls initialize(), so the database used
    // there is already set. A failed load is only logged and leaves the @FXML fields null.
    super(sessionId, schemaName, tableName, database);

    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-hsqldb-property.fxml"), ResourceBundleHolder.bundle);
    fxmlLoader.setRoot(this);
    fxmlLoader.setController(this);

    try {
      fxmlLoader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }

  }

  /**
   * FXMLLoader calls this after injecting the fields. Base wiring runs first, then the HSQLDB
   * cells, and reloadData() runs last so rows arrive only after the cells are configured.
   */
  @Override
  @FXML
  public void initialize() {

    super.initialize();
    tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
    tcColTypeName.setCellFactory(column -> {
      // The type choices come from the dialect, and each cell is editable only while no save is
      // running.
      ComboBoxTableCell<DbColumn, String> cell = new ComboBoxTableCell<>(database.getDialect().getTypeNames());
      cell.editableProperty().bind(busyProperty.not());
      return cell;
    });
    tcColTypeName.setOnEditCommit(event -> {
      DbColumn dbColumn = (DbColumn) event.getRowValue();
      dbColumn.setTypeName(event.getNewValue());
      // The JDBC type is derived from the chosen name through the dialect, so typeName and type
      // stay in step before the script is rebuilt.
      dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
      updateSql();
    });
    tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
    tcColNullable.setCellFactory(column -> {
      // Each call makes a new property from the row's flag; its listener writes the toggle back to
      // the DbColumn and rebuilds the SQL.
      CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(index -> {
        DbColumn data = tvColumns.getItems().get(index);
        SimpleBooleanProperty booleanProperty = new SimpleBooleanProperty(data.isNullable());
        booleanProperty.addListener((observable, oldValue, newValue) -> {
          data.setNullable(newValue);
          updateSql();
        });
        return booleanProperty;
      }, null);
      cell.editableProperty().bind(busyProperty.not());
      return cell;
    });
    tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));

    // Keys are display labels and values are constraint codes; cells store codes and show labels.
    Map<String, String> consMap = database.getDialect().getTableConstraintMap();
    StringConverter<String> conTypeConverter = new StringConverter<>() {

      @Override
      public String toString(String type) {

        // This is a reverse lookup by value. An unmapped code shows as "", and if several labels
        // share a code, the first in map iteration order wins.
        return consMap.entrySet().stream().filter(entry -> entry.getValue().equals(type)).map(Map.Entry::getKey).findFirst().orElse("");
      }

      @Override
      public String fromString(String string) {

        // An unknown label yields null.
        return consMap.get(string);
      }
    };
    tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
    tcConType.setOnEditCommit(event -> {
      DbTable.Constraint constraint = (DbTable.Constraint) event.getRowValue();
      constraint.setType(event.getNewValue());
      updateSql();
    });

    reloadData();
  }

  /**
   * The default is appended verbatim, so a string default must carry its own quotes; a blank
   * default is left out. Example: PUBLIC.T, column AGE INTEGER, default 0, not nullable gives
   * "ALTER TABLE PUBLIC.T ADD COLUMN AGE INTEGER DEFAULT 0 NOT NULL;".
   */
  @Override
  protected String getColumnAddStatement(DbColumn dbColumn) {

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" ADD COLUMN ")
            .append(dbColumn.getName()).append(" ").append(dbColumn.getTypeName());

    // HSQLDB takes the default before the nullability.
    if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
      sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
    }

    sqlBuilder.append(" ").append(dbColumn.isNullable() ? "NULL" : "NOT NULL").append(";");
    return sqlBuilder.toString();
  }

  @Override
  protected String getColumnAlterStatement(DbColumn dbColumn) {

    StringBuilder sqlBuilder = new StringBuilder();
    String alterColumn = "ALTER TABLE " + dbTable.getSchemaName() + "." + dbTable.getName() + " ALTER COLUMN " + dbColumn.getName();
    // HSQLDB changes the type, the nullability and the default of a column in separate statements.
    sqlBuilder.append(alterColumn).append(" SET DATA TYPE ").append(dbColumn.getTypeName());
    // Type, nullability and default are always rewritten, even when only one of them changed. A
    // nullable BIGINT column with no default gives SET DATA TYPE BIGINT, DROP NOT NULL and DROP
    // DEFAULT, joined by ";\n".
    sqlBuilder.append(";\n").append(alterColumn).append(dbColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
    if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
      sqlBuilder.append(";\n").append(alterColumn).append(" SET DEFAULT ").append(dbColumn.getValue());
    } else {
      sqlBuilder.append(";\n").append(alterColumn).append(" DROP DEFAULT");
    }

    sqlBuilder.append(";");
    return sqlBuilder.toString();
  }

  /**
   * No column comment statement is produced, so comment edits add nothing to the script.
   */
  @Override
  protected String getColumnCommentStatement(DbColumn dbColumn) {

    return "";
  }

  @Override
  protected String getConstraintAddStatement(DbTable.Constraint constraint) {

    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" ADD CONSTRAINT ")
            .append(constraint.getName()).append(" ");

    // The codes p, c, u and f map to PRIMARY KEY, CHECK, UNIQUE and FOREIGN KEY, and the condition
    // is inserted verbatim. Example: "u", UQ_A, "A" gives "ALTER TABLE S.T ADD CONSTRAINT UQ_A
    // UNIQUE (A);".
    switch (constraint.getType()) {
      case "p" -> {
        sqlBuilder.append("PRIMARY KEY (").append(constraint.getCondition()).append(");");
      }
      case "c" -> {
        sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(");");
      }
      case "u" -> {
        sqlBuilder.append("UNIQUE (").append(constraint.getCondition()).append(");");
      }
      case "f" -> {
        sqlBuilder.append("FOREIGN KEY (").append(constraint.getCondition()).append(")").append(" REFERENCES ").append(constraint.getRefSchema())
                .append(".").append(constraint.getRefTable()).append(" (").append(constraint.getRefColumns()).append(");");
      }

      default -> {
        log.info("Unsupported constraint type: {}", constraint.getType());
      }
    }
    return sqlBuilder.toString();
  }

  @Override
  protected String getIndexAddStatement(DbTable.Index index) {

    // Column names are joined with ", ", so IX on [A, B] gives "CREATE INDEX IX ON S.T (A, B);".
    return "CREATE INDEX " + index.getIndexName() + " ON " + dbTable.getSchemaName() + "." + dbTable.getName() + " (" + String
            .join(", ", index.getColumnNames()) + ");";
  }

  public String getPartitionAddStatement(TreeItem<DbTable.Partition> partitionItem) {

    return "";
  }

  @Override
  public void updateSql() {

    super.updateSql();
  }

  /**
   * The three table views are replaced, not appended to. The column-name choices for index and
   * constraint cells are rebuilt from the current columns on every load.
   */
  protected void loadData() {

    tfSchema.setText(dbTable.getSchemaName());
    tfName.setText(dbTable.getName());
    tfComment.setText(dbTable.getComment());
    tfNumRows.setText(Long.toString(dbTable.getRowCount()));
    //Columns
    tvColumns.getItems().setAll(dbTable.getColumns());
    tvColumns.refresh();
    //Indices
    String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
    tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
    //Constraints
    tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
    tvCons.getItems().setAll(dbTable.getConstraints());
    tvCons.refresh();
    //Indices
    tvIndices.getItems().setAll(dbTable.getIndices());
    tvIndices.refresh();
  }

  /**
   * Statements run in order, and the first result other than 200 stops the loop with an error
   * message. That skips the saved event and the reload, and the statements already sent are not
   * reverted here.
   */
  protected void saveTable() {

    String allSql = sqlArea.getText();

    if (allSql.isBlank()) {
      return;
    }

    // Set before any statement runs; the finally block clears it whether the method returns
    // normally, returns early or throws.
    busyProperty.set(true);

    try {

      // Statements are split on ";" outside quotes and "--" line comments, so a ";" inside a
      // string literal or default stays in its statement.
      for (String sql : splitStatements(allSql)) {
        if (!sql.isBlank()) {
          SqlWrapper sqlWrapper = new SqlWrapper(sql);
          Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);

          if (result.getCode() != 200) {
            log.error("Failed to execute sql: {}", result.getMsg());
            fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
            return;
          }
        }
      }

      // Reached only when every statement succeeded.
      DbObject dbObject = new DbObject();
      dbObject.setObjectId(dbTable.getObjectId());
      dbObject.setSchemaName(dbTable.getSchemaName());
      dbObject.setObjectName(dbTable.getName());
      dbObject.setObjectType(ObjectType.TABLE);
      dbObject.setComment(dbTable.getComment());
      fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));
      savedProperty.set(true);
      reloadData();
    } finally {
      busyProperty.set(false);
    }
  }

  /** Splits the script on ';' outside quotes and "--" line comments. */
  private List<String> splitStatements(String sql) {
    // Trace: "SELECT 'a;b'; -- c;\nSELECT 1" gives ["SELECT 'a;b'", " -- c;\nSELECT 1"]. A
    // trailing ';' adds an empty last entry, which saveTable skips as blank.
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    // Holds the open quote character, or 0 outside quotes. Only the same character closes it, and
    // a doubled '' closes and reopens, keeping 'it''s' whole.
    char quote = 0;
    boolean lineComment = false;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (lineComment) {
        // A comment ends at its newline; its characters, including any ';', stay in the current
        // statement.
        if (c == '\n') lineComment = false;
      } else if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '\'' || c == '"' || c == '`') {
        quote = c;
      } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
        lineComment = true;
      } else if (c == ';') {
        statements.add(current.toString());
        current.setLength(0);
        // The separating ';' goes into neither statement.
        continue;
      }
      current.append(c);
    }
    statements.add(current.toString());
    return statements;
  }
}
