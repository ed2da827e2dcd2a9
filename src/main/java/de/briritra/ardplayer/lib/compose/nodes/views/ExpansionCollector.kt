/*
 * Drives a show's expand transition from the id of the expanded node, targeting the expanded state
 * only when that id matches this show.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.animation.core.MutableTransitionState

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

import kotlinx.coroutines.flow.FlowCollector

class ExpansionCollector(
    private val expandState: MutableTransitionState<Boolean>,
    private val show: DisplayNodeRadioShow
) : FlowCollector<String?> {
    /**
     * A null id or any other show's id sets the target to false, which collapses this show.
     */
    override suspend fun emit(value: String?){
        expandState.targetState = (
                value == show.id
        )
    }
}
