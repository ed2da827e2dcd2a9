package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A short inline text; consecutive bylines are shown in one row.
 */
@Serializable
@SerialName("byline")
data class DisplayNodeByline(
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val allowHtml: Boolean = false,
) : DisplayNodeGeneric()
