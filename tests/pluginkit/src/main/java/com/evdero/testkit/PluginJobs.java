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
import com.evdero.web.base.JobRunner;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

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

  /** Commits a cell edit as the table view does when the user ends editing. */
  @SuppressWarnings("unchecked")
  public static <S> void edit(TableView<S> table, String columnId, int row, String value) {

    TableColumn<S, String> column = (TableColumn<S, String>) table.getColumns().stream()
            .filter(c -> columnId.equals(c.getId())).findFirst().orElseThrow();
    column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
            TableColumn.editCommitEvent(), value));
  }
}
