/*
 * Converts raw player events, grouped by event name, into a flat list of Metric objects tagged
 * with two parts of an identifier string. extract walks a fixed set of event names in a fixed
 * order, copies each payload map's fields into the matching model object, and wraps it in a Metric
 * labelled with the event name. The result lists all RepSwitch metrics first, then BufferLevel,
 * HttpTransaction, Playback, Misc, Video, Network, LiveEdgeDelay, ErrorMetric, StartupTime, DRM
 * and Memory, whatever order the input map has. Any exception during the walk discards everything
 * built so far and yields null.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import de.fraunhofer.fokus.fame.sand.model.BufferLevel;
import de.fraunhofer.fokus.fame.sand.model.Drm;
import de.fraunhofer.fokus.fame.sand.model.ErrorMetric;
import de.fraunhofer.fokus.fame.sand.model.HttpTransaction;
import de.fraunhofer.fokus.fame.sand.model.LiveEdgeDelay;
import de.fraunhofer.fokus.fame.sand.model.Memory;
import de.fraunhofer.fokus.fame.sand.model.Metric;
import de.fraunhofer.fokus.fame.sand.model.Misc;
import de.fraunhofer.fokus.fame.sand.model.Network;
import de.fraunhofer.fokus.fame.sand.model.Playback;
import de.fraunhofer.fokus.fame.sand.model.RenderingPeriod;
import de.fraunhofer.fokus.fame.sand.model.RepSwitch;
import de.fraunhofer.fokus.fame.sand.model.Stalled;
import de.fraunhofer.fokus.fame.sand.model.StartupTime;
import de.fraunhofer.fokus.fame.sand.model.Trace;
import de.fraunhofer.fokus.fame.sand.model.Video;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SandMetricExtractor {
    private final static String TAG = SandMetricExtractor.class.getSimpleName();

    /**
     * Keys outside the twelve handled event names are ignored. Each list under a handled key must
     * hold maps from field name to value. A required field that is absent, or a value of the wrong
     * type for its cast, throws, and the catch below turns that into a null result for the whole
     * call.
     */
    public static List<Metric> extract(Map<String, List<Object>> eventsByName, String ID) {
        // An empty map yields null, the same result as a failure, rather than an empty list. A map
        // whose keys are all unhandled yields an empty list instead.
        if (eventsByName.size() == 0) {
            return null;
        }
        try {
            List<Metric> mobileMetrics = new ArrayList<Metric>();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            Date ts = new Date(System.currentTimeMillis());
            // ID is split on "--", so "abc--xyz" gives ["abc", "xyz"], and these two parts tag
            // every Metric. An ID without "--" gives a one-element array, so the first metric
            // built throws ArrayIndexOutOfBoundsException and the call returns null. Parts after a
            // second "--" are dropped.
            String[] identifier = ID.split("--");
            if (eventsByName.get("RepSwitch") != null) {
                // The raw (List) cast lets the List<Object> be read as a list of maps. Element
                // types are checked only as each element is taken, so a non-map entry throws
                // ClassCastException inside the loop.
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("RepSwitch")) {
                    RepSwitch repSwitch = new RepSwitch();
                    // t and ts are cast, not converted. A payload holding them as Integer or
                    // Double instead of Long throws ClassCastException, while an absent key casts
                    // to null without error.
                    repSwitch.t = (Long) elementPayload.get("t");
                    repSwitch.ts = (Long) elementPayload.get("ts");
                    // mt and to are required, since toString() on a missing value throws
                    // NullPointerException. The three fields below are optional and are left unset
                    // when absent.
                    repSwitch.mt = elementPayload.get("mt").toString();
                    repSwitch.to = elementPayload.get("to").toString();
                    if (elementPayload.get("tobandwidth") != null) repSwitch.tobandwidth = elementPayload.get("tobandwidth").toString();
                    if (elementPayload.get("lto") != null) repSwitch.lto = elementPayload.get("lto").toString();
                    if (elementPayload.get("mediatype") != null) repSwitch.mediatype = elementPayload.get("mediatype").toString();
                    // Each metric records the event name as its type label, alongside the two ID
                    // parts.
                    Metric m = (new Metric(identifier[0], identifier[1], "RepSwitch", repSwitch));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("BufferLevel") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("BufferLevel")) {
                    BufferLevel bufferLevel = new BufferLevel();
                    bufferLevel.t = (Long) elementPayload.get("t");
                    bufferLevel.ts = (Long) elementPayload.get("ts");
                    bufferLevel.level = (String) elementPayload.get("level").toString();
                    bufferLevel.bufferType = (String) elementPayload.get("bufferType").toString();
                    // Each buffer-level payload must carry a "stalled" list, possibly empty,
                    // because a missing list makes this loop throw NullPointerException. Each
                    // entry becomes a Stalled appended to the BufferLevel's own stalled list.
                    for (Map<String, Object> stalledPayload : (List<Map<String, Object>>) elementPayload.get("stalled")) {
                        Stalled stalled = new Stalled();
                        stalled.t = (Long) stalledPayload.get("t");
                        stalled.stalledDuration = stalledPayload.get("stalledDuration").toString();
                        stalled.mediaType = stalledPayload.get("mediaType").toString();
                        stalled.streamID = stalledPayload.get("streamID").toString();
                        bufferLevel.stalled.add(stalled);
                    }
                    Metric m = (new Metric(identifier[0], identifier[1], "BufferLevel", bufferLevel));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("HttpTransaction") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("HttpTransaction")) {
                    HttpTransaction httpTransaction = new HttpTransaction();
                    httpTransaction.t = (Long) elementPayload.get("t");
                    httpTransaction.ts = (Long) elementPayload.get("ts");
                    // tcpid, actualurl and range are not read from the payload. Each transaction
                    // gets the fixed values "-1", the text "null" and "-1".
                    httpTransaction.tcpid = "-1";
                    httpTransaction.actualurl = "null";
                    httpTransaction.range = "-1";
                    httpTransaction.url = elementPayload.get("url").toString();
                    httpTransaction.trequest = elementPayload.get("trequest").toString();
                    httpTransaction.tresponse = elementPayload.get("tresponse").toString();
                    httpTransaction.responsecode = elementPayload.get("responsecode").toString();
                    httpTransaction.interval = elementPayload.get("interval").toString();
                    // Calling equals on the constant tolerates a missing type.
                    // "InitializationSegment" becomes "Initialization Segment" and "MediaSegment"
                    // becomes "Media Segment"; any other value leaves type unassigned here.
                    if ("InitializationSegment".equals(elementPayload.get("type"))) { 
                        httpTransaction.type = "Initialization Segment";
                    } else if ("MediaSegment".equals(elementPayload.get("type"))) {
                        httpTransaction.type = "Media Segment";
                    }
                    // The "trace" list is required. It is converted entry by entry into Trace
                    // objects, and the new list is then assigned to the transaction's trace field.
                    List<Map<String, Object>> traceObject = (List<Map<String, Object>>) elementPayload.get("trace");
                    List<Trace> traces = new ArrayList<Trace>();
                    for (Map<String, Object> tracePayload : traceObject) {
                        Trace trace = new Trace();
                        trace.t = (Long) tracePayload.get("t");
                        trace.s = tracePayload.get("s").toString();
                        trace.d = tracePayload.get("d").toString();
                        // b must already be a String array; a list of strings would throw
                        // ClassCastException.
                        trace.b = (String[]) tracePayload.get("b");
                        traces.add(trace);
                    }
                    httpTransaction.trace = traces;
                    Metric m = (new Metric(identifier[0], identifier[1], "HttpTransaction", httpTransaction));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("Playback") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("Playback")) {
                    Playback playback = new Playback();
                    playback.t = (Long) elementPayload.get("t");
                    playback.ts = (Long) elementPayload.get("ts");
                    playback.starttype = elementPayload.get("starttype").toString();
                    playback.start = elementPayload.get("start").toString();
                    playback.mstart = elementPayload.get("mstart").toString();
                    // Like stalled above, the "renderingPeriod" list is required, and all eight of
                    // its per-entry fields must be present.
                    for (Map<String, Object> renderingPayload : (List<Map<String, Object>>) elementPayload.get("renderingPeriod")) {
                        RenderingPeriod renderingPeriod = new RenderingPeriod();
                        renderingPeriod.representationid = renderingPayload.get("representationid").toString();
                        renderingPeriod.duration = renderingPayload.get("duration").toString();
                        renderingPeriod.playbackspeed = renderingPayload.get("playbackspeed").toString();
                        renderingPeriod.representationbandwidth = renderingPayload.get("representationbandwidth").toString();
                        renderingPeriod.start = renderingPayload.get("start").toString();
                        renderingPeriod.stopreason = renderingPayload.get("stopreason").toString();
                        renderingPeriod.subreplevel = renderingPayload.get("subreplevel").toString();
                        renderingPeriod.mstart = renderingPayload.get("mstart").toString();
                        playback.RenderingPeriod.add(renderingPeriod);
                    }
                    Metric m = (new Metric(identifier[0], identifier[1], "Playback", playback));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("Misc") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("Misc")) {
                    Misc misc = new Misc();
                    misc.t = (Long) elementPayload.get("t");
                    misc.ts = (Long) elementPayload.get("ts");
                    // type is always the constant "dash", regardless of the payload.
                    misc.type = "dash";
                    misc.version = elementPayload.get("version").toString();
                    misc.locale = elementPayload.get("locale").toString();
                    misc.oscpu = elementPayload.get("oscpu").toString();
                    misc.timezone = elementPayload.get("timezone").toString();
                    misc.player = elementPayload.get("player").toString();
                    misc.manifest = elementPayload.get("manifest").toString();
                    misc.referrer = elementPayload.get("referrer").toString();
                    misc.userAgent = elementPayload.get("userAgent").toString();
                    misc.streamtype = elementPayload.get("streamtype").toString();
                    // currentLevel is optional and parsed from its string form, so "3" and 3 both
                    // give 3.0. Text that is not a number throws NumberFormatException and fails
                    // the whole call.
                    if (elementPayload.get("currentLevel") != null) misc.currentLevel = Double.parseDouble(elementPayload.get("currentLevel").toString());
                    Metric m = (new Metric(identifier[0], identifier[1], "Misc", misc));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("Video") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("Video")) {
                    Video video = new Video();
                    video.t = (Long) elementPayload.get("t");
                    video.ts = (Long) elementPayload.get("ts");
                    // seekTime is cast like t and ts, so it must be a Long or absent. The
                    // remaining fields are all required and kept as strings.
                    video.seekTime = (Long) elementPayload.get("seekTime");
                    video.duration = elementPayload.get("duration").toString();
                    video.videowidth = elementPayload.get("videowidth").toString();
                    video.videoheight = elementPayload.get("videoheight").toString();
                    video.elementwidth = elementPayload.get("elementwidth").toString();
                    video.elementheigt = elementPayload.get("elementheigt").toString();
                    video.droppedframes = elementPayload.get("droppedframes").toString();
                    video.fullscreen = elementPayload.get("fullscreen").toString();
                    video.eventType = elementPayload.get("eventType").toString();
                    Metric m = (new Metric(identifier[0], identifier[1], "Video", video));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("Network") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("Network")) {
                    Network network = new Network();
                    network.t = (Long) elementPayload.get("t");
                    network.ts = (Long) elementPayload.get("ts");
                    network.connectiontype = elementPayload.get("connectiontype").toString();
                    // downlink must be stored as a Double; a whole number stored as Long or
                    // Integer throws ClassCastException.
                    network.downlink = (Double) elementPayload.get("downlink");
                    network.effectivetype = elementPayload.get("effectivetype").toString();
                    network.rtt = elementPayload.get("rtt").toString();
                    Metric m = (new Metric(identifier[0], identifier[1], "Network", network));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("LiveEdgeDelay") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("LiveEdgeDelay")) {
                    LiveEdgeDelay liveEdgeDelay = new LiveEdgeDelay();
                    liveEdgeDelay.t = (Long) elementPayload.get("t");
                    liveEdgeDelay.ts = (Long) elementPayload.get("ts");
                    liveEdgeDelay.delay = elementPayload.get("delay").toString();
                    Metric m = (new Metric(identifier[0], identifier[1], "LiveEdgeDelay", liveEdgeDelay));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("ErrorMetric") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("ErrorMetric")) {
                    ErrorMetric errorMetric = new ErrorMetric();
                    errorMetric.t = (Long) elementPayload.get("t");
                    errorMetric.ts = (Long) elementPayload.get("ts");
                    // All five fields are required and kept in string form; for example, a fatal
                    // value of true becomes "true".
                    errorMetric.type = elementPayload.get("type").toString();
                    errorMetric.code = elementPayload.get("code").toString();
                    errorMetric.message = elementPayload.get("message").toString();
                    errorMetric.url = elementPayload.get("url").toString();
                    errorMetric.fatal = elementPayload.get("fatal").toString();
                    Metric m = (new Metric(identifier[0], identifier[1], "ErrorMetric", errorMetric));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("StartupTime") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("StartupTime")) {
                    StartupTime startupTime = new StartupTime();
                    startupTime.t = (Long) elementPayload.get("t");
                    startupTime.ts = (Long) elementPayload.get("ts");
                    // The three timing fields are cast to Long like t and ts, so they may be
                    // absent but must not be another number type.
                    startupTime.manifestLoadingInitialized = (Long) elementPayload.get("manifestLoadingInitialized");
                    startupTime.manifestLoaded = (Long) elementPayload.get("manifestLoaded");
                    startupTime.canPlay = (Long) elementPayload.get("canPlay");
                    Metric m = (new Metric(identifier[0], identifier[1], "StartupTime", startupTime));
                    mobileMetrics.add(m);
                }
            }
            // The input key is "DRM" in capitals, and that same name becomes the Metric's type
            // label.
            if (eventsByName.get("DRM") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("DRM")) {
                    Drm drm = new Drm();
                    drm.t = (Long) elementPayload.get("t");
                    drm.ts = (Long) elementPayload.get("ts");
                    // Timing fields are cast to Long and may be absent. By contrast, message,
                    // keySystem, keyID, licenseURL, licenseMessage and licenseHeaders are required
                    // strings.
                    drm.licenseRequestComplete = (Long) elementPayload.get("licenseRequestComplete");
                    drm.keyAdded = (Long) elementPayload.get("keyAdded");
                    drm.keyError = (Long) elementPayload.get("keyError");
                    drm.message = elementPayload.get("message").toString();
                    drm.needKey = (Long) elementPayload.get("needKey");
                    drm.keySystemSelected = (Long) elementPayload.get("keySystemSelected");
                    drm.keySystem = elementPayload.get("keySystem").toString();
                    drm.keyID = elementPayload.get("keyID").toString();
                    drm.licenseURL = elementPayload.get("licenseURL").toString();
                    drm.licenseMessage = elementPayload.get("licenseMessage").toString();
                    drm.licenseHeaders = elementPayload.get("licenseHeaders").toString();
                    Metric m = (new Metric(identifier[0], identifier[1], "DRM", drm));
                    mobileMetrics.add(m);
                }
            }
            if (eventsByName.get("Memory") != null) {
                for (Map<String, Object> elementPayload : (List<Map<String, Object>>) (List) eventsByName.get("Memory")) {
                    Memory memory = new Memory();
                    memory.t = (Long) elementPayload.get("t");
                    memory.ts = (Long) elementPayload.get("ts");
                    // total and used are cast to Long, so memory figures sent as Integer or Double
                    // fail the whole call.
                    memory.total = (Long) elementPayload.get("total");
                    memory.used = (Long) elementPayload.get("used");
                    Metric m = (new Metric(identifier[0], identifier[1], "Memory", memory));
                    mobileMetrics.add(m);
                }
            }
            // Reached only if every payload converted. The list is empty when no handled key is
            // present or all their lists are empty.
            return mobileMetrics;
        } catch (Exception e) {
            SandLog.e(TAG, "error during extract " + e);
            return null;
        }
    }
}
