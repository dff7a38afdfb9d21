/*
 * A JavaFX property editor for a Hive table. It loads its FXML layout with itself as both root and
 * controller, then wires the inherited column and constraint grids so that each committed edit
 * writes into the model row and calls updateSql. It also fills extra panels for partitions,
 * bucketing and table parameters from dbTable. The statement builders produce ALTER TABLE text
 * with dialect-quoted identifiers and doubled single quotes in comments. saveTable splits the SQL
 * area into statements, runs them in order through the shared client, stops at the first failure,
 * and on success fires a saved event and reloads.
 */
package com.evdero.plugin.hive.component;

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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableHiveProperty extends TableProperty {

    /**
     * Reference schema, table and column cells of the constraint grid, which are only used when a
     * FOREIGN KEY statement is built.
     */
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefSchema;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefTable;
    @FXML protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

    /**
     * Rows are rebuilt from dbTable's three parallel partition lists in loadPartitionData, and no
     * edit handlers are attached.
     */
    @FXML protected TableView<PartitionColumn> tvPartitionColumns;
    @FXML protected TableColumn<PartitionColumn, String> tcPartColName;
    @FXML protected TableColumn<PartitionColumn, String> tcPartColType;
    @FXML protected TableColumn<PartitionColumn, String> tcPartColComment;

    /**
     * One row per partition, showing the partition name under the "spec" property.
     */
    @FXML protected TableView<PartitionValue> tvPartitionValues;
    @FXML protected TableColumn<PartitionValue, String> tcPartValName;

    /**
     * Bucketing fields, which loadBucketData overwrites on every load and clears when the table
     * has no value.
     */
    @FXML protected TextField tfBucketCount;
    @FXML protected TextField tfClusterColumns;
    @FXML protected TextField tfSortColumns;

    /**
     * Filled from dbTable's table-parameter map by loadTableParamsData, one key per field.
     */
    @FXML protected TextField tfNumFiles;
    @FXML protected TextField tfRawDataSize;
    @FXML protected TextField tfTotalSize;
    @FXML protected TextField tfLocation;
    @FXML protected TextField tfTableType;
    @FXML protected TextField tfCompressed;

    @FXML protected TextField tfSerDeLibrary;
    @FXML protected TextField tfInputFormat;
    @FXML protected TextField tfOutputFormat;

    public TableHiveProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(sessionId, schemaName, tableName, database);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-hive-property.fxml"), ResourceBundleHolder.bundle);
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
            // The combo offers the dialect's type names and is editable only while busyProperty is
            // false, so no edit can start during a save.
            EditableComboBoxCell cell = new EditableComboBoxCell(database.getDialect().getTypeNames());
            cell.editableProperty().bind(busyProperty.not());
            return cell;
        });
        tcColTypeName.setOnEditCommit(event -> {
            DbColumn dbColumn = event.getRowValue();
            dbColumn.setTypeName(event.getNewValue());
            // Both the type name text and the dialect's mapped SQL type are stored, so the two
            // stay in step before the SQL is regenerated.
            dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
            updateSql();
        });

        tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
        tcColNullable.setCellFactory(column -> {
            // For each row index the cell gets a new property seeded from the model's nullable
            // flag; its listener writes any toggle back into that DbColumn and rebuilds the SQL.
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
        // consMap maps display labels to constraint type strings. toString scans the values and
        // returns the first matching key, or "" when nothing matches. fromString looks up a label
        // and returns null for an unknown one.
        Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        StringConverter<String> conTypeConverter = new StringConverter<>() {
            @Override
            public String toString(String type) {
                return consMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(type))
                        .map(Map.Entry::getKey)
                        .findFirst().orElse("");
            }

            @Override
            public String fromString(String string) {
                return consMap.get(string);
            }
        };
        // The choices are the map's values, that is the type strings, and the converter shows each
        // one through its label.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
        tcConType.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            updateSql();
        });

        // Edited as free text and copied unchanged into the constraint; getConstraintAddStatement
        // reads these three only for FOREIGN KEY.
        tcConRefSchema.setCellValueFactory(new PropertyValueFactory<>("refSchema"));
        tcConRefSchema.setCellFactory(column -> TextFieldTableCell.<DbTable.Constraint, String>createStringEditCell());
        tcConRefSchema.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefSchema(event.getNewValue());
            updateSql();
        });

        tcConRefTable.setCellValueFactory(new PropertyValueFactory<>("refTable"));
        tcConRefTable.setCellFactory(column -> TextFieldTableCell.<DbTable.Constraint, String>createStringEditCell());
        tcConRefTable.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefTable(event.getNewValue());
            updateSql();
        });

        tcConRefColumns.setCellValueFactory(new PropertyValueFactory<>("refColumns"));
        tcConRefColumns.setCellFactory(column -> TextFieldTableCell.<DbTable.Constraint, String>createStringEditCell());
        tcConRefColumns.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setRefColumns(event.getNewValue());
            updateSql();
        });

        tcPartColName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcPartColType.setCellValueFactory(new PropertyValueFactory<>("type"));
        tcPartColComment.setCellValueFactory(new PropertyValueFactory<>("comment"));

        tcPartValName.setCellValueFactory(new PropertyValueFactory<>("spec"));

        // Index controls may be absent from the layout. disableIndexEditing dereferences tvIndices
        // and every index column, so it relies on them being present whenever btnAddIndex is.
        if (btnAddIndex != null) {
            disableIndexEditing();
        }

        reloadData();
    }

    /**
     * For column id of type INT with comment "it's" this yields ALTER TABLE <table> ADD COLUMNS
     * (<id> INT COMMENT 'it''s'); where angle brackets mark dialect-quoted names. A null or blank
     * comment drops the COMMENT clause.
     */
    protected String getColumnAddStatement(DbColumn dbColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD COLUMNS (").append(regularize(dbColumn.getName()))
                .append(" ").append(dbColumn.getTypeName());
        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            sqlBuilder.append(" COMMENT '").append(escapeSqlLiteral(dbColumn.getComment())).append("'");
        }
        sqlBuilder.append(");");
        return sqlBuilder.toString();
    }

    /**
     * The quoted name is given twice, as old and new name, so the column keeps its name and only
     * the type and comment are restated.
     */
    protected String getColumnAlterStatement(DbColumn dbColumn) {
        return "ALTER TABLE " + getQualifiedTableName()
                + " CHANGE COLUMN " + regularize(dbColumn.getName())
                + " " + regularize(dbColumn.getName())
                + " " + dbColumn.getTypeName()
                + (dbColumn.getComment() != null && !dbColumn.getComment().isBlank() ? " COMMENT '" + escapeSqlLiteral(dbColumn.getComment()) + "'" : "")
                + ";";
    }

    /**
     * Unlike getColumnAlterStatement, the COMMENT clause is always written; a null comment becomes
     * '' through escapeSqlLiteral.
     */
    protected String getColumnCommentStatement(DbColumn dbColumn) {
        return "ALTER TABLE " + getQualifiedTableName()
                + " CHANGE COLUMN " + regularize(dbColumn.getName())
                + " " + regularize(dbColumn.getName())
                + " " + dbColumn.getTypeName()
                + " COMMENT '" + escapeSqlLiteral(dbColumn.getComment()) + "';";
    }

    /**
     * The constraint type must not be null, since a switch on a null String throws
     * NullPointerException. Any type outside the four cases returns "" instead of a partial
     * statement.
     */
    protected String getConstraintAddStatement(DbTable.Constraint constraint) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("ALTER TABLE ").append(getQualifiedTableName())
                .append(" ADD CONSTRAINT ").append(regularize(constraint.getName())).append(" ");

        switch (constraint.getType()) {
            // getConstraintColumns falls back to the condition text when the constraint has no
            // column names.
            case "PRIMARY KEY" -> sqlBuilder.append("PRIMARY KEY (").append(getConstraintColumns(constraint)).append(")");
            case "CHECK" -> sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(")");
            case "UNIQUE" -> sqlBuilder.append("UNIQUE (").append(getConstraintColumns(constraint)).append(")");
            // Local columns are quoted through regularize, but refColumns is appended exactly as
            // typed in the grid.
            case "FOREIGN KEY" -> sqlBuilder.append("FOREIGN KEY (").append(getConstraintColumns(constraint)).append(")")
                    .append(" REFERENCES ").append(getQualifiedObjectName(constraint.getRefSchema(), constraint.getRefTable()))
                    .append(" (").append(constraint.getRefColumns()).append(")");
            default -> {
                return "";
            }
        }

        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    /**
     * Always empty, which matches the index controls being disabled and the add button only
     * showing a tip.
     */
    protected String getIndexAddStatement(DbTable.Index index) {
        return "";
    }

    @Override
    public void updateSql() {
        super.updateSql();
    }

    /**
     * If the row count is 0 and the parameters hold a non-blank numRows, that string replaces the
     * "0". For example, rowCount 0 with numRows "1500" shows 1500.
     */
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfComment.setText(dbTable.getComment());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        if (dbTable.getRowCount() == 0L && dbTable.getTableParams() != null) {
            String numRows = dbTable.getTableParams().get("numRows");
            if (numRows != null && !numRows.isBlank()) {
                tfNumRows.setText(numRows);
            }
        }

        // setAll replaces the previous rows, and refresh redraws cells whose factories may have
        // changed.
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();

        // These column names, taken from the loaded columns, become the choices for the index and
        // constraint column pickers.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        if (tcIndexColumns != null) {
            tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        }
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        if (tvIndices != null) {
            tvIndices.getItems().setAll(dbTable.getIndices());
            tvIndices.refresh();
        }

        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();

        loadPartitionData();
        loadBucketData();
        loadTableParamsData();
    }

    /**
     * The three lists are matched by index, and a missing type or comment becomes "". For example,
     * columns [dt, region] with types [string] give region an empty type.
     */
    private void loadPartitionData() {
        List<String> partColumns = dbTable.getPartitionColumns();
        List<String> partColumnTypes = dbTable.getPartitionColumnTypes();
        List<String> partColumnComments = dbTable.getPartitionColumnComments();

        // Clearing first keeps a reload from appending to the rows of the previous load.
        tvPartitionColumns.getItems().clear();
        if (partColumns != null) {
            for (int i = 0; i < partColumns.size(); i++) {
                String type = partColumnTypes != null && i < partColumnTypes.size() ? partColumnTypes.get(i) : "";
                String comment = partColumnComments != null && i < partColumnComments.size() ? partColumnComments.get(i) : "";
                tvPartitionColumns.getItems().add(new PartitionColumn(partColumns.get(i), type, comment));
            }
        }

        List<DbTable.Partition> partitions = dbTable.getPartitions();
        tvPartitionValues.getItems().clear();
        if (partitions != null) {
            for (DbTable.Partition p : partitions) {
                tvPartitionValues.getItems().add(new PartitionValue(p.getName()));
            }
        }
    }

    /**
     * Cluster columns are joined with ", ", and a null or empty list clears the field.
     */
    private void loadBucketData() {
        List<String> clusterCols = dbTable.getClusterColumns();
        if (clusterCols != null && !clusterCols.isEmpty()) {
            tfClusterColumns.setText(String.join(", ", clusterCols));
        } else {
            tfClusterColumns.setText("");
        }

        List<String> sortCols = dbTable.getSortColumns();
        List<String> sortOrders = dbTable.getSortOrders();
        if (sortCols != null && !sortCols.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Sort columns are paired with orders by index. For example, columns [a, b] with
            // orders [ASC] give "a ASC, b".
            for (int i = 0; i < sortCols.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(sortCols.get(i));
                if (sortOrders != null && i < sortOrders.size()) {
                    sb.append(" ").append(sortOrders.get(i));
                }
            }
            tfSortColumns.setText(sb.toString());
        } else {
            tfSortColumns.setText("");
        }

        // A null bucket count shows as an empty field rather than "null".
        Integer bucketCount = dbTable.getBucketCount();
        tfBucketCount.setText(bucketCount != null ? bucketCount.toString() : "");
    }

    private void loadTableParamsData() {
        // A null map is replaced by an empty one, so every lookup below misses and each field is
        // set to "".
        Map<String, String> params = dbTable.getTableParams() != null ? dbTable.getTableParams() : Map.of();

        setParamText(tfNumFiles, params, "numFiles");
        setParamText(tfRawDataSize, params, "rawDataSize");
        setParamText(tfTotalSize, params, "totalSize");
        // These keys contain spaces and trailing colons, and setParamText matches them exactly as
        // written.
        setParamText(tfLocation, params, "Location:");
        setParamText(tfTableType, params, "Table Type:");
        setParamText(tfCompressed, params, "Compressed:");

        setParamText(tfSerDeLibrary, params, "SerDe Library:");
        setParamText(tfInputFormat, params, "InputFormat:");
        setParamText(tfOutputFormat, params, "OutputFormat:");
    }

    /**
     * A field missing from the layout is skipped, and a missing key sets the field to "".
     */
    private void setParamText(TextField tf, Map<String, String> params, String key) {
        if (tf == null) return;
        String value = params.get(key);
        tf.setText(value != null ? value : "");
    }

    protected void saveTable() {
        String allSql = sqlArea.getText();
        // Blank SQL returns before busyProperty is touched, so nothing is executed and no event
        // fires.
        if (allSql.isBlank()) return;

        // The finally block clears busy on every path, including the early return after a failed
        // statement.
        busyProperty.set(true);
        try {
            // Statements are split on ';' outside quotes and "--" line comments, so a ';' inside a
            // quoted comment or CHECK condition stays in its statement.
            List<String> sqls = splitStatements(allSql);
            for (String sql : sqls) {
                String trimmedSql = sql.trim();
                // Leading "--" comment lines are dropped, and empty fragments are skipped. Real SQL
                // after a leading comment line is still executed.
                while (trimmedSql.startsWith("--")) {
                    int newline = trimmedSql.indexOf('\n');
                    trimmedSql = newline < 0 ? "" : trimmedSql.substring(newline + 1).trim();
                }
                if (trimmedSql.isBlank()) continue;

                SqlWrapper sqlWrapper = new SqlWrapper(trimmedSql);
                // Each statement runs separately on this session, and any code other than 200
                // counts as failure. Statements that ran before a failure are not undone here.
                Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }

            // The event describes the table from dbTable as it stood before the reload below.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());

            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, new DbObject[]{dbObject}));
            // The saved flag is set before reloadData, so the reload sees a completed save.
            savedProperty.set(true);

            reloadData();
        } finally {
            busyProperty.set(false);
        }
    }

    /**
     * Index creation is not offered; the click only raises a tip message.
     */
    protected void onBtnAddIndexClick(ActionEvent event) {
        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("OperationNotSupported")));
    }

    private void disableIndexEditing() {
        // Each property is unbound before it is set, because setting a bound JavaFX property
        // throws.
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
     * A character scanner with two states, the open quote character and a line-comment flag.
     * Inside quotes only the same character closes it, so a doubled '' closes and reopens, and
     * backslashes are not treated as escapes. For example, "a';'b; c" gives ["a';'b", " c"].
     */
    private List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean lineComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (lineComment) {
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
                // continue skips the append, so the ';' itself is dropped from both fragments.
                continue;
            }
            current.append(c);
        }
        // The trailing fragment is always added, even when empty; "x;" gives ["x", ""], and
        // saveTable skips the blank one.
        statements.add(current.toString());
        return statements;
    }

    /**
     * A null or blank schema yields just the quoted object name, with no leading dot.
     */
    private String getQualifiedObjectName(String schemaName, String objectName) {
        if (schemaName == null || schemaName.isBlank()) {
            return regularize(objectName);
        }
        return regularize(schemaName) + "." + regularize(objectName);
    }

    private String regularize(String identifier) {
        return database.getDialect().regularize(identifier, true);
    }

    /**
     * Names are quoted and joined with ", ", so [id, name] becomes "<id>, <name>". A null or empty
     * list returns the condition instead.
     */
    private String getConstraintColumns(DbTable.Constraint constraint) {
        if (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty()) {
            return constraint.getCondition();
        }
        return constraint.getColumnNames().stream()
                .map(this::regularize)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
    }

    /**
     * Null becomes "" and each single quote is doubled, so "it's" becomes "it''s" inside a quoted
     * literal.
     */
    private String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Row model for the partition column grid; the getters that Lombok generates serve the "name",
     * "type" and "comment" value factories.
     */
    @Data
    @AllArgsConstructor
    public static class PartitionColumn {
        private String name;
        private String type;
        private String comment;
    }

    /**
     * Row model for the partition list; spec holds the partition name and is read through the
     * "spec" value factory.
     */
    @Data
    @AllArgsConstructor
    public static class PartitionValue {
        private String spec;
    }
}
