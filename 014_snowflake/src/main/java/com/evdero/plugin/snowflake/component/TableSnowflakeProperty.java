/*
 * Edits a Snowflake table's columns and constraints and turns the edits into ALTER TABLE SQL. The
 * constructor loads table-snowflake-property.fxml with this object as root and controller, and
 * initialize then wires editable cells so that every commit writes to the row object and calls
 * updateSql. The statement builders emit Snowflake syntax with identifiers passed through the
 * dialect's regularize, while index editing is switched off. saveTable splits the SQL area into
 * statements, runs them in order through DesktopApp.client and stops at the first failure.
 * busyProperty is true during a save and locks the editable cells.
 */
package com.evdero.plugin.snowflake.component;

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
 * Snowflake 表属性面板
 * <p>
 * 索引编辑区域自动禁用。
 * </p>
 */
@Slf4j
public class TableSnowflakeProperty extends TableProperty {

    /**
     * Injected from the FXML; these show and edit the referenced schema, table and columns of
     * foreign key constraints.
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    public TableSnowflakeProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        FXMLLoader fxmlLoader = new FXMLLoader(
                this.getClass().getResource("table-snowflake-property.fxml"),
                ResourceBundleHolder.bundle);
        // With this object as both root and controller, the loader injects the @FXML fields and
        // then calls initialize; if loading fails, that is only logged and none of it happens.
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
        // The base wiring runs first, so the cell factories and handlers set below replace the
        // base ones for the same columns.
        super.initialize();

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        // Each type cell offers the dialect's type names and can be edited only while no save is
        // running.
        tcColTypeName.setCellFactory(column -> {
            EditableComboBoxCell cell =
                    new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit((TableColumn.CellEditEvent<DbColumn, String> event) -> {
            DbColumn dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            // The SQL type code is looked up again from the new name, so typeName and type never
            // disagree after an edit.
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));

            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // For each row a fresh boolean property is seeded from the column's nullable flag;
            // toggling the box writes the value back to that DbColumn and regenerates the SQL.
            CheckBoxTableCell<DbColumn, Boolean> cell =
                    new CheckBoxTableCell<>(index -> {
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
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // The map goes from display label to stored constraint type. toString looks up the first
        // label whose value equals the type and gives "" when none does, while fromString maps a
        // label back to its type.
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
            public String fromString(String string) {
                return consMap.get(string);
            }
        };
        // The combo lists the map's values; only "PRIMARY KEY", "CHECK", "UNIQUE" and "FOREIGN
        // KEY" produce a statement in getConstraintAddStatement, and any other value gives "".
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values()
                .toArray(String[]::new)));
        tcConType.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setType(event.getNewValue());

            updateSql();
        });

        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit((TableColumn.CellEditEvent<DbTable.Constraint, String> event) -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());

            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit((TableColumn.CellEditEvent<DbTable.Constraint, String> event) -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());

            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit((TableColumn.CellEditEvent<DbTable.Constraint, String> event) -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());

            updateSql();
        });

        // This runs after super.initialize so that it can undo whatever bindings the base class
        // put on the index controls.
        disableIndexEditing();

        // Data is loaded last, once every cell factory above is in place.
        reloadData();
    }

    /**
     * Example: a non-nullable column AMOUNT of type NUMBER(10,2) with default 0 on table S.T gives
     * "ALTER TABLE S.T ADD COLUMN AMOUNT NUMBER(10,2) NOT NULL DEFAULT 0;", before any quoting by
     * regularize. The default is appended verbatim, so text defaults must carry their own quotes.
     */
    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ")
                .append(getQualifiedTableName())
                .append(" ADD COLUMN ")
                .append(regularize(dbColumn.getName()))
                .append(" ")
                .append(dbColumn.getTypeName());

        if (!dbColumn.isNullable()) {
            sqlBuilder.append(" NOT NULL");
        }

        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ")
                    .append(dbColumn.getValue());
        }
        sqlBuilder.append(";");

        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        // The result holds two statements joined by ";\n": one sets the type and default, the
        // other sets or drops NOT NULL. For example, a nullable column C ends with "MODIFY COLUMN
        // C DROP NOT NULL;". saveTable later runs the two separately.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ")
                .append(getQualifiedTableName())
                .append(" MODIFY COLUMN ")
                .append(regularize(dbColumn.getName()))
                .append(" ")
                .append(dbColumn.getTypeName());

        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ")
                    .append(dbColumn.getValue());
        }
        // Snowflake sets or drops NOT NULL in a statement of its own.
        sqlBuilder.append(";\nALTER TABLE ").append(getQualifiedTableName()).append(" MODIFY COLUMN ")
                .append(regularize(dbColumn.getName())).append(dbColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
        sqlBuilder.append(";");

        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        // The comment is escaped, and a null comment becomes ''. For example, it's becomes it''s.
        return "ALTER TABLE "
                + getQualifiedTableName()
                + " MODIFY COLUMN "
                + regularize(dbColumn.getName())
                + " COMMENT '"
                + escapeSqlLiteral(dbColumn.getComment())
                + "';";
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ")
                .append(getQualifiedTableName())
                .append(" ADD CONSTRAINT ")
                .append(regularize(constraint.getName()))
                .append(" ");

        // The type string must match one of these cases exactly; any other type returns an empty
        // string with no semicolon.
        switch (constraint.getType()) {
            case "PRIMARY KEY":
                sqlBuilder.append("PRIMARY KEY (")
                        .append(getConstraintColumns(constraint))
                        .append(")");
                break;
            case "CHECK":
                // The check condition is inserted as written, with no quoting or escaping.
                sqlBuilder.append("CHECK (")
                        .append(constraint.getCondition())
                        .append(")");
                break;
            case "UNIQUE":
                sqlBuilder.append("UNIQUE (")
                        .append(getConstraintColumns(constraint))
                        .append(")");
                break;
            case "FOREIGN KEY":
                // Local columns are regularized, the referenced table is qualified with its schema
                // when one is set, and refColumns is inserted verbatim.
                sqlBuilder.append("FOREIGN KEY (")
                        .append(getConstraintColumns(constraint))
                        .append(")")
                        .append(" REFERENCES ")
                        .append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                        .append(" (")
                        .append(constraint.getRefColumns())
                        .append(")");
                break;
            default:
                return "";
        }
        sqlBuilder.append(";");

        return sqlBuilder.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        // 不支持索引，返回空语句
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        // The text fields and tables are filled from dbTable; the row count is shown through
        // Long.toString.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));

        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();
        // This snapshot of column names is what the index and constraint column pickers offer, so
        // it holds the columns as of this load.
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
        String allSql = sqlArea.getText();
        // Blank text returns at once, without touching busyProperty.
        if (allSql.isBlank()) return;

        // While busy is true, the type and nullable cells cannot be edited.
        busyProperty.set(true);

        try {
            // The text is split on each ";" outside quoted literals and quoted identifiers. Pieces
            // that start with "--" are skipped whole.
            String[] sqlArray = splitStatements(allSql);
            for (String sql : sqlArray) {
                String trimmedSql = sql.trim();
                if (trimmedSql.isBlank() || trimmedSql.startsWith("--")) continue;

                SqlWrapper sqlWrapper = new SqlWrapper(trimmedSql);
                Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
                // Any result code other than 200 shows the message and stops. Statements sent
                // before the failing one have already run, and no save event is fired.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }

            // On success, the saved table is described from dbTable's current values, before
            // reloadData refreshes them.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());

            this.fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            savedProperty.set(true);
            reloadData();
        } finally {
            // busy is cleared on every path, including an early return and a thrown exception.
            busyProperty.set(false);
        }
    }

    @Override
    protected void onBtnAddIndexClick(ActionEvent event) {
        // 不支持添加索引
        this.fireEvent(new MessageEvent(MessageEvent.TIP,
                ResourceBundleHolder.tr("OperationNotSupported")));
    }

    /**
     * 不支持索引操作，禁用索引编辑区域
     */
    private void disableIndexEditing() {
        // In JavaFX a bound property cannot be set, so each binding is removed before the value is
        // forced.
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
        // The table name is qualified with its own schema whenever that schema is set.
        return getQualifiedObjectName(dbTable.getSchemaName(), dbTable.getName());
    }

    private String getQualifiedObjectName(String schemaName, String objectName) {
        // With no schema only the object name is used; otherwise schema "S" and table "T" give
        // "S.T", each part regularized.
        if (schemaName == null || schemaName.isBlank()) {
            return regularize(objectName);
        }
        return regularize(schemaName) + "." + regularize(objectName);
    }

    private String regularize(String identifier) {
        return database.getDialect().regularize(identifier, true);
    }

    private String getConstraintColumns(DbTable.Constraint constraint) {
        // With no column names the constraint's condition text is used instead; otherwise, for
        // example, [A, B] becomes "A, B" after regularizing each name.
        if (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty()) {
            return constraint.getCondition();
        }
        return constraint.getColumnNames().stream()
                .map(this::regularize)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    private String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Splits on ";" only outside single- and double-quoted text, and the separator itself is
     * dropped. For example, "INSERT INTO t VALUES ('a;b');SELECT 1" gives "INSERT INTO t VALUES
     * ('a;b')" and "SELECT 1". The last piece is always added even when empty, so "A;" gives "A"
     * and "". Inside a "--" line comment, quote characters do not toggle the quote state.
     */
    private static String[] splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (inComment) {
                // The comment ends at the newline, and that newline is still appended below.
                inComment = c != '\n';
            } else if (inSingle && c == '\\' && i + 1 < sql.length()) {
                // Inside a single-quoted literal, a backslash and the character after it are both
                // copied, so an escaped quote or ";" neither ends the literal nor splits the text.
                current.append(c);
                c = sql.charAt(++i);
            } else if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == '-' && !inSingle && !inDouble && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                inComment = true;
            }
            if (c == ';' && !inSingle && !inDouble) {
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        statements.add(current.toString());
        return statements.toArray(String[]::new);
    }
}
