/*
 * Callback scope through which a drag reports offset and velocity.
 */
package de.briritra.ardplayer.lib.compose.modifiers

interface AnchoredDragScope {
    fun dragTo(newOffset: Float, lastKnownVelocity: Float = 0f)
}
