/*
 * Owns a single player, created on first use, and hands it to every client that binds. The player
 * is told that this service is its foreground service. startForegroundPlayback and
 * stopForegroundPlayback switch the foreground state that isActive reports, and destroying the
 * service destroys the player.
 */
package de.briritra.ardplayer.lib

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ServiceCompat
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

/**
 * Keeps a player alive outside an activity (background playback): bound clients get its player,
 * and while playback is in the foreground the player keeps playing when its host stops.
 */
class ArdPlayerService : Service() {

    /**
     * Every bind returns a new binder, but all of them give out the same player.
     */
    inner class VideoServiceBinder : Binder() {
        val playerInstance: ExoArdPlayer
            get() = player
    }

    /**
     * Built on first access, and the service sets itself as the player's foreground service before
     * any caller gets the player.
     */
    private val player by lazy { ExoArdPlayer(this).also { it.foregroundService = this } }

    /** True while playing in the foreground. */
    var isActive = false
        private set

    override fun onBind(intent: Intent?): IBinder = VideoServiceBinder()

    fun startForegroundPlayback(notificationId: Int, notification: Notification?) {
        // Going to the foreground needs a notification, so without one the call only logs and
        // isActive keeps its value.
        if (notification == null) {
            Log.w("[ArdPlayerService]", "no notification, cannot play in the foreground")
            return
        }
        startForeground(notificationId, notification)
        isActive = true
    }

    fun stopForegroundPlayback() {
        // STOP_FOREGROUND_REMOVE also dismisses the notification, and the service keeps running
        // while clients are bound.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        isActive = false
    }

    override fun onDestroy() {
        player.destroy()
        super.onDestroy()
    }
}
