/*
 * Gives a host control over the video output surface; clearVideoSurface lets go of it again.
 */
package de.briritra.ardplayer.lib

import android.view.Surface

/**
 * Lets a host render the player's video on its own surface instead of the player view.
 */
interface ExoplayerInstanceConfig {
    fun setVideoSurface(surface: Surface?)
    fun clearVideoSurface()
}
