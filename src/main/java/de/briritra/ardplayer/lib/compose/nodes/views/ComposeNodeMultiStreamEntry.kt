/*
 * Renders one entry of a multi-stream list as a clickable row with an optional square image, a
 * LIVE chip, a time chip and a bold title of up to two lines, plus a progress bar once the entry
 * has started and has an end time. The start and end timestamps are parsed once per entry value. A
 * current-time state, refreshed every half second by a launched effect, feeds derived states for
 * the live flag, the time label and the progress, so dependent parts recompose only when those
 * values change. MultiStreamChip uppercases its text and forwards it to Chip.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.core.math.MathUtils

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.nodes.elements.Chip
import de.briritra.ardplayer.lib.compose.utils.dataWithDecoder
import de.briritra.ardplayer.lib.compose.utils.formattedTimeOffsetString
import de.briritra.ardplayer.lib.compose.utils.placeholderAndErrorColor
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeMultiStreamEntry

import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun ComposeNodeMultiStreamEntry(
    entry: DisplayNodeMultiStreamEntry,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp,
    height: Dp = 80.dp,
    rippleSize: Dp = 250.dp
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Instant.parse expects ISO-8601 text and throws on anything else; the result is recomputed
    // only when entry.startTime changes.
    val startInstant = remember(entry.startTime) { Instant.parse(entry.startTime) }
    // The start's wall-clock time in the device's default time zone, used only for the "Seit"/"Um"
    // label.
    val startTime = remember(entry.startTime) { startInstant.toLocalDateTime(TimeZone.currentSystemDefault()).time }
    // A blank end time becomes null, which fixes progress at 0 and hides the progress bar.
    val endInstant = remember(entry.endTime) { entry.endTime.takeIf { it.isNotBlank() }?.let { Instant.parse(it) } }
    // Read by all three derived states below and written only by the LaunchedEffect loop.
    var nowInstant by remember { mutableStateOf(Clock.System.now()) }

    // True only when now is strictly after the start, because a zero difference is not positive;
    // structural equality makes readers recompose only when the flag flips.
    val liveEntry by remember(startInstant) { derivedStateOf(structuralEqualityPolicy()) { (nowInstant - startInstant).isPositive() } }
    val timeDisplay by remember(startInstant) {
        derivedStateOf(structuralEqualityPolicy()) {
            // Negative before the start and positive after it. With now at 10:30, a start at 11:00
            // gives the relative offset, a start at 12:00 gives "Um 12:00 Uhr" and a start at
            // 09:00 gives "Seit 09:00 Uhr".
            val duration = (nowInstant - startInstant)
            // Within the last hour before the start a relative offset is shown, otherwise the clock time
            if (duration.inWholeSeconds < 0L && duration.absoluteValue.inWholeSeconds < 3600L) {
                duration.formattedTimeOffsetString
            } else {
                "${if (duration.inWholeSeconds >= 0L) "Seit" else "Um"} ${
                    startTime.hour.toString()
                        .padStart(2, '0')
                }:${
                    startTime.minute.toString()
                        .padStart(2, '0')
                } Uhr"
            }
        }
    }
    // Keyed on both instants, so a changed start or end builds a new derived state.
    val progress by remember(startInstant, endInstant) {
        if (endInstant == null) {
            // Without an end time there is no span to divide by, so the value stays at 0.
            derivedStateOf { 0.0f }
        } else {
            derivedStateOf(structuralEqualityPolicy()) {
                val duration = (nowInstant - startInstant)
                val entryDuration = (endInstant - startInstant)
                // Elapsed share of the entry, rounded to steps of 1/200
                val fraction =
                    (((duration.absoluteValue * 200) / entryDuration).roundToInt()).toFloat() / 200.0f
                // Past the end the fraction exceeds 1, so it is capped at a full bar.
                MathUtils.clamp(fraction, 0.0f, 1.0f)
            }
        }
    }
    // Refreshes the current time twice a second so the derived states update
    LaunchedEffect(startInstant) {
        while (true) {
            delay(500)
            nowInstant = Clock.System.now()
        }
    }

    val backgroundColor = if (entry.isSelected) ArdPlayerColors.colorTertiaryDark else ArdPlayerColors.colorSecondary
    // The ripple radius is never smaller than the row height.
    val ripple = ripple(bounded = true, radius = max(height, rippleSize))
    Row(
        modifier = modifier
            .padding(top = 8.dp)
            .background(backgroundColor, RoundedCornerShape(cornerRadius))
            .clickable(interactionSource, ripple, onClickLabel = entry.ariaLabel, role = Role.Button, onClick = entry::click)
            .dpadFocusHighlight(interactionSource, RoundedCornerShape(cornerRadius))
            .padding(16.dp)
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // With a blank image the text column takes the full width.
        if (entry.image.isNotBlank()) {
            // Uses the application context for the image request rather than the composition's
            // context.
            val context = LocalContext.current.applicationContext
            AsyncImage(model = ImageRequest.Builder(context)
                .dataWithDecoder(entry.image)
                .placeholderAndErrorColor(ArdPlayerColors.colorTertiary)
                .crossfade(true)
                .build(),
                contentDescription = entry.content,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .fillMaxHeight()
                    .aspectRatio(1f, matchHeightConstraintsFirst = true)
                    .clip(RoundedCornerShape(4.dp))
            )
        }

        Box(modifier = Modifier
            .fillMaxHeight()
            .weight(1f, fill = true),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Always shown, whether or not the entry has started; only the time chip's
                    // color reflects liveEntry.
                    MultiStreamChip(
                        "LIVE",
                        modifier = Modifier.padding(end = 4.dp),
                        ariaLabel = "Live"
                    )
                    MultiStreamChip(
                        timeDisplay,
                        color = if (liveEntry) ArdPlayerColors.colorPrimaryLive else ArdPlayerColors.colorPrimary
                    )
                }
                Text(
                    text = entry.content,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .semantics { heading() },
                    color = ArdPlayerColors.colorLightest,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The bar appears only after the start and only when an end time exists, so a negative
            // offset never shows here.
            if (endInstant != null && liveEntry) {
                Box(modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(1f)
                    .height(4.dp)
                    .background(ArdPlayerColors.colorLightest.copy(alpha = 0.3f), RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress)
                        .background(ArdPlayerColors.colorPrimaryLive, RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}

@Composable
fun MultiStreamChip(
    content: String,
    modifier: Modifier = Modifier,
    color: Color = ArdPlayerColors.colorPrimaryLive,
    ariaLabel: String? = null,
) {
    // The text is uppercased, and without an explicit ariaLabel the uppercased text also serves as
    // the label.
    Chip(content.uppercase(), modifier, color, ariaLabel ?: content.uppercase())
}
