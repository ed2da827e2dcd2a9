/*
 * Bridges JavaScript calls from Cordova to a Cast session through the Google Cast framework.
 * execute dispatches on the action name, and most work that touches the CastContext is posted to
 * the UI thread. Calls that must return a value wrap that work in a FutureTask and block the
 * calling thread on get until the UI thread has run it. Three stored callback contexts carry
 * ongoing events back to JavaScript: cast state changes go to the init callback, player state and
 * progress go to the media callback, and a pending toggleConnect is answered once by the cast
 * state listener. Media commands report the receiver's status after awaiting the returned
 * PendingResult.
 */
package de.zalratec.cast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cast extends CordovaPlugin {
    private static final String TAG = Cast.class.getSimpleName();

    /**
     * Host activity, set in pluginInitialize; every UI-thread post and the route chooser dialog
     * use it.
     */
    private Activity mActivity;
    /**
     * Shared Cast context, assigned later on the UI thread by setupCastContext, so it is null
     * until that runnable has run and stays null when Play Services are missing.
     */
    private CastContext mCastContext;
    /**
     * Callback from the last init call, kept open so each cast state change can be sent to it.
     */
    private CallbackContext initCallbackContext = null;
    /**
     * Callback from setMediaCallbackContext; while kept open it receives player state and progress
     * updates.
     */
    private CallbackContext mediaCallbackContext = null;
    /**
     * Pending toggleConnect callback; the cast state listener answers it once the state leaves
     * CONNECTING and then clears it, and a later toggle replaces it.
     */
    private CallbackContext toggleConnectCallbackContext = null;
    /**
     * Last route chooser dialog shown by toggleConnect.
     */
    private MediaRouteChooserDialog mDialog;

    /**
     * Returns true for every known action, even when the result sent through the callback is an
     * error; only an unknown action returns false, after replying INVALID_ACTION.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        if ("init".equals(action)) {
            // Stored before Play Services are checked, so cast state events can reach this
            // callback later.
            initCallbackContext = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            if (playServicesAvailable()) {
                // Keeping the callback lets the state listener reuse it for every later cast state
                // event.
                pluginResult.setKeepCallback(true);
            } else {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "Google Play Services unavailable. Are they installed on this Device?");
            }
            callbackContext.sendPluginResult(pluginResult);
        } else if ("isAvailable".equals(action)) {
            // isAvailable and playerConnected answer with 1 or 0 rather than a boolean.
            callbackContext.success(isAvailable());
        } else if ("playerConnected".equals(action)) {
            callbackContext.success(playerConnected());
        } else if ("toggleConnect".equals(action)) {
            toggleConnectCallbackContext = callbackContext;
            // No reply is sent here; the listener in setupCastContext answers
            // toggleConnectCallbackContext once the connection attempt settles.
            toggleConnect();
        } else if ("initMedia".equals(action)) {
            // Blocks until the receiver answers the load request. A missing or non-object second
            // argument gives null media, which throws inside the task and comes back as a FAILED
            // status.
            final Status status = load(args.optString(0), args.optJSONObject(1));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            if (!status.isSuccess()) {
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
                // The status message may be null; String.valueOf keeps the log call from failing.
                Log.e(TAG, String.valueOf(status.getStatusMessage()));
            }
            callbackContext.sendPluginResult(pluginResult);
        } else if ("setMediaCallbackContext".equals(action)) {
            mediaCallbackContext = callbackContext;
            // The reply comes from addMediaListener on the UI thread: OK with keep-callback, or
            // ERROR when there is no session.
            addMediaListener();
        } else if ("getMediaInfo".equals(action)) {
            mediaInfo(callbackContext);
        } else if ("play".equals(action)) {
            play(callbackContext);
        } else if ("pause".equals(action)) {
            pause(callbackContext);
        } else if ("stop".equals(action)) {
            stop(callbackContext);
        } else if ("seek".equals(action)) {
            // Position in seconds; a missing argument seeks to 0.
            seek(callbackContext, args.optLong(0));
        } else {
            Log.e(TAG, "Invalid action: " + action);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }
        return true;
    }

    /**
     * Runs when Cordova loads the plugin. Without Play Services no CastContext is created,
     * mCastContext stays null, and later init calls report the error.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        mActivity = cordova.getActivity();

        if (!playServicesAvailable()) {
            Log.e(TAG, "Google Play Services are not available.");
            return;
        }

        // initialize the cast context in a separate activity
        final Intent intent = new Intent(mActivity.getApplicationContext(), CastContextInitializerActivity.class);
        // The started activity creates the shared CastContext and then finishes at once.
        cordova.startActivityForResult(this, intent, 0);

        // change theme of actual activity
        // The route chooser dialog is built on this activity and needs an AppCompat theme.
        mActivity.setTheme(FakeR.getId(mActivity.getApplicationContext(), "style", "Theme.AppCompat.Light"));

        // Fetches the same shared instance on the UI thread and attaches the state listener.
        setupCastContext();
    }

    /**
     * Only SUCCESS counts; any other result code, such as an outdated or disabled install, means
     * unavailable.
     */
    private boolean playServicesAvailable() {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        return availability.isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS;
    }

    /**
     * getSharedInstance is called on the UI thread because the Cast framework requires the main
     * thread for it.
     */
    private void setupCastContext() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mCastContext = CastContext.getSharedInstance(mActivity);
                mCastContext.addCastStateListener(new CastStateListener() {
                    @Override
                    public void onCastStateChanged(final int state) {
                        // JSONObject's lenient parser accepts the unquoted text, so
                        // {castState:CONNECTED} yields the string value CONNECTED.
                        sendJSONResult(initCallbackContext, "{castState:" + CastState.toString(state) + "}");
                        final boolean notConnectingState = CastState.CONNECTING != state;
                        if (toggleConnectCallbackContext != null && notConnectingState) {
                            // CONNECTING is treated as interim and skipped; CONNECTED gives 1, and
                            // any other state, e.g. NOT_CONNECTED after endCurrentSession, gives
                            // 0.
                            int connectionSuccess = CastState.CONNECTED == state ? 1 : 0;
                            toggleConnectCallbackContext.success(connectionSuccess);
                            // Cleared so only the first settled state answers this toggle.
                            toggleConnectCallbackContext = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * JavaScript must call this after a session exists; otherwise it replies ERROR. Each call adds
     * another pair of listeners to whichever media client is current at that moment.
     */
    private void addMediaListener() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                if (remoteMediaClientNotExisting()) {
                    result = new PluginResult(PluginResult.Status.ERROR);
                } else {
                    final RemoteMediaClient remoteMediaClient = mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                    // The 500 ms interval makes onProgressUpdated fire about twice a second during
                    // playback.
                    remoteMediaClient.addProgressListener(getProgressListener(remoteMediaClient), 500);
                    remoteMediaClient.addListener(getMediaClientListener(remoteMediaClient));
                    // Keep-callback lets both listeners keep sending through this same callback.
                    result.setKeepCallback(true);
                }
                mediaCallbackContext.sendPluginResult(result);
            }
        });
    }

    /**
     * Checks each link of the session chain in order; || stops at the first null, so no getter
     * runs on a null object.
     */
    private boolean remoteMediaClientNotExisting() {
        return mCastContext == null
                || mCastContext.getSessionManager() == null
                || mCastContext.getSessionManager().getCurrentCastSession() == null
                || mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() == null;
    }

    /**
     * All event messages go out with keep-callback set, so the JavaScript side keeps receiving. A
     * null callback only logs, and text that fails to parse is dropped silently.
     */
    private void sendJSONResult(final CallbackContext callback, final String value) {
        try {
            if (callback != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, new JSONObject(value));
                pluginResult.setKeepCallback(true);
                callback.sendPluginResult(pluginResult);
            } else {
                Log.d(TAG, "Missing Callback Context. Failed to send JSON: " + value);
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Caller waits while the check runs on the UI thread. Any state other than
     * NO_DEVICES_AVAILABLE, including NOT_CONNECTED, gives 1; an interrupted wait or an exception
     * in the task gives 0.
     */
    private int isAvailable() {
        final FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE ? 1 : 0;
            }
        });
        mActivity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException |ExecutionException e) {
            return 0;
        }
    }

    /**
     * When connected, endCurrentSession(true) also stops playback on the receiver. Otherwise the
     * route chooser opens, and a selected route drives the state changes that answer the stored
     * toggle callback.
     */
    private void toggleConnect() {
        if (mCastContext == null)
            return;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mCastContext.getCastState() == CastState.CONNECTED) {
                    mCastContext.getSessionManager().endCurrentSession(true);
                } else {
                    // The merged selector limits the list to routes that support the receiver set
                    // in CastOptionsProvider.
                    MediaRouteSelector mediaRouteSelector = mCastContext.getMergedSelector();
                    mDialog = new MediaRouteChooserDialog(mActivity);
                    mDialog.setRouteSelector(mediaRouteSelector);
                    mDialog.show();
                }
            }
        });
    }

    /**
     * Same blocking pattern as isAvailable: 1 only for CONNECTED, and 0 for a missing context, any
     * other state or a failed wait.
     */
    private int playerConnected() {
        final FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() {
                if (mCastContext == null) {
                    Log.e(TAG, "CastContext is NULL!");
                    return 0; //false
                }
                return mCastContext.getCastState() == CastState.CONNECTED ? 1 : 0;
            }
        });
        mActivity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            return 0; //false
        }
    }

    /**
     * Builds the request on the UI thread, then awaits the PendingResult on the calling thread,
     * because await must not run on the main thread. Without a media client, failingPendingResult
     * makes await return FAILED at once.
     */
    private Status load(final String source, final JSONObject media) {
        final FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task = new FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>>(new Callable<PendingResult<RemoteMediaClient.MediaChannelResult>>() {
            @Override
            public PendingResult<RemoteMediaClient.MediaChannelResult> call() {
                if (remoteMediaClientNotExisting())
                    return failingPendingResult();
                final RemoteMediaClient remoteMediaClient = mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                final MediaInfo mediaInfo = getMediaInfo(media);
                // The player state is read before loading, so an item that has finished can
                // restart from 0 (see getMediaLoadOptions).
                final MediaLoadOptions mediaOptions = getMediaLoadOptions(media, playerStateAsString(remoteMediaClient));
                return remoteMediaClient.load(mediaInfo, mediaOptions);
            }
        });
        mActivity.runOnUiThread(task);
        try {
            final PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = task.get();
            // await has no timeout and blocks until the receiver answers.
            return pendingResult.await().getStatus();
        } catch (InterruptedException |ExecutionException e) {
            return new Status(CastStatusCodes.FAILED);
        }
    }

    /**
     * Only status updates are reported, as {state: ...} with a value from playerStateAsString; the
     * other callbacks are ignored.
     */
    @NonNull
    private RemoteMediaClient.Listener getMediaClientListener(final RemoteMediaClient remoteMediaClient) {
        return new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                final String playerState = playerStateAsString(remoteMediaClient);
                sendJSONResult(mediaCallbackContext, "{state: " + playerState + "}");
            }

            @Override
            public void onMetadataUpdated() {
                // ignore
            }

            @Override
            public void onQueueStatusUpdated() {
                // ignore
            }

            @Override
            public void onPreloadStatusUpdated() {
                // ignore
            }

            @Override
            public void onSendingRemoteMediaRequest() {
                // ignore
            }

            @Override
            public void onAdBreakStatusUpdated() {
                // ignore
            }
        };
    }

    /**
     * The player state is sent along with every progress tick, so JavaScript gets state even
     * between status updates.
     */
    @NonNull
    private RemoteMediaClient.ProgressListener getProgressListener(final RemoteMediaClient remoteMediaClient) {
        return new RemoteMediaClient.ProgressListener() {
            @Override
            public void onProgressUpdated(final long progress, final long duration) {
                final String playerState = playerStateAsString(remoteMediaClient);
                // Progress arrives in milliseconds and is sent in seconds: 90500 becomes 90.5.
                sendJSONResult(mediaCallbackContext, "{currentTime: " + progress / 1000f + ", state: " + playerState + "}");
            }
        };
    }

    /**
     * Example: position 42 gives 42000 ms, but if the previous item is FINISHED and
     * restartFinished is absent or true, the start becomes 0. Live streams get no play position at
     * all. Autoplay defaults to false.
     */
    private MediaLoadOptions getMediaLoadOptions(final JSONObject media, final String playerState) {
        Long startPosition = media.optLong("position", 0) * 1000;

        // playerState describes the item playing before this load.
        if ("FINISHED".equals(playerState) && media.optBoolean("restartFinished", true)) {
            startPosition = 0L;
        }

        final MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
        builder.setAutoplay(media.optBoolean("autoplay", false));
        if (!media.optBoolean("live", false)) {
            builder.setPlayPosition(startPosition);
        }
        return builder.build();
    }

    private MediaInfo getMediaInfo(final JSONObject media) {
        // The content id is the "source" field of the media object. The live flag picks the stream
        // type and, in getMediaLoadOptions, also drops the start position.
        return new MediaInfo.Builder(media.optString("source"))
                .setMetadata(getMediaMetadata(media))
                .setContentType(media.optString("contentType"))
                // duration comes in seconds like position; the Cast SDK expects milliseconds.
                .setStreamDuration(media.optLong("duration", 0) * 1000)
                .setStreamType(media.optBoolean("live", false) ? MediaInfo.STREAM_TYPE_LIVE: MediaInfo.STREAM_TYPE_BUFFERED)
                .setCustomData(getInternalUrl(media))
                .build();
    }

    /**
     * Sends internalUrl to the receiver as custom data, and getJSONFromMediaInfo reads it back.
     * The key is always set, from optString's default when the field is missing.
     */
    private JSONObject getInternalUrl(JSONObject media) {
        JSONObject internalUrl = new JSONObject();
        try {
            internalUrl = new JSONObject().put("internalUrl", media.optString("internalUrl"));
        } catch (JSONException e) {
            //ignore
        }

        return internalUrl;
    }

    /**
     * Always typed as a movie, and one image is always added, even when "image" is missing.
     */
    @NonNull
    private MediaMetadata getMediaMetadata(JSONObject media) {
        final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.optString("title"));
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.optString("subtitle"));
        mediaMetadata.addImage(new WebImage(Uri.parse(media.optString("image"))));
        return mediaMetadata;
    }

    /**
     * Maps receiver states to plugin strings. LOADING reports as BUFFERING, IDLE becomes FINISHED
     * when the idle reason is FINISHED and IDLE otherwise, and any other value gives UNKNOWN.
     */
    private String playerStateAsString(final RemoteMediaClient remoteMediaClient) {
        final int playerState = remoteMediaClient.getPlayerState();
        final int idleReason = remoteMediaClient.getIdleReason();
        if (MediaStatus.PLAYER_STATE_PLAYING == playerState) {
            return "PLAYING";
        } else if (MediaStatus.PLAYER_STATE_PAUSED == playerState) {
            return "PAUSED";
        } else if (MediaStatus.PLAYER_STATE_BUFFERING == playerState) {
            return "BUFFERING";
        } else if (MediaStatus.PLAYER_STATE_IDLE == playerState) {
            if (MediaStatus.IDLE_REASON_FINISHED == idleReason) {
                return "FINISHED";
            } else {
                return "IDLE";
            }
        } else if (MediaStatus.PLAYER_STATE_LOADING == playerState) {
            return "BUFFERING";
        } else {
            return "UNKNOWN";
        }
    }


    /**
     * Answers on the UI thread with the receiver's current media as JSON, or with the error "not
     * casting" when nothing is loaded.
     */
    private void mediaInfo(final CallbackContext callbackContext) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (mediaInfoExists()) {
                    callbackContext.success(getJSONFromMediaInfo(mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo()));
                } else {
                    callbackContext.error("not casting");
                }
            }
        });
    }

    /**
     * Reverses getMediaInfo: duration goes from milliseconds back to seconds (125000 gives 125.0),
     * and internalUrl comes back from the custom data. Returns null if a put throws.
     */
    private JSONObject getJSONFromMediaInfo(final MediaInfo mediaInfo) {
        try {
            final JSONObject mediaInfoJSON =  new JSONObject()
                    .put("contentId", mediaInfo.getContentId())
                    .put("streamType", mediaInfo.getStreamType())
                    .put("contentType", mediaInfo.getContentType())
                    .put("metadata", getJSONFromMetadata(mediaInfo.getMetadata()))
                    .put("duration", mediaInfo.getStreamDuration() / 1000f);

            if (mediaInfo.getCustomData() != null) {
                mediaInfoJSON.put("internalUrl", mediaInfo.getCustomData().optString("internalUrl"));
            }

            return mediaInfoJSON;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // What MediaMetadata.toJson() gave before it was hidden: the media type, the values under their JSON names
    // (com.google.android.gms.cast.metadata.SERIES_TITLE is seriesTitle) and the images. getTypeForKey: 2 int,
    // 3 double, 5 time in ms, else a string (dates too).
    private JSONObject getJSONFromMetadata(final MediaMetadata metadata) throws JSONException {
        // Keys with this prefix are renamed to camelCase and other keys keep their name; e.g. the
        // ALBUM_ARTIST key becomes album_artist, then album + Artist = albumArtist.
        final String wellKnown = "com.google.android.gms.cast.metadata.";
        final JSONObject metadataJSON = new JSONObject().put("metadataType", metadata.getMediaType());
        for (String key : metadata.keySet()) {
            String name = key;
            if (key.startsWith(wellKnown)) {
                name = "";
                for (String part : key.substring(wellKnown.length()).toLowerCase().split("_")) {
                    // The first part stays lower case, and each later part gets an upper-case
                    // first letter.
                    name += name.isEmpty() ? part : part.substring(0, 1).toUpperCase() + part.substring(1);
                }
            }
            final int type = MediaMetadata.getTypeForKey(key);
            metadataJSON.put(name, type == 2 ? metadata.getInt(key) : type == 3 ? metadata.getDouble(key)
                    : type == 5 ? metadata.getTimeMillis(key) : type == 4 ? metadata.getDateAsString(key) : metadata.getString(key));
        }
        final JSONArray images = new JSONArray();
        // Only image URLs are kept; width and height are dropped.
        for (WebImage image : metadata.getImages()) {
            images.put(new JSONObject().put("url", image.getUrl().toString()));
        }
        // metadataType, the values and images all sit side by side in one object.
        return metadataJSON.put("images", images);
    }

    /**
     * Same null chain as remoteMediaClientNotExisting, plus a loaded MediaInfo.
     */
    private boolean mediaInfoExists() {
        return mCastContext != null
                && mCastContext.getSessionManager() != null
                && mCastContext.getSessionManager().getCurrentCastSession() != null
                && mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null
                && mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null;
    }

    /**
     * The chain has no null checks. With no session it throws inside the task, get reports that as
     * ExecutionException, and the callback gets the FAILED code.
     */
    private void play(final CallbackContext callbackContext) {
        final FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task = new FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>>(new Callable<PendingResult<RemoteMediaClient.MediaChannelResult>>() {
            @Override
            public PendingResult<RemoteMediaClient.MediaChannelResult> call() {
                return mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().play();
            }
        });
        handleCallbackForTask(callbackContext, task);
    }

    private void pause(final CallbackContext callbackContext) {
        final FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task = new FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>>(new Callable<PendingResult<RemoteMediaClient.MediaChannelResult>>() {
            @Override
            public PendingResult<RemoteMediaClient.MediaChannelResult> call() {
                return mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().pause();
            }
        });
        handleCallbackForTask(callbackContext, task);
    }

    private void stop(final CallbackContext callbackContext) {
        final FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task = new FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>>(new Callable<PendingResult<RemoteMediaClient.MediaChannelResult>>() {
            @Override
            public PendingResult<RemoteMediaClient.MediaChannelResult> call() {
                return mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
            }
        });
        handleCallbackForTask(callbackContext, task);
    }

    /**
     * Seconds from JavaScript are converted to milliseconds: 75 seeks to 75000.
     */
    private void seek(final CallbackContext callbackContext, final Long currentTime) {
        final FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task = new FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>>(new Callable<PendingResult<RemoteMediaClient.MediaChannelResult>>() {
            @Override
            public PendingResult<RemoteMediaClient.MediaChannelResult> call() {
                return mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().seek(currentTime * 1000L);
            }
        });
        handleCallbackForTask(callbackContext, task);
    }

    /**
     * Posts the command to the UI thread, waits for its PendingResult, then awaits the receiver's
     * answer on the calling thread. A failed status sends its message, which may be null; an
     * interruption or a task exception sends the numeric FAILED code.
     */
    private void handleCallbackForTask(CallbackContext callbackContext, FutureTask<PendingResult<RemoteMediaClient.MediaChannelResult>> task) {
        mActivity.runOnUiThread(task);

        try {
            final PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = task.get();
            final Status status = pendingResult.await().getStatus();
            if (status.isSuccess()) {
                callbackContext.success();
            } else {
                callbackContext.error(status.getStatusMessage());
            }
        } catch (InterruptedException|ExecutionException e) {
            callbackContext.error(CastStatusCodes.FAILED);
        }
    }

    /**
     * Result for load when no media client exists. Both await variants return FAILED immediately,
     * result callbacks are never invoked, cancel does nothing, and isCanceled is always false.
     */
    @NonNull
    private PendingResult<RemoteMediaClient.MediaChannelResult> failingPendingResult() {
        return new PendingResult<RemoteMediaClient.MediaChannelResult>() {

            // A new FAILED result is built on each await.
            @NonNull
            private RemoteMediaClient.MediaChannelResult failingMediaChannelResult() {

                return new RemoteMediaClient.MediaChannelResult() {
                    @Override
                    public Status getStatus() {
                        return new Status(CastStatusCodes.FAILED);
                    }

                    @Nullable
                    @Override
                    public JSONObject getCustomData() {
                        return null;
                    }

                    @Nullable
                    @Override
                    public MediaError getMediaError() {
                        return null;
                    }
                };
            }

            @Override
            public void setResultCallback(@NonNull ResultCallback<? super RemoteMediaClient.MediaChannelResult> resultCallback) {
                //   ignore
            }

            @Override
            public void setResultCallback(@NonNull ResultCallback<? super RemoteMediaClient.MediaChannelResult> resultCallback, long time, @NonNull TimeUnit timeUnit) {
                // ignore
            }

            @Override
            @NonNull
            public RemoteMediaClient.MediaChannelResult await() {
                return failingMediaChannelResult();
            }

            @Override
            @NonNull
            public RemoteMediaClient.MediaChannelResult await(long time, @NonNull TimeUnit timeUnit) {
                return failingMediaChannelResult();
            }

            @Override
            public void cancel() {
                // ignore
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        };
    }
}
