/*
 * Jackson-bound token data made of the token, sid and renewUrl strings, an Integer
 * maxRenewIntervalSecs and four Long values, with value-based equality; unknown keys are ignored.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
public class LimiterData {
    @JsonProperty
    public String token;
    @JsonProperty
    public String sid;
    @JsonProperty
    public String renewUrl;
    /**
     * Boxed types leave an absent key as null instead of 0, so unboxing them without a check
     * throws NullPointerException.
     */
    @JsonProperty
    public Integer maxRenewIntervalSecs;
    @JsonProperty
    public Long uat;
    @JsonProperty
    public Long iat;
    @JsonProperty
    public Long exp;
    @JsonProperty
    public Long expires_in;

    /**
     * Equal only when all eight fields match null-safely; hashCode covers the same eight fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LimiterData)) return false;
        LimiterData that = (LimiterData) o;
        return Objects.equals(token, that.token) &&
                Objects.equals(sid, that.sid) &&
                Objects.equals(renewUrl, that.renewUrl) &&
                Objects.equals(maxRenewIntervalSecs, that.maxRenewIntervalSecs) &&
                Objects.equals(uat, that.uat) &&
                Objects.equals(iat, that.iat) &&
                Objects.equals(exp, that.exp) &&
                Objects.equals(expires_in, that.expires_in);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, sid, renewUrl, maxRenewIntervalSecs, uat, iat, exp, expires_in);
    }
}
