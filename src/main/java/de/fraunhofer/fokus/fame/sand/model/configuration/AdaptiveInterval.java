/*
 * Jackson-bound settings made of three Integer intervals and a Threshold, with value-based
 * equality; unknown JSON keys are skipped instead of failing.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class AdaptiveInterval {
    /**
     * Boxed Integers starting at null keep an absent or JSON-null key apart from a real 0.
     */
    @JsonProperty
    public Integer init = null;
    @JsonProperty
    public Integer metricInterval = null;
    @JsonProperty
    public Integer reportingInterval = null;
    @JsonProperty
    public Threshold threshold = null;

    /**
     * Compares all four fields null-safely; threshold relies on Threshold.equals, which compares
     * its floats with Float.compare.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdaptiveInterval)) return false;
        AdaptiveInterval that = (AdaptiveInterval) o;
        return Objects.equals(init, that.init) &&
                Objects.equals(metricInterval, that.metricInterval) &&
                Objects.equals(reportingInterval, that.reportingInterval) &&
                Objects.equals(threshold, that.threshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(init, metricInterval, reportingInterval, threshold);
    }
}
