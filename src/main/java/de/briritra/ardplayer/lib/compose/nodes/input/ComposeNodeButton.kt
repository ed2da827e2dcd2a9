/*
 * Renders one DisplayNodeButton as a Material button, choosing among three forms from the node's
 * fields. A button with only a start icon and blank content becomes an IconButton. Otherwise a row
 * content lambda is built once and handed either to a filled Button (primary and pill) or to a
 * TextButton. The TextButton's modifier adds a pill border or, for primary non-pill buttons, an
 * underline drawn behind. Every variant forwards clicks to button.click() and is disabled while
 * button.disabled is set.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.briritra.ardplayer.lib.compose.LocalDisplayListStyle
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.nodes.elements.ArdPlayerIcon
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeButton

/**
 * The Button Composable
 * Can be an icon-only button or a text button with optional start and end icons
 *
 * @param button the [DisplayNodeButton] to render
 * @param modifier modifier to customize layout
 */
@Composable
fun ComposeNodeButton(button: DisplayNodeButton, modifier: Modifier = Modifier) {
    // isNullOrBlank treats null, empty and whitespace-only strings alike, so an icon value of " "
    // counts as no icon.
    val hasStartIcon = !button.icon.isNullOrBlank()
    val hasEndIcon = !button.endIcon.isNullOrBlank()

    // Only Icon
    if (hasStartIcon && !hasEndIcon && button.content.isBlank()) {
        // This branch needs a start icon, no end icon and blank content; a button with only an end
        // icon still goes through the row layout below, even when its text is blank.
        IconButton(
            onClick = { button.click() }, // onClick Funktion auslösen
            modifier = modifier.dpadFocusHighlight(),
            enabled = !button.disabled,
        ) {
            ArdPlayerIcon(button.icon, Modifier, button.ariaLabel)
        }
    } else {
        // The lambda chosen here is passed unchanged to whichever container is used below; buttons
        // with no icon at all get a bare Text that keeps the theme's default font size instead of
        // fontSizeButton.
        val content: @Composable (RowScope.() -> Unit) = if (hasStartIcon || hasEndIcon) {
            {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (hasStartIcon) {
                        // The start icon uses the style's button icon size, while the icon-only
                        // branch above leaves ArdPlayerIcon at its default size.
                        ArdPlayerIcon(button.icon, Modifier, button.ariaLabel, iconSize = LocalDisplayListStyle.current.iconSizeButton)
                    }
                    // The "chromecastTarget" style stacks the label above a fixed Google Cast
                    // caption, and that caption row is drawn at 80% opacity.
                    if (button.buttonStyle == "chromecastTarget") {
                        Column() {
                            // Bold applies only to primary non-pill buttons, which are the
                            // underlined text buttons; primary pills take the filled Button path
                            // instead.
                            Text(
                                button.content,
                                fontSize = LocalDisplayListStyle.current.fontSizeButton,
                                fontWeight = if (button.primary && !button.pill) FontWeight.Bold else null,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Row(
                                modifier = Modifier.alpha(0.8f),
                                verticalAlignment = Alignment.CenterVertically,
                                ) {
                                ArdPlayerIcon("ardplayer-icon-chromecast", iconSize = 16.dp)
                                Text(
                                    "Google Cast",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    maxLines = 1,
                                )
                            }
                        }
                    } else {
                        Text(
                            button.content,
                            fontSize = LocalDisplayListStyle.current.fontSizeButton,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (hasEndIcon) {
                        // The weighted spacer pushes the end icon to the far edge, which only
                        // shows when the button is wider than its content, as it is for non-pill
                        // buttons that fill the width.
                        Spacer(Modifier.weight(1f))
                        ArdPlayerIcon(button.endIcon, Modifier, button.ariaLabel, iconSize = LocalDisplayListStyle.current.iconSizeButton)
                    }
                }
            }
        } else {
            {
                Text(
                    button.content,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // A 50 percent corner size rounds the ends fully at any height, and 0 percent gives square
        // corners; the same shape is also given to the focus highlight.
        val buttonShape =
            if (button.pill) MaterialTheme.shapes.small.copy(CornerSize(percent = 50)) else MaterialTheme.shapes.small.copy(CornerSize(percent = 0))

        // Pills and buttons without an end icon keep their content width plus an 8 dp gap after
        // them; only non-pill buttons with an end icon stretch across the full width.
        val modifierField = if (button.pill || !hasEndIcon) {
            modifier.padding(end = 8.dp)
        } else {
            modifier.fillMaxWidth(fraction = 1f)
        }

        if (button.primary && button.pill) {
            // Ausgefüllter Button Style
            Button(
                onClick = { button.click() }, // onClick Funktion auslösen
                modifier = modifierField.dpadFocusHighlight(shape = buttonShape),
                enabled = !button.disabled,
                shape = buttonShape,
                contentPadding =
                PaddingValues(
                    start = if (hasStartIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
                    end = if (hasEndIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
                    top = 0.dp,
                    bottom = 0.dp
                ),
                content = content,
            )
        } else {
            // Transparenter Text Button Style
            val buttonColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.onSurface)
            // The primary color is read here in composition because the drawBehind lambda runs at
            // draw time and cannot read MaterialTheme.
            val primaryColor = MaterialTheme.colors.primary

            // Pill is tested before primary, but primary pills never reach this branch, so the
            // border only ever appears on non-primary pills.
            val modifierBorder = when {
                button.pill -> modifierField.border(
                    width = 2.dp,
                    color = buttonColors.contentColor(enabled = !button.disabled).value,
                    shape = MaterialTheme.shapes.small.copy(CornerSize(percent = 50))
                )
                button.primary -> modifierField.drawBehind {
                    // The underline is 4 dp thick and centred at height minus 2 dp, so its lower
                    // edge sits on the bottom of the button; it is inset 8 dp from each side.
                    val linewidth = 4.dp.toPx()
                    val y = size.height - linewidth / 2
                    drawLine(
                        color = primaryColor,
                        start = Offset(8.dp.toPx(), y),
                        end = Offset(size.width - 8.dp.toPx(), y),
                        strokeWidth = linewidth,
                    )
                }
                else -> modifierField
            }

            TextButton(
                onClick = { button.click() }, // onClick Funktion auslösen
                modifier = modifierBorder
                    .widthIn(1.dp)
                    .dpadFocusHighlight(shape = buttonShape),
                enabled = !button.disabled,
                colors = buttonColors,
                contentPadding = if (hasStartIcon || hasEndIcon) {
                    // A side with an icon gets 2 dp and a side without one gets half the icon
                    // size; for example, an iconSizeButton of 24 dp gives 12 dp. The filled button
                    // above uses the same rule.
                    PaddingValues(
                        start = if (hasStartIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
                        end = if (hasEndIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
                        top = 0.dp,
                        bottom = 0.dp
                    )
                } else ButtonDefaults.TextButtonContentPadding,
                content = content,
            )
        }
    }
}
