/*
 * An OceanBase table-properties view built on the MySQL-family view: initialize loads its own
 * layout with itself as root and controller, runs the inherited set-up and then swaps in OceanBase
 * cell editors. loadData copies the inherited dbTable into the fields, tables and partition tree,
 * while saveTable sends the SQL area to the session statement by statement and, if every statement
 * succeeds, announces the table as saved and loads it again. busyProperty is true while statements
 * run, and savedProperty is set after a complete save.
 */
package com.evdero.plugin.oceanbase.component;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

/**
 * OceanBase table properties: the MySQL-family view with OceanBase's layout; statements run
 * through the desktop client one by one when saved.
 */
@Slf4j
public class TableOceanbaseProperty extends TableMySQLProperty {

    public TableOceanbaseProperty(Database database, String sessionId, String schemaName, String tableName) {
        super(database, sessionId, schemaName, tableName);
    }

    /**
     * Loads the layout with this view as its root and controller, then sets the cells up; the
     * host view calls it once.
     */
    @Override
    @FXML
    public void initialize() {
        // The layout is looked up relative to this class's package, with the shared resource
        // bundle for its texts.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-oceanbase-property.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A load failure is logged and the rest of the set-up still runs.
            log.error("Load FXML failed", e);
        }
        // The inherited set-up runs after the load, so any @FXML fields it touches have already
        // been filled.
        super.initialize();
        // The type cell shows the constraint map's labels and stores its values.
        Map<String, String> types = database.getDialect().getTableConstraintMap();
        // The cells store the map's values and show its keys; toString finds the key by scanning
        // the entries, takes the first match when values repeat and shows "" when none matches.
        tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<>() {
            @Override
            public String toString(String type) {
                return types.entrySet().stream().filter(e -> e.getValue().equals(type)).map(Map.Entry::getKey).findFirst().orElse("");
            }

            @Override
            public String fromString(String label) {
                // A label that is not a key gives null.
                return types.get(label);
            }
        }, types.values().toArray(new String[0])));
        // A committed edit is written into the row object before updateSql, so the regenerated SQL
        // includes the new type.
        tcConType.setOnEditCommit(event -> {
            event.getRowValue().setType(event.getNewValue());
            updateSql();
        });
        // Index types are plain strings, so no converter is needed.
        tcIndexType.setCellFactory(ComboBoxTableCell.forTableColumn(database.getDialect().getIndexTypes()));
    }

    @Override
    protected void loadData() {
        tfSchema.setText(dbTable.getSchemaName());
        tfName.setText(dbTable.getName());
        tfEngine.setText(dbTable.getEngine());
        tfComment.setText(dbTable.getComment());
        tfRowFormat.setText(dbTable.getRowFormat());
        tfNumRows.setText(Long.toString(dbTable.getRowCount()));
        tfAutoIncrement.getValueFactory().setValue(dbTable.getAutoIncrement());
        tfAvgRowLength.setText(Long.toString(dbTable.getAvgRowLength()));
        tfDataLength.setText(Long.toString(dbTable.getDataLength()));
        tfMaxDataLength.setText(Long.toString(dbTable.getMaxDataLength()));
        tfIndexLength.setText(Long.toString(dbTable.getIndexLength()));
        tfDataFree.setText(Long.toString(dbTable.getDataFree()));
        // These values may be null and are shown as empty text instead of "null".
        tfCreateTime.setText(Objects.toString(dbTable.getCreateTime(), ""));
        tfUpdateTime.setText(Objects.toString(dbTable.getUpdateTime(), ""));
        tfCheckTime.setText(Objects.toString(dbTable.getCheckTime(), ""));
        tfCollation.setText(Objects.toString(dbTable.getCollation(), ""));
        tfChecksum.setText(Long.toString(dbTable.getChecksum()));
        tfCreateOptions.setText(Objects.toString(dbTable.getCreateOptions(), ""));

        tvColumns.getItems().setAll(dbTable.getColumns());
        // The choices offered by the column cells are rebuilt from the table as just loaded, so
        // they match its current columns; "," separates several selected columns.
        String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
        tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcConRefColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
        tvCons.getItems().setAll(dbTable.getConstraints());
        tvIndices.getItems().setAll(dbTable.getIndices());
        tvTriggers.getItems().setAll(dbTable.getTriggers());

        // The partitions tab opens only for a partitioned table; its tree holds the partitions
        // under the table, each with its subpartitions.
        tfPartitionType.setText(Objects.toString(dbTable.getPartitionType(), ""));
        // A missing list of partition columns shows as an empty field.
        tfPartitionColumns.setText(dbTable.getPartitionColumns() == null ? "" : String.join(", ", dbTable.getPartitionColumns()));
        tabPartition.setDisable(dbTable.getPartitions().isEmpty());
        // A partition object stands in for the table itself at the root of the tree; its child
        // partition type is the table's partition type, and the real partitions hang below it.
        DbTable.Partition table = new DbTable.Partition();
        table.setName(dbTable.getName());
        table.setChildPartitionType(dbTable.getPartitionType());
        TreeItem<DbTable.Partition> root = new TreeItem<>(table);
        root.getChildren().setAll(getTreeItemRecursive(dbTable.getPartitions()));
        root.setExpanded(true);
        tvPartitions.setRoot(root);
    }

    /**
     * Runs the statements of the SQL area one by one and stops at the first that fails; after a
     * full run the table is announced as saved and loaded again.
     */
    @Override
    protected void saveTable() {
        String allSql = sqlArea.getText();
        // A blank script returns before busy is set, so nothing is run and nothing is announced.
        if (allSql.isBlank()) {
            return;
        }
        busyProperty.set(true);
        try {
            // Pieces that hold only whitespace are skipped; for example, "a; b;" splits into "a",
            // " b" and "", and only the first two are run.
            for (String sql : splitStatements(allSql)) {
                if (sql.isBlank()) {
                    continue;
                }
                // Each statement runs synchronously on the calling thread; only code 200 counts as
                // success.
                Result<DbData> result = DesktopApp.client.execute(sessionId, new SqlWrapper(sql));
                if (result.getCode() != 200) {
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    // The first failure shows its message and ends the save, so later statements
                    // do not run, no saved event is fired and nothing is reloaded; finally still
                    // clears busy.
                    return;
                }
            }
            // The event identifies the table by its id, schema, name and type.
            DbObject dbObject = new DbObject();
            dbObject.setObjectId(dbTable.getObjectId());
            dbObject.setSchemaName(dbTable.getSchemaName());
            dbObject.setObjectName(dbTable.getName());
            dbObject.setObjectType(ObjectType.TABLE);
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));
            savedProperty.set(true);
            reloadData();
        } finally {
            busyProperty.set(false);
        }
    }

    /** Splits the script on ';' outside quotes and "--" line comments. */
    private List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Zero means the scan is outside any quote; otherwise the field holds the quote character
        // that opened it.
        char quote = 0;
        boolean lineComment = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (lineComment) {
                // The newline itself is kept, so a comment that ends a line never merges with the
                // next line.
                if (c == '\n') lineComment = false;
            } else if (quote != 0) {
                // Only the same character closes a quote; a doubled quote closes and reopens it,
                // so 'it''s' ends outside the quote as expected.
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                lineComment = true;
            } else if (c == ';') {
                // The ';' itself is not added to either statement.
                statements.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The rest after the last ';' is always added, even when it is empty; saveTable skips such
        // blank pieces.
        statements.add(current.toString());
        return statements;
    }
}
