/*
 * Renders a teaser as a fixed-size card: a 16:9 image with optional availability and duration
 * badges, a title of up to two lines and an optional byline, and it reports impressions and clicks
 * back to the teaser model. When the teaser has a timer value, a countdown panel is emitted after
 * the card, so the caller's layout decides where it sits. A fixed-rate timer lowers a remembered
 * seconds state once per second. At zero it calls timerFired and moves focus left. Both panel
 * buttons end the countdown early by setting a shared fired flag, and the panel animates out once
 * that flag is set or the seconds reach zero.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import android.os.Handler
import android.os.Looper

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.Icon
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import de.briritra.ardplayer.lib.R
import androidx.compose.material.TextButton
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import de.briritra.ardplayer.lib.compose.LocalDisplayListStyle
import de.briritra.ardplayer.lib.compose.impression
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.utils.dataWithDecoder
import de.briritra.ardplayer.lib.compose.utils.placeholderAndErrorColor
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeTeaser

import kotlin.concurrent.fixedRateTimer
import kotlin.math.max

@Composable
fun ComposeNodeTeaser(
    teaser: DisplayNodeTeaser,
    modifier: Modifier = Modifier,
    teaserWidth: Dp = 250.dp
) {
    // The card is one and a half image heights tall, which leaves half an image height for the
    // text. With the default 250dp width, the image is 250 / (16/9) = 140.625dp high, so the card
    // is 210.9375dp.
    val cardHeight = (teaserWidth / (16f / 9f)) * 1.5f
    // The clickable and dpadFocusHighlight share this remembered source, so the highlight sees the
    // same press and focus interactions as the ripple across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val imageFrame = Modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f)
    // Only the image gets the 4dp rounded clip; the badges drawn over it are not clipped.
    val imageModifier = imageFrame.clip(RoundedCornerShape(4.dp))

    // The outer 3dp padding sits outside the clickable, so the ripple and highlight skip it. The
    // inner 4dp padding is inside the touch area, and width and height size the content within it.
    Column(
        modifier = modifier
            .zIndex(1f)
            .padding(horizontal = 3.dp, vertical = 0.dp)
            .impression(teaser.id) {
                teaser.impression()
            }
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(
                    bounded = true,
                    radius = max(cardHeight, teaserWidth)
                ),
                onClick = {
                    teaser.click()
                },
                role = Role.Image
            )
            .dpadFocusHighlight(interactionSource)
            .padding(4.dp)
            .width(teaserWidth)
            .height(cardHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Box {
            val context = LocalContext.current
            // The request is built from the application context, not the composition's context.
            val requestModel = ImageRequest.Builder(context.applicationContext)
                .dataWithDecoder(teaser.image)
                .placeholderAndErrorColor(MaterialTheme.colors.secondary)
                .crossfade(true)
                .build()
            AsyncImage(
                model = requestModel,
                contentDescription = teaser.ariaLabel,
                modifier = imageModifier,
            )
            // The badge only shows when availability is non-null and not blank. The background is
            // placed between two paddings: the outer 4dp becomes a margin from the image corner,
            // and the inner padding sits inside the coloured pill.
            teaser.availability?.takeIf { !it.isBlank() }?.let {
                Text(
                    it.uppercase(),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .background(MaterialTheme.colors.primary, RoundedCornerShape(2.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    maxLines = 1
                )
            }
            // Duration goes in the top-right corner as plain text with no background, using
            // onPrimary over the image.
            teaser.duration?.takeIf { !it.isBlank() }?.let {
                Text(
                    it.uppercase(),
                    modifier = Modifier
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .align(Alignment.TopEnd),
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    maxLines = 1
                )
            }
        }
        Text(
            teaser.content,
            modifier = Modifier
                .padding(4.dp)
                .width(teaserWidth),
            color = MaterialTheme.colors.onSurface,
            fontSize = 14.sp,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // The byline is a collection of strings, and an empty one hides the row. The screen shows
        // it joined by " | ", while screen readers get a space-joined description. For example,
        // ["A", "B"] is shown as "A | B" and announced as "A B".
        teaser.byline?.takeIf { it.isNotEmpty() }?.let { byline ->
            Text(
                byline.joinToString(" | "),
                modifier = Modifier
                    .padding(start = 4.dp, end = 4.dp, bottom = 4.dp)
                    .semantics {
                        contentDescription = byline.joinToString(" ")
                    },
                color = MaterialTheme.colors.onSurface.copy(
                    alpha = 0.75f
                ),
                fontSize = 13.sp,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    // Everything below is composed only when timer is non-null; its value is the countdown length
    // in seconds.
    teaser.timer?.let { timerSeconds ->
        val focusManager = LocalFocusManager.current
        // This state is remembered without keys, so a later timer value for the same composition
        // does not restart the count. A timer of 0 or less never shows the panel. The first tick
        // still clamps it to 0 and fires about one second later.
        val secondsLeft = remember { mutableIntStateOf(timerSeconds) }
        // The timer task and both buttons read and write this flag. Nothing in this function
        // resets it once it is true.
        val isFired = remember { mutableStateOf(false) }

        // Counts down once per second; at zero the teaser fires and focus moves on.
        DisposableEffect(key1 = "timer_${teaser.id}") {
            // fixedRateTimer runs its action on a background timer thread, so each tick is posted
            // to the main looper. The effect is keyed by the teaser id, so a different id disposes
            // the old timer and starts a new one.
            val mainHandler = Handler(Looper.getMainLooper())
            // The first tick comes only after a full second. A timer of 5 reaches zero on the
            // fifth tick, about five seconds after the effect starts.
            val timer = fixedRateTimer(period = 1000L, initialDelay = 1000L) {
                // Each tick runs on the main thread, where focus and the buttons' presses are handled.
                mainHandler.post {
                    if (isFired.value) {
                        // A button has already set the flag, so this tick stops the task without
                        // calling timerFired.
                        cancel()
                    } else {
                        // The value is clamped so it never goes negative, even if it started at or
                        // below zero.
                        secondsLeft.intValue = max(0, secondsLeft.intValue - 1)
                        if (secondsLeft.intValue <= 0) {
                            // The task is cancelled first so no later tick runs the firing branch
                            // again. The flag is set before timerFired so the panel's visibility
                            // condition is already false.
                            this.cancel()
                            isFired.value = true
                            teaser.timerFired()
                            focusManager.moveFocus(FocusDirection.Left)
                        }
                    }
                }
            }
            // Leaving composition or changing the key cancels the Timer, which stops further
            // scheduled ticks.
            onDispose {
                timer.cancel()
            }
        }

        // The panel stays visible only while neither a button nor the timer has fired and seconds
        // remain.
        AnimatedVisibility(
            !isFired.value && secondsLeft.intValue > 0,
            enter = fadeIn() + expandHorizontally(),
            exit = fadeOut() + shrinkHorizontally(),
        ) {
            val lineColor = MaterialTheme.colors.onSurface.copy(alpha = 0.75f)
            // drawBehind sits between the outer padding and the inner end padding. The vertical
            // line therefore falls 18dp to the right of the text and buttons, with 14dp more space
            // after it.
            Column(
                modifier = Modifier
                    .zIndex(0f)
                    .padding(start = 6.dp, end = 14.dp)
                    .drawBehind {
                        // The x position is inset by half the stroke so the full 2dp line stays
                        // inside the column's width.
                        val strokeWidth = 2.dp.toPx()
                        val transX = size.width - (strokeWidth / 2)
                        // The line runs from a quarter of the height to slightly below the bottom
                        // edge. For a 100px-tall column, it spans y = 25px to 103px.
                        val from = size.height * .25f
                        val to = size.height * 1.03f
                        drawLine(
                            lineColor,
                            Offset(transX, from),
                            Offset(transX, to),
                            strokeWidth = strokeWidth
                        )
                    }
                    .padding(end = 18.dp)
                    .width(teaserWidth * 0.8f)
            ) {

                // The count is read here, so this text recomposes each time secondsLeft changes.
                Text(
                    buildAnnotatedString {
                        append("N\u00e4chste Folge startet in \n")
                        append(
                            AnnotatedString(
                                "${secondsLeft.intValue} Sekunden",
                                spanStyle = SpanStyle(
                                    color = MaterialTheme.colors.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        )
                    },
                    fontSize = 14.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                )
                val buttonInteractionSource = remember { MutableInteractionSource() }
                // CornerSize(50) is a percentage, which rounds the buttons into pill shapes.
                val buttonShape = MaterialTheme.shapes.small.copy(CornerSize(50))
                val displayListStyle = LocalDisplayListStyle.current
                // The end padding is half the icon size, which balances the arrow icon placed
                // before the label.
                val buttonPadding = PaddingValues(
                    start = 2.dp,
                    top = 0.dp,
                    bottom = 0.dp,
                    end = displayListStyle.iconSizeButton / 2f
                )
                // The flag is set before teaser.click(), so the next timer tick cancels the task
                // and timerFired is never called for this countdown. Focus then moves left, as it
                // does when the timer fires.
                Button(
                    onClick = {
                        isFired.value = true
                        teaser.click()
                        focusManager.moveFocus(FocusDirection.Left)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .dpadFocusHighlight(
                            buttonInteractionSource,
                            shape = buttonShape,
                            autofocus = true
                        ),
                    shape = buttonShape,
                    contentPadding = buttonPadding,
                    interactionSource = buttonInteractionSource
                ) {
                    buttonLabel()
                }
                // Dismissing only stops the countdown and moves focus right. It neither clicks the
                // teaser nor calls timerFired.
                TextButton(
                    onClick = {
                        isFired.value = true
                        focusManager.moveFocus(FocusDirection.Right)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .dpadFocusHighlight(shape = buttonShape)
                        .border(2.dp, MaterialTheme.colors.onSecondary, buttonShape),
                    contentPadding = ButtonDefaults.TextButtonContentPadding
                ) {
                    textButtonLabel()
                }
            }
        }
    }
}

/** Label of the countdown's "play next now" button. */
@Composable
private fun RowScope.buttonLabel() {
    // The icon is decorative, with a null description. Its size comes from the same iconSizeButton
    // value that sets the button's end padding.
    Icon(
        painter = painterResource(R.drawable.ardplayer_icon_arrowright),
        contentDescription = null,
        modifier = Modifier.size(LocalDisplayListStyle.current.iconSizeButton)
    )
    Text("Jetzt abspielen", fontSize = 14.sp)
}

/** Label of the countdown's dismiss button. */
@Composable
private fun RowScope.textButtonLabel() {
    // The label colour matches the onSecondary border drawn around this button.
    Text("Abbrechen", fontSize = 14.sp, color = MaterialTheme.colors.onSecondary)
}
