package com.evdero.testkit;

import static org.junit.jupiter.api.Assertions.fail;

import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.event.MessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Drives the screens of the message-queue plug-ins as a user does, on the FX thread. */
public final class Screens {

  /** The messages the screens showed, newest last. */
  public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

  private Screens() {
  }

  /** The start's connect window for a connection configuration, shown in a stage of its own. */
  public static TabPane connectWindow(PluginHost.Loaded plugin, com.evdero.common.dto.DbCfg dbCfg) {

    DesktopApp.startFx();
    return DesktopApp.onFx(() -> {
      TabPane tabs = DesktopApp.connectView(plugin, dbCfg);
      tabs.addEventHandler(MessageEvent.ANY, e -> MESSAGES.add(e.getMessage()));
      Stage stage = new Stage();
      stage.setScene(new Scene(tabs, 1100, 760));
      stage.show();
      return tabs;
    });
  }

  /** Presses Connect and answers the connection's tab content once it is open, or null when it failed. */
  public static Parent connect(TabPane tabs) {

    DesktopApp.onFx(() -> {
      ((Button) tabs.lookup("#btnConnect")).fire();
      return null;
    });
    // Fewer than two tabs answers "failed", which ends the polling; a String is no Parent, so the
    // method then returns null. A second tab whose content is not yet a Base answers null and
    // keeps polling.
    return waitFor(() -> tabs.getTabs().size() < 2 ? "failed"
            : tabs.getTabs().get(1).getContent() instanceof Base ? tabs.getTabs().get(1).getContent() : null) instanceof Parent p ? p : null;
  }

  /** Polls the probe on the FX thread until it answers something other than null or false (15 s at most). */
  public static <T> T waitFor(Callable<T> probe) {

    // 150 polls with 100 ms pauses give the 15 s, plus the time each probe takes on the FX thread.
    for (int i = 0; i < 150; i++) {
      T value = DesktopApp.onFx(probe);
      // A probe answering Boolean false counts as not ready, like null, so boolean probes can be
      // polled too.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      sleep(100);
    }
    // fail throws; the return only satisfies the generic result type.
    return fail("timed out waiting");
  }

  /** Waits until the newest message contains the text. */
  public static void waitForMessage(String text) {

    // The empty check comes first because getLast throws on an empty list.
    waitFor(() -> !MESSAGES.isEmpty() && MESSAGES.getLast().contains(text));
  }

  public static void sleep(long millis) {

    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so callers can still see it; the sleep ends early.
      Thread.currentThread().interrupt();
    }
  }

  /** The page of a base that its navigation shows (the visible scroll pane's content); on the FX thread. */
  public static Parent page(Parent base) {

    Pane content = (Pane) base.lookup("#contentPane");
    // Every child of the content pane is taken to be a ScrollPane; with no visible child this
    // throws.
    return (Parent) content.getChildren().stream().filter(Node::isVisible).map(n -> ((ScrollPane) n).getContent())
            .findFirst().orElseThrow();
  }

  /** A node of the page by fx:id; on the FX thread. */
  @SuppressWarnings("unchecked")
  public static <T extends Node> T node(Parent base, String id) {

    return (T) page(base).lookup("#" + id);
  }

  /** Clicks a button of the shown page, or else of the base (its navigation), by fx:id. */
  public static void click(Parent base, String id) {

    DesktopApp.onFx(() -> {
      // The page is searched first, so a page button wins over a navigation button with the same
      // fx:id.
      Node button = page(base).lookup("#" + id);
      ((Button) (button != null ? button : base.lookup("#" + id))).fire();
      return null;
    });
  }

  /** The text of a label or text field of the page. */
  public static String text(Parent base, String id) {

    return DesktopApp.onFx(() -> node(base, id) instanceof Labeled l ? l.getText() : ((TextInputControl) node(base, id)).getText());
  }

  public static void setText(Parent base, String id, String text) {

    DesktopApp.onFx(() -> {
      ((TextInputControl) node(base, id)).setText(text);
      return null;
    });
  }

  /** Picks a value in a combo box of the page. */
  @SuppressWarnings("unchecked")
  public static void choose(Parent base, String comboId, String value) {

    DesktopApp.onFx(() -> {
      ((ComboBox<String>) node(base, comboId)).setValue(value);
      return null;
    });
  }

  /** The text of each cell of a table of the page, row by row (columns without values give ""). */
  public static List<List<String>> cells(Parent base, String tableId) {

    return DesktopApp.onFx(() -> {
      TableView<Object> table = node(base, tableId);
      List<List<String>> rows = new ArrayList<>();
      for (Object item : table.getItems()) {
        List<String> row = new ArrayList<>();
        for (TableColumn<Object, ?> column : table.getColumns()) {
          var value = column.getCellObservableValue(item);
          // A column without a cell value factory gives a null observable value.
          row.add(value == null || value.getValue() == null ? "" : String.valueOf(value.getValue()));
        }
        rows.add(row);
      }
      return rows;
    });
  }

  /** Whether some row of the table has the text in its first column. */
  public static boolean hasRow(Parent base, String tableId, String first) {

    return cells(base, tableId).stream().anyMatch(r -> r.getFirst().equals(first));
  }

  /**
   * Selects the row of the table whose first column holds the text. A load that answers after the
   * row is shown replaces the rows and clears the selection, so it is selected again until it holds.
   */
  public static void select(Parent base, String tableId, String first) {

    // Each attempt waits for the row again, since a late load may have replaced the rows.
    for (int attempt = 0; attempt < 10; attempt++) {
      waitFor(() -> hasRow(base, tableId, first));
      DesktopApp.onFx(() -> {
        TableView<Object> table = node(base, tableId);
        int row = 0;
        while (!first(table, table.getItems().get(row)).equals(first)) {
          row++;
        }
        table.getSelectionModel().clearAndSelect(row);
        return null;
      });
      // Gives a late load time to replace the rows and clear the selection before the selection is
      // checked.
      sleep(300);
      if (DesktopApp.onFx(() -> {
        TableView<Object> table = node(base, tableId);
        Object selected = table.getSelectionModel().getSelectedItem();
        return selected != null && first(table, selected).equals(first);
      })) {
        return;
      }
    }
    fail("the selection of " + first + " did not hold");
  }

  private static String first(TableView<Object> table, Object item) {

    // A null cell value becomes "null" here, unlike the "" that cells gives.
    return String.valueOf(table.getColumns().getFirst().getCellObservableValue(item).getValue());
  }

  /**
   * Opens a dialog with the action (which runs on the FX thread and waits for the dialog), lets
   * fill set its fields and presses its OK (or Create) button.
   */
  public static void dialog(Runnable open, Consumer<DialogPane> fill) {

    // The action waits for its dialog, so it is queued rather than awaited; the dialog is then
    // found by polling the showing windows.
    Platform.runLater(open);
    DialogPane pane = waitFor(() -> Window.getWindows().stream().filter(Window::isShowing)
            .map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
    DesktopApp.onFx(() -> {
      fill.accept(pane);
      // Only the button type with OK_DONE data is pressed; a dialog without one throws.
      ButtonType ok = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE)
              .findFirst().orElseThrow();
      ((Button) pane.lookupButton(ok)).fire();
      return null;
    });
  }

  /** The inputs of a dialog's grid, in order (labels left out). */
  @SuppressWarnings("unchecked")
  public static <T extends Node> T input(DialogPane pane, int index) {

    // The index counts only non-label children, in the pane's child order.
    return (T) ((Pane) pane.getContent()).getChildren().stream().filter(n -> !(n instanceof Labeled)).toList().get(index);
  }
}
