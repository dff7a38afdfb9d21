/*
 * Provides the JavaFX editor pane for one Databricks table. The constructor loads the FXML layout
 * with this object as both root and controller, and the loader then calls initialize. initialize
 * wires the cell factories and edit handlers, locks the index area and loads the table. Each cell
 * edit writes into its row's DbColumn or constraint and calls updateSql, and the
 * statement-building overrides here supply the ALTER TABLE forms for the SQL area. saveTable
 * splits that text into statements, runs them one by one on the session through the desktop
 * client, then announces the save and reloads. While a save runs, the busy flag keeps the type
 * combo cells from editing.
 */
package com.evdero.plugin.databricks.component;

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

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

/**
 * Databricks table properties: columns and their comments, and the constraints the worker reads
 * (primary, foreign and check keys). Databricks has no user-defined indexes, so the index area is
 * read-only. Statements are Databricks SQL ALTER TABLE forms.
 */
@Slf4j
public class TableDatabricksProperty extends TableProperty {

    /**
     * Injected by the FXML loader through their fx:id. initialize turns all three reference
     * columns into editable text columns through refColumn.
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    /** FXML loading calls initialize(), after the super constructor has set the session fields. */
    public TableDatabricksProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("table-databricks-property.fxml"),
                ResourceBundleHolder.bundle);
        // With this pane as both root and controller, the layout's nodes attach to this object,
        // and its fx:id fields and handlers bind to the members here.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // load builds the layout and then calls initialize. An IOException is only logged, and
            // the constructor still returns normally.
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    @FXML
    public void initialize() {
        // The inherited setup runs first. setCellFactory and setOnEditCommit below then replace
        // whatever it set on the same columns.
        super.initialize();

        // Types are chosen from the dialect's list; the SQL type code follows the name.
        tcColTypeName.setCellFactory(column -> {
            // Every new cell gets its own combo filled from the dialect's type names. Its
            // editability is bound to the busy flag, so the cell cannot edit while a save runs.
            EditableComboBoxCell<DbColumn, String> cell = new EditableComboBoxCell<>(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit((TableColumn.CellEditEvent<DbColumn, String> event) -> {
            DbColumn dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            // The SQL type code is looked up from the chosen name, which keeps the name and the
            // code paired before the SQL is rebuilt.
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        // The dialect's constraint map: display labels to the keywords stored on the constraint.
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // toString searches the map for the stored keyword and shows the first matching label in
        // the map's iteration order. A null keyword, or one with no entry, shows as an empty
        // label. fromString maps a label back to its keyword and gives null for a label the map
        // lacks.
        StringConverter<String> conTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String type) {
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(type))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("");
            }

            @Override
            public String fromString(String label) {
                return consMap.get(label);
            }
        };
        // The combo offers the map's keyword values, and the converter shows each one as its
        // label. The constraint therefore stores the keyword, which getConstraintAddStatement
        // switches on.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(String[]::new)));

        // All three reference columns share one helper. The property name passed in tells them
        // apart.
        refColumn(tcConRefSchema, "refSchema");
        refColumn(tcConRefTable, "refTable");
        refColumn(tcConRefColumns, "refColumns");

        // Index editing is locked before the data is loaded, so the index rows are never shown in
        // an editable table.
        disableIndexEditing();
        reloadData();
    }

    /**
     * The property name is used twice: PropertyValueFactory reads the bean property of that name,
     * and the commit handler switches on it to pick the setter. Any name other than refSchema or
     * refTable goes to setRefColumns. Each commit rebuilds the SQL.
     */
    private void refColumn(TableColumn<DbTable.Constraint, String> column, String property) {
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(c -> TextFieldTableCell.createStringEditCell());
        column.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            switch (property) {
                case "refSchema" -> constraint.setRefSchema(event.getNewValue());
                case "refTable" -> constraint.setRefTable(event.getNewValue());
                default -> constraint.setRefColumns(event.getNewValue());
            }
            updateSql();
        });
    }

    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        // Builds the statement in the order name, type, DEFAULT, NOT NULL, COMMENT. For example, a
        // column placed of type TIMESTAMP that is nullable, has default current_timestamp() and no
        // comment gives ALTER TABLE <table> ADD COLUMN placed TIMESTAMP DEFAULT
        // current_timestamp(); and the identifiers pass through regularize.
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMN ").append(regularize(dbColumn.getName())).append(" ").append(dbColumn.getTypeName());
        // The default is raw SQL text, so string defaults carry their own quotes.
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sql.append(" DEFAULT ").append(dbColumn.getValue());
        }
        // NOT NULL is added only for a column that is not nullable. A nullable column gets no
        // nullability clause.
        if (!dbColumn.isNullable()) {
            sql.append(" NOT NULL");
        }
        // A null or blank comment adds no COMMENT clause. Any other comment has its backslashes
        // and quotes escaped inside the single quotes.
        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            sql.append(" COMMENT '").append(escapeSqlLiteral(dbColumn.getComment())).append("'");
        }
        return sql.append(";").toString();
    }

    /** Databricks changes one property of a column per statement: its type, nullability and default. */
    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        // All three statements are always produced, whatever changed. Each ends in ';', so
        // splitStatements later runs them separately. For example, a nullable column with no
        // default gives TYPE <type>; then DROP NOT NULL; then DROP DEFAULT; on three lines.
        String alter = "ALTER TABLE " + getQualifiedTableName() + " ALTER COLUMN " + regularize(dbColumn.getName());
        List<String> sql = new ArrayList<>();
        sql.add(alter + " TYPE " + dbColumn.getTypeName() + ";");
        sql.add(alter + (dbColumn.isNullable() ? " DROP NOT NULL;" : " SET NOT NULL;"));
        // A null or blank default drops the default. Any other default is inserted as raw SQL
        // text, as it is in the ADD COLUMN form.
        sql.add(dbColumn.getValue() == null || dbColumn.getValue().isBlank()
                ? alter + " DROP DEFAULT;"
                : alter + " SET DEFAULT " + dbColumn.getValue() + ";");
        return String.join("\n", sql);
    }

    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        // A null comment becomes an empty literal through escapeSqlLiteral, giving COMMENT ''.
        return "ALTER TABLE " + getQualifiedTableName() + " ALTER COLUMN " + regularize(dbColumn.getName())
                + " COMMENT '" + escapeSqlLiteral(dbColumn.getComment()) + "';";
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        // The constraint name is regularized like every other identifier. The body of the
        // statement depends on the stored type keyword.
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD CONSTRAINT ").append(regularize(constraint.getName())).append(" ");
        // The types of the dialect's constraint map; any other gives no statement.
        switch (String.valueOf(constraint.getType())) {
            case "PRIMARY KEY" -> sql.append("PRIMARY KEY (").append(getConstraintColumns(constraint)).append(")");
            case "UNIQUE" -> sql.append("UNIQUE (").append(getConstraintColumns(constraint)).append(")");
            // The check condition is inserted as it stands, without quoting or escaping.
            case "CHECK" -> sql.append("CHECK (").append(constraint.getCondition()).append(")");
            // The referenced table is qualified the same way as this table, so a blank refSchema
            // leaves it unqualified. The reference columns are inserted as typed, without
            // regularize.
            case "FOREIGN KEY" -> sql.append("FOREIGN KEY (").append(getConstraintColumns(constraint)).append(") REFERENCES ")
                    .append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                    .append(" (").append(constraint.getRefColumns()).append(")");
            default -> {
                return "";
            }
        }
        return sql.append(";").toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        // Index rows never produce SQL, which matches the locked index area and the
        // unsupported-operation tip on the add button.
        return "";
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
        // The row count is a long shown as plain digits.
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        // setAll replaces the rows, and refresh redraws them even when they are the same objects
        // as before.
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();
        // The column choices come from the loaded columns, so they are rebuilt on every reload.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        // The constraint column-picker cells are rebuilt from the freshly loaded column names.
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();
        // Indexes and triggers are shown as loaded. Nothing here edits them.
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvTriggers.getItems().setAll(dbTable.getTriggers());
    }

    /**
     * Runs the statements of the SQL area one by one; the first failure is reported and stops the
     * run. After a full run the table is announced as saved and loaded again.
     */
    @Override
    protected void saveTable() {
        // A blank SQL area returns at once, before the busy flag is ever set.
        String allSql = sqlArea.getText();
        if (allSql.isBlank()) {
            return;
        }
        // The finally block clears the busy flag on every exit, including the early return after a
        // failed statement.
        busyProperty.set(true);
        try {
            for (String sql : splitStatements(allSql)) {
                String trimmedSql = sql.trim();
                // Leading "--" comment lines are dropped, so real SQL after them still runs.
                while (trimmedSql.startsWith("--")) {
                    int newline = trimmedSql.indexOf('\n');
                    // For example, "-- note\nALTER TABLE t ..." becomes "ALTER TABLE t ...". A
                    // statement made only of comment lines ends up empty and is skipped below.
                    trimmedSql = newline < 0 ? "" : trimmedSql.substring(newline + 1).trim();
                }
                if (trimmedSql.isBlank()) {
                    continue;
                }
                Result<DbData> result = DesktopApp.client.execute(sessionId, new SqlWrapper(trimmedSql));
                // Any code other than 200 is treated as a failure. Its message is logged and
                // shown, and the run stops. Statements that already ran are not undone here, and
                // no save event is fired.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }
            // Describes the saved table for listeners of the TABLE_SAVED event, using the ids and
            // names of the table as it was loaded.
            DbObject dbObject = new DbObject();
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

    @Override
    protected void onBtnAddIndexClick(ActionEvent event) {
        // The add-index button only shows a tip. No index row is created.
        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("OperationNotSupported")));
    }

    private void disableIndexEditing() {
        // Bound properties are unbound first; setting a bound property throws.
        btnAddIndex.disableProperty().unbind();
        btnDropIndex.disableProperty().unbind();
        btnAddIndex.setDisable(true);
        btnDropIndex.setDisable(true);
        // The index table is unbound as well, because setEditable would throw on a bound property.
        tvIndices.editableProperty().unbind();
        tvIndices.setEditable(false);
    }

    private String getQualifiedTableName() {
        return getQualifiedObjectName(dbTable.getSchemaName(), dbTable.getName());
    }

    /**
     * A null or blank schema gives the bare regularized name. Otherwise the result is schema.name,
     * for example crm and customers give the regularized crm, a dot, and the regularized
     * customers.
     */
    private String getQualifiedObjectName(String schemaName, String objectName) {
        if (schemaName == null || schemaName.isBlank()) {
            return regularize(objectName);
        }
        return regularize(schemaName) + "." + regularize(objectName);
    }

    private String regularize(String identifier) {
        // Every identifier in the generated SQL goes through the dialect's regularize with the
        // flag true.
        return database.getDialect().regularize(identifier, true);
    }

    /** The quoted column names, or the condition where the constraint has none. */
    private String getConstraintColumns(DbTable.Constraint constraint) {
        // CHECK constraints usually have no columns, so for them the condition fills the
        // parentheses instead. Columns ["id", "name"] give the regularized id, a comma and a
        // space, then the regularized name.
        if (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty()) {
            return constraint.getCondition();
        }
        return String.join(", ", constraint.getColumnNames().stream().map(this::regularize).toList());
    }

    private String escapeSqlLiteral(String value) {
        // Backslashes are doubled first and single quotes after, so it's becomes it''s and a\b
        // becomes a\\b. A null value gives the empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /** Splits the script on ';' outside quotes and "--" line comments. */
    private List<String> splitStatements(String sql) {
        // A scanner with two pieces of state: quote holds the opening quote character, or 0
        // outside quotes, and lineComment holds whether a "--" comment is running. Inside either
        // one, ';' does not split. For example, "SELECT 'a;b'; SELECT 1" gives "SELECT 'a;b'" and
        // " SELECT 1".
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean lineComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (lineComment) {
                // The newline that ends the comment is still appended below, so the comment text
                // stays in the statement. saveTable drops it only when it leads the statement.
                if (c == '\n') lineComment = false;
            } else if (quote != 0) {
                // Only the same character closes a quote. A doubled quote such as '' closes and
                // then reopens, so the quote state stays correct.
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                lineComment = true;
            } else if (c == ';') {
                statements.add(current.toString());
                current.setLength(0);
                // continue skips the append, so the ';' itself never becomes part of a statement.
                continue;
            }
            current.append(c);
        }
        // The text after the last ';' is always added. "A;" therefore gives "A" and an empty
        // string, and saveTable skips the empty one.
        statements.add(current.toString());
        return statements;
    }
}
