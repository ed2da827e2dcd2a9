/*
 * A recommendation teaser decoded under "teaser". Its three actions, click, impression and
 * timerFired, each dispatch their own DisplayListInputEventType.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A teaser for other media, e.g. a recommendation.
 *
 * @param byline lines shown under the title
 * @param timer seconds until the teaser starts by itself, null for none
 */
@Serializable
@SerialName("teaser")
data class DisplayNodeTeaser(
    override val content: String,
    val image: String,
    val availability: String? = null,
    val duration: String? = null,
    val byline: List<String>? = null,
    val timer: Int? = null,
    override val id: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInteractive() {
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }

    /**
     * Reports that the teaser was shown, as an input separate from a click.
     */
    fun impression() {
        dispatchEvent(DisplayListInputEventType.IMPRESSION)
    }

    /**
     * Dispatches TIMER_FIRED; the teaser's timer seconds are not read here.
     */
    fun timerFired() {
        dispatchEvent(DisplayListInputEventType.TIMER_FIRED)
    }
}
