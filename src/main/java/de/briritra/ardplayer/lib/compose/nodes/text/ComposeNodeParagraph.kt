/*
 * Renders a paragraph display node as plain text from its parsed content, adding no colour,
 * padding or semantics beyond the caller's modifier.
 */
package de.briritra.ardplayer.lib.compose.nodes.text

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewParameter

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeParagraph

@Composable
fun ComposeNodeParagraph(data: DisplayNodeParagraph, modifier: Modifier = Modifier) {
    Text(text = data.parseContent(), modifier = modifier)
}
