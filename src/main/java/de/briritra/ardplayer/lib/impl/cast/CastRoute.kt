/*
 * Wraps a MediaRouter route and derives the cast device and the menu target from it; as a data
 * class, its equality and hashCode come from route alone.
 */
package de.briritra.ardplayer.lib.impl.cast

import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice

/**
 * A media route with the cast device it leads to and the target the page's cast menu shows for it
 * (null without a device).
 */
internal data class CastRoute(val route: MediaRouter.RouteInfo) {
    /**
     * Read once from the route's extras; null for a route that carries no cast device.
     */
    val device: CastDevice? = CastDevice.getFromBundle(route.extras)
    /**
     * Unlike device and target, this is read from the route on every access.
     */
    val routeDescriptor: MediaRouteDescriptor?
        get() = route.mediaRouteDescriptor
    /**
     * Computed once, at construction, from the route and the device found above.
     */
    val target: CastTarget? = CastTarget.forDevice(route, device)
}
