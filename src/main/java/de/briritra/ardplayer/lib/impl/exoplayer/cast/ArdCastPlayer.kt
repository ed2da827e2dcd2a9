/*
 * Wraps a media3 CastPlayer so a Cast receiver can be driven through the Player interface,
 * forwarding most calls to the wrapped player and changing only live-stream timing, text-track
 * selection and first-frame reporting. A session listener attaches the RemoteMediaClient of the
 * current Cast session and detaches it when the session ends or is suspended. While a client is
 * attached, its metadata and progress callbacks feed this class. For live streams, duration,
 * position, live offset and seekTo(positionMs) are measured from the start of the receiver's
 * seekable range. Each setMediaItem and setMediaItems call resets the stored track selection, the
 * first-frame flag and the cached live window before delegating, and release removes the
 * registrations before releasing the wrapped player.
 */
package de.briritra.ardplayer.lib.impl.exoplayer.cast

import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Player.EVENT_RENDERED_FIRST_FRAME
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Clock
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Implements Player by forwarding to base, the CastPlayer it wraps, except where the remote media
 * status is read directly. castContext supplies the session manager whose listener keeps
 * remoteMediaClient current.
 */
@OptIn(UnstableApi::class)
class ArdCastPlayer private constructor(
    val base: CastPlayer,
    val castContext: CastContext,
) : Player {

    /**
     * Builds the wrapped CastPlayer from the same CastContext. It uses the default media item
     * converter unless one is given, and seek increments of 5000 ms back and 15000 ms forward,
     * which seekBack and seekForward then use through base.
     */
    constructor(
        castContext: CastContext,
        mediaItemConverter: MediaItemConverter = DefaultMediaItemConverter(),
        seekBackIncrementMs: Long = 5000,
        seekForwardIncrementMs: Long = 15000
    ) : this(
        base = CastPlayer(castContext, mediaItemConverter, seekBackIncrementMs, seekForwardIncrementMs),
        castContext = castContext
    )

    companion object {
        // Interval in milliseconds requested from the remote client for onProgressUpdated calls,
        // which drive first-frame reporting.
        private const val PROGRESS_REPORT_PERIOD_MS = 1_000L
    }

    /**
     * Local listener set used only for the event this class raises itself, rendered-first-frame.
     * Callbacks run on the main looper, and after each batch every listener also gets onEvents
     * with this wrapper as the player and the collected flags.
     */
    private val listeners = ListenerSet<Player.Listener>(
        Looper.getMainLooper(),
        Clock.DEFAULT
    ) { listener, flags -> listener.onEvents(this, Player.Events(flags)) }

    /**
     * Client of the current Cast session, or null when none is attached. Live-stream timing and
     * track selection read it, and it changes only through setRemoteMediaClient.
     */
    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * Set once the first-frame event has been sent for the current item; only setMediaItem and
     * setMediaItems clear it.
     */
    private var firstFrameSentForCurrentItem = false
    /**
     * Last non-zero live window length in milliseconds, used by getDuration while the receiver
     * reports an empty range; zero means nothing is cached.
     */
    private var liveDurationCache = 0L
    /**
     * One instance serves as session listener, remote client callback and progress listener, so
     * the same object is passed to every add and remove call.
     */
    private val statusListener = CastStatusListener()
    /**
     * Selection last requested by the caller. getTrackSelectionParameters returns it instead of
     * asking base, and onMetadataUpdated reapplies it to the receiver.
     */
    private var trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT

    init {
        // The session listener is registered before the current session is read, so a session
        // already connected is attached now and later ones arrive through CastStatusListener.
        castContext.sessionManager.addSessionManagerListener(
            statusListener,
            CastSession::class.java
        )
        // With no active session this passes null, and nothing is registered until
        // onSessionStarted or onSessionResumed.
        setRemoteMediaClient(castContext.sessionManager.currentCastSession?.remoteMediaClient)
    }

    override fun addListener(listener: Player.Listener) {
        // Each listener goes into both sets: base delivers the regular player events and the local
        // set delivers the first-frame event, which is why removeListener drops it from both.
        listeners.add(listener)
        base.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
        base.removeListener(listener)
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return trackSelectionParameters
    }

    /**
     * Stores the parameters and, with a client attached, sends the receiver a new active-track
     * list built from its media tracks. Tracks of a disabled type are dropped. Text tracks are
     * kept only if their normalized language is among the preferred text languages, and other
     * tracks are kept only if already active. Example: active ids [1, 3], audio id 1, text id 3 in
     * "en" and id 4 in "de", preferred text ["de"] gives [1, 4]. Without a client only the stored
     * value changes.
     */
    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        this.trackSelectionParameters = parameters
        remoteMediaClient?.let {
            // Missing media status or media info yields an empty track list, so an empty
            // active-track array is sent.
            val mediaTracks = it.mediaStatus?.mediaInfo?.mediaTracks.orEmpty()
            // Missing status counts as no active tracks, so every non-text track is then dropped.
            val activeTracks = it.mediaStatus?.activeTrackIds ?: LongArray(0)
            it.setActiveMediaTracks(mediaTracks.filter { mediaTrack ->
                val type = MimeTypes.getTrackType(mediaTrack.contentType)
                if (trackSelectionParameters.disabledTrackTypes.contains(type)) {
                    false
                } else {
                    when (type) {
                        // A text track with no language maps to null and is never selected;
                        // several text tracks in one preferred language are all kept.
                        C.TRACK_TYPE_TEXT -> trackSelectionParameters.preferredTextLanguages.contains(
                            mediaTrack.language?.let(Util::normalizeLanguageCode)
                        )

                        else -> activeTracks.contains(mediaTrack.id)
                    }
                }
            }.map { mediaTrack -> mediaTrack.id }.toLongArray())
        }
    }

    /**
     * For live streams the duration is the width of the receiver's seekable range rather than
     * base's value. Example: a range from 600000 to 1800000 gives 1200000, which is cached, and a
     * later empty range returns 1200000 again. Only non-zero widths replace the cache, and a zero
     * width with an empty cache returns 0.
     */
    override fun getDuration(): Long {
        val mediaClient = remoteMediaClient
        return if (mediaClient?.isLiveStream == true) {
            var durationMs = (mediaClient.approximateLiveSeekableRangeEnd
                    - mediaClient.approximateLiveSeekableRangeStart)
            // Fall back to the last known live window length while the range is empty
            if (durationMs == 0L && liveDurationCache != 0L) {
                durationMs = liveDurationCache
            }
            if (durationMs != 0L) liveDurationCache = durationMs
            durationMs
        } else base.duration
    }

    /**
     * Live position is measured from the start of the seekable range, matching getDuration.
     * Example: range start 600000 and stream position 1500000 give 900000.
     */
    override fun getCurrentPosition(): Long {
        val mediaClient = remoteMediaClient
        if (mediaClient?.isLiveStream == true) {
            return mediaClient.approximateStreamPosition - mediaClient.approximateLiveSeekableRangeStart
        }
        return base.currentPosition
    }

    /**
     * Inverse of getCurrentPosition for live streams: the window-relative position is shifted back
     * to stream time. For example, seekTo(900000) with range start 600000 asks base for 1500000.
     * Other content, or no client, passes through unchanged.
     */
    override fun seekTo(positionMs: Long) {
        val mediaClient = remoteMediaClient
        if (mediaClient?.isLiveStream == true) {
            base.seekTo(positionMs + mediaClient.approximateLiveSeekableRangeStart)
        } else {
            base.seekTo(positionMs)
        }
    }

    /**
     * Live offset is the distance from the current position to the end of the seekable range. With
     * end 1800000 and position 1500000 it is 300000.
     */
    override fun getCurrentLiveOffset(): Long {
        val mediaClient = remoteMediaClient
        if (mediaClient?.isLiveStream == true) {
            return (mediaClient.approximateLiveSeekableRangeEnd
                    - mediaClient.approximateStreamPosition)
        }
        return base.currentLiveOffset
    }

    /**
     * Every setMediaItem and setMediaItems overload clears the requested track selection, the
     * first-frame flag and the live duration cache before delegating. The reset selection is only
     * stored here and reaches the receiver on the next onMetadataUpdated.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItems(mediaItems, resetPosition)
    }

    /**
     * Same resets as the other overloads; startPositionMs goes to base unadjusted, even for live
     * streams.
     */
    override fun setMediaItems(
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItems(mediaItems, startIndex, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItem(mediaItem, resetPosition)
    }

    /**
     * startPositionMs goes to base without the live range offset that seekTo(positionMs) applies.
     */
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        firstFrameSentForCurrentItem = false
        liveDurationCache = 0L
        base.setMediaItem(mediaItem, startPositionMs)
    }

    /**
     * Forwards to base, which reports Cast session availability through its own listener, separate
     * from CastStatusListener.
     */
    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        base.setSessionAvailabilityListener(listener)
    }

    /**
     * Stops session tracking, the remote client's callbacks and local dispatch before releasing
     * the base player.
     */
    override fun release() {
        castContext.sessionManager.removeSessionManagerListener(
            statusListener,
            CastSession::class.java
        )
        setRemoteMediaClient(null)
        listeners.release()
        base.release()
    }

    /**
     * Unregisters the session listener and releases the local listener set. It leaves base
     * unreleased, the listeners added to base in place, and the remote client's callback and
     * progress registrations active.
     */
    fun unsafeReleaseKeepingSession() {
        castContext.sessionManager.removeSessionManagerListener(
            statusListener,
            CastSession::class.java
        )
        listeners.release()
    }

    /**
     * Unregisters both callbacks from the previous client before registering them on the new one,
     * so passing the same client again does not register twice. Passing null only detaches, as
     * release and session end or suspension do.
     */
    private fun setRemoteMediaClient(value: RemoteMediaClient?) {
        remoteMediaClient?.let {
            it.unregisterCallback(statusListener)
            it.removeProgressListener(statusListener)
        }
        value?.let {
            it.registerCallback(statusListener)
            it.addProgressListener(statusListener, PROGRESS_REPORT_PERIOD_MS)
        }
        remoteMediaClient = value
    }

    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        base.addMediaItem(index, mediaItem)
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        base.addMediaItem(mediaItem)
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
        base.addMediaItems(index, mediaItems)
    }

    override fun addMediaItems(mediaItems: MutableList<MediaItem>) {
        base.addMediaItems(mediaItems)
    }

    override fun canAdvertiseSession(): Boolean {
        return base.canAdvertiseSession()
    }

    override fun clearMediaItems() {
        base.clearMediaItems()
    }

    override fun clearVideoSurface() {
        base.clearVideoSurface()
    }

    override fun clearVideoSurface(surface: Surface?) {
        base.clearVideoSurface(surface)
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        base.clearVideoSurfaceHolder(surfaceHolder)
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        base.clearVideoSurfaceView(surfaceView)
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        base.clearVideoTextureView(textureView)
    }

    @Deprecated("Deprecated in Java")
    override fun decreaseDeviceVolume() {
        base.decreaseDeviceVolume()
    }

    override fun decreaseDeviceVolume(flags: Int) {
        base.decreaseDeviceVolume(flags)
    }

    override fun getApplicationLooper(): Looper {
        return base.applicationLooper
    }

    override fun getAudioAttributes(): AudioAttributes {
        return base.audioAttributes
    }

    override fun getAvailableCommands(): Player.Commands {
        return base.availableCommands
    }

    override fun getBufferedPercentage(): Int {
        return base.bufferedPercentage
    }

    override fun getBufferedPosition(): Long {
        return base.bufferedPosition
    }

    override fun getContentBufferedPosition(): Long {
        return base.contentBufferedPosition
    }

    /**
     * Taken straight from base and not adjusted to the live window, unlike getDuration.
     */
    override fun getContentDuration(): Long {
        return base.contentDuration
    }

    /**
     * Taken straight from base and not adjusted to the live window, unlike getCurrentPosition.
     */
    override fun getContentPosition(): Long {
        return base.contentPosition
    }

    override fun getCurrentAdGroupIndex(): Int {
        return base.currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return base.currentAdIndexInAdGroup
    }

    override fun getCurrentCues(): CueGroup {
        return base.currentCues
    }

    override fun getCurrentManifest(): Any? {
        return base.currentManifest
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return base.currentMediaItem
    }

    override fun getCurrentMediaItemIndex(): Int {
        return base.currentMediaItemIndex
    }

    override fun getCurrentPeriodIndex(): Int {
        return base.currentPeriodIndex
    }

    override fun getCurrentTimeline(): Timeline {
        return base.currentTimeline
    }

    override fun getCurrentTracks(): Tracks {
        return base.currentTracks
    }

    @Deprecated("Deprecated in Java")
    override fun getCurrentWindowIndex(): Int {
        return base.currentWindowIndex
    }

    override fun getDeviceInfo(): DeviceInfo {
        return base.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return base.deviceVolume
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return base.maxSeekToPreviousPosition
    }

    override fun getMediaItemAt(index: Int): MediaItem {
        return base.getMediaItemAt(index)
    }

    override fun getMediaItemCount(): Int {
        return base.mediaItemCount
    }

    override fun getMediaMetadata(): MediaMetadata {
        return base.mediaMetadata
    }

    override fun getNextMediaItemIndex(): Int {
        return base.nextMediaItemIndex
    }

    @Deprecated("Deprecated in Java")
    override fun getNextWindowIndex(): Int {
        return base.nextWindowIndex
    }

    override fun getPlayWhenReady(): Boolean {
        return base.playWhenReady
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return base.playbackParameters
    }

    override fun getPlaybackState(): Int {
        return base.playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return base.playbackSuppressionReason
    }

    override fun getPlayerError(): PlaybackException? {
        return base.playerError
    }

    override fun getPlaylistMetadata(): MediaMetadata {
        return base.playlistMetadata
    }

    override fun getPreviousMediaItemIndex(): Int {
        return base.previousMediaItemIndex
    }

    @Deprecated("Deprecated in Java")
    override fun getPreviousWindowIndex(): Int {
        return base.previousWindowIndex
    }

    override fun getRepeatMode(): Int {
        return base.repeatMode
    }

    override fun getSeekBackIncrement(): Long {
        return base.seekBackIncrement
    }

    override fun getSeekForwardIncrement(): Long {
        return base.seekForwardIncrement
    }

    override fun getShuffleModeEnabled(): Boolean {
        return base.shuffleModeEnabled
    }

    override fun getSurfaceSize(): Size {
        return base.surfaceSize
    }

    override fun getTotalBufferedDuration(): Long {
        return base.totalBufferedDuration
    }

    override fun getVideoSize(): VideoSize {
        return base.videoSize
    }

    override fun getVolume(): Float {
        return base.volume
    }

    override fun hasNextMediaItem(): Boolean {
        return base.hasNextMediaItem()
    }

    override fun hasPreviousMediaItem(): Boolean {
        return base.hasPreviousMediaItem()
    }

    @Deprecated("Deprecated in Java")
    override fun increaseDeviceVolume() {
        base.increaseDeviceVolume()
    }

    override fun increaseDeviceVolume(flags: Int) {
        base.increaseDeviceVolume(flags)
    }

    override fun isCommandAvailable(command: Int): Boolean {
        return base.isCommandAvailable(command)
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return base.isCurrentMediaItemDynamic
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return base.isCurrentMediaItemLive
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return base.isCurrentMediaItemSeekable
    }

    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowDynamic(): Boolean {
        return base.isCurrentWindowDynamic
    }

    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowLive(): Boolean {
        return base.isCurrentWindowLive
    }

    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowSeekable(): Boolean {
        return base.isCurrentWindowSeekable
    }

    override fun isDeviceMuted(): Boolean {
        return base.isDeviceMuted
    }

    override fun isLoading(): Boolean {
        return base.isLoading
    }

    override fun isPlaying(): Boolean {
        return base.isPlaying
    }

    override fun isPlayingAd(): Boolean {
        return base.isPlayingAd
    }

    override fun mute() {
        base.mute()
    }

    override fun unmute() {
        base.unmute()
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        base.moveMediaItem(currentIndex, newIndex)
    }

    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        base.moveMediaItems(fromIndex, toIndex, newIndex)
    }

    override fun pause() {
        base.pause()
    }

    override fun play() {
        base.play()
    }

    override fun prepare() {
        base.prepare()
    }

    override fun removeMediaItem(index: Int) {
        base.removeMediaItem(index)
    }

    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        base.removeMediaItems(fromIndex, toIndex)
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        base.replaceMediaItem(index, mediaItem)
    }

    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: MutableList<MediaItem>) {
        base.replaceMediaItems(fromIndex, toIndex, mediaItems)
    }

    /**
     * Uses base's seek increment and base's own position, not the window-relative live position.
     */
    override fun seekBack() {
        base.seekBack()
    }

    override fun seekForward() {
        base.seekForward()
    }

    /**
     * positionMs goes to base as is, without the live range offset added by seekTo(positionMs).
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        base.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition() {
        base.seekToDefaultPosition()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        base.seekToDefaultPosition(mediaItemIndex)
    }

    override fun seekToNext() {
        base.seekToNext()
    }

    override fun seekToNextMediaItem() {
        base.seekToNextMediaItem()
    }

    override fun seekToPrevious() {
        base.seekToPrevious()
    }

    override fun seekToPreviousMediaItem() {
        base.seekToPreviousMediaItem()
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceMuted(muted: Boolean) {
        base.setDeviceMuted(muted)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        base.setDeviceMuted(muted, flags)
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceVolume(volume: Int) {
        base.setDeviceVolume(volume)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        base.setDeviceVolume(volume, flags)
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        base.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        base.playWhenReady = playWhenReady
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        base.playbackParameters = playbackParameters
    }

    override fun setPlaybackSpeed(speed: Float) {
        base.setPlaybackSpeed(speed)
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) {
        base.playlistMetadata = mediaMetadata
    }

    override fun setRepeatMode(repeatMode: Int) {
        base.repeatMode = repeatMode
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        base.shuffleModeEnabled = shuffleModeEnabled
    }

    override fun setVideoSurface(surface: Surface?) {
        base.setVideoSurface(surface)
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        base.setVideoSurfaceHolder(surfaceHolder)
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        base.setVideoSurfaceView(surfaceView)
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        base.setVideoTextureView(textureView)
    }

    override fun setVolume(volume: Float) {
        base.volume = volume
    }

    override fun stop() {
        base.stop()
    }

    inner class CastStatusListener :
        RemoteMediaClient.Callback(),
        SessionManagerListener<CastSession>,
        RemoteMediaClient.ProgressListener {

        /**
         * Reapplies the stored selection whenever the receiver's metadata changes, so a selection
         * requested earlier reaches the receiver's current track list.
         */
        override fun onMetadataUpdated() {
            setTrackSelectionParameters(trackSelectionParameters)
        }

        /**
         * progressMs of zero is ignored so the event waits until the receiver has advanced;
         * durationMs is not used.
         */
        override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
            if (progressMs == 0L) return
            // Report the first frame once per item as soon as the receiver makes progress
            if (!firstFrameSentForCurrentItem) {
                // Dispatched on the local set only, so listeners receive onRenderedFirstFrame and
                // then onEvents with that flag.
                listeners.sendEvent(EVENT_RENDERED_FIRST_FRAME) { listener ->
                    listener.onRenderedFirstFrame()
                }
                firstFrameSentForCurrentItem = true
            }
        }

        override fun onSessionStarting(session: CastSession) {
        }

        /**
         * An ended or suspended session detaches the client, after which live values come from
         * base and track selection is only stored.
         */
        override fun onSessionEnded(session: CastSession, error: Int) {
            setRemoteMediaClient(null)
        }

        /**
         * A started or resumed session attaches its client. Starting, ending, resuming and failed
         * states leave the current client as it is.
         */
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            setRemoteMediaClient(session.remoteMediaClient)
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            setRemoteMediaClient(null)
        }

        override fun onSessionEnding(session: CastSession) {
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            setRemoteMediaClient(session.remoteMediaClient)
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
        }
    }
}
