/*
 * Edits one DuckDB table in a JavaFX panel built from table-duckdb-property.fxml, with tables for
 * columns, constraints and indexes, a SQL area and a save action. The FXML load calls initialize,
 * which installs cell editors and then calls reloadData; each editor writes its commit into the
 * row object and calls updateSql. The builder methods turn one column, constraint or index into
 * DuckDB ALTER TABLE or CREATE INDEX text. saveTable splits the script the user may have edited,
 * runs it statement by statement through the desktop client, and reloads on success. busyProperty
 * is set while saving and locks the type and nullable editors.
 */
package com.evdero.plugin.duckdb.component;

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
import com.evdero.sqlife.cell.ListViewTableCell;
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

/**
 * DuckDB table property panel.
 */
@Slf4j
public class TableDuckDBProperty extends TableProperty {

	// Referenced schema of foreign key constraint.
	@FXML
	protected TableColumn<DbTable.Constraint, String> tcConRefSchema;

	// Referenced table of foreign key constraint.
	@FXML
	protected TableColumn<DbTable.Constraint, String> tcConRefTable;

	// Referenced columns of foreign key constraint.
	@FXML
	protected TableColumn<DbTable.Constraint, String> tcConRefColumns;

	public TableDuckDBProperty(Database database, String sessionId, String schemaName, String tableName) {
		super(sessionId, schemaName, tableName, database);

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("table-duckdb-property.fxml"), ResourceBundleHolder.bundle);
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);

		try {
			fxmlLoader.load();
		}
		catch (IOException e) {
			log.error("Load FXML failed", e);
		}
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();

		tcColTypeName.setCellValueFactory(new PropertyValueFactory<>("typeName"));
		tcColTypeName.setCellFactory(column -> {
			// The choices come from the dialect's type list, and binding editable to the negated
			// busy flag blocks edits while saveTable runs.
			ComboBoxTableCell<DbColumn, String> cell = new ComboBoxTableCell<>(database.getDialect().getTypeNames());
			cell.editableProperty().bind(busyProperty.not());
			return cell;
		});
		tcColTypeName.setOnEditCommit(event -> {
			DbColumn dbColumn = event.getRowValue();
			dbColumn.setTypeName(event.getNewValue());
			// The SQL type code is derived from the chosen name through the dialect, so name and
			// code stay in step before the script is regenerated.
			dbColumn.setType(database.getDialect().getSqlType(event.getNewValue()));
			updateSql();
		});

		tcColNullable.setCellValueFactory(new PropertyValueFactory<>("nullable"));
		tcColNullable.setCellFactory(column -> {
			// The callback is called with a row index and returns a fresh property seeded from
			// that column; its listener copies each toggle back into the DbColumn and regenerates
			// the SQL.
			CheckBoxTableCell<DbColumn, Boolean> cell = new CheckBoxTableCell<>(index -> {
				DbColumn data = tvColumns.getItems().get(index);

				// Property that writes toggles back to the column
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
		// The map's keys are the labels shown to the user and its values are the constraint types
		// stored on the rows.
		Map<String, String> consMap = database.getDialect().getTableConstraintMap();
		StringConverter<String> conTypeConverter = new StringConverter<String>() {
			@Override
			public String toString(String object) {
				// This is a reverse lookup: the first key whose value equals the stored type is
				// shown, and a type missing from the map shows as "".
				return consMap.entrySet().stream()
						.filter(entry -> entry.getValue().equals(object))
						.map(Map.Entry::getKey)
						.findFirst()
						.orElse("");
			}

			@Override
			public String fromString(String string) {
				// This is a forward lookup, so a label that is not in the map yields null.
				return consMap.get(string);
			}
		};
		// The combo offers the map's values in its iteration order, each shown through the
		// converter.
		tcConType.setCellFactory(ComboBoxTableCell.forTableColumn(conTypeConverter, consMap.values().toArray(new String[0])));
		tcConType.setOnEditCommit(event -> {
			DbTable.Constraint constraint = event.getRowValue();
			constraint.setType(event.getNewValue());
			updateSql();
		});

		// Data is loaded last, so the editors above are already in place when the rows appear.
		reloadData();
	}

	protected String getColumnAddStatement(DbColumn dbColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		// For example, schema main, table t and column c of type INTEGER, not nullable, with
		// default 0 gives "ALTER TABLE main.t ADD COLUMN c INTEGER NOT NULL DEFAULT 0;"; names and
		// the default go in as written.
		sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" ADD COLUMN ")
				.append(dbColumn.getName()).append(" ").append(dbColumn.getTypeName()).append(" ").append(dbColumn.isNullable() ? "NULL" : "NOT NULL");
		if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
			sqlBuilder.append(" DEFAULT ").append(dbColumn.getValue());
		}
		sqlBuilder.append(";");

		return sqlBuilder.toString();
	}

	protected String getColumnAlterStatement(DbColumn dbColumn) {
		StringBuilder sqlBuilder = new StringBuilder();
		// The result is always four statements; for a nullable column c of type VARCHAR with no
		// default it is "ALTER TABLE main.t ALTER COLUMN c TYPE VARCHAR;", then "... DROP NOT
		// NULL;" and "... DROP DEFAULT;", joined by newlines.
		String alterColumn = "ALTER TABLE " + dbTable.getSchemaName() + "." + dbTable.getName() + " ALTER COLUMN " + dbColumn.getName();
		// DuckDB changes the type, the NOT NULL and the default of a column in separate statements.
		sqlBuilder.append(alterColumn).append(" TYPE ").append(dbColumn.getTypeName());
		// A nullable column drops NOT NULL, a not-null column sets it.
		if (!dbColumn.isNullable()) {
			sqlBuilder.append(";\n").append(alterColumn).append(" SET NOT NULL");
		}
		else {
			sqlBuilder.append(";\n").append(alterColumn).append(" DROP NOT NULL");
		}
		if (dbColumn.getValue() != null && !dbColumn.getValue().isBlank()) {
			sqlBuilder.append(";\n").append(alterColumn).append(" SET DEFAULT ").append(dbColumn.getValue());
		}
		else {
			// A null or blank default drops any existing default instead of keeping it.
			sqlBuilder.append(";\n").append(alterColumn).append(" DROP DEFAULT");
		}
		sqlBuilder.append(";");

		return sqlBuilder.toString();
	}

	protected String getColumnCommentStatement(DbColumn dbColumn) {
		// Column comments are not emitted
		return "";
	}

	protected String getConstraintAddStatement(DbTable.Constraint constraint) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName()).append(" ADD ");
		// The stored type must match one case exactly; the condition supplies the column list or
		// check expression inside the parentheses.
		switch (constraint.getType()) {
			case "PRIMARY KEY":
				sqlBuilder.append("PRIMARY KEY (").append(constraint.getCondition()).append(")");
				break;
			case "UNIQUE":
				sqlBuilder.append("UNIQUE (").append(constraint.getCondition()).append(")");
				break;
			case "CHECK":
				sqlBuilder.append("CHECK (").append(constraint.getCondition()).append(")");
				break;
			case "FOREIGN KEY":
				// For example, condition "a" referencing main.p (id) gives "ALTER TABLE main.t ADD
				// FOREIGN KEY (a) REFERENCES main.p (id);".
				sqlBuilder.append("FOREIGN KEY (").append(constraint.getCondition()).append(")")
						.append(" REFERENCES ").append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
						.append(" (").append(constraint.getRefColumns()).append(")");
				break;
			default:
				// An unknown type is only logged, so the result is just the prefix followed by
				// ";".
				log.info("Unsupported constraint type: {}", constraint.getType());
				break;
		}
		sqlBuilder.append(";");

		return sqlBuilder.toString();
	}

	protected String getIndexAddStatement(DbTable.Index index) {
		// Column names are joined with ", ", so index ix on a and b gives "CREATE INDEX ix ON
		// main.t (a, b);"; this is always a plain, non-unique index.
		return "CREATE INDEX " + index.getIndexName() + " ON " + dbTable.getSchemaName() + "." + dbTable.getName()
				+ " (" + String.join(", ", index.getColumnNames()) + ");";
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
		tfNumRows.setText(Long.toString(dbTable.getRowCount()));
		// bind columns with data
		tvColumns.getItems().setAll(dbTable.getColumns());
		tvColumns.refresh();

		// index columns and constraint columns naturally hold column names
		// setting cell factory on its table columns make the cell modifiable
		// it provides columns names to modify index columns and constraint columns
		String[] columnNames = dbTable.getColumns().stream().map(DbColumn::getName).toArray(String[]::new);
		// The cell factories are rebuilt on every load, so the names that can be picked follow the
		// table's current columns, separated by ",".
		tcIndexColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));
		tcConColumns.setCellFactory(ListViewTableCell.forTableColumn(",", true, columnNames));

		// bind constraints with data
		tvCons.getItems().setAll(dbTable.getConstraints());
		tvCons.refresh();

		// bind indices with data
		tvIndices.getItems().setAll(dbTable.getIndices());
		tvIndices.refresh();
	}

	@Override
	protected void saveTable() {
		// get edited sql from text area
		String allSql = sqlArea.getText();
		// A blank script returns before busy is set, so nothing runs and no event is fired.
		if (allSql.isBlank()) {
			return;
		}

		busyProperty.set(true);
		try {
			// execute sql one by one
			for (String sql : splitStatements(allSql)) {
				if (!sql.isBlank()) {
					SqlWrapper sqlWrapper = new SqlWrapper(sql);
					Result<DbData> result = DesktopApp.client.execute(sessionId, sqlWrapper);
					if (result.getCode() != 200) {
						log.error("Failed to execute sql: {}", result.getMsg());
						fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
						return;
					}
				}
			}

			// update the object
			DbObject dbObject = new DbObject();
			dbObject.setObjectId(dbTable.getObjectId());
			dbObject.setSchemaName(dbTable.getSchemaName());
			dbObject.setObjectName(dbTable.getName());
			dbObject.setObjectType(ObjectType.TABLE);
			dbObject.setComment(dbTable.getComment());
			// TABLE_SAVED fires only after every statement has succeeded, carrying the table's id,
			// schema, name and comment.
			fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_SAVED, dbObject));

			// mark as saved
			savedProperty.set(true);

			// reload table when succeeding executing sql
			reloadData();
		}
		finally {
			busyProperty.set(false);
		}
	}

	/** Splits the script on ';' outside quotes and "--" line comments. */
	private List<String> splitStatements(String sql) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		// quote holds the opening quote character and is 0 outside a string; lineComment stays on
		// from "--" until a newline, and ';' splits only when neither is active.
		char quote = 0;
		boolean lineComment = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (lineComment) {
				if (c == '\n') lineComment = false;
			} else if (quote != 0) {
				// The same character closes the string, so a doubled '' inside a literal closes
				// and reopens it and the text stays in one piece.
				if (c == quote) quote = 0;
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				// Both dashes and the comment text are still kept in the current statement, and a
				// ';' inside the comment does not split it.
				lineComment = true;
			} else if (c == ';') {
				// The ';' itself is dropped; for example "a;'x;y';b" yields "a", "'x;y'" and "b".
				statements.add(current.toString());
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		// The tail after the last ';' is always added, so "a;" yields "a" and "", which saveTable
		// skips as blank.
		statements.add(current.toString());
		return statements;
	}
}
