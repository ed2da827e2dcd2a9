/*
 * Bridges a player analytics delegate to the Sand player interface in both directions. Sand code
 * pulls state through the getters, and most of them read from the delegate and turn media3 values
 * (states, formats, errors, media items) into Sand types, giving null when no delegate was
 * supplied. Events flow the other way: setAnalyticsListener registers the adapter itself with the
 * delegate as a media3 AnalyticsListener. Each callback then converts its EventTime and payload
 * with the private mapping helpers and forwards the result to the stored Sand listener. Callbacks
 * whose data type or playback state has no Sand counterpart are dropped rather than forwarded.
 */
package de.fendedor.fokus.fame.sand_ardplayer_adapter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT
import android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
import android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
import android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
import android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B
import android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
import android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
import android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP
import android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
import android.telephony.TelephonyManager.NETWORK_TYPE_IDEN
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import android.util.Log
import android.util.Size

import androidx.core.app.ActivityCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import de.fraunhofer.fokus.fame.sand.Sand
import de.fraunhofer.fokus.fame.sand.Sand.DataType
import de.fraunhofer.fokus.fame.sand.Sand.DiscontinuityReason
import de.fraunhofer.fokus.fame.sand.Sand.MediaItemTransitionReason
import de.fraunhofer.fokus.fame.sand.Sand.NetworkConnectionType
import de.fraunhofer.fokus.fame.sand.Sand.PlaybackState
import de.fraunhofer.fokus.fame.sand.Sand.PositionInfo
import de.fraunhofer.fokus.fame.sand.Sand.StreamType
import de.fraunhofer.fokus.fame.sand.SandAnalyticsListener
import de.fraunhofer.fokus.fame.sand.SandPlayerInterface
import de.briritra.ardplayer.lib.PlaybackAnalyticsManager

import java.io.IOException
import java.util.Locale

/**
 * Adapter that exposes the ARD player's analytics delegate through the Sand player interface.
 */
class SandArdPlayerAdapter(
    private val context: Context,
    ardPlayer: PlaybackAnalyticsManager.ExoPlayerAnalyticsDelegate?,
) : SandPlayerInterface, AnalyticsListener {

    /**
     * Nullable: every delegate-backed getter short-circuits to null through ?. when it is absent,
     * and setAnalyticsListener then registers nothing.
     */
    private val delegate: PlaybackAnalyticsManager.ExoPlayerAnalyticsDelegate? = ardPlayer

    /**
     * Sand listener that receives the converted events; while it is null the callbacks still
     * convert their arguments but forward nothing.
     */
    private var analyticsListener: SandAnalyticsListener? = null

    override fun getCurrentPosition(): Long? {
        return delegate?.getCurrentPosition()
    }

    override fun getIsLive(): Boolean? {
        return isCurrentMediaItemLive() ?: delegate?.isCurrentMediaItemDynamic()
    }

    override fun getBufferedPosition(): Long? {
        return delegate?.getBufferedPosition()
    }

    override fun isCurrentWindowDynamic(): Boolean? {
        return delegate?.isCurrentWindowDynamic()
    }

    override fun isCurrentMediaItemDynamic(): Boolean? {
        return delegate?.isCurrentMediaItemDynamic()
    }

    override fun getCurrentWindowIndex(): Int? {
        // Windows and media items share one index here, so this returns the same value as
        // getCurrentMediaItemIndex.
        return delegate?.getCurrentMediaItemIndex()
    }

    override fun getCurrentMediaItemIndex(): Int? {
        return delegate?.getCurrentMediaItemIndex()
    }

    override fun getStreamType(uri: Uri): StreamType {
        return when (val contentType = Util.inferContentType(uri)) {
            // Check substrings of the URI to see if it is a known manifest format.
            C.TYPE_DASH -> StreamType.DASH
            C.TYPE_HLS -> StreamType.HLS
            // SmoothStreaming and RTSP have no Sand stream type of their own and are reported as
            // OTHER; UNKNOWN is kept for content type values this when does not list.
            C.TYPE_SS -> StreamType.OTHER
            C.TYPE_RTSP -> StreamType.OTHER
            C.TYPE_OTHER -> {
                // Lowercased with Locale.ROOT so the result does not depend on the device locale:
                // a last segment of "clip.MP4" becomes "clip.mp4" and yields MP4, while a URI with
                // no path segment gives null and falls to OTHER. The test looks at the suffix
                // alone, not at a dot before it.
                if (uri.lastPathSegment?.lowercase(Locale.ROOT)?.endsWith("mp4") == true) {
                    StreamType.MP4
                } else {
                    // Something other than DASH, HLS, SmoothStreaming, RTSP, or MP4
                    StreamType.OTHER
                }
            }
            else -> {
                // Unrecognized content type
                StreamType.UNKNOWN
            }
        }
    }

    override fun getLiveLatency(): Long? {
        val latency = delegate?.getCurrentLiveOffset()
        // C.TIME_UNSET marks an unknown live offset and is turned into null, so callers see the
        // same value as when there is no delegate.
        return if (latency != C.TIME_UNSET) {
            latency
        } else {
            null
        }
    }

    override fun getVideoSize(): Size? {
        // Keeps only width and height of the media3 VideoSize.
        return delegate?.getVideoSize()?.let { Size(it.width, it.height) }
    }

    override fun getVideoFormat(): SandAnalyticsListener.Format? {
        return delegate?.getVideoFormat()?.let {
            getFormatForPlayerFormat(it)
        }
    }

    override fun getContentPosition(): Long? {
        return delegate?.getContentPosition()
    }

    override fun getPlaybackSpeed(): Float? {
        // Only the speed of the playback parameters is exposed; pitch is not passed on.
        return delegate?.getPlaybackParameters()?.speed
    }

    override fun getPlaybackState(): PlaybackState? {
        return delegate?.getPlaybackState()?.let {
            // Same mapping as getPlaybackStateForPlayerPlaybackState: any state outside the four
            // media3 constants comes back as null.
            when (it) {
                Player.STATE_IDLE -> PlaybackState.STATE_IDLE
                Player.STATE_BUFFERING -> PlaybackState.STATE_BUFFERING
                Player.STATE_READY -> PlaybackState.STATE_READY
                Player.STATE_ENDED -> PlaybackState.STATE_ENDED
                else -> {
                    null
                }
            }

        }
    }

    override fun getNetworkConnectionType(): NetworkConnectionType {
        // TelephonyManager.getDataNetworkType needs READ_PHONE_STATE, so without the grant the
        // type is reported as UNKNOWN instead of calling it.
        return if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Reads the cellular data network type only, so it says nothing about Wi-Fi; any type
            // not listed below, including newer ones such as NR, falls to UNKNOWN.
            when(telephonyManager.dataNetworkType) {
                NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN -> NetworkConnectionType.CELLULAR_2G
                NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD, NETWORK_TYPE_HSPAP -> NetworkConnectionType.CELLULAR_3G
                NETWORK_TYPE_LTE -> NetworkConnectionType.CELLULAR_4G
                else -> NetworkConnectionType.UNKNOWN
            }
        } else {
            NetworkConnectionType.UNKNOWN
        }
    }

    override fun getContentDuration(): Long? {
        return delegate?.getContentDuration()
    }

    override fun getCurrentMediaItem(): Sand.MediaItem? {
        // Null when the delegate has no current item; otherwise the item is reduced to id, URI and
        // MIME type.
        return delegate?.getCurrentMediaItem()?.let {
            getMediaItemForPlayerMediaItem(it)
        }
    }

    override fun getPlayWhenReady(): Boolean? {
        return delegate?.getPlayWhenReady()
    }

    /**
     * The suppression reason is passed on as the raw media3 int without mapping.
     */
    override fun getPlaybackSuppressionReason(): Int? {
        return delegate?.getPlaybackSuppressionReason()
    }

    override fun getTotalBufferedDuration(): Long? {
        return delegate?.getTotalBufferedDuration()
    }

    override fun getPlayerError(): Sand.PlaybackException? {
        // Uses the same conversion as onPlayerError, so the source URL extraction applies to both
        // the polled and the pushed error.
        return delegate?.getPlayerError()?.let {
            getPlaybackExceptionForPlayerPlaybackException(it)
        }
    }

    override fun isCurrentMediaItemLive(): Boolean? {
        return delegate?.isCurrentMediaItemLive()
    }

    override fun isLoading(): Boolean? {
        return delegate?.isLoading()
    }

    override fun isPlaying(): Boolean? {
        return delegate?.isPlaying()
    }

    /**
     * Fixed name and version reported as this player's identity; neither is read from the
     * delegate.
     */
    override fun getPlayerName(): String {
        return "ARD-Player"
    }

    override fun getPlayerVersion(): String {
        return "6.9.0"
    }

    override fun setAnalyticsListener(analyticsListener: SandAnalyticsListener?) {
        // Compared against the stored listener before it is overwritten: passing the same listener
        // again changes nothing, a non-null one registers this adapter with the delegate, and null
        // unregisters it.
        if (this.analyticsListener != analyticsListener) {
            if (analyticsListener != null) {
                delegate?.addAnalyticsListener(this)
            } else {
                delegate?.removeAnalyticsListener(this)
            }
        }
        // Stored only after registration; the comparison above must still see the old value, so
        // this assignment has to stay last.
        this.analyticsListener = analyticsListener
    }

    /**
     * Each callback from here on first converts the media3 EventTime with
     * getEventTimeForPlayerEventTime and then forwards to the Sand listener, passing other
     * arguments unchanged unless a helper maps them.
     */
    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onBandwidthEstimate(sandPlayerEventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onSurfaceSizeChanged(sandPlayerEventTime, width, height)
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onDroppedVideoFrames(sandPlayerEventTime, droppedFrames, elapsedMs)
    }

    /**
     * Only width and height reach the listener; the pixel ratio carried in the media3 VideoSize is
     * dropped.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        val sandPlayerVideoSize = getVideoSizeForPlayerVideoSize(videoSize)
        analyticsListener?.onVideoSizeChanged(sandPlayerEventTime, sandPlayerVideoSize)
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onDrmKeysLoaded(sandPlayerEventTime)
    }

    /**
     * The DRM state is forwarded as the raw media3 int.
     */
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onDrmSessionAcquired(sandPlayerEventTime, state)
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onDrmSessionManagerError(sandPlayerEventTime, error)
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onIsLoadingChanged(sandPlayerEventTime, isLoading)
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        val sandPlayerLoadEventInfo = getLoadEventInfoForPlayerLoadEventInfo(loadEventInfo)
        // Returns early, and so drops the event, when the data type has no Sand value; for example
        // a custom data type at or above C.DATA_TYPE_CUSTOM_BASE maps to null and the listener
        // never sees this load.
        val sandPlayerMediaLoadData = getMediaLoadDataForPlayerMediaLoadData(mediaLoadData) ?: return
        analyticsListener?.onLoadStarted(sandPlayerEventTime, sandPlayerLoadEventInfo, sandPlayerMediaLoadData)
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        val sandPlayerLoadEventInfo = getLoadEventInfoForPlayerLoadEventInfo(loadEventInfo)
        // Same early return as in onLoadStarted: completed loads of an unmapped data type are not
        // forwarded.
        val sandPlayerMediaLoadData = getMediaLoadDataForPlayerMediaLoadData(mediaLoadData) ?: return
        analyticsListener?.onLoadCompleted(sandPlayerEventTime, sandPlayerLoadEventInfo, sandPlayerMediaLoadData)
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        val sandPlayerLoadEventInfo = getLoadEventInfoForPlayerLoadEventInfo(loadEventInfo)
        // An unmapped data type drops the error too, so such load failures never reach the
        // listener.
        val sandPlayerMediaLoadData = getMediaLoadDataForPlayerMediaLoadData(mediaLoadData) ?: return
        analyticsListener?.onLoadError(sandPlayerEventTime, sandPlayerLoadEventInfo, sandPlayerMediaLoadData, error, wasCanceled)
    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        val sandPlayerLoadEventInfo = getLoadEventInfoForPlayerLoadEventInfo(loadEventInfo)
        // Cancellations of unmapped data types are dropped the same way.
        val sandPlayerMediaLoadData = getMediaLoadDataForPlayerMediaLoadData(mediaLoadData) ?: return
        analyticsListener?.onLoadCanceled(sandPlayerEventTime, sandPlayerLoadEventInfo, sandPlayerMediaLoadData)
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        // A format change on an unmapped data type is not forwarded either.
        val sandPlayerMediaLoadData = getMediaLoadDataForPlayerMediaLoadData(mediaLoadData) ?: return
        analyticsListener?.onDownstreamFormatChanged(sandPlayerEventTime, sandPlayerMediaLoadData)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        // The media3 error becomes a Sand.PlaybackException carrying message, cause, error code
        // and, for HTTP source errors, the request URI.
        val sandPlayerPlaybackException = getPlaybackExceptionForPlayerPlaybackException(error)
        analyticsListener?.onPlayerError(sandPlayerEventTime, sandPlayerPlaybackException)
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        // Unknown state values end the call here, so the listener only ever sees the four mapped
        // states.
        val sandPlayerPlaybackState = getPlaybackStateForPlayerPlaybackState(state) ?: return
        analyticsListener?.onPlaybackStateChanged(sandPlayerEventTime, sandPlayerPlaybackState)
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onIsPlayingChanged(sandPlayerEventTime, isPlaying)
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only position and period index are carried over from each media3 PositionInfo; the media
        // item and window fields are left out.
        val sandPlayerOldPosition = PositionInfo(oldPosition.positionMs, oldPosition.periodIndex)
        val sandPlayerNewPosition = PositionInfo(newPosition.positionMs, newPosition.periodIndex)
        val discontinuityReason = getDiscontinuityReasonForPlayerDiscontinuityReason(reason)
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        analyticsListener?.onPositionDiscontinuity(sandPlayerEventTime, sandPlayerOldPosition, sandPlayerNewPosition, discontinuityReason)
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
        val sandPlayerEventTime = getEventTimeForPlayerEventTime(eventTime)
        // mediaItem may be null, for example when the playlist becomes empty, and then null is
        // forwarded as the Sand item.
        val sandPlayerMediaItem = getMediaItemForPlayerMediaItem(mediaItem)
        val transitionReason = getMediaItemTransitionReasonForPlayerMediaItemTransitionReason(reason)
        analyticsListener?.onMediaItemTransition(sandPlayerEventTime, sandPlayerMediaItem, transitionReason)
    }

    /**
     * Maps the four media3 playback state ints to Sand states; anything else gives null, which
     * onPlaybackStateChanged treats as a reason to drop the event.
     */
    private fun getPlaybackStateForPlayerPlaybackState(state: Int): PlaybackState? {
        return when (state) {
            Player.STATE_IDLE -> PlaybackState.STATE_IDLE
            Player.STATE_BUFFERING -> PlaybackState.STATE_BUFFERING
            Player.STATE_READY -> PlaybackState.STATE_READY
            Player.STATE_ENDED -> PlaybackState.STATE_ENDED
            else -> null
        }
    }

    /**
     * Only an ExoPlaybackException can carry a source exception here, so every other
     * PlaybackException type ends up with a null URL.
     */
    private fun getPlaybackExceptionForPlayerPlaybackException(exception: PlaybackException): Sand.PlaybackException {
        // getSourceException() throws IllegalStateException unless the error type is TYPE_SOURCE.
        val sourceUrl = when (exception) {
            is ExoPlaybackException -> {
                try {
                    // Only an HttpDataSourceException provides a DataSpec to read the request URI
                    // from; other source exceptions give null.
                    when (exception.sourceException) {
                        is HttpDataSource.HttpDataSourceException -> (exception.sourceException as HttpDataSource.HttpDataSourceException).dataSpec.uri.toString()
                        else -> null
                    }
                } catch (e: IllegalStateException) {
                    // Logged and swallowed so that a non-source error still produces a Sand error,
                    // just with a null URL.
                    Log.e(TAG, "exoPlaybackException.getSourceException() throws exception: $e")
                    null
                }
            }
            else -> null
        }

        // errorCode is passed as the raw media3 int, not mapped to a Sand type.
        return Sand.PlaybackException(exception.message, exception.cause, exception.errorCode, sourceUrl)
    }

    private fun getVideoSizeForPlayerVideoSize(videoSize: VideoSize): Size {
        return Size(videoSize.width, videoSize.height)
    }

    private fun getLoadEventInfoForPlayerLoadEventInfo(loadEventInfo: LoadEventInfo): SandAnalyticsListener.LoadEventInfo {
        // Values are passed positionally, so their order has to follow the Sand LoadEventInfo
        // constructor.
        return SandAnalyticsListener.LoadEventInfo(loadEventInfo.uri, loadEventInfo.responseHeaders, loadEventInfo.loadDurationMs, loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadTaskId, loadEventInfo.bytesLoaded)
    }

    /**
     * Returns null when the data type is unmapped, which makes the load callbacks drop their
     * event; a missing track format does not, it only leaves the format null.
     */
    private fun getMediaLoadDataForPlayerMediaLoadData(mediaLoadData: MediaLoadData): SandAnalyticsListener.MediaLoadData? {
        val sandPlayerDataType = getDataTypeForPlayerDataType(mediaLoadData.dataType) ?: return null
        val sandPlayerFormat = getFormatForPlayerFormat(mediaLoadData.trackFormat)
        return SandAnalyticsListener.MediaLoadData(sandPlayerDataType, sandPlayerFormat, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs)
    }

    /**
     * Maps the media3 DATA_TYPE constants one to one; values outside the eight listed, such as
     * custom data types, give null.
     */
    private fun getDataTypeForPlayerDataType(dataType: Int): DataType? {
        return when (dataType) {
            C.DATA_TYPE_UNKNOWN -> DataType.DATA_TYPE_UNKNOWN
            C.DATA_TYPE_MEDIA -> DataType.DATA_TYPE_MEDIA
            C.DATA_TYPE_MEDIA_INITIALIZATION -> DataType.DATA_TYPE_MEDIA_INITIALIZATION
            C.DATA_TYPE_DRM -> DataType.DATA_TYPE_DRM
            C.DATA_TYPE_MANIFEST -> DataType.DATA_TYPE_MANIFEST
            C.DATA_TYPE_TIME_SYNCHRONIZATION -> DataType.DATA_TYPE_TIME_SYNCHRONIZATION
            C.DATA_TYPE_AD -> DataType.DATA_TYPE_AD
            C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> DataType.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE
            else -> {
                null
            }
        }
    }

    /**
     * Copies the format fields positionally; unset numeric fields keep media3's Format.NO_VALUE
     * rather than becoming null, so Sand consumers see that marker as is.
     */
    private fun getFormatForPlayerFormat(format: Format?): SandAnalyticsListener.Format? {
        if (format == null) {
            return null
        }

        return SandAnalyticsListener.Format(format.id, format.label, format.language, format.averageBitrate, format.peakBitrate, format.bitrate, format.codecs, format.containerMimeType, format.sampleMimeType, format.maxInputSize, format.width, format.height, format.frameRate, format.rotationDegrees, format.pixelWidthHeightRatio)
    }

    private fun getEventTimeForPlayerEventTime(eventTime: AnalyticsListener.EventTime): SandAnalyticsListener.EventTime {
        // windowIndex and eventPlaybackPositionMs describe the window the event belongs to, while
        // currentWindowIndex and currentPlaybackPositionMs describe what was playing when it
        // fired; both pairs are kept.
        return SandAnalyticsListener.EventTime(eventTime.realtimeMs, eventTime.windowIndex, eventTime.eventPlaybackPositionMs, eventTime.currentWindowIndex, eventTime.currentPlaybackPositionMs, eventTime.totalBufferedDurationMs)
    }

    private fun getMediaItemForPlayerMediaItem(mediaItem: MediaItem?): Sand.MediaItem? {
        // Gives null only for a null item; localConfiguration is absent for items without a
        // playback URI, so uri and mimeType may each be null.
        return mediaItem?.mediaId?.let { mediaId ->
            Sand.MediaItem(
                mediaId,
                mediaItem.localConfiguration?.uri,
                mediaItem.localConfiguration?.mimeType
            )
        }
    }

    /**
     * Any reason not among the four media3 transition constants becomes UNKNOWN instead of
     * failing.
     */
    private fun getMediaItemTransitionReasonForPlayerMediaItemTransitionReason(reason: Int): MediaItemTransitionReason {
        return when (reason) {
            Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> MediaItemTransitionReason.REPEAT
            Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> MediaItemTransitionReason.AUTO
            Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> MediaItemTransitionReason.SEEK
            Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> MediaItemTransitionReason.PLAYLIST_CHANGED
            else -> MediaItemTransitionReason.UNKNOWN
        }
    }

    /**
     * DISCONTINUITY_REASON_INTERNAL and any unlisted value both end in the else branch and report
     * INTERNAL.
     */
    private fun getDiscontinuityReasonForPlayerDiscontinuityReason(reason: Int): DiscontinuityReason {
        return when(reason) {
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> DiscontinuityReason.DISCONTINUITY_REASON_AUTO_TRANSITION
            Player.DISCONTINUITY_REASON_SEEK -> DiscontinuityReason.DISCONTINUITY_REASON_SEEK
            Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> DiscontinuityReason.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
            Player.DISCONTINUITY_REASON_SKIP -> DiscontinuityReason.DISCONTINUITY_REASON_SKIP
            Player.DISCONTINUITY_REASON_REMOVE -> DiscontinuityReason.DISCONTINUITY_REASON_REMOVE
            else -> DiscontinuityReason.DISCONTINUITY_REASON_INTERNAL
        }
    }

    companion object {
        /**
         * Log tag for the error logged when reading the source exception fails.
         */
        val TAG = SandArdPlayerAdapter::class.java.simpleName
    }
}
