/*
 * Jackson-bound reporting entry holding a Limiter, endpoint and metric arrays, a scheme URI and a
 * token; unknown keys are skipped.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class Reporting {
    @JsonProperty
    public Limiter limiter;

    @JsonProperty
    public String[] endpoints;

    @JsonProperty
    public String[] metrics;

    @JsonProperty
    public String schemeIdUri;

    @JsonProperty
    public String token;

    /**
     * Arrays are compared element by element with Arrays.equals, since Objects.equals on arrays
     * matches only the same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Reporting)) return false;
        Reporting reporting = (Reporting) o;
        return Objects.equals(limiter, reporting.limiter) &&
                Arrays.equals(endpoints, reporting.endpoints) &&
                Arrays.equals(metrics, reporting.metrics) &&
                Objects.equals(schemeIdUri, reporting.schemeIdUri) &&
                Objects.equals(token, reporting.token);
    }

    /**
     * Hashes the scalar fields first, then folds in each array with the factor 31: for a base r,
     * an endpoints hash e gives 31*r+e, and a metrics hash m then gives 31*(31*r+e)+m.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(limiter, schemeIdUri, token);
        result = 31 * result + Arrays.hashCode(endpoints);
        result = 31 * result + Arrays.hashCode(metrics);
        return result;
    }
}
