/*
 * Watches which node the render model marks as expanded and forwards each change to an
 * ExpansionCollector, so this show's transition follows that shared state.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.snapshotFlow

import de.briritra.ardplayer.lib.compose.DisplayListRenderModel
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

/**
 * Collection never ends by itself and keeps running until the enclosing coroutine is cancelled.
 */
suspend fun ExpansionObserverJob(
    renderState: DisplayListRenderModel,
    expandState: MutableTransitionState<Boolean>,
    show: DisplayNodeRadioShow
) = snapshotFlow { renderState.expandedNode }.collect(ExpansionCollector(
        expandState = expandState,
        show = show
    )
)
