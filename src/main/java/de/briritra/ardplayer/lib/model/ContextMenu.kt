/*
 * Models a native menu in the web player. Set wraps the entries into a "DynamicMenu.setEntries"
 * event, and encodeEvent turns any menu, even a null one, into that event.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A menu the native side offers in the web player (e.g. the audio output menu). A click on an entry
 * comes back as "DynamicMenu.itemClicked" with the entry's id and runs its [Entry.callback].
 */
interface ContextMenu {
    val entries: List<Entry>

    /**
     * callback is Transient, so it stays on the native side and never appears in the JSON sent to
     * the page.
     */
    @Serializable
    data class Entry(
        val id: String,
        val title: String,
        val icon: String? = null,
        val isActive: Boolean? = null,
        @Transient
        val callback: (() -> Unit)? = null,
    )

    @Serializable
    data class Set(val entries: List<Entry>) : InternalArdPlayerEvent("DynamicMenu.setEntries") {
        // Encodes with the shared format; because explicitNulls is false, a null icon or isActive
        // is left out.
        override fun encode(): String = format.encodeToString(serializer(), this)
    }
}

/**
 * The event that hands this menu's entries to the web player; no menu sends an empty list.
 */
fun ContextMenu?.encodeEvent(): String = ContextMenu.Set(this?.entries ?: emptyList()).encode()
