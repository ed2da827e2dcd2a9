/*
 * Renders a byline display node as dimmed text with small padding, and gives screen readers an
 * optional label joined to the node's trimmed content.
 */
package de.briritra.ardplayer.lib.compose.nodes.text

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeByline

@Composable
fun ComposeNodeByline(data: DisplayNodeByline, modifier: Modifier = Modifier) {
    // The colour is onSurface at 75% alpha, so it follows the theme but reads fainter than body
    // text.
    Text(text = data.parseContent(), color = MaterialTheme.colors.onSurface.copy(alpha = 0.75f),
        modifier = modifier.padding(horizontal = 3.dp, vertical = 3.dp)
        .semantics(false) {
            // Only a non-null ariaLabel sets a description; for example, label "By" and content "
            // Radio " give "By: Radio".
            data.ariaLabel?.let { contentDescription = "$it: ${data.content.trim()}" }
        })
}
