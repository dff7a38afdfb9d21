package com.evdero.sqlife.base;

// Stand-in for the host application's API: the desktop table-properties view. It loads the table
// through the client, lets the columns, constraints and indexes be edited, shows the ALTER
// statements that the plug-in builds for the changes, and saves through the plug-in.

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.response.Result;
import com.evdero.codearea.CodeArea;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.web.base.JobRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.VBox;

public abstract class TableProperty extends VBox {

  private static final AtomicInteger NEW_IDS = new AtomicInteger();

  protected final String sessionId;
  protected final String schemaName;
  protected final String tableName;
  protected final Database database;
  protected DbTable dbTable;
  /** The table as loaded, to diff the edits against. */
  protected DbTable originalTable;
  protected final BooleanProperty busyProperty = new SimpleBooleanProperty();
  protected final BooleanProperty savedProperty = new SimpleBooleanProperty();

  @FXML
  protected TextField tfSchema;
  @FXML
  protected TextField tfName;
  @FXML
  protected TextField tfComment;
  @FXML
  protected TextField tfNumRows;
  @FXML
  protected TableView<DbColumn> tvColumns;
  @FXML
  protected TableColumn<DbColumn, String> tcColName;
  @FXML
  protected TableColumn<DbColumn, String> tcColTypeName;
  @FXML
  protected TableColumn<DbColumn, Boolean> tcColNullable;
  @FXML
  protected TableColumn<DbColumn, String> tcColDefault;
  @FXML
  protected TableColumn<DbColumn, String> tcColComment;
  @FXML
  protected TableView<DbTable.Constraint> tvCons;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConName;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConType;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConColumns;
  @FXML
  protected TableColumn<DbTable.Constraint, Boolean> tcConEnabled;
  @FXML
  protected TableView<DbTable.Index> tvIndices;
  @FXML
  protected TableColumn<DbTable.Index, String> tcIndexSchema;
  @FXML
  protected TableColumn<DbTable.Index, String> tcIndexName;
  @FXML
  protected TableColumn<DbTable.Index, String> tcIndexType;
  @FXML
  protected TableColumn<DbTable.Index, String> tcIndexColumns;
  @FXML
  protected TableView<DbTrigger> tvTriggers;
  @FXML
  protected CodeArea sqlArea;
  @FXML
  protected Button btnAddColumn;
  @FXML
  protected Button btnDropColumn;
  @FXML
  protected Button btnAddConstraint;
  @FXML
  protected Button btnDropConstraint;
  @FXML
  protected Button btnAddIndex;
  @FXML
  protected Button btnDropIndex;
  @FXML
  protected Button btnSave;

  protected TableProperty(String sessionId, String schemaName, String tableName, Database database) {

    this.sessionId = sessionId;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.database = database;
  }

  /** Cell factories, editing and buttons shared by all plug-ins; called from the subclass's initialize. */
  @FXML
  public void initialize() {

    for (TableView<?> table : List.of(tvColumns, tvCons, tvIndices)) {
      table.editableProperty().bind(busyProperty.not());
    }
    text(tcColName, DbColumn::getName, DbColumn::setName);
    text(tcColTypeName, DbColumn::getTypeName, DbColumn::setTypeName);
    text(tcColDefault, DbColumn::getValue, DbColumn::setValue);
    text(tcColComment, DbColumn::getComment, DbColumn::setComment);
    // Ticking Nullable changes the column and the statements.
    tcColNullable.setCellValueFactory(cd -> {
      SimpleBooleanProperty nullable = new SimpleBooleanProperty(cd.getValue().isNullable());
      nullable.addListener((observable, was, now) -> {
        cd.getValue().setNullable(now);
        updateSql();
      });
      return nullable;
    });
    tcColNullable.setCellFactory(CheckBoxTableCell.forTableColumn(tcColNullable));
    text(tcConName, DbTable.Constraint::getName, DbTable.Constraint::setName);
    text(tcConType, DbTable.Constraint::getType, DbTable.Constraint::setType);
    tcConColumns.setCellValueFactory(cd -> new SimpleStringProperty(String.join(",", cd.getValue().getColumnNames())));
    tcConColumns.setOnEditCommit(e -> {
      DbTable.Constraint constraint = e.getRowValue();
      List<String> names = ListViewTableCell.split(e.getNewValue(), ",");
      // Key constraints keep their column list as the condition, as the workers load them.
      String condition = constraint.getCondition();
      if (condition == null || condition.isBlank() || condition.equals(String.join(", ", constraint.getColumnNames()))) {
        constraint.setCondition(String.join(", ", names));
      }
      constraint.setColumnNames(new ArrayList<>(names));
      updateSql();
    });
    if (tcConEnabled != null) {
      tcConEnabled.setCellValueFactory(cd -> new SimpleBooleanProperty(cd.getValue().isStatus()));
      tcConEnabled.setCellFactory(CheckBoxTableCell.forTableColumn(tcConEnabled));
    }
    text(tcIndexName, DbTable.Index::getIndexName, DbTable.Index::setIndexName);
    // Views without a schema or type column for indexes leave these out of their FXML.
    if (tcIndexSchema != null) {
      tcIndexSchema.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getSchemaName()));
    }
    if (tcIndexType != null) {
      tcIndexType.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getType()));
      tcIndexType.setOnEditCommit(e -> {
        e.getRowValue().setType(e.getNewValue());
        updateSql();
      });
    }
    tcIndexColumns.setCellValueFactory(cd -> new SimpleStringProperty(String.join(",", cd.getValue().getColumnNames())));
    tcIndexColumns.setOnEditCommit(e -> {
      e.getRowValue().setColumnNames(new ArrayList<>(ListViewTableCell.split(e.getNewValue(), ",")));
      updateSql();
    });
    button(btnAddColumn, this::onBtnAddColumnClick);
    button(btnDropColumn, this::onBtnDropColumnClick);
    button(btnAddConstraint, this::onBtnAddConstraintClick);
    button(btnDropConstraint, e -> drop(tvCons, dbTable.getConstraints()));
    button(btnAddIndex, this::onBtnAddIndexClick);
    button(btnDropIndex, e -> drop(tvIndices, dbTable.getIndices()));
    button(btnSave, e -> saveTable());
  }

  protected <T> void text(TableColumn<T, String> column, Function<T, String> getter, java.util.function.BiConsumer<T, String> setter) {

    column.setCellValueFactory(cd -> new SimpleStringProperty(getter.apply(cd.getValue())));
    column.setCellFactory(TextFieldTableCell.forTableColumn());
    column.setOnEditCommit(e -> {
      setter.accept(e.getRowValue(), e.getNewValue());
      updateSql();
    });
  }

  private void button(Button button, javafx.event.EventHandler<ActionEvent> handler) {

    button.setOnAction(handler);
    button.disableProperty().bind(busyProperty);
  }

  /** Loads the table through the client, keeps a copy to diff against, and shows it. */
  protected void reloadData() {

    busyProperty.set(true);
    try {
      Result<? extends DbTableOrView> result = DesktopApp.client.getTableAndView(sessionId, schemaName, tableName);
      if (result.getCode() != 200 || !(result.getData() instanceof DbTable table)) {
        fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
        return;
      }
      dbTable = table;
      originalTable = JobRunner.MAPPER.convertValue(table, DbTable.class);
      loadData();
    } finally {
      busyProperty.set(false);
    }
    updateSql();
  }

  /** Puts the statements for every change since the load into the SQL area. */
  public void updateSql() {

    if (dbTable == null || originalTable == null) {
      return;
    }
    String table = dbTable.getSchemaName() + "." + dbTable.getName();
    List<String> sql = new ArrayList<>();
    for (DbColumn column : dbTable.getColumns()) {
      DbColumn old = originalTable.getColumns().stream().filter(c -> c.getObjectId() == column.getObjectId()).findFirst().orElse(null);
      if (column.getName() == null || column.getName().isBlank()) {
        continue;
      }
      if (old == null) {
        sql.add(getColumnAddStatement(column));
        continue;
      }
      if (!Objects.equals(column.getName(), old.getName()) || !Objects.equals(column.getTypeName(), old.getTypeName())
              || column.isNullable() != old.isNullable() || !Objects.equals(column.getValue(), old.getValue())) {
        sql.add(getColumnAlterStatement(column));
      }
      if (!Objects.equals(column.getComment(), old.getComment())) {
        sql.add(getColumnCommentStatement(column));
      }
    }
    originalTable.getColumns().stream().filter(old -> dbTable.getColumns().stream().noneMatch(c -> c.getObjectId() == old.getObjectId()))
            .forEach(old -> sql.add("ALTER TABLE " + table + " DROP COLUMN " + old.getName() + ";"));
    for (DbTable.Constraint constraint : dbTable.getConstraints()) {
      if (constraint.getName() != null && !constraint.getName().isBlank()
              && originalTable.getConstraints().stream().noneMatch(c -> c.getObjectId() == constraint.getObjectId())) {
        sql.add(getConstraintAddStatement(constraint));
      }
    }
    originalTable.getConstraints().stream()
            .filter(old -> dbTable.getConstraints().stream().noneMatch(c -> c.getObjectId() == old.getObjectId()))
            .forEach(old -> sql.add("ALTER TABLE " + table + " DROP CONSTRAINT " + old.getName() + ";"));
    for (DbTable.Index index : dbTable.getIndices()) {
      if (index.getIndexName() != null && !index.getIndexName().isBlank()
              && originalTable.getIndices().stream().noneMatch(i -> i.getObjectId() == index.getObjectId())) {
        sql.add(getIndexAddStatement(index));
      }
    }
    originalTable.getIndices().stream().filter(old -> dbTable.getIndices().stream().noneMatch(i -> i.getObjectId() == old.getObjectId()))
            .forEach(old -> sql.add("DROP INDEX " + old.getSchemaName() + "." + old.getIndexName() + ";"));
    sqlArea.setText(String.join("\n", sql.stream().filter(s -> s != null && !s.isBlank())
            .map(s -> s.strip().endsWith(";") ? s.strip() : s.strip() + ";").toList()));
  }

  protected void onBtnAddColumnClick(ActionEvent event) {

    DbColumn column = new DbColumn();
    column.setObjectId(newId());
    column.setSchemaName(dbTable.getSchemaName());
    column.setTableName(dbTable.getName());
    column.setNullable(true);
    dbTable.getColumns().add(column);
    tvColumns.getItems().add(column);
  }

  protected void onBtnDropColumnClick(ActionEvent event) {

    drop(tvColumns, dbTable.getColumns());
  }

  protected void onBtnAddConstraintClick(ActionEvent event) {

    DbTable.Constraint constraint = new DbTable.Constraint();
    constraint.setObjectId(newId());
    constraint.setSchemaName(dbTable.getSchemaName());
    constraint.setTableName(dbTable.getName());
    // A new constraint starts as the dialect's first constraint type.
    constraint.setType(database.getDialect().getTableConstraintMap().values().stream().findFirst().orElse(null));
    dbTable.getConstraints().add(constraint);
    tvCons.getItems().add(constraint);
  }

  protected void onBtnAddIndexClick(ActionEvent event) {

    DbTable.Index index = new DbTable.Index();
    index.setObjectId(newId());
    index.setSchemaName(dbTable.getSchemaName());
    index.setTableName(dbTable.getName());
    dbTable.getIndices().add(index);
    tvIndices.getItems().add(index);
  }

  private <T> void drop(TableView<T> view, List<T> list) {

    T selected = view.getSelectionModel().getSelectedItem();
    if (selected != null) {
      list.removeIf(item -> item == selected);
      view.getItems().remove(selected);
      updateSql();
    }
  }

  private static int newId() {

    return -NEW_IDS.incrementAndGet();
  }

  protected abstract void loadData();

  protected abstract void saveTable();

  protected abstract String getColumnAddStatement(DbColumn dbColumn);

  protected abstract String getColumnAlterStatement(DbColumn dbColumn);

  protected abstract String getColumnCommentStatement(DbColumn dbColumn);

  protected abstract String getConstraintAddStatement(DbTable.Constraint constraint);

  protected abstract String getIndexAddStatement(DbTable.Index index);
}
