/*
 * Wraps foundation's experimental FlowRow behind a small alignment enum, so callers need neither
 * the experimental opt-in nor Arrangement.
 */
package de.briritra.ardplayer.lib.compose.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Where the items of a FlowRow line sit. */
enum class MainAxisAlignment {
    Start,
    Center,
    End,
}

/**
 * A row that wraps its items onto further lines, each line aligned by [mainAxisAlignment].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    mainAxisAlignment: MainAxisAlignment = MainAxisAlignment.Start,
    content: @Composable () -> Unit,
) {
    // Each alignment maps to the matching horizontal Arrangement; the vertical arrangement is not
    // passed, so it keeps foundation's default.
    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier,
        horizontalArrangement = when (mainAxisAlignment) {
            MainAxisAlignment.Start -> Arrangement.Start
            MainAxisAlignment.Center -> Arrangement.Center
            MainAxisAlignment.End -> Arrangement.End
        },
    ) { content() }
}
