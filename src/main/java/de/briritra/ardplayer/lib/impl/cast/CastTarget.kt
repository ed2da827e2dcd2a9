/*
 * Describes one cast route as a serializable, sortable entry built from a MediaRouter route and
 * its CastDevice. forDevice picks a display label and sets the type from the video-out capability.
 * It keeps the route description as status unless that repeats the model name. encode turns the
 * result into a string with the shared format.
 */
package de.briritra.ardplayer.lib.impl.cast

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import de.briritra.ardplayer.lib.model.format
import de.briritra.ardplayer.lib.utils.trackingModelName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
internal data class CastTarget(
    val id: String,  // router id
    val modelName: String,  // device tracking model name
    val label: String,
    val type: CastTargetType,
    val available: Boolean,
    val status: String
) : Comparable<CastTarget> {
    fun encode(): String {
        return format.encodeToString(this)
    }

    /**
     * Audio targets sort before video targets; within one type, targets sort by label. For
     * example, audio "Kitchen" comes before video "Den", and video "Den" comes before video
     * "Hall".
     */
    override fun compareTo(other: CastTarget): Int {
        if (other.type != type) {
            return if (type == CastTargetType.AUDIO) {
                -1  // Always bring audio devices to top
            } else {
                1  // Always bring audio devices to top
            }
        }
        return label.compareTo(other.label)
    }

    companion object {
        fun forDevice(route: MediaRouter.RouteInfo, device: CastDevice?): CastTarget? {
            // A route without a cast device gives no target.
            if (device == null) return null

            val id = route.id
            val modelName = device.trackingModelName
            var label = device.friendlyName
            // The label falls back from friendly name to model name to device id, each used only
            // when the one before it is blank.
            if (label.isBlank()) {
                label = device.modelName.ifBlank {
                    device.deviceId
                }
            }
            val type =
                if (device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                    CastTargetType.VIDEO
                } else {
                    CastTargetType.AUDIO
                }

            // A null description, or one equal to the model name, both become an empty status.
            val status =
                route.description
                    ?.let {
                        if (it == device.modelName) {
                            ""
                        } else {
                            it
                        }
                    } ?: ""

            return CastTarget(
                id = id,
                modelName = modelName,
                label = label,
                type = type,
                available = true,
                status = status
            )
        }
    }

}
