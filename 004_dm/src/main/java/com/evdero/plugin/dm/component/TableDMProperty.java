/*
 * Displays and edits one DM table's columns, constraints, indexes and triggers in a form loaded
 * from FXML, and produces the DDL for those edits. Each committed cell edit writes to the row's
 * DbColumn or Constraint and calls updateSql. The base class then builds the script in sqlArea
 * from the statement builders overridden here. saveTable splits that script, runs each statement
 * through the desktop client and stops at the first failure. On success it fires a table-saved
 * event and reloads. busyProperty is shared by these parts: it is true while saving, and the
 * editable cells are bound to its negation. Index editing is switched off completely.
 */
package com.evdero.plugin.dm.component;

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
 * dm table properties display.
 *
 */
@Slf4j
public class TableDMProperty extends TableProperty {
    /**
     * 外键所引用的模式名称
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    /**
     * 外键所引用的主键或唯一约束所在的表名称
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    /**
     * 外键所引用的主键或唯一约束的列（逗号分隔多列）
     */
    @FXML
    protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    /**
     * The superclass is constructed first, so that database and the session fields are set before
     * FXML loading calls initialize on this controller.
     */
    public TableDMProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("table-dm-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A load failure is only logged, which leaves the injected controls null.
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    public void initialize() {
        // The base wiring runs first, so the cell factories and commit handlers below replace the
        // base ones for these columns.
        super.initialize();

        tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
        tcColTypeName.setCellFactory(column -> {
            // Each cell offers the dialect's type names as choices but still accepts free text.
            EditableComboBoxCell<DbColumn, String> cell = new EditableComboBoxCell<>(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            DbColumn dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            // The SQL type code is derived from the chosen name through the dialect, so typeName
            // and type stay in step.
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // The check box is backed by a new property built from the row at that index. Its
            // listener writes each toggle back to the DbColumn and rebuilds the SQL.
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
        // In this map the keys are the labels shown to the user and the values are the type codes
        // stored on each constraint.
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // 创建自定义转换器
        StringConverter<String> conTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String type) {
                // This is a reverse lookup. It shows the key of the first entry whose value equals
                // the stored code, or "" when no entry matches.
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(type)).map(Map.Entry::getKey)
                        .findFirst().orElse("");
            }

            @Override
            public String fromString(String string) {
                // Maps the chosen label back to its code. A label that is not in the map gives
                // null.
                return consMap.get(string);
            }
        };
        // The combo lists the codes, and the converter shows each code as its label.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            updateSql();
        });
        // These three text columns hold the foreign-key target that getConstraintAddStatement
        // writes after REFERENCES.
        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());
            updateSql();
        });
        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());
            updateSql();
        });
        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(column -> TextFieldTableCell.createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());
            updateSql();
        });

        // Runs after super.initialize, so any bindings the base set on the index controls are
        // replaced by a fixed disabled, non-editable state.
        disableIndexEditing();

        // Called last, so all cell factories exist before rows are loaded.
        reloadData();
    }

    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        // Produces, for example, ALTER TABLE S.T ADD COLUMN c INT DEFAULT 0 NOT NULL; with the
        // names passed through the dialect's regularize. The default is appended as typed, so a
        // text default must carry its own quotes. A nullable column adds no nullability clause.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMN ").append(regularize(dbColumn.getName()))
                .append(" ").append(dbColumn.getTypeName());
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
        }
        if (!dbColumn.isNullable()) {
            sqlBuilder.append(" NOT NULL");
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        // One MODIFY for the type, the default and the nullability, as DMAdapter.getTableDiffSql writes it.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" MODIFY ").append(regularize(dbColumn.getName()))
                .append(" ").append(dbColumn.getTypeName());
        if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
            sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
        }
        // Nullability is always written, as NULL or NOT NULL, so a MODIFY can also drop an
        // existing NOT NULL.
        sqlBuilder.append(dbColumn.isNullable() ? " NULL" : " NOT NULL");
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        // Single quotes in the comment are doubled, so O'Brien becomes 'O''Brien'. A null comment
        // is written as ''.
        return "COMMENT ON COLUMN " + getQualifiedTableName() + "." + regularize(dbColumn.getName())
                + " IS '" + escapeSqlLiteral(dbColumn.getComment()) + "';";
    }

    @Override
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD CONSTRAINT ").append(regularize(constraint.getName())).append(" ");
        // The type is a letter of the constraint map; an unknown type yields an empty string, so
        // that constraint adds no SQL.
        switch (constraint.getType()) {
            // Primary key, unique key and foreign key list their own columns through
            // getConstraintColumns, while CHECK inserts the condition text unchanged.
            case "P" -> sqlBuilder.append("PRIMARY KEY (").append(getConstraintColumns(constraint)).append(")");
            case "U" -> sqlBuilder.append("UNIQUE (").append(getConstraintColumns(constraint)).append(")");
            case "C" -> sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(")");
            // The referenced table is schema-qualified and regularized, but refColumns is inserted
            // exactly as typed.
            case "R" -> sqlBuilder.append("FOREIGN KEY (").append(getConstraintColumns(constraint)).append(")")
                    .append(" REFERENCES ").append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                    .append(" (").append(constraint.getRefColumns()).append(")");
            default -> {
                return "";
            }
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected String getIndexAddStatement(DbTable.Index index) {
        // Adding an index produces no SQL, which matches the disabled index controls and the
        // add-index button.
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    @Override
    protected void loadData() {
        // The row count is shown as a decimal string.
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));

        // 载入列信息
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // 载入约束信息
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        // Index columns and constraint columns pick from the table's own column names, joined with
        // ",".
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        // 载入索引和触发器信息
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();
        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();
    }

    /**
     * 保存所有更改
     */
    @Override
    protected void saveTable() {
        // A blank script returns before busyProperty is touched.
        String allSql = sqlArea.getText();
        if (allSql.isBlank()) {
            return;
        }
        // Set before the first statement runs, so the cell editors bound to busyProperty are
        // locked while saving.
        busyProperty.set(true);
        try {
            // Splits on ";" outside quoted text and "--" line comments.
            for (String sql : splitStatements(allSql)) {
                // The pieces are trimmed. Empty pieces, such as the one after a trailing ';', and
                // pieces that start with "--" are not executed.
                String trimmedSql = sql.trim();
                if (trimmedSql.isBlank() || trimmedSql.startsWith("--")) {
                    continue;
                }
                SqlWrapper sqlWrapper = new SqlWrapper(trimmedSql);
                Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
                // Any code other than 200 stops the loop. Statements already run are not undone,
                // and no saved event fires.
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }
            // 修改、创建表成功后发出表已保存事件
            DbObject dbObject = new DbObject();
            // The saved event carries the table's identity as it was before the reload.
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));
            // 重新加载数据
            savedProperty.set(true);
            // Reloads only after the saved flag is set and the event has fired.
            reloadData();
        } finally {
            // The finally block clears busyProperty on success, on the early return after an error
            // and on an exception.
            busyProperty.set(false);
        }
    }

    @Override
    protected void onBtnAddIndexClick(ActionEvent event) {
        // Shows a tip instead of adding a row, because DM index edits are not supported here.
        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("OperationNotSupported")));
    }

    private void disableIndexEditing() {
        // Each property is unbound before it is set, because JavaFX throws when a bound property
        // is set directly.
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

    private String getQualifiedObjectName(String schemaName, String objectName) {
        // A null or blank schema gives the bare regularized object name.
        if (schemaName != null && !schemaName.isBlank()) {
            return regularize(schemaName) + "." + regularize(objectName);
        }
        return regularize(objectName);
    }

    private String regularize(String identifier) {
        return database.getDialect().regularize(identifier, true);
    }

    private String getConstraintColumns(DbTable.Constraint constraint) {
        // With no column names, the condition text is used in the column list.
        if (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty()) {
            return constraint.getCondition();
        }
        // Each name is regularized and joined with ", ", so ["a","b"] gives "a, b" in the
        // dialect's form.
        return constraint.getColumnNames().stream()
                .map(this::regularize)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    private String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value can sit inside '...'. Null becomes "".
        return value == null ? "" : value.replace("'", "''");
    }

    private List<String> splitStatements(String allSql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // A zero quote means the scanner is outside a literal. Otherwise it holds the opening
        // quote character, and only that same character ends the literal.
        char quote = 0;
        boolean lineComment = false;
        for (int i = 0; i < allSql.length(); i++) {
            char c = allSql.charAt(i);
            // Inside a line comment, text is kept but ';' is ignored until a newline.
            if (lineComment) {
                if (c == '\n') {
                    lineComment = false;
                }
            } else if (quote != 0) {
                // A doubled '' inside a literal closes and reopens it, so the net state is
                // unchanged. For example, 'a'';b' keeps its ';'.
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '-' && i + 1 < allSql.length() && allSql.charAt(i + 1) == '-') {
                // "--" is recognized only outside quotes, because the quote branch is checked
                // first.
                lineComment = true;
            } else if (c == ';') {
                // The ';' itself is dropped, and the continue skips appending it. For example,
                // "A;B;" gives ["A", "B", ""].
                statements.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The remainder is always added, even when it is empty.
        statements.add(current.toString());
        return statements;
    }
}
