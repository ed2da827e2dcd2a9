/*
 * Renders one jumpmark as a clickable row of fixed inner height. The row can hold a narrow column
 * with a highlight icon and time, a 16:9 thumbnail, a weighted text column for content and
 * subtitle, and a trailing gutter icon. Each image slot is composed only when its URL is
 * non-blank. The isSelected and isEPG flags only change the row's background tint and border.
 * Tapping the row calls the jumpmark's click().
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import de.briritra.ardplayer.lib.compose.modifiers.dpadFocusHighlight
import de.briritra.ardplayer.lib.compose.utils.dataWithDecoder
import de.briritra.ardplayer.lib.compose.utils.placeholderAndErrorColor
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeJumpmark

/**
 * The height parameter sizes the innermost content box. Because 2 dp and 4 dp of vertical padding
 * wrap it, the default row measures 60 + 4 + 8 = 72 dp tall. The ripple radius is never smaller
 * than that inner height: with defaults it is 250 dp, and with a height of 300 dp it becomes 300
 * dp.
 */
@Composable
fun ComposeNodeJumpmark(
    jumpmark: DisplayNodeJumpmark,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp,
    height: Dp = 60.dp,
    rippleSize: Dp = 250.dp,
) {

    // clickable and dpadFocusHighlight share this remembered source, so the focus highlight sees
    // the same interactions as the click ripple. Keeping it across recompositions preserves the
    // interaction state.
    val source = remember { MutableInteractionSource() }

    // Modifier order decides which area each effect covers. The tint fills the whole row including
    // the outer 3/2 dp margin. The click target and focus highlight sit inside that margin. The
    // EPG border is drawn inside the click area, and content starts a further 4 dp in.
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .zIndex(1f)
            .then(
                if (jumpmark.isSelected == true) {
                    // Comparing with true makes a null flag count as unselected. The tint is
                    // onSurface at 20% alpha.
                    Modifier.background( MaterialTheme.colors.onSurface.copy(alpha = 0.2f))
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 3.dp, vertical = 2.dp)
            .clickable(
                interactionSource = source,
                // ripple radius is the larger of the row height and the ripple size
                indication = ripple(true, rippleSize.coerceAtLeast(height)),
                role = Role.Button,
            ) { jumpmark.click() }
            .dpadFocusHighlight(source, RoundedCornerShape(cornerRadius))
            .then(
                if (jumpmark.isEPG == true) {
                    // The border reuses cornerRadius, so it matches the shape of the focus
                    // highlight. A null isEPG draws no border.
                    Modifier.border(
                        width = 2.dp,
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(cornerRadius),
                    )
                } else {
                    Modifier
                },
            )
            .padding(4.dp)
            .fillMaxWidth()
            .height(height),
    ) {
        // The 58 dp column is composed when either the time or the icon is present. It keeps a
        // fixed width so the following content starts at the same offset in every such row.
        if (!jumpmark.highlightTime.isNullOrBlank() || !jumpmark.highlightIconUrl.isNullOrBlank()) {
            Column(
                modifier = Modifier.width(58.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!jumpmark.highlightIconUrl.isNullOrBlank()) {
                    // The application context is used to build the image request.
                    val context = LocalContext.current.applicationContext

                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .dataWithDecoder(jumpmark.highlightIconUrl)
                            .build(),
                        contentDescription = jumpmark.highlightIconA11yDescription,
                        modifier = Modifier.size(40.dp),
                    )
                }
                if (!jumpmark.highlightTime.isNullOrBlank()) {
                    Text(text = jumpmark.highlightTime)
                }
            }
        }
        // The thumbnail's width comes from its height. With the default 60 dp content height, it
        // is about 106.7 dp wide (60 × 16 / 9).
        if (!jumpmark.image.isNullOrBlank()) {
            val context = LocalContext.current.applicationContext

            AsyncImage(
                model = ImageRequest.Builder(context).dataWithDecoder(jumpmark.image)
                    .placeholderAndErrorColor(
                        MaterialTheme.colors.secondary,
                    ).crossfade(true).build(),
                contentDescription = jumpmark.ariaLabel,
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(16f / 9f, matchHeightConstraintsFirst = true)
                    .clip(
                        RoundedCornerShape(4.dp),
                    )
                    .padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
            )
        }

        // Weight 1 gives this column the width left over after the fixed-size siblings.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content is checked with isBlank alone, so it is treated as never null.
            if (!jumpmark.content.isBlank()) {
                // The two texts share a two-line budget. When a subtitle exists, each gets one
                // line. Otherwise the content may use both lines.
                Text(
                    text = jumpmark.content,
                    modifier = Modifier.semantics {
                        // Marking the title as a heading lets accessibility services jump between
                        // entries.
                        heading()
                    },
                    color = MaterialTheme.colors.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (!jumpmark.subtitle.isNullOrBlank()) 1 else 2,
                )
            }

            if (!jumpmark.subtitle.isNullOrBlank()) {
                // The subtitle takes both lines only when there is no content text.
                Text(
                    text = jumpmark.subtitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (jumpmark.content.isBlank()) 2 else 1,
                )
            }
        }
        // The trailing icon is 40 dp with 4 dp of padding inside, leaving 32 dp for the image
        // itself.
        if (!jumpmark.gutterIconUrl.isNullOrBlank()) {
            val context = LocalContext.current.applicationContext

            AsyncImage(
                model = ImageRequest.Builder(context)
                    .dataWithDecoder(jumpmark.gutterIconUrl)
                    .build(),
                contentDescription = jumpmark.gutterIconA11yDescription,
                modifier = Modifier
                    .size(40.dp)
                    .padding(4.dp),
            )
        }
    }
}
