/*
 * Holds Playback entries, written under the key Playback rather than the field name, and omitted
 * when empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PlayList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Playback")
    public List<Playback> playbacks = new ArrayList<Playback>();

}
