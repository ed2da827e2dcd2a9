/*
 * Records one playback session at a time in static fields. The session holds a Playback plus a
 * list of trace entries, each a map of timing and representation details. Calls run in this order:
 * createPlaybackMetric, then pairs of createTraceElement and updateTraceElement, then
 * preparePlayBackMetric and prepareTrace to read the data, then resetValues to clear it. At most
 * one trace entry is open at a time. Calls made with no session, or in the wrong open/closed
 * state, are ignored.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import de.fraunhofer.fokus.fame.sand.model.Playback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PlaybackMetricUtil {
    private static Playback playback;
    private static List<Map> trace;
    private static boolean traceElementOpen;
    private static Map<String, Object> traceElement;

    /**
     * Replaces any earlier session and its trace. The start time falls back to the current
     * millisecond clock only when start equals ""; a null start is stored as null.
     */
    public static void createPlaybackMetric(long t, long ts, String start, String starttype, String mstart) {
        playback = new Playback(t, ts);
        trace = new ArrayList<>();
        String startTime = String.valueOf(getTimestamp());
        if (!Objects.equals(start, "")) {
            startTime = start;
        }
        playback.start = startTime;
        playback.starttype = starttype;
        playback.mstart = mstart;
    }

    public static void createTraceElement(String mstart, String playbackspeed, String representationid, String representationbandwidth) {
        // Ignored while an entry is already open or before a session exists, so a second call
        // cannot overwrite the open entry's start time.
        if (!traceElementOpen && playback != null && trace != null) {
            traceElement = new HashMap<>();
            traceElementOpen = true;
            traceElement.put("start", getTimestamp());
            traceElement.put("mstart", mstart);
            traceElement.put("playbackspeed", playbackspeed);
            traceElement.put("representationid", representationid);
            traceElement.put("representationbandwidth", representationbandwidth);
            traceElement.put("subreplevel", "-1");
        }
    }

    /**
     * Closes the open entry. Its duration is the current time minus the stored start; for example,
     * an entry started at 10,000 and closed at 12,500 records "2500". Only closed entries enter
     * the trace list.
     */
    public static void updateTraceElement(String stopreason) {
        if (traceElementOpen && playback != null && trace != null && traceElement !=null) {
            long startTime = Long.valueOf(traceElement.get("start").toString());
            long current = getTimestamp();

            long duration = current - startTime;
            traceElement.put("duration", String.valueOf(duration));
            traceElement.put("stopreason", stopreason);
            trace.add(traceElement);
            traceElementOpen = false;
        }
    }

    public static Playback preparePlayBackMetric(String stopreason) {

        if (playback == null) {
            return null;
        }

        // Closes any entry still open with the given stop reason, so the returned session accounts
        // for the playback still in progress.
        if (traceElementOpen && traceElement != null) {
            updateTraceElement(stopreason);
            traceElementOpen = false;
        }
        return playback;
    }

    /**
     * Returns the same list the class keeps appending to, not a snapshot.
     */
    public static List<Map> prepareTrace(){
        if(trace == null){
            return null;
        }
        return trace;
    }

    public static void resetValues(){
        playback = null;
        trace = null;
        traceElement = null;
        traceElementOpen = false;
    }
    private static long getTimestamp(){
        return System.currentTimeMillis();
    }
}
