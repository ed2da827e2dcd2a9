/*
 * Jackson-bound holder for the "av_content_id" string at the bottom of the plugin configuration
 * tree (PluginData, then TrackingPiano, then AvContent). Unknown keys are ignored.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration.ard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AvContent {


    @JsonProperty("av_content_id")
    public String avContentID = null;

    /**
     * Two instances are equal when their ids are equal, and two null ids count as equal; hashCode
     * uses the same single field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvContent)) {
            return false;
        }
        AvContent that = (AvContent) o;
        return Objects.equals(this.avContentID, that.avContentID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(avContentID);
    }
}
