/*
 * Has the same four final fields as Metric, but the payload is typed as BaseMetric, so only metric
 * subclasses can be wrapped.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class MetricEnvelope {

    private final String clientID;
    private final String streamingSessionID;
    private final String metricType;
    private final BaseMetric data;

    /**
     * Arguments, including nulls, are stored exactly as given, with no checks.
     */
    public MetricEnvelope(String clientID, String streamingSessionID, String metricType, BaseMetric data) {
        this.clientID = clientID;
        this.streamingSessionID = streamingSessionID;
        this.metricType = metricType;
        this.data = data;
    }

    public String getClientID() {
        return clientID;
    }

    public String getStreamingSessionID() {
        return streamingSessionID;
    }

    public String getMetricType() {
        return metricType;
    }

    public BaseMetric getData() {
        return data;
    }
}
