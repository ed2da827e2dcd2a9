package de.briritra.ardplayer.lib

import androidx.compose.ui.unit.dp

/**
 * Values shared by the player's layouts.
 */
object GlobalConfig {
    /** Height of the collapsed (mini) audio player. */
    val AUDIO_PLAYER_COLLAPSED_HEIGHT = 72.dp
}
