/*
 * Typed position kinds. TrackingDelegates decodes the page's raw name through these SerialName
 * values, so any other name is rejected.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The position calls of the AGF measurement, named as the web player's ggPM calls.
 */
@Serializable
enum class AGFPositionType {
    @SerialName("end")
    END,

    @SerialName("stop")
    STOP,

    @SerialName("setPlayheadPosition")
    SET_PLAYHEAD_POSITION,
}
