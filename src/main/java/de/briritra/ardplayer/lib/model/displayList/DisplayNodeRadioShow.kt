/*
 * Models a radio show node in a display list, serialized under the "x-RadioShow" tag, holding show
 * details and its clip children. User clicks on the show or its action buttons are passed to the
 * inherited dispatchEvent.
 */
package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.SeekableClipType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("x-RadioShow")
data class DisplayNodeRadioShow (
    val isLive: Boolean,
    val timeSlot: String,
    val image: String? = null,
    override val content: String,
    val subtitle: String,
    val availableButtons: List<SeekableClipType>,
    override val children: List<DisplayNodeRadioClip>,
    val disabled: Boolean,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val id: String
) : DisplayNodeDeltaUpdating() {
    /**
     * Any child that is not a DisplayNodeRadioClip is silently dropped, and copy keeps every other
     * field unchanged.
     */
    override fun copyWithChildren(children: List<DisplayNodeBase>): DisplayNodeRadioShow {
        return this.copy(
            children = children.filterIsInstance<DisplayNodeRadioClip>()
        )
    }

    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }

    /**
     * Sends the action's serialName as the selected option value.
     */
    fun clickActionButton(action: SeekableClipType) {
        dispatchEvent(DisplayListInputEventType.SELECT_OPTION, action.serialName)
    }
}
