package de.briritra.ardplayer.lib.impl.cast

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import de.briritra.ardplayer.lib.ARDPlayerAudioVolumeDelegate
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.model.StreamMedia
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

/**
 * The cast media element the page plays through while casting (getVideoView("CCPlayer")): the
 * calls drive the current cast session's RemoteMediaClient on the UI thread, the receiver's state
 * goes back to the page as HTML media events.
 */
internal class JSCCPlayerWrapper(
    private val owner: AbstractArdPlayer<*>,
    private val uiThread: Thread,
    private val dispatchEvent: (String, String?) -> Unit,
    private val sessionManager: SessionManager,
) : CCPlayerMediaElement, ThreadSafeMediaElementWrapper<CCPlayerMediaElement>, ARDPlayerAudioVolumeDelegate, CCEventChannelDelegate {

    companion object {
        private const val TAG = "[JSCCWrapper]"
    }

    private val handler = Handler(Looper.getMainLooper())
    private var skipNextLoad = false
    private var metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
    private val tracks = mutableListOf<MediaTrack>()
    private var lastStatus = MediaStatus.PLAYER_STATE_UNKNOWN

    private val remote: RemoteMediaClient?
        get() = sessionManager.currentCastSession?.remoteMediaClient

    private val callback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val state = remote?.playerState ?: return
            if (state == lastStatus) return
            lastStatus = state
            when (state) {
                MediaStatus.PLAYER_STATE_PLAYING -> dispatch(MediaElementEvents.PLAYING)
                MediaStatus.PLAYER_STATE_PAUSED -> dispatch(MediaElementEvents.PAUSE)
                MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING -> dispatch(MediaElementEvents.WAITING)
                MediaStatus.PLAYER_STATE_IDLE -> if (remote?.idleReason == MediaStatus.IDLE_REASON_FINISHED) dispatch(MediaElementEvents.ENDED)
            }
        }

        override fun onMetadataUpdated() {
            dispatch(MediaElementEvents.DURATION_CHANGE)
        }
    }

    private val progressListener = RemoteMediaClient.ProgressListener { _, _ -> dispatch(MediaElementEvents.TIME_UPDATE) }

    init {
        onUiThread {
            remote?.registerCallback(callback)
            remote?.addProgressListener(progressListener, 500L)
        }
    }

    /** The receiver plays the collection already: the next setMediaItem attaches instead of loading. */
    fun setSkipNextLoad(skip: Boolean) {
        skipNextLoad = skip
    }

    private fun dispatch(event: String, payload: String? = null) = dispatchEvent(event, payload)

    private fun onUiThread(block: () -> Unit) {
        if (Thread.currentThread() == uiThread) block() else handler.post(block)
    }

    private fun <T> query(default: T, block: (RemoteMediaClient) -> T): T {
        if (Thread.currentThread() == uiThread) return remote?.let(block) ?: default
        val result = Ref.ObjectRef<T>().apply { element = default }
        val done = Semaphore(0)
        handler.post {
            try {
                remote?.let { result.element = block(it) }
            } finally {
                done.release()
            }
        }
        done.acquire()
        return result.element
    }

    override fun getControllerName() = "CCPlayer"

    override fun load() {}

    override fun play() = onUiThread { remote?.play() }

    override fun pause() = onUiThread { remote?.pause() }

    override fun stop() = onUiThread { remote?.stop() }

    override fun isPlaying() = query(false) { it.isPlaying }

    override fun seekTo(secs: Double) = onUiThread {
        remote?.seek(MediaSeekOptions.Builder().setPosition((secs * 1000).toLong()).build())
    }

    override fun getDuration() = query(0.0) { it.streamDuration / 1000.0 }

    override fun getCurrentPosition() = query(0.0) { it.approximateStreamPosition / 1000.0 }

    override fun getPlaybackSpeed() = query(1f) { (it.mediaStatus?.playbackRate ?: 1.0).toFloat() }

    override fun setPlaybackSpeed(speed: Float) = onUiThread { remote?.setPlaybackRate(speed.toDouble()) }

    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia) {
        if (skipNextLoad) {
            Log.v(TAG, "receiver already plays $uri, skip load")
            skipNextLoad = false
            return
        }
        metadata.putString(MediaMetadata.KEY_TITLE, title)
        val info = MediaInfo.Builder(uri)
            .setContentType(mediaStream.mimeType.ifBlank { mimetype })
            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .setMediaTracks(tracks.toList())
            .build()
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(false)
            .setCurrentTime(if (isLive) 0L else (startTime * 1000).toLong())
            .build()
        onUiThread { remote?.load(request) }
        dispatch(MediaElementEvents.LOADED_METADATA)
    }

    override fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String) {
        metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            putString(MediaMetadata.KEY_SUBTITLE, subtitle)
            putString(MediaMetadata.KEY_STUDIO, publisher)
        }
    }

    override fun addImage(minWidth: Int, url: String) {
        metadata.addImage(WebImage(Uri.parse(url)))
    }

    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
        tracks.add(
            MediaTrack.Builder(tracks.size + 1L, MediaTrack.TYPE_TEXT)
                .setContentId(url)
                .setContentType(mime)
                .setLanguage(lang)
                .setName(label)
                .setSubtype(if (kind == "closed-captions") MediaTrack.SUBTYPE_CAPTIONS else MediaTrack.SUBTYPE_SUBTITLES)
                .build()
        )
    }

    override fun selectSubtitle(language: String, kind: String) = onUiThread {
        val track = tracks.firstOrNull { it.language == language } ?: return@onUiThread
        remote?.setActiveMediaTracks(longArrayOf(track.id))
    }

    override fun clearSubtitle() = onUiThread { remote?.setActiveMediaTracks(longArrayOf()) }

    override fun selectAudio(language: String, id: String) = onUiThread {
        val audio = remote?.mediaInfo?.mediaTracks?.firstOrNull {
            it.type == MediaTrack.TYPE_AUDIO && (it.contentId == id || it.language == language)
        } ?: return@onUiThread
        remote?.setActiveMediaTracks(longArrayOf(audio.id))
    }

    override fun dispose() = onUiThread {
        remote?.unregisterCallback(callback)
        remote?.removeProgressListener(progressListener)
        owner.removeVolumeDelegate(this)
    }

    override val currentMediaVolume: Float
        get() = ((sessionManager.currentCastSession?.volume ?: 0.0) * 100).toFloat()

    override fun setMediaVolume(volume: Float) {
        onUiThread { sessionManager.currentCastSession?.volume = volume / 100.0 }
    }

    override fun onReceiverEvent(type: String, payload: String?) {
        dispatch("'$type'", payload)
    }

    override val weakDelegatingReference get() = super<CCPlayerMediaElement>.weakDelegatingReference
}
