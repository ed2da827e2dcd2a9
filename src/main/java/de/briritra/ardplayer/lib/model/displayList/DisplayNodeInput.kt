package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.Serializable

/**
 * Input base class
 */
@Serializable
sealed class DisplayNodeInput(

) : DisplayNodeInteractive() {
    /**
     * Whether user interactions with the item should be disabled.
     */
    abstract val disabled: Boolean
}
