/*
 * Builds a Kafka message panel that tails a chosen topic live and produces messages to it, using
 * the session id given through setSessionId. Starting a tail asks the client to open one from the
 * latest offset, the earliest offset or a numeric offset, then schedules a poll every 500 ms. Each
 * poll's results are handed to the FX thread, filtered, formatted and kept in a bounded buffer
 * shown in the text area. The pause flag, the buffer and the scheduled poll task are shared by the
 * buttons, the poller and cleanup, which cancels polling and stops the tail.
 */
package com.evdero.plugin.kafka.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.plugin.kafka.bg.KafkaClient;
import com.evdero.plugin.kafka.bg.KafkaClient.TopicInfo;
import com.evdero.plugin.kafka.dto.KafkaSection;
import com.evdero.plugin.kafka.utils.KafkaUIUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;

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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.common.utils.ThreadPoolUtil.SCHEDULER;
import static com.evdero.plugin.kafka.utils.KafkaUIUtil.KAFKA_CLIENT;
import static com.evdero.plugin.kafka.utils.KafkaUIUtil.runAsync;

public class Message extends VBox implements KafkaSection {
    /**
     * Renders record timestamps, given in epoch milliseconds, in the machine's default time zone
     * to the second.
     */
    private static final DateTimeFormatter MESSAGE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Passed to every tail, poll, produce and topic call; the poller skips while it is null, and
     * both topic reloads also skip when it is blank.
     */
    private String sessionId;
    /**
     * Holds rendered lines in arrival order, oldest first, trimmed from the front so that after an
     * append its size never exceeds the spinner's value.
     */
    private final ArrayDeque<String> messageBuffer = new ArrayDeque<>();
    /**
     * Handle of the repeating poll task; replaced on each new start and cancelled by cleanup.
     */
    private ScheduledFuture<?> liveTailFuture;
    /**
     * Set by the pause button. While it is true the poller makes no call, and the start button
     * resumes instead of opening a new tail.
     */
    private boolean livePaused;

    @FXML private HBox toolbar;

    // Live tail 工具栏
    @FXML private ComboBox<String> liveTopicCombo;
    @FXML private ComboBox<String> liveOffsetCombo;
    @FXML private CustomTextField liveOffsetField;
    @FXML private Spinner<Integer> liveBufferSpinner;
    @FXML private CustomTextField liveFilterField;
    @FXML private Button liveStartButton;
    @FXML private Button livePauseButton;
    @FXML private Button clearButton;
    @FXML private TextArea liveMessagesArea;

    // Produce 区域
    @FXML private TextArea messagesProduceArea;
    @FXML private Button produceSendButton;

    public Message() {
        KafkaUIUtil.loadFXML(this, this, "message.fxml");
    }

    @FXML
    private void initialize() {
        liveOffsetCombo.getItems().setAll(
                tr("Kafka.messages.offset.latest"),
                tr("Kafka.messages.offset.earliest"),
                tr("Kafka.messages.offset.numeric"));
        liveOffsetCombo.setValue(tr("Kafka.messages.offset.latest"));
        liveOffsetField.setPromptText("0");
        // The buffer size ranges from 100 to 5000 lines in steps of 100, starting at 500.
        liveBufferSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(100, 5000, 500, 100));
        liveFilterField.setPromptText(tr("Kafka.messages.filter"));
        UIUtil.setupClearButtonField(liveOffsetField, liveFilterField);

        liveStartButton.setGraphic(new FontIcon(MaterialDesignP.PLAY));
        liveStartButton.setText(null);
        livePauseButton.setGraphic(new FontIcon(MaterialDesignP.PAUSE));
        livePauseButton.setText(null);
        // Pause stays disabled until a tail is running, so it cannot be pressed with nothing to
        // pause.
        livePauseButton.setDisable(true);

        liveStartButton.setOnAction(e -> startLiveTail());
        livePauseButton.setOnAction(e -> togglePause());
        clearButton.setOnAction(e -> clearMessages());

        liveMessagesArea.setEditable(false);
        liveMessagesArea.setWrapText(false);
        liveMessagesArea.setText(tr("Kafka.messages.empty"));

        // Produce 区域
        messagesProduceArea.setPromptText("{\n  \"type\": \"event\"\n}");
        produceSendButton.setOnAction(e -> sendMessage());
    }

    /**
     * Either resumes a paused tail, keeping the same client tail and poll task, or opens a new
     * one. The offset choice is matched against the translated combo labels and mapped to
     * "offset", "earliest" or "latest". Any other value, including null, falls through to
     * "latest".
     */
    private void startLiveTail() {
        if (livePaused) {
            livePaused = false;
            liveStartButton.setDisable(true);
            livePauseButton.setDisable(false);
            return;
        }
        String topic = liveTopicCombo.getValue();
        if (topic == null || topic.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, tr("Kafka.error.topicRequired")));
            return;
        }
        Long numericOffset = null;
        String mode = liveOffsetCombo.getValue();
        if (tr("Kafka.messages.offset.numeric").equals(mode)) {
            try {
                // An empty or non-numeric entry, or a null field text, lands in the catch and
                // starts from offset 0. For example, "12a" gives 0, while " 42 " gives 42 after
                // trimming.
                numericOffset = Long.parseLong(liveOffsetField.getText().trim());
            } catch (Exception ex) {
                numericOffset = 0L;
            }
            mode = "offset";
        } else {
            if (tr("Kafka.messages.offset.earliest").equals(mode)) {
                mode = "earliest";
            } else {
                mode = "latest";
            }
        }
        // Effectively final copies, so the lambda below can capture them.
        String startMode = mode;
        Long startOffset = numericOffset;
        runAsync(this,
                () -> KAFKA_CLIENT.startTail(sessionId, topic, startMode, startOffset),
                v -> {
                    // The callback drops old lines and cancels any earlier poll task before
                    // scheduling a new one, so two pollers never feed the same area.
                    clearMessages();
                    livePaused = false;
                    liveStartButton.setDisable(true);
                    livePauseButton.setDisable(false);
                    if (liveTailFuture != null) {
                        liveTailFuture.cancel(true);
                    }
                    // Fixed delay starts the first poll at once and each later one 500 ms after
                    // the previous one finishes, so slow polls never overlap.
                    liveTailFuture = SCHEDULER.scheduleWithFixedDelay(
                            this::pollTailMessages, 0, 500, TimeUnit.MILLISECONDS);
                });
    }

    /**
     * Runs on the scheduler thread. A result whose code is not 200, or whose data is null or
     * empty, is dropped without any message.
     */
    private void pollTailMessages() {
        if (livePaused || sessionId == null) {
            return;
        }
        Result<List<KafkaClient.LiveMessage>> result = KAFKA_CLIENT.pollTail(sessionId, 200L, 250);
        if (result.getCode() != 200 || result.getData() == null || result.getData().isEmpty()) {
            return;
        }
        // Scene changes must happen on the FX thread, so the batch is handed over with
        // Platform.runLater.
        Platform.runLater(() -> appendMessages(result.getData()));
    }

    /**
     * The spinner value and the filter are read per batch, so a change applies only to later
     * messages. Lines hidden by the filter are never stored and do not reappear when the filter is
     * cleared. Matching is a case-insensitive substring search over the whole rendered line,
     * including the time, partition and offset.
     */
    private void appendMessages(List<KafkaClient.LiveMessage> messages) {
        int maxBuffer = liveBufferSpinner.getValue();
        String filter = liveFilterField.getText() == null ? "" : liveFilterField.getText().trim().toLowerCase(Locale.ROOT);
        for (KafkaClient.LiveMessage message : messages) {
            String rendered = formatMessage(message);
            if (!filter.isBlank() && !rendered.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            messageBuffer.addLast(rendered);
            // Example: with a limit of 500 and 500 lines held, three matching new lines push the
            // three oldest out. Lowering the spinner trims the excess on the next batch.
            while (messageBuffer.size() > maxBuffer) {
                messageBuffer.removeFirst();
            }
        }
        if (messageBuffer.isEmpty()) {
            liveMessagesArea.setText(tr("Kafka.messages.empty"));
        } else {
            liveMessagesArea.setText(String.join("\n", messageBuffer));
            // Moving the caret to the end keeps the newest lines in view.
            liveMessagesArea.positionCaret(liveMessagesArea.getText().length());
        }
    }

    private String formatMessage(KafkaClient.LiveMessage message) {
        String timestamp = MESSAGE_TIME_FORMATTER.format(
                Instant.ofEpochMilli(message.timestamp()));
        String key = message.key().isBlank() ? "-" : message.key();
        return "[" + timestamp + "] "
                + message.topic()
                + " p" + message.partition()
                + " @" + message.offset()
                + " key=" + key
                + " value=" + message.value();
    }

    /**
     * Only pauses. Resuming goes through the start button, which checks livePaused first.
     */
    private void togglePause() {
        livePaused = true;
        liveStartButton.setDisable(false);
        livePauseButton.setDisable(true);
    }

    /**
     * Also used as the reset on each new tail.
     */
    private void clearMessages() {
        messageBuffer.clear();
        liveMessagesArea.setText(tr("Kafka.messages.empty"));
    }

    /**
     * The target topic comes from the same combo the tail uses. The text area is cleared in the
     * produce callback, not here.
     */
    private void sendMessage() {
        String topic = liveTopicCombo.getValue();
        String message = messagesProduceArea.getText();
        if (topic == null || topic.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, tr("Kafka.error.topicRequired")));
            return;
        }
        if (message == null || message.isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, tr("Kafka.error.messageRequired")));
            return;
        }
        runAsync(this,
                () -> KAFKA_CLIENT.produce(sessionId, topic, message),
                unused -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, tr("Kafka.sendMessage") + " OK"));
                    messagesProduceArea.clear();
                });
        messagesProduceArea.requestFocus();
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void refresh() {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        runAsync(this,
                () -> KAFKA_CLIENT.loadTopics(sessionId),
                topics -> {
                    List<String> topicNames = topics.stream()
                            .map(TopicInfo::name)
                            .toList();
                    liveTopicCombo.getItems().setAll(topicNames);
                    if (!topicNames.isEmpty() && liveTopicCombo.getValue() == null) {
                        liveTopicCombo.setValue(topicNames.getFirst());
                    }
                });
    }

    /**
     * Cancels the poll task with interruption, stops the client-side tail, and resets the buttons
     * and pause state. The buffer and the shown lines are left as they are.
     */
    public void cleanup() {
        if (liveTailFuture != null) {
            liveTailFuture.cancel(true);
            liveTailFuture = null;
        }
        if (sessionId != null) {
            KAFKA_CLIENT.stopTail(sessionId);
        }
        liveStartButton.setDisable(false);
        livePauseButton.setDisable(true);
        livePaused = false;
    }

    /**
     * Performs the same topic reload as refresh, as a separate public entry point.
     */
    public void refreshTopicNames() {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        runAsync(this,
                () -> KAFKA_CLIENT.loadTopics(sessionId),
                topics -> {
                    List<String> topicNames = topics.stream()
                            .map(TopicInfo::name)
                            .toList();
                    liveTopicCombo.getItems().setAll(topicNames);
                    if (!topicNames.isEmpty() && liveTopicCombo.getValue() == null) {
                        liveTopicCombo.setValue(topicNames.getFirst());
                    }
                });
    }

    public String getFilterText() {
        // Returns null while the filter field is not injected. setFilterText ignores a null
        // filter, so it cannot be used to clear the field.
        return liveFilterField == null ? null : liveFilterField.getText();
    }

    public void setFilterText(String filter) {
        if (liveFilterField != null && filter != null) {
            liveFilterField.setText(filter);
        }
    }
}
