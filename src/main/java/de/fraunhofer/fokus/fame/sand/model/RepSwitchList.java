/*
 * Holds representation switches under the key RepSwitch. The key is left out of JSON when the list
 * is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class RepSwitchList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("RepSwitch")
    public List<RepSwitch> repSwitch = new ArrayList<RepSwitch>();

}
