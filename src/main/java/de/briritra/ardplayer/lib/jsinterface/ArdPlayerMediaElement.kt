/*
 * Defines what the page may call on a native player: it drives playback through these methods and
 * reads its state. The self-bounded T lets weakDelegatingReference return the concrete element
 * type rather than the base interface.
 */
package de.briritra.ardplayer.lib.jsinterface

/**
 * The media element the page drives through getVideoView(controller). T is the element's own
 * interface; weakDelegatingReference is what the page is handed, a wrapper that holds the element
 * only weakly.
 */
interface ArdPlayerMediaElement<T : ArdPlayerMediaElement<T>> {
    val weakDelegatingReference: T

    fun getControllerName(): String

    fun load()

    fun play()

    fun pause()

    fun isPlaying(): Boolean

    /**
     * seekTo, getDuration and getCurrentPosition all work in seconds as Double.
     */
    fun seekTo(secs: Double)

    fun getDuration(): Double

    fun getCurrentPosition(): Double

    fun getPlaybackSpeed(): Float

    fun setPlaybackSpeed(speed: Float)

    /**
     * Called when the player hands the page another element; releases this one's playback.
     */
    fun dispose()
}

/**
 * A media element whose calls may come from any thread (the page's JavaBridge thread) and run on
 * the element's own player thread.
 */
interface ThreadSafeMediaElementWrapper<T : ArdPlayerMediaElement<T>> : ArdPlayerMediaElement<T>
