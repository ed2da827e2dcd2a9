/*
 * Jackson-bound wrapper whose single field takes the JSON object under the "pluginData" key; any
 * other keys are skipped.
 */
package de.fraunhofer.fokus.fame.sand.model.configuration.ard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ArdMcConfig {

    @JsonProperty
    public PluginData pluginData;
}
