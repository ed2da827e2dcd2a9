/*
 * Describes a serializable select element with option labels, per-option enabled flags and a
 * current index, and reports a chosen option as an input event.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("select")
data class DisplayNodeSelect(
    val values: List<String>,
    val enabled: List<Boolean>,
    val selectedIndex: Int,
    override val content: String,
    override val id: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    val showDisabledOptions: Boolean = false,
) : DisplayNodeInteractive() {

    fun optionSelected(index: Int) {
        // The index is sent as its decimal string, so choosing the third option dispatches "2".
        dispatchEvent(DisplayListInputEventType.SELECT_OPTION, index.toString())
    }
}
