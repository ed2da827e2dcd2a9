/*
 * Base for display nodes users interact with: focus is reported when the top display list's
 * focusRequest equals this node's id, and input is sent to that list as an encoded event carrying
 * the id.
 */
package de.briritra.ardplayer.lib.model.displayList

import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

/**
 * Basic input class
 */
@Serializable
sealed class DisplayNodeInteractive : DisplayNodeBase() {
    /**
     * Id to reference this input
     */
    abstract val id: String

    /**
     * whether this node is requesting focus
     */
    override val isFocusRequested: Boolean
        get() = displayListTop?.let { it.focusRequest == id } == true

    internal fun dispatchEvent(
        type: DisplayListInputEventType,
        data: String? = null,
        isActive: Boolean? = null
    ) {
        // The event is silently dropped when no top display list is attached.
        displayListTop?.dispatchEvent(format.encodeToString(
            DisplayListInputEvent.serializer(),
            DisplayListInputEvent(
                id,
                type,
                data,
                isActive
            )
        ))
    }
}
