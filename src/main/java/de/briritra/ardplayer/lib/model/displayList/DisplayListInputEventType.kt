/*
 * Types of user input sent back to the web player. Each serializes to its full
 * BSNative.DisplayList name, so the JSON carries the routing string directly.
 */
package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The input event's "type", which the web player routes events by; named like the list's other
 * events ('BSNative.DisplayList.back', ...).
 */
@Serializable
enum class DisplayListInputEventType {
    @SerialName("BSNative.DisplayList.click")
    CLICK,

    @SerialName("BSNative.DisplayList.selectOption")
    SELECT_OPTION,

    @SerialName("BSNative.DisplayList.sliderValueChange")
    SLIDER_VALUE_CHANGE,

    @SerialName("BSNative.DisplayList.impression")
    IMPRESSION,

    @SerialName("BSNative.DisplayList.timerFired")
    TIMER_FIRED,
}
