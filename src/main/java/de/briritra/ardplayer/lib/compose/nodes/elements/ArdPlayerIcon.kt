/*
 * Draws a tinted drawable looked up at runtime by a name string, using a placeholder drawable when
 * no resource matches. Hyphens in the name become underscores to form the resource name. The
 * resolved id is remembered per name, so the lookup reruns only when the name changes. Default
 * size and tint come from composition locals. When both a background size and a background colour
 * are given, the icon sits in a filled circle; otherwise the icon itself is sized.
 */
package de.briritra.ardplayer.lib.compose.nodes.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp

import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.LocalDisplayListStyle

@Composable
fun ArdPlayerIcon(
    iconClass: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    iconSize: Dp = LocalDisplayListStyle.current.iconSizeLarge,
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
    backgroundSize: Dp? = null,
    backgroundColor: Color? = null,
) {
    val context = LocalContext.current.applicationContext
    // getIdentifier returns 0 when no drawable of that name exists, for example "play-circle"
    // searched as "play_circle"; that 0 selects the placeholder below.
    val id = remember(iconClass) {
        context.resources.getIdentifier(
            iconClass.replace('-', '_'),
            "drawable",
            context.packageName
        )
    }

    val painter = painterResource(
        id = if (id == 0) R.drawable.ardplayer_icon_unknown else id
    )
    // requiredSize forces iconSize even when the parent's constraints are smaller or larger.
    // With a background, the icon sits centred on a circle of backgroundSize in backgroundColor.
    if (backgroundSize != null && backgroundColor != null) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.requiredSize(backgroundSize)
                .background(backgroundColor, androidx.compose.foundation.shape.CircleShape),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            // Here the caller's modifier goes to the icon rather than the circle, and iconSize is
            // not applied.
            Icon(painter = painter, contentDescription = contentDescription, modifier = modifier, tint = tint)
        }
    } else Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier.requiredSize(iconSize),
        tint = tint
    )

}
