/*
 * Declares the contract for events sent to the page, a serializable playback-rate value, and an
 * opt-in marker that callers of unstable player APIs must acknowledge.
 */
package de.briritra.ardplayer.lib

/**
 * An event for the page, sent with sendEvent; encode gives the JS object it receives.
 */
interface ExternalArdPlayerEvent {
    fun encode(): String
}

/**
 * Playback speed factor, e.g. 1.5.
 */
@kotlinx.serialization.Serializable
data class PlaybackRate(val rate: Double)

@RequiresOptIn(message = "This ArdPlayer API may change.")
@Retention(AnnotationRetention.BINARY)
annotation class UnstableArdPlayerAPI
