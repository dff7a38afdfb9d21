/*
 * A Db2-specific table property editor that lets the user edit a table's columns, constraints and
 * indices in table views, builds Db2 DDL from those edits and runs it on the session. The
 * constructor loads the FXML with this object as both root and controller, and `initialize` then
 * wires the cell factories and edit-commit handlers. Each commit handler writes the new value into
 * the row object and calls `updateSql`, which uses the statement builders below. `saveTable` runs
 * the SQL area's text on the session, then commits and reloads. `busyProperty` is shared: while it
 * is true, the editable cells bound to it cannot be edited.
 */
package com.evdero.plugin.db2.component;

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
import com.evdero.sqlife.cell.TextFieldTableCell;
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
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableDb2Property extends TableProperty {
    /**
     * Foreign-key reference columns of the constraints table, injected by FXML field name; their
     * edits feed the REFERENCES part of `getConstraintAddStatement`.
     */
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    /**
     * The schema and table names go to the base class before FXML loading, because loading
     * triggers `initialize`, which reads `database` and inherited fields.
     */
    public TableDb2Property(final Database database, final String sessionId, final String schemaName, final String tableName) {
        super(sessionId, schemaName, tableName, database);

        var fxmlLoader = new FXMLLoader(getClass().getResource("table-db2-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // A load failure is only logged and not rethrown, so construction still returns an
        // instance.
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            log.error("Load FXML failed", ex);
        }
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();

        // Columns Tab
        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        // A new combo cell is created for each cell, offering the dialect's type names; editing is
        // disabled whenever `busyProperty` is true.
        tcColTypeName.setCellFactory(param -> {
            final var cell = new EditableComboBoxCell<DbColumn, String>(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            final var dbColumn = event.getRowValue();
            final var typeName = event.getNewValue();
            dbColumn.setTypeName(typeName);
            // The type name and the SQL type are kept in step: the type code is looked up from the
            // dialect for the name the user picked.
            dbColumn.setType(database.getDialect().getSqlType(typeName));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(param -> {
            // This callback is called with a row index and returns a fresh property seeded from
            // that row's `nullable`. Toggling the checkbox goes through the listener, which writes
            // the flag back to the `DbColumn` and regenerates the SQL. The null second argument
            // means no string converter is used.
            CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(param1 -> {
                final DbColumn data = tvColumns.getItems().get(param1);
                final var booleanProperty = new SimpleBooleanProperty(data.isNullable());
                booleanProperty.addListener((observable, oldValue, newValue) -> {
                    data.setNullable(newValue);
                    updateSql();
                });
                return booleanProperty;
            }, null);
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        // Constraints Tab
        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // The map's keys are shown to the user and its values are the stored constraint codes,
        // which `getConstraintAddStatement` switches on.
        final var consMap = database.getDialect().getTableConstraintMap();
        final var conTypeConverter = new StringConverter<String>() {
            @Override
            public String toString(String type) {
                // Reverse lookup from code to label; a code with no matching entry is shown as an
                // empty string, and if several keys share a value, the first one streamed wins.
                return consMap.entrySet().stream().filter(entry -> entry.getValue().equals(type)).map(Map.Entry::getKey).findFirst().orElse("");
            }
            @Override
            public String fromString(String s) {
                // An unknown label gives null, because this is a plain map lookup.
                return consMap.get(s);
            }
        };
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            final var constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            updateSql();
        });

        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(param -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            final var constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());
            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(param -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            final var constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());
            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(param -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            final var constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());
            updateSql();
        });

        // Indices Tab
        tcIndexType.setVisible(true);
        tcIndexType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // The identity converter: the dialect's index type strings are both shown and stored
        // unchanged.
        final var indexTypeConverter = new StringConverter<String>() {
            @Override
            public String toString(String type) {
                return type;
            }

            @Override
            public String fromString(String s) {
                return s;
            }
        };
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexTypeConverter, database.getDialect().getIndexTypes()));
        tcIndexType.setOnEditCommit(event -> {
            final var index = event.getRowValue();
            index.setType(event.getNewValue());
            updateSql();
        });

        // Runs only after every column has its factory, so that loaded rows render with the
        // editors set up above.
        reloadData();
    }

    /**
     * Builds one statement. For example, a non-nullable column AGE of type INTEGER with value "0"
     * gives ALTER TABLE <table> ADD COLUMN AGE INTEGER NOT NULL WITH DEFAULT 0; where each
     * identifier has passed through `regularize`. The default value is appended as raw SQL, not
     * quoted.
     */
    protected String getColumnAddStatement(final DbColumn dbColumn) {
        final var sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMN ")
                .append(regularize(dbColumn.getName())).append(" ")
                .append(dbColumn.getTypeName());
        if (!dbColumn.isNullable()) {
            sqlBuilder.append(" NOT NULL");
        }
        // A null or blank value adds no default clause.
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" WITH DEFAULT ").append(dbColumn.getValue());
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    /**
     * Emits two or three statements joined by ";\n": set the data type, set or drop NOT NULL, and
     * set the default only when the value is non-blank. A blank value therefore leaves any
     * existing default as it is.
     */
    protected String getColumnAlterStatement(final DbColumn dbColumn) {
        final var sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ALTER COLUMN ")
                .append(regularize(dbColumn.getName()))
                .append(" SET DATA TYPE ")
                .append(dbColumn.getTypeName())
                .append(";\n")
                .append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ALTER COLUMN ")
                .append(regularize(dbColumn.getName()));
        if (dbColumn.isNullable()) {
            sqlBuilder.append(" DROP NOT NULL");
        } else {
            sqlBuilder.append(" SET NOT NULL");
        }
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(";\nALTER TABLE ")
                    .append(getQualifiedTableName())
                    .append(" ALTER COLUMN ")
                    .append(regularize(dbColumn.getName()))
                    .append(" SET DEFAULT ").append(dbColumn.getValue());
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    /**
     * A null comment becomes an empty literal, and quotes are doubled, so it's becomes 'it''s'.
     */
    protected String getColumnCommentStatement(final DbColumn dbColumn) {
        return "COMMENT ON COLUMN " + getQualifiedTableName() + "." + regularize(dbColumn.getName()) +
                " IS '" + escapeSqlLiteral(dbColumn.getComment()) + "';";
    }

    /**
     * The codes handled are P (primary key), K (check, which uses the condition text), U (unique)
     * and F (foreign key).
     */
    protected String getConstraintAddStatement(final DbTable.Constraint constraint) {
        final var sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD CONSTRAINT ")
                .append(regularize(constraint.getName()))
                .append(" ");

        switch (constraint.getType()) {
            case "P" -> sqlBuilder.append("PRIMARY KEY (").append(getConstraintColumns(constraint)).append(")");
            case "K" -> sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(")");
            case "U" -> sqlBuilder.append("UNIQUE (").append(getConstraintColumns(constraint)).append(")");
            // The referenced table is qualified only when a ref schema is given. The ref column
            // text is inserted as typed, without `regularize`.
            case "F" -> sqlBuilder.append("FOREIGN KEY (").append(getConstraintColumns(constraint)).append(")")
                    .append(" REFERENCES ").append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                    .append(" (").append(constraint.getRefColumns()).append(")");
            // An unknown or unset code gives an empty string with no trailing ';'.
            default -> {
                return "";
            }
        }

        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    /**
     * For example, a unique index S.IX on columns A and B gives CREATE UNIQUE INDEX S.IX ON
     * <table> (A, B); and an empty column list gives "()".
     */
    protected String getIndexAddStatement(final DbTable.Index index) {
        final var sqlBuilder = new StringBuilder("CREATE");
        if (index.isUnique()) {
            sqlBuilder.append(" UNIQUE");
        }
        sqlBuilder.append(" INDEX ").append(getQualifiedObjectName(index.getSchemaName(), index.getIndexName()))
                .append(" ON ").append(getQualifiedTableName())
                .append(" (").append(index.getColumnNames().stream().map(this::regularize).reduce((a, b) -> a + ", " + b).orElse("")).append(")");
        // Of the catalog's index types (REG, CLUS, DIM, BLOK) only a clustering index is written,
        // as CLUSTER after the column list, as Db2Adapter writes it.
        if ("CLUS".equalsIgnoreCase(index.getType())) {
            sqlBuilder.append(" CLUSTER");
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    /**
     * Copies `dbTable` into the form fields and table views, so `dbTable` must already be loaded.
     * Each `refresh` redraws rows whose items were replaced in place.
     */
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // The current column names become the choices for the multi-select list cells of the index
        // and constraint column fields, joined with ",". They are rebuilt on each load so that
        // they follow the table's columns.
        final String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();

        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();
    }

    /**
     * A blank SQL area does nothing.
     */
    protected void saveTable() {
        final var allSql = sqlArea.getText();
        if (allSql.isBlank()) {
            return;
        }

        // While this is true, the cells bound to `busyProperty` are not editable; the finally
        // block clears it on every exit, including the early returns.
        busyProperty.set(true);
        try {
            // Splits on every ';' outside single-quoted string literals. Pieces that start with "--" are skipped
            // whole, which also drops any statement that follows a comment line in the same piece.
            for (String sql : splitStatements(allSql)) {
                String trimmedSql = sql.trim();
                if (trimmedSql.isBlank() || trimmedSql.startsWith("--")) {
                    continue;
                }
                var sqlWrapper = new SqlWrapper(trimmedSql);
                // A result code of 200 counts as success; any other code is treated as a failure.
                var result = DesktopApp.client.execute(sessionId, sqlWrapper);
                // The first statement that fails stops the loop and rolls back the earlier
                // statements of the same run, so a later commit does not apply them.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    DesktopApp.client.rollback(sessionId);
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }

            // A failed commit is reported but not rolled back here, and the saved flag stays
            // unset.
            var result = DesktopApp.client.commit(sessionId);
            if (result.getCode() != 200) {
                log.error("Failed to commit: {}", result.getMsg());
                fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                return;
            }
            // Only identifying metadata is sent with the TABLE_SAVED event, taken from `dbTable`
            // as it was before the reload.
            final var dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            savedProperty.set(true);
            reloadData();
        } finally {
            busyProperty.set(false);
        }
    }

    private String getQualifiedTableName() {
        return getQualifiedObjectName(dbTable.getSchemaName(), dbTable.getName());
    }

    /**
     * A null or blank schema gives only the regularized object name; otherwise the result is
     * schema.object, with each part regularized separately.
     */
    private String getQualifiedObjectName(final String schemaName, final String objectName) {
        if (schemaName == null || schemaName.isBlank()) {
            return regularize(objectName);
        }
        return regularize(schemaName) + "." + regularize(objectName);
    }

    private String regularize(final String identifier) {
        return database.getDialect().regularize(identifier, true);
    }

    /**
     * Uses the regularized column list when there is one. Otherwise it falls back to the raw
     * condition text, which may itself be null.
     */
    private String getConstraintColumns(final DbTable.Constraint constraint) {
        if (constraint.getColumnNames() != null && !constraint.getColumnNames().isEmpty()) {
            return constraint.getColumnNames().stream()
                    .map(this::regularize)
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("");
        }
        return constraint.getCondition();
    }

    private String escapeSqlLiteral(final String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Scans the text character by character. A quote toggles literal mode, so a doubled quote
     * inside a literal toggles twice and keeps the literal open. For example, 'a;b''c' stays one
     * piece.
     */
    private static List<String> splitStatements(final String allSql) {
        final List<String> statements = new ArrayList<>();
        final var current = new StringBuilder();
        boolean inLiteral = false;
        boolean inComment = false;
        for (int i = 0; i < allSql.length(); i++) {
            final char c = allSql.charAt(i);
            // Inside a "--" comment, quotes are not toggled; the comment ends at the newline.
            if (inComment) {
                inComment = c != '\n';
            } else if (c == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && c == '-' && i + 1 < allSql.length() && allSql.charAt(i + 1) == '-') {
                inComment = true;
            }
            // The ';' itself is dropped, and a ';' inside a comment still splits.
            if (c == ';' && !inLiteral) {
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The text after the last ';' is always added, and is often empty; callers skip blank
        // pieces.
        statements.add(current.toString());
        return statements;
    }
}
