package de.fraunhofer.fokus.fame.sand.model;

/**
 * Session-wide details, mostly free text. currentLevel is a double here, while Beacon holds it as
 * an int.
 */
public class Misc extends BaseMetric {
    public String userAgent;
    public String locale;
    public String platform;
    public String oscpu;

    public String streamID;
    public String player;
    public String version;
    public String streamtype;

    public String type; //"LIVE" or "VOD"
    public String referrer;
    //Software version of the underlying OS
    public String os;
    // Time zone in seconds
    public String timezone;
    // Actual Video Quality Index, indicate the identifier associated with currently playing media (video) stream.
    public double currentLevel;
    // Optional field, remember the mcdn type if available
    public String mcdnType;
    // Optional field, manifest url if available
    public String manifest;
    // Detect default "CDN"
    public String cdn;
    // DeviceType
    public String deviceType;
    /**
     * -1 until a value is set, matching the other unset markers.
     */
    public double fragmentLoadIndicator = -1;
    // Indicate current download link capacity(in bits/s) Estimation.
    public long bandwidthEstimate = -1;

    //Optional field
    public int isLive = -1;

    public Misc(long t, long ts) {
        super(t, ts);
    }
}
