package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heading
 */
@Serializable
@SerialName("h")
data class DisplayNodeHeading(
    /**
     * Heading level
     */
    val level: Int,

    /**
     * Heading text
     */
    override val content: String,

    /**
     * CSS class name
     */
    override val cssClass: String? = null,

    /**
     * ARIA label for screen readers
     */
    override val ariaLabel: String? = null,

    /**
     * ARIA role for assistive technology
     */
    override val ariaRole: String? = null,
) : DisplayNodeGeneric() {
    /**
     * Headings default to allowHtml false. It is set in the class body rather than taken as a
     * constructor parameter, so callers cannot pass it.
     */
    override val allowHtml: Boolean = false
}
