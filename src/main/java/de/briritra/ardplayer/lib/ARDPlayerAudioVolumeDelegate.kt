/*
 * Implementations answer the page's volume reads through currentMediaVolume and take its volume
 * changes through setMediaVolume.
 */
package de.briritra.ardplayer.lib

/**
 * Takes over the page's volume (0–100) from the device's media volume, e.g. for a cast session.
 */
interface ARDPlayerAudioVolumeDelegate {
    val currentMediaVolume: Float
    fun setMediaVolume(volume: Float)
}
