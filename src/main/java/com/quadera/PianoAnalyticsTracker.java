/*
 * Bridges analytics calls from React Native JavaScript to the Piano Analytics SDK, for page views
 * and for media playback. Both track and setMedia first build and apply an SDK configuration from
 * the 'atiTagConfig' entry of their params. If that entry lacks a usable collect domain or numeric
 * site, nothing is sent and an error is logged. setMedia stores a Media object in a field, and the
 * playback methods act on it only after a successful setMedia.
 */
package com.quadera;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import io.piano.analytics.Configuration;
import io.piano.analytics.Event;
import io.piano.analytics.PianoAnalytics;
import io.piano.analytics.avinsights.Media;

import java.util.Map;

public class PianoAnalyticsTracker extends ReactContextBaseJavaModule {

    private static final String TAG = "PianoAnalyticsTracker";
    /**
     * Obtained through getInstance, so each call to applyConfiguration replaces the configuration
     * on this shared instance.
     */
    private final PianoAnalytics pianoAnalytics;
    /**
     * Null until setMedia succeeds, so earlier playback calls are silently dropped. Each setMedia
     * replaces it, so later playback events go to the most recently displayed media.
     */
    private Media media;

    public PianoAnalyticsTracker(ReactApplicationContext reactContext) {
        super(reactContext);
        this.pianoAnalytics = PianoAnalytics.getInstance(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "PianoAnalyticsTracker";
    }

    @ReactMethod
    public void track(ReadableMap params) {
        if (applyConfiguration(params)) {
            // The whole params map, including the atiTagConfig entry, becomes the event
            // properties.
            Map<String, Object> props = params.toHashMap();
            Event event = new Event("page.display", props);
            pianoAnalytics.sendEvent(event);
        } else {
            Log.e(TAG, "Error: Piano-Tag-Configuration could not be applied. Missing or invalid 'atiTagConfig'.");
        }
    }

    @ReactMethod
    public void setMedia(ReadableMap params) {
        if (applyConfiguration(params)) {
            Map<String, Object> props = params.toHashMap();
            this.media = new Media(pianoAnalytics);
            this.media.display(props);
        } else {
            Log.e(TAG, "Error: Piano-Tag-Configuration could not be applied. Missing or invalid 'atiTagConfig'.");
        }
    }

    @ReactMethod
    public void playbackStart(int position, ReadableMap props) {
        if(this.media != null) {
            // Positions are passed to the SDK exactly as the caller gives them.
            this.media.playbackStart(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void playbackStopped(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.playbackStopped(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void playbackResumed(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.playbackResumed(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void playbackPaused(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.playbackPaused(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void seek(int position_from, int position_to, ReadableMap props) {
        if(this.media != null) {
            // Unlike the other playback methods, seek passes both the start and the end position.
            this.media.seek(position_from, position_to, props.toHashMap());
        }
    }

    @ReactMethod
    public void bufferStart(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.bufferStart(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void heartbeat(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.heartbeat(position, props.toHashMap());
        }
    }

    @ReactMethod
    public void play(int position, ReadableMap props) {
        if(this.media != null) {
            this.media.play(position, props.toHashMap());
        }
    }

    /**
     * Returns false, without touching the current SDK configuration, when either helper yields
     * null. Otherwise it builds a fresh configuration each time, with offline storage mode set to
     * NEVER.
     */
    private boolean applyConfiguration(ReadableMap params) {
        ReadableMap pianoTagConfig = params.getMap("atiTagConfig");
        String collectDomain = getCollectDomain(pianoTagConfig);
        Integer site = getSite(pianoTagConfig);

        if (collectDomain != null && site != null) {
            Configuration.Builder configBuilder = new Configuration.Builder()
                .withCollectDomain(collectDomain)
                .withSite(site)
                .withOfflineStorageMode(Configuration.OfflineStorageMode.NEVER);
            Configuration config = configBuilder.build();
            pianoAnalytics.setConfiguration(config);
            return true;
        } else {
            return false;
        }
    }

    private String getCollectDomain(ReadableMap pianoTagConfig) {
        if (pianoTagConfig != null && pianoTagConfig.hasKey("collectDomain")) {
            String collectDomain = pianoTagConfig.getString("collectDomain");
            if (collectDomain != null) {
                return collectDomain.replaceAll("^(http://|https://)", "");
            }
        }
        return null;
    }

    private Integer getSite(ReadableMap pianoTagConfig) {
        if (pianoTagConfig != null && pianoTagConfig.hasKey("site")) {
            // Site is read as a string and then parsed. For example, "123" gives 123, while "12a"
            // logs an error and returns null, so applyConfiguration reports failure.
            String siteStr = pianoTagConfig.getString("site");
            if (siteStr != null) {
                try {
                    return Integer.parseInt(siteStr);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error: 'site' is not a valid number.");
                    return null;
                }
            }
        }
        return null;
    }
}
