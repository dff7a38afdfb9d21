/*
 * Table property editor that turns column edits into ALTER TABLE statements and runs them on the
 * session. The constructor loads the FXML with this object as root and controller, and JavaFX then
 * calls initialize. initialize wires the type and nullable cells so each edit regenerates the SQL
 * through updateSql, locks constraint and index editing, and loads the table data. The nullable
 * flag alone decides whether a column type is wrapped in Nullable(...). saveTable splits the SQL
 * area into statements, runs them in order, and stops at the first failure. On success it fires
 * TABLE_SAVED and reloads.
 */
package com.evdero.plugin.clickhouse.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.cell.EditableComboBoxCell;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class TableClickHouseProperty extends TableProperty {

    public TableClickHouseProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);
        var fxmlLoader = new FXMLLoader(getClass().getResource("table-clickhouse-property.fxml"), ResourceBundleHolder.bundle);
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
        // Base setup runs first, so the cell factories set below replace any the base class
        // installed on these columns.
        super.initialize();

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(col -> {
            // The combo box lists the dialect's type names. It is editable only while no save is
            // running.
            var comboBoxCell = new EditableComboBoxCell<>(database.getDialect().getTypeNames());
            comboBoxCell.editableProperty().bind(busyProperty.not());
            return comboBoxCell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            var column = event.getRowValue();
            // A typed "Nullable(String)" is stored as "String", because nullability belongs to the
            // checkbox; getColumnTypeDefinition adds the wrapper back.
            var typeName = unwrapNullableType(event.getNewValue());
            column.setTypeName(typeName);
            column.setType(database.getDialect().getSqlType(typeName));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(col -> {
            // For each row index, a new property is seeded from that column's nullable flag.
            // Toggling it writes the value back to the column and regenerates the SQL.
            var cell = new CheckBoxTableCell<DbColumn, Boolean>(idx -> {
                var column = tvColumns.getItems().get(idx);
                var property = new SimpleBooleanProperty(column.isNullable());
                property.addListener((observable, oldValue, newValue) -> {
                    column.setNullable(newValue);
                    updateSql();
                });
                return property;
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        // Both tables become read-only, because constraints produce no SQL here and index editing
        // is turned off.
        disableConstraintEditing();
        disableIndexEditing();

        // The index type column is shown for reading even though it cannot be edited.
        tcIndexType.setVisible(true);

        // Data loads last, after all cell factories are in place.
        reloadData();
    }

    @Override
    protected String getColumnAddStatement(DbColumn column) {
        // Example: column c, type String, nullable, default 'x', comment "it's" gives "ALTER TABLE
        // s.t ADD COLUMN c Nullable(String) DEFAULT 'x' COMMENT 'it''s';". Names pass through the
        // dialect's regularize. The default is appended verbatim, so it must already be a valid
        // SQL expression.
        var sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMN ")
                .append(regularize(column.getName()))
                .append(" ")
                .append(getColumnTypeDefinition(column));
        if (column.getValue() != null && !column.getValue().isBlank()) {
            sb.append(" DEFAULT ").append(column.getValue());
        }
        if (column.getComment() != null && !column.getComment().isBlank()) {
            sb.append(" COMMENT '").append(escapeSqlLiteral(column.getComment())).append("'");
        }
        sb.append(";");
        return sb.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn column) {
        // Same shape as the ADD statement but with MODIFY COLUMN. The full type, default and
        // comment are sent again every time.
        var sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" MODIFY COLUMN ")
                .append(regularize(column.getName()))
                .append(" ")
                .append(getColumnTypeDefinition(column));
        if (column.getValue() != null && !column.getValue().isBlank()) {
            sb.append(" DEFAULT ").append(column.getValue());
        }
        if (column.getComment() != null && !column.getComment().isBlank()) {
            sb.append(" COMMENT '").append(escapeSqlLiteral(column.getComment())).append("'");
        }
        sb.append(";");
        return sb.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn column) {
        // A null comment is written as an empty literal ''.
        return "ALTER TABLE " + getQualifiedTableName()
                + " COMMENT COLUMN " + regularize(column.getName())
                + " '" + escapeSqlLiteral(column.getComment()) + "';";
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        // Constraints never produce SQL.
        return "";
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        // Returns an empty string when the index has no name, no columns or no type. Example: idx
        // on [a, b] with type minmax gives "ALTER TABLE s.t ADD INDEX idx (a, b) TYPE minmax;".
        // Column names are joined as given, without regularize.
        if (index == null || index.getIndexName() == null || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
            return "";
        }
        var indexType = index.getType();
        if (indexType == null || indexType.isBlank()) {
            return "";
        }
        return "ALTER TABLE " + getQualifiedTableName()
                + " ADD INDEX " + regularize(index.getIndexName())
                + " (" + String.join(", ", index.getColumnNames()) + ")"
                + " TYPE " + indexType + ";";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        // The row count is shown as decimal text.
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));

        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // The loaded table's column names become the choices in the index and constraint column
        // cells, with a comma as the separator.
        var columnNames = dbTable.getColumns().stream()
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
        var allSql = sqlArea.getText();
        // Blank SQL runs nothing and fires no event.
        if (allSql.isBlank()) {
            return;
        }
        // While busy is true, the type and nullable cells are not editable. The finally block
        // clears busy on every exit, including the early returns.
        busyProperty.set(true);
        try {
            // The script is split on semicolons outside string literals and line comments.
            var statements = splitStatements(allSql);
            for (var statement : statements) {
                var sql = statement.trim();
                // Empty fragments, such as the one after a trailing semicolon, are skipped, as are
                // fragments that start with --.
                if (sql.isBlank() || sql.startsWith("--")) {
                    continue;
                }
                var sqlWrapper = new SqlWrapper(sql);
                var rtn = DesktopApp.client.execute(sessionId, sqlWrapper);
                // Any code other than 200 stops the loop. The remaining statements are not run,
                // and no saved event fires.
                if (rtn.getCode() != 200) {
                    log.error("Failed to execute sql: {}", rtn.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, rtn.getMsg()));
                    return;
                }
            }

            // Describes the saved table for listeners of TABLE_SAVED.
            var dbObject = new DbObject();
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

    @Override
    protected void onBtnAddConstraintClick(ActionEvent event) {
        // Adding constraints or indexes only shows a tip and changes nothing.
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    @Override
    protected void onBtnAddIndexClick(ActionEvent event) {
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("OperationNotSupported")));
    }

    private void disableConstraintEditing() {
        // Bindings are removed first, because JavaFX throws when a bound property is set directly.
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
        // Builds "schema.table", with each part passed through the dialect's regularize.
        return regularize(dbTable.getSchemaName()) + "." + regularize(dbTable.getName());
    }

    private String regularize(String value) {
        return database.getDialect().regularize(value, true);
    }

    private String getColumnTypeDefinition(DbColumn column) {
        var typeName = unwrapNullableType(column.getTypeName());
        // Example: "Nullable(Int32)" with nullable false gives "Int32"; with nullable true it
        // gives "Nullable(Int32)".
        return column.isNullable() ? "Nullable(" + typeName + ")" : typeName;
    }

    // Strips a Nullable(...) wrapper so nullability is driven by the column flag only
    private String unwrapNullableType(String typeName) {
        if (typeName == null) {
            // A null type becomes an empty string rather than causing a failure.
            return "";
        }
        var normalized = typeName.trim();
        // Only one outer wrapper is removed, so "Nullable(Nullable(X))" becomes "Nullable(X)".
        if (normalized.startsWith("Nullable(") && normalized.endsWith(")")) {
            return normalized.substring("Nullable(".length(), normalized.length() - 1).trim();
        }
        return normalized;
    }

    private String escapeSqlLiteral(String value) {
        // Backslashes are doubled and single quotes are doubled: "it's" becomes "it''s" and "a\b"
        // becomes "a\\b".
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Splits on semicolons that are not inside a quoted literal or a -- line comment
    private List<String> splitStatements(String script) {
        // Example: "A;'x;y';" gives "A", "'x;y'" and a trailing "". A doubled quote toggles
        // inQuote twice, so "'it''s'" stays inside one literal.
        var statements = new ArrayList<String>();
        var current = new StringBuilder();
        var inQuote = false;
        var inLineComment = false;
        for (var i = 0; i < script.length(); i++) {
            var c = script.charAt(i);
            if (inLineComment) {
                // A newline ends the comment and is kept in the current fragment.
                inLineComment = c != '\n';
            } else if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && c == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-') {
                inLineComment = true;
            } else if (!inQuote && c == ';') {
                statements.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The last fragment is always added, even when empty, and saveTable skips it if blank.
        statements.add(current.toString());
        return statements;
    }
}
