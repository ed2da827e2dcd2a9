/*
 * Callback through which CastMessageChannels passes on each receiver event.
 */
package de.briritra.ardplayer.lib.impl.cast

/** Receives the player events the cast receiver sends on the event channel. */
internal interface CCEventChannelDelegate {
    fun onReceiverEvent(type: String, payload: String?)
}
