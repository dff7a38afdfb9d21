/*
 * Integration tests that open the RabbitMQ plug-in's screens through connect windows and drive
 * them like a user, while a direct AMQP connection declares queues, publishes messages and reads
 * back what the screens send. A single start-up step opens that AMQP connection, gives the queue
 * named by CONSUMED a live consumer and connects the shared tab in base; most tests then switch
 * sections on that same tab, so none of them may rely on the section the previous one left open.
 * Every name a test creates carries the RUN suffix so separate runs on one broker do not collide.
 * The clean-up step disconnects the tab, deletes the queues that may outlive the run and closes
 * the AMQP connection. The helpers received, refreshed, refreshUntil, removeBinding and api wrap
 * the polling, table-cell lookup and management API calls that several tests share.
 */
package com.evdero.plugin.rabbitmq;

import static com.evdero.testkit.PluginJobs.PLUGINS;
import static com.evdero.testkit.PluginJobs.start;
import static com.evdero.testkit.Screens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.PluginHost;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.web.base.JobRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every screen of the RabbitMQ plug-in, opened through the start's connect window and driven as a
 * user does, against the broker named by RABBITMQ_HOST, RABBITMQ_PORT (management API),
 * RABBITMQ_USER and RABBITMQ_PASSWORD. The test's own AMQP connection makes a channel and a
 * consumer and reads what the screens publish.
 */
class RabbitmqScreensIT {

  /**
   * The first plug-in the test kit loaded; every connect window in these tests is opened for it.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  static final String HOST = env("RABBITMQ_HOST", "127.0.0.1");
  /**
   * The management HTTP port, used both in the plug-in's configuration and in direct API calls;
   * the AMQP factory below sets no port, so it uses the client library's default AMQP port.
   */
  static final int PORT = Integer.parseInt(env("RABBITMQ_PORT", "15672"));
  static final String USER = env("RABBITMQ_USER", "plugin");
  static final String PASSWORD = env("RABBITMQ_PASSWORD", "plugin");
  /** Names made by this run. */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  /**
   * This queue keeps a consumer for the whole run, so the overview's top-queue list, the consumers
   * table and the switch back to the "/" virtual host all have a known queue to look for.
   */
  static final String CONSUMED = "it.consumed." + RUN;

  /**
   * The test's own AMQP connection and channel, opened once before all tests and closed after
   * them.
   */
  static Connection amqp;
  static Channel channel;
  /**
   * The connected tab that most tests share, held as a Parent so that it can be searched for
   * controls by id.
   */
  static Parent base;

  @BeforeAll
  static void connectScreens() throws Exception {

    // Host, user and password come from the environment or the built-in defaults, the same values
    // the plug-in's configuration uses.
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(HOST);
    factory.setUsername(USER);
    factory.setPassword(PASSWORD);
    amqp = factory.newConnection();
    channel = amqp.createChannel();
    // The queue is non-durable, non-exclusive and auto-delete, so the broker removes it once its
    // last consumer goes away, which happens when the AMQP connection closes.
    channel.queueDeclare(CONSUMED, false, false, true, null);
    // Messages are acknowledged automatically and dropped; the consumer only has to exist so that
    // the broker reports one consumer on this queue.
    channel.basicConsume(CONSUMED, true, (tag, delivery) -> { }, tag -> { });
    // The screens are connected only after the queue and its consumer exist, so the first data the
    // tab loads already includes them.
    base = connect(connectWindow(PLUGIN, cfg(USER, PASSWORD)));
    assertNotNull(base);
  }

  @AfterAll
  static void close() throws Exception {

    // The tab is disconnected on the JavaFX thread, before the channel is used to delete queues.
    DesktopApp.onFx(() -> ((Base) base).disconnect());
    // Queues that never had a consumer (or that a failed test left) outlive the run; later runs
    // rank queues on this broker.
    for (String queue : List.of("it.q." + RUN, "it.ex.q." + RUN, "it.m." + RUN, "it.h." + RUN, "it.g." + RUN)) {
      // Each of these queues is declared auto-delete but never gets a consumer, so the broker does
      // not remove it on its own; deleting them here keeps them from appearing in the rankings of
      // later runs.
      channel.queueDelete(queue);
    }
    // Closing the connection also drops the consumer of the CONSUMED queue, and the broker then
    // deletes that auto-delete queue.
    amqp.close();
  }

  /**
   * An unset variable gives the fallback; a variable that is set but empty is kept as an empty
   * string.
   */
  static String env(String name, String fallback) {

    return Objects.requireNonNullElse(System.getenv(name), fallback);
  }

  /**
   * The type code "rabbit" must match the code the plug-in registers, and the name "local" becomes
   * the tab's title, as the state test checks; the port is the management API port, not the AMQP
   * port.
   */
  static DbCfg cfg(String user, String password) {

    DbCfg cfg = new DbCfg();
    cfg.setDbType("rabbit");
    cfg.setDbName("local");
    cfg.setDbHost(HOST);
    cfg.setDbPort(PORT);
    cfg.setDbUser(user);
    cfg.setDbPwd(password);
    return cfg;
  }

  /**
   * Takes at most one message with automatic acknowledgement, so a message that is read is also
   * removed; returns null instead of throwing when the queue is empty.
   */
  static String received(String queue) throws Exception {

    GetResponse response = channel.basicGet(queue, true);
    return response == null ? null : new String(response.getBody(), StandardCharsets.UTF_8);
  }

  @Test
  void loadedAndListed() throws Exception {

    // The JSON listing is in element 1 of the start's answer, and the first entry is this plug-in.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    // The four fields are compared as one list, so a failure shows all of them at once.
    assertEquals(List.of("RabbitMQ", "Message queue", "rabbit", "15672"), List.of(plugin.get("displayName").asText(),
            plugin.get("category").asText(), plugin.at("/dbTypes/0/code").asText(), plugin.at("/dbTypes/0/defaultPort").asText()));
    assertEquals("RabbitMQ", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
  }

  @Test
  @SuppressWarnings("unchecked")
  void connectForm() {

    // A configuration that holds only the type checks the form's defaults: the port spinner must
    // start at the management port, 15672.
    DbCfg blank = new DbCfg();
    blank.setDbType("rabbit");
    TabPane fresh = connectWindow(PLUGIN, blank);
    assertEquals(15672, DesktopApp.onFx(() -> ((Spinner<Integer>) fresh.lookup("#spinPort")).getValue()));
    // With the host left empty, pressing Connect must show a validation message and open no tab,
    // so the window keeps only its connect tab.
    DesktopApp.onFx(() -> {
      ((Button) fresh.lookup("#btnConnect")).fire();
      return null;
    });
    waitForMessage("Host must not be empty");
    assertEquals(1, fresh.getTabs().size());

    DbCfg saved = cfg(USER, PASSWORD);
    // A nested option map is saved with the configuration to check that the form hands it back
    // unchanged.
    saved.setDbOpt(Map.of("Connection", Map.of("amqp.port", 5672)));
    TabPane edit = connectWindow(PLUGIN, saved);
    DbCfg filled = DesktopApp.onFx(() -> {
      // The connect form is the first child of the VBox in the window's first tab.
      AbstractConnectMode mode = (AbstractConnectMode) ((VBox) edit.getTabs().getFirst().getContent()).getChildren().getFirst();
      ((TextField) edit.lookup("#tfHost")).setText(" " + HOST + " ");
      DbCfg cfg = new DbCfg();
      mode.fillDbCfg(cfg);
      return cfg;
    });
    // A form that was never given a SID or a save-password choice must report an empty SID and
    // "0".
    assertEquals(List.of(HOST, PORT, USER, PASSWORD, "local", "", "0", Map.of("Connection", Map.of("amqp.port", 5672))),
            List.of(filled.getDbHost(), filled.getDbPort(), filled.getDbUser(), filled.getDbPwd(), filled.getDbName(), filled.getDbSid(),
                    filled.getDbSavePwd(), filled.getDbOpt()));
  }

  @Test
  void connectDisconnectReconnectAndState() {

    // A wrong password must fail with the broker's HTTP 401, and connect then returns no tab.
    assertNull(connect(connectWindow(PLUGIN, cfg(USER, "wrong"))));
    waitForMessage("401");
    // A blank user connects as the broker's guest user, on this machine.
    Parent guest = connect(connectWindow(PLUGIN, cfg("", "")));
    assertNotNull(guest);
    DesktopApp.onFx(() -> ((Base) guest).disconnect());

    TabPane window = connectWindow(PLUGIN, cfg(USER, PASSWORD));
    Base tab = (Base) connect(window);
    // The saved state names the tab's class and uses the configuration's name, "local", as its
    // title.
    Recoverable.DBState state = (Recoverable.DBState) DesktopApp.onFx(tab::getState);
    assertEquals(List.of("RabbitmqBase", "local"), List.of(state.getTypeName(), state.getTitle()));
    // A state that holds only a new title is applied and restored; the tab header at index 1,
    // after the connect tab, must then show that title.
    Recoverable.DBState renamed = new Recoverable.DBState();
    renamed.setTitle("renamed");
    assertEquals("renamed", DesktopApp.onFx(() -> {
      tab.setState(renamed);
      tab.restoreState();
      return ((Label) window.getTabs().get(1).getGraphic()).getText();
    }));
    // After a disconnect the session id is null; after a reconnect a new one must appear that
    // differs from the first.
    String first = tab.getSessionId();
    assertTrue(DesktopApp.onFx(tab::disconnect));
    assertNull(tab.getSessionId());
    DesktopApp.onFx(() -> {
      tab.reconnect();
      return null;
    });
    assertNotEquals(first, waitFor(tab::getSessionId));
  }

  @Test
  void overview() {

    click(base, "btnOverview");
    // The overview loads asynchronously, so the test waits until the top-queues table has a row
    // holding "1" before reading any value.
    waitFor(() -> hasRow(base, "topQueuesTable", "1"));
    assertTrue(text(base, "connectionsValueLabel").matches("\\d+"));
    // The second cell of each top-queues row holds a queue name, and the CONSUMED queue must be
    // listed there.
    assertTrue(cells(base, "topQueuesTable").stream().anyMatch(r -> r.get(1).equals(CONSUMED)));
    // The version label must begin with digits followed by a dot.
    assertTrue(DesktopApp.onFx(() -> ((Label) base.lookup("#rabbitVersionLabel")).getText()).matches("\\d+\\..*"));
  }

  @Test
  void nodes() {

    click(base, "btnNodes");
    // The wait returns null while the table is empty and the first row once it has data.
    List<String> node = waitFor(() -> cells(base, "nodesTable").isEmpty() ? null : cells(base, "nodesTable").getFirst());
    // Selecting the row must fill the detail pane with the same node name.
    select(base, "nodesTable", node.getFirst());
    waitFor(() -> node.getFirst().equals(text(base, "detailNodeName")));
    assertEquals("Yes", node.getLast());
  }

  @Test
  void connectionsAndChannels() {

    // The broker's statistics lag a few seconds behind, so the page is refreshed until they show.
    click(base, "btnConnections");
    // At least two connections of the test's user must be listed; refreshed always answers false,
    // so the OR only presses Refresh now and then and never ends the wait by itself.
    waitFor(() -> cells(base, "connectionsTable").stream().filter(r -> r.get(1).equals(USER)).count() >= 2 || refreshed());
    click(base, "btnChannels");
    waitFor(() -> !cells(base, "channelsTable").isEmpty() || refreshed());
  }

  /**
   * A poll counter shared by every wait that calls refreshed; it is never reset, so the first
   * press in a wait can come before that wait's tenth poll.
   */
  static int polls;

  /** Presses Refresh on every tenth poll of a wait (about once a second); answers false, so that the wait goes on. */
  static boolean refreshed() {

    if (++polls % 10 == 0) {
      click(base, "refreshButton");
    }
    return false;
  }

  @Test
  @SuppressWarnings("unchecked")
  void exchangesListCreateAndPublish() throws Exception {

    click(base, "btnExchanges");
    // The test waits for a built-in exchange so that it knows the list has loaded before reading
    // the publish combo.
    waitFor(() -> hasRow(base, "exchangesTable", "amq.direct"));
    // The default exchange comes first and is offered by its address, so a message goes to a queue by its name.
    assertEquals("amq.default", DesktopApp.onFx(() -> ((ComboBox<?>) node(base, "publishExchangeCombo")).getValue()));
    String queue = "it.ex.q." + RUN;
    // The queue has no consumer, so a published message stays in it until received takes it out.
    channel.queueDeclare(queue, false, false, true, null);
    // Through the default exchange the routing key is the queue's name.
    setText(base, "publishRoutingKeyField", queue);
    setText(base, "publishPayloadArea", "to the queue");
    click(base, "publishSendButton");
    waitForMessage("Message published");
    assertEquals("to the queue", received(queue));

    String exchange = "it.ex." + RUN;
    // The dialog's OK button, the first button type, must stay disabled while the name is empty;
    // input 0 holds the name and input 1 the type.
    dialog(() -> click(base, "btnAddExchange"), pane -> {
      assertTrue(pane.lookupButton(pane.getButtonTypes().getFirst()).isDisabled());
      ((TextField) input(pane, 0)).setText(exchange);
      ((ComboBox<String>) input(pane, 1)).setValue("fanout");
    });
    waitForMessage("Exchange created");
    waitFor(() -> hasRow(base, "exchangesTable", exchange));
    // A fanout exchange ignores the routing key, so an empty key is enough.
    channel.queueBind(queue, exchange, "");
    // Selecting the exchange in the table makes it the publish target; the routing field still
    // holds the queue name, which the fanout exchange ignores.
    select(base, "exchangesTable", exchange);
    // A payload made only of spaces must be rejected, not just an empty one.
    setText(base, "publishPayloadArea", " ");
    click(base, "publishSendButton");
    waitForMessage("Enter a payload");
    setText(base, "publishPayloadArea", "fanned out");
    click(base, "publishSendButton");
    waitForMessage("Message published");
    assertEquals("fanned out", waitFor(() -> received(queue)));
    // The test deletes the exchange it created.
    channel.exchangeDelete(exchange);
  }

  @Test
  @SuppressWarnings("unchecked")
  void queuesCreateBindGetAndDelete() throws Exception {

    click(base, "btnQueues");
    String queue = "it.q." + RUN;
    // In the queue dialog, input 0 holds the name, input 3 the exchange to bind to and input 4 the
    // routing key; inputs 1 and 2 are left at their defaults.
    dialog(() -> click(base, "btnAddQueue"), pane -> {
      ((TextField) input(pane, 0)).setText(queue);
      ((ComboBox<String>) input(pane, 3)).setValue("amq.direct");
      ((TextField) input(pane, 4)).setText("k1");
    });
    waitForMessage("Queue created");
    select(base, "queuesTable", queue);
    waitFor(() -> text(base, "queueDetailsArea").startsWith("Name: " + queue));
    // Two bindings are expected: the broker's implicit binding to the default exchange and the one
    // the dialog created, listed last as exchange, key and an empty third cell.
    waitFor(() -> cells(base, "queueBindingsTable").size() == 2);
    assertEquals(List.of("amq.direct", "k1", ""), cells(base, "queueBindingsTable").getLast());

    // In the binding dialog, input 0 holds the exchange and input 1 the routing key; the test adds
    // a topic binding and removes it again, so the count goes from two to three and back to two.
    dialog(() -> click(base, "btnAddBinding"), pane -> {
      ((ComboBox<String>) input(pane, 0)).setValue("amq.topic");
      ((TextField) input(pane, 1)).setText("t.#");
    });
    waitForMessage("Binding added");
    waitFor(() -> cells(base, "queueBindingsTable").size() == 3);
    removeBinding("amq.topic");
    waitForMessage("Binding removed");
    waitFor(() -> cells(base, "queueBindingsTable").size() == 2);

    // Both messages reach the queue through its "k1" binding to amq.direct.
    channel.basicPublish("amq.direct", "k1", null, "m1".getBytes(StandardCharsets.UTF_8));
    channel.basicPublish("amq.direct", "k1", null, "m2".getBytes(StandardCharsets.UTF_8));
    choose(base, "getQueueCombo", queue);
    // A count that is not a number must still fetch messages, and the test expects only one: "m1"
    // is shown and no "Message 2" appears.
    setText(base, "getCountField", "x");
    click(base, "getMessagesButton");
    waitFor(() -> text(base, "getMessagesArea").contains("Payload: m1"));
    assertFalse(text(base, "getMessagesArea").contains("Message 2"));

    // The broker lists a new consumer once its channel's statistics come in (every 5 s): select the
    // queue again, as a user would, until it shows.
    for (int i = 0; i < 10 && cells(base, "queueConsumersTable").size() != 1; i++) {
      // The loop ends with CONSUMED selected, so the consumers table shows that queue's one
      // consumer; selecting the other queue first makes each pass a fresh selection that reloads
      // the details.
      select(base, "queuesTable", queue);
      select(base, "queuesTable", CONSUMED);
      sleep(1000);
    }
    // After at most ten passes of about one second each, the consumer must be listed.
    assertEquals(1, cells(base, "queueConsumersTable").size());

    select(base, "queuesTable", queue);
    // The confirmation text must name the queue being deleted; once it is gone the detail title
    // falls back to its empty-selection text.
    dialog(() -> click(base, "btnDeleteQueue"), pane -> assertTrue(pane.getContentText().contains(queue)));
    waitForMessage("Queue deleted");
    waitFor(() -> !hasRow(base, "queuesTable", queue));
    assertEquals("No queue selected", text(base, "queueTitleLabel"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void getMessagesQueueKeptWhenAnotherIsDeleted() throws Exception {

    String kept = "it.g." + RUN;
    String deleted = "it.d." + RUN;
    // Both queues are auto-delete and have no consumer; the deleted queue is removed by the
    // screen, and the kept queue is left for the clean-up step.
    channel.queueDeclare(deleted, false, false, true, null);
    channel.queueDeclare(kept, false, false, true, null);
    // A thread-safe list, because errors are added on the JavaFX thread and read on the test
    // thread.
    List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
    // The JavaFX thread's uncaught-exception handler is swapped for one that collects errors, and
    // the previous handler is returned so it can be restored afterwards.
    Thread.UncaughtExceptionHandler handler = DesktopApp.onFx(() -> {
      Thread.UncaughtExceptionHandler was = Thread.currentThread().getUncaughtExceptionHandler();
      Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
      return was;
    });
    try {
      click(base, "btnQueues");
      // Both queues were created after the table may already have loaded, so the test refreshes
      // until both appear.
      refreshUntil(() -> hasRow(base, "queuesTable", deleted) && hasRow(base, "queuesTable", kept));
      // The queue to delete is selected in the table (which the combo follows), then the other is
      // chosen for Get Messages.
      select(base, "queuesTable", deleted);
      choose(base, "getQueueCombo", kept);
      dialog(() -> click(base, "btnDeleteQueue"), pane -> assertTrue(pane.getContentText().contains(deleted)));
      waitForMessage("Queue deleted");
      waitFor(() -> !hasRow(base, "queuesTable", deleted));
      // The Get Messages combo must still hold the other queue after the selected one is deleted,
      // and no error may have reached the JavaFX thread.
      assertEquals(kept, DesktopApp.onFx(() -> ((ComboBox<String>) node(base, "getQueueCombo")).getValue()));
      assertEquals(List.of(), errors);
    } finally {
      // The previous handler is restored even when an assertion fails.
      DesktopApp.onFx(() -> {
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        return null;
      });
    }
  }

  /** Presses the remove button of the selected queue's binding to an exchange. */
  static void removeBinding(String exchange) {

    // The row index of the first binding whose first cell is the exchange; when no binding matches
    // it is -1, no cell matches and orElseThrow throws.
    int row = cells(base, "queueBindingsTable").stream().map(List::getFirst).toList().indexOf(exchange);
    DesktopApp.onFx(() -> {
      TableView<?> bindings = node(base, "queueBindingsTable");
      // The remove button is the graphic of a table cell in that row; lookupAll sees only cells
      // that currently exist in the scene graph.
      bindings.lookupAll(".table-cell").stream().map(TableCell.class::cast)
              .filter(c -> c.getIndex() == row && c.getGraphic() instanceof Button).map(c -> (Button) c.getGraphic())
              .findFirst().orElseThrow().fire();
      return null;
    });
  }

  @Test
  void bindingWithArgumentsRemoved() throws Exception {

    String queue = "it.h." + RUN;
    channel.queueDeclare(queue, false, false, true, null);
    // A headers binding with arguments and an empty routing key; with the default-exchange
    // binding, the queue has two bindings.
    channel.queueBind(queue, "amq.headers", "", Map.of("x-match", "all", "k", "v"));
    click(base, "btnQueues");
    refreshUntil(() -> hasRow(base, "queuesTable", queue));
    select(base, "queuesTable", queue);
    waitFor(() -> cells(base, "queueBindingsTable").size() == 2);
    removeBinding("amq.headers");
    waitForMessage("Binding removed");
    waitFor(() -> cells(base, "queueBindingsTable").size() == 1);
  }

  /** Calls the broker's management API as the test's user. */
  static void api(String method, String path, String json) throws Exception {

    // Basic authentication sends "user:password" Base64-encoded, and a request without JSON gets
    // an empty body.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + PORT + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
    // The request uses HTTP/1.1, and only the status code is kept; the response body is discarded.
    int status = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    // Any 2xx status passes; otherwise the message names the method, path and status.
    assertTrue(status / 100 == 2, method + " " + path + ": " + status);
  }

  @Test
  void reconnectShowsTheNewSessionsData() throws Exception {

    // A separate tab is used so that reconnecting does not disturb the shared one.
    TabPane window = connectWindow(PLUGIN, cfg(USER, PASSWORD));
    Parent tab = connect(window);
    click(tab, "btnUsers");
    waitFor(() -> hasRow(tab, "usersTable", USER));
    String user = "it.reconnect." + RUN;
    // The user is created only after the list has loaded, so it can appear only if the reconnect
    // loads the data again.
    api("PUT", "/api/users/" + user, "{\"password\":\"secret\",\"tags\":\"\"}");
    // Old messages are cleared so that only those shown after the reconnect are checked.
    MESSAGES.clear();
    DesktopApp.onFx(() -> {
      ((Base) tab).reconnect();
      return null;
    });
    waitFor(() -> hasRow(tab, "usersTable", user));
    // No view may report "Not connected" while it reloads during the reconnect.
    assertTrue(MESSAGES.stream().noneMatch(m -> m.contains("Not connected")), MESSAGES.toString());
    api("DELETE", "/api/users/" + user, null);
    DesktopApp.onFx(((Base) tab)::disconnect);
  }

  @Test
  void messagesGetLiveTailAndPublish() throws Exception {

    String queue = "it.m." + RUN;
    channel.queueDeclare(queue, false, false, true, null);
    click(base, "btnMessages");
    // The test waits until the source combo offers the new queue, then picks it.
    waitFor(() -> DesktopApp.onFx(() -> ((ComboBox<?>) node(base, "sourceQueueCombo")).getItems().contains(queue)));
    choose(base, "sourceQueueCombo", queue);
    // As on the exchanges screen, the default exchange is preselected, so the routing field takes
    // the queue name.
    assertEquals("amq.default", DesktopApp.onFx(() -> ((ComboBox<?>) node(base, "produceExchangeCombo")).getValue()));
    setText(base, "produceRoutingField", queue);
    // An empty payload must be rejected before anything is sent.
    setText(base, "producePayloadArea", "");
    click(base, "produceSendButton");
    waitForMessage("Enter a payload");
    setText(base, "producePayloadArea", "p1");
    click(base, "produceSendButton");
    waitForMessage("Message sent");
    click(base, "getButton");
    waitFor(() -> text(base, "messagesArea").contains("Payload: p1"));

    click(base, "liveStartButton");
    // Publishing through the default exchange with the queue's name as the key puts the message
    // straight into the tailed queue.
    channel.basicPublish("", queue, null, "live1".getBytes(StandardCharsets.UTF_8));
    waitFor(() -> text(base, "messagesArea").contains("payload=live1"));
    // After pausing, the pause button must be disabled.
    click(base, "livePauseButton");
    assertTrue(DesktopApp.onFx(() -> node(base, "livePauseButton").isDisabled()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void virtualHostsCreateSwitchAndDelete() {

    click(base, "btnVirtualHosts");
    String vhost = "it.vh." + RUN;
    // In the virtual-host dialog, input 0 holds the name and input 1 the description, which the
    // table shows in its last cell.
    dialog(() -> click(base, "btnAddVhost"), pane -> {
      ((TextField) input(pane, 0)).setText(vhost);
      ((TextField) input(pane, 1)).setText("made by the test");
    });
    waitForMessage("Virtual host created");
    waitFor(() -> hasRow(base, "vhostsTable", vhost));
    assertEquals("made by the test", cells(base, "vhostsTable").stream().filter(r -> r.getFirst().equals(vhost)).findFirst().orElseThrow().getLast());

    // Switching the virtual host shows its (empty) queues; switching back shows the test's queue.
    waitFor(() -> DesktopApp.onFx(() -> ((ComboBox<?>) base.lookup("#vhostCombo")).getItems().contains(vhost)));
    DesktopApp.onFx(() -> {
      ((ComboBox<String>) base.lookup("#vhostCombo")).setValue(vhost);
      return null;
    });
    click(base, "btnQueues");
    // The new virtual host has no queues, so the table must become empty.
    waitFor(() -> cells(base, "queuesTable").isEmpty());
    DesktopApp.onFx(() -> {
      ((ComboBox<String>) base.lookup("#vhostCombo")).setValue("/");
      return null;
    });
    refreshUntil(() -> hasRow(base, "queuesTable", CONSUMED));

    click(base, "btnVirtualHosts");
    select(base, "vhostsTable", vhost);
    // The confirmation dialog is accepted without any checks.
    dialog(() -> click(base, "btnDeleteVhost"), pane -> { });
    waitForMessage("Virtual host deleted");
    refreshUntil(() -> !hasRow(base, "vhostsTable", vhost));
  }

  /**
   * Loads started by switching hosts run at once and may answer in any order, so a view can end
   * with an older answer: refresh every two seconds until the probe holds, as a user would.
   */
  static void refreshUntil(java.util.concurrent.Callable<Boolean> probe) {

    // A one-element array so the lambda can count polls; each call starts again at zero.
    int[] polls = {0};
    waitFor(() -> {
      // Refresh is pressed on polls 19, 39, 59 and so on, once every twenty polls, before the
      // probe runs.
      if (polls[0]++ % 20 == 19) {
        click(base, "refreshButton");
      }
      return probe.call();
    });
  }

  @Test
  void usersCreateAndDelete() {

    click(base, "btnUsers");
    String user = "it.user." + RUN;
    // Tags are typed with spaces around the commas; the new row must then have a cell that
    // contains both tags.
    dialog(() -> click(base, "btnAddUser"), pane -> {
      ((TextField) input(pane, 0)).setText(user);
      ((TextField) input(pane, 1)).setText("secret");
      ((TextField) input(pane, 2)).setText(" monitoring , management ");
    });
    waitForMessage("User created");
    waitFor(() -> hasRow(base, "usersTable", user));
    assertTrue(cells(base, "usersTable").stream().filter(r -> r.getFirst().equals(user)).findFirst().orElseThrow()
            .stream().anyMatch(cell -> cell.contains("monitoring") && cell.contains("management")));
    select(base, "usersTable", user);
    // The deletion is confirmed without checks, and the row must disappear.
    dialog(() -> click(base, "btnDeleteUser"), pane -> { });
    waitForMessage("User deleted");
    waitFor(() -> !hasRow(base, "usersTable", user));
  }

  @Test
  void showCommandConnectsAndOpensASection() throws Exception {

    // A temporary file for the snapshot that the show command writes.
    java.nio.file.Path png = java.nio.file.Files.createTempFile("rabbit", ".png");
    // The target is the configuration serialized as JSON.
    String target = JobRunner.MAPPER.writeValueAsString(cfg(USER, PASSWORD));
    // Element 0 of the start's answer is the exit code, which must be "0".
    assertEquals("0", start("show", target, "connect", "Queues", "--snapshot", png.toString())[0]);
    // A file larger than 1000 bytes shows that an image was written, not just an empty file.
    assertTrue(java.nio.file.Files.size(png) > 1000);
  }
}
