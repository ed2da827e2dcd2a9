/*
 * Models a slider from a serialized display list, with a numeric range, start value and optional
 * icons, and reports user value changes as input events.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("slider")
data class DisplayNodeSlider (
    val min: Double,
    val max: Double,
    val initial: Double,
    val icon: String? = null,
    val endIcon: String? = null,

    override val disabled: Boolean,
    override val content: String,
    override val id: String,
    override val children: List<DisplayNodeBase>,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
): DisplayContainerNodeInput() {
    /**
     * The value goes out as its Double string, so 0.5 is sent as "0.5", with whether a drag is
     * still in progress.
     */
    fun valueChange(value: Double, isDragging: Boolean) {
        dispatchEvent(DisplayListInputEventType.SLIDER_VALUE_CHANGE, value.toString(), isDragging)
    }
}
