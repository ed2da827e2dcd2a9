// Stand-in for the Piano Analytics SDK's AV Insights (io.piano.analytics.avinsights.Media): each call sends
// one "av.*" event through the given PianoAnalytics, with the cursor positions and the caller's properties.
// Without an instance (null), nothing is sent.
package io.piano.analytics.avinsights;

import io.piano.analytics.Event;
import io.piano.analytics.PianoAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Media {
    private final PianoAnalytics pianoAnalytics;
    private final String sessionId = UUID.randomUUID().toString();
    private final Map<String, Object> displayProperties = new HashMap<>();

    public Media(PianoAnalytics pianoAnalytics) {
        this.pianoAnalytics = pianoAnalytics;
    }

    public void display(Map<String, Object> extraProps) {
        if (extraProps != null) {
            displayProperties.putAll(extraProps);
        }
        send("av.display", null, extraProps);
    }

    public void track(String type, Map<String, Object> options, Map<String, Object> extraProps) {
        send(type, options, extraProps);
    }

    /**
     * Only an av.start event is sent, while the SDK's Media also starts its own heartbeat timer
     * once playback starts, which this stub never does.
     */
    public void playbackStart(int cursorPosition, Map<String, Object> extraProps) {
        send("av.start", position(cursorPosition), extraProps);
    }

    public void playbackStopped(int cursorPosition, Map<String, Object> extraProps) {
        send("av.stop", position(cursorPosition), extraProps);
    }

    public void playbackResumed(int cursorPosition, Map<String, Object> extraProps) {
        send("av.resume", position(cursorPosition), extraProps);
    }

    public void playbackPaused(int cursorPosition, Map<String, Object> extraProps) {
        send("av.pause", position(cursorPosition), extraProps);
    }

    public void play(int cursorPosition, Map<String, Object> extraProps) {
        send("av.play", position(cursorPosition), extraProps);
    }

    public void bufferStart(int cursorPosition, Map<String, Object> extraProps) {
        send("av.buffer.start", position(cursorPosition), extraProps);
    }

    public void heartbeat(int cursorPosition, Map<String, Object> extraProps) {
        send("av.heartbeat", position(cursorPosition), extraProps);
    }

    public void seek(int oldCursorPosition, int newCursorPosition, Map<String, Object> extraProps) {
        Map<String, Object> options = position(newCursorPosition);
        options.put("av_previous_position", oldCursorPosition);
        send(newCursorPosition < oldCursorPosition ? "av.seek.backward" : "av.seek.forward", options, extraProps);
    }

    private static Map<String, Object> position(int cursorPosition) {
        Map<String, Object> options = new HashMap<>();
        options.put("av_position", cursorPosition);
        return options;
    }

    private void send(String name, Map<String, Object> options, Map<String, Object> extraProps) {
        if (pianoAnalytics == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(displayProperties);
        if (extraProps != null) {
            data.putAll(extraProps);
        }
        if (options != null) {
            data.putAll(options);
        }
        data.put("av_session_id", sessionId);
        pianoAnalytics.sendEvent(new Event(name, data));
    }
}
