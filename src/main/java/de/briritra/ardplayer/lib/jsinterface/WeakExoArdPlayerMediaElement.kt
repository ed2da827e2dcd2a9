/*
 * Exposes an ExoplayerMediaElement to JavaScript through a wrapper that holds it only by weak
 * reference, so the bridge alone does not keep the player from being garbage collected. Each call
 * fetches the referent first and forwards the call with its arguments unchanged. If the referent
 * has been collected, the call does nothing and returns a fixed fallback instead of throwing. No
 * state is kept beyond the reference.
 */
package de.briritra.ardplayer.lib.jsinterface

import android.webkit.JavascriptInterface
import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement
import java.lang.ref.WeakReference

/**
 * The referent is read again on every call, so a player present for one call can be gone by the
 * next. For Unit-returning methods, JavaScript cannot tell a skipped call from a real one.
 */
class WeakExoArdPlayerMediaElement(private val weakRef: WeakReference<ExoplayerMediaElement>): ExoplayerMediaElement {
    @JavascriptInterface
    override fun getControllerName() = weakRef.get()?.getControllerName() ?: ""

    @JavascriptInterface
    override fun load() = weakRef.get()?.load() ?: Unit

    @JavascriptInterface
    override fun pause() = weakRef.get()?.pause() ?: Unit

    @JavascriptInterface
    override fun play() = weakRef.get()?.play() ?: Unit

    @JavascriptInterface
    override fun isPlaying() = weakRef.get()?.isPlaying() ?: false

    @JavascriptInterface
    override fun seekTo(secs: Double) = weakRef.get()?.seekTo(secs) ?: Unit

    @JavascriptInterface
    override fun getDuration() = weakRef.get()?.getDuration() ?: 0.0

    /**
     * The fallback of -1.0 differs from getDuration's 0.0, so a position read after collection is
     * negative rather than a plausible playhead of zero.
     */
    @JavascriptInterface
    override fun getCurrentPosition() = weakRef.get()?.getCurrentPosition() ?: -1.0

    /**
     * Once the player is collected, this reports a speed of 0.0f.
     */
    @JavascriptInterface
    override fun getPlaybackSpeed() = weakRef.get()?.getPlaybackSpeed() ?: 0.0f

    @JavascriptInterface
    override fun setPlaybackSpeed(speed: Float) = weakRef.get()?.setPlaybackSpeed(speed) ?: Unit

    @JavascriptInterface
    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) = weakRef.get()?.prepareSubtitle(url, mime, lang, label, kind) ?: Unit

    @JavascriptInterface
    override fun selectSubtitle(language: String, kind: String) = weakRef.get()?.selectSubtitle(language, kind) ?: Unit

    @JavascriptInterface
    override fun selectVideoTrack(id: String, label: String, width: Int, height: Int) = weakRef.get()?.selectVideoTrack(id, label, width, height) ?: Unit

    @JavascriptInterface
    override fun clearVideoTrackSelection() = weakRef.get()?.clearVideoTrackSelection() ?: Unit

    @JavascriptInterface
    override fun addImage(minWidth: Int, url: String) = weakRef.get()?.addImage(minWidth, url) ?: Unit

    @JavascriptInterface
    override fun clearImages() = weakRef.get()?.clearImages() ?: Unit

    @JavascriptInterface
    override fun clearSubtitle() = weakRef.get()?.clearSubtitle() ?: Unit

    @JavascriptInterface
    override fun selectAudio(language: String, trackId: String) = weakRef.get()?.selectAudio(language, trackId) ?: Unit

    @JavascriptInterface
    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean) = weakRef.get()?.setMediaItem(uri, mimetype, title, startTime, isLive) ?: Unit

    override val bufferedPosition
        /**
         * The annotation is placed on the getter because the JavaScript bridge exposes methods,
         * and the getter is the method this property compiles to.
         */
        @JavascriptInterface get() = weakRef.get()?.bufferedPosition ?: 0.0

    override val currentUnixTime
        @JavascriptInterface get() = weakRef.get()?.currentUnixTime ?: 0.0

    @JavascriptInterface
    override fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String) = weakRef.get()?.prepareMetadata(title, subtitle, publisher, pubDate) ?: Unit

    @JavascriptInterface
    override fun seekToUnixTime(timestamp: Double) = weakRef.get()?.seekToUnixTime(timestamp) ?: Unit

    @JavascriptInterface
    override fun isPlayingSpatializedAudio() = weakRef.get()?.isPlayingSpatializedAudio() ?: false

    @JavascriptInterface
    override fun dispose() = weakRef.get()?.dispose() ?: Unit

    @JavascriptInterface
    override fun stop()  = weakRef.get()?.stop() ?: Unit

    @JavascriptInterface
    override fun suppressEvents()  = weakRef.get()?.suppressEvents() ?: Unit

    @JavascriptInterface
    override fun reset() = weakRef.get()?.reset() ?: Unit

    @JavascriptInterface
    override fun setFillMode(cover: Boolean) = weakRef.get()?.setFillMode(cover) ?: Unit

}
