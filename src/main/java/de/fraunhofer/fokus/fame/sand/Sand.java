/*
 * Turns ARD player and media collection JSON into a SAND metrics session. setArdConfig picks a
 * configuration and a stream id, setConfiguration rebuilds the channels and timer settings, and
 * startReporting and stopReporting bracket a session whose id is pushed to every channel.
 * Reporting starts by itself once an enabled configuration and a player are both present, unless
 * startMonitoringAutomatically is false; the trigger can be setPlayer, a new configuration or the
 * player starting to play. The reporting flag guards both ends, and stop defers the flush and
 * session renewal to the handler so the collector's final metrics land first. Timer callbacks send
 * polling work to the collector and sending work to the channel manager.
 */
package de.fraunhofer.fokus.fame.sand;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.channel.Channel;
import de.fraunhofer.fokus.fame.sand.channel.ChannelsManager;
import de.fraunhofer.fokus.fame.sand.model.BaseMetric;
import de.fraunhofer.fokus.fame.sand.model.MetricCollector;
import de.fraunhofer.fokus.fame.sand.model.configuration.AdaptiveInterval;
import de.fraunhofer.fokus.fame.sand.model.configuration.Configuration;
import de.fraunhofer.fokus.fame.sand.model.configuration.Defaults;
import de.fraunhofer.fokus.fame.sand.model.configuration.SandConfiguration;
import de.fraunhofer.fokus.fame.sand.model.configuration.ard.ArdMcConfig;
import de.fraunhofer.fokus.fame.sand.model.configuration.ard.ArdPcConfig;
import de.fraunhofer.fokus.fame.sand.model.configuration.ard.PluginData;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;
import de.fraunhofer.fokus.fame.sand.sandUtils.TimerManager;

import java.util.List;
import java.util.UUID;

/**
 * Entry point of the library. It owns the metric collector, the timers and the channels built
 * from the SAND configuration: collected metrics go to the channels, and the timers collect the
 * polled metrics and flush the channels while reporting. Construct it on a thread with a Looper
 * (the main thread): the collector, timers and channels post to the constructing thread.
 */
public class Sand implements MetricCollector.MetricCollectorDelegate, TimerManager.TimerManagerDelegate {

    private static final String TAG = "Sand";
    private static final String PREFERENCES = "de.fraunhofer.fokus.fame.sand";
    private static final String CLIENT_ID_KEY = "clientID";

    /**
     * Shared by all instances: getClientId creates one lazily, and loadClientId replaces it with
     * the persisted value.
     */
    private static String clientId;

    /**
     * Random per instance and fixed for the instance's life, unlike the per-installation client id
     * and the session id that is renewed after each stop.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Binds to the constructing thread's Looper; the no-argument constructor throws on a thread
     * without one.
     */
    private final Handler handler = new Handler();
    private final MetricCollector metricCollector;
    private final TimerManager timerManager;
    private final ChannelsManager channelsManager = new ChannelsManager();

    /**
     * Null until setConfiguration accepts one. startReporting refuses to run without it, and an
     * equals check against it decides whether a new configuration causes a rebuild.
     */
    private SandConfiguration sandConfiguration;
    /**
     * Makes repeated startReporting or stopReporting calls no-ops.
     */
    private boolean reporting = false;
    private boolean startMonitoringAutomatically = true;

    public Sand(Context context) {
        loadClientId(context);
        metricCollector = new MetricCollector(context, this);
        timerManager = new TimerManager(this);
    }

    /**
     * The id of this installation, kept in the app's preferences; sent with every metric.
     */
    public static synchronized String getClientId() {
        // Without a prior loadClientId this id lives only in memory; nothing but loadClientId
        // writes it to preferences.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
        }
        return clientId;
    }

    private static synchronized void loadClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // On first launch nothing is stored, so the id from getClientId is saved with apply, which
        // writes asynchronously. On later launches the stored id replaces any id made earlier in
        // the process. The nested synchronized call works because Java monitors are reentrant.
        String stored = preferences.getString(CLIENT_ID_KEY, null);
        if (stored == null) {
            preferences.edit().putString(CLIENT_ID_KEY, getClientId()).apply();
        } else {
            clientId = stored;
        }
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        // Changes once the block posted by stopReporting has run initSession.
        return metricCollector.getCurrentSession().sessionID;
    }

    public String getLicenseURL() {
        return metricCollector.licenseURL;
    }

    public void setLicenseURL(String licenseURL) {
        metricCollector.licenseURL = licenseURL;
    }

    public String getDrmScheme() {
        return metricCollector.drmScheme;
    }

    public void setDrmScheme(String drmScheme) {
        metricCollector.drmScheme = drmScheme;
    }

    public String getStreamID() {
        return metricCollector.streamID;
    }

    public void setStreamID(String streamID) {
        metricCollector.streamID = streamID;
    }

    public boolean isStartMonitoringAutomatically() {
        return startMonitoringAutomatically;
    }

    public void setStartMonitoringAutomatically(boolean startMonitoringAutomatically) {
        this.startMonitoringAutomatically = startMonitoringAutomatically;
    }

    public void setPlayer(SandPlayerInterface player) {
        metricCollector.setPlayer(player);
        // The player must be stored first, since startAutomatically checks getPlayer.
        startAutomatically();
    }

    /**
     * Takes the SAND configuration from the player configuration and media collection JSON
     * (pluginData "trackingSAND@all"; the media collection's wins) and the stream id from the
     * Piano tracking data. The channels are rebuilt only when the configuration changed.
     */
    public void setArdConfig(String pc, String mc) {
        ObjectMapper mapper = new ObjectMapper();
        PluginData pcData = null;
        PluginData mcData = null;
        // Each document is parsed on its own, so a malformed player configuration still lets the
        // media collection supply the configuration, and the other way round.
        try {
            pcData = mapper.readValue(pc, ArdPcConfig.class).pluginData;
        } catch (Exception e) {
            SandLog.e(TAG, "Player configuration not read: " + e);
        }
        try {
            mcData = mapper.readValue(mc, ArdMcConfig.class).pluginData;
        } catch (Exception e) {
            SandLog.e(TAG, "Media collection not read: " + e);
        }

        SandConfiguration configuration = null;
        // A media collection without a SAND configuration falls back to the player
        // configuration's. That may be null, in which case setConfiguration changes nothing.
        if (mcData != null && mcData.sandConfiguration != null) {
            configuration = mcData.sandConfiguration;
        } else if (pcData != null) {
            configuration = pcData.sandConfiguration;
        }
        // Lookup order is the media collection Piano id, then the player configuration Piano id,
        // then the chosen configuration's avContentID. For example, with no Piano data in either
        // document but an avContentID in the configuration, that id is used. If all three are
        // null, the stream id set earlier stays.
        String streamID = getAvContentID(mcData);
        if (streamID == null) {
            streamID = getAvContentID(pcData);
        }
        if (streamID == null && configuration != null) {
            streamID = configuration.avContentID;
        }
        if (streamID != null) {
            setStreamID(streamID);
        }
        setConfiguration(configuration);
    }

    private static String getAvContentID(PluginData data) {
        if (data == null || data.trackingPiano == null || data.trackingPiano.avContent == null) {
            return null;
        }
        return data.trackingPiano.avContent.avContentID;
    }

    private void setConfiguration(SandConfiguration configuration) {
        // Returning before stopReporting means that reloading the same JSON neither interrupts a
        // running session nor renews its id.
        if (configuration == null || configuration.equals(sandConfiguration)) {
            return;
        }
        // Ends the report on the old channels first.
        stopReporting();
        sandConfiguration = configuration;
        Configuration config = configuration.configuration;
        // Written on each accepted configuration, so debug logging turns off again when neither
        // flag is set.
        SandLog.enabled = configuration.SANDDebug || (config != null && config.debugMode);

        // Old channels are stopped even when the new configuration is disabled; in that case no
        // new channels are built and startReporting returns at its guard.
        channelsManager.stopAllChannels();
        if (!configuration.SANDEnabled) {
            return;
        }
        channelsManager.createChannels(configuration);
        // New channels carry the current session id before any reporting starts.
        setChannelSessionIDs();

        metricCollector.mcdnType = configuration.mcdnType;
        // Absent parts skip their setters, so the timers and the collector keep their earlier
        // intervals and factors.
        if (config != null) {
            metricCollector.customerID = config.customerID;
            Defaults defaults = config.defaults;
            if (defaults != null) {
                timerManager.setCollectionInterval(defaults.metricInterval);
                timerManager.setReportingInterval(defaults.reportingInterval);
                timerManager.setMiscInterval(defaults.miscInterval);
                timerManager.setHeadInterval(defaults.headInterval);
                timerManager.setBeaconInterval(defaults.beaconInterval);
            }
            AdaptiveInterval adaptive = config.adaptiveInterval;
            if (adaptive != null) {
                timerManager.setAdaptiveInitTimerInterval(adaptive.init);
                if (adaptive.threshold != null) {
                    metricCollector.setBufferLevelThresholdDelayFactor(adaptive.threshold.bufferLevelFactor);
                    metricCollector.setLiveLatencyThresholdDelayFactor(adaptive.threshold.liveEdgeDelayFactor);
                    metricCollector.setMemoryUsageThresholdDelayFactor(adaptive.threshold.memoryUsageFactor);
                }
            }
        }
        // With a player already set, reporting resumes here on the new channels.
        startAutomatically();
    }

    private void startAutomatically() {
        if (startMonitoringAutomatically && metricCollector.getPlayer() != null) {
            startReporting();
        }
    }

    /**
     * Starts collecting into the channels and the timers that collect and report.
     */
    public void startReporting() {
        // Also reached through startAutomatically, so a player alone never starts reporting
        // without an enabled configuration.
        if (reporting || sandConfiguration == null || !sandConfiguration.SANDEnabled) {
            return;
        }
        reporting = true;
        SandLog.d(TAG, "Start reporting, session " + getSessionId());
        // Pushed again because the channels may have been rebuilt after the last push.
        setChannelSessionIDs();
        metricCollector.startMonitoring();
        timerManager.startTimers();
    }

    /**
     * Stops the timers and sends the final metrics. The collector hands metrics over through its
     * handler, so the channels are flushed after those deliveries; a new session follows.
     */
    public void stopReporting() {
        if (!reporting) {
            return;
        }
        reporting = false;
        SandLog.d(TAG, "Stop reporting, session " + getSessionId());
        // The adaptive intervals are cleared with null; timerManagerDidFinishAdaptiveTimer is
        // where they are set again.
        timerManager.stopTimers();
        timerManager.setAdaptiveCollectingInterval(null);
        timerManager.setAdaptiveReportingInterval(null);
        metricCollector.reportFinalMetrics();
        // In stop-then-start, as metricCollectorWillReplaceCurrentMediaItem does it,
        // startReporting runs before this block. The block still flushes and renews the session,
        // but skips stopMonitoring because reporting is true again.
        handler.post(() -> {
            channelsManager.flushAllChannels();
            metricCollector.initSession();
            setChannelSessionIDs();
            if (!reporting) {
                metricCollector.stopMonitoring();
            }
        });
    }

    private void setChannelSessionIDs() {
        for (Channel channel : channelsManager.getChannels()) {
            channel.setSessionID(getSessionId());
        }
    }

    // MetricCollectorDelegate

    @Override
    public void metricCollectorWillReplaceCurrentMediaItem(MetricCollector collector, MediaItem item) {
        // Sampled before stopReporting clears the flag. A null item, or a session that was not
        // reporting, leaves reporting stopped.
        boolean wasReporting = reporting;
        stopReporting();
        if (wasReporting && item != null) {
            startReporting();
        }
    }

    @Override
    public void metricCollectorDidCollectMetric(MetricCollector collector, String metricType, List<BaseMetric> metrics, MetricCollector.MetricSource metricSource) {
        // Metrics that arrive while the collector is not monitoring are dropped, not queued.
        if (collector.isMonitoring()) {
            channelsManager.addMetricToChannels(metricType, metrics);
        }
    }

    @Override
    public void metricCollectorDidChangeIsPlaying(MetricCollector collector, boolean isPlaying) {
        // Pausing does nothing here; reporting keeps running until stopReporting.
        if (isPlaying) {
            startAutomatically();
        }
    }

    // TimerManagerDelegate

    @Override
    public void timerManagerDidLapsAllMetricCollectionInterval(TimerManager manager) {
        // The regular timer passes false and the adaptive timer passes true; the flag alone
        // separates the two collection paths.
        metricCollector.collectFetchMetrics(false);
    }

    @Override
    public void timerManagerDidLapsMetricCollectionIntervalForMetrics(TimerManager manager, List<String> metrics) {
        // Names are matched exactly, and other names in the list are ignored.
        if (metrics.contains("Misc")) {
            metricCollector.collectMisc();
        }
        if (metrics.contains("Beacon")) {
            metricCollector.collectBeacon();
        }
    }

    @Override
    public void timerManagerDidLapsAllMetricReportingInterval(TimerManager manager) {
        // The adaptive reporting timer does the same full flush.
        channelsManager.flushAllChannels();
    }

    @Override
    public void timerManagerDidLapsMetricReportingIntervalForMetrics(TimerManager manager, List<String> metrics) {
        // Sends only the listed types, unlike the full flush on the other reporting timers.
        channelsManager.sendMetricTypes(metrics);
    }

    @Override
    public void timerManagerDidLapsHeadInterval(TimerManager manager) {
        metricCollector.fetchCDN();
    }

    @Override
    public void timerManagerDidLapsAdaptiveMetricCollectionInterval(TimerManager manager) {
        metricCollector.collectFetchMetrics(true);
    }

    @Override
    public void timerManagerDidLapsAdaptiveMetricReportingInterval(TimerManager manager) {
        channelsManager.flushAllChannels();
    }

    /**
     * After the initial period the adaptive timers take over the collection of the polled
     * metrics, which are then sent only when they changed beyond their thresholds.
     */
    @Override
    public void timerManagerDidFinishAdaptiveTimer(TimerManager manager) {
        // Read from the configuration that is current when the timer fires. If that configuration
        // has no adaptive interval, the adaptive intervals are left as they are.
        AdaptiveInterval adaptive = sandConfiguration == null || sandConfiguration.configuration == null
                ? null : sandConfiguration.configuration.adaptiveInterval;
        if (adaptive == null) {
            return;
        }
        manager.setAdaptiveCollectingInterval(adaptive.metricInterval);
        manager.setAdaptiveReportingInterval(adaptive.reportingInterval);
    }

    // Player-independent types the player adapter maps its own into.

    public enum PlaybackState {
        STATE_IDLE,
        STATE_BUFFERING,
        STATE_READY,
        STATE_ENDED
    }

    public enum DiscontinuityReason {
        DISCONTINUITY_REASON_AUTO_TRANSITION,
        DISCONTINUITY_REASON_SEEK,
        DISCONTINUITY_REASON_SEEK_ADJUSTMENT,
        DISCONTINUITY_REASON_SKIP,
        DISCONTINUITY_REASON_REMOVE,
        DISCONTINUITY_REASON_INTERNAL
    }

    public enum MediaItemTransitionReason {
        REPEAT,
        AUTO,
        SEEK,
        PLAYLIST_CHANGED,
        UNKNOWN
    }

    public enum DataType {
        DATA_TYPE_UNKNOWN,
        DATA_TYPE_MEDIA,
        DATA_TYPE_MEDIA_INITIALIZATION,
        DATA_TYPE_DRM,
        DATA_TYPE_MANIFEST,
        DATA_TYPE_TIME_SYNCHRONIZATION,
        DATA_TYPE_AD,
        DATA_TYPE_MEDIA_PROGRESSIVE_LIVE
    }

    public enum StreamType {
        DASH,
        HLS,
        MP4,
        OTHER,
        UNKNOWN
    }

    public enum NetworkConnectionType {
        CELLULAR_2G,
        CELLULAR_3G,
        CELLULAR_4G,
        CELLULAR_WIFI,
        NONE,
        UNKNOWN
    }

    public static final class PositionInfo {
        public final long positionMs;
        public final int periodIndex;

        public PositionInfo(long positionMs, int periodIndex) {
            this.positionMs = positionMs;
            this.periodIndex = periodIndex;
        }
    }

    public static final class MediaItem {
        public final String mediaId;
        public final Uri uri;
        public final String mimeType;

        public MediaItem(String mediaId, Uri uri, String mimeType) {
            this.mediaId = mediaId;
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    /**
     * A player error. errorCode is the player's code (media3 PlaybackException codes) and uri the
     * source that failed, if known.
     */
    public static class PlaybackException extends Exception {
        public final int errorCode;
        public final String uri;

        public PlaybackException(String message, Throwable cause, int errorCode, String uri) {
            super(message, cause);
            this.errorCode = errorCode;
            this.uri = uri;
        }

        /**
         * Delegates to media3's static name lookup with the stored code.
         */
        public String getErrorCodeName() {
            return androidx.media3.common.PlaybackException.getErrorCodeName(errorCode);
        }
    }
}
