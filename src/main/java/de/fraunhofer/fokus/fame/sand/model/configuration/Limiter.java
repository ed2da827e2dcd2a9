package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Limiter {
    /**
     * Starts empty rather than null because equals calls endpoint.equals directly; it must stay
     * non-null.
     */
    @JsonProperty
    public String endpoint = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Limiter)) return false;
        Limiter limiter = (Limiter) o;
        return endpoint.equals(limiter.endpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint);
    }
}
