/*
 * Cast-side media element contract: callers set a media item, metadata, images and subtitle
 * tracks, then select audio or subtitle tracks, or stop playback.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.model.StreamMedia
import java.lang.ref.WeakReference

internal interface CCPlayerMediaElement : ArdPlayerMediaElement<CCPlayerMediaElement> {

    /**
     * Each read wraps a new weak reference to this, so holders of the wrapper do not keep the
     * element alive.
     */
    override val weakDelegatingReference: WeakCCPlayerMediaElement
        get() = WeakCCPlayerMediaElement(WeakReference(this))

    fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia)

    fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String)
    fun addImage(minWidth: Int, url: String)

    fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String)
    fun clearSubtitle()

    fun selectAudio(language: String, id: String)
    fun selectSubtitle(language: String, kind: String)

    fun stop()
}
