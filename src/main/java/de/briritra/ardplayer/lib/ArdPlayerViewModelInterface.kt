/*
 * Declares the player state a view model exposes as StateFlows. Only playlist, theme and lightMode
 * are typed as MutableStateFlow, so holders of this interface may write them. Every other flow is
 * read-only here and is changed only by the implementing class.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal interface ArdPlayerViewModelInterface{

	val playlist: MutableStateFlow<Playlist?>
	val theme: MutableStateFlow<ArdPlayerThemeOverride?>
	val lightMode: MutableStateFlow<Boolean>
	val pc: StateFlow<PlayerConfig?>
	val mc: StateFlow<MediaCollection?>
	val isLive: StateFlow<Boolean?>
	val isAudio: StateFlow<Boolean?>
	val isPlaying: StateFlow<Boolean>
	val isCasting: StateFlow<Boolean>
	val isRemotePlayback: StateFlow<Boolean>
	val isFullscreen: StateFlow<Boolean>
	val isBuffering: StateFlow<Boolean>
	val isShowingError: StateFlow<Boolean>
	val currentTime: StateFlow<Double>
	val duration: StateFlow<Double?>
	val isConfigured: StateFlow<Boolean>
	val isInitialised: StateFlow<Boolean>
	val isAtEnd: StateFlow<Boolean>
}
