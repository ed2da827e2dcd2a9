/*
 * Jackson-bound map of the JSON "pluginData" object, reached from either top-level config wrapper.
 * Its keys contain an "@" suffix, so they are bound through explicit JsonProperty names rather
 * than the field names. The SAND settings and the tracking block are kept side by side. Value
 * equality covers both fields, so configurations can be compared as a whole.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration.ard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.fraunhofer.fokus.fame.sand.model.configuration.SandConfiguration;

import java.util.Objects;

/**
 * Plugin configurations
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PluginData {


    @JsonProperty("trackingSAND@all")
    public SandConfiguration sandConfiguration;

    @JsonProperty("trackingPiano@all")
    public TrackingPiano trackingPiano;

    /**
     * Compares both nested objects by their own equals, so equality reaches down to the AvContent
     * id; null fields are equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PluginData)) {
            return false;
        }
        PluginData that = (PluginData) o;
        return Objects.equals(this.sandConfiguration, that.sandConfiguration) &&
                Objects.equals(this.trackingPiano, that.trackingPiano);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sandConfiguration, trackingPiano);
    }
}
