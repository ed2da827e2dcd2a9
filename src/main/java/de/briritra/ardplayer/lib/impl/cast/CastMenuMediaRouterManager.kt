/*
 * Discovers Chromecast-capable routes through AndroidX MediaRouter once the Cast SDK's shared
 * context resolves, keeps the matching routes in a map keyed by route id, and sends the player a
 * deduplicated, sorted list of targets as SetTargets events, with updates throttled through a
 * shared flow. It also listens to Cast session lifecycle callbacks. On start or resume it hands
 * the session to CastMessageChannels, marks the player as casting, reports the active connection
 * and polls for the Cast media notification. On end it either resets the casting state or connects
 * a route that was queued while switching devices. Cast-menu player events are intercepted to
 * drive passive or active discovery, target selection and stopping; MediaRouter work is posted to
 * a main-looper handler, and destroy removes the registrations made in the Cast context success
 * listener.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.content.Context
import android.os.Build
import android.os.Looper
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationManagerCompat
import androidx.core.os.ExecutorCompat
import androidx.core.os.HandlerCompat
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.RouteListingPreference

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.SessionTransferCallback

import de.briritra.ardplayer.lib.ARDPlayerMediaElementFactory
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.EventInterceptor
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.format
import de.briritra.ardplayer.lib.utils.applicationInfoWithMetadata
import de.briritra.ardplayer.lib.utils.throttleLatest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

/**
 * Uses AndroidX MediaRouter for discovery of cast routes, and the Cast SDK for
 * transferring session state to a Chromecast.
 */
internal class CastMenuMediaRouterManager(
    val player: AbstractArdPlayer<*>,
    val scope: CoroutineScope,
    context: Context,
) : MediaRouter.Callback(), EventInterceptor, SessionManagerListener<CastSession> {
    /**
     * Null until the Cast context has resolved and the initial route enumeration has finished, so
     * route callbacks before then drop routes and discovery requests are ignored.
     */
    private var mediaRouteSelectorCC: MediaRouteSelector? = null
    private val mediaRouter: MediaRouter = MediaRouter.getInstance(context)
    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * Messages on this asynchronous main-looper handler are not held back by synchronization
     * barriers; MediaRouter calls and session-channel work all go through it.
     */
    private val handler = HandlerCompat.createAsync(Looper.getMainLooper())
    /**
     * Polls for the Cast media notification after a connect; its finally block clears this field,
     * and a session end cancels it.
     */
    private var notificationChecker: Job? = null
    /**
     * Keyed by MediaRouter route id and iterated in insertion order; it also holds duplicates and
     * unselected groups until publishRoutesAsDeviceList filters them. selectCastTarget looks
     * targets up here.
     */
    private val routes: MutableMap<String, CastRoute> = mutableMapOf()
    /**
     * Collector of routeFlow; publishRoutes restarts it whenever it is missing or no longer
     * active.
     */
    private var routeListUpdateJob: Job? = null
    /**
     * One slot with DROP_OLDEST means tryEmit never fails or suspends. The same map instance is
     * emitted every time, so an emission only acts as a trigger: the collector reads routes
     * itself.
     */
    private val routeFlow =
        MutableSharedFlow<Map<String, CastRoute>>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    /**
     * Reused for every publish; system ordering is disabled so the order set from the sorted list
     * is the one supplied.
     */
    private val routeListingPreference = RouteListingPreference.Builder()
        .setSystemOrderingEnabled(false)
    private var sessionManager: SessionManager? = null
    /**
     * Route to select once the current session has ended; set when a different target is chosen
     * while a session exists.
     */
    private var pendingRoute: MediaRouter.RouteInfo? = null
    private var castContext: CastContext? = null
    private var sessionTransferCallback: SessionTransferCallback? = null
    /**
     * Number of targets in the last SetTargets event, compared with the knownCount sent by
     * requestActiveDiscovery.
     */
    private var publishedRoutes = 0
    /**
     * Created on first access instead of during construction.
     */
    private val castMessageChannels by lazy {
        CastMessageChannels(this)
    }

    init {
        try {
            Log.v(TAG + "[INIT]", "verify config")
            // Without the options-provider metadata an Error is thrown and caught below, so
            // Chromecast stays unavailable and nothing is registered.
            val appInfo = context.applicationInfoWithMetadata
            val optionsProviderClassName =
                appInfo.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
            if (optionsProviderClassName.isNullOrBlank()) {
                throw Error("no cast options provider found")
            }

            Log.v(TAG + "[INIT]", "get shared context")
            val castContextFuture = CastContext.getSharedInstance(
                context,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    context.mainExecutor
                } else {
                    ExecutorCompat.create(HandlerCompat.createAsync(context.mainLooper))
                },
            )
            // All setup below runs only if the future succeeds; on failure the selector stays null
            // and the discovery and selection events do nothing.
            castContextFuture.addOnSuccessListener { cast ->
                try {
                    castContext = cast
                    sessionManager = cast.sessionManager
                    cast.sessionManager.addSessionManagerListener(
                        this,
                        CastSession::class.java,
                    )
                    // An empty transfer callback is registered and kept so that destroy can remove
                    // it again.
                    sessionTransferCallback = object : SessionTransferCallback() {}.also {
                        cast.addSessionTransferCallback(it)
                    }

                    // Links the manager into the player only once the Cast context exists, so the
                    // interceptor never runs without a session manager.
                    player.mediaRouterManager = this
                    player.addInterceptor(this)
                    // The factory returns null while sessionManager is null. Otherwise the new
                    // wrapper becomes the player's volume delegate and the CC event channel
                    // delegate, and its next load is skipped when the channels report player.mc as
                    // matching the remote.
                    player.mediaElementFactories["CCPlayer"] =
                        ARDPlayerMediaElementFactory { owner, uiThread, dispatchEvent ->
                            sessionManager?.let {
                                JSCCPlayerWrapper(owner, uiThread, dispatchEvent, cast)
                                    .also { wrapper ->
                                        wrapper.setSkipNextLoad(
                                            castMessageChannels.mcMatchesRemote(player.mc),
                                        )
                                        player.setVolumeDelegate(wrapper)
                                        castMessageChannels.setCcEventChannelDelegate(wrapper)
                                    }
                            }
                        }

                    val selectorBuilder = MediaRouteSelector.Builder()
                    val namespaces = cast.castOptions.supportedNamespaces
                    // The category includes the configured namespaces only when there are any; an
                    // empty list uses the plain receiver-id category.
                    val selector = selectorBuilder
                        .addControlCategory(
                            if (namespaces.isEmpty()) {
                                CastMediaControlIntent.categoryForCast(
                                    cast.castOptions.receiverApplicationId,
                                )
                            } else {
                                CastMediaControlIntent.categoryForCast(
                                    cast.castOptions.receiverApplicationId,
                                    namespaces,
                                )
                            },
                        ).build()
                    Log.v(TAG + "[INIT]", "enumerate available")
                    // Routes that MediaRouter already knows are picked up here and published right
                    // away instead of waiting for callbacks to report them.
                    mediaRouter.routes.forEach {
                        if (it.matchesSelector(selector)) {
                            Log.v(TAG + "[INIT]", "added route $it")
                            routes[it.id] = CastRoute(route = it)
                        }
                    }
                    if (routes.isNotEmpty()) {
                        publishRoutes()
                    }
                    Log.v(TAG + "[INIT]", "start passive discovery")
                    // Posted, so passive discovery is registered after this listener returns, by
                    // which point the selector field has been set.
                    handler.post {
                        mediaRouter.addCallback(
                            selector,
                            this,
                            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
                        )
                    }
                    // Only store CCSelectable once we are done with processing, otherwise we get
                    // asynchronous processing
                    mediaRouteSelectorCC = selector
                } catch (error: Throwable) {
                    Log.e(TAG + "[INIT]", "Chromecast unavailable: ${error.message}", error.cause)
                }
            }
        } catch (error: Throwable) {
            Log.e(TAG + "[INIT]", "Chromecast unavailable: ${error.message}", error.cause)
        }
    }

    /**
     * Coalesces bursts of route callbacks into throttled device-list publishes. Called from every
     * route callback, session end and SETUP_VIEW.
     */
    private fun publishRoutes() {
        if (routeListUpdateJob == null || routeListUpdateJob?.isActive != true) {
            Log.v(TAG, "(re)start route list update job")
            // UNDISPATCHED starts the collection in the calling thread at once, ahead of the
            // tryEmit below, instead of waiting for dispatch.
            routeListUpdateJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                routeFlow.throttleLatest(500L).collect { publishRoutesAsDeviceList() }
            }
        }
        routeFlow.tryEmit(routes)
    }

    /**
     * Builds the visible list on the handler: validity and duplicate filtering, group-member
     * removal, ghost cleanup, sorting, and then the listing preference and the SetTargets event.
     */
    internal fun publishRoutesAsDeviceList() {
        handler.post {
            Log.v(TAG, "publish device list")
            val distinctRoutes = mutableListOf<CastRoute>()
            val duplicateRoutes = mutableListOf<CastRoute>()
            routes.values.forEach { route ->
                // Check both the similarity of the device as well as the deduplication IDs
                // to remove duplicates of devices already listed.
                // Also filter out routes which have no device information attached.
                if (route.device != null &&
                    // Groups are only kept while selected
                    (route.route.isSelected || !route.route.isGroup)
                ) {
                    // A route counts as a duplicate if an already kept route is the same device
                    // and shares at least one deduplication id. Example: A (ids x, y) kept first,
                    // then B on the same device with id y is dropped, while B without ids is kept.
                    // Iteration is in insertion order, so the earlier entry wins.
                    val duplicate = distinctRoutes.any {
                        (it.device?.isSameDevice(route.device) ?: true) &&
                            // routes without deduplication IDs are not treated as duplicates
                            (it.routeDescriptor?.deduplicationIds?.any { id ->
                                route.routeDescriptor?.deduplicationIds?.contains(id) ?: false
                            } ?: false)
                    }
                    if (!duplicate) {
                        distinctRoutes.add(route)
                    } else {
                        Log.d(TAG, "filtered out duplicate/invalid route $route")
                        duplicateRoutes.add(route)
                    }
                } else {
                    Log.d(TAG, "filtered out duplicate/invalid route $route")
                    duplicateRoutes.add(route)
                }
            }

            // Only the first selected group found is considered; the group entry itself stays in
            // the list.
            distinctRoutes.firstOrNull { it.route.isSelected && it.route.isGroup }?.route?.let { active ->
                // If a group is currently selected as the active connection, remove all routes
                // that are part of the group from the list shown to the UI
                if (active.selectedRoutesInGroup.isNotEmpty()) {
                    Log.d(TAG, "remove group member routes from display for $active")
                    distinctRoutes.removeAll { active.selectedRoutesInGroup.contains(it.route) }
                }
            }

            // Only filtered-out routes are checked for ghosts; a route that passed filtering is
            // kept in the map even if MediaRouter dropped it.
            if (duplicateRoutes.isNotEmpty()) {
                // Remove "ghost" routes that the MediaRouter no longer knows
                val mediaRouterRoutes = mediaRouter.routes
                duplicateRoutes
                    .filter { !mediaRouterRoutes.contains(it.route) }
                    .forEach { dup ->
                        Log.d(TAG, "remove non-active ghost route $dup")
                        routes.remove(dup.route.id)
                    }
            }

            // Ordering comes from each route's target through compareBy, so routes with a null
            // target sort first.
            if (distinctRoutes.size > 1) {
                distinctRoutes.sortWith(compareBy<CastRoute> { it.target })
            }

            // Listing items use every distinct route id, including routes without a target, in the
            // sorted order.
            routeListingPreference.setItems(
                distinctRoutes.map {
                    RouteListingPreference.Item.Builder(it.route.id).build()
                },
            )
            mediaRouter.setRouteListingPreference(routeListingPreference.build())

            // Routes without a target are left out, so publishedRoutes can be smaller than the
            // number of listing items.
            val targets = distinctRoutes.mapNotNull { it.target }
            publishedRoutes = targets.size
            player.sendEvent(SetTargets(targets))
        }
    }

    /**
     * Re-checks the route against the selector. A match replaces the entry with a fresh CastRoute,
     * and a non-match removes any old entry; either way a throttled publish is triggered.
     */
    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "added route $route")
        val selector = mediaRouteSelectorCC
        if (selector != null && route.matchesSelector(selector)) {
            routes[route.id] = CastRoute(route = route)
        } else {
            Log.v(TAG, "=> invalid for mediaRouteSelector")
            routes.remove(route.id)
        }
        publishRoutes()
    }

    /**
     * Same handling as onRouteAdded, so a route that stops matching the selector leaves the list.
     */
    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "updated route $route")
        val selector = mediaRouteSelectorCC
        if (selector != null && route.matchesSelector(selector)) {
            routes[route.id] = CastRoute(route = route)
        } else {
            Log.v(TAG, "=> invalid for mediaRouteSelector")
            routes.remove(route.id)
        }
        publishRoutes()
    }

    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "removed route $route")
        routes.remove(route.id)
        publishRoutes()
    }

    internal fun onPlayerConfigChanged() {
        castMessageChannels.onPlayerConfigChanged()
    }

    /**
     * The SetActiveConnection event is built inside the channel callback, so it uses
     * mediaRouter.selectedRoute at that moment and logs whether the channel is available.
     */
    private fun castConnected(session: CastSession) {
        handler.post {
            // The local media session is deactivated before the player is flagged as casting.
            player.mediaSession.deactivate()
            player.isCasting = true
            castMessageChannels.connectToSession(session) { available ->
                with(
                    SetActiveConnection(
                        ActiveConnection.CHROMECAST,
                        CastTarget.forDevice(mediaRouter.selectedRoute, session.castDevice),
                    ),
                ) {
                    Log.i(TAG, "Session connected for $target, mc channel available: $available")
                    player.sendEvent(this)
                }
            }
        }
        // Runs in the scope, not on the handler, so polling starts alongside the posted session
        // hookup.
        notificationChecker = scope.launch {
            Log.v(TAG, "Check notifications task starting")
            try {
                val notification = checkNotifications()
                // isActive stops a cancelled checker, for example after the session has ended,
                // from handing its notification to the media session.
                if (notification != null && isActive) {
                    player.mediaSession.deactivate(notification.id, notification.notification)
                }
            } finally {
                Log.v(TAG, "Check notifications task done")
                notificationChecker = null
            }
        }
    }

    /**
     * Polls 60 times with 250 ms delays, up to 15 s in total. It returns the first active
     * notification whose tag matches or, on API 26 and up, whose channel id matches, and null if
     * none appears in time.
     */
    private suspend fun checkNotifications(): StatusBarNotification? {
        // checking every 250 ms for 15 s
        for (i in 0 until 60) {
            Log.v(TAG, "Check notifications for cast media")
            for (notification in notificationManager.activeNotifications) {
                if (notification.tag == "castMediaNotification" ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notification.notification.channelId == "cast_media_notification"
                ) {
                    Log.v(TAG, "found cast notification: $notification")
                    return notification
                }
            }
            delay(250)
        }
        return null
    }

    /**
     * A pending route means the session was ended to switch devices. The new route is selected and
     * the method returns early, so the casting flag and connection state are left for the next
     * session.
     */
    override fun onSessionEnded(session: CastSession, error: Int) {
        notificationChecker?.cancel()
        notificationChecker = null
        pendingRoute?.let {
            Log.i(TAG, "disconnected with route still pending - start connection now")
            pendingRoute = null
            handler.post {
                mediaRouter.selectRoute(it)
            }
            return
        }
        Log.v(TAG, "router session token: ${mediaRouter.mediaSessionToken}")
        // A plain end resets everything: no connection, local playback paused, and a republish so
        // that a group that is no longer selected drops out of the list.
        pendingRoute = null
        player.isCasting = false
        player.sendEvent(SetActiveConnection(ActiveConnection.NONE, null))
        player.pause()
        publishRoutes()
    }

    /**
     * Channels are torn down on the handler before the session has fully ended.
     */
    override fun onSessionEnding(session: CastSession) {
        Log.v(TAG, "onSessionEnding")
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    /**
     * The UI is told immediately that there is no connection; channel teardown follows on the
     * handler.
     */
    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        Log.e(TAG, "onSessionResumeFailed")
        player.sendEvent(
            SetActiveConnection(
                ActiveConnection.NONE,
                null,
            ),
        )
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    /**
     * A resumed session gets the same handling as a newly started one.
     */
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        castConnected(session)
    }

    /**
     * Channels are connected early without a result callback; castConnected connects them again
     * with one once the session resumes.
     */
    override fun onSessionResuming(session: CastSession, sessionId: String) {
        Log.v(TAG, "onSessionResuming")
        handler.post {
            castMessageChannels.connectToSession(session)
        }
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        Log.e(TAG, "onSessionStartFailed")
        player.sendEvent(
            SetActiveConnection(
                ActiveConnection.NONE,
                null,
            ),
        )
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        Log.v(TAG, "onSessionStarted")
        castConnected(session)
    }

    override fun onSessionStarting(session: CastSession) {
        Log.v(TAG, "onSessionStarting")
        handler.post {
            castMessageChannels.connectToSession(session)
        }
    }

    /**
     * Nothing changes on suspend, so the player still counts as casting.
     */
    override fun onSessionSuspended(session: CastSession, reason: Int) {
        Log.v(TAG, "onSessionSuspended")
    }

    /**
     * Re-adding the same callback with the same selector updates its flags; flag 0 keeps route
     * callbacks but stops requesting discovery. Nothing happens before the selector exists.
     */
    fun setBackgrounded(backgrounded: Boolean) {
        mediaRouteSelectorCC?.let { selector ->
            Log.v(TAG + "[BACKGROUND]", "passive discovery active: ${!backgrounded}")
            handler.post {
                mediaRouter.addCallback(
                    selector,
                    this,
                    if (backgrounded) {
                        0
                    } else {
                        MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                    },
                )
            }
        }
    }

    /**
     * Clears the published targets first, then removes each registration; listeners are removed
     * only if the Cast context resolved.
     */
    fun destroy() {
        player.sendEvent(SetTargets(listOf()))
        player.isCasting = false
        player.mediaRouterManager = null
        player.removeInterceptor(this)
        player.mediaElementFactories.remove("CCPlayer")
        routeListUpdateJob?.cancel()
        handler.post {
            mediaRouter.removeCallback(this)
        }
        sessionTransferCallback?.let { callback ->
            castContext?.let {
                it.removeSessionTransferCallback(callback)
            }
        }
        sessionManager?.let {
            it.removeSessionManagerListener(this, CastSession::class.java)
        }
    }

    /**
     * Returning true consumes the event; returning false lets later interceptors see it.
     */
    override fun interceptEvent(type: String, payload: String): Boolean {
        when (type) {
            "Player.SETUP_VIEW" -> {
                Log.v(TAG, "SETUP_VIEW - re-inject device list")

                // A new view gets the device list again and, through castConnected, the state of
                // an existing Cast session.
                publishRoutes()

                sessionManager?.let {
                    handler.post {
                        val currentSession = it.currentSession
                        if (currentSession != null && currentSession is CastSession) {
                            castConnected(currentSession)
                        }
                    }
                }

                // return not handled so that events down the chain are triggered
                return false
            }

            "CastMenu.requestPassiveDiscovery" -> {
                mediaRouteSelectorCC?.let { selector ->
                    Log.v(TAG + "[CAST]", "start passive discovery")
                    handler.post {
                        mediaRouter.addCallback(
                            selector,
                            this,
                            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
                        )
                    }
                }
            }

            "CastMenu.requestActiveDiscovery" -> {
                // Missing knownCount becomes -1, which never equals publishedRoutes, so a
                // republish follows. Example: knownCount "3" with 2 published also republishes.
                val jsPayload = Json.decodeFromString<Map<String, String>>(payload)
                if ((jsPayload["knownCount"]?.toInt() ?: -1) != publishedRoutes) {
                    Log.v(
                        TAG,
                        "number of devices mismatched (" +
                            "${jsPayload["knownCount"] ?: -1}, $publishedRoutes) " +
                            "- re-inject device list",
                    )
                    publishRoutes()
                }
                mediaRouteSelectorCC?.let { selector ->
                    Log.v(
                        TAG + "[CAST]",
                        "start active discovery, ${jsPayload["knownCount"] ?: -1} " +
                            "known to core",
                    )
                    handler.post {
                        // Same callback with the active-scan flag; setBackgrounded or a passive
                        // request replaces it with lighter flags.
                        mediaRouter.addCallback(
                            selector,
                            this,
                            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN,
                        )
                    }
                }
            }

            "CastMenu.selectCastTarget" -> {
                Log.v(TAG, "select target $payload")
                // A payload that cannot be decoded, or an id not in routes, leaves the event
                // consumed without doing anything.
                val selectedTarget = try {
                    format.decodeFromString(SelectTarget.serializer(), payload)
                } catch (error: Throwable) {
                    Log.e("[JSON]", "decoding failed, returning null", error)
                    null
                }?.target
                selectedTarget?.let { target ->
                    routes[target.id]?.let { route ->
                        handler.post {
                            // With no session the route is selected directly. Otherwise it is
                            // queued, the receiver is told to disconnect, and the session is ended
                            // with stopCasting true; onSessionEnded then selects the queued route.
                            if (sessionManager?.currentSession == null) {
                                mediaRouter.selectRoute(route.route)
                            } else {
                                pendingRoute = route.route
                                castMessageChannels.sendDisconnectToSession()
                                sessionManager?.endCurrentSession(true)
                            }
                        }
                    }
                }
            }

            "CastMenu.stopCasting" -> {
                // Clearing the queued route first stops onSessionEnded from reconnecting.
                pendingRoute = null
                Log.v(TAG + "[CAST]", "stop casting")
                handler.post {
                    castMessageChannels.sendDisconnectToSession()
                    if (sessionManager?.currentSession != null) {
                        // stopCasting false ends the sender session without asking the receiver
                        // app to stop; the route is unselected afterwards.
                        sessionManager?.endCurrentSession(false)
                    }
                    mediaRouter.unselect(MediaRouter.UNSELECT_REASON_ROUTE_CHANGED)
                }
            }

            else -> {
                // return not consumed, so events down the chain are called
                return false
            }
        }
        // else return consumed
        return true
    }

    companion object {
        /**
         * Prefix for every log line from this manager; the init and discovery logs add "[INIT]",
         * "[CAST]" or "[BACKGROUND]" to it.
         */
        internal const val TAG = "[CCRouterImpl]"
    }
}
