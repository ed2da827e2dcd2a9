/*
 * Holds Drm metrics under the JSON key DRM, which is omitted while the list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DrmList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("DRM")
    public List<Drm> drm = new ArrayList<Drm>();

}
