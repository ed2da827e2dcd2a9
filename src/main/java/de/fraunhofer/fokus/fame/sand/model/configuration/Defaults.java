/*
 * Jackson-bound set of six optional Integer intervals and timeouts, with value-based equality;
 * unknown JSON keys are ignored.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Defaults {
    /**
     * Each field is a boxed Integer starting at null, so a missing or JSON-null key stays null
     * rather than becoming 0, and callers must check it before unboxing.
     */
    @JsonProperty
    public Integer metricInterval = null;
    @JsonProperty
    public Integer reportingInterval = null;
    @JsonProperty
    public Integer headInterval = null;
    @JsonProperty
    public Integer miscInterval = null;
    @JsonProperty
    public Integer beaconInterval = null;
    @JsonProperty
    public Integer errorTimeout = null;

    /**
     * Two instances are equal only when all six fields match, where null equals null; hashCode
     * hashes the same six fields, so equal objects share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Defaults)) return false;
        Defaults defaults = (Defaults) o;
        return Objects.equals(metricInterval, defaults.metricInterval) &&
                Objects.equals(reportingInterval, defaults.reportingInterval) &&
                Objects.equals(headInterval, defaults.headInterval) &&
                Objects.equals(miscInterval, defaults.miscInterval) &&
                Objects.equals(beaconInterval, defaults.beaconInterval) &&
                Objects.equals(errorTimeout, defaults.errorTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metricInterval, reportingInterval, headInterval, miscInterval, beaconInterval, errorTimeout);
    }
}
