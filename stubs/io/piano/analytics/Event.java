// Stand-in for the Piano Analytics SDK (io.piano.analytics): an event is a name and its properties.
package io.piano.analytics;

import java.util.HashMap;
import java.util.Map;

public final class Event {
    private final String name;
    private final Map<String, Object> data;

    public Event(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + " " + data;
    }
}
