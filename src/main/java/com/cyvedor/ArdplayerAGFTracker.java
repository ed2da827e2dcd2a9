/*
 * Bridges the player's AGF tracking callbacks to an AppSdk measurement instance. getFactory
 * creates the SDK on demand from tracking JSON and returns a factory that builds a fresh delegate
 * per call. Each delegate turns play, position and metadata callbacks into calls on this tracker,
 * which forward them to the shared SDK instance. That instance is the only shared state:
 * initNielsenSdk sets it, removeInstance closes and clears it, and each forwarding method does
 * nothing while it is null.
 */
package com.cyvedor;

import android.util.ArrayMap;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory;
import de.briritra.ardplayer.lib.model.AGFClipData;
import de.briritra.ardplayer.lib.model.AGFPositionType;

import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONObject;

public class ArdplayerAGFTracker implements IAppNotifier, LifecycleEventListener {
    final ReactApplicationContext mContext;
    private static final String NIELSEN_TAG = "NielsenModule";
    /**
     * Only a valid instance is ever stored here; null until initNielsenSdk succeeds and again
     * after removeInstance or free.
     */
    private AppSdk mAppSdkInstance;

    public ArdplayerAGFTracker(ReactApplicationContext reactContext) {
        mContext = reactContext;
        reactContext.addLifecycleEventListener(this);
    }

    /**
     * Initialisation runs only when no valid instance exists, so later calls keep the SDK
     * configured from the first tracking data that succeeded. The method reference builds a new
     * delegate on each factory call, and the factory is returned even if initialisation failed.
     */
    public ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate> getFactory(JsonObject trackingData) {
        if (mAppSdkInstance == null || !mAppSdkInstance.isValid()) {
            initNielsenSdk(trackingData);
        }
        return this::getAGFDelegate;
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostDestroy() {
        // Only ends the session; the instance stays stored until removeInstance clears it.
        end();
    }

    public ARDPlayerAGFDelegate getAGFDelegate() {
        // Passing this tracker means every delegate forwards to the same SDK instance.
        return new ArdplayerAGFTracker.AGFDelegate(this) {
            @Override
            public void ggPMPlay(String clipServer) {
                Log.d(NIELSEN_TAG, "Play: " + clipServer);

                Map<String, Object> configDataMap = new ArrayMap<>();
                // Only the clip server is sent, e.g. "abc" yields {"channelName":"abc"}.
                configDataMap.put("channelName", clipServer);

                JSONObject classifyObj = new JSONObject(configDataMap);
                tracker.play(classifyObj);
            }

            @Override
            public void ggPMPosition(AGFPositionType positionType, int position) {
                // Position types other than END, STOP and SET_PLAYHEAD_POSITION are ignored.
                if (positionType == AGFPositionType.END) {
                    tracker.end();
                } else if (positionType == AGFPositionType.STOP) {
                    tracker.stop();
                } else if (positionType == AGFPositionType.SET_PLAYHEAD_POSITION) {
                    // The int is widened and boxed to fit setPlayheadPosition, which converts it
                    // back to a long, so the value arrives unchanged.
                    tracker.setPlayheadPosition((double) position);
                }
            }

            @Override
            public void ggPMLoadMetadata(AGFClipData agfClipData) {
                Map<String, Object> configDataMap = new ArrayMap<>();
                // The type is always "content"; the other keys take the clip's fields as returned.
                configDataMap.put("type", "content");
                configDataMap.put("title", agfClipData.getTitle());
                configDataMap.put("assetid", agfClipData.getAssetid());
                configDataMap.put("program", agfClipData.getProgram());
                configDataMap.put("length", agfClipData.getLength());
                configDataMap.put("nol_c0", agfClipData.getNolC0());
                configDataMap.put("nol_c2", agfClipData.getNolC2());
                configDataMap.put("nol_c7", agfClipData.getNolC7());
                configDataMap.put("nol_c8", agfClipData.getNolC8());
                configDataMap.put("nol_c9", agfClipData.getNolC9());
                configDataMap.put("nol_c10", agfClipData.getNolC10());
                configDataMap.put("nol_c12", agfClipData.getNolC12());
                configDataMap.put("nol_c13", agfClipData.getNolC13());
                configDataMap.put("nol_c18", agfClipData.getNolC18());

                JSONObject jsonObj = new JSONObject(configDataMap);
                tracker.loadMetadata(jsonObj);
                Log.d(NIELSEN_TAG, "loadmetadata: " + agfClipData.getTitle());

            }

            @Override
            public void dispose() {
                // Only logs; the session is ended by the END position or onHostDestroy, not here.
                Log.d(NIELSEN_TAG, "dispose");
            }

            private AppSdk getInstance() {
                return tracker.mAppSdkInstance;
            }
        };
    }

    /**
     * Maps tracking keys appId, sfcode and debug to appid, sfcode and nol_devDebug. An invalid
     * instance is logged and dropped, leaving the field as it was, and exceptions are logged
     * rather than thrown.
     */
    public void initNielsenSdk(JsonObject trackingData) {
        try {
            JSONObject obj = new JSONObject()
                    .put("appid", getConfigValue(trackingData, "appId"))
                    .put("sfcode", getConfigValue(trackingData, "sfcode"))
                    .put("nol_devDebug", getConfigValue(trackingData, "debug"));

            // Passing this as notifier routes the SDK's events to onAppSdkEvent.
            AppSdk appSdkInstance = new AppSdk(mContext, obj, this);
            if (!appSdkInstance.isValid()) {
                Log.e(NIELSEN_TAG, "SDK instance creation failed");
            } else {
                Log.d(NIELSEN_TAG, "SDK instance created successfully");
                mAppSdkInstance = appSdkInstance;
            }
        } catch (Exception exception) {
            Log.e(NIELSEN_TAG, "SDK Init failed : " + exception.getLocalizedMessage());
        }
    }

    /**
     * Returns the element's JSON text with every double quote removed, e.g. a string element
     * printed as "abc" with quotes becomes abc. A missing key gives null.
     */
    private String getConfigValue(JsonObject trackingData, String value) {
        if (trackingData.get(value) != null) {
            return Objects.requireNonNull(trackingData.get(value)).toString().replaceAll("\"", "");
        }
        return null;
    }

    /**
     * Closes before clearing, so the next getFactory builds a new instance; if close throws, free
     * is skipped and the reference stays stored.
     */
    public void removeInstance() {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance.close();
                free();
                Log.d(NIELSEN_TAG, "SDK instance closed successfully");
            } else {
                Log.e(NIELSEN_TAG, "SDK instance not exists for close operation.");
            }
        } catch (Exception exception) {
            Log.e(NIELSEN_TAG, "SDK instance close failed : " + exception.getLocalizedMessage());
        }
    }

    /**
     * Like the forwarders below: does nothing without an instance, and SDK exceptions are logged
     * instead of propagated.
     */
    public void play(JSONObject obj) {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance.play(obj);
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in play " + e.getMessage());
        }
    }

    public void loadMetadata(JSONObject obj) {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance.loadMetadata(obj);
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in loadMetadata " + e.getMessage());
        }
    }

    public void setPlayheadPosition(Double time) {
        try {
            if (mAppSdkInstance != null) {
                // longValue drops any fraction, e.g. 12.9 becomes 12; a null argument throws
                // inside the try and is only logged.
                mAppSdkInstance.setPlayheadPosition(time.longValue());
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in setPlayheadPosition " + e.getMessage());
        }
    }

    public void stop() {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance.stop();
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in stop " + e.getMessage());
        }
    }

    public void end() {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance.end();
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in end " + e.getMessage());
        }
    }

    /**
     * Only drops the reference without closing the SDK; removeInstance closes first.
     */
    public void free() {
        try {
            if (mAppSdkInstance != null) {
                mAppSdkInstance = null;
            }
        } catch (Exception e) {
            Log.e(NIELSEN_TAG, "Exception in appInForeground " + e.getMessage());
        }
    }

    @Override
    public void onAppSdkEvent(long eventTimer, int eventCode, String eventContent) {
        // Logs every event at error level; the timer and code are not used.
        Log.e(NIELSEN_TAG, "Event: " + eventContent);
    }

    abstract class AGFDelegate implements ARDPlayerAGFDelegate {
        final ArdplayerAGFTracker tracker;

        public AGFDelegate(ArdplayerAGFTracker ardPlayerAGFTracker) {
            tracker = ardPlayerAGFTracker;
        }
    }
}
