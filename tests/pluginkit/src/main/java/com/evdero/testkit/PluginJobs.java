package com.evdero.testkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.web.base.AbstractAdapter;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JobRunner;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/** What the plug-ins' tests share: the start on the plug-in folder, and result checks. */
public final class PluginJobs {

  /** The plug-in of this module, loaded by the start from its folder. */
  public static final List<PluginHost.Loaded> PLUGINS = PluginHost.load(List.of(Path.of("target/plugin")));

  private PluginJobs() {
  }

  /** Runs a command of the start; answers its exit code and what it printed. */
  public static String[] start(String... args) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream flushes on every println and is read back as UTF-8, the charset it was written
    // in, so non-ASCII output survives. Slot 0 is the exit code as text and slot 1 is everything
    // printed.
    int code = DesktopApp.run(PLUGINS, args, new PrintStream(out, true, StandardCharsets.UTF_8));
    return new String[]{String.valueOf(code), out.toString(StandardCharsets.UTF_8)};
  }

  /** The listing job: the start lists the plug-in with its translated texts and first db type, and its tab opens. */
  public static void listed(String displayName, String category, String code, int defaultPort) throws IOException {

    // Only the first plug-in of the printed JSON array is checked. An empty listing gives null
    // here, and the next line then fails with a NullPointerException.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    // The four values are compared as one list, so a failure shows all of them at once. The port
    // is compared as text because asText is used on both sides.
    assertEquals(List.of(displayName, category, code, String.valueOf(defaultPort)), List.of(plugin.get("displayName").asText(),
            plugin.get("category").asText(), plugin.at("/dbTypes/0/code").asText(), plugin.at("/dbTypes/0/defaultPort").asText()));
    // The FX toolkit must be up before onFx runs the tab's creation on the FX thread.
    DesktopApp.startFx();
    assertEquals(displayName, DesktopApp.onFx(() -> PLUGINS.getFirst().plugin().createTab()).getText());
  }

  /** Where no server can be had: a job through the start connects with the real driver, which fails with the message. */
  public static void connectFails(String target, String message) throws IOException {

    String[] answer = start("call", target, "getSchemaList");
    assertEquals("1", answer[0]);
    // Only the first printed document is read for the driver's message. The whole output is the
    // assertion message.
    assertTrue(answers(answer[1]).getFirst().get("msg").asText().contains(message), answer[1]);
  }

  /**
   * Where no server can be had: the explain view shows a plan it is given, and the table view
   * loads its form (with no table to show).
   */
  public static void viewsWithoutServer(String target, String plan) {

    DesktopApp.startFx();
    PluginHost.Loaded plugin = PLUGINS.getFirst();
    com.evdero.common.dto.DbCfg cfg = DesktopApp.parse(PLUGINS, target);
    com.evdero.common.dto.ExplainData data = new com.evdero.common.dto.ExplainData();
    data.setPlainText(plan);
    String text = DesktopApp.onFx(() -> {
      com.evdero.sqlife.base.ExplainView view = plugin.plugin().createExplainView(cfg.getDbType());
      view.loadExplainData(data);
      return view.getTaExplainText().getText();
    });
    assertTrue(text.contains(plan), text);
    // No worker session exists under "no-session", so the column table is expected to load empty
    // rather than fail.
    javafx.scene.Parent view = DesktopApp.tableView(plugin, cfg, "no-session", "S", "T");
    assertEquals(List.of(), DesktopApp.onFx(() -> ((TableView<?>) view.lookup("#tvColumns")).getItems()));
  }

  /**
   * Where no server can be had: the plug-in's table view as the start opens it, loaded with a table
   * description made for the run (the host's client answers it in place of a worker).
   */
  public static TableProperty tableViewOf(String target, DbTable table) {

    DesktopApp.startFx();
    AbstractClient client = DesktopApp.client;
    // Requests are answered with the given table and never reach a worker.
    DesktopApp.client = new LocalClient() {

      @Override
      public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String name) {

        return ResultGenerator.genOkResult(table);
      }
    };
    try {
      return (TableProperty) DesktopApp.tableView(PLUGINS.getFirst(), DesktopApp.parse(PLUGINS, target), "no-session",
              table.getSchemaName(), table.getName());
    } finally {
      // The original client is restored even when tableView throws. Any request the view makes
      // after this returns goes to the original client.
      DesktopApp.client = client;
    }
  }

  /** Makes edits in a table view as a user does; answers the SQL the view then shows. */
  public static String sqlAfter(TableProperty view, java.util.function.Consumer<TableProperty> edits) {

    return DesktopApp.onFx(() -> {
      // Without a scene, CSS and a layout, the table views have created no cells, and lookups such
      // as tick's find nothing.
      new Scene(view).getRoot().applyCss();
      view.resize(1000, 700);
      view.layout();
      edits.accept(view);
      return ((TextArea) view.lookup("#sqlArea")).getText();
    });
  }

  /** Clicks the check box in one row of a table view's column, as a user ticks or unticks it. */
  public static void tick(TableView<?> table, String columnId, int row) {

    // Only rendered cells are searched. A row that has no cell, for example one off screen, makes
    // orElseThrow throw NoSuchElementException.
    table.lookupAll(".table-cell").stream().map(TableCell.class::cast)
            .filter(c -> columnId.equals(c.getTableColumn().getId()) && c.getIndex() == row && c.getGraphic() instanceof CheckBox)
            .map(c -> (CheckBox) c.getGraphic()).findFirst().orElseThrow().fire();
  }

  /**
   * Opens the editor of a cell of a table view and enters the text, as a user does: typed into a
   * text field and entered, or picked in a combo box.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void type(TableView<?> table, String columnId, int row, String text) {

    // The table is laid out first so that edit finds a cell to open its editor in.
    table.layout();
    table.edit(row, (TableColumn) table.getColumns().stream().filter(c -> columnId.equals(c.getId())).findFirst().orElseThrow());
    // The lookup takes the first combo box inside the table, which is expected to be the editor
    // just opened.
    if (table.lookup(".combo-box") instanceof ComboBox combo) {
      combo.getSelectionModel().select(text);
      // The combo box editor commits on the release of Enter, not on selection alone.
      combo.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
      return;
    }
    TextField field = (TextField) table.lookup(".text-field");
    field.setText(text);
    // The action event is what pressing Enter in the field fires, and it ends the edit with the
    // text.
    field.fireEvent(new ActionEvent());
  }

  /** The JSON documents the start printed. */
  public static List<JsonNode> answers(String printed) throws IOException {

    // Reads documents printed one after another, as chained "then" calls print them. Empty output
    // gives an empty list.
    return JobRunner.MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(printed).readAll();
  }

  public static <T> T ok(Result<T> result) {

    // 200 marks success. The result's message is the assertion message, so a failure shows the
    // server's reason.
    assertEquals(200, result.getCode(), result.getMsg());
    return result.getData();
  }

  public static void failed(Result<?> result, String message) {

    assertNotEquals(200, result.getCode());
    assertTrue(result.getMsg().contains(message), result.getMsg());
  }

  public static DbObject object(String schema, String name, ObjectType type) {

    DbObject o = new DbObject();
    o.setSchemaName(schema);
    o.setObjectName(name);
    o.setObjectType(type);
    return o;
  }

  /** schema.name:TYPE of each object. */
  public static List<String> names(List<? extends DbObject> objects) {

    // A null schema shows as "null.name:TYPE".
    return objects.stream().map(o -> o.getSchemaName() + "." + o.getObjectName() + ":" + o.getObjectType()).toList();
  }

  /** An edited (or unchanged) cell of a result row. */
  public static ColumnValue value(Object value, Object original, boolean changed) {

    // The adapter writes only cells marked changed. Key conditions use the original value.
    ColumnValue v = new ColumnValue();
    v.setValue(value);
    v.setOriginalValue(original);
    v.setChanged(changed);
    return v;
  }

  /** The paging job through the start: the 120 rows of the fixture's emp come as pages of 50, 50 and 20. */
  public static void pagesThroughTheStart(String target) throws IOException {

    List<JsonNode> pages = answers(start("call", target, "execute", "select id, name from emp order by id", "then",
            "loadMoreData", "@/rsId", "then", "loadMoreData", "@/rsId")[1]);
    // 50 + 50 + 20 = 120 rows. With ids in order, the third page starts at id 101.
    assertEquals(List.of(50, 50, 20), pages.stream().map(p -> p.at("/data/rows").size()).toList());
    assertEquals("[101,\"n101\"]", pages.get(2).at("/data/rows/0").toString());
    // After the last page no rsId is given, so the result set is no longer open to page through.
    assertTrue(pages.get(2).at("/data/rsId").isNull());
    // An empty result is closed at once: no rsId is handed out for it.
    assertTrue(answers(start("call", target, "execute", "select id from emp where id < 0")[1]).getFirst().at("/data/rsId").isNull());
  }

  /** The rows of a query as JSON. */
  public static String rows(AbstractWorker worker, String id, String sql) {

    return JobRunner.MAPPER.valueToTree(ok(worker.execute(id, new SqlWrapper(sql))).getRows()).toString();
  }

  /**
   * The row-edit job on the fixture's emp (id, name, photo): the adapter's update, insert and
   * delete statements run as batches and are rolled back, the update runs again and is committed,
   * and a LOB longer than the preview is read in full. Answers the update statement.
   */
  public static String editRowsAndReadLob(AbstractWorker worker, AbstractAdapter adapter, String id, String schema, String table)
          throws IOException {

    DbData data = ok(worker.execute(id, new SqlWrapper("select id, name from " + table + " where id < 3")));
    // The worker puts the row id column last. The adapter builds its key condition from that
    // column's key columns.
    DbData.Column rowId = data.getColumns().getLast();
    assertEquals("ROWID", rowId.getLabel());
    ArrayList<DbData.Column> columns = new ArrayList<>(data.getColumns());
    String idKey = columns.get(0).getColumnKey();
    String nameKey = columns.get(1).getColumnKey();
    // The id is unchanged (2 to 2), so only name is set, from "n2" to "two". The key keeps the
    // original 2.
    SqlWrapper update = adapter.getUpdateSqlWrapper(schema, table, rowId, columns,
            Map.of(idKey, value(2, 2, false), nameKey, value("two", "n2", true)));
    SqlWrapper insert = adapter.getInsertSqlWrapper(schema, table, rowId, columns,
            Map.of(idKey, value(500, null, true), nameKey, value("new", null, true)));
    // The delete sees row 500 because the insert ran before it in the same transaction.
    SqlWrapper delete = adapter.getDeleteSqlWrapper(schema, table, rowId, columns, Map.of(idKey, value(500, 500, false)));
    // Each statement runs as a one-row batch and must touch exactly one row. Its SQL is shown on
    // failure.
    for (SqlWrapper edit : List.of(update, insert, delete)) {
      assertEquals(1, ok(worker.executeBatch(id, edit, List.of(edit.getInParams()))).getUpdateCount(), edit.getSql());
    }
    ok(worker.rollback(id));
    // The unchanged "n2" and the missing 500 show that the rollback undid all three statements.
    assertEquals("[[1,\"n1\"],[2,\"n2\"]]", rows(worker, id, "select id, name from " + table + " where id in (1, 2, 500) order by id"));
    ok(worker.executeBatch(id, update, List.of(update.getInParams())));
    ok(worker.commit(id));
    assertEquals("[[\"two\"]]", rows(worker, id, "select name from " + table + " where id = 2"));

    byte[] photo = new byte[3000];
    // The last byte is nonzero, so a read cut short of 3000 bytes does not equal the array. 3000
    // must exceed the preview for isFullLoaded to be false.
    photo[2999] = 7;
    ok(worker.executeBatch(id, new SqlWrapper("update " + table + " set photo = ? where id = 3"), List.of(List.of(photo))));
    BlobClip clip = (BlobClip) ok(worker.execute(id, new SqlWrapper("select photo from " + table + " where id = 3"))).getRows().getFirst().getFirst();
    assertFalse(clip.isFullLoaded());
    assertArrayEquals(photo, ok(worker.getDataInputStream(id, clip.getBlobId())).readAllBytes());
    // An unknown blob id is expected to fail with this text rather than give an empty stream.
    failed(worker.getDataInputStream(id, "nosuch"), "no longer available");
    return update.getSql();
  }

  /**
   * Edits a table-properties view as a user does and saves it: a new type for the second column,
   * a new index on one column and a new constraint on one column (of the given type, or the
   * dialect's first when null). Answers the SQL the view showed before Save; the TABLE_SAVED
   * events go into saved.
   */
  @SuppressWarnings("unchecked")
  public static String editAndSave(TableProperty view, String type, String index, String indexColumn, String constraint,
          String constraintType, String constraintColumn, List<DbObjectEvent> saved) {

    return DesktopApp.onFx(() -> {
      new Scene(view).getRoot().applyCss();
      view.layout();
      // The handler is added before any edit so that the events of Save are caught.
      view.addEventHandler(DbObjectEvent.TABLE_SAVED, saved::add);
      edit((TableView<Object>) view.lookup("#tvColumns"), "tcColTypeName", 1, type);
      ((Button) view.lookup("#btnAddIndex")).fire();
      TableView<Object> indexes = (TableView<Object>) view.lookup("#tvIndices");
      // The index just added is the last row.
      edit(indexes, "tcIndexName", indexes.getItems().size() - 1, index);
      edit(indexes, "tcIndexColumns", indexes.getItems().size() - 1, indexColumn);
      ((Button) view.lookup("#btnAddConstraint")).fire();
      TableView<Object> constraints = (TableView<Object>) view.lookup("#tvCons");
      int row = constraints.getItems().size() - 1;
      edit(constraints, "tcConName", row, constraint);
      // When no type is given, the new constraint keeps the type the view gave it on add.
      if (constraintType != null) {
        edit(constraints, "tcConType", row, constraintType);
      }
      edit(constraints, "tcConColumns", row, constraintColumn);
      // The SQL is read before Save, since what the view shows afterwards is not checked.
      String sql = ((TextArea) view.lookup("#sqlArea")).getText();
      ((Button) view.lookup("#btnSave")).fire();
      return sql;
    });
  }

  /** Commits a cell edit as the table view does when the user ends editing. */
  @SuppressWarnings("unchecked")
  public static <S> void edit(TableView<S> table, String columnId, int row, String value) {

    TableColumn<S, String> column = (TableColumn<S, String>) table.getColumns().stream()
            .filter(c -> columnId.equals(c.getId())).findFirst().orElseThrow();
    // The column's commit handler is called directly, so no editor or visible cell is needed. A
    // column without an onEditCommit handler fails here with a NullPointerException.
    column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
            TableColumn.editCommitEvent(), value));
  }
}
