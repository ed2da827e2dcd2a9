/*
 * Forwards each call to the element behind a WeakReference, so the page's handle does not keep
 * that element alive.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.webkit.JavascriptInterface
import de.briritra.ardplayer.lib.model.StreamMedia
import java.lang.ref.WeakReference

/**
 * The cast media element as the page is handed it: holds the element only weakly; once it is
 * collected, commands do nothing and getters return defaults.
 */
internal class WeakCCPlayerMediaElement(private val weakRef: WeakReference<CCPlayerMediaElement>) : CCPlayerMediaElement {
    /**
     * Only methods annotated with JavascriptInterface can be called from the page's JavaScript, so
     * every forwarded method carries the annotation.
     */
    @JavascriptInterface
    override fun getControllerName() = weakRef.get()?.getControllerName() ?: ""

    /**
     * Once the element is gone, commands return Unit and do nothing.
     */
    @JavascriptInterface
    override fun load() = weakRef.get()?.load() ?: Unit

    @JavascriptInterface
    override fun play() = weakRef.get()?.play() ?: Unit

    @JavascriptInterface
    override fun pause() = weakRef.get()?.pause() ?: Unit

    /**
     * A collected element reads as not playing.
     */
    @JavascriptInterface
    override fun isPlaying() = weakRef.get()?.isPlaying() ?: false

    @JavascriptInterface
    override fun seekTo(secs: Double) = weakRef.get()?.seekTo(secs) ?: Unit

    /**
     * Duration reads 0 once the element is gone.
     */
    @JavascriptInterface
    override fun getDuration() = weakRef.get()?.getDuration() ?: 0.0

    /**
     * Unlike getDuration, a missing element gives -1 here.
     */
    @JavascriptInterface
    override fun getCurrentPosition() = weakRef.get()?.getCurrentPosition() ?: -1.0

    /**
     * A missing element gives speed 0, whereas the wrapped elements return 1 when they have no
     * player.
     */
    @JavascriptInterface
    override fun getPlaybackSpeed() = weakRef.get()?.getPlaybackSpeed() ?: 0.0f

    @JavascriptInterface
    override fun setPlaybackSpeed(speed: Float) = weakRef.get()?.setPlaybackSpeed(speed) ?: Unit

    /**
     * Disposing a collected element does nothing, because there is nothing left to release.
     */
    @JavascriptInterface
    override fun dispose() = weakRef.get()?.dispose() ?: Unit

    /**
     * All arguments, mediaStream included, are passed through unchanged.
     */
    @JavascriptInterface
    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia) =
        weakRef.get()?.setMediaItem(uri, mimetype, title, startTime, isLive, mediaStream) ?: Unit

    @JavascriptInterface
    override fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String) =
        weakRef.get()?.prepareMetadata(title, subtitle, publisher, pubDate) ?: Unit

    @JavascriptInterface
    override fun addImage(minWidth: Int, url: String) = weakRef.get()?.addImage(minWidth, url) ?: Unit

    @JavascriptInterface
    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) =
        weakRef.get()?.prepareSubtitle(url, mime, lang, label, kind) ?: Unit

    @JavascriptInterface
    override fun clearSubtitle() = weakRef.get()?.clearSubtitle() ?: Unit

    @JavascriptInterface
    override fun selectAudio(language: String, id: String) = weakRef.get()?.selectAudio(language, id) ?: Unit

    @JavascriptInterface
    override fun selectSubtitle(language: String, kind: String) = weakRef.get()?.selectSubtitle(language, kind) ?: Unit

    /**
     * Like the other commands, this is a no-op after the element is collected.
     */
    @JavascriptInterface
    override fun stop() = weakRef.get()?.stop() ?: Unit
}
