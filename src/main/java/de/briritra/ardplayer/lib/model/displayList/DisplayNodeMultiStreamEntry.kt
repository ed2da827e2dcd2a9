/*
 * One selectable stream in a multi-stream list, decoded under "multiStreamEntry". content, image,
 * startTime and id are required. endTime defaults to an empty string rather than null, so an open
 * end must be detected with a blank check.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stream of a multi-stream event (e.g. one match of a conference).
 *
 * @param startTime ISO 8601 instant
 * @param endTime ISO 8601 instant, blank while the end is open
 */
@Serializable
@SerialName("multiStreamEntry")
data class DisplayNodeMultiStreamEntry(
    override val content: String,
    val image: String,
    val startTime: String,
    val endTime: String = "",
    val isSelected: Boolean = false,
    override val id: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInteractive() {
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
