/*
 * Keeps the render model's collection of animating show ids current: it adds this show's id on
 * true and removes it on false.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import de.briritra.ardplayer.lib.compose.DisplayListRenderModel
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow

import kotlinx.coroutines.flow.FlowCollector

class ContentSizeCollector(
    private val renderState: DisplayListRenderModel,
    private val show: DisplayNodeRadioShow
): FlowCollector<Boolean> {
    /**
     * When the collector is fed by AnimationStateJob, the values alternate between true and false,
     * so each add is followed by a removal before the next add.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            renderState.contentSizeAnimatingNodes += show.id
        } else {
            renderState.contentSizeAnimatingNodes -= show.id
        }
    }
}
