/*
 * Tracks whether a node's expand/collapse transition is still running by turning any mismatch
 * between its target and current state into a Boolean flow, which a collector records in the
 * render model.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.snapshotFlow

import de.briritra.ardplayer.lib.compose.DisplayListRenderModel
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

/**
 * Suspends until the calling coroutine is cancelled, because collecting a snapshotFlow never
 * completes by itself; snapshotFlow emits only when the Boolean changes, so repeated values are
 * skipped.
 */
suspend fun AnimationStateJob(
    expandState: MutableTransitionState<Boolean>,
    renderState: DisplayListRenderModel,
    show: DisplayNodeRadioShow
) = snapshotFlow { expandState.targetState != expandState.currentState }.collect(
    ContentSizeCollector(
        renderState = renderState,
        show = show
    )
)
