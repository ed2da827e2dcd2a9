/*
 * A chapter or EPG entry node, read from JSON under the "jumpmark" discriminator. Only content and
 * id are required; every other field defaults to null. Its single action, click, reports a CLICK
 * input through dispatchEvent.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A jump mark (chapter) or EPG entry of the media.
 *
 * @param highlightTime e.g. the time of the mark, shown highlighted
 * @param highlightIconUrl icon shown next to the highlight time
 * @param gutterIconUrl icon shown at the end of the entry
 */
@Serializable
@SerialName("jumpmark")
data class DisplayNodeJumpmark(
    override val content: String,
    val subtitle: String? = null,
    val image: String? = null,
    val isSelected: Boolean? = null,
    val isEPG: Boolean? = null,
    val highlightTime: String? = null,
    val highlightIconUrl: String? = null,
    val highlightIconA11yDescription: String? = null,
    val gutterIconUrl: String? = null,
    val gutterIconA11yDescription: String? = null,
    override val id: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInteractive() {
    /**
     * Sends only CLICK; unlike a teaser, a jumpmark reports no impression.
     */
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
