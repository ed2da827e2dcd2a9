/*
 * Shows a short label as a small tag: bold light text on a rounded background, which defaults to
 * the live colour. The text stays on one line and is cut with an ellipsis if it overflows. The
 * spoken label can differ from the shown text.
 */
package de.briritra.ardplayer.lib.compose.nodes.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.briritra.ardplayer.lib.compose.ArdPlayerColors

@Composable
fun Chip(
    content: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = ArdPlayerColors.colorPrimaryLive,
    contentDescription: String = content
) {
    // Modifier order matters: the background is drawn before the padding, so the rounded colour
    // also covers the 4 dp on each side of the text.
    Text(
        text = content,
        modifier = modifier
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(2.dp)
            )
            .semantics(mergeDescendants = false) {
                // Sets the spoken label on this node without merging descendants. It defaults to
                // the visible text, but callers may pass a longer phrase.
                this.contentDescription = contentDescription
            }
            .padding(horizontal = 4.dp),
        color = ArdPlayerColors.colorLightest,
        fontSize = 12.sp,
        fontWeight = FontWeight.Black,
        lineHeight = 20.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )

}
