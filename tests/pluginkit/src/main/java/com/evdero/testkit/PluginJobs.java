package com.evdero.testkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.web.base.JobRunner;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

/** What the plug-ins' tests share: the start on the plug-in folder, and result checks. */
public final class PluginJobs {

  /** The plug-in of this module, loaded by the start from its folder. */
  public static final List<PluginHost.Loaded> PLUGINS = PluginHost.load(List.of(Path.of("target/plugin")));

  private PluginJobs() {
  }

  /** Runs a command of the start; answers its exit code and what it printed. */
  public static String[] start(String... args) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int code = DesktopApp.run(PLUGINS, args, new PrintStream(out, true, StandardCharsets.UTF_8));
    return new String[]{String.valueOf(code), out.toString(StandardCharsets.UTF_8)};
  }

  /** The JSON documents the start printed. */
  public static List<JsonNode> answers(String printed) throws IOException {

    return JobRunner.MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(printed).readAll();
  }

  public static <T> T ok(Result<T> result) {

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

    return objects.stream().map(o -> o.getSchemaName() + "." + o.getObjectName() + ":" + o.getObjectType()).toList();
  }

  /** An edited (or unchanged) cell of a result row. */
  public static ColumnValue value(Object value, Object original, boolean changed) {

    ColumnValue v = new ColumnValue();
    v.setValue(value);
    v.setOriginalValue(original);
    v.setChanged(changed);
    return v;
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
      view.addEventHandler(DbObjectEvent.TABLE_SAVED, saved::add);
      edit((TableView<Object>) view.lookup("#tvColumns"), "tcColTypeName", 1, type);
      ((Button) view.lookup("#btnAddIndex")).fire();
      TableView<Object> indexes = (TableView<Object>) view.lookup("#tvIndices");
      edit(indexes, "tcIndexName", indexes.getItems().size() - 1, index);
      edit(indexes, "tcIndexColumns", indexes.getItems().size() - 1, indexColumn);
      ((Button) view.lookup("#btnAddConstraint")).fire();
      TableView<Object> constraints = (TableView<Object>) view.lookup("#tvCons");
      int row = constraints.getItems().size() - 1;
      edit(constraints, "tcConName", row, constraint);
      if (constraintType != null) {
        edit(constraints, "tcConType", row, constraintType);
      }
      edit(constraints, "tcConColumns", row, constraintColumn);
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
    column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
            TableColumn.editCommitEvent(), value));
  }
}
