package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect

/**
 * Suspends until scrolled. The negative top extends the requested area above the node's own
 * bounds.
 */
suspend fun RequestScrollIntoView(requester: BringIntoViewRequester){
    try {
        // Keep a 30px margin above the node when scrolling it into view
        requester.bringIntoView(
            Rect(
                left = 0f,
                top = -30f,
                right = 0f,
                bottom = 0f
            )
        )
    } catch (_: InterruptedException) {
        // An interrupted scroll request is ignored
    }
}
