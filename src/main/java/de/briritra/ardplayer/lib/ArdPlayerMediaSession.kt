/*
 * Declares the contract for a media session that forwards Android session callbacks, including
 * button events from headphones, to a replaceable Delegate. Every Delegate callback has a default
 * body that only logs an error, so implementers override just the actions they handle and
 * advertise them through supportedActions. The session also holds a list of custom actions and
 * exposes a nullable session token.
 */
package de.briritra.ardplayer.lib

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * File-private tag used by every default Delegate body below when logging an unimplemented
 * callback.
 */
private const val TAG = "[MediaSession]"

interface ArdPlayerMediaSession {
    /** receives the callbacks of the media session */
    var delegate: Delegate
    /**
     * Custom actions offered beyond the standard ones; being a var, the whole list can be swapped
     * at once.
     */
    var customActions: List<PlaybackStateCompat.CustomAction>
    /**
     * an interface for callbacks from Android including buttons events from headphones
     * defines the overriding callbacks, if those are not overridden the callbacks will not be executed
     */
    interface Delegate {
        // Default bodies never throw; they only call Log.e, so a missed override shows up in the
        // log while the call itself is otherwise ignored.
        fun onCustomAction(action: String?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onCustomAction(action, extras)")
        }

        // The default never touches the ResultReceiver, so a caller waiting on it gets no result
        // unless this is overridden.
        fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            Log.e(TAG,"Callback for supported Action not implemented: onCommand(command, extras, cb)")
        }

        // Both rating overloads are separate defaults; overriding one leaves the other still
        // logging.
        fun onSetRating(rating: RatingCompat?) {
            Log.e(TAG,"Callback for supported Action not implemented: onSetRating(rating)")
        }

        fun onSetRating(rating: RatingCompat?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onSetRating(rating, extras)")
        }

        fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            Log.e(TAG,"Callback for supported Action not implemented: onMediaButtonEvent(mediaButtonEvent)")
            // False reports the button event as not consumed by the delegate.
            return false
        }

        fun onPrepare() {
            Log.e(TAG,"Callback for supported Action not implemented: onPrepare()")
        }

        fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPrepareFromSearch(query, extras)")
        }

        fun onPlayFromSearch(query: String?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPlayFromSearch(query, extras)")
        }

        fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPrepareFromUri(uri, extras)")
        }

        fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPlayFromUri(uri, extras)")
        }

        // Media-id, uri and search variants each come as separate prepare and play defaults;
        // implement whichever of each pair your supported actions promise.
        fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPrepareFromMediaId(mediaId, extras)")
        }

        fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            Log.e(TAG,"Callback for supported Action not implemented: onPlayFromMediaId(mediaId, extras)")
        }

        fun onSetRepeatMode(repeatMode: Int) {
            Log.e(TAG,"Callback for supported Action not implemented: onSetRepeatMode(repeatMode)")
        }

        fun onSetShuffleMode(shuffleMode: Int) {
            Log.e(TAG,"Callback for supported Action not implemented: onSetShuffleMode(shuffleMode)")
        }

        // The overloads with and without index are separate defaults, so both need overriding to
        // handle every add request.
        fun onAddQueueItem(description: MediaDescriptionCompat?) {
            Log.e(TAG,"Callback for supported Action not implemented: onAddQueueItem(description)")
        }

        fun onAddQueueItem(description: MediaDescriptionCompat?, index: Int) {
            Log.e(TAG,"Callback for supported Action not implemented: onAddQueueItem(description, index)")
        }

        // Removal is declared by description only; no index form exists here.
        fun onRemoveQueueItem(description: MediaDescriptionCompat?) {
            Log.e(TAG,"Callback for supported Action not implemented: onRemoveQueueItem(description)")
        }

        /**
         * Implement this property in the [Delegate] to return supported actions for your
         * Mediasession
         * @return a flag which contains all the desired supported actions for the Mediasession
         */
        @DelegateActions
        val supportedActions: Long
    }

    /** the session token of the media session */
    val sessionToken: MediaSessionCompat.Token?

    /** specifies which events should be delegated back to the contained delegate*/
    @Retention(AnnotationRetention.SOURCE)
    annotation class DelegateActions
}
