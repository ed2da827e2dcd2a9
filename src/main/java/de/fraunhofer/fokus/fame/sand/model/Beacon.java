package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Counters for one presentation playback. They start at 0 and text fields carry defaults, so a
 * beacon sent before any event still holds values.
 */
public class Beacon extends BaseMetric {
    private static final String TAG = "Beacon";

    // Number of manifest retrieved for presentation playback (static for VoD)
    public long manifestCount = 0;

    //Number of video segments that have been downloaded for the presentation (Media and Manifest)
    public long segmentCount = 0;

    // Number of fatal HTTP errors per presentation playback
    public long fatals = 0;

    // Number of non-fatal HTTP errors per presentation
    public long warnings = 0;

    //What Bitrate Switching Mode (mode=ABR|AUTO|FORCED|FIXED|UNKNOWN) was defined
    public String it = "AUTO";

    /**
     * Stays -1 until a level is set.
     */
    public int currentLevel = -1;

    // Description Player type (mode="Shaka|Hls.js|Dash.js|AVPlayer|SEP|ads|other")
    public String playerType = "";

    // X-CDN request-header value
    public String cdn = "no_cdn_http_header";

    // Optional field, remember the mcdn type (e.g. akamai, etc..)
    public String mcdnType = null;
    public String manifest = null;
    public String streamID = null;
    public String customerID = null;
    /**
     * -1 is the unset value here, as with currentLevel.
     */
    @JsonProperty
    public double fragmentLoadIndicator = -1;

    public Beacon(long t, long ts) {
        super(t, ts);
    }
}
