package com.evdero.sqlife.component.mysql;

// Stand-in for the host application's API: the table-properties view of MySQL-family plug-ins,
// with the table status, triggers and partitions, and MySQL's ALTER statements. The subclass
// loads its FXML in initialize(), which this class calls once (FXMLLoader calls the
// Initializable form instead), then loads the table.

import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.component.Database;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

public abstract class TableMySQLProperty extends TableProperty implements Initializable {

  @FXML
  protected TextField tfEngine;
  @FXML
  protected TextField tfRowFormat;
  @FXML
  protected TextField tfIndexLength;
  @FXML
  protected TextField tfDataLength;
  @FXML
  protected TextField tfAvgRowLength;
  @FXML
  protected TextField tfMaxDataLength;
  @FXML
  protected TextField tfDataFree;
  @FXML
  protected Spinner<Long> tfAutoIncrement;
  @FXML
  protected TextField tfCreateTime;
  @FXML
  protected TextField tfUpdateTime;
  @FXML
  protected TextField tfCheckTime;
  @FXML
  protected TextField tfCollation;
  @FXML
  protected TextField tfChecksum;
  @FXML
  protected TextField tfCreateOptions;
  @FXML
  protected TextField tfLastAnalyzed;
  @FXML
  protected TextField tfPartitionType;
  @FXML
  protected TextField tfPartitionColumns;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefTable;
  @FXML
  protected TableColumn<DbTable.Constraint, String> tcConRefColumns;
  @FXML
  protected TableColumn<DbTrigger, String> tcTriggerName;
  @FXML
  protected TableColumn<DbTrigger, String> tcTriggerTiming;
  @FXML
  protected TableColumn<DbTrigger, String> tcTriggerEvent;
  @FXML
  protected Tab tabPartition;
  @FXML
  protected TreeTableView<DbTable.Partition> tvPartitions;
  @FXML
  protected TreeTableColumn<DbTable.Partition, String> ttcPartitionName;
  @FXML
  protected TreeTableColumn<DbTable.Partition, String> ttcPartitionType;
  @FXML
  protected TreeTableColumn<DbTable.Partition, String> ttcPartitionValue;
  @FXML
  protected TreeTableColumn<DbTable.Partition, Long> ttcPartitionRows;

  protected TableMySQLProperty(Database database, String sessionId, String schemaName, String tableName) {

    super(sessionId, schemaName, tableName, database);
    initialize();
    reloadData();
  }

  /** FXMLLoader calls this form; the view is set up once by the constructor. */
  @Override
  public void initialize(URL location, ResourceBundle resources) {
  }

  @Override
  @FXML
  public void initialize() {

    super.initialize();
    tfAutoIncrement.setValueFactory(new SpinnerValueFactory<>() {

      @Override
      public void decrement(int steps) {

        setValue(getValue() - steps);
      }

      @Override
      public void increment(int steps) {

        setValue(getValue() + steps);
      }
    });
    tfAutoIncrement.getValueFactory().setValue(0L);
    text(tcConRefSchema, DbTable.Constraint::getRefSchema, DbTable.Constraint::setRefSchema);
    text(tcConRefTable, DbTable.Constraint::getRefTable, DbTable.Constraint::setRefTable);
    tcConRefColumns.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getRefColumns()));
    tcConRefColumns.setOnEditCommit(e -> {
      e.getRowValue().setRefColumns(e.getNewValue());
      updateSql();
    });
    tcTriggerName.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getName()));
    tcTriggerTiming.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getType()));
    tcTriggerEvent.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getEvent()));
    ttcPartitionName.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getValue().getName()));
    ttcPartitionType.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getValue().getChildPartitionType()));
    ttcPartitionValue.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getValue().getHighValue()));
    ttcPartitionRows.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getValue().getRowCount()));
  }

  /** Tree items of the partitions, each with its subpartitions as children. */
  protected List<TreeItem<DbTable.Partition>> getTreeItemRecursive(List<DbTable.Partition> partitions) {

    return partitions.stream().map(partition -> {
      TreeItem<DbTable.Partition> item = new TreeItem<>(partition);
      item.getChildren().setAll(getTreeItemRecursive(partition.getSubPartitions()));
      item.setExpanded(true);
      return item;
    }).toList();
  }

  private String table() {

    return dbTable.getSchemaName() + "." + dbTable.getName();
  }

  /** The column definition after its name: type, null, default and comment. */
  private static String definition(DbColumn column) {

    return column.getTypeName() + (column.isNullable() ? " null" : " not null")
            + (column.getValue() != null && !column.getValue().isBlank() ? " default " + column.getDefaultValue() : "")
            + (column.getComment() != null && !column.getComment().isBlank() ? " comment '" + column.getComment().replace("'", "''") + "'" : "");
  }

  @Override
  protected String getColumnAddStatement(DbColumn column) {

    return "alter table " + table() + " add column " + column.getName() + " " + definition(column) + ";";
  }

  /** MySQL changes a column by restating its whole definition; a rename uses CHANGE. */
  @Override
  protected String getColumnAlterStatement(DbColumn column) {

    DbColumn old = originalTable.getColumns().stream().filter(c -> c.getObjectId() == column.getObjectId()).findFirst().orElse(column);
    return "alter table " + table() + " change " + old.getName() + " " + column.getName() + " " + definition(column) + ";";
  }

  @Override
  protected String getColumnCommentStatement(DbColumn column) {

    return "alter table " + table() + " modify " + column.getName() + " " + definition(column) + ";";
  }

  @Override
  protected String getConstraintAddStatement(DbTable.Constraint constraint) {

    String columns = String.join(", ", constraint.getColumnNames());
    return "alter table " + table() + " add constraint " + constraint.getName() + switch (constraint.getType()) {
      case "PRIMARY KEY" -> " primary key (" + columns + ");";
      case "UNIQUE" -> " unique (" + columns + ");";
      case "FOREIGN KEY" -> " foreign key (" + columns + ") references " + constraint.getRefSchema() + "." + constraint.getRefTable()
              + " (" + constraint.getRefColumns() + ");";
      default -> " check (" + constraint.getCondition() + ");";
    };
  }

  @Override
  protected String getIndexAddStatement(DbTable.Index index) {

    String kind = index.isUnique() ? "unique " : "FULLTEXT".equals(index.getType()) || "SPATIAL".equals(index.getType()) ? index.getType().toLowerCase() + " " : "";
    String using = "BTREE".equals(index.getType()) || "HASH".equals(index.getType()) ? " using " + index.getType().toLowerCase() : "";
    return "create " + kind + "index " + index.getIndexName() + " on " + table() + " (" + String.join(", ", index.getColumnNames()) + ")" + using + ";";
  }
}
