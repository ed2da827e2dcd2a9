/*
 * Shows a group of select nodes as lists of option buttons: on TV every child gets its own column
 * side by side, elsewhere each child is a tab above a horizontal pager.
 * ComposeNodeSelectAsButtonList draws one select's options as text buttons whose clicks pass the
 * option's index to optionSelected. In tab mode, the tab index state and the pager state follow
 * each other through two LaunchedEffects. Tab clicks move the pager, and a pager that has stopped
 * scrolling writes its page back to the tab index.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.compose.LocalDisplayListStyle
import de.briritra.ardplayer.lib.compose.LocalSystemConfig
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSelectGroup

import java.util.Locale

@Composable
fun ComposeNodeSelectGroup(
    group: DisplayNodeSelectGroup,
    modifier: Modifier = Modifier
) {
    val systemConfig = LocalSystemConfig.current
    // The layout is picked once per composition from the system config, so TV and non-TV never mix
    // within one group.
    if (systemConfig.isTV) {
        // TV: one column per child select
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every child column has weight(1F) in the Row, so N selects split the width equally.
            group.children.forEach { selectNode ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1F)
                        .semantics {
                            isTraversalGroup = true
                            // A non-blank ariaLabel wins over the visible content, and the !!
                            // below cannot fail because isNullOrBlank has already ruled out null.
                            paneTitle = if (selectNode.ariaLabel.isNullOrBlank()) {
                                selectNode.content
                            } else {
                                selectNode.ariaLabel!!
                            }
                        },
                ) {
                    val style = LocalDisplayListStyle.current
                    // The heading's semantics are cleared so that the column's paneTitle is the
                    // only name accessibility services get for it.
                    Text(
                        text = selectNode.content,
                        modifier = Modifier.clearAndSetSemantics { },
                        fontSize = style.fontSizesHeading[0],
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // weight(1F) gives the list the height left under the heading, and
                    // verticalScroll lets a long option list scroll inside that space.
                    ComposeNodeSelectAsButtonList(
                        select = selectNode,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1F)
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
        }
    } else {
        // The page count lambda reads the current number of children, so the pager follows changes
        // to the group.
        val pagerState = rememberPagerState(
            initialPage = 0,
            initialPageOffsetFraction = 0f,
        ) { group.children.size }
        // The selected tab starts at 0, matching initialPage, and again when the number of tabs changes.
        val selectedTabIndex = remember(group.children.size) { mutableIntStateOf(0) }
        val style = LocalDisplayListStyle.current

        // Read once and used both as the TabRow content color and as each tab's text color.
        val onSurface = MaterialTheme.colors.onSurface
        // The indicator indexes tabPositions with the selected index, which the size-keyed reset
        // keeps in range when tabs go away: index 2 of 3 tabs becomes 0 when only 2 remain.
        TabRow(
            selectedTabIndex = selectedTabIndex.intValue,
            modifier = modifier.padding(bottom = style.paddingV),
            backgroundColor = Color.Transparent,
            contentColor = onSurface,
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    Modifier.tabIndicatorOffset(
                        tabPositions[selectedTabIndex.intValue]
                    ),
                    height = 4.dp,
                    color = MaterialTheme.colors.primary,
                )
            },
            divider = { }
        ) {
            // A tab click only sets the index, and the first LaunchedEffect then scrolls the pager
            // to match.
            group.children.forEachIndexed { index, tabItem ->
                Tab(
                    selected = selectedTabIndex.intValue == index,
                    onClick = {
                        selectedTabIndex.intValue = index
                    },
                    text = {
                        Text(
                            text = tabItem.content.uppercase(Locale.ROOT),
                            color = onSurface,
                            fontSize = style.fontSizeButton,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                )
            }
        }

        // keep the pager and the selected tab in sync
        LaunchedEffect(selectedTabIndex.intValue) {
            // Restarts on each new index and cancels an animation still running for an older one.
            pagerState.animateScrollToPage(selectedTabIndex.intValue)
        }
        // Writing back only after scrolling stops keeps the pages passed during an animation from
        // overwriting the target. If tab 2 is clicked from page 0, currentPage passes 1 while
        // scrolling and that is ignored. Once the pager settles on 2, index 2 is written again and
        // nothing changes.
        LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
            if (!pagerState.isScrollInProgress) {
                selectedTabIndex.intValue = pagerState.currentPage
            }
        }

        // Each page shows the child select at the same index as its tab.
        HorizontalPager(state = pagerState, modifier = modifier) { page ->
            ComposeNodeSelectAsButtonList(
                select = group.children[page],
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            )
        }
    }
}

/**
 * Lays out a select's options top to bottom as a selectable group, marks the option at
 * selectedIndex and reports clicks by option index.
 */
@Composable
fun ComposeNodeSelectAsButtonList(
    select: DisplayNodeSelect,
    modifier: Modifier = Modifier
) {
    // Read during composition because the drawBehind lambda runs in the draw phase, where
    // MaterialTheme cannot be read.
    val primaryColor = MaterialTheme.colors.primary
    val buttonColors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colors.onSurface,
    )
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.semantics { selectableGroup() }
    ) {
        // valueIndex is the position in values, and it is both what optionSelected gets and what
        // is compared with selectedIndex.
        select.values.forEachIndexed { valueIndex, value ->
            val enabled = select.enabled
            // An enabled list shorter than values counts the missing entries as disabled. With
            // three values and enabled [true, false], options 1 and 2 are hidden unless
            // showDisabledOptions is set, and otherwise they are shown but disabled.
            if (!select.showDisabledOptions && enabled.getOrElse(valueIndex) { false }.not()) {
                return@forEachIndexed
            }
            // The selected flag goes into semantics so accessibility services see the chosen
            // option and not just the underline.
            TextButton(
                onClick = { select.optionSelected(valueIndex) },
                modifier = Modifier
                    .dpadFocusHighlight()
                    .semantics { selected = valueIndex == select.selectedIndex },
                enabled = enabled.getOrElse(valueIndex) { false },
                colors = buttonColors,
            ) {
                // Only the first character is uppercased, and an empty value stays empty.
                val displayText = value.replaceFirstChar { it.uppercaseChar() }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .defaultMinSize(minWidth = ButtonDefaults.MinWidth),
                ) {
                    Text(
                        text = displayText,
                        modifier = Modifier
                            .drawBehind {
                                // underline the selected option at the bottom edge of the button
                                if (valueIndex == select.selectedIndex) {
                                    // The text sits centered in a button that is at least
                                    // MinHeight tall. Adding half the spare height and the text
                                    // height reaches the button's bottom edge, and half the stroke
                                    // is taken off so the line stays inside. For example, a 36dp
                                    // MinHeight, a 20dp text and a 4dp stroke give y = 8 + 20 - 2
                                    // = 26dp, so the line covers 24–28dp, and 28dp is the button's
                                    // bottom.
                                    val strokeWidth = 4.dp.toPx()
                                    val y = (ButtonDefaults.MinHeight.toPx() - size.height) / 2f +
                                            size.height - strokeWidth / 2f
                                    drawLine(
                                        color = primaryColor,
                                        start = Offset(0f, y),
                                        end = Offset(size.width, y),
                                        strokeWidth = strokeWidth,
                                    )
                                }
                            },
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Left,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
