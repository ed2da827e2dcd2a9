/*
 * Foreground service that keeps playback going while the app is in the background. On creation it
 * posts a notification built from Fling's metadata and holds a partial wake lock; on destruction
 * it removes both. Fling binds and starts it in startService and undoes both in stopService; the
 * binder only hands back the service instance.
 */
package de.zalratec.fling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Map;

public class NotificationService extends Service {

    private final IBinder mBinder = new NotificationBinder();
    private PowerManager.WakeLock wakeLock;
    /**
     * Fixed id for the foreground notification, separate from the id Fling uses for its own
     * notification.
     */
    public static final int NOTIFICATION_ID = -304543954;

    private FakeR fakeR;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class NotificationBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fakeR = new FakeR(getApplicationContext());

        keepAwake();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sleepWell();
    }



    private void keepAwake() {
        // Goes to the foreground with the notification, then holds a partial wake lock with no
        // timeout until sleepWell releases it, which keeps the CPU running while the screen is
        // off.
        startForeground(NOTIFICATION_ID, makeNotification());
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "BackgroundMode");
        wakeLock.acquire();
    }

    private void sleepWell() {
        stopForeground(true);
        getNotificationManager().cancel(NOTIFICATION_ID);

        // The null check and the reset mean a second call does not release the lock twice.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private Notification makeNotification() {
        return makeNotification(Fling.getSettings());
    }

    @SuppressWarnings("deprecation")
    private Notification makeNotification(Map<String, Object> settings) {
        Context context = getApplicationContext();
        Intent notificationIntent = null;
        try {
            // Opens the app's MainActivity from the package root. If that class is not found, the
            // intent stays null and the error is only printed.
            notificationIntent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        PendingIntent intent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);




        // prepare the notification object
        Notification.Builder builder = new Notification.Builder(context);
        // Below Android 8 the builder without a channel is used. From Android 8 on it is replaced
        // by one tied to the channel "Fling", the same id Fling uses as TAG, so both notifications
        // share one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel("Fling", "Fling", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "Fling");
        }
        return builder
            .setContentTitle(context.getString(fakeR.getId("string", "fling_is_playing")))
            .setContentText((String)settings.get("description"))
            .setOngoing(true)
            .setSmallIcon(fakeR.getId("drawable", "ic_notify_fling"))
            .setContentIntent(intent)
            .build();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }



}
