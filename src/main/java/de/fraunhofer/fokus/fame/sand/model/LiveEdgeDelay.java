package de.fraunhofer.fokus.fame.sand.model;

public class LiveEdgeDelay extends BaseMetric {
    /*{
        "t": "2016-08-26T13:00:45.032Z",             //Timestamp when delay was measured
        "delay": 134454                              //in msec, delay from edge of the live stream
    }*/
    public String delay;

    public LiveEdgeDelay(long t, long ts) {
        super(t, ts);
    }
}
