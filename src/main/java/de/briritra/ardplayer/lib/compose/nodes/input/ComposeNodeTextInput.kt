/*
 * Shows a text input display node as a plain text label wrapping its content, with no editable
 * field or text state.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeTextInput

@Composable
internal fun ComposeNodeTextInput(data: DisplayNodeTextInput, modifier: Modifier = Modifier) {
    Text("TextInput(${data.content})", modifier)
}
