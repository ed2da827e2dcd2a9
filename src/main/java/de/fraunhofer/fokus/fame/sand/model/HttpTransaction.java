/*
 * HTTP request metric in which every field is a string, including the response code and interval.
 * The trace list is written under the key Trace and starts null.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class HttpTransaction extends BaseMetric {
    public String tcpid;

    public String url;
    public String actualurl;
    public String type;
    public String range;
    public String trequest;
    public String tresponse;
    public String responsecode;
    public String interval;

    @JsonProperty("Trace")
    public List<Trace> trace;

    public HttpTransaction(long t, long ts) {
        super(t, ts);
    }
}
