/*
 * Wraps a list of StartupTime entries so that Jackson writes them under the key StartupTime.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class StartupTimeList 
{
    /**
     * NON_EMPTY leaves the key out of the JSON when the list is null or empty.
     */
    @JsonProperty("StartupTime")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<StartupTime> startupTime;

    public StartupTimeList()
    {
        this.startupTime = new ArrayList<StartupTime>();
    }
}
