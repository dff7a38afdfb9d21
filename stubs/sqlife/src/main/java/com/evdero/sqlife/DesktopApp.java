package com.evdero.sqlife;

// Stand-in for the host application's desktop client, and the start: loads every built plug-in
// and runs one command.
//   plugins                                   the plug-ins, their translated names and db types
//   parse <jdbc-url>                          the DbCfg that the plug-in parses from the URL
//   call <jdbc-url> <job> [args...] [then <job> [args...]]...
//                                             connects, runs web jobs on one session, disconnects
//   show <jdbc-url> tab | table <schema> <table> | explain <sql>  [--snapshot <file.png>]
//                                             opens a desktop view in a window (or saves a picture)
//   show <db-cfg-json> connect [section] [--snapshot <file.png>]
//                                             the plug-in's connect form; Connect opens its tab
//                                             (with --snapshot: connects, opens the section, saves)
// Where a JDBC URL is asked for, a DbCfg as JSON (with its dbType) may stand instead.

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.JobRunner;
import com.evdero.web.base.Memo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public final class DesktopApp {

  /** The desktop client's way to the workers. */
  public static AbstractClient client = new LocalClient();

  /** The user's preferences. */
  public static final Properties prefs = new Properties();

  static {
    prefs.setProperty("prefs.database.date-format", "yyyy-MM-dd HH:mm:ss");
  }

  /** Where the workers leave history; the stand-in keeps none. */
  public static final Memo MEMO = new Memo() {

    @Override
    public void saveHistory(String sessionId, String dbIdentifier, String sql, long startMillis, long durationMillis) {
    }

    @Override
    public void saveLastSchema(String dbCfgId, String schema) {
    }
  };

  private DesktopApp() {
  }

  public static void main(String[] args) {

    List<PluginHost.Loaded> plugins = PluginHost.load(PluginHost.pluginDirs(Path.of(System.getProperty("plugins.root", "."))));
    int code = run(plugins, args, System.out);
    System.out.flush();
    System.exit(code);
  }

  /** Runs one command of the start; returns the process exit code. */
  public static int run(List<PluginHost.Loaded> plugins, String[] args, PrintStream out) {

    if (args.length == 0) {
      out.println("usage: plugins | parse <jdbc-url> | call <jdbc-url> <job> [args...] [then <job> [args...]]...\n"
              + "       | show <jdbc-url> tab | table <schema> <table> | explain <sql> [--snapshot <file.png>]\n"
              + "       | show <db-cfg-json> connect [section] [--snapshot <file.png>]");
      return 2;
    }
    try {
      return switch (args[0]) {
        case "plugins" -> print(out, listPlugins(plugins), 0);
        case "parse" -> print(out, JobRunner.MAPPER.valueToTree(parse(plugins, arg(args, 1))), 0);
        case "call" -> call(plugins, args, out);
        case "show" -> show(plugins, args, out);
        default -> throw new IllegalArgumentException("Unknown command: " + args[0]);
      };
    } catch (IllegalArgumentException e) {
      out.println("error: " + e.getMessage());
      return 2;
    }
  }

  private static String arg(String[] args, int i) {

    if (i >= args.length) {
      throw new IllegalArgumentException("missing argument " + i + " of " + args[0]);
    }
    return args[i];
  }

  private static int print(PrintStream out, JsonNode node, int code) {

    out.println(node.toPrettyString());
    return code;
  }

  private static JsonNode listPlugins(List<PluginHost.Loaded> plugins) {

    ArrayNode list = JobRunner.MAPPER.createArrayNode();
    for (PluginHost.Loaded p : plugins) {
      TabPlugin plugin = p.plugin();
      ObjectNode node = list.addObject();
      node.put("name", plugin.getName());
      node.put("displayName", plugin.getDisplayName());
      node.put("provider", plugin.getProvider());
      node.put("category", plugin.getCategory());
      node.put("description", plugin.getDescription());
      node.set("dbTypes", JobRunner.MAPPER.valueToTree(plugin.getDbTypes()));
      if (p.web() != null) {
        node.set("webDbTypes", JobRunner.MAPPER.valueToTree(p.web().getSupportedDbTypes()));
      }
    }
    return list;
  }

  /**
   * The plug-in whose URL parser supports the URL; for a connection configuration given as JSON
   * (as the connect form makes it), the plug-in of its dbType.
   */
  public static PluginHost.Loaded pluginFor(List<PluginHost.Loaded> plugins, String target) {

    if (target.startsWith("{")) {
      String code = parse(plugins, target).getDbType();
      return plugins.stream().filter(p -> p.plugin().getDbTypes().stream().anyMatch(t -> t.getCode().equals(code))).findFirst()
              .orElseThrow(() -> new IllegalArgumentException("no plug-in has the db type " + code));
    }
    return plugins.stream().filter(p -> p.parser() != null && p.parser().supports(target)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no plug-in supports the JDBC URL " + target));
  }

  /** The connection configuration of a JDBC URL, or of its JSON form. */
  public static DbCfg parse(List<PluginHost.Loaded> plugins, String jdbcUrl) {

    if (jdbcUrl.startsWith("{")) {
      try {
        return JobRunner.MAPPER.readValue(jdbcUrl, DbCfg.class);
      } catch (IOException e) {
        throw new IllegalArgumentException("not a connection configuration: " + e.getMessage(), e);
      }
    }
    PluginHost.Loaded plugin = pluginFor(plugins, jdbcUrl);
    try {
      return plugin.parser().parseJdbcUrl(jdbcUrl);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("cannot parse " + jdbcUrl + ": " + e, e);
    }
  }

  private static int call(List<PluginHost.Loaded> plugins, String[] args, PrintStream out) {

    DbCfg dbCfg = parse(plugins, arg(args, 1));
    AbstractWorker worker = pluginFor(plugins, args[1]).web().createWorker(dbCfg.getDbType(), MEMO);
    List<List<String>> steps = new ArrayList<>();
    for (String a : Arrays.asList(args).subList(2, args.length)) {
      if (steps.isEmpty() || a.equals("then")) {
        steps.add(new ArrayList<>());
      }
      if (!a.equals("then")) {
        steps.getLast().add(a);
      }
    }
    if (steps.isEmpty() || steps.stream().anyMatch(List::isEmpty)) {
      throw new IllegalArgumentException("missing job name");
    }
    List<JsonNode> answers = JobRunner.run(worker, dbCfg, steps);
    boolean ok = true;
    for (JsonNode answer : answers.size() == 1 ? answers : answers.subList(1, answers.size())) {
      out.println(answer.toPrettyString());
      ok &= !answer.has("error") && (!answer.has("code") || answer.get("code").asInt() == 200);
    }
    return ok && answers.size() > 1 ? 0 : 1;
  }

  private static int show(List<PluginHost.Loaded> plugins, String[] args, PrintStream out) {

    List<String> rest = new ArrayList<>(Arrays.asList(args));
    int snap = rest.indexOf("--snapshot");
    Path snapshot = snap < 0 ? null : Path.of(arg(args, snap + 1));
    if (snap >= 0) {
      rest.subList(snap, snap + 2).clear();
    }
    PluginHost.Loaded plugin = pluginFor(plugins, arg(args, 1));
    String what = arg(args, 2);
    startFx();
    Parent view;
    String sessionId = null;
    Runnable beforeSnapshot = null;
    if (what.equals("tab")) {
      view = onFx(() -> new TabPane(plugin.plugin().createTab()));
    } else if (what.equals("connect")) {
      TabPane tabs = onFx(() -> connectView(plugin, parse(plugins, args[1])));
      view = tabs;
      String section = rest.size() > 3 ? rest.get(3) : null;
      beforeSnapshot = () -> openSection(tabs, section);
    } else {
      DbCfg dbCfg = parse(plugins, args[1]);
      Result<String> connected = ((LocalClient) client).connect(plugin.web().createWorker(dbCfg.getDbType(), MEMO), dbCfg);
      if (connected.getCode() != 200) {
        return print(out, JobRunner.MAPPER.valueToTree(connected), 1);
      }
      sessionId = connected.getData();
      view = switch (what) {
        case "table" -> tableView(plugin, dbCfg, sessionId, rest.get(3), rest.get(4));
        case "explain" -> explainView(plugin, dbCfg, sessionId, rest.get(3));
        default -> throw new IllegalArgumentException("unknown view " + what);
      };
    }
    try {
      return display(view, snapshot, out, beforeSnapshot);
    } finally {
      if (sessionId != null) {
        ((LocalClient) client).disconnect(sessionId);
      }
      if (view instanceof TabPane tabs) {
        onFx(() -> tabs.getTabs().stream().filter(t -> t.getContent() instanceof Base).map(t -> ((Base) t.getContent()).disconnect()).toList());
      }
    }
  }

  /**
   * The plug-in's connect form for the configuration's type, filled with it (or with the type's
   * default port when it names no host), in the first tab of a tab pane; its Connect button
   * (#btnConnect) opens the connection in a new tab, as the host does.
   */
  public static TabPane connectView(PluginHost.Loaded plugin, DbCfg dbCfg) {

    String code = dbCfg.getDbType();
    AbstractConnectMode mode = plugin.plugin().createConnectMode(code);
    if (dbCfg.getDbHost() == null && mode instanceof RemoteMode remote) {
      plugin.plugin().getDbTypes().stream().filter(t -> t.getCode().equals(code)).findFirst()
              .ifPresent(t -> remote.setDefaultPort(t.getDefaultPort()));
    } else {
      mode.selectDbCfg(dbCfg);
    }
    SimpleBooleanProperty busy = new SimpleBooleanProperty();
    mode.bindBusy(busy);
    Button connect = new Button("Connect");
    connect.setId("btnConnect");
    connect.disableProperty().bind(busy);
    TabPane tabs = new TabPane(new Tab("Connect", new VBox(8, mode, connect)));
    connect.setOnAction(e -> {
      if (mode.isInvalid(true)) {
        return;
      }
      DbCfg filled = new DbCfg();
      filled.setDbType(code);
      mode.fillDbCfg(filled);
      Tab tab = new Tab(filled.getDbName());
      tab.getStyleClass().add("new-connection");
      tabs.getTabs().add(tab);
      tabs.getSelectionModel().select(tab);
      Base base = plugin.plugin().createBase(tab);
      base.setDbCfg(filled);
      busy.set(true);
      base.connect().whenComplete((ignored, error) -> Platform.runLater(() -> {
        busy.set(false);
        if (error != null) {
          tabs.getTabs().remove(tab);
          tabs.fireEvent(new MessageEvent(MessageEvent.ERROR, String.valueOf(error.getCause() != null ? error.getCause().getMessage() : error)));
        }
      }));
    });
    return tabs;
  }

  /** Presses Connect, waits for the connection's tab, opens a section of it (its #btn<Section>) and lets it load. */
  private static void openSection(TabPane tabs, String section) {

    onFx(() -> {
      ((Button) tabs.lookup("#btnConnect")).fire();
      return null;
    });
    for (int i = 0; i < 200 && onFx(() -> tabs.getTabs().size() > 1 && !(tabs.getTabs().get(1).getContent() instanceof Base)); i++) {
      pause(100);
    }
    if (section != null) {
      onFx(() -> {
        if (tabs.getTabs().size() > 1 && tabs.getTabs().get(1).getContent() instanceof Parent base
                && base.lookup("#btn" + section) instanceof Button button) {
          button.fire();
        }
        return null;
      });
    }
    pause(2000);
  }

  private static void pause(long millis) {

    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The plug-in's table-properties view of one table. */
  public static Parent tableView(PluginHost.Loaded plugin, DbCfg dbCfg, String sessionId, String schema, String table) {

    String code = dbCfg.getDbType();
    return onFx(() -> plugin.plugin().createTableProperty(code,
            new Database(dbCfg, sessionId, plugin.plugin().getJdbcAdapter(code, client, sessionId)), sessionId, schema, table));
  }

  /** The plug-in's explain view showing the worker's plan of a statement. */
  public static Parent explainView(PluginHost.Loaded plugin, DbCfg dbCfg, String sessionId, String sql) {

    Result<ExplainData> plan = ((LocalClient) client).getWorker(sessionId).explain(sessionId, new SqlWrapper(sql));
    return onFx(() -> {
      ExplainView view = plugin.plugin().createExplainView(dbCfg.getDbType());
      if (plan.getCode() == 200) {
        view.loadExplainData(plan.getData());
      } else {
        view.getTaExplainText().setText(plan.getMsg());
      }
      return view;
    });
  }

  private static int display(Parent view, Path snapshot, PrintStream out, Runnable beforeSnapshot) {

    CompletableFuture<Void> closed = new CompletableFuture<>();
    onFx(() -> {
      view.addEventHandler(MessageEvent.ANY, e -> out.println(e.getEventType().getName() + ": " + e.getMessage()));
      view.addEventHandler(DbObjectEvent.ANY, e -> out.println(e.getEventType().getName() + ": " + e.getObjects()));
      Stage stage = new Stage();
      stage.setTitle(view.getClass().getSimpleName());
      stage.setScene(new Scene(new StackPane(view), 900, 600));
      stage.setOnHidden(e -> closed.complete(null));
      stage.show();
      return null;
    });
    if (snapshot != null) {
      if (beforeSnapshot != null) {
        beforeSnapshot.run();
      }
      onFx(() -> {
        writePng(view.getScene().snapshot(null), snapshot);
        view.getScene().getWindow().hide();
        return null;
      });
      out.println("snapshot: " + snapshot);
    }
    closed.join();
    return 0;
  }

  private static void writePng(WritableImage image, Path file) throws IOException {

    int w = (int) image.getWidth();
    int h = (int) image.getHeight();
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        out.setRGB(x, y, image.getPixelReader().getArgb(x, y));
      }
    }
    ImageIO.write(out, "png", file.toFile());
  }

  /** Starts the JavaFX toolkit once; windows closing do not end it. */
  public static synchronized void startFx() {

    try {
      CompletableFuture<Void> started = new CompletableFuture<>();
      Platform.startup(() -> started.complete(null));
      started.join();
      Platform.setImplicitExit(false);
    } catch (IllegalStateException e) {
      // already running
    }
  }

  /** Runs work on the JavaFX thread and waits for its answer (at once when called on that thread). */
  public static <T> T onFx(Callable<T> work) {

    if (Platform.isFxApplicationThread()) {
      try {
        return work.call();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new java.util.concurrent.CompletionException(e);
      }
    }
    CompletableFuture<T> result = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        result.complete(work.call());
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    return result.join();
  }
}
