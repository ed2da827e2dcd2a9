/*
 * Jackson-bound tracking block from the "trackingPiano@all" key that carries one AvContent object.
 * Its equality and hash delegate to that object, so two blocks match when their content ids match.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration.ard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TrackingPiano {


    @JsonProperty("avContent")
    public AvContent avContent = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackingPiano)) {
            return false;
        }
        TrackingPiano that = (TrackingPiano) o;
        return Objects.equals(this.avContent, that.avContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(avContent);
    }
}
