/*
 * Buffer level metric holding a type, a level as text and stall entries. The stall list starts
 * empty and is left out of JSON while empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BufferLevel extends BaseMetric {
    public String bufferType;
    public String level;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("stalled")
    public List<Stalled> stalled = new ArrayList<Stalled>();

    public BufferLevel(long t, long ts) {
        super(t, ts);
    }
}
