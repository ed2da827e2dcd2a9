/*
 * Cordova plugin that discovers remote media players with a DiscoveryController, lets the page
 * pick one, sends it a media source, and passes playback commands and status between the player
 * and JavaScript. execute dispatches each action. init starts discovery and keeps its callback
 * open, so discovery changes and connection status can be pushed later. initMedia stores the
 * metadata, flings the source and keeps its callback open for the status snapshots Monitor sends.
 * getMedia, play, pause, stop and seek need a player chosen through toggleConnect first; without
 * one they only log. onPause and onResume switch between the status listener and
 * NotificationService, and the static metadata is shared with that service.
 */
package de.zalratec.fling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fling extends CordovaPlugin {
    private static final String TAG = "Fling";
    /**
     * Id used by showNotification and by the cancel calls in stop and Monitor, so each call
     * replaces or removes the same notification.
     */
    private static final int NOTIFICATION_ID = 777;

    /**
     * Static so NotificationService can read it through getSettings. It is replaced on each
     * initMedia, and fling and showNotification read the live flag and the description from it.
     */
    private static Map<String, Object> metadata = new HashMap<String, Object>();

    /**
     * Position update interval handed to the player in fling; the updates reach
     * Monitor.onStatusChange.
     */
    private static final long MONITOR_INTERVAL = 500L;

    /**
     * Default service id for discovery; init replaces it only when given a non-empty string.
     */
    private String serviceID = "amzn.thin.pl";
    private Activity mActivity;
    private DiscoveryController mController;
    private FakeR fakeR;
    private NotificationManager notificationManager;

    /**
     * Kept open from init and used for deviceDiscoveryChanged and playerConnected events. While it
     * is null, sendJSONResult drops those events.
     */
    private CallbackContext initCallbackContext = null;
    /**
     * Kept open from initMedia and used for the Status JSON that Monitor sends whenever the
     * snapshot changes.
     */
    private CallbackContext mediaCallbackContext = null;

    /**
     * Players in the order discovery reported them. The indexes match getPlayerList and the
     * selection dialog. The list is replaced with an empty one each time discovery starts.
     */
    private List<RemoteMediaPlayer> remoteMediaPlayers = new ArrayList<RemoteMediaPlayer>();
    /**
     * Selected player; null means not connected. toggleConnect and the dialog set it;
     * toggleConnect and playerLost clear it.
     */
    private RemoteMediaPlayer currentPlayer = null;
    /**
     * Set only after the player confirms addStatusListener. onPause uses it to decide whether
     * there is a listener to remove.
     */
    private boolean currentPlayerHasStatusListener = false;
    private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() {
        public void playerDiscovered(RemoteMediaPlayer player) {
            // contains uses RemoteMediaPlayer equality, so a player reported twice is listed once
            // and sends no second event.
            if (!remoteMediaPlayers.contains(player)) {
                remoteMediaPlayers.add(player);
                sendDiscoveryChanged();
            }
        }

        public void playerLost(RemoteMediaPlayer player) {
            remoteMediaPlayers.remove(player);
            sendDiscoveryChanged();
            // Losing the selected player disconnects it. The listener flag is reset because the
            // listener was attached to that player.
            if (player.equals(currentPlayer)) {
                currentPlayer = null;
                currentPlayerHasStatusListener = false;
            }
            // Sent on every loss, even when a different player was lost, so the page always gets
            // the current connection state.
            sendPlayerConnectionStatus();
        }

        public void discoveryFailure() {
            Log.e(TAG, "Fling device discovery failure");
        }
    };

    /**
     * One listener instance, so the same object that was added can later be removed.
     */
    private CustomMediaPlayer.StatusListener mListener = new Monitor();

    /**
     * Returns false only for unknown actions. init and initMedia answer with an empty OK and keep
     * their callback for later events. The other actions answer once, either at once or when the
     * player's future completes.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("init".equals(action)) {
            init(args.optString(0));
            initCallbackContext = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if ("isAvailable".equals(action)) {
            // Answers 1 when at least one player has been discovered, else 0.
            callbackContext.success(isAvailable());
        } else if ("playerConnected".equals(action)) {
            callbackContext.success(playerConnected());
        } else if ("getPlayerList".equals(action)) {
            callbackContext.success(getPlayerList());
        } else if ("toggleConnect".equals(action)) {
            toggleConnect();
            // This reply gives only the state right after the toggle. With several players it is 0
            // while the dialog is open, and the choice arrives later as a playerConnected event.
            callbackContext.success(playerConnected());
        } else if ("initMedia".equals(action)) {
            // Index 0 is the media source and index 1 is the metadata JSON string. The string is
            // parsed into metadata before fling reads the live flag and showNotification reads the
            // description.
            metadata = jsonToMap(args.optString(1));
            fling(args.optString(0), args.optString(1));
            mediaCallbackContext = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if ("getMedia".equals(action)) {
            getMedia(callbackContext);
        } else if ("play".equals(action)) {
            play(callbackContext);
        } else if ("pause".equals(action)) {
            pause(callbackContext);
        } else if ("stop".equals(action)) {
            stop(callbackContext);
        } else if ("seek".equals(action)) {
            // The position arrives in seconds; seek converts it to milliseconds.
            seek(callbackContext, args.optLong(0));
        } else {
            Log.e(TAG, "Invalid action: " + action);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }
        return true;
    }

    /**
     * Gson parses into a raw Map, so JSON numbers become Double and nested objects become maps.
     * JSON true stays a Boolean for the live check in fling.
     */
    private Map<String, Object> jsonToMap(String json) {
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(json, Map.class);
        return map;
    }

    /**
     * Cordova calls this before any action. It sets up the activity, fakeR, the notification
     * manager and the discovery controller that the other methods use.
     */
    public void pluginInitialize() {
        mActivity = cordova.getActivity();
        fakeR = new FakeR(mActivity);
        notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mController = new DiscoveryController(mActivity.getApplicationContext());
    }

    /**
     * With a player selected, it stops the background service and reattaches the status listener.
     * It then reads the status and position once and feeds them to the listener, so the page
     * updates at once. Without a player it restarts discovery instead.
     */
    public void onResume(boolean multitasking) {
        if (currentPlayer != null) {
            stopService();
            // still set up status listener for UI updates
            currentPlayer.addStatusListener(mListener).getAsync(addStatusListenerFutureListener);
            currentPlayer.getStatus().getAsync(new RemoteMediaPlayer.FutureListener<MediaPlayerStatus>() {
                @Override
                public void futureIsNow(final Future<MediaPlayerStatus> statusFuture) {

                    // The position is requested only after the status arrives, so both results are
                    // read in one callback and passed to the listener together.
                    currentPlayer.getPosition().getAsync(new RemoteMediaPlayer.FutureListener<Long>() {
                        @Override
                        public void futureIsNow(Future<Long> positionFuture) {
                            try {
                                MediaPlayerStatus mpStatus = statusFuture.get();
                                mListener.onStatusChange(mpStatus, positionFuture.get());
                                if (MediaPlayerStatus.MediaState.Playing.equals(mpStatus.getState())) {

                                }
                            } catch (InterruptedException | ExecutionException e) {
                                Log.e(TAG, e.getMessage());
                            }

                        }
                    });
                }

            });
        } else {
            startDeviceDiscovery();
        }
    }


    /**
     * Activity will become invisible
     */
    public void onPause(boolean multitasking) {
        if (currentPlayer != null) {

            // remove status listener if any
            if (currentPlayerHasStatusListener) {
                // The flag is cleared without waiting for the removal result; a failure is only
                // logged.
                currentPlayer.removeStatusListener(mListener).getAsync(new ErrorResultHandler("Error removing status listener"));
                currentPlayerHasStatusListener = false;
            }

            // set up background notification if needed
            if (MediaPlayerStatus.MediaState.Playing.equals(mStatus.state)) {
                startService();
            }

        }
    }

    /**
     * An empty id keeps the current serviceID. The list is reset before discovery starts, so every
     * player is reported again through mDiscovery.
     */
    public void init(String plServiceID) {

        if (!"".equals(plServiceID)) {
            serviceID = plServiceID;
        }
        remoteMediaPlayers = new ArrayList<RemoteMediaPlayer>();
        mController.start(serviceID, mDiscovery);
    }

    /**
     * Same as init but keeps the current serviceID; onResume calls it when no player is selected.
     */
    private void startDeviceDiscovery() {
        remoteMediaPlayers = new ArrayList<RemoteMediaPlayer>();
        mController.start(serviceID, mDiscovery);
    }

    private void sendDiscoveryChanged() {
        // The JSON is built as a string; JSONObject accepts the unquoted key. The count is sent as
        // a string, e.g. two players give {deviceDiscoveryChanged:"2"}.
        sendJSONResult(initCallbackContext, "{deviceDiscoveryChanged:\"" + remoteMediaPlayers.size() + "\"}");
    }

    private void sendPlayerConnectionStatus() {
        boolean connected = (currentPlayer != null);
        // For example {playerConnected:true} while a player is selected.
        sendJSONResult(initCallbackContext, "{playerConnected:" + connected + "}");
    }

    /**
     * Each result keeps the callback open for further events. If the string is not valid JSON,
     * nothing is sent.
     */
    private void sendJSONResult(CallbackContext callbackContext, String jsonString) {
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK
                    , new JSONObject(jsonString));
            result.setKeepCallback(true);
            // Null until init has stored its callback, e.g. for players found from onResume.
            if (callbackContext != null) {
                callbackContext.sendPluginResult(result);
            }
        } catch (JSONException ignored) {
        }
    }


    private int isAvailable() {
        return !remoteMediaPlayers.isEmpty() ? 1 : 0;
    }

    /**
     * Lists each discovered player as {id, name}. A JSONException ends the loop, and the players
     * added so far are still returned.
     */
    private JSONArray getPlayerList() {
        Collection<JSONObject> playerList = new ArrayList<JSONObject>();

        try {
            for (int i = 0; i < remoteMediaPlayers.size(); i++) {
                RemoteMediaPlayer player = remoteMediaPlayers.get(i);
                JSONObject playerJson = new JSONObject();
                playerJson.put("id", player.getUniqueIdentifier());
                playerJson.put("name", player.getName());
                playerList.add(playerJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray(playerList);
    }

    /**
     * With no player selected, it takes the only player directly, opens a dialog when there are
     * several, and does nothing when there are none. With a player selected, it disconnects.
     */
    private void toggleConnect() {
        if (currentPlayer == null) {
            if (remoteMediaPlayers.size() == 1) {
                currentPlayer = remoteMediaPlayers.get(0);
            } else if (remoteMediaPlayers.size() > 1) {
                selectRemotePlayerDialog();
            }
        } else {
            currentPlayer = null;
            currentPlayerHasStatusListener = false;
        }
        sendPlayerConnectionStatus();
    }

    /**
     * Dialog items follow remoteMediaPlayers order, so the clicked index selects the player at the
     * same position in the list.
     */
    private void selectRemotePlayerDialog() {
        List<CharSequence> playerNameList = new ArrayList<>();
        for (int i = 0; i < remoteMediaPlayers.size(); i++) {
            playerNameList.add(i, remoteMediaPlayers.get(i).getName());
        }
        CharSequence[] namesArray = playerNameList.toArray(new CharSequence[playerNameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setTitle(fakeR.getId("string", "fling_select_player"));
        builder.setItems(namesArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen player becomes current, and the page is told through the init
                // callback.
                currentPlayer = remoteMediaPlayers.get(which);
                sendPlayerConnectionStatus();
            }
        });

        builder.show();
    }
    private int playerConnected() {
        return (currentPlayer == null) ? 0 : 1;
    }


    ////////// Streaming ////////////////////

    private boolean isBound = false;
    /**
     * Both callbacks are empty. The binding exists so that stopService has something to unbind.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


    /**
     * Needs a selected player. It records the source in mStatus, attaches the status listener,
     * asks for position updates every MONITOR_INTERVAL, then loads the source with the metadata
     * JSON. The notification is shown without waiting for the load to finish.
     */
    private void fling(final String source, final String metadataJson) {
        mStatus.source = source;
        currentPlayer.addStatusListener(mListener)
                .getAsync(addStatusListenerFutureListener);
        currentPlayer.setPositionUpdateInterval(MONITOR_INTERVAL)
                .getAsync(new ErrorResultHandler("Error attempting set update interval, ignoring"));

        // Taken from the metadata parsed in execute. Only a Boolean true counts as live; a missing
        // key or a string "true" does not.
        final Boolean isLive = (Boolean) metadata.get("live");
        currentPlayer.setMediaSource(source, metadataJson, true, false)
                .getAsync(new RemoteMediaPlayer.FutureListener<Void>() {
                    @Override
                    public void futureIsNow(Future<Void> future) {
                        // seek to end for "live" streams:
                        if (Boolean.TRUE.equals(isLive)) {
                            try {

                                // Runs on the main looper 4000 ms after the source is set, seeking
                                // to an absolute 7200000 ms (two hours). The seek result is not
                                // checked.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        currentPlayer.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 7200000);
                                    }
                                }, 4000);

                            } catch (Exception e) {
                                new ErrorResultHandler("Error attempting to Play");
                            }
                        }
                    }
                });

        showNotification();
    }


    /**
     * Posts an ongoing, low-importance notification that reopens this activity and shows the
     * metadata description. On Android 8 and later the channel with id TAG is created first;
     * calling this again with the same id does not add a second channel.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this.mActivity, mActivity.getClass());

        // NOTIFICATION_ID is also the request code. FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent with the same request code instead of making a new one.
        PendingIntent intent = PendingIntent.getActivity(this.mActivity, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mActivity, TAG);
        builder.setSmallIcon(fakeR.getId("drawable", "ic_notify_fling"));
        builder.setContentTitle(this.mActivity.getString(fakeR.getId("string", "fling_is_playing")));
        builder.setContentText((String) metadata.get("description"));

        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentIntent(intent);



        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }


    /**
     * Answers with the player's metadata string parsed as JSON. If the metadata is not valid JSON,
     * the error callback gets the exception message.
     */
    private void getMedia(CallbackContext callbackContext) {
        if (currentPlayer != null) {
            currentPlayer.getMediaInfo().getAsync(getMediaInfoFutureListener(callbackContext));
        } else {
            logNoPlayer();
        }
    }

    private void play(CallbackContext callbackContext) {
        if (currentPlayer != null) {
            currentPlayer.play().getAsync(getGenericFutureListener(callbackContext));
        } else {
            logNoPlayer();
        }
    }


    private void pause(CallbackContext callbackContext) {
        if (currentPlayer != null) {
            currentPlayer.pause().getAsync(getGenericFutureListener(callbackContext));
        } else {
            logNoPlayer();
        }
    }

    private void stop(CallbackContext callbackContext) {
        if (currentPlayer != null) {
            currentPlayer.stop().getAsync(getGenericFutureListener(callbackContext));
            // The notification is cancelled at once, not after the stop result arrives.
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            logNoPlayer();
        }
    }
    private void seek(CallbackContext callbackContext, Long seconds) {
        if (currentPlayer != null) {
            // Seconds become milliseconds, e.g. 90 becomes 90000.
            currentPlayer.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, seconds * 1000)
                    .getAsync(getGenericFutureListener(callbackContext));

        } else {
            logNoPlayer();
        }
    }

    private void logNoPlayer() {
        Log.e(TAG, "No Player selected. Please select remote player first");
    }

    @NonNull
    private RemoteMediaPlayer.FutureListener<Void> getGenericFutureListener(final CallbackContext callbackContext) {
        return new RemoteMediaPlayer.FutureListener<Void>() {
            @Override
            public void futureIsNow(Future<Void> future) {
                try {
                    future.get();
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        };
    }

    @NonNull
    private RemoteMediaPlayer.FutureListener<MediaPlayerInfo> getMediaInfoFutureListener(final CallbackContext callbackContext) {
        return new RemoteMediaPlayer.FutureListener<MediaPlayerInfo>() {
            @Override
            public void futureIsNow(Future<MediaPlayerInfo> future) {
                try {
                    MediaPlayerInfo info = future.get();
                    String metadata = info.getMetadata();

                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(metadata));

                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        };
    }


    /**
     * Snapshot that Gson serializes for the page; position is in seconds. equals covers all four
     * fields so Monitor can skip sending unchanged snapshots, and the copy constructor keeps the
     * previous value.
     */
    private static class Status {
        public MediaPlayerStatus.MediaState state;
        public MediaPlayerStatus.MediaCondition condition;
        public double position;
        public String source;

        public Status(){}

        public Status(Status other){
            position = other.position;
            state = other.state;
            condition = other.condition;
            source = other.source;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Status)) return false;
            Status other = (Status) o;
            return position == other.position && state == other.state && condition == other.condition
                    && Objects.equals(source, other.source);
        }

        @Override
        public int hashCode() {
            return Objects.hash(state, condition, position, source);
        }
    };
    /**
     * mStatus is the live state written by Monitor and fling; oldStatus is a copy of the last
     * snapshot, used to detect changes.
     */
    private Status mStatus = new Status();
    private Status oldStatus = new Status();

    /**
     * Used where only failures matter. Success is ignored, and a failure logs the fixed message
     * instead of the exception.
     */
    private class ErrorResultHandler implements RemoteMediaPlayer.FutureListener<Void> {

        private final String message;

        ErrorResultHandler(String message) {
            this.message = message;
        }

        @Override
        public void futureIsNow(Future<Void> future) {
            try {
                future.get();
            } catch (Exception e) {
                Log.e(Fling.TAG, message);
            }
        }

    }

    /**
     * Updates mStatus from each player event, converting the position from milliseconds to
     * seconds, e.g. 12500 becomes 12.5. It sends the snapshot to the media callback only when it
     * differs from the last one, cancels the notification once playback has finished, and then
     * stores a copy as oldStatus.
     */
    private class Monitor implements CustomMediaPlayer.StatusListener {
        public void onStatusChange(MediaPlayerStatus status, long position) {
            // The lock covers only these field writes; the comparison and serialization below read
            // mStatus outside it.
            synchronized (mStatus) {
                mStatus.state = status.getState();
                mStatus.condition = status.getCondition();
                mStatus.position = position / 1000.0;
            }

            if (mediaCallbackContext != null) {
                if(!mStatus.equals(oldStatus)) {
                    String result = new Gson().toJson(mStatus);

                    sendJSONResult(mediaCallbackContext, result);
                }
            }

            if (MediaPlayerStatus.MediaState.Finished.equals(mStatus.state)) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            // A copy, not a reference; otherwise later writes to mStatus would also change
            // oldStatus, and every comparison would find them equal.
            oldStatus = new Status(mStatus);
        }
    }

    /**
     * Shared by fling and onResume. The flag is set only after the player confirms the listener,
     * so onPause removes only a listener that was really added.
     */
    private RemoteMediaPlayer.FutureListener<Void> addStatusListenerFutureListener = new RemoteMediaPlayer.FutureListener<Void>() {
        @Override
        public void futureIsNow(Future<Void> future) {
            try {
                future.get();
                currentPlayerHasStatusListener = true;
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Can not set status listener");
                Log.e(TAG, e.getMessage());
            }
        }

    };

    /**
     * Binds and starts NotificationService. The isBound guard keeps repeated pauses from starting
     * it again.
     */
    private void startService() {
        if(isBound) return;

        Intent intent = new Intent(this.mActivity, NotificationService.class);
        try {
            mActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            mActivity.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        isBound = true;
    }
    /**
     * Undoes startService only when it ran. The service must be both unbound and stopped before it
     * is destroyed, which removes its foreground notification and wake lock.
     */
    private void stopService() {
        if(!isBound) return;

        Intent intent = new Intent(this.mActivity, NotificationService.class);
        mActivity.unbindService(connection);
        mActivity.stopService(intent);
        isBound = false;
    }

    /**
     * Gives NotificationService the metadata from the last initMedia, for the notification
     * description.
     */
    static Map<String, Object> getSettings(){
        return metadata;
    }
}
