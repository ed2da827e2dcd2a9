/*
 * Holds view-level UI state for a rendered display list: which node is expanded and which nodes
 * are running a content-size animation.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class DisplayListRenderModel : ViewModel() {
    var expandedNode by mutableStateOf<String?>(null)

    var contentSizeAnimatingNodes by mutableStateOf<Set<String>>(emptySet())
    /**
     * Reads true while at least one node id is in the set.
     */
    val contentSizeAnimating by derivedStateOf { contentSizeAnimatingNodes.isNotEmpty() }

    fun toggleNodeExpanded(id: String) {
        // Collapsing stores "none" rather than null, so a second call with the same id gives
        // "none" and a third gives that id again.
        expandedNode = if (expandedNode == id) "none" else id
    }
}
