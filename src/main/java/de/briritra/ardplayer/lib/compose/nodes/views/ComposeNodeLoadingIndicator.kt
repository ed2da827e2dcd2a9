/*
 * Draws a centred loading spinner for a display-list loading node, with an optional caption below
 * it; the caller's modifier is applied first, then widened to full width and given vertical
 * padding.
 */
package de.briritra.ardplayer.lib.compose.nodes.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeLoadingIndicator

@Composable
fun ComposeNodeLoadingIndicator(
    indicator: DisplayNodeLoadingIndicator,
    modifier: Modifier = Modifier
){
    // The column spans the full width so that horizontal centring places the spinner and caption
    // in the middle of the row, and the 30dp top and bottom padding separates it from neighbouring
    // nodes.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 30.dp, bottom = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner is a fixed 48dp square in the lightest palette colour at 70% opacity, and
        // its transparent track leaves only the moving arc visible.
        CircularProgressIndicator(
            modifier = Modifier
                .width(48.dp)
                .height(48.dp),
            color = ArdPlayerColors.colorLightest.copy(alpha = 0.7f),
            trackColor = Color.Transparent
        )
        // Blank or whitespace-only content skips the caption, so no empty 22dp gap is left under
        // the spinner.
        if(indicator.content.isNotBlank()) {
            Text(
                modifier = Modifier
                    .padding(top = 22.dp),
                text = indicator.content,
                fontSize = 14.sp,
                color = ArdPlayerColors.colorLightest,
            )
        }
    }
}
