/*
 * Holds Memory samples under the JSON key Memory. The key is left out whenever the list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class MemoryList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Memory")
    public List<Memory> memory = new ArrayList<Memory>();

}
