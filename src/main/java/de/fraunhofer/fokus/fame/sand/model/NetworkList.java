/*
 * Holds Network samples under the key Network, which is dropped from JSON while the list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class NetworkList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Network")
    public List<Network> network = new ArrayList<Network>();

}
