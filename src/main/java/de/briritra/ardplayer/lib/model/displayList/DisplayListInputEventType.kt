package de.briritra.ardplayer.lib.model.displayList

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DisplayListInputEventType {
    @SerialName("click")
    CLICK,

    @SerialName("selectOption")
    SELECT_OPTION,

    @SerialName("sliderValueChange")
    SLIDER_VALUE_CHANGE,

    @SerialName("impression")
    IMPRESSION,

    @SerialName("timerFired")
    TIMER_FIRED,
}
