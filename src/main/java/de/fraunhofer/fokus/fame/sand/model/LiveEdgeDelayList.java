/*
 * Holds live edge delay samples under the key LiveEdgeDelay, which is omitted from JSON while the
 * list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class LiveEdgeDelayList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("LiveEdgeDelay")
    public List<LiveEdgeDelay> liveEdgeDelay = new ArrayList<LiveEdgeDelay>();

}
