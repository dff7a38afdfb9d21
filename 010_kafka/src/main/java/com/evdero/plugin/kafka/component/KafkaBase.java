/*
 * Builds the view behind one Kafka connection tab. The constructor loads kafka-base.fxml with this
 * object as both root and controller, then creates five section views, wraps each in a scroll pane
 * and stacks them in contentPane. A shared string key links each section's navigation button, its
 * page and its refresh call. connect obtains a session id from the shared client on a pool thread,
 * hands it to every section and then activates the tab on the FX thread; disconnect closes that
 * session. dbCfg must be set before connect, since connect passes it to the client and activation
 * reads it for the label and tooltip.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.Script;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.sqlife.menu.DatabaseMenu;
import com.evdero.web.base.JdbcAdapter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class KafkaBase extends VBox implements Base {

    private static final String OVERVIEW = "overview";
    private static final String BROKERS = "brokers";
    private static final String TOPICS = "topics";
    private static final String MESSAGES = "messages";
    private static final String GROUPS = "groups";

    private final Tab dbTab;
    private final SimpleBooleanProperty closableProperty = new SimpleBooleanProperty(true);
    /**
     * Insertion order fixes the order of pages in contentPane and the order of the style pass over
     * the buttons.
     */
    private final Map<String, Button> navigationButtons = new java.util.LinkedHashMap<>();
    private final Map<String, Node> pages = new java.util.LinkedHashMap<>();
    private final TabPane editorTabPane = new TabPane();
    private final Overview overview;
    private final Broker broker;
    private final Topic topic;
    private final Message message;
    private final ConsumerGroup consumerGroup;

    private DbCfg dbCfg;
    private String sessionId;
    private String selectedSection = OVERVIEW;
    private Recoverable.DBState dbState;

    @FXML
    private StackPane contentPane;
    @FXML
    private Label breadcrumbLabel;
    @FXML
    private Button refreshButton;
    @FXML
    private Button btnOverview;
    @FXML
    private Button btnBrokers;
    @FXML
    private Button btnTopics;
    @FXML
    private Button btnMessages;
    @FXML
    private Button btnGroups;

    public KafkaBase(Tab dbTab) {
        this.dbTab = dbTab;
        this.setFillWidth(true);

        // load() injects the @FXML fields and calls initialize(), so navigationButtons is already
        // filled when the constructor calls selectSection below.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("kafka-base.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        BorderPane.setMargin(contentPane, new Insets(20));

        // Overview and Topic receive selectSection so they can switch the visible section
        // themselves.
        this.overview = new Overview(this::selectSection);
        this.broker = new Broker();
        this.topic = new Topic(this::selectSection);
        this.message = new Message();
        this.consumerGroup = new ConsumerGroup();

        pages.put(OVERVIEW, wrapScroll(overview));
        pages.put(BROKERS, wrapScroll(broker));
        pages.put(TOPICS, wrapScroll(topic));
        pages.put(MESSAGES, wrapScroll(message));
        pages.put(GROUPS, wrapScroll(consumerGroup));

        // All five pages stay in the stack pane, and switching sections only toggles their
        // visibility.
        contentPane.getChildren().setAll(pages.values());
        // No session or dbCfg exists yet, so this call only sets visibility. The breadcrumb is
        // skipped and the refresh returns early.
        selectSection(OVERVIEW);
    }

    private Node wrapScroll(Node node) {
        ScrollPane scrollPane = new ScrollPane(node);
        scrollPane.setFitToWidth(true);
        return scrollPane;
    }

    @FXML
    private void initialize() {
        navigationButtons.put(OVERVIEW, btnOverview);
        navigationButtons.put(BROKERS, btnBrokers);
        navigationButtons.put(TOPICS, btnTopics);
        navigationButtons.put(MESSAGES, btnMessages);
        navigationButtons.put(GROUPS, btnGroups);

        btnOverview.setOnAction(event -> selectSection(OVERVIEW));
        btnBrokers.setOnAction(event -> selectSection(BROKERS));
        btnTopics.setOnAction(event -> selectSection(TOPICS));
        btnMessages.setOnAction(event -> selectSection(MESSAGES));
        btnGroups.setOnAction(event -> selectSection(GROUPS));
        refreshButton.setOnAction(event -> refreshCurrentSection());
    }

    private void selectSection(String section) {
        selectedSection = section;

        navigationButtons.forEach((key, button) -> applyNavigationStyle(button, Objects.equals(key, section)));
        pages.forEach((key, page) -> {
            boolean selected = Objects.equals(key, section);
            page.setVisible(selected);
            // Hiding a page alone would still leave it in layout; setManaged(false) takes the
            // invisible pages out of it.
            page.setManaged(selected);
        });

        if (dbCfg != null) {
            // For example, a dbName of "orders" and section "topics" give "orders  >  Topics".
            breadcrumbLabel.setText(currentConnectionName() + "  >  " + capitalize(section));
        }
        refreshCurrentSection();
    }

    private void refreshCurrentSection() {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        switch (selectedSection) {
            case BROKERS -> broker.refresh();
            case TOPICS -> topic.refresh();
            case MESSAGES -> message.refresh();
            case GROUPS -> consumerGroup.refresh();
            // OVERVIEW and any other unmatched key both refresh the overview.
            default -> overview.refresh();
        }
    }

    @Override
    public BreakableFuture<Void> connect() {
        // The body runs on ThreadPoolUtil.EXECUTOR, and the UI work is deferred to the FX thread
        // at its end.
        return BreakableFuture.runInterruptibleAsync(() -> {
            Result<String> result = KafkaUIUtil.KAFKA_CLIENT.connect(dbCfg);
            // A non-200 code and a 200 with no session id both count as failure, and in either
            // case sessionId stays unset.
            if (result.getCode() != 200 || result.getData() == null) {
                throw new IllegalStateException(result.getMsg());
            }

            sessionId = result.getData();
            // Sections must get the session before activateTab refreshes them; in the reverse
            // order those refreshes would return early.
            initComponents();
            Platform.runLater(this::activateTab);
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void initComponents() {
        overview.setSessionId(sessionId);
        broker.setSessionId(sessionId);
        topic.setSessionId(sessionId);
        message.setSessionId(sessionId);
        consumerGroup.setSessionId(sessionId);
    }

    /**
     * Turns the tab into a live connection tab. It sets the content, binds the closable flag,
     * assigns a new random id, adds a user@host tooltip and puts a label graphic in place of the
     * text. It then wires the close, rename and context-menu handlers and refreshes the overview,
     * topic and group sections.
     */
    private void activateTab() {
        dbTab.getStyleClass().remove("new-connection");
        dbTab.setContent(this);
        dbTab.closableProperty().bind(closableProperty);
        dbTab.setId(UUIDUtil.randomString());
        dbTab.setTooltip(new Tooltip(buildTooltip()));
        dbTab.setText(null);
        dbTab.setGraphic(createDbLabel());
        // The tab is selected before disconnecting. A failed disconnect consumes the event, which
        // keeps the tab open.
        dbTab.setOnCloseRequest(event -> {
            dbTab.getTabPane().getSelectionModel().select(dbTab);
            if (!disconnect()) {
                event.consume();
            }
        });

        // Without a scene, or with a graphic that is not a Label, no context menu or double-click
        // rename is attached.
        if (dbTab.getGraphic() instanceof Label label && getScene() != null) {
            DatabaseMenu databaseMenu = DatabaseMenu.getInstance();
            Window window = getScene().getWindow();

            label.setOnContextMenuRequested(event -> {
                databaseMenu.setupMenu(this, dbTab);
                databaseMenu.show(window, event.getScreenX(), event.getScreenY());
            });

            label.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    renameBase(dbTab);
                }
            });
        }

        // Listeners hear CHANGED now and again once the tab is closed.
        dbTab.setOnClosed(event -> fireEvent(new ViewEvent(ViewEvent.CHANGED)));
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        overview.refresh();
        topic.refresh();
        consumerGroup.refresh();
    }

    private Label createDbLabel() {
        String tabName = currentConnectionName();
        // A non-blank saved title overrides the connection name.
        if (dbState != null && dbState.getTitle() != null && !dbState.getTitle().isBlank()) {
            tabName = dbState.getTitle();
        }
        return new Label(tabName, UIUtil.getIcon(dbCfg.getDbType()));
    }

    private String buildTooltip() {
        // Null parts become empty, so a null user with host "broker1" gives "@broker1".
        return (dbCfg.getDbUser() == null ? "" : dbCfg.getDbUser())
                + "@"
                + (dbCfg.getDbHost() == null ? "" : dbCfg.getDbHost());
    }

    @Override
    public boolean disconnect() {
        // Message cleanup runs first, even when disconnect then fails. Without a session (never
        // connected, or disconnected already) there is nothing to close.
        message.cleanup();
        if (sessionId == null) {
            return true;
        }
        Result<Void> result = KafkaUIUtil.KAFKA_CLIENT.disconnect(sessionId);
        // On failure an error event is fired and the session id is kept, so a later close request
        // calls disconnect again.
        if (result.getCode() != 200) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
            return false;
        }
        // Clearing the id turns later refreshes into no-ops and makes a repeated disconnect return
        // true at once.
        sessionId = null;
        return true;
    }

    @Override
    public void reconnect() {
        // The disconnect result is ignored, so connect runs even if the old session could not be
        // closed.
        disconnect();
        BreakableFuture<Void> future = connect();
        future.whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                // Connection failures are reported as an error event on the FX thread.
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, throwable.getMessage())));
            }
        });
    }

    @Override
    public void restoreState() {
        if (dbState == null) {
            return;
        }

        // The saved title only reaches the tab when its graphic is a Label, which activateTab sets
        // up.
        if (dbState.getTitle() != null && dbTab.getGraphic() instanceof Label label) {
            label.setText(dbState.getTitle());
        }
        if (dbState.getFilter() != null) {
            message.setFilterText(dbState.getFilter());
        }
    }

    @Override
    public Recoverable.State getState() {
        // The type name and dbCfg are recorded only when the state is first created here; a state
        // supplied through setState keeps its own values.
        if (dbState == null) {
            dbState = new Recoverable.DBState();
            dbState.setTypeName(getClass().getSimpleName());
            dbState.setDbCfg(dbCfg);
        }

        // The title is read back from the tab label, so a rename is captured. Without a Label
        // graphic, the connection name is used instead.
        dbState.setTitle(dbTab.getGraphic() instanceof Label label ? label.getText() : currentConnectionName());
        dbState.setClosable(closableProperty.get());
        dbState.setFilter(message.getFilterText());
        return dbState;
    }

    @Override
    public void setState(Recoverable.State state) {
        // Any state that is not a DBState fails this cast with a ClassCastException.
        this.dbState = (Recoverable.DBState) state;
    }

    @Override
    public void setDbCfg(DbCfg dbCfg) {
        this.dbCfg = dbCfg;
    }

    @Override
    public Tab createNewFile(String fileName, Function<String, Script> callback, boolean runImmediately, Recoverable.TabState benchState) {
        return null;
    }

    @Override
    public SimpleBooleanProperty getClosableProperty() {
        return closableProperty;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public DbCfg getDbCfg() {
        return dbCfg;
    }

    @Override
    public JdbcAdapter getDialect() {
        return null;
    }

    @Override
    public TabPane getEditorTabPane() {
        return editorTabPane;
    }

    private void applyNavigationStyle(Button button, boolean active) {
    }

    private String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // For example, "groups" becomes "Groups"; null or blank input gives an empty string.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private String currentConnectionName() {
        if (dbCfg == null) {
            return "";
        }
        // The database name is preferred. A missing or blank name falls back to the host, which
        // may itself be null.
        if (dbCfg.getDbName() != null && !dbCfg.getDbName().isBlank()) {
            return dbCfg.getDbName();
        }
        return dbCfg.getDbHost();
    }

}
