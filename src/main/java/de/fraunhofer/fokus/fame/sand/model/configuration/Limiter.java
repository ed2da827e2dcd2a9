/*
 * Holds one endpoint string read from JSON and ignores unknown keys.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Limiter {
    /**
     * Starts empty rather than null; a JSON null is kept as null.
     */
    @JsonProperty
    public String endpoint = "";

    /**
     * Equality and hash depend on endpoint alone, compared null-safely, so two limiters with the
     * same endpoint count as the same key in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Limiter)) return false;
        Limiter limiter = (Limiter) o;
        return Objects.equals(endpoint, limiter.endpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint);
    }
}
