/*
 * Three float factors read from JSON, each 0 when its key is absent; unknown keys are ignored.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Threshold {
    @JsonProperty
    public float bufferLevelFactor;
    @JsonProperty
    public float liveEdgeDelayFactor;
    @JsonProperty
    public float memoryUsageFactor;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Threshold)) return false;
        Threshold threshold = (Threshold) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching how
        // Objects.hash hashes the boxed floats, so equal objects keep equal hashes.
        return Float.compare(threshold.bufferLevelFactor, bufferLevelFactor) == 0 &&
                Float.compare(threshold.liveEdgeDelayFactor, liveEdgeDelayFactor) == 0 &&
                Float.compare(threshold.memoryUsageFactor, memoryUsageFactor) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bufferLevelFactor, liveEdgeDelayFactor, memoryUsageFactor);
    }
}
