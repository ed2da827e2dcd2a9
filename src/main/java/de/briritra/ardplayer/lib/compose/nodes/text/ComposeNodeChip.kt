/*
 * Renders a chip display node as one heavy, upper-cased line on a small rounded background, tinted
 * with the primary colour when highlighted and with faint onSurface otherwise. Modifier order
 * matters: the first padding comes before the background and stays outside the fill, while the
 * last padding comes after it and sits inside the fill around the text.
 */
package de.briritra.ardplayer.lib.compose.nodes.text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChip

@Composable
fun ComposeNodeChip(data: DisplayNodeChip, modifier: Modifier = Modifier) {
    // An uppercasing lambda is handed to parseContent, and text too long for one line ends in an
    // ellipsis.
    Text(text = data.parseContent {it.uppercase()}, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1,
        modifier = modifier.padding(horizontal = 2.dp, vertical = 2.dp).background(
            color =
            if (data.highlight) MaterialTheme.colors.primary
            else MaterialTheme.colors.onSurface.copy(alpha = 0.2f),
            shape = RoundedCornerShape(2.dp)
        )
            .semantics(false) {
                // Unlike the byline, a non-null label replaces the spoken text rather than
                // prefixing the content.
                data.ariaLabel?.let { contentDescription = it }
            }
            .padding(horizontal = 3.dp, vertical = 1.dp))
}
