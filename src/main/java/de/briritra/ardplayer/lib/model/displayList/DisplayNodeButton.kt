/*
 * A button node decoded under the "button" discriminator. primary, pill and disabled default to
 * false when absent. click reports a CLICK input through dispatchEvent.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A button with a label and optional start and end icons.
 *
 * @param primary the button stands out (bold label)
 * @param pill the button is drawn as a pill and flows inline
 * @param buttonStyle a special look, e.g. "chromecastTarget"
 */
@Serializable
@SerialName("button")
data class DisplayNodeButton(
    override val content: String,
    val icon: String? = null,
    val endIcon: String? = null,
    override val id: String,
    val primary: Boolean = false,
    val pill: Boolean = false,
    val buttonStyle: String? = null,
    override val disabled: Boolean = false,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInput() {
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
