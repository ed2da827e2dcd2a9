/*
 * Holds ErrorMetric entries under the key ErrorMetric. An empty list drops the key from output.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ErrorList {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("ErrorMetric")
    public List<ErrorMetric> errorList = new ArrayList<ErrorMetric>();

}
