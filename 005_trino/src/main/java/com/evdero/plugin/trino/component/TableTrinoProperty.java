/*
 * A table property panel for Trino that mostly displays a table and blocks structural edits. The
 * constructor calls super first, then loads table-trino-property.fxml with this object as root and
 * controller. The loader then calls initialize(), which sets up the type and nullable column
 * cells, turns off editing for the table, constraints and indexes, and triggers reloadData(). The
 * add, drop, save, constraint and index actions only fire an OperationNotSupported tip. SQL is
 * generated only for adding a column and for changing a column's type; the comment, constraint and
 * index statements are empty strings.
 */
package com.evdero.plugin.trino.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.cell.EditableComboBoxCell;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class TableTrinoProperty extends TableProperty {

    public TableTrinoProperty(Database database, String sessionId, String schemaName, String tableName) {
        // Runs before the FXML load, so database and the names are handed over before the loader
        // calls initialize(), which reads them.
        super(sessionId, schemaName, tableName, database);

        FXMLLoader fxmlLoader = new FXMLLoader(
                getClass().getResource("table-trino-property.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // Each type cell offers the dialect's type names and can be edited only while
            // busyProperty is false.
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        // A committed type name also updates the column's SQL type code through the dialect, and
        // then updateSql() regenerates the statements.
        tcColTypeName.setOnEditCommit((event) -> {
            DbColumn dbColumn = event.getRowValue();
            String typeName = event.getNewValue();
            dbColumn.setTypeName(typeName);
            dbColumn.setType(database.getDialect().getSqlType(typeName));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // The callback creates a new property for each row index, seeded from that row's
            // nullable flag. Toggling it writes back to the DbColumn and calls updateSql(). The
            // null second argument means no StringConverter is used.
            var cell = new CheckBoxTableCell<DbColumn, Boolean>(
                    (Integer index) -> {
                        DbColumn data = tvColumns.getItems().get(index);
                        SimpleBooleanProperty booleanProperty = new SimpleBooleanProperty(data.isNullable());
                        booleanProperty.addListener((observable, oldValue, newValue) -> {
                            data.setNullable(newValue);
                            updateSql();
                        });
                        return booleanProperty;
                    },
                    null
            );
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        // These calls run after the cell factories, so the column and table editable flags end up
        // false even though the cells bind their own editable state to busyProperty.
        disableTableEditing();
        disableConstraintEditing();
        disableIndexEditing();

        // Loads the table data last, once every column is configured.
        reloadData();
    }

    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        // Without a name or a type no statement can be formed, so an empty string is returned.
        if (dbColumn == null || dbColumn.getName() == null || dbColumn.getTypeName() == null) {
            return "";
        }
        StringBuilder sqlBuilder = new StringBuilder();
        // For column id with type bigint, value 0, not nullable and comment it's, this yields
        // ALTER TABLE <schema>.<table> ADD COLUMN <regularized id> bigint DEFAULT 0 NOT NULL
        // COMMENT 'it''s'; The default value is inserted as written, so a string default must
        // already carry its quotes.
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMN ").append(regularize(dbColumn.getName()))
                .append(" ").append(dbColumn.getTypeName());
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
        }
        if (!dbColumn.isNullable()) {
            sqlBuilder.append(" NOT NULL");
        }
        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            sqlBuilder.append(" COMMENT '").append(escapeSqlLiteral(dbColumn.getComment())).append("'");
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        if (dbColumn == null || dbColumn.getName() == null || dbColumn.getTypeName() == null) {
            return "";
        }
        StringBuilder sqlBuilder = new StringBuilder();
        // Only the data type is emitted; changes to the nullability, default or comment of an
        // existing column produce no SQL here.
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ALTER COLUMN ").append(regularize(dbColumn.getName()))
                .append(" SET DATA TYPE ").append(dbColumn.getTypeName());
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        // Column comments are written inline by getColumnAddStatement, so no separate comment
        // statement is produced.
        return "";
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        return "";
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void onBtnAddColumnClick(ActionEvent actionEvent) {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    @Override
    protected void onBtnDropColumnClick(ActionEvent actionEvent) {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    @Override
    protected void loadData() {
        // Fills the form from dbTable, which must be non-null here; tfNumRows shows the row count
        // as a decimal string.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();
        // The table's column names become the choices for the comma-separated column cells of the
        // index and constraint tables.
        String[] columnNames = dbTable.getColumns().stream()
                .map(DbColumn::getName)
                .toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();
        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();
    }

    @Override
    protected void saveTable() {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    private void disableTableEditing() {
        // Each property is unbound before it is set, because JavaFX throws when a bound property
        // is set. Without the unbind, these calls would fail wherever the FXML or the base class
        // had bound them.
        btnSave.disableProperty().unbind();
        btnSave.setDisable(true);

        btnAddColumn.disableProperty().unbind();
        btnAddColumn.setDisable(true);

        btnDropColumn.disableProperty().unbind();
        btnDropColumn.setDisable(true);

        tfName.editableProperty().unbind();
        tfName.setEditable(false);

        tfComment.editableProperty().unbind();
        tfComment.setEditable(false);

        tvColumns.editableProperty().unbind();
        tvColumns.setEditable(false);

        tcColName.editableProperty().unbind();
        tcColName.setEditable(false);

        tcColTypeName.editableProperty().unbind();
        tcColTypeName.setEditable(false);

        tcColNullable.editableProperty().unbind();
        tcColNullable.setEditable(false);

        tcColDefault.editableProperty().unbind();
        tcColDefault.setEditable(false);

        tcColComment.editableProperty().unbind();
        tcColComment.setEditable(false);

        tvTriggers.editableProperty().unbind();
        tvTriggers.setEditable(false);
    }

    @Override
    protected void onBtnAddConstraintClick(ActionEvent actionEvent) {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    @Override
    protected void onBtnAddIndexClick(ActionEvent actionEvent) {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    private void disableConstraintEditing() {
        // Uses the same unbind-then-set order as disableTableEditing, here for the constraint
        // buttons and columns.
        btnAddConstraint.disableProperty().unbind();
        btnDropConstraint.disableProperty().unbind();
        btnAddConstraint.setDisable(true);
        btnDropConstraint.setDisable(true);

        tvCons.editableProperty().unbind();
        tvCons.setEditable(false);

        tcConName.editableProperty().unbind();
        tcConName.setEditable(false);

        tcConType.editableProperty().unbind();
        tcConType.setEditable(false);

        tcConColumns.editableProperty().unbind();
        tcConColumns.setEditable(false);

        tcConEnabled.editableProperty().unbind();
        tcConEnabled.setEditable(false);
    }

    private void disableIndexEditing() {
        // Uses the same pattern for the index buttons and columns.
        btnAddIndex.disableProperty().unbind();
        btnDropIndex.disableProperty().unbind();
        btnAddIndex.setDisable(true);
        btnDropIndex.setDisable(true);

        tvIndices.editableProperty().unbind();
        tvIndices.setEditable(false);

        tcIndexSchema.editableProperty().unbind();
        tcIndexSchema.setEditable(false);

        tcIndexName.editableProperty().unbind();
        tcIndexName.setEditable(false);

        tcIndexType.editableProperty().unbind();
        tcIndexType.setEditable(false);

        tcIndexColumns.editableProperty().unbind();
        tcIndexColumns.setEditable(false);
    }

    private String getQualifiedTableName() {
        // Schema and table name are regularized separately and joined with a dot, giving
        // <schema>.<table>.
        return regularize(dbTable.getSchemaName()) + "." + regularize(dbTable.getName());
    }

    private String regularize(String identifier) {
        // Lets the current dialect format the identifier; the second argument is always true here.
        return database.getDialect().regularize(identifier, true);
    }

    // Doubles single quotes so the value can sit inside a SQL string literal
    private String escapeSqlLiteral(String value) {
        // For example, it's becomes it''s, and null becomes an empty string.
        return value == null ? "" : value.replace("'", "''");
    }
}
