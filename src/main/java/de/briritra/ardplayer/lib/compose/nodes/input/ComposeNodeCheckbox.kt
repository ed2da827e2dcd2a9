/*
 * Shows a checkbox display node as a plain text label wrapping its content, with no toggle control
 * or checked state.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeCheckbox

@Composable
internal fun ComposeNodeCheckbox(data: DisplayNodeCheckbox, modifier: Modifier = Modifier) {
    Text("Checkbox(${data.content})", modifier)
}
