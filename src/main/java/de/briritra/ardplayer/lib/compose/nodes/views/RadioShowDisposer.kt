/*
 * Tears down a radio show's background work when its composition effect is disposed, cancelling
 * both observer jobs and clearing the show from the animating collection.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.runtime.DisposableEffectResult

import de.briritra.ardplayer.lib.compose.DisplayListRenderModel
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

import kotlinx.coroutines.Job

class RadioShowDisposer(
    private val animationStateJob: Job,
    private val expansionObserverJob: Job,
    private val renderState: DisplayListRenderModel,
    private val show: DisplayNodeRadioShow
) : DisposableEffectResult {
    override fun dispose() {
        animationStateJob.cancel()
        expansionObserverJob.cancel()
        // This removal is required because a job cancelled mid-animation never emits false, which
        // would leave the id recorded as animating.
        renderState.contentSizeAnimatingNodes -= show.id
    }
}
