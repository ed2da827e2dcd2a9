/*
 * Turns the Piano tracking block of a media collection's plugin data into a delegate factory for
 * the player. getFactory walks avContent.atiTagConfig to find a collect domain and a site id,
 * configures the PianoAnalytics instance, builds a Media tracker and sends a display call with the
 * whole plugin data as a map. It then returns a factory whose delegates forward each PianoEvent to
 * that tracker. The media field is shared between getFactory and every delegate, and delegates
 * read it only when they track, so they all follow the most recent successful getFactory call.
 */
package com.cyvedor;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory;
import de.briritra.ardplayer.lib.model.PianoEvent;

import io.piano.analytics.Configuration;
import io.piano.analytics.PianoAnalytics;
import io.piano.analytics.avinsights.Media;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public class ArdplayerPianoTracker {


    final ReactApplicationContext mContext;

    /**
     * Null until getFactory succeeds and replaced on every successful call. Delegates read it when
     * track runs, not when they are created.
     */
    private Media media = null;

    public ArdplayerPianoTracker(ReactApplicationContext context) {
        mContext = context;
    }


    /**
     * Returns null without touching analytics when pluginData, avContent, atiTagConfig, the
     * collect domain or a parseable site is missing, so the caller gets no Piano factory in those
     * cases.
     */
    public ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate> getFactory(JsonObject pluginData) {
        if (pluginData == null) return null;
        JsonObject avContent = (JsonObject) pluginData.get("avContent");
        if(avContent == null) return null;

        JsonObject atiTagConfig = (JsonObject) avContent.get("atiTagConfig");
        if(atiTagConfig == null) return null;

        String collectDomain = getCollectDomain(atiTagConfig);
        Integer site = getSite(atiTagConfig);

        if (collectDomain == null || site == null) return null;

        Configuration conf = new Configuration.Builder()
                .withCollectDomain(collectDomain)
                .withSite(site)
                .withOfflineStorageMode(Configuration.OfflineStorageMode.NEVER)
                .build();

// retrieve PianoAnalytics instance
        PianoAnalytics analyticsHandle = PianoAnalytics.getInstance(mContext);
        // The configuration is applied to the instance returned for this context, which the Media
        // tracker below wraps.
        analyticsHandle.setConfiguration(conf);
        media = new Media(analyticsHandle);
        // The display call receives the entire plugin data converted to a plain map, not only
        // atiTagConfig.
        Map<String, Object> map = jsonObjectToMap(pluginData);
        media.display(map);
        // Each request to the factory builds a fresh delegate through getPianoDelegate.
        return this::getPianoDelegate;
    }


    public ARDPlayerPianoDelegate getPianoDelegate() {
        abstract class PianoDelegate implements ARDPlayerPianoDelegate {
            final ArdplayerPianoTracker tracker;

            public PianoDelegate(ArdplayerPianoTracker tracker) {
                this.tracker = tracker;
            }
        }

        return new PianoDelegate(this) {
            @Override
            public void track(PianoEvent event) {
                // Positions are adjusted for live broadcasts before the options go to Media.track,
                // together with the event's type and properties.
                media.track(event.getType(), getOptionsWithAdjustedPositions(event), event.getProperties());
            }

            @Override
            public void dispose() {
                Log.d("PianoDelegate", "dispose");
            }

            // Returns the options map itself, after writing adjusted values into it for live
            // broadcasts. Null options, or a broadcasting type other than live, come back
            // untouched.
            private Map<String, Object> getOptionsWithAdjustedPositions(PianoEvent event) {
                Map<String, Object> options = event.getOptions();

                // Handle live broadcasting timestamps
                Object broadcastingType = event.getProperties().get("av_broadcasting_type");
                // The property is cast to String and compared without regard to case, so LIVE and
                // Live also count.
                if (broadcastingType != null && "live".equalsIgnoreCase((String) broadcastingType)) {
                    // Set today's date to 00:00:00.000
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    if(options != null) {
                        String[] keys = { "av_position", "av_previous_position" };
                        for (String key : keys) {
                            // Each position key with a non-null value becomes milliseconds since
                            // local midnight. If midnight is M epoch ms, a value of M + 5400000 is
                            // stored as 5400000, which is 01:30. Absent keys stay absent.
                            if (options.get(key) != null) {
                                // Adjust the original timestamp relative to today's date
                                options.put(key, (Long) options.get(key) - today.getTimeInMillis());
                            }
                        }
                    }
                }
                return options;
            }
        };
    }


    /**
     * Copies each entry into a new HashMap and converts values recursively through
     * convertJsonElementToObject. An empty object gives an empty map.
     */
    public static Map<String, Object> jsonObjectToMap(JsonObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            map.put(entry.getKey(), convertJsonElementToObject(entry.getValue()));
        }
        return map;
    }

    private String getCollectDomain(JsonObject atiTagConfig) {
        if(atiTagConfig == null || atiTagConfig.get("collectDomain") == null) return null;
        return atiTagConfig.get("collectDomain").toString().replace("\"", "").replaceAll("^(http://|https://)", "");
    }

    private Integer getSite(JsonObject atiTagConfig) {
        if(atiTagConfig == null || atiTagConfig.get("site") == null) return null;
        try {
            // A quoted number such as "42" parses to 42. Anything that is not a valid integer
            // gives null, which makes getFactory return null.
            return Integer.parseInt(atiTagConfig.get("site").toString().replace("\"", ""));
        } catch (NumberFormatException e) {
            // Handle the case where the value is not a valid integer
            return null;
        }
    }

    private static Object convertJsonElementToObject(JsonElement element) {
        if (element == null) {
            return null;
        } else if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            // Primitives yield their content text, so numbers and booleans also arrive as strings.
            return primitive.getContent();
        } else if (element instanceof JsonObject) {
            return jsonObjectToMap((JsonObject) element);
        }
        else {
            // Any other element kind, such as an array, is stored as null.
            return null;
        }
    }

}
