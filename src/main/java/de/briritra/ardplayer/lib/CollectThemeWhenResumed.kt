/*
 * While the lifecycle is at least resumed, republishes the player theme for every theme-override
 * value; repeatOnLifecycle cancels the collection below RESUMED and restarts it on return.
 */
package de.briritra.ardplayer.lib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.compose.LocalThemeOverride

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun Lifecycle.collectThemeWhenResumed(player: AbstractArdPlayer<*>, flow: MutableStateFlow<ArdPlayerThemeOverride?>) {
    repeatOnLifecycle(Lifecycle.State.RESUMED) {
        flow.collect {
            player.publishPlayerTheme()
            LocalThemeOverride.provides(it)
        }
    }
}
