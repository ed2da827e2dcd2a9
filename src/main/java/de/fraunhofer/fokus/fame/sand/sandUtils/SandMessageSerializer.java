/*
 * Converts a map of client-side metric groups, each a list of loosely typed key/value records,
 * into one SandMessage object tree. The single static method stamps the message with a generation
 * time and the caller's send ID. It then checks a fixed set of group names and, for each one
 * present, turns every record into the matching model object and attaches a new list holder to the
 * message. Groups with other names are ignored, and absent groups leave their message field
 * untouched. Any exception raised while reading a record is caught and logged, and the whole
 * result becomes null, so callers get either a complete message or nothing.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import de.fraunhofer.fokus.fame.sand.model.BufferLevel;
import de.fraunhofer.fokus.fame.sand.model.BufferLevelList;
import de.fraunhofer.fokus.fame.sand.model.Drm;
import de.fraunhofer.fokus.fame.sand.model.DrmList;
import de.fraunhofer.fokus.fame.sand.model.ErrorList;
import de.fraunhofer.fokus.fame.sand.model.ErrorMetric;
import de.fraunhofer.fokus.fame.sand.model.HttpList;
import de.fraunhofer.fokus.fame.sand.model.HttpTransaction;
import de.fraunhofer.fokus.fame.sand.model.LiveEdgeDelay;
import de.fraunhofer.fokus.fame.sand.model.LiveEdgeDelayList;
import de.fraunhofer.fokus.fame.sand.model.Memory;
import de.fraunhofer.fokus.fame.sand.model.MemoryList;
import de.fraunhofer.fokus.fame.sand.model.Misc;
import de.fraunhofer.fokus.fame.sand.model.MiscList;
import de.fraunhofer.fokus.fame.sand.model.Network;
import de.fraunhofer.fokus.fame.sand.model.NetworkList;
import de.fraunhofer.fokus.fame.sand.model.PlayList;
import de.fraunhofer.fokus.fame.sand.model.Playback;
import de.fraunhofer.fokus.fame.sand.model.Qoe;
import de.fraunhofer.fokus.fame.sand.model.QoeList;
import de.fraunhofer.fokus.fame.sand.model.RenderingPeriod;
import de.fraunhofer.fokus.fame.sand.model.RepSwitch;
import de.fraunhofer.fokus.fame.sand.model.RepSwitchList;
import de.fraunhofer.fokus.fame.sand.model.SandMessage;
import de.fraunhofer.fokus.fame.sand.model.Stalled;
import de.fraunhofer.fokus.fame.sand.model.StartupTime;
import de.fraunhofer.fokus.fame.sand.model.StartupTimeList;
import de.fraunhofer.fokus.fame.sand.model.Trace;
import de.fraunhofer.fokus.fame.sand.model.Video;
import de.fraunhofer.fokus.fame.sand.model.VideoList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no per-call state in fields; serialize builds everything locally, including its date
 * formatter.
 */
public class SandMessageSerializer {
    /**
     * Log tag used only when serialization fails, in the catch block at the end of serialize.
     */
    private static final String TAG = SandMessageSerializer.class.getSimpleName();

    /**
     * Keys are group names such as "RepSwitch" or "Qoe", and each record is read by fixed field
     * names, with "t" and "ts" expected as Long in every group. A null groups map throws from the
     * size check, which sits outside the try and so is not caught here. An empty map returns null
     * without building anything.
     */
    public static SandMessage serialize(Map<String, List<Map<String, Object>>> groups, String sendID) {
        if (groups.size() == 0) {
            return null;
        } else{
        try{
            SandMessage sandMessage = new SandMessage();

            // A new formatter is built on each call. The pattern ends in Z, so the time carries
            // the default zone's numeric offset such as +0200, and the field holds formatted text
            // rather than an epoch number.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            sandMessage.generationTime = sdf.format(new Date(System.currentTimeMillis()));
            // The send ID is stored exactly as passed in, so a null argument gives a null sendId.
            sandMessage.sendId = sendID;

            // Each group block below has the same shape: look up the list, convert every record,
            // then assign a freshly built list holder to its message field. An empty list still
            // yields an empty holder rather than leaving the field unset.
            if(groups.get("RepSwitch") != null) {
                List<Map<String, Object>> repSwitch = groups.get("RepSwitch");
                RepSwitchList repSwitchList = new RepSwitchList();
                if (repSwitch != null) {
                    for (Map<String, Object> values : repSwitch) { // for every repSwitch
                        // The casts happen before the constructor runs, so a timestamp boxed as
                        // Integer or Double throws ClassCastException and lands in the catch,
                        // discarding the whole message.
                        RepSwitch rs = new RepSwitch((Long) values.get("t"), (Long) values.get("ts"));
                        // "mt" is required: a missing key gives null, and calling toString on it
                        // throws, which also ends in the catch.
                        rs.mt = values.get("mt").toString();
                        // containsKey tests presence, not value, so a key that is present but
                        // mapped to null still reaches toString and fails. Absent keys leave the
                        // field at its default.
                        if (values.containsKey("to")) {
                            rs.to = values.get("to").toString();
                        }
                        if (values.containsKey("tobandwidth")) {
                            rs.tobandwidth = values.get("tobandwidth").toString();
                        }
                        if (values.containsKey("mediatype")) {
                            rs.mediatype = values.get("mediatype").toString();
                        }

                        repSwitchList.repSwitch.add(rs);
                    }
                }
                sandMessage.representationSwitchList = repSwitchList;
            }

            if(groups.get("BufferLevel") != null) {

                BufferLevelList bufferLevelList = new BufferLevelList();
                List<Map<String, Object>> bufferLevel = groups.get("BufferLevel");
                if (bufferLevel != null) {
                    for (Map<String, Object> value : bufferLevel) {
                        BufferLevel bl = new BufferLevel((Long) value.get("t"), (Long) value.get("ts"));
                        // level and bufferType are required in every buffer record and are stored
                        // as their string form.
                        bl.level = value.get("level").toString();
                        bl.bufferType = value.get("bufferType").toString();
                        // The cast is checked only as far as List, so a non-map element fails only
                        // when the loop reads it. The stalled list itself is optional, but each
                        // entry needs t, stalledDuration and mediaType.
                        List<Map<String, Object>> stalledDuration = (List<Map<String, Object>>) value.get("stalled");
                        if (stalledDuration != null) {
                            for (Map<String, Object> st : stalledDuration) {
                                Stalled stalled = new Stalled();
                                stalled.t = (Long) st.get("t");
                                stalled.stalledDuration = st.get("stalledDuration").toString();
                                stalled.mediaType = st.get("mediaType").toString();
                                Object streamID = st.get("streamID");
                                // Unlike the required fields, streamID is tested for a null value,
                                // so it may be absent or null without failing.
                                if (streamID != null) {
                                    stalled.streamID = streamID.toString();
                                }
                                bl.stalled.add(stalled);
                            }
                        }

                        bufferLevelList.bufferLevelList.add(bl);
                    }
                }
                sandMessage.bufferLevelList = bufferLevelList;
            }

            if(groups.get("HttpTransaction") != null) {
                List<Map<String, Object>> httpTransaction = groups.get("HttpTransaction");
                HttpList httpList = new HttpList();
                if (httpTransaction != null) {
                    for (Map<String, Object> values : httpTransaction) { // for every httpTransaction
                        HttpTransaction ht = new HttpTransaction((Long) values.get("t"), (Long) values.get("ts"));
                        // These three fields get fixed values instead of input values: "-1" for
                        // tcpid and range, and the literal text "null" for actualurl.
                        ht.tcpid = "-1";
                        ht.actualurl = "null";
                        ht.range = "-1";

                        // url, trequest, tresponse, responsecode and interval are all required and
                        // converted with toString, so numeric values end up as decimal text.
                        ht.url = values.get("url").toString();
                        ht.trequest = values.get("trequest").toString();
                        ht.tresponse = values.get("tresponse").toString();
                        ht.responsecode = values.get("responsecode").toString();
                        ht.interval = values.get("interval").toString();
                        // Only the two known type names are rewritten with a space. For example,
                        // "MediaSegment" becomes "Media Segment". Any other value, including none,
                        // leaves ht.type unset by this code.
                        if("InitializationSegment".equals(values.get("type")))
                            ht.type = "Initialization Segment";
                        else if("MediaSegment".equals(values.get("type"))){
                            ht.type = "Media Segment";
                        }

                        List<Trace> traceList = new ArrayList<>();
                        // The trace list is required here: a missing "trace" key makes the
                        // for-each throw NullPointerException, unlike the optional stalled list
                        // above.
                        for (Map<String, Object> trace : (List<Map<String, Object>>) values.get("trace")) { // for every trace within the transaction
                            Trace tr = new Trace();
                            tr.t = (Long) trace.get("t");
                            tr.s = trace.get("s").toString();
                            tr.d = trace.get("d").toString();
                            // "b" must already be a String array; a List of strings would fail
                            // this cast.
                            tr.b = (String[]) trace.get("b");

                            traceList.add(tr);
                        }
                        ht.trace = traceList;

                        httpList.httpList.add(ht);
                    }
                }
                sandMessage.httpList = httpList;
            }

            if(groups.get("Playback") != null) {
                List<Map<String, Object>> playback = groups.get("Playback");
                PlayList playList = new PlayList();
                if (playback != null){
                    for (Map<String, Object> values : playback) { // for every playback
                        Playback pb = new Playback((Long) values.get("t"), (Long) values.get("ts"));
                        pb.starttype = values.get("starttype").toString();
                        pb.start = values.get("start").toString();
                        pb.mstart = values.get("mstart").toString();

                        // Every playback needs a renderingPeriod list, and every period needs all
                        // eight fields below, so one missing field voids the message.
                        for (Map<String, Object> renderingPeriod : (List<Map<String, Object>>) values.get("renderingPeriod")) { // for every renderingPeriod within a playback
                            RenderingPeriod rp = new RenderingPeriod();
                            rp.representationid = renderingPeriod.get("representationid").toString();
                            rp.duration = renderingPeriod.get("duration").toString();
                            rp.playbackspeed = renderingPeriod.get("playbackspeed").toString();
                            rp.representationbandwidth = renderingPeriod.get("representationbandwidth").toString();
                            rp.start = renderingPeriod.get("start").toString();
                            rp.stopreason = renderingPeriod.get("stopreason").toString();
                            rp.subreplevel = renderingPeriod.get("subreplevel").toString();
                            rp.mstart = renderingPeriod.get("mstart").toString();

                            pb.renderingPeriod.add(rp);
                        }

                        playList.playbacks.add(pb);
                    }
                }
                sandMessage.playList = playList;
            }

            if(groups.get("Misc") != null) {
                List<Map<String, Object>> misc = groups.get("Misc");
                MiscList miscList = new MiscList();
                if (misc != null) {
                    for (Map<String, Object> values : misc) {
                        Misc m = new Misc((Long) values.get("t"), (Long) values.get("ts"));

                        // The cast runs before the instanceof test, so a non-string streamtype
                        // throws. The test then only filters out null. The same string fills both
                        // type and streamtype.
                        String streamtype = (String) values.get("streamtype");
                        if (streamtype instanceof String) {
                            m.type = streamtype;
                            m.streamtype = streamtype;
                        }
                        // These optional fields are set only when the value is a String; values of
                        // other types are skipped without failing.
                        Object version = values.get("version");
                        if (version instanceof String) {
                            m.version = (String) version;
                        }
                        Object locale = values.get("locale");
                        if (locale instanceof String) {
                            m.locale = (String) locale;
                        }
                        Object oscpu = values.get("oscpu");
                        if (oscpu instanceof String) {
                            m.oscpu = (String) oscpu;
                        }
                        Object timezone = values.get("timezone");
                        if (timezone instanceof String) {
                            m.timezone = (String) timezone;
                        }
                        Object player = values.get("player");
                        if (player instanceof String) {
                            m.player = (String) player;
                        }
                        Object manifest = values.get("manifest");
                        if (manifest instanceof String) {
                            m.manifest = (String) manifest;
                        }
                        Object referrer = values.get("referrer");
                        if (referrer instanceof String) {
                            m.referrer = (String) referrer;
                        }
                        Object userAgent = values.get("userAgent");
                        if (userAgent instanceof String) {
                            m.userAgent = (String) userAgent;
                        }
                        Object deviceType = values.get("deviceType");
                        if (deviceType instanceof String) {
                            m.deviceType = (String) deviceType;
                        }
                        Object currentLevel = values.get("currentLevel");
                        // Only a Double is accepted here, so a level boxed as Integer or Long is
                        // skipped and the field keeps its default.
                        if (currentLevel instanceof Double) {
                            m.currentLevel = (Double) currentLevel;
                        }

                        miscList.misc.add(m);
                    }
                }
                sandMessage.miscList = miscList;
            }

            if(groups.get("Video") != null) {
                List<Map<String, Object>> video = groups.get("Video");
                VideoList videoList = new VideoList();
                for (Map<String, Object> values : video) {
                    Video v = new Video((Long) values.get("t"), (Long) values.get("ts"));

                    // seekTime must be boxed as Long, while the remaining video fields are
                    // converted with toString and must all be present.
                    v.seekTime = (Long) values.get("seekTime");
                    v.duration = values.get("duration").toString();
                    v.videowidth = values.get("videowidth").toString();
                    v.videoheight = values.get("videoheight").toString();
                    v.elementwidth = values.get("elementwidth").toString();
                    v.elementheight = values.get("elementheight").toString();
                    v.droppedframes = values.get("droppedframes").toString();
                    v.fullscreen = values.get("fullscreen").toString();

                    v.eventType = values.get("eventType").toString();

                    videoList.video.add(v);
                }
                sandMessage.videoList = videoList;
            }

            if(groups.get("Network") != null) {
                List<Map<String, Object>> network = groups.get("Network");
                NetworkList networkList = new NetworkList();
                for (Map<String, Object> values : network) {
                    Network n = new Network((Long) values.get("t"), (Long) values.get("ts"));

                    n.connectiontype = values.get("connectiontype").toString();
                    // downlink must be boxed as Double; an integral value stored as Long or
                    // Integer fails the cast, while the other three network fields are required
                    // text.
                    n.downlink = (Double) values.get("downlink");
                    n.effectivetype = values.get("effectivetype").toString();
                    n.rtt = values.get("rtt").toString();

                    networkList.network.add(n);
                }
                sandMessage.networkList = networkList;
            }

            if(groups.get("LiveEdgeDelay") != null) {
                List<Map<String, Object>> liveEdgeDelay = groups.get("LiveEdgeDelay");
                LiveEdgeDelayList liveEdgeDelayList = new LiveEdgeDelayList();
                if (liveEdgeDelay != null) {
                    for (Map<String, Object> values : liveEdgeDelay) {
                        LiveEdgeDelay led = new LiveEdgeDelay((Long) values.get("t"), (Long) values.get("ts"));
                        // delay is required and kept as text, so a numeric delay such as 1.5 is
                        // stored as "1.5".
                        led.delay = values.get("delay").toString();
                        liveEdgeDelayList.liveEdgeDelay.add(led);
                    }
                }
                sandMessage.liveEdgeDelayList = liveEdgeDelayList;
            }

            if(groups.get("ErrorMetric") != null) {
                List<Map<String, Object>> errorMetric = groups.get("ErrorMetric");
                ErrorList errorList = new ErrorList();
                if (errorMetric != null) {
                    for (Map<String, Object> values : errorMetric) {
                        ErrorMetric error = new ErrorMetric((Long) values.get("t"), (Long) values.get("ts"));

                        // All five error fields are required. fatal is stored as its string form,
                        // so a Boolean true becomes "true".
                        error.type = values.get("type").toString();
                        error.code = values.get("code").toString();
                        error.message = values.get("message").toString();
                        error.url = values.get("url").toString();
                        error.fatal = values.get("fatal").toString();

                        errorList.errorList.add(error);
                    }
                }
                sandMessage.errorList = errorList;
                // Logs only the first entry's message, if there is one.
                if (!errorList.errorList.isEmpty())
                    SandLog.i("SAND", "ErrorList/ErrorMetric.message: " + errorList.errorList.get(0).message);
            }

            if (groups.get("StartupTime") != null) {
                List<Map<String, Object>> startupTimeHM = groups.get("StartupTime");
                StartupTimeList startupTimeList = new StartupTimeList();

                for (Map<String, Object> values : startupTimeHM) {
                    StartupTime startupTime = new StartupTime((Long) values.get("t"), (Long) values.get("ts"));

                    // Each of the four startup milestones goes through a Long cast, so each must
                    // be boxed as Long (or be null) to pass the cast.
                    startupTime.setManifestLoadingInitialized((Long) values.get("manifestLoadingInitialized"));
                    startupTime.setManifestLoaded((Long) values.get("manifestLoaded"));
                    startupTime.setCanPlay((Long) values.get("canPlay"));
                    startupTime.setStartupTime((Long) values.get("startupTime"));

                    startupTimeList.startupTime.add(startupTime);
                }

                sandMessage.startupTimeList = startupTimeList;
            }

            if (groups.get("DRM") != null) {
                DrmList drmList = new DrmList();
                List<Map<String, Object>> drm = groups.get("DRM");
                if (drm != null) {
                    for (Map<String, Object> values : drm) {
                        Drm drmEntry = new Drm((Long) values.get("t"), (Long) values.get("ts"));
                        // The DRM event times are cast to Long, while message, keySystem, keyID,
                        // licenseURL, licenseMessage and licenseHeaders are required and
                        // stringified. A map value for licenseHeaders is stored as its toString
                        // text.
                        drmEntry.licenseRequestComplete = (Long)values.get("licenseRequestComplete");
                        drmEntry.keyAdded = (Long)values.get("keyAdded");
                        drmEntry.keyError = (Long)values.get("keyError");
                        drmEntry.message = values.get("message").toString();

                        drmEntry.needKey = (Long)values.get("needKey");
                        drmEntry.keySystemSelected = (Long)values.get("keySystemSelected");
                        drmEntry.keySystem = values.get("keySystem").toString();
                        drmEntry.keyID = values.get("keyID").toString();
                        drmEntry.licenseURL = values.get("licenseURL").toString();
                        drmEntry.licenseMessage = values.get("licenseMessage").toString();
                        drmEntry.licenseHeaders = values.get("licenseHeaders").toString();

                        drmList.drm.add(drmEntry);
                    }
                }
                sandMessage.drmList = drmList;
            }

            if (groups.get("Memory") != null) {
                MemoryList memoryList = new MemoryList();
                List<Map<String, Object>> memory = groups.get("Memory");
                if (memory != null) {
                    for (Map<String, Object> values : memory) {
                        Memory memoryEntry = new Memory((Long) values.get("t"), (Long) values.get("ts"));

                        // total and used must be boxed as Long; memory sizes stored as Integer
                        // would fail the cast.
                        memoryEntry.total = (Long)values.get("total");
                        memoryEntry.used = (Long)values.get("used");

                        memoryList.memory.add(memoryEntry);
                    }
                }

                sandMessage.memoryList = memoryList;
            }

            if (groups.get("Qoe") != null) {
                QoeList qoeList = new QoeList();
                List<Map<String, Object>> qoeMaps = groups.get("Qoe");
                if (qoeMaps != null) {
                    for (Map<String, Object> qoeMap : qoeMaps) {
                        // Unboxing into a primitive long means a null t or ts throws
                        // NullPointerException here, not just a wrong type.
                        long time = (Long) qoeMap.get("t");
                        long sessionStart = (Long) qoeMap.get("ts");

                        Qoe qoe = new Qoe(time, sessionStart);

                        // score must be boxed as Double; an integral score such as 4 stored as
                        // Integer fails the cast.
                        qoe.setScore((Double) qoeMap.get("score"));

                        String typeStr = (String) qoeMap.get("type");
                        // The type text is upper-cased with Locale.ROOT so the result does not
                        // depend on the device language, then matched to an enum constant by exact
                        // name. For example, "abc" is looked up as "ABC". An unknown name throws
                        // IllegalArgumentException and a missing one throws NullPointerException,
                        // and both are caught below.
                        Qoe.Type type = Qoe.Type.valueOf(typeStr.toUpperCase(Locale.ROOT));

                        qoe.setType(type);

                        qoeList.qoe.add(qoe);
                    }
                }

                sandMessage.qoeList = qoeList;
            }

            return sandMessage;
        }catch(Exception e){
            SandLog.e(TAG, "error during serialize " + e);
            return null;
        }
        }
    }
}
