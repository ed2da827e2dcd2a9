/*
 * Wraps Video entries so that Jackson writes them under the key Video.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class VideoList 
{
    /**
     * NON_EMPTY omits this key when the list is null or empty.
     */
    @JsonProperty("Video")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Video> video;

    public VideoList()
    {
        this.video = new ArrayList<Video>();
    }
}
