/*
 * Drives the Kafka plug-in's desktop screens end to end against a live broker. Setup writes three
 * messages with key k to a fresh topic and reads at least two of them in a fresh consumer group
 * with auto commit off. It then commits, so the screens have a topic with messages and a group
 * with committed offsets and lag. It then connects once and keeps the resulting node in base. Most
 * screen tests click through that shared base; restartTail reconnects it and so changes its
 * session. values reads back through a throwaway group what the screens sent.
 */
package com.evdero.plugin.kafka;

import static com.evdero.testkit.PluginJobs.PLUGINS;
import static com.evdero.testkit.PluginJobs.start;
import static com.evdero.testkit.Screens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every screen of the Kafka plug-in, opened through the start's connect window and driven as a
 * user does, against the broker at KAFKA_HOST:KAFKA_PORT. The test's own producer and consumer
 * group make the topics' messages and committed offsets, and read what the screens produce.
 */
class KafkaScreensIT {

  /**
   * The tests use the first entry of PLUGINS as the Kafka plug-in.
   */
  static final PluginHost.Loaded PLUGIN = PLUGINS.getFirst();
  static final String HOST = Objects.requireNonNullElse(System.getenv("KAFKA_HOST"), "127.0.0.1");
  static final int PORT = Integer.parseInt(Objects.requireNonNullElse(System.getenv("KAFKA_PORT"), "19092"));
  /**
   * The current time in base 36 gives each run its own topic and group names, so messages and
   * committed offsets from earlier runs are not seen.
   */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  /** A topic with three messages and a consumer group that committed two of them. */
  static final String TOPIC = "it.topic." + RUN;
  static final String GROUP = "it.group." + RUN;

  static KafkaProducer<String, String> producer;
  static KafkaConsumer<String, String> consumer;
  /**
   * The node returned by the shared connect. restartTail and close cast it to Base to reach its
   * session.
   */
  static Parent base;

  @BeforeAll
  static void fixtureAndConnect() throws Exception {

    // One Properties object serves both clients: the producer is built from the bootstrap setting
    // alone, and the consumer settings are added to it only afterwards.
    Properties props = new Properties();
    props.put("bootstrap.servers", HOST + ":" + PORT);
    producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    for (String value : List.of("v1", "v2", "v3")) {
      // get() waits for each send to complete, so v1, v2 and v3 are on the broker in that order
      // before the group reads.
      producer.send(new ProducerRecord<>(TOPIC, "k", value)).get();
    }
    props.put("group.id", GROUP);
    props.put("auto.offset.reset", "earliest");
    props.put("enable.auto.commit", "false");
    // max.poll.records caps each poll at two records. With auto commit off, the only commit is the
    // explicit one below.
    props.put("max.poll.records", "2");
    consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    consumer.subscribe(List.of(TOPIC));
    int read = 0;
    // Polls until at least two records are read or fifty polls of 200 ms have passed. The group
    // test later expects the values 2, 3 and 1 for the topic row.
    for (int i = 0; i < 50 && read < 2; i++) {
      read += consumer.poll(Duration.ofMillis(200)).count();
    }
    // commitSync commits the position after the polled records. The overview and group screens
    // show this as consumed messages and offsets.
    consumer.commitSync();
    // If connecting gives no node, the assertion fails setup, and with it every test in the class.
    base = connect(connectWindow(PLUGIN, cfg(PORT)));
    assertNotNull(base);
  }

  @AfterAll
  static void close() {

    // disconnect runs on the JavaFX thread through onFx before the test's own clients are closed.
    DesktopApp.onFx(() -> ((Base) base).disconnect());
    consumer.close();
    producer.close();
  }

  static DbCfg cfg(int port) {

    DbCfg cfg = new DbCfg();
    cfg.setDbType("kafka");
    cfg.setDbName("kraft");
    cfg.setDbHost(HOST);
    cfg.setDbPort(port);
    // Short API and request timeouts in the Connection options keep a failing connect, such as the
    // one to port 1 below, from waiting long.
    cfg.setDbOpt(Map.of("Connection", Map.of("default.api.timeout.ms", "3000", "request.timeout.ms", "2000")));
    return cfg;
  }

  /** The values the test's own consumer reads from the topic, from its start. */
  static List<String> values(String topic) {

    Properties props = new Properties();
    props.put("bootstrap.servers", HOST + ":" + PORT);
    // A new group id on each call, with earliest reset, reads from the topic's start without
    // touching GROUP's committed offsets.
    props.put("group.id", "it.reader." + System.nanoTime());
    props.put("auto.offset.reset", "earliest");
    try (KafkaConsumer<String, String> reader = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      reader.subscribe(List.of(topic));
      List<String> values = new java.util.ArrayList<>();
      // Up to thirty polls of 300 ms. Once something is read it keeps polling until past the sixth
      // poll, giving later records time to arrive. It returns what was read, which may be empty.
      for (int i = 0; i < 30; i++) {
        reader.poll(Duration.ofMillis(300)).forEach(r -> values.add(((ConsumerRecord<String, String>) r).value()));
        if (!values.isEmpty() && i > 5) {
          break;
        }
      }
      return values;
    }
  }

  @Test
  void loadedAndListed() throws Exception {

    // start("plugins") prints a JSON array as its second output. Its first element is checked for
    // display name, category, type code and default port.
    JsonNode plugin = JobRunner.MAPPER.readTree(start("plugins")[1]).get(0);
    assertEquals(List.of("Kafka", "Message queue", "kafka", "9092"), List.of(plugin.get("displayName").asText(),
            plugin.get("category").asText(), plugin.at("/dbTypes/0/code").asText(), plugin.at("/dbTypes/0/defaultPort").asText()));
    assertEquals("Kafka", DesktopApp.onFx(() -> PLUGIN.plugin().createTab()).getText());
  }

  @Test
  @SuppressWarnings("unchecked")
  void connectFormWithClusterBrokers() {

    DbCfg blank = new DbCfg();
    blank.setDbType("kafka");
    TabPane fresh = connectWindow(PLUGIN, blank);
    // A blank config shows the default port 9092 in the port spinner.
    assertEquals(9092, DesktopApp.onFx(() -> ((Spinner<Integer>) fresh.lookup("#spinPort")).getValue()));
    DesktopApp.onFx(() -> {
      ((Button) fresh.lookup("#btnConnect")).fire();
      return null;
    });
    // Connecting with no host stops at this message.
    waitForMessage("Host must not be empty");

    DbCfg saved = cfg(PORT);
    saved.setDbSid("it-client");
    // Ext holds extra brokers as a list of host and port maps; the one saved broker shows as one
    // table row.
    saved.setExt(Map.of("clusterBrokers", List.of(Map.of("host", "second", "port", 9093))));
    TabPane edit = connectWindow(PLUGIN, saved);
    assertEquals(1, DesktopApp.onFx(() -> ((TableView<?>) edit.lookup("#tvBrokers")).getItems().size()));
    // The broker row added here has no host, so the following connect is refused with the message
    // awaited below.
    DesktopApp.onFx(() -> {
      ((Button) edit.lookup("#btnAddBroker")).fire();
      ((Button) edit.lookup("#btnConnect")).fire();
      return null;
    });
    waitForMessage("A cluster broker has no host");
    DbCfg filled = DesktopApp.onFx(() -> {
      AbstractConnectMode mode = (AbstractConnectMode) ((VBox) edit.getTabs().getFirst().getContent()).getChildren().getFirst();
      ((TextField) edit.lookup("#tfHost")).setText(" " + HOST + " ");
      DbCfg cfg = new DbCfg();
      mode.fillDbCfg(cfg);
      return cfg;
    });
    assertEquals(List.of(HOST, PORT, "it-client", "kraft", Map.of("clusterBrokers", List.of(Map.of("host", "second", "port", 9093)))),
            List.of(filled.getDbHost(), filled.getDbPort(), filled.getDbSid(), filled.getDbName(), filled.getExt()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void clusterBrokerPortTypedAndEntered() {

    DbCfg saved = cfg(PORT);
    saved.setExt(Map.of("clusterBrokers", List.of(Map.of("host", "second", "port", 9093))));
    TabPane edit = connectWindow(PLUGIN, saved);
    TableView<Object> brokers = waitFor(() -> (TableView<Object>) edit.lookup("#tvBrokers"));
    DesktopApp.onFx(() -> {
      // Starts editing the port cell of row 0. The spinner editor is then found by its style
      // class.
      brokers.edit(0, brokers.getColumns().stream().filter(c -> "tcBrokerPort".equals(c.getId())).findFirst().orElseThrow());
      return null;
    });
    Spinner<Integer> spinner = waitFor(() -> (Spinner<Integer>) brokers.lookup(".spinner"));
    DbCfg filled = DesktopApp.onFx(() -> {
      spinner.getEditor().setText("9999");
      // Firing an action on the spinner's text editor commits the typed 9999, which fillDbCfg then
      // reads as the broker's port.
      spinner.getEditor().fireEvent(new ActionEvent());
      DbCfg cfg = new DbCfg();
      ((AbstractConnectMode) ((VBox) edit.getTabs().getFirst().getContent()).getChildren().getFirst()).fillDbCfg(cfg);
      return cfg;
    });
    assertEquals(Map.of("clusterBrokers", List.of(Map.of("host", "second", "port", 9999))), filled.getExt());
    // Escape cancels a typed host, also once the editor has lost its focus.
    DbCfg cancelled = DesktopApp.onFx(() -> {
      brokers.edit(0, brokers.getColumns().stream().filter(c -> "tcBrokerHost".equals(c.getId())).findFirst().orElseThrow());
      TextField host = (TextField) brokers.lookup(".text-field");
      host.setText("typed");
      // Escape is sent as a key press on the host field, and then focus moves to the table. The
      // expected ext still holds host second.
      host.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
      brokers.requestFocus();
      DbCfg cfg = new DbCfg();
      ((AbstractConnectMode) ((VBox) edit.getTabs().getFirst().getContent()).getChildren().getFirst()).fillDbCfg(cfg);
      return cfg;
    });
    assertEquals(Map.of("clusterBrokers", List.of(Map.of("host", "second", "port", 9999))), cancelled.getExt());
  }

  @Test
  void connectDisconnectReconnectAndState() {

    // Nothing listens on port 1, so connect returns null. The last message must mention a timeout
    // or a connection error; "onnection" matches both "Connection" and "connection".
    assertNull(connect(connectWindow(PLUGIN, cfg(1))));
    assertTrue(MESSAGES.getLast().contains("Timed out") || MESSAGES.getLast().contains("onnection"), MESSAGES.getLast());

    TabPane window = connectWindow(PLUGIN, cfg(PORT));
    Base tab = (Base) connect(window);
    // The state's type name is KafkaBase and its title is the database name from cfg, kraft.
    Recoverable.DBState state = (Recoverable.DBState) DesktopApp.onFx(tab::getState);
    assertEquals(List.of("KafkaBase", "kraft"), List.of(state.getTypeName(), state.getTitle()));
    Recoverable.DBState saved = new Recoverable.DBState();
    saved.setTitle("renamed");
    saved.setFilter("v2");
    // setState followed by restoreState applies the saved title to the label of tab 1 in the
    // window and keeps the saved filter.
    assertEquals("renamed", DesktopApp.onFx(() -> {
      tab.setState(saved);
      tab.restoreState();
      return ((Label) window.getTabs().get(1).getGraphic()).getText();
    }));
    assertEquals("v2", ((Recoverable.DBState) DesktopApp.onFx(tab::getState)).getFilter());
    String first = tab.getSessionId();
    // Each disconnect runs on the JavaFX thread and answers true.
    assertTrue(DesktopApp.onFx(tab::disconnect));
    // A second disconnect (the tab closed after the menu's disconnect) has no session to close.
    assertTrue(DesktopApp.onFx(tab::disconnect));
    DesktopApp.onFx(() -> {
      tab.reconnect();
      return null;
    });
    // waitFor retries until reconnect yields a session id, which must differ from the first one.
    assertNotEquals(first, waitFor(tab::getSessionId));
    DesktopApp.onFx(tab::disconnect);
  }

  @Test
  void overviewAndBrokers() {

    click(base, "btnOverview");
    // The topic can take a moment to appear among the overview's top topics, so the check is
    // retried. Column 1 holds the topic name.
    waitFor(() -> cells(base, "topTopicsTable").stream().anyMatch(r -> r.get(1).equals(TOPIC)));
    assertEquals("1", text(base, "brokersValueLabel"));
    assertTrue(Integer.parseInt(text(base, "groupsValueLabel")) >= 1);
    // Thousands separators are removed before parsing. The two messages GROUP committed make the
    // count at least 2.
    assertTrue(Long.parseLong(text(base, "consumedMessagesValueLabel").replace(",", "")) >= 2);
    click(base, "btnBrokers");
    waitFor(() -> cells(base, "brokersTable").size() == 1);
    // Column 1 of the only broker row holds the host:port the test connected to.
    assertEquals(HOST + ":" + PORT, cells(base, "brokersTable").getFirst().get(1));
  }

  @Test
  @SuppressWarnings("unchecked")
  void topicsDetailCreateProduceAndDelete() {

    click(base, "btnTopics");
    select(base, "topicsTable", TOPIC);
    waitFor(() -> TOPIC.equals(text(base, "topicTitleLabel")) && !cells(base, "topicPartitionsTable").isEmpty());
    assertEquals(List.of("0", "Broker 1", "[1]", "[1]", "0", "3"), cells(base, "topicPartitionsTable").getFirst());
    waitFor(() -> cells(base, "topicGroupsTable").stream().anyMatch(r -> r.getFirst().equals(GROUP)));

    String topic = "it.new." + RUN;
    // The dialog's first button stays disabled until a name is entered. Input 0 takes the name and
    // input 1 the partition count, here 2.
    dialog(() -> click(base, "btnAddTopic"), pane -> {
      assertTrue(pane.lookupButton(pane.getButtonTypes().getFirst()).isDisabled());
      ((TextField) input(pane, 0)).setText(topic);
      ((Spinner<Integer>) input(pane, 1)).getValueFactory().setValue(2);
    });
    waitForMessage("Topic created");
    // A new topic is described only once the broker's metadata has it.
    assertEquals(2, producer.partitionsFor(topic).size());
    select(base, "topicsTable", topic);
    waitFor(() -> cells(base, "topicPartitionsTable").size() == 2);
    // A message of one space is refused the same way as an empty one.
    setText(base, "produceMessageArea", " ");
    click(base, "sendButton");
    waitForMessage("Enter a message");
    // The produce combo is pointed at the new topic before sending. values then reads exactly that
    // one message back.
    choose(base, "produceTopicCombo", topic);
    setText(base, "produceMessageArea", "from the topic page");
    click(base, "sendButton");
    waitForMessage("Send message OK");
    assertEquals(List.of("from the topic page"), values(topic));

    // The new topic's row index in the topics table, used to find the button among that row's
    // rendered cells.
    int row = cells(base, "topicsTable").stream().map(List::getFirst).toList().indexOf(topic);
    dialog(() -> DesktopApp.onFx(() -> {
      TableView<?> topics = node(base, "topicsTable");
      // Among the rendered cells, the first one at that row index whose graphic is a button is
      // fired. The confirmation that opens must name the topic.
      topics.lookupAll(".table-cell").stream().map(javafx.scene.control.TableCell.class::cast)
              .filter(c -> c.getIndex() == row && c.getGraphic() instanceof Button).map(c -> (Button) c.getGraphic())
              .findFirst().orElseThrow().fire();
      return null;
    }), pane -> assertTrue(pane.getContentText().contains(topic)));
    waitForMessage("Topic deleted");
    // The row's removal is awaited rather than checked once.
    waitFor(() -> cells(base, "topicsTable").stream().noneMatch(r -> r.getFirst().equals(topic)));
  }

  @Test
  void messagesLiveTailAndProduce() throws Exception {

    click(base, "btnMessages");
    // The live topic combo fills after the page loads, so the test waits for TOPIC to be among its
    // items before choosing it.
    waitFor(() -> DesktopApp.onFx(() -> ((ComboBox<?>) node(base, "liveTopicCombo")).getItems().contains(TOPIC)));
    choose(base, "liveTopicCombo", TOPIC);
    // From the earliest offset the tail shows the topic's first messages.
    choose(base, "liveOffsetCombo", "From earliest");
    click(base, "liveStartButton");
    waitFor(() -> text(base, "liveMessagesArea").contains("value=v1") && text(base, "liveMessagesArea").contains("value=v3"));
    click(base, "livePauseButton");
    // After a pause, the pause button itself is disabled.
    assertTrue(DesktopApp.onFx(() -> node(base, "livePauseButton").isDisabled()));
    // Start resumes a paused tail; a tail from another offset starts on a new session (Reconnect).
    restartTail("From offset");
    setText(base, "liveOffsetField", "2");
    click(base, "liveStartButton");
    // Offset 2 is the third message, v3. v1 must no longer be in the area, so the new tail starts
    // with an empty area.
    waitFor(() -> text(base, "liveMessagesArea").contains("@2 key=k value=v3") && !text(base, "liveMessagesArea").contains("value=v1"));
    // From the latest offset it shows what is produced next, here from the Messages page.
    restartTail("From latest");
    click(base, "liveStartButton");
    // From latest, with nothing produced since, the area shows "No messages".
    waitFor(() -> text(base, "liveMessagesArea").equals("No messages"));
    // An empty produce area on the Messages page is refused with the same message as on the topic
    // page.
    setText(base, "messagesProduceArea", "");
    click(base, "produceSendButton");
    waitForMessage("Enter a message");
    setText(base, "messagesProduceArea", "from the messages page");
    click(base, "produceSendButton");
    waitForMessage("Send message OK");
    // The message sent from this page arrives on the tail that is still running.
    waitFor(() -> text(base, "liveMessagesArea").contains("value=from the messages page"));
  }

  /** Reconnects the tab, which ends its tail, and picks the offset to start the next one from. */
  static void restartTail(String from) {

    // The old id is kept so the wait below can tell when reconnect has produced a different,
    // non-null session.
    String old = ((Base) base).getSessionId();
    DesktopApp.onFx(() -> {
      ((Base) base).reconnect();
      return null;
    });
    waitFor(() -> ((Base) base).getSessionId() != null && !((Base) base).getSessionId().equals(old));
    // The Messages button is clicked again after the reconnect, before the offset combo is set.
    click(base, "btnMessages");
    choose(base, "liveOffsetCombo", from);
  }

  @Test
  @SuppressWarnings("unchecked")
  void consumerGroupsMembersOffsetsAndLag() {

    click(base, "btnGroups");
    select(base, "groupsTable", GROUP);
    // The test's own consumer is still open and subscribed, so the group is Stable with a member
    // whose last column names TOPIC.
    waitFor(() -> text(base, "groupTitleLabel").startsWith(GROUP + " (Stable)") && !cells(base, "groupMembersTable").isEmpty());
    assertTrue(cells(base, "groupMembersTable").getFirst().getLast().contains(TOPIC));
    List<String> offsets = DesktopApp.onFx(() -> {
      TreeTableView<Object> tree = node(base, "groupOffsetsTree");
      // The first child of the tree's root is the test topic's row. Each column's cell value is
      // read as text for that row.
      TreeItem<Object> topic = tree.getRoot().getChildren().getFirst();
      return tree.getColumns().stream().map(c -> String.valueOf(c.getCellObservableValue(topic).getValue())).toList();
    });
    // Setup wrote three messages and committed two, which gives the values 2 and 3 and the
    // difference of 1.
    assertEquals(List.of(TOPIC, "2", "3", "1"), offsets);
  }

  @Test
  void showCommandConnectsAndOpensASection() throws Exception {

    Path png = Files.createTempFile("kafka", ".png");
    // The show command connects with the JSON of cfg, opens the Topics section, writes a snapshot
    // and exits with code "0". A file over 1000 bytes shows that an image was written.
    assertEquals("0", start("show", JobRunner.MAPPER.writeValueAsString(cfg(PORT)), "connect", "Topics", "--snapshot", png.toString())[0]);
    assertTrue(Files.size(png) > 1000);
  }
}
