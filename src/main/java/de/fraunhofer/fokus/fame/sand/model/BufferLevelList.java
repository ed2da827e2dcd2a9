/*
 * Wraps buffer level entries under the JSON key BufferLevel. That key is dropped entirely while
 * the list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BufferLevelList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("BufferLevel")
    public List<BufferLevel> bufferLevelList = new ArrayList<BufferLevel>();

}
