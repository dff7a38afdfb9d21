/*
 * Hosts one RabbitMQ connection as a JavaFX tab view, acting as both root and controller of its
 * FXML layout and showing one of nine section pages at a time in a stacked content pane.
 * Navigation buttons and component callbacks go through selectSection, which swaps the visible
 * page and refreshes it. connect() runs on a worker thread: it registers a management HTTP client
 * and a second client under a fresh session id, picks a starting vhost, hands the id to every
 * page, then fills the vhost combo and activates the tab on the FX thread. Shared state is
 * sessionId, selectedSection and dbCfg; page refreshes do nothing until sessionId is set, and
 * setDbCfg must run before connect because connect and the tab setup read dbCfg.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.Script;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.sqlife.menu.DatabaseMenu;
import com.evdero.web.base.JdbcAdapter;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.UserPermissions;
import com.rabbitmq.http.client.domain.VhostInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Implements Base so the host application can connect, disconnect, reconnect and save or restore
 * this view as a tab.
 */
@Slf4j
public class RabbitmqBase extends VBox implements Base {
    /* ---- section name constants ---- */
    private static final String OVERVIEW        = "overview";
    /**
     * Each section key is used in three places: the navigationButtons map, the pages map and the
     * switch in refreshCurrentSection, so a new section must be added to all of them; capitalize
     * turns the key into breadcrumb text, e.g. "virtualhosts" becomes "Virtualhosts".
     */
    private static final String NODES           = "nodes";
    private static final String CONNECTIONS     = "connections";
    private static final String CHANNELS        = "channels";
    private static final String EXCHANGES       = "exchanges";
    private static final String QUEUES          = "queues";
    private static final String MESSAGES        = "messages";
    private static final String VIRTUALHOSTS    = "virtualhosts";
    private static final String USERS           = "users";

    /* ---- fields ---- */
    private final Tab dbTab;
    /**
     * Bound to the tab's closable property in activateTab and saved into the state by getState.
     */
    private final SimpleBooleanProperty closableProperty = new SimpleBooleanProperty(true);
    /**
     * Filled in initialize; insertion order is the order selectSection visits buttons.
     */
    private final Map<String, Button> navigationButtons = new LinkedHashMap<>();
    /**
     * Insertion order is also the stacking order in contentPane; selectSection keeps exactly one
     * entry visible and managed.
     */
    private final Map<String, Node> pages = new LinkedHashMap<>();
    /**
     * Only returned by getEditorTabPane; nothing in this class places it in the layout.
     */
    private final TabPane editorTabPane = new TabPane();

    /**
     * Section components, created in the constructor after the FXML load and fed the session id by
     * initComponents.
     */
    private final Overview     overview;
    private final Nodes        nodes;
    private final Connections  connections;
    private final Channels     channels;
    private final Exchanges    exchanges;
    private final Queues       queues;
    private final Message      message;
    private final VirtualHosts virtualHosts;
    private final Users        users;

    /**
     * Read by connect, activateTab, createDbLabel and buildTooltip without null checks, so
     * setDbCfg has to come first.
     */
    private DbCfg                     dbCfg;
    /**
     * Stays null until connect registers a session and is reset by disconnect; it keys the
     * sessions of both RabbitmqUIUtil clients and is written on the executor thread but read on
     * the FX thread.
     */
    private String                    sessionId;
    private String                    selectedSection = OVERVIEW;
    /**
     * Saved tab state; either injected by setState or created lazily in getState.
     */
    private Recoverable.DBState       dbState;

    /* ---- FXML fields ---- */
    @FXML private StackPane     contentPane;
    @FXML private Label         breadcrumbLabel;
    @FXML private Button        refreshButton;
    @FXML private Button        btnOverview, btnNodes, btnConnections, btnChannels;
    @FXML private Button        btnExchanges, btnQueues, btnMessages;
    @FXML private Label         clusterNameLabel;
    @FXML private Label         rabbitVersionLabel;
    @FXML private ComboBox<String> vhostCombo;
    @FXML private Button        btnVirtualHosts;
    @FXML private Button        btnUsers;

    /* ================================================================== */
    /*  Construction                                                       */
    /* ================================================================== */

    public RabbitmqBase(Tab dbTab) {
        this.dbTab = dbTab;
        setFillWidth(true);

        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("rabbitmq-base.fxml"),
                ResourceBundleHolder.bundle);
        // Root and controller must both be set before load, because the FXML builds into this VBox
        // and injects the @FXML fields here; load also calls initialize, which runs before the
        // section components below exist.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A missing or unreadable FXML resource makes construction fail with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        // Sets a 20-pixel margin constraint that takes effect only while a BorderPane lays out
        // contentPane.
        BorderPane.setMargin(contentPane, new Insets(20));

        // Create components
        overview     = new Overview(this::selectSection,
                (clusterName, version) -> {
                    // Overview reports the cluster name and server version through this callback,
                    // which writes them into the header labels.
                    clusterNameLabel.setText(clusterName);
                    rabbitVersionLabel.setText(version);
                });
        nodes        = new Nodes();
        connections  = new Connections();
        channels     = new Channels();
        // Exchanges and Queues receive selectSection so they can switch to another section.
        exchanges    = new Exchanges(this::selectSection);
        queues       = new Queues(this::selectSection);
        message      = new Message();
        // VirtualHosts receives refreshVhostCombo so vhost changes it makes reload the combo.
        virtualHosts = new VirtualHosts(this::refreshVhostCombo);
        users        = new Users();

        pages.put(OVERVIEW,     wrapScroll(overview));
        pages.put(NODES,        wrapScroll(nodes));
        pages.put(CONNECTIONS,  wrapScroll(connections));
        pages.put(CHANNELS,     wrapScroll(channels));
        pages.put(EXCHANGES,    wrapScroll(exchanges));
        pages.put(QUEUES,       wrapScroll(queues));
        pages.put(MESSAGES,     wrapScroll(message));
        pages.put(VIRTUALHOSTS, wrapScroll(virtualHosts));
        pages.put(USERS,        wrapScroll(users));

        // All pages are added at once; visibility, not membership, decides which one shows.
        contentPane.getChildren().setAll(pages.values());

        // At this point dbCfg and sessionId are still null, so only the overview page is shown: no
        // breadcrumb is set and no refresh happens.
        selectSection(OVERVIEW);
    }

    private Node wrapScroll(Node node) {
        // Fit to width and height makes a resizable page stretch to the viewport instead of
        // keeping its preferred size.
        ScrollPane sp = new ScrollPane(node);
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);
        return sp;
    }

    /* ================================================================== */
    /*  FXML initialize (called after fields are injected)                 */
    /* ================================================================== */
    @FXML
    private void initialize() {
        // Called by FXMLLoader during the constructor, after injection, so handlers are wired
        // before any page exists; they only run later on user action.
        navigationButtons.put(OVERVIEW,     btnOverview);
        navigationButtons.put(NODES,        btnNodes);
        navigationButtons.put(CONNECTIONS,  btnConnections);
        navigationButtons.put(CHANNELS,     btnChannels);
        navigationButtons.put(EXCHANGES,    btnExchanges);
        navigationButtons.put(QUEUES,       btnQueues);
        navigationButtons.put(MESSAGES,     btnMessages);
        navigationButtons.put(VIRTUALHOSTS, btnVirtualHosts);
        navigationButtons.put(USERS,        btnUsers);

        btnOverview.setOnAction(event -> selectSection(OVERVIEW));
        btnNodes.setOnAction(event -> selectSection(NODES));
        btnConnections.setOnAction(event -> selectSection(CONNECTIONS));
        btnChannels.setOnAction(event -> selectSection(CHANNELS));
        btnExchanges.setOnAction(event -> selectSection(EXCHANGES));
        btnQueues.setOnAction(event -> selectSection(QUEUES));
        btnMessages.setOnAction(event -> selectSection(MESSAGES));
        btnVirtualHosts.setOnAction(event -> selectSection(VIRTUALHOSTS));
        btnUsers.setOnAction(event -> selectSection(USERS));

        // The vhost list is reloaded off the FX thread along with the section so the combo reflects
        // any vhosts that were added or removed.
        refreshButton.setOnAction(event -> {
            // The vhost reload makes blocking HTTP calls, so it goes to the executor, while the
            // section refresh starts right away.
            BreakableFuture.runInterruptibleAsync(this::refreshVhostCombo, ThreadPoolUtil.EXECUTOR);
            refreshCurrentSection();
        });

        // Setting the combo's value, including programmatically in connect and refreshVhostCombo,
        // also fires this handler.
        vhostCombo.setOnAction(event -> {
            String selected = vhostCombo.getValue();
            // Ignores empty selections and any selection made before a session exists.
            if (selected != null && !selected.isBlank() && sessionId != null) {
                // Switches the vhost used by this session's HTTP client, then reloads the visible
                // section against it.
                RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.setVhost(sessionId, selected);
                refreshCurrentSection();
            }
        });
    }

    /* ================================================================== */
    /*  Navigation                                                          */
    /* ================================================================== */
    private void selectSection(String name) {
        selectedSection = name;

        navigationButtons.forEach((key, button) -> {
            boolean active = Objects.equals(key, name);
            // Removing before adding keeps at most one copy of the active class on a button.
            button.getStyleClass().remove("navi-button-active");
            if (active) {
                button.getStyleClass().add("navi-button-active");
            }
        });

        pages.forEach((key, page) -> {
            boolean selected = Objects.equals(key, name);
            page.setVisible(selected);
            // Unmanaged pages are also left out of the StackPane's size calculation, so a hidden
            // large page cannot stretch the pane.
            page.setManaged(selected);
        });

        if (dbCfg != null) {
            // E.g. dbName "prod" and name "queues" give "prod  >  Queues".
            breadcrumbLabel.setText(currentConnectionName() + "  >  " + capitalize(name));
        }

        // Every section switch reloads the page; before connect this is a no-op.
        refreshCurrentSection();
    }

    /**
     * Makes three HTTP calls: all vhosts, the current user, and that user's permissions; vhosts
     * are kept only if the user has a permission on them.
     */
    private void refreshVhostCombo() {
        if (sessionId == null || sessionId.isBlank()) return;
        try {
            Client httpClient = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            // No client is registered for this session, so there is nothing to load.
            if (httpClient == null) return;
            List<VhostInfo> vhosts = httpClient.getVhosts();
            List<String> allVhostNames = vhosts.stream().map(VhostInfo::getName).toList();
            String currentUser = httpClient.whoAmI().getName();
            List<String> permittedVhosts = httpClient.getPermissionsOf(currentUser).stream()
                    .map(UserPermissions::getVhost)
                    .toList();
            List<String> filtered = allVhostNames.stream().filter(permittedVhosts::contains).toList();
            // Falls back to the full list when no vhost matches; e.g. vhosts "/", "a", "b" with a
            // permission only on "a" give ["a"], while no permissions at all give all three.
            List<String> vhostNames = filtered.isEmpty() ? allVhostNames : filtered;
            String currentVhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // JavaFX controls may only be changed on the FX thread, so the list and selection are
            // posted there.
            Platform.runLater(() -> {
                vhostCombo.setItems(FXCollections.observableArrayList(vhostNames));
                // The session's current vhost stays selected if still listed; otherwise the first
                // entry is chosen, and that value change fires the combo handler, which switches
                // the session to it.
                if (vhostNames.contains(currentVhost)) {
                    vhostCombo.setValue(currentVhost);
                } else if (!vhostNames.isEmpty()) {
                    vhostCombo.setValue(vhostNames.getFirst());
                }
            });
        } catch (Exception e) {
            // Failures are only logged; the combo keeps its previous items.
            log.error("Failed to refresh vhost combo", e);
        }
    }

    private void refreshCurrentSection() {
        // Without a session the pages have no client to query.
        if (sessionId == null || sessionId.isBlank()) return;
        switch (selectedSection) {
            case NODES -> nodes.refresh();
            case CONNECTIONS -> connections.refresh();
            case CHANNELS -> channels.refresh();
            case EXCHANGES -> exchanges.refresh();
            case QUEUES -> queues.refresh();
            case MESSAGES -> message.refresh();
            case VIRTUALHOSTS -> virtualHosts.refresh();
            case USERS -> users.refresh();
            // Also catches any key not listed above.
            default -> overview.refresh();  // includes OVERVIEW
        }
    }

    @Override
    public BreakableFuture<Void> connect() {
        // The whole body runs on ThreadPoolUtil.EXECUTOR; a failure completes the returned future
        // exceptionally.
        return BreakableFuture.runInterruptibleAsync(() -> {
            try {
                // Each connect uses a new random id, so a reconnect never reuses the old session
                // keys.
                String sid = UUIDUtil.randomString();
                Map<String, Map<String, Object>> dbOpt = dbCfg.getDbOpt();
                // Options of the "Connection" group, or null when dbCfg has no options or lacks
                // that group.
                Map<String, Object> connectionOpts = dbOpt != null ? dbOpt.get("Connection") : null;
                Client httpClient = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.connect(dbCfg);
                RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.registerSession(sid, httpClient);
                // From here on refreshCurrentSection no longer returns early.
                this.sessionId = sid;

                // Populate vhost combo
                List<VhostInfo> vhosts = httpClient.getVhosts();
                List<String> allVhostNames = vhosts.stream().map(VhostInfo::getName).toList();
                String currentUser = httpClient.whoAmI().getName();
                List<String> permittedVhosts = httpClient.getPermissionsOf(currentUser).stream()
                        .map(UserPermissions::getVhost)
                        .toList();
                // Same permission filter and fallback as refreshVhostCombo.
                List<String> filteredVhosts = allVhostNames.stream().filter(permittedVhosts::contains).toList();
                List<String> vhostNames = filteredVhosts.isEmpty() ? allVhostNames : filteredVhosts;

                // With no vhosts at all, "/" is used.
                String initialVhost = vhostNames.isEmpty() ? "/" : vhostNames.getFirst();
                RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.setVhost(sid, initialVhost);

                // The second client is opened on the chosen vhost with the connection options and
                // registered under the same session id.
                RabbitmqUIUtil.RABBITMQ_CLIENT.registerSession(sid,
                        RabbitmqUIUtil.RABBITMQ_CLIENT.connect(dbCfg, initialVhost, connectionOpts));

                // Components get the session id before the vhost combo is filled and the tab is
                // activated: setting the combo's value refreshes the current section, and
                // activateTab() refreshes overview, exchanges and queues.
                initComponents();
                Platform.runLater(() -> {
                    vhostCombo.setItems(FXCollections.observableArrayList(vhostNames));
                    if (vhostNames.contains(initialVhost)) {
                        vhostCombo.setValue(initialVhost);
                    }
                });
                // Posted after the combo update, so it runs after it on the FX thread.
                Platform.runLater(this::activateTab);
            } catch (Exception e) {
                log.error("Connect error", e);
                // Rethrown unchecked so the future fails; reconnect turns that failure into an
                // error message.
                throw new RuntimeException(e);
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void initComponents() {
        // Every page is given the same session id used to look up both clients.
        overview.setSessionId(sessionId);
        nodes.setSessionId(sessionId);
        connections.setSessionId(sessionId);
        channels.setSessionId(sessionId);
        exchanges.setSessionId(sessionId);
        queues.setSessionId(sessionId);
        message.setSessionId(sessionId);
        virtualHosts.setSessionId(sessionId);
        users.setSessionId(sessionId);
    }

    private void activateTab() {
        // The tab leaves its new-connection styling and takes this view as content.
        dbTab.getStyleClass().remove("new-connection");
        dbTab.setContent(this);
        dbTab.closableProperty().bind(closableProperty);
        // A new random id is given on every activation.
        dbTab.setId(UUIDUtil.randomString());
        dbTab.setTooltip(new Tooltip(buildTooltip()));
        // The tab shows no text; the label built by createDbLabel acts as its title.
        dbTab.setText(null);
        dbTab.setGraphic(createDbLabel());
        dbTab.setOnCloseRequest(e -> {
            // The tab is selected first; disconnect here always returns true, so the close is
            // never cancelled.
            dbTab.getTabPane().getSelectionModel().select(dbTab);
            if (!disconnect()) {
                e.consume();
            }
        });

        // The context menu and double-click rename are attached only when the graphic is a Label
        // and this view already belongs to a scene, since the menu needs its window.
        if (dbTab.getGraphic() instanceof Label label && getScene() != null) {
            DatabaseMenu dbMenu = DatabaseMenu.getInstance();
            Window parent = getScene().getWindow();
            label.setOnContextMenuRequested(e -> {
                dbMenu.setupMenu(this, dbTab);
                dbMenu.show(parent, e.getScreenX(), e.getScreenY());
            });
            label.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    renameBase(dbTab);
                }
            });
        }
        // Listeners get a ViewEvent both when the tab later closes and right now.
        dbTab.setOnClosed(event -> fireEvent(new ViewEvent(ViewEvent.CHANGED)));
        fireEvent(new ViewEvent(ViewEvent.CHANGED));

        // Only these three pages are loaded on activation, whatever section is selected.
        overview.refresh();
        exchanges.refresh();
        queues.refresh();
    }

    private Label createDbLabel() {
        String text = currentConnectionName();
        // A non-blank saved title takes precedence over the connection name.
        if (dbState != null && dbState.getTitle() != null && !dbState.getTitle().isBlank()) {
            text = dbState.getTitle();
        }
        return new Label(text, UIUtil.getIcon(dbCfg.getDbType()));
    }

    private String buildTooltip() {
        // A null user or host is written as empty, e.g. user null and host "h" give "@h".
        return (dbCfg.getDbUser() == null ? "" : dbCfg.getDbUser())
                + "@"
                + (dbCfg.getDbHost() == null ? "" : dbCfg.getDbHost());
    }

    @Override
    public boolean disconnect() {
        // The message page is cleaned up even when no session exists.
        message.cleanup();
        if (sessionId != null) {
            // Both clients' sessions are dropped under the same id before it is cleared.
            RabbitmqUIUtil.RABBITMQ_CLIENT.disconnect(sessionId);
            RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.removeSession(sessionId);
        }
        sessionId = null;
        return true;
    }

    @Override
    public void reconnect() {
        // Runs connect again with a new session id; the FX thread is not blocked waiting for it.
        disconnect();
        BreakableFuture<Void> future = connect();
        future.whenComplete((ignored, e) -> {
            if (e != null) {
                // The error is reported on the FX thread because fireEvent touches the scene
                // graph.
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage())));
            }
        });
    }

    @Override
    public void restoreState() {
        // Only the saved title is applied, and only to an existing Label graphic.
        if (dbState == null) return;
        if (dbState.getTitle() != null && dbTab.getGraphic() instanceof Label label) {
            label.setText(dbState.getTitle());
        }
    }

    @Override
    public Recoverable.State getState() {
        // Created once; type name and dbCfg are captured at that moment, while the title and
        // closable flag are updated on every call.
        if (dbState == null) {
            dbState = new Recoverable.DBState();
            dbState.setTypeName(getClass().getSimpleName());
            dbState.setDbCfg(dbCfg);
        }
        // Prefers the label text, which may be a user-renamed title, over the connection name.
        dbState.setTitle(dbTab.getGraphic() instanceof Label lbl ? lbl.getText() : currentConnectionName());
        dbState.setClosable(closableProperty.get());
        return dbState;
    }

    @Override
    public void setState(Recoverable.State state) {
        // A state of any other type causes a ClassCastException.
        dbState = (Recoverable.DBState) state;
    }

    @Override
    public void setDbCfg(DbCfg dbCfg) {
        this.dbCfg = dbCfg;
    }

    /**
     * Returns null: this view opens no editor tabs.
     */
    @Override public Tab createNewFile(String name, Function<String, Script> sql, boolean active, Recoverable.TabState state) { return null; }
    @Override public SimpleBooleanProperty getClosableProperty() { return closableProperty; }

    @Override public String getSessionId() { return sessionId; }
    @Override public DbCfg getDbCfg() { return dbCfg; }
    /**
     * Returns null: no JDBC dialect applies to this connection.
     */
    @Override public JdbcAdapter getDialect() { return null; }
    @Override public TabPane getEditorTabPane() { return editorTabPane; }

    /* ================================================================== */
    /*  Helpers                                                             */
    /* ================================================================== */
    private String capitalize(String s) {
        if (s == null || s.isBlank()) return "";
        // E.g. "overview" becomes "Overview"; null or blank gives "".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String currentConnectionName() {
        if (dbCfg == null) return "";
        // A non-blank database name wins; otherwise the host is returned as is.
        if (dbCfg.getDbName() != null && !dbCfg.getDbName().isBlank()) return dbCfg.getDbName();
        return dbCfg.getDbHost();
    }
}
