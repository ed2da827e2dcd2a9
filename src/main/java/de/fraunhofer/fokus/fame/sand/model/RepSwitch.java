package de.fraunhofer.fokus.fame.sand.model;

public class RepSwitch extends BaseMetric {
    /*            {"t": "2019-06-06T12:21:29.248Z", "mt": 2, "mediatype": "video", "to" : "video_9", "tobandwidth":"840000", "width" : 640, "height" : 360},*/
    public String to;
    /**
     * width and height are ints; every other value, numbers too, stays a string.
     */
    public String tobandwidth;
    public String mediatype;
    public String mt;
    public int width;
    public int height;

    public RepSwitch(long t, long ts) {
        super(t, ts);
    }
}
