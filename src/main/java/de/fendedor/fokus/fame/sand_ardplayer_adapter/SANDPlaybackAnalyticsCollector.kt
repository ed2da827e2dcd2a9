/*
 * Connects ExoPlayer analytics delegates to one shared Sand reporter. Each created delegate is
 * wrapped in a SandArdPlayerAdapter, kept in the listeners map and set as Sand's player, replacing
 * the one set before. Destroying a delegate removes it and stops reporting. The DRM, stream and
 * auto-start properties read and write Sand directly, and the pc/mc Config goes to Sand when set
 * and again each time a player is attached.
 */
package de.fendedor.fokus.fame.sand_ardplayer_adapter

import android.content.Context
import android.util.Log

import de.fraunhofer.fokus.fame.sand.Sand
import de.briritra.ardplayer.lib.PlaybackAnalyticsManager.ExoPlayerAnalyticsDelegate
import de.briritra.ardplayer.lib.PlaybackAnalyticsManager.PlaybackAnalyticsCollector

open class SANDPlaybackAnalyticsCollector(private val context: Context) : PlaybackAnalyticsCollector {

    /**
     * Assigning null stores null but sends nothing to Sand, so Sand keeps the last config it was
     * given.
     */
    var pcMc: Config? = null
        set(value) {
            field = value
            value ?: return
            sand.setArdConfig(value.pc, value.mc)
            Log.v("Analytics", "SAND Config set: ${sand.sessionId}")
        }

    val sand: Sand = Sand(context)
    private val listeners = mutableMapOf<ExoPlayerAnalyticsDelegate, SandArdPlayerAdapter>()

    var drmLicenseUri: String?
        get() = sand.licenseURL
        set(value) { sand.licenseURL = value }

    var drmScheme: String?
        get() = sand.drmScheme
        set(value) { sand.drmScheme = value }

    var streamID: String?
        get() = sand.streamID
        set(value) { sand.streamID = value }

    open var isStartMonitoringAutomaticallyEnabled: Boolean
        get() = sand.isStartMonitoringAutomatically
        set(value) { sand.isStartMonitoringAutomatically = value }

    override fun onExoPlayerInstanceCreated(instance: ExoPlayerAnalyticsDelegate) {
        Log.v("Analytics", "Exoplayer Delegate Instance created: $instance")
        initSand(instance)
        Log.v("Analytics", "Listeners: ${listeners.size}")
    }

    private fun initSand(instance: ExoPlayerAnalyticsDelegate) {
        // Stops reporting before the new adapter is attached, even for a delegate that was never
        // registered.
        removeInstance(instance)
        val player = SandArdPlayerAdapter(context, instance)
        listeners[instance] = player
        sand.setPlayer(player)

        // Sends the stored config again after setPlayer, so the new player runs with the current
        // pc/mc values.
        this.pcMc?.let {
            sand.setArdConfig(it.pc, it.mc)
        }
        Log.v("Analytics", "Created SANDAdapter: ${sand.id} sessionID: ${sand.sessionId}")
    }

    override fun onExoPlayerInstanceDestroyed(instance: ExoPlayerAnalyticsDelegate) {
        Log.v("Analytics", "Exoplayer Delegate Instance destroyed: $instance")
        removeInstance(instance)
        Log.v("Analytics", "Listeners: ${listeners.size}")
    }

    private fun removeInstance(instance: ExoPlayerAnalyticsDelegate) {
        listeners.remove(instance)
        Log.v("Analytics", "Stopping SANDAdapter: ${sand.id}")
        // Sand is shared, so destroying any delegate stops reporting for whichever player Sand
        // holds at that moment.
        sand.stopReporting()
    }

    fun start() {
        sand.startReporting()
    }

    fun stop() {
        sand.stopReporting()
    }

    open fun getSessionID() = sand.sessionId

    open fun getClientID() = Sand.getClientId()

    data class Config(
        val pc: String,
        val mc: String
    )
}
