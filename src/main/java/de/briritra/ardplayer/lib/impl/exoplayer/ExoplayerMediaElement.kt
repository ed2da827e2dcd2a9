/*
 * Contract for an ExoPlayer-backed media element: callers load a source with setMediaItem, add
 * artwork, metadata, subtitles and track choices, seek by position or Unix time, and stop or reset
 * it. It extends ArdPlayerMediaElement typed to itself, and its default weakDelegatingReference
 * lets holders refer to an implementation without keeping it strongly reachable.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.WeakExoArdPlayerMediaElement

import java.lang.ref.WeakReference

interface ExoplayerMediaElement : ArdPlayerMediaElement<ExoplayerMediaElement> {
    val currentUnixTime: Double

    @get:Throws(InterruptedException::class)
    val bufferedPosition: Double

    fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean)

    fun addImage(minWidth: Int, url: String)

    fun clearImages()

    fun prepareMetadata(title: String, subtitle: String, publisher: String, pubDate: String)

    fun seekToUnixTime(timestamp: Double)

    fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String)

    fun selectSubtitle(language: String, kind: String)

    fun clearSubtitle()

    fun selectAudio(language: String, trackId: String)

    fun selectVideoTrack(id: String, label: String, width: Int, height: Int)

    fun clearVideoTrackSelection()

    fun suppressEvents()

    @Throws(InterruptedException::class)
    fun isPlayingSpatializedAudio(): Boolean

    fun setFillMode(cover: Boolean)

    fun reset()

    fun stop()

    /**
     * The getter builds a new wrapper on every access.
     */
    override val weakDelegatingReference get() = WeakExoArdPlayerMediaElement(WeakReference(this))
}
