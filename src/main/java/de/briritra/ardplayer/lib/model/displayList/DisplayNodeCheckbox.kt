/*
 * Models a checkbox in a serializable display list, holding its checked state alongside the fields
 * every DisplayNodeInput overrides.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic data this type is tagged "checkbox" rather than its class name.
 */
@Serializable
@SerialName("checkbox")
data class DisplayNodeCheckbox(
    val checked: Boolean,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val disabled: Boolean,
    override val id: String,
) : DisplayNodeInput()
