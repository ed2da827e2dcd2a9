/*
 * Drives one ExoPlayer for the page. The owner's lifecycle calls build, rebind and release the
 * player on the player's thread and wait for it, while page commands are posted there and queries
 * block for an answer. Commands that change shared state, such as the seek position, the item,
 * subtitles, images or the fill mode, take semaphore and hand it to a runnable that must release
 * it. Player.Listener callbacks become page events through dispatch. A player released by onStop
 * is rebuilt by onStart with the same item and position.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import de.briritra.ardplayer.lib.ExoplayerConfig
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

/**
 * The ExoPlayer media element the page plays through (getVideoView("ExoPlayer")). The page calls
 * it on its JavaBridge thread; every call runs on the player's thread (the thread that created the
 * wrapper, the main thread), commands posted, queries and the lifecycle (creating the player,
 * binding it to the view, releasing it) waited for. Player events go back to the
 * page through dispatch as HTML media events.
 */
@OptIn(UnstableApi::class)
internal class JSExoplayerWrapper(
    val owner: ExoArdPlayer,
    val playerView: PlayerView?,
    private val playerThread: Thread,
    private val dispatchEvent: (String, String?) -> Unit
) : ExoplayerMediaElement, ThreadSafeMediaElementWrapper<ExoplayerMediaElement> {

    companion object {
        private const val TAG = "[JSExoWrapper]"
        private const val TIME_UPDATE_INTERVAL_MS = 250L
    }

    /**
     * Bound to the looper of the creating thread, which must be playerThread, since runAndWait and
     * onPlayerThread assume the handler runs there.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /** Guards the wrapper state the runnables change (subtitles, images, selections). */
    private val semaphore = Semaphore(1)

    /**
     * Null before onStart and after onStop; every command and query checks it, so calls at those
     * times do nothing or return defaults.
     */
    internal var player: ExoPlayer? = null
        private set

    // state used by the runnables
    val subtitles = mutableListOf<MediaItem.SubtitleConfiguration>()
    /**
     * Image URLs keyed by minWidth, in ascending order.
     */
    val images = sortedMapOf<Int, String>()
    /**
     * Makes LOADED_METADATA and DURATION_CHANGE fire only on the first ready state, until reset
     * clears the flag.
     */
    var loadedMetadata = false
    var isReconfiguring = false
    /**
     * isStopped and stoppedAt are set by stop and read by load and getCurrentPosition; play, load
     * and reset clear isStopped.
     */
    var isStopped = false
    var stoppedAt = 0L
    /**
     * The item that onStart resumes when it rebuilds the player; reset and destroy clear it.
     */
    var currentMedia: MediaItem? = null
    var currentSubtitle = ""
    var currentSubtitleKind = ""
    /** Distance kept from the live edge when seeking in a live window, in ms. */
    val liveTargetWindowOffset = 0L
    val liveTargetOffsetTimelineWindow = Timeline.Window()

    /**
     * Set by suppressEvents and prepareDestroy and cleared only by reset.
     */
    private var eventsSuppressed = false
    /**
     * Once destroy sets this, onStart builds nothing and dispatch sends nothing.
     */
    private var isDestroyed = false
    /**
     * Position saved by onStop for the player that onStart builds next.
     */
    private var lastPosition = 0L

    private val timeUpdate = object : Runnable {
        override fun run() {
            dispatch(MediaElementEvents.TIME_UPDATE)
            // Reposts itself every 250 ms; onIsPlayingChanged and onStop remove it, so at most one
            // loop runs.
            handler.postDelayed(this, TIME_UPDATE_INTERVAL_MS)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Follows playWhenReady, the intent to play, while PLAYING below follows actual
            // playback.
            dispatch(if (playWhenReady) MediaElementEvents.PLAY else MediaElementEvents.PAUSE)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Removing first keeps a second loop from starting if playing is reported twice; when
            // playback stops, no loop is left running.
            handler.removeCallbacks(timeUpdate)
            if (isPlaying) {
                dispatch(MediaElementEvents.PLAYING)
                handler.postDelayed(timeUpdate, TIME_UPDATE_INTERVAL_MS)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> dispatch(MediaElementEvents.WAITING)
                Player.STATE_READY -> {
                    if (!loadedMetadata) {
                        loadedMetadata = true
                        dispatch(MediaElementEvents.LOADED_METADATA)
                        dispatch(MediaElementEvents.DURATION_CHANGE)
                    }
                    // CAN_PLAY follows every ready state, for instance after each buffering phase.
                    dispatch(MediaElementEvents.CAN_PLAY)
                }
                Player.STATE_ENDED -> dispatch(MediaElementEvents.ENDED)
                else -> {}
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only seeks are reported, with SEEKING and SEEKED together, since the jump has
            // already happened; other discontinuities, such as moving to the next item, dispatch
            // nothing.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                dispatch(MediaElementEvents.SEEKING)
                dispatch(MediaElementEvents.SEEKED)
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: androidx.media3.common.PlaybackParameters) {
            dispatch(MediaElementEvents.RATE_CHANGE)
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "player error ${error.errorCodeName}", error)
            // The payload is JS object literal text holding the numeric code and the code name in
            // single quotes.
            dispatch(MediaElementEvents.ERROR, "{code: ${error.errorCode}, message: '${error.errorCodeName}'}")
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // The payload is JS object literal text, e.g. a 1280 by 720 video gives {width: 1280,
            // height: 720}.
            dispatch(ExoPlayerEvents.VIDEO_SIZE_CHANGE, "{width: ${videoSize.width}, height: ${videoSize.height}}")
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            dispatch(ExoPlayerEvents.SURFACE_SIZE_CHANGE, "{width: $width, height: $height}")
        }
    }

    fun dispatch(event: String, payload: String? = null) {
        // The event is dropped while events are suppressed or after destroy.
        if (!eventsSuppressed && !isDestroyed) {
            dispatchEvent(event, payload)
        }
    }

    // region threading

    private fun onPlayerThread(runnable: Runnable) {
        // Runs inline on the player's thread and is otherwise posted without waiting.
        if (Thread.currentThread() == playerThread) runnable.run() else handler.post(runnable)
    }

    /** Runs a runnable that releases the state lock when done. */
    private fun withLock(create: (ExoPlayer) -> Runnable) {
        // Without a player, the semaphore is not taken and nothing runs; otherwise the runnable
        // that create returns must release it.
        val p = player ?: return
        // Blocks the caller while an earlier locked runnable has not yet released the semaphore.
        semaphore.acquire()
        onPlayerThread(create(p))
    }

    /** Runs block on the player's thread and waits for its result. */
    private fun <T> query(default: T, block: (ExoPlayer) -> T): T {
        // Returns default when there is no player; otherwise the caller waits for the player's
        // thread.
        val p = player ?: return default
        val result = Ref.ObjectRef<T>().apply { element = default }
        handler.runAndWait(playerThread) { result.element = block(p) }
        return result.element
    }

    // endregion

    // region lifecycle (owner)

    /** Creates the player if there is none (again after onStop) and binds it to the view. */
    fun onStart() {
        // When called from another thread, this re-enters on the player's thread and waits, so the
        // player exists when the call returns.
        if (Thread.currentThread() != playerThread) return handler.runAndWait(playerThread) { onStart() }
        // No second player is built while one exists, and none is built after destroy.
        if (isDestroyed || player != null) return
        Log.v(TAG, "create player")
        val context = owner.context
        val builder = ExoPlayer.Builder(context)
            .setMediaSourceFactory(ExoplayerConfig.mediaSourceFactory?.create(context) ?: createArdPlayerDefaultMediaSourceFactory(context))
        ExoplayerConfig.renderersFactory?.create(context)?.let { builder.setRenderersFactory(it) }
        ExoplayerConfig.loadControl?.let { builder.setLoadControl(it) }
        ExoplayerConfig.audioAttributes?.let { builder.setAudioAttributes(it, ExoplayerConfig.handleAudioFocus) }
        // Tunneling is a track selector parameter, so enabling it needs an explicit
        // DefaultTrackSelector.
        if (ExoplayerConfig.tunnelingEnabled) {
            builder.setTrackSelector(DefaultTrackSelector(context).apply {
                setParameters(buildUponParameters().setTunnelingEnabled(true))
            })
        }
        val exo = builder.build()
        exo.addListener(listener)
        player = exo
        owner.playbackAnalyticsManager.onExoPlayerInstanceCreated(exo)
        // Runs after player is assigned, because updateSurfaceView returns early while player is
        // null.
        updateSurfaceView()
        // a restarted player continues the item it played before
        currentMedia?.let {
            // Resumes at the position onStop saved. prepare is called without play, and a new
            // ExoPlayer does not play when ready by default, so playback resumes paused.
            exo.setMediaItem(it, lastPosition)
            exo.prepare()
        }
    }

    /** Releases the player; onStart builds a new one at the same position. */
    fun onStop() {
        if (Thread.currentThread() != playerThread) return handler.runAndWait(playerThread) { onStop() }
        // Stops the time-update loop, which would otherwise keep dispatching for a released
        // player.
        handler.removeCallbacks(timeUpdate)
        player?.let {
            Log.v(TAG, "release player")
            // Saved so that onStart can resume at this position.
            lastPosition = it.currentPosition
            // The listener is removed before the release, so no events reach the page from the
            // player being released.
            it.removeListener(listener)
            owner.playbackAnalyticsManager.onExoPlayerInstanceDestroyed(it)
            // The view drops its reference to the player that is about to be released.
            playerView?.player = null
            it.release()
        }
        // Null from here on, so later commands and queries do nothing or return defaults until
        // onStart.
        player = null
    }

    /** Shows the video on the owner's surface if it has one, otherwise in the player view. */
    fun updateSurfaceView() {
        if (Thread.currentThread() != playerThread) return handler.runAndWait(playerThread) { updateSurfaceView() }
        val p = player ?: return
        val surface = owner.currentVideoSurface
        // The owner's surface and the player view are never both attached: the view is detached
        // before the surface is set, and the surface is cleared before the view takes the player.
        if (surface != null) {
            playerView?.player = null
            p.setVideoSurface(surface)
        } else {
            p.clearVideoSurface()
            playerView?.player = p
        }
    }

    /** The owner is being destroyed: no more events to the page, playback stops. */
    fun prepareDestroy() {
        if (Thread.currentThread() != playerThread) return handler.runAndWait(playerThread) { prepareDestroy() }
        // Events are suppressed before pausing, so the pause itself dispatches no PAUSE event.
        eventsSuppressed = true
        player?.pause()
    }

    fun destroy(isRecreate: Boolean) {
        Log.v(TAG, "destroy (recreate: $isRecreate)")
        // onStop waits for the player's thread. After that, isDestroyed blocks onStart and
        // dispatch for good, and clearing currentMedia means nothing is resumed.
        onStop()
        isDestroyed = true
        currentMedia = null
    }

    override fun dispose() {
        Log.v(TAG, "dispose")
        // Releases the player without waiting and without setting isDestroyed, so a later onStart
        // builds a new player and resumes currentMedia.
        onPlayerThread { onStop() }
    }

    // endregion

    // region media element

    override fun getControllerName() = "ExoPlayer"

    override fun load() {
        onPlayerThread {
            player?.let {
                // After stop, seeks back to the position that stop saved before preparing again.
                if (isStopped) {
                    isStopped = false
                    it.seekTo(stoppedAt)
                }
                it.prepare()
            }
        }
    }

    override fun play() {
        onPlayerThread {
            player?.let {
                // An idle player must be prepared before play can start it; doing so also ends the
                // stopped state.
                if (it.playbackState == Player.STATE_IDLE) {
                    isStopped = false
                    it.prepare()
                }
                it.play()
            }
        }
    }

    override fun pause() {
        onPlayerThread { player?.pause() }
    }

    override fun isPlaying() = query(false) { it.isPlaying }

    /**
     * SeekToInnerRunnable receives semaphore and releases it; without a player nothing happens.
     */
    override fun seekTo(secs: Double) = withLock { SeekToInnerRunnable(it, semaphore, this, secs) }

    override fun seekToUnixTime(timestamp: Double) {
        val p = player ?: return
        // On the player's thread the lock is taken and the inner runnable runs inline; from any
        // other thread, SeekToUnixTimeRunnable is handed semaphore and handler instead.
        if (Thread.currentThread() == playerThread) {
            semaphore.acquire()
            SeekToUnixTimeInnerRunnable(p, semaphore, this, timestamp).run()
        } else {
            SeekToUnixTimeRunnable(semaphore, handler, p, this, timestamp).run()
        }
    }

    override fun getDuration() = query(0.0) {
        // An unknown duration reads as 0; otherwise milliseconds become seconds, e.g. 90500
        // becomes 90.5.
        if (it.duration == C.TIME_UNSET) 0.0 else it.duration / 1000.0
    }

    override fun getCurrentPosition() = query(0.0) {
        // While stopped, the saved stoppedAt is reported, e.g. 42000 ms reads as 42.0.
        if (isStopped) stoppedAt / 1000.0 else it.currentPosition / 1000.0
    }

    override val bufferedPosition: Double
        get() = query(0.0) { it.bufferedPosition / 1000.0 }

    override val currentUnixTime: Double
        get() {
            // -1 means there is no player.
            val p = player ?: return -1.0
            val result = Ref.ObjectRef<Double>().apply { element = -1.0 }
            if (Thread.currentThread() == playerThread) {
                // On the player's thread, fresh semaphores stand in for the lock and the waiter,
                // so nothing shared is held or waited on.
                GetCurrentUnixTimeInnerRunnable(result, p, Semaphore(0), Semaphore(0), this).run()
            } else {
                val waiter = Semaphore(0)
                GetCurrentUnixTimeRunnable(semaphore, handler, result, p, waiter, this).run()
                // The caller blocks on waiter, so the runnable must release it once result is set.
                waiter.acquire()
            }
            return result.element
        }

    override fun isPlayingSpatializedAudio(): Boolean {
        val p = player ?: return false
        val result = Ref.ObjectRef<Boolean>().apply { element = false }
        // Same threading as currentUnixTime; returns false without a player.
        if (Thread.currentThread() == playerThread) {
            IsPlayingSpatializedAudioInnerRunnable(result, p, Semaphore(0), Semaphore(0), this).run()
        } else {
            val waiter = Semaphore(0)
            IsPlayingSpatializedAudioRunnable(semaphore, handler, result, p, waiter, this).run()
            waiter.acquire()
        }
        return result.element
    }

    override fun getPlaybackSpeed() = query(1f) { it.playbackParameters.speed }

    override fun setPlaybackSpeed(speed: Float) {
        onPlayerThread { player?.setPlaybackSpeed(speed) }
    }

    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean) =
        withLock { SetMediaItemRunnable(it, semaphore, uri, mimetype, this, startTime, isLive, title) }

    /**
     * AddImageRunnable runs on the calling thread, not the player's, and is handed semaphore.
     */
    override fun addImage(minWidth: Int, url: String) = AddImageRunnable(semaphore, this, minWidth, url).run()

    override fun clearImages() {
        // Holding the semaphore keeps the clear apart from runnables that hold it; finally
        // releases it even if clearing throws.
        semaphore.acquire()
        try {
            images.clear()
        } finally {
            semaphore.release()
        }
    }

    override fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String) {
        // Only logged: this element keeps no title or publisher metadata.
        Log.v(TAG, "metadata $title - $subtitle ($publisher, $pubDate)")
    }

    /**
     * Runs on the calling thread with semaphore handed over, as addImage does.
     */
    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) =
        PrepareSubtitleRunnable(semaphore, mime, lang, label, kind, url, this).run()

    /**
     * Both the selection and its removal below run under the lock, which the runnable releases.
     */
    override fun selectSubtitle(language: String, kind: String) =
        withLock { SubtitleSelectionRunnable(it, semaphore, language, kind, this) }

    override fun clearSubtitle() = withLock { ClearSubtitleRunnable(it, semaphore, this) }

    override fun selectAudio(language: String, trackId: String) {
        onPlayerThread {
            player?.let { p ->
                val builder = p.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(language)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                // Audio overrides are cleared first, so an earlier pick never outlives a new call;
                // if no format id equals trackId, only the preferred language applies.
                p.currentTracks.groups.forEach { group ->
                    if (group.type == C.TRACK_TYPE_AUDIO) {
                        for (i in 0 until group.mediaTrackGroup.length) {
                            if (group.mediaTrackGroup.getFormat(i).id == trackId) {
                                // setOverrideForType keeps one override per track type, so when
                                // several formats match, the last one found wins.
                                builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                            }
                        }
                    }
                }
                p.trackSelectionParameters = builder.build()
            }
        }
    }

    override fun selectVideoTrack(id: String, label: String, width: Int, height: Int) {
        Log.v(TAG, "select video track $id ($label) ${width}x$height")
        onPlayerThread {
            player?.let {
                // Only caps the video size at width by height; id and label are logged but not
                // used for the selection.
                it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                    .setMaxVideoSize(width, height)
                    .build()
            }
        }
    }

    override fun clearVideoTrackSelection() {
        onPlayerThread {
            player?.let {
                // Lifts the cap that selectVideoTrack set.
                it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                    .clearVideoSizeConstraints()
                    .build()
            }
        }
    }

    override fun suppressEvents() {
        // Set directly on the calling thread; only reset clears it.
        eventsSuppressed = true
    }

    override fun setFillMode(cover: Boolean) {
        // Taken here and released by FillModeRunnable; unlike withLock, this runs even without a
        // player.
        semaphore.acquire()
        onPlayerThread(FillModeRunnable(semaphore, null, this, cover))
    }

    /** Back to an empty element: no item, no subtitles or images, events on again. */
    override fun reset() {
        onPlayerThread {
            // Stops and empties the player before the item state is cleared, all on the player's
            // thread.
            player?.let {
                it.stop()
                it.clearMediaItems()
            }
            currentMedia = null
            isStopped = false
            stoppedAt = 0L
            // This makes the next ready state dispatch LOADED_METADATA again.
            loadedMetadata = false
            currentSubtitle = ""
            currentSubtitleKind = ""
            // Undoes suppressEvents and prepareDestroy.
            eventsSuppressed = false
        }
    }

    /** Stops loading; the position is kept for a later load (see SeekToInnerRunnable). */
    override fun stop() {
        onPlayerThread {
            player?.let {
                // Read before stopping, for later use by load and getCurrentPosition.
                stoppedAt = it.currentPosition
                isStopped = true
                it.stop()
            }
        }
    }

    override val weakDelegatingReference get() = super<ExoplayerMediaElement>.weakDelegatingReference

    // endregion
}

/** Runs block on thread, the handler's thread, and waits until it is done when called from another thread. */
internal fun Handler.runAndWait(thread: Thread, block: () -> Unit) {
    // On the target thread the block runs inline, because posting and then waiting there would
    // block that thread on itself forever.
    if (Thread.currentThread() == thread) return block()
    val done = Semaphore(0)
    post {
        // The release is in finally, so the waiting caller is freed even when the block throws;
        // the exception itself stays on the handler's thread.
        try {
            block()
        } finally {
            done.release()
        }
    }
    done.acquire()
}
