/*
 * Renders a select input as a bold label on the left and a tappable value box on the right.
 * Tapping the box toggles a local expanded flag that shows a dropdown of the select's values, and
 * choosing an option reports its index through optionSelected and closes the menu. One focus
 * requester is shared by the selected option's item and a side effect, so the effect can move
 * focus onto that item whenever the menu is open.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.modifiers.presentationOnly
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSelect

/**
 * A text label followed by a styled attribute box that opens a dropdown of the select options.
 */
@Composable
fun ComposeNodeSelect(
    select: DisplayNodeSelect,
    modifier: Modifier = Modifier,
) {
    // Remembered so the open or closed state survives recomposition; it is reset by an option
    // click, a dismiss request or a second tap on the box.
    var expanded by remember { mutableStateOf(false) }
    // One requester kept across recompositions; it is attached to at most one menu item, the one
    // at selectedIndex.
    val optionRequester = remember { FocusRequester() }

    // SpaceBetween keeps the label at the start and the value box at the end, whatever their
    // widths.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A single line with an ellipsis keeps a long label from wrapping and pushing the value
        // box down.
        Text(
            text = select.content,
            modifier = Modifier.presentationOnly(),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The toggle means a second tap closes an open menu; the description reuses the label text
        // rather than the current value.
        Box(
            modifier = Modifier.wrapContentWidth()
                .dpadFocusHighlight()
                .clickable { expanded = !expanded }
                .semantics {
                    contentDescription = select.content
                },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Read here in composition, because the theme cannot be read inside the drawBehind
                // draw scope.
                val underlineColor = MaterialTheme.colors.primary
                // Falls back to "-" when selectedIndex is outside values, e.g. -1, or 3 with three
                // values.
                val currentValue = select.values.getOrElse(select.selectedIndex) { "-" }
                Text(
                    text = currentValue,
                    modifier = Modifier.padding(start = 6.dp, bottom = 3.dp).drawBehind {
                        // The stroke is centred on y, so y sits half a stroke above the bottom
                        // edge: height 40px with a 8px stroke gives y = 36, and the line covers 32
                        // to 40.
                        val borderSize = 4.dp.toPx()
                        val y = size.height - borderSize / 2
                        drawLine(
                            color = underlineColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = borderSize
                        )
                    },
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The menu is anchored to the surrounding Box, so it opens at the value box.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.background(MaterialTheme.colors.background)
                ) {
                    select.values.forEachIndexed { idx, value ->
                        val enabled = select.enabled.getOrNull(idx) ?: false
                        // Hidden options are skipped, but every shown item keeps its index in
                        // values, so optionSelected always receives the index into the full list.
                        if (select.showDisabledOptions || enabled) {
                            DropdownMenuItem(
                                onClick = {
                                    select.optionSelected(idx)
                                    expanded = false
                                },
                                modifier = (if (select.selectedIndex == idx) Modifier.focusRequester(optionRequester) else Modifier)
                                    .dpadFocusHighlight(),
                                enabled = enabled
                            ) {
                                Text(text = value)
                            }
                        }
                    }
                    // Runs after each composition of the menu content so the selected option takes
                    // focus once it is shown. The requester is attached only to the item at
                    // selectedIndex, so an index outside values or a hidden option skips the request.
                    SideEffect {
                        // This check mirrors the rule that attaches the requester, because
                        // requestFocus on a requester that is not attached to any node throws.
                        if (expanded && select.selectedIndex in select.values.indices &&
                            (select.showDisabledOptions || select.enabled.getOrNull(select.selectedIndex) == true)) {
                            optionRequester.requestFocus()
                        }
                    }
                }
                // The arrow is decorative and has no content description; the Box semantics
                // describe the control.
                Icon(
                    painterResource(R.drawable.ardplayer_icon_arrowright),
                    null,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}
