/*
 * Supplies the Cast framework's settings: the default media receiver, plus a media notification
 * with rewind, play/pause, forward and stop-casting buttons that skip 30 seconds per step. Tapping
 * the notification opens CastContextInitializerActivity.
 */
package de.zalratec.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context appContext) {

        final List<String> NOTIFICATION_ACTIONS = new ArrayList<String>();
        NOTIFICATION_ACTIONS.add(MediaIntentReceiver.ACTION_REWIND);
        NOTIFICATION_ACTIONS.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        NOTIFICATION_ACTIONS.add(MediaIntentReceiver.ACTION_FORWARD);
        NOTIFICATION_ACTIONS.add(MediaIntentReceiver.ACTION_STOP_CASTING);
        // These are indices into NOTIFICATION_ACTIONS for the compact view: 1 is the play/pause
        // toggle and 3 is stop casting.
        int[] compatActions = {1, 3};

        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setActions(NOTIFICATION_ACTIONS, compatActions)
                        .setTargetActivityClassName(CastContextInitializerActivity.class.getName())
                        .setSkipStepMs(NotificationOptions.SKIP_STEP_THIRTY_SECONDS_IN_MS)
                        .build();

        CastMediaOptions mediaOptions =
                new CastMediaOptions.Builder()
                        .setNotificationOptions(notificationOptions)
                        .build();

        // The default receiver plays the loaded media without a custom receiver app.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added besides the Cast one.
        return null;
    }
}
