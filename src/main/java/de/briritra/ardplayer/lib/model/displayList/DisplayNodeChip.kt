/*
 * Models a chip-style display node: generic node content and attributes plus a highlight flag.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization identifies this type by the name chip.
 */
@Serializable
@SerialName("chip")
data class DisplayNodeChip(
    val highlight: Boolean,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val allowHtml: Boolean
) : DisplayNodeGeneric()
