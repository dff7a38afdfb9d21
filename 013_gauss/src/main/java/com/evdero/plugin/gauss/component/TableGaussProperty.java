/*
 * Editable panel for one table's columns, constraints, indices and triggers that turns edits into
 * ALTER and COMMENT statements and runs them. The constructor hands session, schema, table and
 * database to the parent, then loads an FXML layout with this object as root and controller, so
 * initialize runs during that load and wires the cell factories and edit handlers. Each edit
 * commit writes into the row object and calls updateSql, which rebuilds the SQL text through the
 * statement builders below. saveTable splits that text, executes the statements one by one on the
 * session, and on success fires TABLE_SAVED and reloads; index editing stays switched off.
 */
package com.evdero.plugin.gauss.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTable.Constraint;
import com.evdero.common.dto.DbTable.Index;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

/**
 * GaussDB table property panel.
 */
@Slf4j
public class TableGaussProperty extends TableProperty {

    // ===== FXML annotated fields =====

    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    // ===== Constructor =====

    public TableGaussProperty(Database database, String sessionId, String schemaName, String tableName) {
        // The parent must get its state before the FXML load, because load triggers initialize,
        // which reads database and the inherited controls.
        super(sessionId, schemaName, tableName, database);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-gauss-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A failed load is only logged and the constructor still returns normally.
            log.error("Load FXML failed", e);
        }
    }

    // ===== Lifecycle methods =====

    @FXML
    public void initialize() {
        // The parent's setup runs first, then the cell factories and edit handlers below are
        // installed on the inherited columns.
        super.initialize();

        // Column tab
        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // Each cell offers the dialect's type names and is editable only while busyProperty is
            // false, that is, while no save is running.
            EditableComboBoxCell<DbColumn, String> cell = new EditableComboBoxCell<>(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            DbColumn dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            // The SQL type code is looked up from the chosen name so typeName and type stay in
            // step.
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // The callback maps a row index to a new property seeded from that row's nullable
            // flag; toggling the box writes the flag back and regenerates the SQL.
            var cell = new CheckBoxTableCell<DbColumn, Boolean>(index -> {
                DbColumn data = tvColumns.getItems().get(index);
                SimpleBooleanProperty booleanProperty = new SimpleBooleanProperty(data.isNullable());
                booleanProperty.addListener((observable, oldValue, newValue) -> {
                    data.setNullable(newValue);
                    updateSql();
                });
                return booleanProperty;
            });
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });

        // Constraint tab
        tcConType.setCellValueFactory(new PropertyValueFactory<>("type"));
        // consMap maps display labels (keys) to the type codes stored on Constraint (values),
        // which are what the switch in getConstraintAddStatement matches.
        var consMap = database.getDialect().getTableConstraintMap();
        StringConverter<String> conTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String type) {
                // Reverse lookup: shows the first label whose code equals the cell value, or an
                // empty string when none matches, for example a null type.
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(type))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("");
            }

            @Override
            public String fromString(String string) {
                // Turns a chosen label back into its code; an unknown label gives null.
                return consMap.get(string);
            }
        };
        // The combo box holds the codes, and the converter shows each one as its label.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            Constraint constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            updateSql();
        });

        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        // Reference schema, table and columns are free text; they are used only in the REFERENCES
        // clause of a foreign key.
        tcConRefSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            Constraint constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());
            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            Constraint constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());
            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            Constraint constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());
            updateSql();
        });

        // Index editing is not supported.
        disableIndexEditing();

        // Loading comes last, after every factory and handler above is in place.
        reloadData();
    }

    // ===== Protected methods =====

    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Example: column price, type numeric, not nullable, value 0 gives ALTER TABLE <table> ADD
        // COLUMN price numeric NOT NULL DEFAULT 0; with identifiers as the dialect regularizes
        // them. The value is inserted verbatim, so a text default must already carry its quotes.
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName()).append(" ADD COLUMN ").append(regularize(dbColumn.getName())).append(" ").append(dbColumn.getTypeName());
        if (!dbColumn.isNullable()) {
            sqlBuilder.append(" NOT NULL");
        }
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Always emits a TYPE change and a nullability change; a non-blank value sets the
        // default and a blank value drops it.
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ALTER COLUMN ").append(regularize(dbColumn.getName()))
                .append(" TYPE ").append(dbColumn.getTypeName()).append(";\n");
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ALTER COLUMN ").append(regularize(dbColumn.getName()));
        if (dbColumn.isNullable()) {
            sqlBuilder.append(" DROP NOT NULL");
        } else {
            sqlBuilder.append(" SET NOT NULL");
        }
        // As in the add statement, the default value goes in unquoted.
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(";\nALTER TABLE ").append(getQualifiedTableName())
                    .append(" ALTER COLUMN ").append(regularize(dbColumn.getName()))
                    .append(" SET DEFAULT ").append(dbColumn.getValue());
        } else {
            sqlBuilder.append(";\nALTER TABLE ").append(getQualifiedTableName())
                    .append(" ALTER COLUMN ").append(regularize(dbColumn.getName())).append(" DROP DEFAULT");
        }
        // The result always has three statements, e.g. for a not-null column with a blank value:
        // TYPE change, SET NOT NULL, DROP DEFAULT.
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        // The comment becomes a quoted literal; a null comment gives '' here.
        return "COMMENT ON COLUMN " + getQualifiedTableName() + "." + regularize(dbColumn.getName())
                + " IS '" + escapeSqlLiteral(dbColumn.getComment()) + "';";
    }

    @Override
    protected String getConstraintAddStatement(Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName()).append(" ADD CONSTRAINT ")
                .append(regularize(constraint.getName())).append(" ");
        // The type is a value of the dialect's constraint map; any type other than the four listed
        // produces an empty statement and no ';'.
        switch (constraint.getType()) {
            case "p" -> sqlBuilder.append("PRIMARY KEY (").append(getConstraintColumns(constraint)).append(")");
            case "c" -> sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(")");
            case "u" -> sqlBuilder.append("UNIQUE (").append(getConstraintColumns(constraint)).append(")");
            // Local columns are regularized, but refColumns is inserted verbatim; a blank
            // reference schema gives just the regularized table name.
            case "f" -> sqlBuilder.append("FOREIGN KEY (").append(getConstraintColumns(constraint))
                    .append(")").append(" REFERENCES ").append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                    .append(" (").append(constraint.getRefColumns()).append(")");
            default -> {
                return "";
            }
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getIndexAddStatement(Index index) {
        // Index creation is blocked in this panel, so no statement is built.
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    // ===== Protected methods =====

    @Override
    protected void loadData() {
        // The form is filled from dbTable; column names are read before the constraint and index
        // pickers are built because those pickers list them.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));

        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // The names are captured here, so columns added later in the grid do not appear in the
        // constraint and index pickers until the next load.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);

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
        String allSql = sqlArea.getText();
        // Blank SQL returns at once: nothing runs, no event fires and savedProperty is left as it
        // was.
        if (allSql.isBlank()) {
            return;
        }
        // busyProperty locks the cells bound to it above while statements run; the finally block
        // clears it even if execution throws.
        busyProperty.set(true);
        try {
            // Splitting on ';' ignores semicolons inside quoted literals and identifiers; "--" line
            // comments are removed.
            List<String> sqlArray = splitStatements(allSql);
            for (var sql : sqlArray) {
                sql = sql.trim();
                // Blank fragments are skipped; comment lines were already removed while splitting.
                if (sql.isBlank() || sql.startsWith("--")) {
                    continue;
                }
                SqlWrapper sqlWrapper = new SqlWrapper(sql);
                // Statements run in order on this session; the first non-200 result reports an
                // error and stops, so earlier statements stay executed and the saved event and
                // reload are skipped.
                Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }
            // The saved event takes identity and comment from dbTable as it was before the reload
            // below.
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

    @Override
    protected void onBtnAddIndexClick(ActionEvent event) {
        // Adding an index only shows a not-supported tip.
        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("OperationNotSupported")));
    }

    // ===== Private methods =====

    private void disableIndexEditing() {
        // Each property is unbound before it is set, since setting a bound JavaFX property throws;
        // it is then fixed in the locked state.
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
        return getQualifiedObjectName(dbTable.getSchemaName(), dbTable.getName());
    }

    /**
     * Walks the text once, tracking single quotes, double quotes and "--" comments; a doubled ''
     * toggles twice and leaves the state unchanged. Example: "A 'x;y'; B -- c;d\nC" yields "A
     * 'x;y'" and " B \nC".
     */
    private static List<String> splitStatements(String allSql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inLineComment = false;
        for (int i = 0; i < allSql.length(); i++) {
            char c = allSql.charAt(i);
            if (inLineComment) {
                if (c == '\n') {
                    inLineComment = false;
                    // Only the newline of a comment is kept, so the following statement still
                    // starts on its own line.
                    current.append(c);
                }
                continue;
            }
            // Dashes inside quotes are ordinary text; outside, both dashes are consumed and the
            // rest of the line is dropped.
            if (!inSingle && !inDouble && c == '-' && i + 1 < allSql.length() && allSql.charAt(i + 1) == '-') {
                inLineComment = true;
                i++;
                continue;
            }
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == ';' && !inSingle && !inDouble) {
                statements.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // Text after the last ';' is always added, so "A;" yields "A" and an empty fragment that
        // saveTable skips.
        statements.add(current.toString());
        return statements;
    }

    private String getQualifiedObjectName(String schemaName, String objectName) {
        // A null or blank schema gives just the regularized object name; otherwise it gives
        // schema.object with both parts regularized.
        if (schemaName == null || schemaName.isBlank()) {
            return regularize(objectName);
        }
        return regularize(schemaName) + "." + regularize(objectName);
    }

    private String regularize(String identifier) {
        // Every identifier in generated SQL goes through the dialect's regularize with true as the
        // second argument.
        return database.getDialect().regularize(identifier, true);
    }

    private String getConstraintColumns(Constraint constraint) {
        // With no column names, the condition text is used as the column list.
        if (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty()) {
            return constraint.getCondition();
        }
        // The names are regularized and joined with ", ", e.g. [id, code] gives "id, code".
        return constraint.getColumnNames().stream()
                .map(this::regularize)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    private String escapeSqlLiteral(String value) {
        // Null becomes empty, and each ' is doubled, e.g. it's becomes it''s.
        return value == null ? "" : value.replace("'", "''");
    }
}
