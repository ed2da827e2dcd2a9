/*
 * Holds a client id, a session id, a metric type and an untyped payload. All four are final, set
 * once in the constructor and read through getters.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class Metric {

    private final String clientID;
    private final String streamingSessionID;
    private final String metricType;
    /**
     * Typed as Object, so any payload is accepted, unlike MetricEnvelope, which requires a
     * BaseMetric.
     */
    private final Object data;

    public Metric(String clientID, String streamingSessionID, String metricType, Object data) {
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

    public Object getData() {
        return data;
    }
}
