// Stand-in for the measurement SDK (com.torvetia.app.sdk.AppSdk, not served): the members the app calls. An
// instance needs an app id ("appid" in its config), keeps the session the calls describe (channel, metadata,
// playhead, playing/stopped/ended) and logs each change under the tag "AppSdk". It tells its notifier on the
// main thread that it is ready (code 2001), as the SDK does once its configuration is loaded.
package com.torvetia.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {
    private static final String TAG = "AppSdk";
    private static final int EVENT_STARTUP = 2001;

    private final String appId;
    private JSONObject channel;
    private JSONObject metadata;
    private long playhead = -1;
    private String state = "idle";
    private boolean closed;

    public AppSdk(Context context, JSONObject config, final IAppNotifier notifier) {
        appId = config == null ? "" : config.optString("appid");
        if (appId.isEmpty()) {
            throw new IllegalArgumentException("AppSdk needs a config with an appid, got " + config);
        }
        log("started with " + config);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifier.onAppSdkEvent(System.currentTimeMillis() / 1000, EVENT_STARTUP, "AppSdk instance ready");
            }
        });
    }

    public boolean isValid() {
        return !closed;
    }

    public void play(JSONObject channelInfo) {
        if (closed) return;
        channel = channelInfo;
        state = "playing";
        log("play " + channelInfo);
    }

    public void loadMetadata(JSONObject contentMetadata) {
        if (closed) return;
        metadata = contentMetadata;
        playhead = -1;
        log("loadMetadata " + contentMetadata);
    }

    public void setPlayheadPosition(long position) {
        if (closed) return;
        playhead = position;
        log("setPlayheadPosition " + position);
    }

    public void stop() {
        if (closed) return;
        state = "stopped";
        log("stop");
    }

    public void end() {
        if (closed) return;
        state = "ended";
        metadata = null;
        playhead = -1;
        log("end");
    }

    public void close() {
        closed = true;
        log("close");
    }

    private void log(String call) {
        Log.d(TAG, appId + ": " + call + " -> " + state + ", channel " + (channel == null ? "-" : channel.optString("channelName"))
                + ", asset " + (metadata == null ? "-" : metadata.optString("assetid")) + ", playhead " + playhead
                + (closed ? ", closed" : ""));
    }
}
