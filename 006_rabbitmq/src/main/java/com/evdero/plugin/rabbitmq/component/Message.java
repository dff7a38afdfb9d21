/*
 * Lets the user read messages from a queue, follow a queue live and publish text messages, all
 * within the session's virtual host. refresh loads queue and exchange names into the two combos.
 * getMessages does a one-shot fetch sized by the count spinner. startLiveTail schedules
 * pollTailMessages every 500 ms on a shared scheduler, and each poll hands its results to
 * appendMessages on the FX thread, which keeps a bounded, filtered buffer. The livePaused flag and
 * liveTailFuture are shared between these steps, and cleanup cancels the schedule. Every fetch
 * acknowledges without requeueing, so messages read here are taken off the queue.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.plugin.rabbitmq.dto.RabbitmqSection;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.GetAckMode;
import com.rabbitmq.http.client.GetEncoding;
import com.rabbitmq.http.client.domain.ExchangeInfo;
import com.rabbitmq.http.client.domain.InboundMessage;
import com.rabbitmq.http.client.domain.OutboundMessage;
import com.rabbitmq.http.client.domain.QueueInfo;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class Message extends VBox implements RabbitmqSection {
    /**
     * An Instant carries no zone, so the formatter needs withZone to resolve date and time fields.
     * Times are shown in the system default zone.
     */
    private static final DateTimeFormatter MESSAGE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private String sessionId;
    /**
     * Holds the rendered live-tail lines, oldest first. appendMessages trims it from the front to
     * the buffer spinner value, and clearMessages empties it.
     */
    private final ArrayDeque<String> messageBuffer = new ArrayDeque<>();
    /**
     * Handle to the scheduled poll. It is cancelled before a new tail starts and by cleanup, which
     * also sets it to null.
     */
    private ScheduledFuture<?> liveTailFuture;
    /**
     * Pause only sets this flag. The scheduled task keeps running but returns early, and the
     * buffer is kept, so Start resumes where it left off.
     */
    private boolean livePaused;

    @FXML
    private HBox toolbar;
    @FXML
    private SearchableComboBox<String> sourceQueueCombo;
    @FXML
    private Spinner<Integer> countSpinner;
    @FXML
    private Button getButton;
    @FXML
    private TextArea messagesArea;
    @FXML
    private ComboBox<String> produceExchangeCombo;
    @FXML
    private TextField produceRoutingField;
    @FXML
    private TextArea producePayloadArea;
    @FXML
    private Button produceSendButton;
    @FXML
    private HBox liveToolbar;
    @FXML
    private Spinner<Integer> liveBufferSpinner;
    @FXML
    private CustomTextField liveFilterField;
    @FXML
    private Button liveStartButton;
    @FXML
    private Button livePauseButton;
    @FXML
    private Button clearButton;

    public Message() {
        RabbitmqUIUtil.loadFXML(this, this, "message.fxml");
    }

    @FXML
    private void initialize() {
        // The one-shot fetch size runs from 1 to 1000 with a default of 10. The live buffer holds
        // 100 to 5000 lines, default 500, in steps of 100.
        countSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 10));
        liveBufferSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(100, 5000, 500, 100));
        liveFilterField.setPromptText(ResourceBundleHolder.tr("Rabbitmq.messages.filter"));
        UIUtil.setupClearButtonField(liveFilterField);
        liveStartButton.setGraphic(new FontIcon(MaterialDesignP.PLAY));
        liveStartButton.setText(null);
        livePauseButton.setGraphic(new FontIcon(MaterialDesignP.PAUSE));
        livePauseButton.setText(null);
        // Nothing is running yet, so only Start is enabled. startLiveTail, togglePause and cleanup
        // swap the two buttons.
        livePauseButton.setDisable(true);

        getButton.setOnAction(e -> getMessages());
        liveStartButton.setOnAction(e -> startLiveTail());
        livePauseButton.setOnAction(e -> togglePause());
        clearButton.setOnAction(e -> clearMessages());

        messagesArea.setEditable(false);
        messagesArea.setWrapText(false);
        messagesArea.setText(ResourceBundleHolder.tr("Rabbitmq.messages.empty"));

        produceSendButton.setOnAction(e -> sendMessage());
    }

    private void getMessages() {
        String queueName = sourceQueueCombo.getValue();
        if (queueName == null || queueName.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.queueRequired")));
            return;
        }

        int count = countSpinner.getValue();
        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            // ACK_REQUEUE_FALSE removes the fetched messages from the queue, so reading them is
            // destructive. AUTO lets the server return each payload as a string or as base64.
            List<InboundMessage> messages = client.get(vhost, queueName, count,
                    GetAckMode.ACK_REQUEUE_FALSE, GetEncoding.AUTO);
            return new Result.Builder(200).data(messages).build();
        }, messages -> {
            if (messages == null || messages.isEmpty()) {
                messagesArea.setText(ResourceBundleHolder.tr("Rabbitmq.messages.empty"));
            } else {
                StringBuilder sb = new StringBuilder();
                // Messages are numbered from 1 in the order returned. The Properties line is
                // written only when properties are present.
                for (int i = 0; i < messages.size(); i++) {
                    InboundMessage msg = messages.get(i);
                    sb.append("--- Message ").append(i + 1).append(" ---\n");
                    sb.append("Routing Key: ").append(msg.getRoutingKey()).append("\n");
                    sb.append("Redelivered: ").append(msg.isRedelivered()).append("\n");
                    sb.append("Payload: ").append(msg.getPayload()).append("\n");
                    if (msg.getProperties() != null) {
                        sb.append("Properties: ").append(msg.getProperties()).append("\n");
                    }
                    sb.append("\n");
                }
                messagesArea.setText(sb.toString());
            }
        });
    }

    // ---- Live Tail ----

    private void startLiveTail() {
        // Start while paused only resumes. The running schedule and the buffer are kept, and the
        // queue choice is not checked again.
        if (livePaused) {
            livePaused = false;
            liveStartButton.setDisable(true);
            livePauseButton.setDisable(false);
            return;
        }

        String queueName = sourceQueueCombo.getValue();
        if (queueName == null || queueName.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.queueRequired")));
            return;
        }

        // Any earlier schedule is cancelled before a new one is made, so repeated starts do not
        // stack poll tasks.
        if (liveTailFuture != null) {
            liveTailFuture.cancel(true);
        }

        clearMessages();
        livePaused = false;
        liveStartButton.setDisable(true);
        livePauseButton.setDisable(false);

        // The first poll runs at once with no initial delay. Each later poll starts 500 ms after
        // the previous one finishes, so a slow HTTP call never overlaps the next.
        liveTailFuture = ThreadPoolUtil.SCHEDULER.scheduleWithFixedDelay(
                this::pollTailMessages, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void pollTailMessages() {
        // These conditions are checked on every tick, which is how a pause takes effect without
        // cancelling the schedule.
        if (livePaused || sessionId == null) return;
        String queueName = sourceQueueCombo.getValue();
        if (queueName == null || queueName.isBlank()) return;

        Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
        if (client == null) return;

        String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
        // Errors are swallowed because an exception escaping a scheduleWithFixedDelay task
        // suppresses all later runs. A failed poll just waits for the next tick.
        try {
            // Each tick takes up to 10 messages off the queue. With a tick every 500 ms plus
            // request time, that drains at most 20 messages a second.
            List<InboundMessage> messages = client.get(vhost, queueName, 10,
                    GetAckMode.ACK_REQUEUE_FALSE, GetEncoding.AUTO);
            if (messages != null && !messages.isEmpty()) {
                // The buffer and text area are touched only on the FX thread, and an empty fetch
                // changes nothing.
                Platform.runLater(() -> appendMessages(messages));
            }
        } catch (Exception ignored) {
        }
    }

    private void appendMessages(List<InboundMessage> messages) {
        int maxBuffer = liveBufferSpinner.getValue();
        // The filter is read when messages arrive and compared in lower case. Lines that do not
        // match are dropped, not hidden, so changing the filter later does not bring them back.
        String filter = liveFilterField.getText() == null ? "" :
                liveFilterField.getText().trim().toLowerCase(Locale.ROOT);

        for (InboundMessage message : messages) {
            String rendered = formatMessage(message);
            if (!filter.isBlank() && !rendered.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            messageBuffer.addLast(rendered);
            // The oldest lines are dropped until the buffer fits. With a limit of 500, 498 lines
            // held and 5 new matches, the three oldest go. Lowering the spinner shrinks the buffer
            // only on the next arrival.
            while (messageBuffer.size() > maxBuffer) {
                messageBuffer.removeFirst();
            }
        }

        if (messageBuffer.isEmpty()) {
            messagesArea.setText(ResourceBundleHolder.tr("Rabbitmq.messages.empty"));
        } else {
            messagesArea.setText(String.join("\n", messageBuffer));
            // Moving the caret to the end keeps the newest line in view.
            messagesArea.positionCaret(messagesArea.getText().length());
        }
    }

    private String formatMessage(InboundMessage message) {
        // The time shown is when the line was rendered, not when the message was published.
        String timestamp = MESSAGE_TIME_FORMATTER.format(Instant.now());
        // A missing or blank routing key prints as -, so every line keeps a token between time and
        // payload.
        String routingKey = message.getRoutingKey() != null && !message.getRoutingKey().isBlank()
                ? message.getRoutingKey() : "-";
        return "[" + timestamp + "] " + routingKey + " payload=" + message.getPayload();
    }

    private void togglePause() {
        livePaused = true;
        liveStartButton.setDisable(false);
        livePauseButton.setDisable(true);
    }

    private void clearMessages() {
        messageBuffer.clear();
        messagesArea.setText(ResourceBundleHolder.tr("Rabbitmq.messages.empty"));
    }

    // ---- Produce ----

    private void sendMessage() {
        String exchange = produceExchangeCombo.getValue();
        String routingKey = produceRoutingField.getText();
        String payload = producePayloadArea.getText();

        if (exchange == null || exchange.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.exchangeRequired")));
            return;
        }
        if (payload == null || payload.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Rabbitmq.error.payloadRequired")));
            return;
        }

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);
            OutboundMessage msg = new OutboundMessage().payload(payload).utf8Encoded();
            client.publish(vhost, exchange, routingKey != null ? routingKey : "", msg);
            return new Result.Builder(200).build();
        }, ignored -> {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Rabbitmq.messages.sendSuccess")));
            producePayloadArea.clear();
        });
        // Focus returns right after the send is handed off, without waiting for its result.
        producePayloadArea.requestFocus();
    }

    /**
     * Stops polling and puts the buttons and the pause flag back to their idle state. The buffer
     * and the text area are left as they are.
     */
    public void cleanup() {
        if (liveTailFuture != null) {
            liveTailFuture.cancel(true);
            liveTailFuture = null;
        }
        liveStartButton.setDisable(false);
        livePauseButton.setDisable(true);
        livePaused = false;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) return;

        RabbitmqUIUtil.runAsync(this, () -> {
            Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
            if (client == null) return new Result.Builder(500).msg("Not connected").build();

            String vhost = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getVhost(sessionId);

            // Queues and exchanges from all vhosts are fetched and narrowed to the session's vhost
            // in one task.
            List<QueueInfo> allQueues = client.getQueues();
            List<QueueInfo> queues = allQueues.stream()
                    .filter(q -> vhost.equals(q.getVhost()))
                    .toList();

            List<ExchangeInfo> allExchanges = client.getExchanges();
            List<ExchangeInfo> exchanges = allExchanges.stream()
                    .filter(e -> vhost.equals(e.getVhost()))
                    .toList();

            return new Result.Builder(200).data(new RefreshData(queues, exchanges)).build();
        }, data -> {
            // The data comes back as the RefreshData built above, hence the cast.
            var queueNames = ((RefreshData) data).queues.stream().map(QueueInfo::getName).toList();
            sourceQueueCombo.getItems().setAll(queueNames);
            // A queue that is already chosen is kept, and the first name is picked only when none
            // is set.
            if (!queueNames.isEmpty() && sourceQueueCombo.getValue() == null) {
                sourceQueueCombo.setValue(queueNames.getFirst());
            }

            // This uses the same naming as the exchanges view, so the default exchange appears as
            // amq.default.
            var exchangeNames = ((RefreshData) data).exchanges.stream().map(Exchanges::publishName).toList();
            produceExchangeCombo.getItems().setAll(exchangeNames);
            if (!exchangeNames.isEmpty() && produceExchangeCombo.getValue() == null) {
                produceExchangeCombo.setValue(exchangeNames.getFirst());
            }
        });
    }

    /**
     * Bundles both filtered lists so a single Result can return them.
     */
    private record RefreshData(List<QueueInfo> queues, List<ExchangeInfo> exchanges) {}
}
