/*
 * Jackson-bound configuration block that groups Defaults, AdaptiveInterval and a few flags and
 * strings; unknown keys are ignored.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Configuration {
    /**
     * Both nested objects start as empty instances, so they are non-null even when the JSON omits
     * them.
     */
    @JsonProperty
    public Defaults defaults = new Defaults();
    @JsonProperty
    public AdaptiveInterval adaptiveInterval = new AdaptiveInterval();

    @JsonProperty
    public boolean debugMode;

    @JsonProperty
    public String customerID;

    @JsonProperty
    public String payloadType;
    /**
     * JsonIgnore means this field is never read from or written to JSON and can only be set in
     * code.
     */
    @JsonIgnore
    public String[] payloadTypeEnums;

    @JsonIgnore
    public String enableHeaderReporting;

    /**
     * Equality and hash use only defaults and adaptiveInterval; debugMode, customerID and the
     * payload and header fields have no effect on them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Configuration)) return false;
        Configuration that = (Configuration) o;
        return defaults.equals(that.defaults) &&
                adaptiveInterval.equals(that.adaptiveInterval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaults, adaptiveInterval);
    }
}
