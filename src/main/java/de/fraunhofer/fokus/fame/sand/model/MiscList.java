/*
 * Holds Misc entries under the JSON key Misc, which is omitted while the list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class MiscList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Misc")
    public List<Misc> misc = new ArrayList<Misc>();

}
