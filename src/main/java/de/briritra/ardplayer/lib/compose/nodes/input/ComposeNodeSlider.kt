/*
 * Renders a slider display node as one row: optional leading icon, the slider, optional trailing
 * icon, then child nodes. The slider holds its own float state and reports both each drag step and
 * the settled value through the node's valueChange callback.
 */
package de.briritra.ardplayer.lib.compose.nodes.input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.PreviewParameter
import de.briritra.ardplayer.lib.compose.ComposeNodeBase
import de.briritra.ardplayer.lib.compose.modifiers.presentationOnly
import de.briritra.ardplayer.lib.compose.nodes.elements.ArdPlayerIcon
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeSlider

@Composable
internal fun ComposeNodeSlider(
    data: DisplayNodeSlider,
    modifier: Modifier = Modifier
) {
    // Only id, min and max are keys, so a new initial value leaves the user's position alone,
    // while changing min from 0 to 10 resets the slider to initial.
    val sliderState = remember(data.id, data.min, data.max) {
        mutableFloatStateOf(data.initial.toFloat())
    }

    val range = remember(data.min, data.max) {
        data.min.toFloat().rangeTo(data.max.toFloat())
    }

    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Null or blank icon names are skipped, and the icon is hidden from accessibility.
        data.icon?.takeIf { it.isNotBlank() }?.let {
            ArdPlayerIcon(iconClass = it, modifier = Modifier.presentationOnly())
        }

        // The unweighted icons are measured first. The slider's weight of 2 and each child's 1.5
        // then share the rest, so with one child the slider gets 2/3.5, about 57%.
        Slider(
            value = sliderState.floatValue,
            onValueChange = {
                sliderState.floatValue = it
                data.valueChange(it.toDouble(), true)
            },
            modifier = Modifier
                .weight(2f)
                .fillMaxWidth()
                .semantics {
                    // An ariaLabel of "Volume" with content " 40 % " gives "Volume: 40 %". A blank
                    // label leaves only the trimmed content.
                    contentDescription = (
                        if (data.ariaLabel.isNullOrBlank()) ""
                        else "${data.ariaLabel}: "
                        ) + data.content.trim()
                },
            enabled = !data.disabled,
            valueRange = range,
            onValueChangeFinished = {
                data.valueChange(sliderState.floatValue.toDouble(), false)
            },
        )

        data.endIcon?.takeIf { it.isNotBlank() }?.let {
            ArdPlayerIcon(iconClass = it, modifier = Modifier.presentationOnly())
        }

        if (data.children.isNotEmpty()) {
            data.children.forEach {
                ComposeNodeBase(
                    it,
                    false,
                    Modifier.weight(1.5f)
                )
            }
        }
    }
}
