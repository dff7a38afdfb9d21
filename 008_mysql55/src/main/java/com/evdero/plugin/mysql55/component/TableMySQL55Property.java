/*
 * Edits a MySQL table's properties with its own layout, built on the inherited MySQL editor that
 * supplies dbTable, database, sessionId and the controls used here. loadData copies dbTable into
 * the form and builds the choice lists, which depend on the table's columns and engine. saveTable
 * runs the script in sqlArea one statement at a time through the desktop client and stops at the
 * first failure. When every statement succeeds it announces TABLE_SAVED, marks the editor saved
 * and reloads.
 */
package com.evdero.plugin.mysql55.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.cell.ListViewTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.mysql.TableMySQLProperty;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableMySQL55Property extends TableMySQLProperty {

    public TableMySQL55Property(Database database, String sessionId, String schemaName, String tableName) {
        super(database, sessionId, schemaName, tableName);
    }

    /**
     * The layout is loaded before super.initialize so the injected controls exist when the
     * inherited setup uses them. The constraint type column's cell factory and commit handler are
     * set afterwards, so they replace any the parent set.
     */
    @Override
    public @FXML void initialize() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-mysql55-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }

        super.initialize();

        final Map<String, String> consMap = database.getDialect().getTableConstraintMap();
        // The dialect map is keyed by the label shown and holds the code stored in the constraint.
        // For an entry L to C, a cell holding C shows L, and picking L stores C. A code with no
        // entry shows as empty, and if two labels share a code, the first the map iterates is
        // shown.
        StringConverter<String> conTypeConverter = new StringConverter<String>() {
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
        // The combo offers the stored codes as items, and the converter renders them as labels.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
        // Committing writes the chosen code into the row's constraint and regenerates the SQL
        // through updateSql.
        tcConType.setOnEditCommit(event -> {
            DbTable.Constraint constraint = event.getRowValue();
            constraint.setType(event.getNewValue());
            this.updateSql();
        });
    }

    @Override
    protected String getColumnAddStatement(DbColumn dbColumn) {
        // Builds one statement that ends in ';'. For column c of type int, not nullable, default
        // 0, comment it's, in table s.t, the result is: alter table s.t add column c int not null
        // default 0 comment 'it''s'; The default is inserted as written, so a text default must
        // carry its own quotes.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder
                .append("alter table ")
                .append(dbTable.getSchemaName()).append(".")
                .append(dbTable.getName())
                .append(" add column ")
                .append(dbColumn.getName()).append(" ");
        sqlBuilder
                .append(dbColumn.getTypeName()).append(" ")
                .append(dbColumn.isNullable() ? "null" : "not null");
        // A null or blank default or comment is left out entirely.
        if (dbColumn.getDefaultValue() != null && !dbColumn.getDefaultValue().isBlank()) {
            sqlBuilder.append(" default ").append(dbColumn.getDefaultValue());
        }
        if (dbColumn.getComment() != null && !dbColumn.getComment().isBlank()) {
            // Quotes in the comment are doubled so the string literal stays intact
            sqlBuilder.append(" comment '").append(dbColumn.getComment().replace("'", "''")).append("'");
        }
        sqlBuilder.append(";");
        return sqlBuilder.toString();
    }

    @Override
    protected void loadData() {
        // Basic
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfEngine.setText(dbTable.getEngine());
        tfComment.setText(dbTable.getComment());
        // Columns
        tvColumns.getItems().setAll(dbTable.getColumns());
        tvColumns.refresh();
        // Statistics
        tfRowFormat.setText(dbTable.getRowFormat());
        tfIndexLength.setText(Long.toString(dbTable.getIndexLength()));
        tfDataLength.setText(Long.toString(dbTable.getDataLength()));
        tfAvgRowLength.setText(Long.toString(dbTable.getAvgRowLength()));
        tfMaxDataLength.setText(Long.toString(dbTable.getMaxDataLength()));
        tfDataFree.setText(Long.toString(dbTable.getDataFree()));
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tfAutoIncrement.getValueFactory().setValue(dbTable.getAutoIncrement());
        tfCreateTime.setText(dbTable.getCreateTime() != null ? dbTable.getCreateTime().toString() : "");
        tfUpdateTime.setText(dbTable.getUpdateTime() != null ? dbTable.getUpdateTime().toString() : "");
        tfCheckTime.setText(dbTable.getCheckTime() != null ? dbTable.getCheckTime().toString() : "");
        tfCollation.setText(dbTable.getCollation() != null ? dbTable.getCollation() : "");
        tfChecksum.setText(Long.toString(dbTable.getChecksum()));
        tfCreateOptions.setText(dbTable.getCreateOptions() != null ? dbTable.getCreateOptions() : "");

        // The preference must hold a valid SimpleDateFormat pattern, because the formatter is
        // built even when there is no date to show.
        String pattern = DesktopApp.prefs.getProperty("prefs.database.date-format");
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        // When no analyse time exists the field is not written, so it keeps whatever text it
        // already had.
        if (dbTable.getLastAnalyzed() != null) {
            tfLastAnalyzed.setText(formatter.format(dbTable.getLastAnalyzed()));
        }

        // Constraints
        String[] columnNames = dbTable.getColumns().stream()
                .map(DbColumn::getName)
                .toArray(String[]::new);

        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConRefColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

        tvCons.getItems().setAll(dbTable.getConstraints());
        tvCons.refresh();

        // Indices
        StringConverter<String> indexTypeConverter = new StringConverter<String>() {
            @Override
            public String toString(String type) {
                return type;
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
        String[] indexTypes;
        // Picks the index kinds offered for the engine; for example MEMORY gives HASH and BTREE.
        // Any other engine gives an empty list, so no index type can be picked. The engine must
        // not be null, because a switch on a null String throws NullPointerException.
        switch (dbTable.getEngine()) {
            case "InnoDB":
                indexTypes = new String[] {"BTREE", "FULLTEXT"};
                break;
            case "MyISAM":
                indexTypes = new String[] {"BTREE", "FULLTEXT", "SPATIAL"};
                break;
            case "MEMORY":
                indexTypes = new String[] {"HASH", "BTREE"};
                break;
            case "NDBCLUSTER":
                indexTypes = new String[] {"HASH"};
                break;
            default:
                indexTypes = new String[] {};
        }
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(indexTypeConverter, indexTypes));
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvIndices.refresh();

        // Triggers
        tvTriggers.getItems().setAll(dbTable.getTriggers());
        tvTriggers.refresh();

        // Partitions
        tfPartitionType.setText(dbTable.getPartitionType() != null ? dbTable.getPartitionType() : "");
        if (dbTable.getPartitionColumns() != null) {
            tfPartitionColumns.setText(String.join(", ", dbTable.getPartitionColumns()));
        }

        // The partition tab is enabled only when a partition type is set; otherwise its state is
        // left as it was. The tree's root is a synthetic partition named after the table, carrying
        // its partition type, columns and partitions, and the inherited getTreeItemRecursive
        // builds the child items.
        if (dbTable.getPartitionType() != null && !dbTable.getPartitionType().isBlank()) {
            tabPartition.setDisable(false);

            TreeItem<DbTable.Partition> root = new TreeItem<>(new DbTable.Partition());
            root.getValue().setName(dbTable.getName());
            root.getValue().setChildPartitionType(dbTable.getPartitionType());
            root.getValue().setChildPartitionColumns(dbTable.getPartitionColumns());
            root.getValue().setSubPartitions(dbTable.getPartitions());
            List<TreeItem<DbTable.Partition>> children = getTreeItemRecursive(dbTable.getPartitions());
            root.getChildren().setAll(children);
            root.setExpanded(true);
            tvPartitions.setRoot(root);
            tvPartitions.refresh();
        }
    }

    @Override
    protected void saveTable() {
        String allSql = sqlArea.getText();
        // A blank script returns before busy is set, so nothing is run or announced.
        if (allSql.isBlank()) {
            return;
        }

        // The finally block clears busy on every exit, including the early return after a failed
        // statement.
        busyProperty.set(true);
        try {
            // Statements run in order and each is flagged as system SQL. Any code other than 200
            // counts as a failure. Statements already run are not undone here, and the method
            // returns after the error event without reloading.
            for (String sql : splitStatements(allSql)) {
                if (sql.isBlank()) {
                    continue;
                }

                SqlWrapper sqlWrapper = new SqlWrapper(sql);
                sqlWrapper.setSystem(true);
                Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
                if (result.getCode() != 200) {
                    log.error("Failed to execute sql: {}", result.getMsg());
                    this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    return;
                }
            }

            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            dbObject.setComment(dbTable.getComment());

            this.fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));

            savedProperty.set(true);

            this.reloadData();
        } finally {
            busyProperty.set(false);
        }
    }

    /** Splits the script on ';' outside quotes and "--" line comments. */
    private List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // quote is 0 outside a literal; otherwise it holds the opening character, and only that
        // same character closes it, so a ' inside "..." is plain text. A doubled '' closes and
        // reopens at once, so the text stays inside the literal. Trace: a;'b;c';d splits into a,
        // 'b;c' and d.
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
                // Only the first '-' sets the flag; the second is appended as comment text, and
                // comment text stays in the statement.
                lineComment = true;
            } else if (c == ';') {
                statements.add(current.toString());
                current.setLength(0);
                // continue skips the append, so the ';' separators never appear in any statement.
                continue;
            }
            current.append(c);
        }
        // The tail after the last ';' is always added, so x; yields x and an empty string, which
        // saveTable skips as blank.
        statements.add(current.toString());
        return statements;
    }
}
