/*
 * Plays the page's media on a cast receiver. Page calls from any thread are moved to the main
 * thread, where an ArdCastPlayer on the current cast session does the work, and queries block
 * until the main thread answers. Metadata, images and subtitles are collected first and then go
 * into the item that setMediaItem builds. Receiver status and progress come back through a
 * RemoteMediaClient callback and a progress listener, and receiver events come back through
 * onReceiverEvent. All of them reach the page through dispatchEvent. dispose detaches the
 * listeners and releases the player but leaves the cast session running.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import de.briritra.ardplayer.lib.ARDPlayerAudioVolumeDelegate
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.impl.exoplayer.cast.ArdCastPlayer
import de.briritra.ardplayer.lib.impl.exoplayer.cast.ArdMediaItemConverter
import de.briritra.ardplayer.lib.impl.exoplayer.cast.ArdMediaItemExtra
import de.briritra.ardplayer.lib.impl.exoplayer.runAndWait
import de.briritra.ardplayer.lib.impl.exoplayer.subtitleMimeType
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.model.StreamMedia
import kotlin.jvm.internal.Ref

/**
 * The cast media element the page plays through while casting (getVideoView("CCPlayer")): the
 * calls drive an ArdCastPlayer on the current cast session on the UI thread (media items go to the
 * receiver through ArdMediaItemConverter), the receiver's state goes back to the page as HTML media
 * events.
 */
internal class JSCCPlayerWrapper(
    private val owner: AbstractArdPlayer<*>,
    private val uiThread: Thread,
    private val dispatchEvent: (String, String?) -> Unit,
    private val castContext: CastContext,
) : CCPlayerMediaElement, ThreadSafeMediaElementWrapper<CCPlayerMediaElement>, ARDPlayerAudioVolumeDelegate, CCEventChannelDelegate {

    companion object {
        private const val TAG = "[JSCCWrapper]"
    }

    /**
     * Posts to the main thread. uiThread must be that thread, or onUiThread and query would run
     * their work on different threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val sessionManager = castContext.sessionManager
    /**
     * One-shot flag, used up by the next setMediaItem.
     */
    private var skipNextLoad = false
    /**
     * Replaced by prepareMetadata; setMediaItem then adds the title and extras to this same
     * builder.
     */
    private var metadata = MediaMetadata.Builder()
    /**
     * Image URLs keyed by minWidth, kept in ascending width order; a second URL for the same width
     * replaces the first.
     */
    private val images = sortedMapOf<Int, String>()
    /**
     * Subtitle tracks waiting for the next setMediaItem, which takes a copy and clears the list.
     */
    private val subtitles = mutableListOf<MediaItem.SubtitleConfiguration>()
    private var lastStatus = MediaStatus.PLAYER_STATE_UNKNOWN
    /**
     * Null until the init block has run on the main thread; calls made before then do nothing or
     * return defaults.
     */
    private var player: ArdCastPlayer? = null

    /**
     * Looked up on each access so it follows the current session; null when no cast session is
     * connected.
     */
    private val remote: RemoteMediaClient?
        get() = sessionManager.currentCastSession?.remoteMediaClient

    private val callback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Only changes are reported. lastStatus starts as unknown, so the first real state
            // always passes, while a repeat such as playing after playing is dropped.
            val state = remote?.playerState ?: return
            if (state == lastStatus) return
            lastStatus = state
            when (state) {
                MediaStatus.PLAYER_STATE_PLAYING -> dispatch(MediaElementEvents.PLAYING)
                MediaStatus.PLAYER_STATE_PAUSED -> dispatch(MediaElementEvents.PAUSE)
                MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING -> dispatch(MediaElementEvents.WAITING)
                // Idle is reported only when playback finished; idle for any other reason
                // dispatches nothing.
                MediaStatus.PLAYER_STATE_IDLE -> if (remote?.idleReason == MediaStatus.IDLE_REASON_FINISHED) dispatch(MediaElementEvents.ENDED)
            }
        }

        override fun onMetadataUpdated() {
            // New metadata may carry a new duration, so the page is told to read it again.
            dispatch(MediaElementEvents.DURATION_CHANGE)
        }
    }

    /**
     * Registered in init with a 500 ms interval; each tick only tells the page to read the
     * position again.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { _, _ -> dispatch(MediaElementEvents.TIME_UPDATE) }

    init {
        // Registration and player creation run on the main thread. If no session exists at that
        // point, remote is null and neither the callback nor the listener is registered.
        onUiThread {
            remote?.registerCallback(callback)
            remote?.addProgressListener(progressListener, 500L)
            // Each time the converter calls this lambda, it gets a fresh copy of images.
            player = ArdCastPlayer(castContext, ArdMediaItemConverter { images.toMap() })
        }
    }

    /** The receiver plays the collection already: the next setMediaItem attaches instead of loading. */
    fun setSkipNextLoad(skip: Boolean) {
        skipNextLoad = skip
    }

    private fun dispatch(event: String, payload: String? = null) = dispatchEvent(event, payload)

    private fun onUiThread(block: () -> Unit) {
        // Runs inline on the main thread and otherwise posts without waiting, so commands return
        // before they take effect.
        if (Thread.currentThread() == uiThread) block() else handler.post(block)
    }

    private fun <T> query(default: T, block: (ArdCastPlayer) -> T): T {
        // The default stays when there is no player; the caller blocks until the main thread has
        // run the block.
        val result = Ref.ObjectRef<T>().apply { element = default }
        handler.runAndWait(uiThread) { player?.let { result.element = block(it) } }
        return result.element
    }

    override fun getControllerName() = "CCPlayer"

    /**
     * Nothing to do here, because the receiver starts loading in setMediaItem.
     */
    override fun load() {}

    override fun play() = onUiThread { player?.play() }

    override fun pause() = onUiThread { player?.pause() }

    override fun stop() = onUiThread { player?.stop() }

    override fun isPlaying() = query(false) { it.isPlaying }

    /**
     * Seconds become milliseconds, e.g. 12.5 becomes 12500.
     */
    override fun seekTo(secs: Double) = onUiThread { player?.seekTo((secs * 1000).toLong()) }

    /**
     * An unknown duration reads as 0; otherwise milliseconds become seconds, e.g. 90500 becomes
     * 90.5.
     */
    override fun getDuration() = query(0.0) { if (it.duration == C.TIME_UNSET) 0.0 else it.duration / 1000.0 }

    override fun getCurrentPosition() = query(0.0) { it.currentPosition / 1000.0 }

    override fun getPlaybackSpeed() = query(1f) { it.playbackParameters.speed }

    override fun setPlaybackSpeed(speed: Float) = onUiThread { player?.setPlaybackSpeed(speed) }

    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia) {
        // A skipped call dispatches no LOADED_METADATA and leaves the collected subtitles in
        // place.
        if (skipNextLoad) {
            Log.v(TAG, "receiver already plays $uri, skip load")
            skipNextLoad = false
            return
        }
        // The stream's own MIME type wins; the mimetype argument is used only when that one is
        // blank.
        val mimeType = mediaStream.mimeType.ifBlank { mimetype }
        // isLive, uri and the MIME type travel in the metadata extras through ArdMediaItemExtra.
        val extras = Bundle().also { ArdMediaItemExtra.updateBundle(it, ArdMediaItemExtra(isLive, uri, mimeType)) }
        // The item is built on the calling thread. Subtitles are copied before the list is
        // cleared, so the item keeps them.
        val item = MediaItem.Builder()
            .setUri(uri)
            .setMimeType(mimeType)
            .setSubtitleConfigurations(subtitles.toList())
            .setMediaMetadata(metadata.setTitle(title).setExtras(extras).build())
            .build()
        subtitles.clear()
        onUiThread {
            // Live items start at the default position; others start at startTime in milliseconds,
            // e.g. 30.0 becomes 30000.
            if (isLive) player?.setMediaItem(item, true) else player?.setMediaItem(item, (startTime * 1000).toLong())
        }
        // Dispatched at once, without waiting for the receiver to load.
        dispatch(MediaElementEvents.LOADED_METADATA)
    }

    override fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String) {
        // A fresh builder drops the previous item's extras, and the previous images are cleared;
        // publisher and pubDate are not kept.
        metadata = MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle)
        images.clear()
    }

    override fun addImage(minWidth: Int, url: String) {
        images[minWidth] = url
    }

    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
        // kind is not used, and the MIME type is mapped through subtitleMimeType.
        subtitles.add(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(subtitleMimeType(mime))
                .setLanguage(lang)
                .setLabel(label)
                .build()
        )
    }

    override fun selectSubtitle(language: String, kind: String) = onUiThread {
        // Only sets the preferred text language; kind is ignored.
        player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setPreferredTextLanguage(language).build() }
    }

    override fun clearSubtitle() = onUiThread {
        // Clears the preferred text language that selectSubtitle set.
        player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setPreferredTextLanguage(null).build() }
    }

    override fun selectAudio(language: String, id: String) = onUiThread {
        // Takes the first audio track of the receiver's current media whose content id equals id
        // or whose language equals language; if there is none, nothing changes.
        val audio = remote?.mediaInfo?.mediaTracks?.firstOrNull {
            it.type == MediaTrack.TYPE_AUDIO && (it.contentId == id || it.language == language)
        } ?: return@onUiThread
        // The receiver's active tracks become this one track id alone.
        remote?.setActiveMediaTracks(longArrayOf(audio.id))
    }

    override fun dispose() = onUiThread {
        // The listeners are removed before the release, so the page gets no further events from
        // this element.
        remote?.unregisterCallback(callback)
        remote?.removeProgressListener(progressListener)
        // The session stays: the receiver plays on after the page let go of this element.
        player?.unsafeReleaseKeepingSession()
        // Volume changes are no longer routed to this element.
        owner.removeVolumeDelegate(this)
    }

    override val currentMediaVolume: Float
        get() = ((sessionManager.currentCastSession?.volume ?: 0.0) * 100).toFloat()

    override fun setMediaVolume(volume: Float) {
        // The page's 0 to 100 scale goes back to 0 to 1, e.g. 50 becomes 0.5.
        onUiThread { sessionManager.currentCastSession?.volume = volume / 100.0 }
    }

    override fun onReceiverEvent(type: String, payload: String?) {
        // The type is wrapped in single quotes to form a JS string literal, as in ExoPlayerEvents;
        // the payload goes on as JSON text.
        dispatch("'$type'", payload)
    }

    override val weakDelegatingReference get() = super<CCPlayerMediaElement>.weakDelegatingReference
}
