/*
 * The setters cache EPG data, image, duration and playlist, and updateMetadata rebuilds the whole
 * session metadata from that cache on every change. setState publishes the playback state together
 * with the actions that apply at that moment. The session's transport callbacks call straight back
 * into the player, and a skip moves the player's playlist index. Activation also puts the player
 * in the foreground with a low-importance notification, but only when the player has a foreground
 * service.
 */
package de.briritra.ardplayer.lib

import android.app.Notification
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.Playlist

/**
 * The player's media session over MediaSessionCompat: the web player's state (AbstractArdPlayer's
 * state flows) becomes the session's playback state and metadata, and the session's transport
 * controls are forwarded to the player or to the delegate. While a player in ArdPlayerService has
 * an active session, the service plays in the foreground with the session's notification.
 */
class ArdPlayerMediaSessionImpl internal constructor(private val player: AbstractArdPlayer<*>) : ArdPlayerMediaSession {

    /**
     * Each state carries the PlaybackStateCompat constant that setState passes on to the session.
     */
    enum class State(val compatState: Int) {
        NONE(PlaybackStateCompat.STATE_NONE),
        BUFFERING(PlaybackStateCompat.STATE_BUFFERING),
        PLAYING(PlaybackStateCompat.STATE_PLAYING),
        PAUSED(PlaybackStateCompat.STATE_PAUSED),
        STOPPED(PlaybackStateCompat.STATE_STOPPED),
        ERROR(PlaybackStateCompat.STATE_ERROR),
        SKIPPING_TO_NEXT(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT),
        SKIPPING_TO_PREVIOUS(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS),
        SKIPPING_TO_QUEUE_ITEM(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM),
    }

    companion object {
        private const val TAG = "[MediaSession]"
        /**
         * Every activation uses the same id, so a repeated startForeground replaces the
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 4711
        /**
         * notification() creates this channel again on every activation; creating a channel that
         * already exists does not duplicate it.
         */
        private const val CHANNEL_ID = "ardplayer_playback"
        /**
         * These actions are always offered; setState adds the skip actions that the playlist
         * allows and whatever the delegate supports.
         */
        private const val BASE_ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO
    }

    /**
     * The callback is set when the session is built, so controllers reach the player as soon as
     * the session exists.
     */
    private val session = MediaSessionCompat(player.context, "ArdPlayer").apply {
        setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() = player.play()
            override fun onPause() = player.pause()
            override fun onStop() = player.stop()
            // Session positions are in milliseconds and player.seekTo takes seconds, so 90500 ms
            // becomes 90.5.
            override fun onSeekTo(pos: Long) = player.seekTo(pos / 1000.0)
            // A skip moves the playlist index by one, and skipTo ignores a step past either end of
            // the list.
            override fun onSkipToNext() = skipTo(1)
            override fun onSkipToPrevious() = skipTo(-1)
            // delegate is read when the action arrives, so a delegate assigned later still
            // receives it.
            override fun onCustomAction(action: String?, extras: android.os.Bundle?) = delegate.onCustomAction(action, extras)
        })
    }

    /**
     * The default delegate offers no extra actions and relies on the body of onCustomAction that
     * the interface itself provides.
     */
    override var delegate: ArdPlayerMediaSession.Delegate = object : ArdPlayerMediaSession.Delegate {
        override val supportedActions: Long = 0L
    }

    /**
     * Reaches the session only on the next setState; changing this list alone does not update the
     * session.
     */
    override var customActions: List<PlaybackStateCompat.CustomAction> = emptyList()

    override val sessionToken: MediaSessionCompat.Token?
        get() = session.sessionToken

    val isActive: Boolean
        get() = session.isActive

    /**
     * These are the inputs to updateMetadata, which rebuilds the full metadata from all of them
     * after any single change.
     */
    private var epgData: EPGData? = null
    private var image: String? = null
    private var duration: Long = 0L
    /**
     * Only feeds playlistActions, so a new playlist changes the offered skip actions at the next
     * setState.
     */
    private var playlist: Playlist? = null

    /**
     * Activates the session; with force it is (re)activated even when it is active already.
     */
    fun activate(force: Boolean = false) {
        // Without force, a session that is already active is left alone, so repeated PLAYING
        // states do not post the foreground notification again; force reposts it anyway.
        if (force || !session.isActive) {
            Log.v(TAG, "activate")
            session.isActive = true
            // The notification is built fresh each time, so it carries the metadata title current
            // at that moment.
            player.foregroundService?.let { player.startForeground(NOTIFICATION_ID, notification()) }
        }
    }

    fun deactivate() {
        Log.v(TAG, "deactivate")
        session.isActive = false
    }

    /**
     * Deactivated while another component (the Cast SDK) shows its notification with this id.
     */
    fun deactivate(notificationId: Int, notification: Notification?) {
        Log.v(TAG, "deactivate for notification $notificationId: $notification")
        // The session stops, while the service stays in the foreground under the other component's
        // notification id.
        deactivate()
        player.startForeground(notificationId, notification)
    }

    fun dispose() {
        Log.v(TAG, "dispose")
        // Marked inactive before it is released, so controllers see the session end.
        session.isActive = false
        session.release()
    }

    /**
     * Each setter replaces one input and republishes all the metadata; a null clears that part,
     * and the fallbacks in updateMetadata then apply.
     */
    fun setEpgData(epgData: EPGData?) {
        this.epgData = epgData
        updateMetadata()
    }

    fun setImage(url: String?) {
        this.image = url
        updateMetadata()
    }

    fun setDuration(durationMs: Long) {
        // A duration equal to the cached one is skipped, so repeated calls do not rebuild the
        // metadata.
        if (this.duration != durationMs) {
            this.duration = durationMs
            updateMetadata()
        }
    }

    fun setPlaylist(playlist: Playlist?) {
        this.playlist = playlist
    }

    /**
     * positionMs and speed let controllers extrapolate the position during playback;
     * isPlayingChanged marks the transition that may activate the session.
     */
    fun setState(state: State, positionMs: Long, speed: Float, isPlayingChanged: Boolean) {
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state.compatState, positionMs, speed)
                .setActions(BASE_ACTIONS or playlistActions() or delegate.supportedActions)
                .apply { customActions.forEach { addCustomAction(it) } }
                .build()
        )
        // Only a change into PLAYING activates the session; nothing here deactivates it, so a
        // pause keeps the session and its notification.
        if (isPlayingChanged && state == State.PLAYING) {
            activate()
        }
    }

    /** Moves the player's playlist by step entries, if there is an entry there. */
    private fun skipTo(step: Int) {
        // Reads the player's live playlist, not the cached one used for the actions; at index 2 of
        // 3 items a step of 1 gives 3, which is outside 0..2, so nothing changes.
        val p = player.playlist ?: return
        if (p.currentIndex + step in p.items.indices) {
            player.playlist = p.copy(currentIndex = p.currentIndex + step)
        }
    }

    private fun playlistActions(): Long {
        val p = playlist ?: return 0L
        // Next needs an entry after currentIndex and previous needs one before it; with 3 items at
        // index 1 both are offered, and with no cached playlist neither is.
        return (if (p.currentIndex + 1 < p.items.size) PlaybackStateCompat.ACTION_SKIP_TO_NEXT else 0L) or
                (if (p.currentIndex > 0) PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS else 0L)
    }

    private fun notification(): Notification {
        // The channel must exist before the notification is posted on Android 8 and later; low
        // importance keeps it silent.
        NotificationManagerCompat.from(player.context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Playback").build()
        )
        return NotificationCompat.Builder(player.context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_playbig)
            .setContentTitle(session.controller.metadata?.description?.title ?: player.mc?.meta?.title)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken))
            .build()
    }

    private fun updateMetadata() {
        val epg = epgData?.epg
        val clip = epgData?.clip
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, clip?.title ?: epg?.title ?: player.mc?.meta?.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, epg?.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, clip?.image ?: epg?.image ?: image)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build()
        )
    }
}
