/*
 * Drives periodic callbacks for collection, reporting, misc, head, beacon and adaptive phases from
 * one scheduled executor, handing every tick to a Handler so the delegate runs on the thread that
 * built the manager. Each timer pairs a nullable interval field with a ScheduledFuture, and a
 * private setup method cancels the old future and schedules a new one only when the interval is at
 * least 100 ms and the manager is running. Setters store the value and call their setup at once,
 * so a change takes effect immediately while running and is only remembered while stopped.
 * startTimers sets the running flag and then calls six of the setups, leaving adaptive collection
 * and reporting to their setters.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import android.os.Handler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerManager {

    private static final String TAG = "TimerManager";
    private boolean isRunning = false;
    /**
     * A single thread serves every schedule; its tasks only post to the handler, so delegate work
     * itself never runs on this thread.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * every delegate callback is posted here.
     */
    private final Handler handler = new Handler();
    private final TimerManagerDelegate delegate;

    /**
     * A null interval, or one below 100 ms, leaves the matching timer unscheduled; the getter
     * still returns the stored value, for example 50.
     */
    private Integer collectionInterval = null;
    private Integer reportingInterval = null;
    private Integer miscInterval = null;
    private Integer headInterval = null;
    private Integer beaconInterval = null;
    private Integer adaptiveInitTimerInterval = null;
    private Integer adaptiveCollectingInterval = null;
    private Integer adaptiveReportingInterval = null;
    /**
     * Futures of the live schedules; each setup cancels the previous one before replacing it, so a
     * timer never has two schedules at once.
     */
    private ScheduledFuture<?> collectionFuture = null;
    private ScheduledFuture<?> reportingFuture = null;
    private ScheduledFuture<?> miscFuture = null;
    private ScheduledFuture<?> headFuture = null;
    private ScheduledFuture<?> beaconFuture = null;
    private ScheduledFuture<?> adaptiveInitTimerFuture = null;
    private ScheduledFuture<?> adaptiveCollectionFuture = null;
    private ScheduledFuture<?> adaptiveReportingFuture = null;

    public TimerManager(TimerManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public TimerManagerDelegate getDelegate() {
        return delegate;
    }

    public Integer getCollectionInterval() {
        return collectionInterval;
    }

    /**
     * While running, the collection schedule restarts with its first tick immediately; while
     * stopped, the value waits for startTimers.
     */
    public void setCollectionInterval(Integer collectionInterval) {
        this.collectionInterval = collectionInterval;
        setupCollectionTimer();
    }

    public Integer getReportingInterval() {
        return reportingInterval;
    }

    public void setReportingInterval(Integer reportingInterval) {
        this.reportingInterval = reportingInterval;
        setupReportingTimer();
    }

    public Integer getMiscInterval() {
        return miscInterval;
    }

    public void setMiscInterval(Integer miscInterval) {
        this.miscInterval = miscInterval;
        setupMiscTimer();
    }

    public Integer getHeadInterval() {
        return headInterval;
    }

    public void setHeadInterval(Integer headInterval) {
        this.headInterval = headInterval;
        setupHeadTimer();

    }
    public Integer getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(Integer beaconInterval) {
        this.beaconInterval = beaconInterval;
        setupBeaconTimer();

    }

    public Integer getAdaptiveInitTimerInterval() {
        return adaptiveInitTimerInterval;
    }

    /**
     * Each call restarts the one-shot countdown from zero, because the setup cancels the pending
     * future first.
     */
    public void setAdaptiveInitTimerInterval(Integer adaptiveInitTimerInterval) {
        this.adaptiveInitTimerInterval = adaptiveInitTimerInterval;
        setupAdaptiveInitTimer();

    }

    public Integer getAdaptiveCollectingInterval() {
        return adaptiveCollectingInterval;
    }

    /**
     * The adaptive collection timer starts only through this setter, so it must be called after
     * startTimers or the value is only stored.
     */
    public void setAdaptiveCollectingInterval(Integer adaptiveCollectingInterval) {
        this.adaptiveCollectingInterval = adaptiveCollectingInterval;
        setupAdaptiveCollectionTimer();
    }

    public Integer getAdaptiveReportingInterval() {
        return adaptiveReportingInterval;
    }

    public void setAdaptiveReportingInterval(Integer adaptiveReportingInterval) {
        this.adaptiveReportingInterval = adaptiveReportingInterval;
        setupAdaptiveReportingTimer();
    }

    /**
     * The flag must be set first, since every setup returns without scheduling while it is false.
     * Calling this again creates no duplicates, as each setup cancels its own previous future.
     */
    public void startTimers() {
        isRunning = true;
        setupCollectionTimer();
        setupReportingTimer();
        setupMiscTimer();
        setupHeadTimer();
        setupBeaconTimer();
        setupAdaptiveInitTimer();
    }

    /**
     * Cancels all timers, the adaptive ones too. The stored intervals are kept, so a later
     * startTimers resumes with the same values; the adaptive collection and reporting timers
     * start again through their setters.
     */
    public void stopTimers() {
        // Clearing the flag first keeps setters called afterwards from scheduling anew.
        isRunning = false;

        // cancel(true) stops further runs, but a callback the executor already posted to the
        // handler still reaches the delegate.
        if (collectionFuture != null) {
            collectionFuture.cancel(true);
        }

        if (reportingFuture != null) {
            reportingFuture.cancel(true);
        }

        if (miscFuture != null) {
            miscFuture.cancel(true);
        }

        if (headFuture != null) {
            headFuture.cancel(true);
        }

        if (beaconFuture != null) {
            beaconFuture.cancel(true);
        }

        if (adaptiveInitTimerFuture != null) {
            adaptiveInitTimerFuture.cancel(true);
        }

        if (adaptiveCollectionFuture != null) {
            adaptiveCollectionFuture.cancel(true);
        }

        if (adaptiveReportingFuture != null) {
            adaptiveReportingFuture.cancel(true);
        }
    }

    private void setupCollectionTimer() {
        SandLog.d(TAG, "Metric Collection Interval " + collectionInterval);

        if (collectionFuture != null) {
            collectionFuture.cancel(true);
        }

        // Null is checked before the unboxing comparison, so a null interval stops here after the
        // cancel above without an exception. Example: 1000 while running gives ticks at 0, 1000
        // and 2000 ms; 99 cancels and schedules nothing.
        if (collectionInterval != null && collectionInterval >= 100) {
            // While stopped only the cancel above happens; startTimers later schedules with the
            // stored value.
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            collectionFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsAllMetricCollectionInterval(manager);
                });
            }, 0, collectionInterval, TimeUnit.MILLISECONDS);
        }
    }


    private void setupReportingTimer() {
        SandLog.d(TAG, "Reporting Interval " + reportingInterval);

        if (reportingFuture != null) {
            reportingFuture.cancel(true);
        }

        if (reportingInterval != null && reportingInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            // The first tick comes 200 ms after scheduling, so with interval 5000 ticks fall at
            // 200, 5200 and 10200 ms, after the collection tick at 0 when startTimers schedules
            // both together.
            reportingFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsAllMetricReportingInterval(manager);
                });
            }, 200, reportingInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupMiscTimer() {
        SandLog.d(TAG, "Misc Interval " + miscInterval);

        if (miscFuture != null) {
            miscFuture.cancel(true);
        }

        if (miscInterval != null && miscInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            miscFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    // Misc and beacon share the per-metrics callback and are told apart only by
                    // the one-element list naming the metric; singletonList is immutable, so the
                    // delegate must not modify it.
                    delegate.timerManagerDidLapsMetricCollectionIntervalForMetrics(manager, Collections.singletonList("Misc"));
                });
            }, 0, miscInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupHeadTimer() {
        SandLog.d(TAG, "Head Interval " + headInterval);

        if (headFuture != null) {
            headFuture.cancel(true);
        }

        if (headInterval != null && headInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            headFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsHeadInterval(manager);
                });
            }, 0, headInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupBeaconTimer() {
        SandLog.d(TAG, "Beacon Interval " + beaconInterval);

        if (beaconFuture != null) {
            beaconFuture.cancel(true);
        }

        if (beaconInterval != null && beaconInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            beaconFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsMetricCollectionIntervalForMetrics(manager, Collections.singletonList("Beacon"));
                });
            }, 0, beaconInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupAdaptiveInitTimer() {
        SandLog.d(TAG, "Adaptive Init Timer Interval " + adaptiveInitTimerInterval);

        if (adaptiveInitTimerFuture != null) {
            adaptiveInitTimerFuture.cancel(true);
        }
        if (adaptiveInitTimerInterval != null && adaptiveInitTimerInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            // One-shot: schedule rather than scheduleAtFixedRate, so the delegate hears this once,
            // for example 30000 ms after startTimers or the setter when the interval is 30000.
            adaptiveInitTimerFuture = executorService.schedule(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidFinishAdaptiveTimer(manager);
                });
            }, adaptiveInitTimerInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupAdaptiveCollectionTimer() {
        SandLog.d(TAG, "Metric Collection Interval " + adaptiveCollectingInterval);

        if (adaptiveCollectionFuture != null) {
            adaptiveCollectionFuture.cancel(true);
        }

        if (adaptiveCollectingInterval != null && adaptiveCollectingInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            // Like the plain collection timer, the first tick is immediate; it repeats until
            // stopTimers runs or a null or sub-100 interval is set.
            adaptiveCollectionFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsAdaptiveMetricCollectionInterval(manager);
                });
            }, 0, adaptiveCollectingInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void setupAdaptiveReportingTimer() {
        SandLog.d(TAG, "Reporting Interval " + adaptiveReportingInterval);

        if (adaptiveReportingFuture != null) {
            adaptiveReportingFuture.cancel(true);
        }

        if (adaptiveReportingInterval != null && adaptiveReportingInterval >= 100) {
            if (!isRunning) {
                return;
            }

            final TimerManager manager = this;
            // Same 200 ms initial delay as the plain reporting timer, so an immediate adaptive
            // collection tick comes before the first adaptive report.
            adaptiveReportingFuture = executorService.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    delegate.timerManagerDidLapsAdaptiveMetricReportingInterval(manager);
                });
            }, 200, adaptiveReportingInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Every method receives the firing manager, so one delegate can serve several managers, and
     * all calls arrive on the handler's thread.
     */
    public interface TimerManagerDelegate {
        /**
         * Called on each tick of the collection timer.
         */
        void timerManagerDidLapsAllMetricCollectionInterval(TimerManager manager);

        /**
         * Called by the misc and beacon timers with a list holding "Misc" or "Beacon".
         */
        void timerManagerDidLapsMetricCollectionIntervalForMetrics(TimerManager manager, List<String> metrics);

        /**
         * Called on each tick of the reporting timer, first 200 ms after it is scheduled.
         */
        void timerManagerDidLapsAllMetricReportingInterval(TimerManager manager);

        void timerManagerDidLapsMetricReportingIntervalForMetrics(TimerManager manager, List<String> metrics);

        /**
         * Called on each tick of the head timer.
         */
        void timerManagerDidLapsHeadInterval(TimerManager manager);

        /**
         * Called on each tick of the adaptive collection timer.
         */
        void timerManagerDidLapsAdaptiveMetricCollectionInterval(TimerManager manager);

        /**
         * Called on each tick of the adaptive reporting timer.
         */
        void timerManagerDidLapsAdaptiveMetricReportingInterval(TimerManager manager);

        /**
         * Called once per countdown, when the adaptive init interval has elapsed.
         */
        void timerManagerDidFinishAdaptiveTimer(TimerManager manager);
    }
}
