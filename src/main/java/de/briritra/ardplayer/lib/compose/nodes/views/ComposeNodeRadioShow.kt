/*
 * Renders a radio show as a card in the render list. The card has a header with artwork, time
 * slot, title, subtitle and one action button. For shows with clips it adds a collapsible section
 * with playback buttons and one row per clip. Which show is open is stored in the shared render
 * model's expandedNode, read through LocalRenderModel; each show mirrors it into its own
 * MutableTransitionState, which drives the expand animation, the arrow rotation and a per-frame
 * scroll request. Two coroutines launched in a DisposableEffect run for the card's lifetime with
 * that state and the model, and are handed to RadioShowDisposer when the card leaves composition.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import de.briritra.ardplayer.lib.SeekableClipType
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.LocalRenderModel
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.nodes.elements.ArdPlayerIcon
import de.briritra.ardplayer.lib.compose.nodes.elements.Chip
import de.briritra.ardplayer.lib.compose.utils.dataWithDecoder
import de.briritra.ardplayer.lib.compose.utils.placeholderAndErrorColor
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioClip
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeRadioShow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * a radio show item, represented by [DisplayNodeRadioShow], in the renderList
 */
@Composable
fun ComposeNodeRadioShow(
    show: DisplayNodeRadioShow,
    modifier: Modifier = Modifier
) {
    val renderModel = LocalRenderModel.current
    // Recomputed only when the children list changes; it decides between the expandable layout and
    // a direct-play card everywhere below.
    val hasChildren = remember(show.children) { show.children.isNotEmpty() }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // While no show is open, a live show that has clips claims the expansion slot during
    // composition. Because the check requires expandedNode to be null, only the first such show
    // composed wins and later ones stay closed.
    if (renderModel.expandedNode == null && hasChildren && show.isLive) {
        renderModel.expandedNode = show.id
    }
    // Starts open or closed to match the model at the moment it is created. It is keyed on show.id
    // and renderModel, so a slot that now shows another show gets a fresh state instead of
    // inheriting the previous one.
    val animationVisibility = remember(show.id, renderModel) {
        MutableTransitionState(renderModel.expandedNode == show.id)
    }
    val coroutineScope = rememberCoroutineScope()
    // Keyed like the transition state, so both jobs restart whenever a new state object is
    // created. The lambda must end in a DisposableEffectResult, which RadioShowDisposer supplies
    // from both jobs, the model and the show.
    DisposableEffect(show.id, renderModel) {
        // this scope is tied to the view, it dies with the view
        val animationStateJob = coroutineScope.launch { AnimationStateJob(
            animationVisibility,
            renderModel,
            show
        ) }
        val expandedObserverJob = coroutineScope.launch { ExpansionObserverJob(
            renderModel,
            animationVisibility,
            show
        ) }
        RadioShowDisposer (
            animationStateJob,
            expandedObserverJob,
            renderModel,
            show
        )
    }

    // The easing lambda below is remembered, so it keeps capturing this first composition's
    // variable. Inside that closure it holds the last scroll request and is reassigned only when
    // that request has finished or never ran.
    var scrollJob: Job? = remember { null }
    val easingTrigger = remember { Animatable(0f) }
    // Compose calls an easing once per animation frame with the elapsed fraction. Returning it
    // unchanged keeps the curve linear, so this easing only serves as a frame hook: while the show
    // is opening it keeps requesting, one request at a time, that the header be scrolled into
    // view.
    val easing = remember {
        Easing {
            // we track the state with this easing
            if (animationVisibility.targetState) {
                if (scrollJob == null || scrollJob?.isActive == false) {
                    scrollJob = coroutineScope.launch {
                        RequestScrollIntoView(bringIntoViewRequester)
                    }
                }
            }
            it
        }
    }
    // The effect exists only while the target is open. Closing removes it and cancels any running
    // animation, and opening again relaunches it.
    if (animationVisibility.targetState) {
        LaunchedEffect(animationVisibility) {
            // Each run raises the value by one (0 to 1, then 1 to 2 on the next opening), so there
            // is always distance to animate. The 600 ms matches the expand animation, so scroll
            // requests span the whole expansion.
            easingTrigger.animateTo(
                easingTrigger.value + 1f,
                animationSpec = tween(durationMillis = 600, easing = easing)
            )
        }
    }
    Column(
        modifier = modifier
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Padding comes before clickable and height, so the 8 dp border is not clickable and the
        // content area is 72 dp tall inside an 88 dp header; the requester is attached to that
        // inner area. A header with clips toggles expansion, and one without plays the show.
        Row(
            modifier = Modifier
                .background(ArdPlayerColors.colorBackgroundAccent)
                .padding(8.dp)
                .clickable(onClick = { if (hasChildren) renderModel.toggleNodeExpanded(show.id) else show.click() })
                .height(72.dp)
                .bringIntoViewRequester(bringIntoViewRequester),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Image
            if (show.image.isNullOrBlank().not()) {
                // The non-blank check above makes the later non-null assertion hold. A null or
                // blank image falls back to a plain tertiary-colored 72 dp tile of the same size,
                // so the text stays aligned.
                val imageContext = LocalContext.current.applicationContext
                AsyncImage (
                    model = ImageRequest.Builder(imageContext).dataWithDecoder(show.image!!).placeholderAndErrorColor(ArdPlayerColors.colorTertiary).crossfade(true).build(),
                    contentDescription = "",
                    modifier = Modifier
                        .size(72.dp)
                        .clip(shape = RoundedCornerShape(4.dp))
                )
            } else {
                Box(
                    modifier = Modifier
                        .background(color = ArdPlayerColors.colorTertiary, shape = RoundedCornerShape(4.dp))
                        .size(72.dp)
                )
            }
            // Takes the width left between image and button, and SpaceBetween spreads the time
            // row, title and subtitle over the full 72 dp height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Live shows display their time slot as a second chip next to LIVE; other
                    // shows display it as plain light text.
                    if (show.isLive) {
                        Chip(
                            content = "LIVE",
                        )
                        Chip(
                            content = show.timeSlot,
                        )
                    } else {
                        Text(
                            text = show.timeSlot,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Light,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
                Text(
                    text = show.content,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                Text(
                    text = show.subtitle,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Light,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            if (hasChildren) {
                // Driven by targetState rather than current visibility, so the arrow starts
                // turning as soon as expansion is requested and reaches 180 degrees when open.
                val animatedAngle by animateFloatAsState(
                    if (animationVisibility.targetState) 180f else 0f
                )
                RadioActionButton(
                    onClick = { renderModel.toggleNodeExpanded(show.id) },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    iconClass = "ardplayer-icon-arrowdown",
                    iconModifier = Modifier.rotate(animatedAngle),
                )
            } else {
                RadioActionButton(
                    onClick = { show.click() },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    iconClass = "ardplayer-icon-play"
                )
            }
        }
        // Enter and exit both take 600 ms, the same length as the easing trigger's animation
        // above. They grow from or shrink toward the top, so the header stays in place.
        if (hasChildren) {
            val enterAnimation = remember {
                expandVertically (
                    animationSpec = tween(600, easing = EaseInOut),
                    expandFrom = Alignment.Top
                )
            }
            val exitAnimation = remember {
                shrinkVertically (
                    animationSpec = tween(600, easing = EaseInOut),
                    shrinkTowards = Alignment.Top
                )
            }
            // children
            AnimatedVisibility(
                visibleState = animationVisibility,
                enter = enterAnimation,
                exit = exitAnimation
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only the bottom corners are rounded here, because the outer column's clip
                    // rounds the rest. The two paddings add up to 16 dp at the bottom and 8 dp on
                    // the other sides.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                            .background(ArdPlayerColors.colorBackgroundAccent)
                            .padding(bottom = 8.dp)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Takes all width left over by the optional buttons. It calls
                        // show.click(), the same action as the play button of a show without
                        // clips.
                        RadioActionButton(
                            onClick = { show.click() },
                            modifier = Modifier.weight(1f),
                            iconClass = "ardplayer-icon-prevclip",
                            label = "Von Anfang an"
                        )
                        // Optional buttons appear in the fixed order news, weather, traffic, each
                        // only if its type is in availableButtons, whatever that collection's own
                        // order.
                        if (show.availableButtons.contains(SeekableClipType.NEWS)) {
                            RadioActionButton(
                                onClick = { show.clickActionButton(SeekableClipType.NEWS) },
                                iconClass = "ardplayer-icon-news"
                            )
                        }
                        if (show.availableButtons.contains(SeekableClipType.WEATHER)) {
                            RadioActionButton(
                                onClick = { show.clickActionButton(SeekableClipType.WEATHER) },
                                iconClass = "ardplayer-icon-weather"
                            )
                        }
                        if (show.availableButtons.contains(SeekableClipType.TRAFFIC)) {
                            RadioActionButton(
                                onClick = { show.clickActionButton(SeekableClipType.TRAFFIC) },
                                iconClass = "ardplayer-icon-traffic"
                            )
                        }
                    }
                    // The caller's modifier applies to this show's own Column, not to its clips.
                    show.children.forEach {
                        ComposeNodeRadioClip(
                            it,
                            Modifier
                        )
                    }
                }
            }
        }
    }
}

/**
 * a radio clip, represented by [DisplayNodeRadioClip], child of [DisplayNodeRadioShow] in the renderList
 */
@Composable
fun ComposeNodeRadioClip(
    clip: DisplayNodeRadioClip,
    modifier: Modifier = Modifier
) {
    // Same translucent shade as RadioActionButton's background, so the now-playing highlight
    // matches the buttons.
    val hilightColor = ArdPlayerColors.colorLightest.copy(alpha = 0.3f)
    val modWithNowPlaying = modifier
        .padding(8.dp)
        .let {
            if (clip.isPlaying) {
                // Draws after the 8 dp padding, so size is the inner area, 72 dp tall from the
                // later height modifier. The rectangle starts 8 dp left of and 12 dp above that
                // area and is 18 dp wider and 24 dp taller. For a 72 dp height it spans -12 dp to
                // 84 dp: it reaches the row's left edge and extends 2 dp right and 4 dp above and
                // below the padding.
                it.drawBehind {
                    val ox = (-8).dp.toPx() // left outset
                    val oy = (-12).dp.toPx() // top outset
                    val w = size.width + 18.dp.toPx()
                    val h = size.height + 24.dp.toPx()
                    val radius = 8.dp.toPx()
                    drawRoundRect(
                        color = hilightColor,
                        topLeft = Offset(ox, oy),
                        size = Size(w, h),
                        cornerRadius = CornerRadius(radius, radius)
                    )
                }
            } else {
                it
            }
        }
    // Tapping anywhere on the row plays the clip, while the play button at its end appears only
    // for clips not marked disabled.
    Row(
        modifier = modWithNowPlaying
            .clickable(onClick = { clip.click() })
            .height(72.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Image
        if (clip.image.isNullOrBlank().not()) {
            // Same image rule as the show header: a non-blank image loads with a tertiary
            // placeholder, otherwise a blank tile keeps the 72 dp slot.
            val imageContext = LocalContext.current.applicationContext
            AsyncImage (
                model = ImageRequest.Builder(imageContext).dataWithDecoder(clip.image!!).placeholderAndErrorColor(ArdPlayerColors.colorTertiary).crossfade(true).build(),
                contentDescription = "",
                modifier = Modifier
                    .size(72.dp)
                    .clip(shape = RoundedCornerShape(4.dp))
            )
        } else {
            Box(
                modifier = Modifier
                    .background(
                        color = ArdPlayerColors.colorTertiary,
                        shape = RoundedCornerShape(4.dp)
                    )
                    .size(72.dp)
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A playing clip gets a now-playing icon before its LIVE chip or time; a live clip
                // shows the chip instead of its time.
                if (clip.isPlaying) {
                    ArdPlayerIcon(
                        iconClass = "ardplayer-icon-now-playing",
                        modifier = Modifier.size(20.dp),
                        backgroundSize = 40.dp,
                        backgroundColor = ArdPlayerColors.colorPrimaryLive,
                    )
                }
                if (clip.isLive) {
                    Chip(
                        content = "LIVE",
                    )
                } else {
                    Text(
                        text = clip.time,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Light,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            Text(
                text = clip.content,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Text(
                text = clip.subtitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Light,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        if (clip.disabled.not()) {
            RadioActionButton(
                onClick = { clip.click() },
                modifier = Modifier.align(Alignment.CenterVertically),
                iconClass = "ardplayer-icon-play"
            )
        }
    }
}

/**
 * button(s) used inside the radio item ([DisplayNodeRadioShow] and [DisplayNodeRadioClip]) views.
 *
 * either a round-icon button, or icon + text button
 */
@Composable
fun RadioActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconClass: String,
    iconModifier: Modifier = Modifier,
    label: String? = null
) {
    // Labelled buttons get a fixed 48 dp height and take their width from content or the caller's
    // modifier. Icon-only buttons are a 48 dp square, which CircleShape turns into a circle, while
    // it turns a wider labelled button into a pill.
    val sizeModifier = if (label.isNullOrBlank().not()) modifier.height(48.dp) else modifier.size(48.dp)
    // Every elevation state is zero, so the button stays flat when pressed, hovered or focused.
    val elevation = ButtonDefaults.elevation(
        defaultElevation = 0.dp,
        pressedElevation = 0.dp,
        disabledElevation = 0.dp,
        hoveredElevation = 0.dp,
        focusedElevation = 0.dp
    )
    val colors = ButtonDefaults.buttonColors(
        backgroundColor = ArdPlayerColors.colorLightest.copy(alpha = 0.3f),
    )
    // Zero padding keeps the icon centered in a round button; a labelled button gets 24 dp after
    // the text so the pill's right end does not crowd it.
    val buttonPadding = PaddingValues(
        end = if (label.isNullOrBlank().not()) 24.dp else 0.dp,
        )

    // Given the button's CircleShape so the focus highlight follows the same outline.
    val focusModifier = sizeModifier.dpadFocusHighlight(shape = CircleShape)

    Button(
        onClick = onClick, modifier = focusModifier, elevation = elevation, shape = CircleShape, colors = colors, contentPadding = buttonPadding) {
        // start icon
        ArdPlayerIcon(
            iconClass,
            iconModifier
        )
        // Same non-blank check as the sizing above, so the non-null assertion only runs with a
        // real label.
        if (label.isNullOrBlank().not()) {
            // end text, optional
            Text(
                text = label!!,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
