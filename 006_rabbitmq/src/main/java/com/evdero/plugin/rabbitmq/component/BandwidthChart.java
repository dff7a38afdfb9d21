/*
 * Polls a RabbitMQ management overview every five seconds and draws two line charts over a time
 * window the user picks: queue depths (total, ready, unacked) and publish, deliver and ack rates.
 * start() schedules a JavaFX Timeline that calls refresh(), which fetches the overview on a
 * background executor and passes the result to onData() on the FX thread. onData() merges the
 * server's own sample history and the current totals into a list of DataPoint records keyed by
 * timestamp, drops entries older than 24 hours, and has updateCharts() rebuild the visible series.
 * The dataPoints list is shared state, and every access synchronizes on it.
 */
package com.evdero.plugin.rabbitmq.component;

import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.plugin.rabbitmq.utils.RabbitmqUIUtil;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.OverviewResponse;
import com.rabbitmq.http.client.domain.RateDetails;
import com.rabbitmq.http.client.domain.Sample;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class BandwidthChart extends VBox {

    /**
     * Period of the Timeline keyframe built in start(), so a tick, and at most one fetch, happens
     * every five seconds while running.
     */
    private static final long POLL_INTERVAL_MS = 5000;
    /**
     * 86,400,000 ms is 24 hours; it is the cutoff for accepting server samples, the pruning age,
     * and the window of the 24h button.
     */
    private static final long MAX_DATA_AGE_MS = 86400000;
    /**
     * Turns epoch milliseconds into a clock time in the system time zone for both x-axis tick
     * labels.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter TIME_FORMATTER_SHORT =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * initialize() casts this chart's x axis to NumberAxis, so the FXML must declare a NumberAxis
     * there.
     */
    @FXML
    private LineChart<Number, Number> queueChart;

    @FXML
    private LineChart<Number, Number> rateChart;

    /**
     * Kept so updateCharts() can set bounds and tick units by hand, because auto-ranging is turned
     * off.
     */
    private NumberAxis queueXAxis;
    private NumberAxis rateXAxis;

    @FXML
    private ToggleButton btn1m;

    @FXML
    private ToggleButton btn10m;

    @FXML
    private ToggleButton btn1h;

    @FXML
    private ToggleButton btn8h;

    @FXML
    private ToggleButton btn24h;

    /**
     * These six series carry names only until the first updateCharts() call, which swaps fresh
     * series into both charts.
     */
    private final XYChart.Series<Number, Number> totalSeries = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> readySeries = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> unackedSeries = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> publishSeries = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> deliverSeries = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> ackSeries = new XYChart.Series<>();

    /**
     * Holds at most one record per timestamp, in the order of insertion, which is not sorted by
     * time.
     */
    private final List<DataPoint> dataPoints = new ArrayList<>();
    /**
     * Starts at 60 seconds to match btn1m, which initialize() selects.
     */
    private long activeWindowMs = 60_000;
    /**
     * Cleared by stop() so that a fetch still in flight when polling stops is dropped in onData().
     */
    private volatile boolean running;
    /**
     * Set while a fetch is pending so refresh() skips new requests until whenComplete clears it.
     */
    private volatile boolean polling;
    private String sessionId;
    /**
     * Null whenever polling is stopped; start() builds a new Timeline each time.
     */
    private Timeline pollTimer;

    public BandwidthChart() {
        // Loads the FXML with this object as both root and controller, which injects the @FXML
        // fields and calls initialize().
        RabbitmqUIUtil.loadFXML(this, this, "bandwidth-chart.fxml");
    }

    @FXML
    private void initialize() {
        totalSeries.setName("Total");
        readySeries.setName("Ready");
        unackedSeries.setName("Unacked");
        publishSeries.setName("Publish");
        deliverSeries.setName("Deliver");
        ackSeries.setName("Ack");

        ToggleGroup group = new ToggleGroup();
        btn1m.setToggleGroup(group);
        btn10m.setToggleGroup(group);
        btn1h.setToggleGroup(group);
        btn8h.setToggleGroup(group);
        btn24h.setToggleGroup(group);
        btn1m.setSelected(true);
        // Maps the chosen button to a window and redraws from stored data with no new fetch.
        // Clicking the selected button deselects it, so sel is null, no branch matches, and the
        // previous window stays.
        group.selectedToggleProperty().addListener((obs, old, sel) -> {
            if (sel == btn1m) {
                activeWindowMs = 60_000;
            } else if (sel == btn10m) {
                activeWindowMs = 600_000;
            } else if (sel == btn1h) {
                activeWindowMs = 3_600_000;
            } else if (sel == btn8h) {
                // 8 hours is 8 × 3,600,000 ms.
                activeWindowMs = 28_800_000L;
            } else if (sel == btn24h) {
                activeWindowMs = MAX_DATA_AGE_MS;
            }
            updateCharts();
        });

        queueChart.getData().addAll(totalSeries, readySeries, unackedSeries);
        rateChart.getData().addAll(publishSeries, deliverSeries, ackSeries);
        queueChart.setCreateSymbols(false);
        rateChart.setCreateSymbols(false);
        queueChart.setAnimated(false);
        rateChart.setAnimated(false);

        queueXAxis = (NumberAxis) queueChart.getXAxis();
        rateXAxis = (NumberAxis) rateChart.getXAxis();
        // With auto-ranging off, the axis spans exactly from window start to now even when data is
        // sparse or absent.
        queueXAxis.setAutoRanging(false);
        rateXAxis.setAutoRanging(false);
        queueXAxis.setLabel(null);
        rateXAxis.setLabel(null);
        queueXAxis.setTickLabelsVisible(true);
        rateXAxis.setTickLabelsVisible(true);
        queueXAxis.setTickMarkVisible(true);
        rateXAxis.setTickMarkVisible(true);

        // Axis values are epoch milliseconds held as doubles, so each tick value is read as an
        // instant. The axis never parses labels, so fromString just returns 0.
        queueXAxis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number object) {
                long epochMs = object.longValue();
                return TIME_FORMATTER.format(Instant.ofEpochMilli(epochMs));
            }

            @Override
            public Number fromString(String string) {
                return 0;
            }
        });
        rateXAxis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number object) {
                long epochMs = object.longValue();
                return TIME_FORMATTER.format(Instant.ofEpochMilli(epochMs));
            }

            @Override
            public Number fromString(String string) {
                return 0;
            }
        });
    }

    /**
     * A null id stops polling, but a non-null id does not start it; start() must be called
     * separately.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        if (sessionId == null) {
            stop();
        }
    }

    public void refresh() {
        // With no usable session id, refresh() does nothing and the charts keep their data.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        if (polling) {
            return;
        }
        polling = true;
        // Any failure of the call, including a missing client, becomes a null result, so nothing
        // is drawn for that tick.
        CompletableFuture.supplyAsync(() -> {
            try {
                Client client = RabbitmqUIUtil.RABBITMQ_HTTP_CLIENT.getClient(sessionId);
                if (client == null) {
                    return null;
                }
                return client.getOverview();
            } catch (Exception ignored) {
                return null;
            }
        }, ThreadPoolUtil.EXECUTOR).whenComplete((result, throwable) -> {
            // Runs on the executor thread and clears the flag whether or not data arrived, so the
            // next tick can fetch again.
            polling = false;
            if (result != null && throwable == null) {
                // onData() touches chart state, so it is posted to the FX thread.
                Platform.runLater(() -> onData(result));
            }
        });
    }

    public void start() {
        // Repeated calls are ignored, so only one Timeline runs at a time. The first poll fires
        // after one full interval, not at once.
        if (running) {
            return;
        }
        running = true;
        pollTimer = new Timeline(new KeyFrame(Duration.millis(POLL_INTERVAL_MS), e -> refresh()));
        pollTimer.setCycleCount(Timeline.INDEFINITE);
        pollTimer.play();
    }

    /**
     * Does not cancel a fetch already in flight; its result is dropped by the running check in
     * onData().
     */
    public void stop() {
        running = false;
        if (pollTimer != null) {
            pollTimer.stop();
            pollTimer = null;
        }
    }

    /**
     * Order matters: historical samples are merged first, then the live snapshot at now, then old
     * data is pruned, then the charts are redrawn.
     */
    private void onData(OverviewResponse overview) {
        polling = false;
        if (overview == null || !running) {
            return;
        }

        long now = System.currentTimeMillis();
        long totalMessages = overview.getQueueTotals().getMessages();
        long messagesReady = overview.getQueueTotals().getMessagesReady();
        long messagesUnacked = overview.getQueueTotals().getMessagesUnacknowledged();
        // When message stats or a detail block are missing, the live rate is recorded as 0.
        double publishRate = overview.getMessageStats() != null && overview.getMessageStats().getBasicPublishDetails() != null
                ? overview.getMessageStats().getBasicPublishDetails().getRate() : 0;
        double deliverRate = overview.getMessageStats() != null && overview.getMessageStats().getBasicDeliverDetails() != null
                ? overview.getMessageStats().getBasicDeliverDetails().getRate() : 0;
        double ackRate = overview.getMessageStats() != null && overview.getMessageStats().getAckDetails() != null
                ? overview.getMessageStats().getAckDetails().getRate() : 0;

        // Each merge fills only its own column, since addOrUpdate keeps stored values where zeros
        // are passed. For example, total 12 and then ready 5 at the same time t give DataPoint(t,
        // 12, 5, 0, 0, 0, 0). A sample whose value really is 0 cannot replace a stored positive
        // value.
        mergeSamples(overview.getQueueTotals().getMessagesDetails(), now, (t, v) -> {
            addOrUpdate(t, (long) v, 0, 0, 0, 0, 0);
        });
        mergeSamples(overview.getQueueTotals().getMessagesReadyDetails(), now, (t, v) -> {
            addOrUpdate(t, 0, (long) v, 0, 0, 0, 0);
        });
        mergeSamples(overview.getQueueTotals().getMessagesUnacknowledgedDetails(), now, (t, v) -> {
            addOrUpdate(t, 0, 0, (long) v, 0, 0, 0);
        });
        if (overview.getMessageStats() != null) {
            mergeRateSamples(overview.getMessageStats().getBasicPublishDetails(), now, (t, v) -> {
                addOrUpdate(t, 0, 0, 0, v, 0, 0);
            });
            mergeRateSamples(overview.getMessageStats().getBasicDeliverDetails(), now, (t, v) -> {
                addOrUpdate(t, 0, 0, 0, 0, v, 0);
            });
            mergeRateSamples(overview.getMessageStats().getAckDetails(), now, (t, v) -> {
                addOrUpdate(t, 0, 0, 0, 0, 0, v);
            });
        }

        // now comes from the local clock, so this live point usually lands as a new record beside
        // the server-timed samples.
        addOrUpdate(now, totalMessages, messagesReady, messagesUnacked, publishRate, deliverRate, ackRate);
        pruneOldData();
        updateCharts();
    }

    @FunctionalInterface
    private interface DataPointUpdater {
        void update(long timestamp, double value);
    }

    // Merges into an existing point with the same timestamp; only positive values overwrite stored ones
    private void addOrUpdate(long timestamp, long totalMessages, long messagesReady, long messagesUnacked,
                             double publishRate, double deliverRate, double ackRate) {
        // Linear scan from the newest entry. If no timestamp matches, a new record is appended,
        // which keeps one record per timestamp.
        synchronized (dataPoints) {
            for (int i = dataPoints.size() - 1; i >= 0; i--) {
                DataPoint dp = dataPoints.get(i);
                if (dp.timestamp == timestamp) {
                    dataPoints.set(i, new DataPoint(timestamp,
                            totalMessages > 0 ? totalMessages : dp.totalMessages,
                            messagesReady > 0 ? messagesReady : dp.messagesReady,
                            messagesUnacked > 0 ? messagesUnacked : dp.messagesUnacked,
                            publishRate > 0 ? publishRate : dp.publishRate,
                            deliverRate > 0 ? deliverRate : dp.deliverRate,
                            ackRate > 0 ? ackRate : dp.ackRate));
                    return;
                }
            }
            dataPoints.add(new DataPoint(timestamp, totalMessages, messagesReady, messagesUnacked,
                    publishRate, deliverRate, ackRate));
        }
    }

    /**
     * Copies absolute queue-depth samples, keeping only those newer than 24 hours before now.
     */
    private void mergeSamples(RateDetails details, long now, DataPointUpdater updater) {
        if (details == null || details.getSamples() == null) {
            return;
        }
        for (Sample sample : details.getSamples()) {
            // sample timestamps are in milliseconds
            long ts = sample.getTimestamp();
            if (ts > now - MAX_DATA_AGE_MS) {
                updater.update(ts, sample.getSample());
            }
        }
    }

    // Message stats samples hold cumulative counts; each pair of neighbouring samples gives a per-second rate
    private void mergeRateSamples(RateDetails details, long now, DataPointUpdater updater) {
        if (details == null || details.getSamples() == null) {
            return;
        }
        // Sorted on a copy so that neighbouring samples are in time order.
        List<Sample> samples = new ArrayList<>(details.getSamples());
        samples.sort(Comparator.comparingLong(s -> s.getTimestamp()));
        // Starts at index 1 because each rate needs a previous sample, so a single sample yields
        // nothing. For example, counts 100 at 10,000 ms and 150 at 15,000 ms give 50 × 1000 / 5000
        // = 10 per second, stored at 15,000 ms.
        for (int i = 1; i < samples.size(); i++) {
            long ts = samples.get(i).getTimestamp();
            long dt = ts - samples.get(i - 1).getTimestamp();
            // dt > 0 skips duplicate timestamps, which would otherwise divide by zero.
            if (dt > 0 && ts > now - MAX_DATA_AGE_MS) {
                updater.update(ts, (samples.get(i).getSample() - samples.get(i - 1).getSample()) * 1000.0 / dt);
            }
        }
    }

    private void pruneOldData() {
        // Reads the clock again, so the cutoff is slightly later than the now used in onData().
        long cutoff = System.currentTimeMillis() - MAX_DATA_AGE_MS;
        synchronized (dataPoints) {
            dataPoints.removeIf(dp -> dp.timestamp < cutoff);
        }
    }

    /**
     * Picks tick spacing so each window gets a few labels: 1m gives 10 s (6 ticks), 10m gives 1
     * min (10), 1h gives 5 min (12), 8h gives 1 h (8), and 24h gives 4 h (6).
     */
    private long tickUnitForWindow(long windowMs) {
        if (windowMs <= 60_000) {
            return 10_000;
        } else if (windowMs <= 600_000) {
            return 60_000;
        } else if (windowMs <= 3_600_000) {
            return 300_000;
        } else if (windowMs <= 28_800_000L) {
            return 3_600_000;
        }
        return 14_400_000;
    }

    private void updateCharts() {
        long now = System.currentTimeMillis();
        long windowStart = now - activeWindowMs;

        List<DataPoint> snapshot;
        // Copying under the lock lets the loop below read the points without holding it.
        synchronized (dataPoints) {
            snapshot = new ArrayList<>(dataPoints);
        }

        XYChart.Series<Number, Number> qTotal = new XYChart.Series<>();
        XYChart.Series<Number, Number> qReady = new XYChart.Series<>();
        XYChart.Series<Number, Number> qUnacked = new XYChart.Series<>();
        qTotal.setName("Total");
        qReady.setName("Ready");
        qUnacked.setName("Unacked");

        XYChart.Series<Number, Number> rPublish = new XYChart.Series<>();
        XYChart.Series<Number, Number> rDeliver = new XYChart.Series<>();
        XYChart.Series<Number, Number> rAck = new XYChart.Series<>();
        rPublish.setName("Publish");
        rDeliver.setName("Deliver");
        rAck.setName("Ack");

        for (DataPoint dp : snapshot) {
            // Points older than the window are skipped here but stay stored, so widening the
            // window shows them again.
            if (dp.timestamp >= windowStart) {
                qTotal.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.totalMessages));
                qReady.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.messagesReady));
                qUnacked.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.messagesUnacked));
                rPublish.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.publishRate));
                rDeliver.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.deliverRate));
                rAck.getData().add(new XYChart.Data<>((double) dp.timestamp, dp.ackRate));
            }
        }

        long tickUnit = tickUnitForWindow(activeWindowMs);
        // Bounds and tick unit are captured before posting, so the axes show the window computed
        // at call time.
        Platform.runLater(() -> {
            queueXAxis.setLowerBound(windowStart);
            queueXAxis.setUpperBound(now);
            queueXAxis.setTickUnit(tickUnit);

            rateXAxis.setLowerBound(windowStart);
            rateXAxis.setUpperBound(now);
            rateXAxis.setTickUnit(tickUnit);

            // Replaces the series on every redraw instead of editing them in place.
            queueChart.getData().clear();
            queueChart.getData().addAll(qTotal, qReady, qUnacked);

            rateChart.getData().clear();
            rateChart.getData().addAll(rPublish, rDeliver, rAck);
        });
    }

    /**
     * Immutable record, so addOrUpdate replaces a whole record to change any field.
     */
    private record DataPoint(long timestamp, long totalMessages, long messagesReady,
                             long messagesUnacked, double publishRate, double deliverRate, double ackRate) {
    }
}
