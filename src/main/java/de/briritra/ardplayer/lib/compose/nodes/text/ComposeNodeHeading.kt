package de.briritra.ardplayer.lib.compose.nodes.text

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.compose.LocalDisplayListStyle
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeHeading

import kotlin.math.max
import kotlin.math.min

/**
 * Headings after the first get top padding of 0.8 times the size's value, e.g. 20.sp gives 16.dp.
 */
@Composable
fun ComposeNodeHeading(data: DisplayNodeHeading, modifier: Modifier = Modifier,
    isNotFirst: Boolean = false) {
    // Heading level is clamped to the available font sizes
    // Level 1 uses the first size, level 0 or below too, and levels past the end use the last.
    // An empty size list still indexes 0 and throws.
    val fontSize = LocalDisplayListStyle.current.fontSizesHeading[max(0, min(data.level - 1, LocalDisplayListStyle.current.fontSizesHeading.size - 1))]
    Text(text = data.content, fontSize = fontSize, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
        modifier = if (isNotFirst) modifier.semantics(false) {heading()}.padding(top = (fontSize.value * 0.8).dp) else modifier.semantics(false) { heading() }
    )
}
