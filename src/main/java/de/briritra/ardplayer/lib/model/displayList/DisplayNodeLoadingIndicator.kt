/*
 * Defines a serializable display node for a loading indicator, with the interactive node's id,
 * content and optional CSS and ARIA attributes.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "loadingIndicator" identifies this class when polymorphic serialization picks
 * the subtype; the optional fields default to null when absent.
 */
@Serializable
@SerialName("loadingIndicator")
data class DisplayNodeLoadingIndicator(
    override val id: String,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayNodeInteractive()
