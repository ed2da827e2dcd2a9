/*
 * Turns a media player's analytics callbacks and on-demand polling into streaming quality metrics
 * and hands each one to a delegate. setPlayer attaches the inner sandAnalyticsListener. Its
 * callbacks update the current SandSession, the beacon counter, two fragment load indicators and
 * the QoE estimator, and they emit HttpTransaction, RepSwitch, Video, DRM, Playback, StartupTime
 * and error metrics. Polled metrics (buffer level, live edge delay, memory, QoE, Misc, Network,
 * Beacon) are built when callers invoke the collect methods. With checkThreshold set, buffer
 * level, live edge delay and memory are sent only when they moved enough since the last sent
 * value. Every metric reaches the delegate through a post to handler, never by a direct call.
 */
package de.fraunhofer.fokus.fame.sand.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.Sand;
import de.fraunhofer.fokus.fame.sand.SandAnalyticsListener;
import de.fraunhofer.fokus.fame.sand.SandPlayerInterface;
import de.fraunhofer.fokus.fame.sand.sandUtils.BeaconCounter;
import de.fraunhofer.fokus.fame.sand.sandUtils.DeviceUtils;
import de.fraunhofer.fokus.fame.sand.sandUtils.FragmentLoadIndicator;
import de.fraunhofer.fokus.fame.sand.sandUtils.PlaybackMetricUtil;
import de.fraunhofer.fokus.fame.sand.sandUtils.QoeEstimator;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings({"unused"})
public class MetricCollector {

    // Tags each delivered metric with how it was gathered. EVENT is used for callback-driven
    // metrics, errors, startup time and Qoe. FETCH is used for buffer level, live edge delay,
    // memory, Misc and Network. CUSTOM is used only for Beacon.
    public enum MetricSource {
        EVENT,
        FETCH,
        CUSTOM
    }

    private static final String TAG = MetricCollector.class.getSimpleName();
    // Key under which getCPUInfo stores the CPU model, and which collectStaticInfos reads back as
    // the start of oscpu.
    private static final String CPU_MODEL_STRING = "cpu_model";
    private static final String UNKNOWN_STRING = "Unknown";
    private static final String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
    // cdnValue starts with this value, and falls back to it when a fetchCDN response carries no
    // cdn header.
    private static final String CDN_DEFAULT_VALUE = "no_cdn_http_header";

    // Receives every metric through posts to handler, and is called directly before the media item
    // is replaced.
    private final MetricCollectorDelegate delegate;
    // Counts manifests, media segments and fatal errors between beacons; collectBeacon reads the
    // counts and resets them.
    private final BeaconCounter beaconCounter;
    private final String referrer;
    // Both strings are built once in the constructor from package info and the static device
    // fields.
    private final String userAgent;

    // Exposed through isMonitoring, which onPlayerError includes in its log line.
    private boolean isMonitoring = false;
    // Fragment load indicator for the next beacon. It is null until the first media segment
    // completes, and null again after each collectBeacon run.
    private FragmentLoadIndicator beaconFragmentLoadIndicator;
    // Separate indicator for the extended Misc metric; extendedMisc reads and clears it
    // independently of the beacon one.
    private FragmentLoadIndicator miscFragmentLoadIndicator;

    // Created with the no-argument constructor, so it is bound to the looper of the thread that
    // constructs the collector; that thread must have a looper. Every delegate notification is
    // posted here.
    private final Handler handler = new Handler();
    // Runs the player reads of the collect methods on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Weak, so the collector does not keep the player alive. Every use checks get() for null and
    // skips its work when the player is gone.
    private WeakReference<SandPlayerInterface> player;
    // Accumulates buffer level, error, startup, video and RepSwitch metrics until createQoeMetric
    // scores them and resets it.
    private final QoeEstimator qoeEstimator = new QoeEstimator();
    // Replaced by initSession. Per-playback dates, previous values for the thresholds, stall
    // records and the manifest URL all live in this object.
    private SandSession currentSession = new SandSession();
    // When set before initSession, the next session is built with this ID instead of through the
    // no-argument constructor.
    private String customSessionID = null;

    // setCurrentMediaItem compares its URI with the new item's to decide whether the delegate is
    // told about a replacement.
    private Sand.MediaItem currentMediaItem = null;

    // Both DRM fields are copied into each DRM metric, with null sent as an empty string.
    public String licenseURL = null;
    public String drmScheme = null;

    // Parsed /proc/cpuinfo. It stays null when reading fails, and then oscpu holds only the
    // Android version.
    private Map<String, String> cpuInfo = null;
    private String oscpu = "";
    private String os = "";
    private String platform = "";
    private String deviceType = "";
    // When true, collectMisc adds stream, CDN, level, bandwidth and fragment load fields through
    // extendedMisc.
    public boolean useExtendedMisc = false;
    // Wall-clock time of the last isLoading=true callback, or -1 before any. It is sent as the
    // startupTime text of the initial_playout metric.
    private long loadingStart = -1;

    // Last unscaled bandwidth estimate from the player, copied into extended Misc; -1 until the
    // first estimate.
    private long lastBitrateEstimate = -1;

    // Bitrate text of the last video format, computed as bitrate/1000, so 2500000 becomes "2500".
    // It stays "-1" until the first video format change; onDownstreamFormatChanged uses that value
    // to skip the trace update on that first change.
    private String currentVideoRepBandwidth = "-1"; // bits/s
    // Unscaled bitrate of the last video format. Beacons and extended Misc use it as the current
    // level unless the player's video format overrides it.
    private int currentVideoRepBandwidthBitsPerSecond = -1; // bits/s
    // Never reset here, so after one ended playback reportFinalMetrics skips its RepSwitch for the
    // rest of this collector's life.
    private boolean lastVideoRepBandwidthReported = false;
    // Set only by reportVideoList and read by createRepSwitch; the listener keeps its own fields
    // with the same names.
    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;

    // Used only by fetchCDN, for its asynchronous HEAD requests.
    private final OkHttpClient httpClient = new OkHttpClient();
    // Written from the HTTP callback thread in fetchCDN, and read by collectBeacon and
    // extendedMisc.
    private String cdnValue = CDN_DEFAULT_VALUE;
    // Relative change factors for the threshold checks. A null factor disables its check, so every
    // polled value of that kind is sent.
    private Float bufferLevelThresholdDelayFactor;
    private Float liveLatencyThresholdDelayFactor;
    private Float memoryUsageThresholdDelayFactor;

    // Copied into beacons, stall records and extended Misc. An mcdnType of "DNS" enables fetchCDN.
    public String streamID = null;
    public String customerID = null;
    public String mcdnType = null;

    // The listener is attached in setPlayer after player has been assigned, so the callbacks that
    // call player.get() without a check find it set. Its own fields persist across initSession.
    public final SandAnalyticsListener sandAnalyticsListener = new SandAnalyticsListener() {

        // Start of the current buffering phase, or -1 when none is open; the next READY closes it
        // into a Stalled record.
        private long stallingInitializedTime = -1;
        // Time the DRM session was acquired. Later key-loaded or error metrics carry it, and it is
        // -1 if no session was acquired yet.
        private long licenseRequestComplete = -1;
        // Running mean of the estimates in Mbit/s, and the number of estimates that went into it;
        // neither is ever reset.
        private double bandwidthEstimateAvg = 0.0;
        private int bandwidthEstimateCount = 0;
        // These shadow the collector's lastVideoWidth/Height fields. They feed the Video metrics,
        // while the outer pair is what reportVideoList sets and createRepSwitch reads.
        private int lastSurfaceWidth = 0;
        private int lastSurfaceHeight = 0;
        private int lastVideoHeight = 0;
        private int lastVideoWidth = 0;
        // Sum of all dropped frames reported so far, not a per-callback count.
        private int lastDroppedFrames = 0;
        // True only between a pause while READY and the next play, so resume is reported only
        // after such a pause.
        private boolean isPaused = false;

        // Mean update: with a count of 0 the mean becomes estimate/1e6, so estimates of 4000000
        // and then 6000000 give 4.0 and then (4.0*1+6.0)/2 = 5.0.
        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            lastBitrateEstimate = bitrateEstimate;
            // The average is reported once, when ten estimates have been counted
            if (bandwidthEstimateCount == 10) {
                // Runs on the eleventh call, with the mean of the first ten estimates. Afterwards
                // the counter is past 10 and the check stays false.
                reportNetworkList(bandwidthEstimateAvg);
            }
            // Running average of the estimates in Mbit/s
            bandwidthEstimateAvg = ((bandwidthEstimateAvg * bandwidthEstimateCount) + (bitrateEstimate / 1e6)) / (bandwidthEstimateCount + 1);
            bandwidthEstimateCount++;
        }

        // Stores the surface size and reports a Video metric. If no video size has arrived yet, it
        // takes one from the player, so the first report is not 0x0 when the player knows the
        // size.
        @Override
        public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
            lastSurfaceWidth = width;
            lastSurfaceHeight = height;
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }
            if (lastVideoWidth == 0 && lastVideoHeight == 0) {
                if (p.getVideoSize() != null) {
                    // if lastVideoWidth and lastVideoHeight are not set yet but VideoSize is not null, copy the values
                    lastVideoWidth = p.getVideoSize().getWidth();
                    lastVideoHeight = p.getVideoSize().getHeight();
                }
            }
            reportVideoList(lastVideoWidth, lastVideoHeight, lastSurfaceWidth, lastSurfaceHeight, lastDroppedFrames, true, "fullScreenChange");
        }

        // Adds this batch to the running total and reports the total, so droppedframes in the
        // Video metrics only grows.
        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            lastDroppedFrames += droppedFrames;
            reportVideoList(lastVideoWidth, lastVideoHeight, lastSurfaceWidth, lastSurfaceHeight, lastDroppedFrames, true, "droppedFrames");
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, Size videoSize) {
            lastVideoWidth = videoSize.getWidth();
            lastVideoHeight = videoSize.getHeight();
            reportVideoList(lastVideoWidth, lastVideoHeight, lastSurfaceWidth, lastSurfaceHeight, lastDroppedFrames, true, "fullScreenChange");
        }

        // Only records the time. The DRM metric is sent when keys load or when the session manager
        // fails.
        @Override
        public void onDrmSessionAcquired(EventTime eventTime, int state) {
            licenseRequestComplete = System.currentTimeMillis();
        }

        @Override
        public void onDrmKeysLoaded(EventTime eventTime) {
            long keyAdded = System.currentTimeMillis();
            // -1 marks the missing error time, and the key-added metric carries an empty message.
            createDrmMetric(licenseRequestComplete, keyAdded, -1, "");
        }

        @Override
        public void onDrmSessionManagerError(EventTime eventTime, Exception exception) {
            long keyError = System.currentTimeMillis();
            String message = exception.getMessage();
            // -1 marks the missing key-added time; the exception message becomes the metric
            // message.
            createDrmMetric(licenseRequestComplete, -1, keyError, message);
        }

        // Only the rising edge is recorded, and each later true overwrites loadingStart.
        @Override
        public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
            SandLog.d(TAG, "onIsLoadingChanged isLoading: " + isLoading);
            if (isLoading) {
                loadingStart = System.currentTimeMillis();
                SandLog.d(TAG, "onIsLoadingChanged SET loadingStart: " + loadingStart);
            }
        }

        // Sets the manifest timing marks for startup time. Each store method keeps only its first
        // date per session, so repeated loads of the manifest URL change nothing once the start
        // date is set.
        @Override
        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Sand.StreamType streamType = getStreamType();
            String url = loadEventInfo.uri.toString();
            String manifestUrl = currentSession.getMpdUrl();
            boolean isInitiallyLoadingManifest;
            if (null != mediaLoadData.dataType && Sand.DataType.DATA_TYPE_MANIFEST == mediaLoadData.dataType)
                isInitiallyLoadingManifest = true;
            else
                isInitiallyLoadingManifest = false;
            boolean isDashOrHls = false;
            if ((streamType == Sand.StreamType.DASH || streamType == Sand.StreamType.HLS)) {
                isDashOrHls = true;
            }

            if (manifestUrl == null || manifestUrl.isEmpty()) {
                // no manifest URL yet: a DASH or HLS manifest load defines it
                if (isInitiallyLoadingManifest && isDashOrHls) {
                    // Order matters here. The URL is set before collectMisc, which returns at once
                    // without one, and before the store calls, whose maybeReportStartupTime check
                    // may already send StartupTime.
                    currentSession.setMpdUrl(url);
                    storeManifestInitialized();
                    storeManifestStartedDownloading();
                    collectMisc();
                }
            } else if (manifestUrl.equals(url)) {
                storeManifestStartedDownloading();
            }

            // getStreamType reports UNKNOWN while the session has no manifest URL, so loads that
            // start before a URL is set also take this branch.
            if (!isDashOrHls) {
                // we can only think of this callback as "manifest finished downloading" when the content is RTP, MSS, ...
                SandLog.d(TAG, "Media is not DASH or HLS, therefore no manifest, report StartupTime");
                // Both stores keep only their first date, so for such streams the first load start
                // of any kind fixes both marks.
                storeManifestStartedDownloading();
                storeManifestFinishedDownloading();
            }
        }

        @Override
        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            // Do nothing
        }

        // Reports each completed load as an HttpTransaction, and feeds the beacon counter and both
        // fragment load indicators.
        @Override
        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            String url = loadEventInfo.uri.toString();

            Sand.StreamType streamType = getStreamType();
            boolean isManifest = Sand.DataType.DATA_TYPE_MANIFEST == mediaLoadData.dataType;

            if (isManifest && (streamType == Sand.StreamType.DASH || streamType == Sand.StreamType.HLS)) {
                storeManifestFinishedDownloading();
            }

            // t -> timestamp of call (i.e when onLoadCompleted is called)
            // s -> time the response was received
            // d -> Duration of request
            // b -> bytes loaded

            String d = "" + loadEventInfo.loadDurationMs;
            String s;
            String t;
            try {
                // Only the first value of each header is used, and a missing header leaves the
                // field as an empty string.
                List<String> rList = loadEventInfo.responseHeaders.get("X-Android-Received-Millis");
                if (rList != null) {
                    s = rList.get(0);
                } else {
                    s = "";
                }
                List<String> sList = loadEventInfo.responseHeaders.get("X-Android-Sent-Millis");
                if (sList != null) {
                    t = sList.get(0);
                } else {
                    t = "";
                }
            } catch (NullPointerException ex) {
                // A null header map raises the NullPointerException; the fallback then uses the
                // current time as the response time and "0" as the send time.
                s = String.valueOf(getTimestamp());
                t = "0";
            }

            Trace newTraceElement = new Trace();
            newTraceElement.t = getTimestamp();
            newTraceElement.s = s;
            newTraceElement.d = d;
            newTraceElement.b = new String[]{"" + loadEventInfo.bytesLoaded};
            ArrayList<Trace> traceList = new ArrayList<>();
            traceList.add(newTraceElement);

            String type;

            String segmentPath = loadEventInfo.uri.getLastPathSegment();
            // Only last path segments containing "mpd" are labelled MPD, so other manifest names
            // are labelled MediaSegment here. The beacon counter below goes by dataType instead.
            if (segmentPath != null && segmentPath.contains("mpd")) {
                type = "MPD";
            } else {
                type = "MediaSegment";
            }

            // For getTimestamp there is no cast to string needed, because getTime() returns a long.
            HttpTransaction ht = new HttpTransaction(getTimestamp(), currentSession.sandInitTime.getTime());
            ht.tcpid = "-1";
            ht.type = type;
            ht.url = url;
            ht.actualurl = url;
            ht.range = "";
            ht.trequest = t;
            ht.tresponse = s;
            // The status is fixed at "200" and tcpid at "-1"; failed loads arrive in onLoadError,
            // not here.
            ht.responsecode = "200";
            ht.interval = d;
            ht.trace = traceList;
            notifyDelegate("HttpTransaction", Collections.singletonList(ht), MetricSource.EVENT);
            // If manifest, add to beacon counter
            if (mediaLoadData.dataType == Sand.DataType.DATA_TYPE_MANIFEST) {
                beaconCounter.addManifest();
            }

            else if (mediaLoadData.dataType == Sand.DataType.DATA_TYPE_MEDIA) {
                // Calculate FragmentLoadIndicator for Beacon here

                double downloadInMS = loadEventInfo.loadDurationMs;
                // Media time covered by the segment. Example: a 4000 ms segment downloaded in 1000
                // ms adds the pair (1000, 4000) to both indicators.
                double segmentDurationInMS = ((double) mediaLoadData.mediaEndTimeMs - (double) mediaLoadData.mediaStartTimeMs);
                SandLog.d(TAG,"+++++++\n[FragmentLoadIndicator] Calculate new FLI for Beacon: " + beaconFragmentLoadIndicator);
                // Each indicator is created if missing, then fed.
                // The beacon and Misc indicators are separate: collectBeacon clears one and
                // extendedMisc clears the other, so each covers only the segments since its own
                // last send.
                if (beaconFragmentLoadIndicator == null) {
                    beaconFragmentLoadIndicator = new FragmentLoadIndicator();
                }
                beaconFragmentLoadIndicator.add(downloadInMS, segmentDurationInMS);


                SandLog.d(TAG,"+++++++\n[FragmentLoadIndicator] Calculate new FLI for Misc: " + miscFragmentLoadIndicator);
                if (miscFragmentLoadIndicator == null) {
                    miscFragmentLoadIndicator = new FragmentLoadIndicator();
                }
                miscFragmentLoadIndicator.add(downloadInMS, segmentDurationInMS);

                SandLog.d(TAG, "### --------------------");
                SandLog.d(TAG, "### URL: " + url);
                SandLog.d(TAG, "### SegmentDurationInMS: " + segmentDurationInMS + ", DownloadInMS: " + downloadInMS + " => " + beaconFragmentLoadIndicator.getValue());
                beaconCounter.addSegment();
            }
        }

        // Every load error is reported as non-fatal; fatal errors arrive through onPlayerError.
        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            handleNonFatalPlayerErrors(error);
        }

        // Sends a RepSwitch for each format change in DASH or HLS streams. For video it also
        // records the bitrate and updates the playback trace.
        @Override
        public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
            if (player == null) {
                return;
            }
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }
            if (getStreamType() != Sand.StreamType.DASH && getStreamType() != Sand.StreamType.HLS) {
                return;
            }

            String bitrate = null;
            String mediaType = null;
            String to = null;
            String streamTime = "" + p.getContentPosition();

            if (mediaLoadData.trackFormat != null) {
                mediaType = mediaLoadData.trackFormat.sampleMimeType;
                to = mediaLoadData.trackFormat.id;

                // Integer division gives kbit/s text: 2500000 becomes "2500", and a bitrate of -1
                // becomes "0".
                bitrate = mediaLoadData.trackFormat.bitrate / 1000 + "";
                //Bits per second
                if (mediaType != null && mediaType.contains("video")) {
                    currentVideoRepBandwidthBitsPerSecond = mediaLoadData.trackFormat.bitrate;
                }

                SandLog.d(TAG, "[RepSwitch] SampleMimeType: " + mediaType);
                SandLog.d(TAG, "[RepSwitch] To / TrackFormat.id: " + to);
                SandLog.d(TAG, "[RepSwitch] Bitrate: " + mediaLoadData.trackFormat.bitrate);
                SandLog.d(TAG, "[RepSwitch] ContentPosition: " + streamTime);
            }

            if (mediaType == null) {
                // early return, since media type is unsupported
                return;
            }

            // A MIME type that matches none of the three words still produces a RepSwitch, with an
            // empty media label.
            String mediaLabel = "";

            if (mediaType.contains("audio")) {
                mediaLabel = "audio";
            } else if (mediaType.contains("video")) {
                mediaLabel = "video";
            } else if (mediaType.contains("text")) {
                mediaLabel = "text";
            }

            createRepSwitch(streamTime, to, bitrate, mediaLabel);

            if (mediaLabel.equals("video")) {
                String position = String.valueOf(eventTime.currentPlaybackPositionMs);
                Float playbackSpeedFloat = p.getPlaybackSpeed();
                String playbackSpeed;
                if (playbackSpeedFloat != null) {
                    playbackSpeed = String.valueOf(playbackSpeedFloat);
                } else {
                    playbackSpeed = "0.0";
                }
                // The first video format only seeds currentVideoRepBandwidth. Later ones close the
                // open trace element as representation_switch and open a new one at the event's
                // playback position.
                if (!currentVideoRepBandwidth.equals("-1"))  {
                    PlaybackMetricUtil.updateTraceElement("representation_switch");
                    PlaybackMetricUtil.createTraceElement(position, playbackSpeed, "", bitrate);
                }

                currentVideoRepBandwidth = bitrate;
            }
        }

        // The fatal error is reported first (beacon, ErrorMetric, then Misc); only after that is
        // the open trace element closed as failure.
        @Override
        public void onPlayerError(EventTime eventTime, Sand.PlaybackException playbackException) {
            SandLog.d(TAG, "onPlayerError (isReporting: " + isMonitoring() + ")");
            handleFatalPlayerErrors(playbackException);
            PlaybackMetricUtil.updateTraceElement("failure");
        }

        // Drives the startup, stall and trace bookkeeping from the player state.
        @Override
        public void onPlaybackStateChanged(EventTime eventTime, Sand.PlaybackState state) {
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }

            SandLog.d(TAG, "state: " + state);

            if (state == Sand.PlaybackState.STATE_READY) {
                SandLog.d(TAG, "state: STATE_READY");
                // Any BUFFERING that preceded this READY, including the one before playback first
                // starts, becomes a Stalled record.
                if (stallingInitializedTime != -1)
                    calculateStalledDuration();

                // This is the timestamp of the last isLoading=true, not a duration; it is "-1" if
                // loading was never reported.
                String startupTime = Long.toString(loadingStart);
                String position = "" + p.getContentPosition();
                Float playbackSpeedFloat = p.getPlaybackSpeed();
                String playbackSpeed;
                if (playbackSpeedFloat != null) {
                    playbackSpeed = String.valueOf(playbackSpeedFloat);
                } else {
                    playbackSpeed = "0.0";
                }

                // Read before maybeReportStartupTime below, which marks the start times as
                // reported on the first READY.
                boolean isInInitialPlayout = !currentSession.isStartTimesReported();
                // Only the first READY of a session sets the ready date and can complete
                // StartupTime. Later READYs, after seeks or stalls, keep that date.
                if (currentSession.getPlaybackReadyDate() == null) {
                    currentSession.setPlaybackReadyDate(new Date());
                    maybeReportStartupTime();
                }

                // Until the session has reported its start times, each READY opens an
                // initial_playout metric and a trace element at "0". After that, READY only opens
                // a trace element at the current position.
                if (isInInitialPlayout) {
                    PlaybackMetricUtil.createPlaybackMetric(getTimestamp(), currentSession.sandInitTime.getTime(), startupTime, "initial_playout", position);
                    PlaybackMetricUtil.createTraceElement("0", playbackSpeed, "", currentVideoRepBandwidth); // We don't have a distinct mediaType here
                } else {
                    PlaybackMetricUtil.createTraceElement(position, playbackSpeed, "", currentVideoRepBandwidth); // We don't have a distinct mediaType here
                }
            } else if (state == Sand.PlaybackState.STATE_BUFFERING) {
                SandLog.d(TAG, "state: BUFFERING");
                // stalling was started

                stallingInitializedTime = System.currentTimeMillis();

                // Closes the open trace element as rebuffering; the next READY opens a new one.
                PlaybackMetricUtil.updateTraceElement("rebuffering");

            } else if (state == Sand.PlaybackState.STATE_ENDED) {
                SandLog.d(TAG, "state: STATE_ENDED");

                // Closes the playback metric and its trace as end_of_content before the closing
                // RepSwitch is sent.
                reportPlayList("end_of_content");

                /* reporting RepSwitch here (at end_of_content-state) makes sure that we can still display the correct VP at the end of the video. */
                // TO was set to "-1" instead of the repBandwidth
                // The last VideoRepBandwidth has to be reported, otherwise it is reported as UNKNOWN quality.
                createRepSwitch("-1", "-1", currentVideoRepBandwidth, "video"); // Hardcode video to avoid getting the wrong result when audio chunks are loaded during the END state.

                // Prevents reportFinalMetrics from sending a second RepSwitch.
                lastVideoRepBandwidthReported = true;
            } else if (state == Sand.PlaybackState.STATE_IDLE) {
                SandLog.d(TAG, "state: STATE_IDLE");
            }
        }

        // The delegate is told of every change. A pause counts only while the state is READY, so
        // stops caused by buffering or by the end of the content are not reported as pauses.
        @Override
        public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
            SandLog.d(TAG, "IsPlayingChanged: " + (isPlaying ? "PLAYING" : "PAUSED"));

            if (player == null) {
                return;
            }
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }
            notifyDelegateIsPlayingChanged(isPlaying);
            if (!isPlaying) {
                Sand.PlaybackState state = p.getPlaybackState();
                if (state != null && state == Sand.PlaybackState.STATE_READY) {
                    // Closes the current playback metric with user_request; the matching resume
                    // below opens a new one.
                    reportPlayList("user_request");
                    isPaused = true;
                }
            } else {
                if (isPaused) {
                    isPaused = false;

                    String currentPlaybackPosition = String.valueOf(eventTime.currentPlaybackPositionMs);
                    Float playbackSpeedFloat = p.getPlaybackSpeed();
                    String playbackSpeed;
                    if (playbackSpeedFloat != null) {
                        playbackSpeed = String.valueOf(playbackSpeedFloat);
                    } else {
                        playbackSpeed = "0.0";
                    }

                    PlaybackMetricUtil.createPlaybackMetric(getTimestamp(), currentSession.sandInitTime.getTime(), "", "resume", currentPlaybackPosition);
                    PlaybackMetricUtil.createTraceElement(currentPlaybackPosition, playbackSpeed, "", currentVideoRepBandwidth);
                }
            }
        }

        // Seeks and period changes close the current playback metric and open a new "seek" one. It
        // starts at the position playback left (oldPosition), not at newPosition.
        @Override
        public void onPositionDiscontinuity(EventTime eventTime, Sand.PositionInfo oldPosition, Sand.PositionInfo newPosition, Sand.DiscontinuityReason reason) {
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }

            String currentPlaybackPosition = String.valueOf(oldPosition.positionMs);
            Float playbackSpeedFloat = p.getPlaybackSpeed();
            String playbackSpeed;
            if (playbackSpeedFloat != null) {
                playbackSpeed = String.valueOf(playbackSpeedFloat);
            } else {
                playbackSpeed = "0.0";
            }

            if (reason == Sand.DiscontinuityReason.DISCONTINUITY_REASON_SEEK) {
                reportPlayList("user_request");
                PlaybackMetricUtil.createPlaybackMetric(getTimestamp(), currentSession.sandInitTime.getTime(), "", "seek", currentPlaybackPosition);
                PlaybackMetricUtil.createTraceElement(currentPlaybackPosition, playbackSpeed, "", currentVideoRepBandwidth);
            } else if (reason == Sand.DiscontinuityReason.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                if (oldPosition.periodIndex != newPosition.periodIndex) {
                    // Only a change of period index counts; an automatic transition within one
                    // period sends nothing.
                    reportPlayList("end_of_period");
                    PlaybackMetricUtil.createPlaybackMetric(getTimestamp(), currentSession.sandInitTime.getTime(), "", "seek", currentPlaybackPosition);
                    PlaybackMetricUtil.createTraceElement(currentPlaybackPosition, playbackSpeed, "", currentVideoRepBandwidth);
                }
            }
        }

        // Keeps currentMediaItem in step with the player. A null item is passed on as well, and
        // the delegate is told about it.
        @Override
        public void onMediaItemTransition(EventTime eventTime, Sand.MediaItem mediaItem, Sand.MediaItemTransitionReason reason) {
            SandLog.d(TAG, "onMediaItemTransition: " + (mediaItem != null ? mediaItem.uri : "- (" + reason + ")"));
            setCurrentMediaItem(mediaItem);
        }

        // Closes the open stall. Example: buffering at 10000 and READY at 12500 give t = 10000 and
        // stalledDuration "2500". The timer is reset, so a later READY without a new BUFFERING
        // adds nothing.
        private void calculateStalledDuration() {
            long stalledInitializedTime = stallingInitializedTime;
            // reset stalling timer
            stallingInitializedTime = -1;
            long stalledDuration = System.currentTimeMillis() - stalledInitializedTime;

            Stalled stalled = new Stalled();
            stalled.t = stalledInitializedTime;
            stalled.stalledDuration = "" + stalledDuration;
            stalled.mediaType = "video";
            if (streamID != null) {
                stalled.streamID = streamID;
            }
            // Stall records collect here until a sent BufferLevel copies them and clears the list.
            currentSession.stalled.add(stalled);
        }
    };

    // Order matters here. collectStaticInfos fills deviceType and platform before getUserAgent
    // reads them, and the beacon counter starts with the creation time and the initial session's
    // start time.
    public MetricCollector(Context context, MetricCollectorDelegate delegate) {
        this.delegate = delegate;
        collectStaticInfos(context);
        this.referrer = getReferrer(context);
        this.userAgent = getUserAgent(context);
        beaconCounter = new BeaconCounter(getTimestamp(), currentSession.sandInitTime.getTime());
    }

    public WeakReference<SandPlayerInterface> getPlayer() {
        return player;
    }

    // Detaches the listener from a different previous player before attaching it to the new one,
    // so only one player feeds this collector. Setting the same player again only re-attaches the
    // listener. newPlayer must not be null.
    public void setPlayer(SandPlayerInterface newPlayer) {
        if (player != null) {
            SandPlayerInterface p = player.get();
            if (p != null) {
                if (p != newPlayer) {
                    p.setAnalyticsListener(null);
                    SandLog.d(TAG, "Removed old Player");
                }
            }
        }
        player = new WeakReference<>(newPlayer);

        newPlayer.setAnalyticsListener(sandAnalyticsListener);
        SandLog.d(TAG, "Player is set");
    }

    public void startMonitoring() {
        isMonitoring = true;
    }

    public void stopMonitoring() {
        isMonitoring = false;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }

    public SandSession getCurrentSession() {
        return currentSession;
    }

    public String getCustomSessionID() {
        return customSessionID;
    }

    public void setCustomSessionID(String customSessionID) {
        this.customSessionID = customSessionID;
    }

    public Float getBufferLevelThresholdDelayFactor() {
        return bufferLevelThresholdDelayFactor;
    }

    public void setBufferLevelThresholdDelayFactor(Float bufferLevelThresholdDelayFactor) {
        this.bufferLevelThresholdDelayFactor = bufferLevelThresholdDelayFactor;
    }

    public Float getMemoryUsageThresholdDelayFactor() {
        return memoryUsageThresholdDelayFactor;
    }

    public void setMemoryUsageThresholdDelayFactor(Float memoryUsageThresholdDelayFactor) {
        this.memoryUsageThresholdDelayFactor = memoryUsageThresholdDelayFactor;
    }

    public Float getLiveLatencyThresholdDelayFactor() {
        return liveLatencyThresholdDelayFactor;
    }

    public void setLiveLatencyThresholdDelayFactor(Float liveLatencyThresholdDelayFactor) {
        this.liveLatencyThresholdDelayFactor = liveLatencyThresholdDelayFactor;
    }

    // Tells the delegate before the replacement when the URI changes or when the new item is null;
    // the first item after null is taken silently. A non-null URI becomes the session's manifest
    // URL and marks manifest loading as initialized if that is not set yet.
    public void setCurrentMediaItem(Sand.MediaItem currentMediaItem) {
        if (currentMediaItem != null) {
            if (this.currentMediaItem != null && !Objects.equals(this.currentMediaItem.uri, currentMediaItem.uri)) {
                delegate.metricCollectorWillReplaceCurrentMediaItem(this, currentMediaItem);
            }
        } else {
            Log.d(TAG, "Null MediaItem set");
            delegate.metricCollectorWillReplaceCurrentMediaItem(this, null);

        }
        this.currentMediaItem = currentMediaItem;
        if (currentMediaItem != null && currentMediaItem.uri != null) {
            String manifestUrl = currentMediaItem.uri.toString();
            SandLog.d(TAG, "setCurrentMediaItem: New MediaItem available with URI: " + manifestUrl);
            currentSession.setMpdUrl(manifestUrl);
            storeManifestInitialized();
        }
    }

    // Starts a new session, dropping the previous one's dates, previous values and stall records,
    // and takes the manifest URL from the player's current item. Unlike setCurrentMediaItem, it
    // does not mark manifest loading as initialized. Listener state such as the bandwidth mean and
    // the dropped-frame total carries over.
    public void initSession() {
        // init session
        if (customSessionID != null) {
            currentSession = new SandSession(customSessionID);
        } else {
            currentSession = new SandSession();
        }
        WeakReference<SandPlayerInterface> weakReferencePlayer = player;
        if (weakReferencePlayer == null) {
            return;
        }
        SandPlayerInterface exoPlayer = weakReferencePlayer.get();
        if (exoPlayer == null) {
            return;
        }
        Sand.MediaItem mediaItem = exoPlayer.getCurrentMediaItem();
        if (mediaItem != null && mediaItem.uri != null) {
            String manifestUrl = mediaItem.uri.toString();
            currentSession.setMpdUrl(manifestUrl);
        }
    }

    // Fills oscpu, os, platform and deviceType once. A failed /proc/cpuinfo read is logged and
    // leaves oscpu as just the Android version.
    private void collectStaticInfos(Context context) {
        try {
            cpuInfo = getCPUInfo();
        } catch (IOException e) {
            SandLog.e(TAG, "error getting os and cpu infos " + e);
        }

        // Get OS and CPU String
        StringBuilder osCpuInfoBuilder = new StringBuilder();

        if (cpuInfo != null) {
            if (cpuInfo.get(CPU_MODEL_STRING) != null) {
                osCpuInfoBuilder.append(cpuInfo.get(CPU_MODEL_STRING)).append(" ");
            }
        }

        osCpuInfoBuilder.append("Android ").append(ANDROID_VERSION);
        oscpu = osCpuInfoBuilder.toString();

        os = "Android " + ANDROID_VERSION;

        // Device Info
        if (Build.MODEL.startsWith("AFT")) { // FIRE TV
            platform = "FireTV";
        } else if (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")) {
            platform = "FireOS";
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            platform = "Android TV";
        } else {
            platform = "Android " + DeviceUtils.getSystemDeviceInfo(context, DeviceUtils.Property.TYPE);
        }

        deviceType = DeviceUtils.getSystemDeviceInfo(context, DeviceUtils.Property.HARDWARE_MODEL);
    }

    /**
     * Get information about CPU from /proc/cpuinfo
     *
     * @return Map containing information about CPU
     */
    public static Map<String, String> getCPUInfo() throws IOException {
        // Each "key: value" line becomes an entry. Spaces in the key turn into underscores, "model
        // name" is stored under cpu_model with runs of whitespace collapsed, and text after a
        // second colon is dropped. Repeated keys keep their last value. Example: "model name\t:
        // ARMv7  Processor" gives cpu_model = "ARMv7 Processor". An IOException from opening or
        // reading the file goes to the caller.
        BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String str;

        Map<String, String> output = new HashMap<>();
        while ((str = br.readLine()) != null) {
            String[] data = str.split(":");
            if (data.length > 1) {
                String key = data[0].trim().replace(" ", "_");
                if (key.equals("model_name")) {
                    key = CPU_MODEL_STRING;
                }
                String value = data[1].trim();

                if (key.equals(CPU_MODEL_STRING)) {
                    value = value.replaceAll("\\s+", " ");
                }

                output.put(key, value);
            }
        }

        br.close();
        return output;
    }


    // Example: app label "Player", version name "2.1" and version code 15 give "Player 2.1 (15)".
    // Without package info, only the label is returned.
    public String getReferrer(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return getAppName(context);
        } else {
            return getAppName(context) + " " + getVersionName(packageInfo) + " (" + getVersionCode(packageInfo) + ")";
        }
    }

    // Logs and returns null when the package manager cannot find this app's own package.
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SandLog.e(TAG, "Not able to get PackageManager: " + e.getLocalizedMessage());
        }

        return packageInfo;
    }

    public String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getVersionName(PackageInfo packageInfo) {
        return packageInfo.versionName;
    }

    // API 28 and later read the long version code; older releases use the int field.
    public long getVersionCode(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= 28) {
            return packageInfo.getLongVersionCode();
        } else {
            return packageInfo.versionCode;
        }
    }

    // Example: "Player/2.1.15 <deviceType> <platform>/<release>". It relies on collectStaticInfos
    // having filled deviceType and platform first.
    public String getUserAgent(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return getAppName(context);
        } else {
            return getAppName(context) + "/" + getVersionName(packageInfo) + "." + getVersionCode(packageInfo) + " " + deviceType + " " + platform + "/" + ANDROID_VERSION;
        }
    }

    // Every metric timestamp comes from here; because the method is protected, a subclass can
    // supply another clock.
    protected long getTimestamp() {
        return System.currentTimeMillis();
    }

    // Posts to handler instead of calling, so the delegate runs on the looper of the collector's
    // creating thread, after the current callback returns.
    private void notifyDelegate(String metricType, List<BaseMetric> metricList, MetricSource metricSource) {
        handler.post(() -> delegate.metricCollectorDidCollectMetric(this, metricType, metricList, metricSource));
    }

    private void notifyDelegateIsPlayingChanged(boolean isPlaying) {
        handler.post(() -> delegate.metricCollectorDidChangeIsPlaying(this, isPlaying));
    }

    // Runs only when mcdnType is "DNS". The HEAD request is asynchronous: cdnValue changes later
    // on an OkHttp callback thread, and a response without the header resets it to the default. A
    // failure only logs and keeps the old value.
    public void fetchCDN() {
        // The CDN is read from the "cdn" header of a HEAD request to the manifest
        if (mcdnType != null && mcdnType.equals("DNS")) {
            SandLog.d(TAG, "CDN Task Go");
            String mpdUrl = currentSession.getMpdUrl();

            if (mpdUrl == null || mpdUrl.length() <= 8) { // too short to be more than a scheme like http:// or https://
                return;
            }

            Request request = new Request.Builder()
                    .url(mpdUrl)
                    .head()
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    SandLog.e(TAG, "Error updateCurrentCDNIntervalTask! " + e);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    String respCdn = response.header("cdn");
                    if (respCdn != null) {
                        cdnValue = respCdn;
                        SandLog.i(TAG, "updated cdn to " + cdnValue);
                    } else {
                        SandLog.i(TAG, "no cdn value received. Current cdn value was " + cdnValue + " manifest url is " + mpdUrl + " changing to " + CDN_DEFAULT_VALUE);
                        cdnValue = CDN_DEFAULT_VALUE;
                    }
                    response.close();
                }
            });
        }
    }

    // Buffer level and live edge delay are posted to the main thread, while memory and the QoE
    // score are handled now on the calling thread. So this call's buffer level reaches the
    // estimator only after this score was taken. With checkThreshold false, every value that can
    // be read is sent.
    public void collectFetchMetrics(boolean checkThreshold) {
        SandLog.d(TAG, "Collect All Player Metrics (Fetch) " + (checkThreshold ? "with Threshold" : "FORCED"));
        collectBufferLevel(checkThreshold);
        collectLiveEdgeDelay(checkThreshold);
        collectMemoryUsage(checkThreshold);
        createQoeMetric();
    }

    // Buffer level in ms: the player's total buffered duration, or, when that is null, buffered
    // position minus current position. Example: position 30000 and buffered position 42000 give
    // 12000. The sample always reaches the QoE estimator; the threshold gates only the sending.
    private void collectBufferLevel(boolean checkThreshold) {
        mainHandler.post(() -> {
            if (player == null) {
                return;
            }
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }
            Long totalBufferedDuration = p.getTotalBufferedDuration();

            long bufferLevel;

            if (totalBufferedDuration == null) {
                Long currentPosition = p.getCurrentPosition(); // get streamPosition
                Long bufferedPosition = p.getBufferedPosition(); // position up to which media is buffered
                if (currentPosition == null || bufferedPosition == null) {
                    return;
                }
                bufferLevel = bufferedPosition - currentPosition;
                SandLog.d(TAG, "Calculated Buffer: " + bufferLevel);
            } else {
                SandLog.d(TAG, "Total Buffer: " + totalBufferedDuration);
                bufferLevel = totalBufferedDuration;
            }
            BufferLevel level = new BufferLevel(getTimestamp(), currentSession.sandInitTime.getTime());
            // For getTimestamp there is no cast to string needed, because getTime() returns a long.
            level.level = "" + bufferLevel;
            level.bufferType = "video";
            // Stalls since the last sent BufferLevel ride along. They are cleared only after a
            // send, so skipped samples keep them for the next one.
            level.stalled = currentSession.getDeepCopyOfStalled();
            qoeEstimator.addBufferLevelMetric(level);

            if (checkThreshold && !isBufferLevelAboveDelayThreshold(bufferLevel)) {
                SandLog.v(TAG, "Not collecting BufferLevel");
                return;
            }
            SandLog.v(TAG, "Collect BufferLevel");
            notifyDelegate("BufferLevel", Collections.singletonList(level), MetricSource.FETCH);
            // update sendBufferLevel
            currentSession.setPreviousBufferLevel(bufferLevel);
            currentSession.stalled.clear();
        });
    }

    // Sends nothing when the player reports no live latency; otherwise the latency is gated the
    // same way as the buffer level.
    private void collectLiveEdgeDelay(boolean checkThreshold) {
        mainHandler.post(() -> {
            if (player == null) {
                return;
            }
            SandPlayerInterface p = player.get();
            if (p == null) {
                return;
            }
            Long liveLatency = p.getLiveLatency();
            SandLog.d(TAG, "LiveLatency: " + liveLatency);

            if (liveLatency == null) {
                return;
            }
            if (checkThreshold && !isLiveEdgeDelayAboveDelayThreshold(liveLatency)) {
                SandLog.v(TAG, "Not collecting LiveEdgeDelay");
                return;
            }
            SandLog.v(TAG, "Collect LiveEdgeDelay");
            LiveEdgeDelay liveEdgeDelay = new LiveEdgeDelay(getTimestamp(), currentSession.sandInitTime.getTime());
            liveEdgeDelay.delay = "" + liveLatency;
            notifyDelegate("LiveEdgeDelay", Collections.singletonList(liveEdgeDelay), MetricSource.FETCH);
            // update sendPlaybackEndDelay
            currentSession.setPreviousLiveLatency(liveLatency);
        });
    }

    // Measures this process's Java heap, not device memory: used is totalMemory minus freeMemory,
    // and total is maxMemory.
    private void collectMemoryUsage(boolean checkThreshold) {
        Runtime runtime = Runtime.getRuntime();
        // Get current size of heap in bytes
        long heapSize = runtime.totalMemory();
        // Get amount of free memory within the heap in bytes. This size will increase
        // after garbage collection and decrease as new objects are created.
        long heapFreeSize = runtime.freeMemory();
        // Get maximum size of heap in bytes. The heap cannot grow beyond this size.
        // Any attempt will result in an OutOfMemoryError.
        long heapMaxSize = runtime.maxMemory();
        long heapAllocatedSize = heapSize - heapFreeSize;

        // update sendCurrentMemoryUsage
        if (!checkThreshold || isMemoryUsageAboveDelayThreshold(heapAllocatedSize)) {
            SandLog.v(TAG, "Collect Memory");
            Memory memory = new Memory(getTimestamp(), currentSession.sandInitTime.getTime());
            memory.total = heapMaxSize;
            memory.used = heapAllocatedSize;
            notifyDelegate("Memory", Collections.singletonList(memory), MetricSource.FETCH);
            currentSession.setPreviousMemory(heapAllocatedSize);
        } else {
            SandLog.v(TAG, "Not collecting Memory");
        }
    }

    // Sends when the change is at least the previous sent level times the factor. Example:
    // previous 10000 and factor 0.2 give a threshold of 2000, so 11500 (change 1500) is skipped
    // and 12500 is sent. With no previous value, no factor, or a previous value of 0, every sample
    // passes.
    private boolean isBufferLevelAboveDelayThreshold(long bufferLevel) {
        Long previousBufferLevel = currentSession.getPreviousBufferLevel();
        if (previousBufferLevel != null && bufferLevelThresholdDelayFactor != null) {
            long change = Math.abs(bufferLevel - previousBufferLevel);
            double newThreshold = ((double) previousBufferLevel) * (double) bufferLevelThresholdDelayFactor;
            int compare = Double.compare(change, newThreshold);
            SandLog.d(TAG, "BufferLevel change: " + change + " threshold: " + newThreshold + " compare:" + (compare >= 0) + "");

            return (compare >= 0);
        }
        return true;
    }

    // Same rule as the buffer level check, measured against the last sent latency.
    private boolean isLiveEdgeDelayAboveDelayThreshold(long liveLatency) {
        Long previousLiveLatency = currentSession.getPreviousLiveLatency();
        if (previousLiveLatency != null && liveLatencyThresholdDelayFactor != null) {
            long change = Math.abs(liveLatency - previousLiveLatency);
            double newThreshold = ((double) previousLiveLatency) * (double) liveLatencyThresholdDelayFactor;
            int compare = Double.compare(change, newThreshold);
            SandLog.d(TAG, "LiveEdgeDelay change: " + change + " threshold: " + newThreshold + " compare:" + (compare >= 0) + "");

            return compare >= 0;
        }
        return true;
    }

    // Same relative rule in bytes: previous 100000000 and factor 0.1 need a change of at least
    // 10000000.
    private boolean isMemoryUsageAboveDelayThreshold(long allocatedSize) {
        Long previousMemory = currentSession.getPreviousMemory();
        if (previousMemory != null && memoryUsageThresholdDelayFactor != null) {
            double thresholdDelta = ((double) previousMemory) * (double) memoryUsageThresholdDelayFactor;
            return Math.abs(allocatedSize - previousMemory) >= thresholdDelta;
        }
        return true;
    }

    // Returns UNKNOWN when there is no manifest URL, no live player, or a player that cannot
    // classify the URI; otherwise the player decides from the manifest URI.
    public Sand.StreamType getStreamType() {
        String path = currentSession.getMpdUrl();
        if (path == null) {
            return Sand.StreamType.UNKNOWN;
        } else {
            if (player == null) {
                return Sand.StreamType.UNKNOWN;
            }
            Uri uri = Uri.parse(path);
            SandPlayerInterface p = player.get();
            if (p == null) {
                return Sand.StreamType.UNKNOWN;
            }
            Sand.StreamType type = p.getStreamType(uri);
            // If the player does not know the type, we return UNKNOWN
            if (type == null) {
                return Sand.StreamType.UNKNOWN;
            } else {
                return type;
            }
        }
    }

    // Misc
    public void collectMisc() {
        // Nothing is sent until the session has a manifest URL. The URL is captured now, while the
        // other fields are read later on the main thread.
        String mpdUrl = currentSession.getMpdUrl();
        if (mpdUrl == null) {
            return;
        }
        mainHandler.post(() -> {
            String streamType = getStreamType().toString();
            Misc misc = new Misc(getTimestamp(), currentSession.sandInitTime.getTime());
            // For getTimestamp there is no cast to string needed, because getTime() returns a long.
            misc.type = streamType;        // syst_modus const
            misc.streamtype = streamType;  // syst_modus const

            misc.version = "1.0.3";       // version const
            misc.locale = Locale.getDefault().toString();
            misc.oscpu = oscpu;
            misc.os = os;
            misc.platform = platform;
            misc.deviceType = deviceType;
            misc.timezone = TimeZone.getDefault().getID();
            misc.manifest = mpdUrl;

            misc.referrer = referrer;
            misc.userAgent = userAgent;

            WeakReference<SandPlayerInterface> weakReferencePlayer = player;
            if (weakReferencePlayer != null) {
                SandPlayerInterface p = weakReferencePlayer.get();
                if (p != null) {
                    String playerName = p.getPlayerName();
                    String version = p.getPlayerVersion();
                    // Example: a null name with version "2.0" gives "Unknown Player 2.0"; a
                    // missing version leaves a trailing space.
                    misc.player = (playerName == null ? "Unknown Player" : playerName) + " " + (version == null ? "" : version);
                }
            }

            if (useExtendedMisc) {
                extendedMisc(misc);
            }
            notifyDelegate("Misc", Collections.singletonList(misc), MetricSource.FETCH);
        });
    }


    // currentLevel is chosen in steps: -1, then the last video format's bitrate if positive, then
    // the player's current video format bitrate, which wins whenever it is present.
    private void extendedMisc(Misc misc) {
        misc.streamID = "unknown";
        if (streamID != null) {
            misc.streamID = streamID;
        }
        misc.mcdnType = mcdnType;
        misc.cdn = cdnValue;
        misc.currentLevel = -1;

        // FragmentLoadIndicator: Add value and clear FragmentLoadIndicator
        if (miscFragmentLoadIndicator != null) {
            misc.fragmentLoadIndicator = miscFragmentLoadIndicator.getValue();
        }
        SandLog.d(TAG, "Send Misc FragmentLoadIndicator: " + miscFragmentLoadIndicator);
        // Cleared even when null, so the next Misc covers only the segments completed after this
        // one.
        this.miscFragmentLoadIndicator = null;

        if (currentVideoRepBandwidthBitsPerSecond > 0) {
            misc.currentLevel = currentVideoRepBandwidthBitsPerSecond;
        }
        misc.bandwidthEstimate = lastBitrateEstimate;

        WeakReference<SandPlayerInterface> weakReferencePlayer = player;
        if (weakReferencePlayer != null) {
            SandPlayerInterface p = weakReferencePlayer.get();
            if (p != null) {
                Boolean isLive = p.getIsLive();
                if (isLive != null) {
                    misc.isLive = (isLive) ? 1 : 0;
                }
                SandAnalyticsListener.Format videoFormat = p.getVideoFormat();
                if (videoFormat != null) {
                    misc.currentLevel = videoFormat.bitrate;
                }
            }
        }
    }

    // ErrorMetric
    public void reportErrorMetric(String category, int code, String msg, String url, boolean fatal) {
        // Adds the error to the QoE estimator and sends it, counts fatal ones for the next beacon,
        // and then requests Misc.
        ErrorMetric errorMetric = new ErrorMetric(getTimestamp(), currentSession.sandInitTime.getTime());
        // For getTimestamp there is no cast to string needed, because getTime() returns a long.
        errorMetric.type = category;
        errorMetric.code = "" + code;
        errorMetric.message = msg;
        errorMetric.url = url;
        errorMetric.fatal = "" + fatal;
        qoeEstimator.addErrorMetric(errorMetric);
        notifyDelegate("ErrorMetric", Collections.singletonList(errorMetric), MetricSource.EVENT);

        // Increment Beacon Counter
        if (fatal) {
            beaconCounter.addFatal();
        }

        // !important -> Add Misc after ErrorMetric has been added
        collectMisc();
    }

    // StartupTime
    public void maybeReportStartupTime() {
        // Sends StartupTime once, guarded by the session flag. It needs both the manifest loading
        // start date and the playback ready date, and it is retried from the store methods and
        // from the first READY until both exist.
        if (currentSession.isStartTimesReported()) {
            return;
        }
        SandLog.d(TAG, "STARTUPTIME: Ready to send out StartupTime?");
        Date manifestLoadingStartedDate = currentSession.getManifestLoadingStartedDate();
        Date playbackReadyDate = currentSession.getPlaybackReadyDate();

        if (manifestLoadingStartedDate != null && playbackReadyDate != null) {

            // 0 stands for an unknown initialization time.
            long initializedTime = 0L;
            Date manifestLoadingInitializedDate = currentSession.getManifestLoadingInitializedTime();
            if (manifestLoadingInitializedDate != null) {
                initializedTime = manifestLoadingInitializedDate.getTime();
            }

            long loadingStarted = manifestLoadingStartedDate.getTime();
            long playbackReady = playbackReadyDate.getTime();

            SandLog.d(TAG, "STARTUPTIME: Yes, Ready to send out!");
            // collectMisc passes through the main thread before notifying, while createStartupTime
            // posts directly, so the delegate can receive StartupTime before this Misc.
            collectMisc();
            createStartupTime(initializedTime, loadingStarted, playbackReady);

            currentSession.setStartTimesReported(true);
        }
    }

    // startupTime is canPlay minus the manifest loading start, which is passed in as
    // manifestLoaded. Example: loading started at 1000 and ready at 3500 give 2500 ms.
    private void createStartupTime(long manifestLoadingInitialized, long manifestLoaded, long canPlay) {
        StartupTime startupTime = new StartupTime(getTimestamp(), currentSession.sandInitTime.getTime());
        startupTime.setManifestLoadingInitialized(manifestLoadingInitialized);
        startupTime.setManifestLoaded(manifestLoaded);
        startupTime.setCanPlay(canPlay);
        startupTime.setStartupTime(canPlay - manifestLoaded);

        qoeEstimator.addStartupTimeMetric(startupTime);

        notifyDelegate("StartupTime", Collections.singletonList(startupTime), MetricSource.EVENT);
    }

    // Network
    public void reportNetworkList(double downlink) {
        // downlink is the Mbit/s mean from onBandwidthEstimate; the connection type is left empty.
        mainHandler.post(() -> {
            Network network = new Network(getTimestamp(), currentSession.sandInitTime.getTime());
            // For getTimestamp there is no cast to string needed, because getTime() returns a long.
            network.downlink = downlink;
            network.effectivetype = getNetworkClass();
            network.rtt = "-1"; //The rtt attribute returns the estimated effective round-trip time of the current connection, rounded to the nearest multiple of 25 milliseconds. Is currently not measured.
            network.connectiontype = "";
            notifyDelegate("Network", Collections.singletonList(network), MetricSource.FETCH);
        });
    }

    // Maps the player's connection type to a label; no player, no type or an unlisted type give
    // "Unknown".
    public String getNetworkClass() {
        SandPlayerInterface p;
        if (player == null) {
            return UNKNOWN_STRING;
        } else {
            p = player.get();
        }

        if (p == null) {
            return UNKNOWN_STRING;
        }

        Sand.NetworkConnectionType networkConnectionType = p.getNetworkConnectionType();

        if (networkConnectionType == null) {
            return UNKNOWN_STRING;
        }

        switch (networkConnectionType) {
            case CELLULAR_2G:
                return "2G";
            case CELLULAR_3G:
                return "3G";
            case CELLULAR_4G:
                return "4G";
            case CELLULAR_WIFI:
                return "Wifi";
            case NONE:
                return "None";
            default:
                return UNKNOWN_STRING;
        }
    }

    // Video
    public void reportVideoList(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight, int droppedFrames, boolean fullscreen, String eventType) {
        // Also stores the size in the collector's own fields, which the next RepSwitch reports as
        // its width and height. duration and seekTime are always -1 here.
        lastVideoHeight = videoHeight;
        lastVideoWidth = videoWidth;

        Video video = new Video(getTimestamp(), currentSession.sandInitTime.getTime());
        video.videowidth = "" + videoWidth;
        video.videoheight = "" + videoHeight;
        video.elementwidth = "" + surfaceWidth;
        video.elementheight = "" + surfaceHeight;
        video.droppedframes = "" + droppedFrames;
        video.fullscreen = "" + fullscreen;
        video.duration = "-1";
        video.seekTime = -1;
        video.eventType = eventType;
        qoeEstimator.addVideoMetric(video);
        notifyDelegate("Video", Collections.singletonList(video), MetricSource.EVENT);
    }

    // DRM
    public void createDrmMetric(long licenseRequestComplete, long keyAdded, long keyError, String message) {
        // A value of -1 marks a timestamp that did not occur, such as keyError after a successful
        // key load.
        Drm drm = new Drm(getTimestamp(), currentSession.sandInitTime.getTime());
        drm.keyAdded = keyAdded;
        drm.keyError = keyError;
        drm.licenseRequestComplete = licenseRequestComplete;
        drm.message = message;

        drm.keySystem = drmScheme == null ? "" : drmScheme;
        drm.licenseURL = licenseURL != null ? licenseURL : "";

        notifyDelegate("DRM", Collections.singletonList(drm), MetricSource.EVENT);
    }

    // RepSwitch

    /**
     * A representation switch happened!
     *
     * @param mt          the media time of the switch
     * @param to          the id of the new representation
     * @param tobandwidth the bandwidth of the new representation
     * @param mediaLabel  the media type ("audio", "video", "text" or "")
     */
    public void createRepSwitch(String mt, String to, String tobandwidth, String mediaLabel) {
        // Ignored for anything but DASH or HLS, including while the stream type is UNKNOWN. The
        // number check on to only logs a warning, and the text is sent as given.
        if (getStreamType() != Sand.StreamType.DASH && getStreamType() != Sand.StreamType.HLS) {
            return;
        }

        try {
            if (to != null) {
                Long.parseLong(to);
            }
        } catch (NumberFormatException e) {
            SandLog.w(TAG, "RepSwitch 'to' is not a number: " + e.getLocalizedMessage());
        }
        RepSwitch repSwitch = new RepSwitch(getTimestamp(), currentSession.sandInitTime.getTime());
        repSwitch.mt = mt;
        repSwitch.to = to;
        repSwitch.tobandwidth = tobandwidth;
        repSwitch.mediatype = mediaLabel;
        // Width and height come from the last reportVideoList call, not from this representation.
        repSwitch.height = lastVideoHeight;
        repSwitch.width = lastVideoWidth;
        qoeEstimator.addRepSwitchMetric(repSwitch);
        notifyDelegate("RepSwitch", Collections.singletonList(repSwitch), MetricSource.EVENT);
    }

    /**
     * Creates a QOE Metric and passes it to the delegate
     */
    public void createQoeMetric() {
        // Each score covers only the metrics added since the previous score, because the estimator
        // is reset right after.
        Qoe qoeMetric = new Qoe(getTimestamp(), currentSession.sandInitTime.getTime());

        double qoeScore = qoeEstimator.calculateQoeScore();
        qoeMetric.setScore(qoeScore);
        qoeMetric.setType(Qoe.Type.OBJECTIVE);

        Log.d(TAG, "QoE Score: " + qoeScore);
        notifyDelegate("Qoe", Collections.singletonList(qoeMetric), MetricSource.EVENT);
        qoeEstimator.resetQoeMetrics();
    }

    // PlayList
    public void reportFinalMetrics() {
        // Closes the playback metric as metrics_collection_end. Unless end_of_content already sent
        // one, it also sends a closing RepSwitch with the last video bitrate.
        reportPlayList("metrics_collection_end");
        if (!lastVideoRepBandwidthReported) {
            createRepSwitch("-1", "-1", currentVideoRepBandwidth, "video");
        }
    }

    // Builds the playback metric and its trace, then resets the shared state of the util. Jackson
    // converts each trace map into a RenderingPeriod. If either part is null nothing is sent, but
    // the state is still reset.
    public void reportPlayList(String event) {
        Playback playback = PlaybackMetricUtil.preparePlayBackMetric(event);
        // The trace's elements become the playback's rendering periods
        List<Map> traceList = PlaybackMetricUtil.prepareTrace();

        // Reset all the values in PlaybackMetricUtil
        PlaybackMetricUtil.resetValues();

        if (playback != null && traceList != null) {
            for (Map traceElement : traceList) {
                playback.renderingPeriod.add(new ObjectMapper().convertValue(traceElement, RenderingPeriod.class));
            }
            notifyDelegate("Playback", Collections.singletonList(playback), MetricSource.EVENT);
        }
    }

    // Beacon + BeaconCounter
    public void collectBeacon() {
        // Runs on the main thread. It takes the counters and resets them, fills the stream and CDN
        // fields, and clears the beacon fragment load indicator after sending, so the next beacon
        // covers only new segments.
        mainHandler.post(() -> {
            Beacon beacon = beaconCounter.getBeaconAndReset(getTimestamp(), currentSession.sandInitTime.getTime());
            beacon.customerID = customerID;
            beacon.streamID = streamID;
            beacon.manifest = currentSession.getMpdUrl();
            beacon.mcdnType = mcdnType;
            beacon.cdn = cdnValue;
            beacon.currentLevel = currentVideoRepBandwidthBitsPerSecond;
            // Fixed default, replaced by the player's name when it has one; currentLevel is
            // likewise replaced by the player's current video format bitrate.
            beacon.playerType = "ExoPlayer";

            // FragmentLoadIndicator: Add value and clear FragmentLoadIndicator
            if(beaconFragmentLoadIndicator != null) {
                beacon.fragmentLoadIndicator = beaconFragmentLoadIndicator.getValue();
            }

            // PlayerType
            WeakReference<SandPlayerInterface> weakReferencePlayer = player;
            if (weakReferencePlayer != null) {
                SandPlayerInterface p = weakReferencePlayer.get();
                if (p != null) {
                    String playerName = p.getPlayerName();
                    if (playerName != null)
                        beacon.playerType = playerName;
                    SandAnalyticsListener.Format videoFormat = p.getVideoFormat();
                    if (videoFormat != null) {
                        beacon.currentLevel = videoFormat.bitrate;
                    }
                }
            }
            notifyDelegate("Beacon", Collections.singletonList(beacon), MetricSource.CUSTOM);
            beaconFragmentLoadIndicator = null;
        });
    }

    /*
    * Error Handling
    * */
    public void handleFatalPlayerErrors(Sand.PlaybackException error) {
        // Posts the beacon first. When this runs on the main thread, the posted beacon runs after
        // reportErrorMetric has counted the fatal error, so that beacon includes it.
        String category = error.getErrorCodeName();
        String msg = error.getMessage();
        String url = error.uri;
        int code = error.errorCode;

        collectBeacon();
        reportErrorMetric(category, code, msg, url, true);
    }

    // Non-fatal errors always use code -1. For an IOException the category is fixed, and the URL
    // is read by reflection from a public dataSpec field and its public uri field, if the
    // exception's class has them.
    public void handleNonFatalPlayerErrors(Exception error) {
        String msg = error.getMessage();
        String url = null;
        String category;
        int code = -1;
        if(error instanceof IOException) {
            IOException ioException = (IOException) error;
            SandLog.e(TAG, "Non Fatal error: " + ioException.getLocalizedMessage());

            if (ioException.getCause() != null) {
                SandLog.e(TAG, "Non Fatal Cause: " + ioException.getCause().toString());
            }

            try {
                // getField finds public fields only; a class without them throws
                // NoSuchFieldException, and the URL stays null.
                java.lang.reflect.Field dataSpecField = ioException.getClass().getField("dataSpec");
                Object dataSpecObj = dataSpecField.get(ioException);
                if(dataSpecObj != null) {
                    java.lang.reflect.Field uriField = dataSpecObj.getClass().getField("uri");
                    Object uriObj = uriField.get(dataSpecObj);
                    if(uriObj instanceof Uri) {
                        Uri uri = (Uri) uriObj;
                        url =  uri.toString();
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException exception) {
                // no accessible data spec: the error is reported without URL
            }
            category = "IOException";
        } else {
            category = error.getClass().getSimpleName();
        }
        reportErrorMetric(category, code, msg, url, false);
    }

    /*
    * Various storage methods
    * */
    private void storeManifestInitialized() {
        // Each store method keeps the first timestamp of the session, so repeated loads never move
        // it.
        if (currentSession.getManifestLoadingInitializedTime() == null) {
            currentSession.setManifestLoadingInitializedTime(new Date(System.currentTimeMillis()));
            SandLog.d(TAG, "onLoadStarted SET manifestLoadingInitializedTime: " + currentSession.getManifestLoadingInitializedTime());
        }
    }

    // A newly stored start date may complete the StartupTime conditions, so the check runs right
    // away.
    private void storeManifestStartedDownloading() {
        if (currentSession.getManifestLoadingStartedDate() == null) {
            currentSession.setManifestLoadingStartedDate(new Date());
            // Check if other metrics are needed
            maybeReportStartupTime();
        }
    }

    // maybeReportStartupTime does not read this date; the call only retries the report.
    private void storeManifestFinishedDownloading() {
        if (currentSession.getManifestLoadedDate() == null) {
            currentSession.setManifestLoadedDate(new Date());
            // Check if other metrics are needed
            maybeReportStartupTime();
        }
    }

    /**
     * Delegate
     */
    public interface MetricCollectorDelegate {

        /**
         * Describes the event that media item has changed.
         *
         * @param collector the collector whose media item changes
         * @param item      the new media item
         */
        void metricCollectorWillReplaceCurrentMediaItem(MetricCollector collector, Sand.MediaItem item);

        /**
         * Describes the event that the metrics were collected
         *
         * @param collector  the collector for which the metrics were collected
         * @param metricType the metric type of the collected metrics
         * @param metrics    the collected metrics
         * @param metricSource  how the metrics where collected
         */
        void metricCollectorDidCollectMetric(MetricCollector collector, String metricType, List<BaseMetric> metrics, MetricSource metricSource);

        /**
         * Describes the event that the playing state was changed
         *
         * @param collector the collector for which the playing state has changed
         * @param isPlaying the current playing state
         */
        void metricCollectorDidChangeIsPlaying(MetricCollector collector, boolean isPlaying);
    }

}
