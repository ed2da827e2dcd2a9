/*
 * Registers handlers for two custom namespaces on a CastSession, remembers the media collection id
 * the receiver last reported, and forwards receiver events to an optional delegate.
 * connectToSession must run before anything is sent, because sends go through the stored session
 * and are skipped while it is null. disconnectFromSession removes the handlers and clears the
 * stored state.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.CastSession
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The custom message channels between the player and the cast receiver: the receiver reports the
 * media collection it plays ("mc" channel) and its player events ("event" channel); the player
 * sends its current config and a disconnect notice.
 */
internal class CastMessageChannels(private val manager: CastMenuMediaRouterManager) {
    companion object {
        private const val TAG = "[CastChannels]"
        /**
         * Both namespaces must match the ones the receiver listens and sends on, or no message is
         * ever delivered.
         */
        const val NAMESPACE_MC = "urn:x-cast:de.briritra.ardplayer.mc"
        const val NAMESPACE_EVENT = "urn:x-cast:de.briritra.ardplayer.event"
    }

    /**
     * The session the channels were opened on; sends do nothing while it is null.
     */
    private var session: CastSession? = null
    /**
     * Id from the receiver's last mc message; null when that message could not be parsed or had no
     * id.
     */
    private var remoteMediaCollectionId: String? = null
    /**
     * Without a delegate, receiver events are parsed and then dropped.
     */
    private var eventDelegate: CCEventChannelDelegate? = null

    fun setCcEventChannelDelegate(delegate: CCEventChannelDelegate?) {
        eventDelegate = delegate
    }

    /** True when the receiver already plays this collection, so it must not be loaded again. */
    fun mcMatchesRemote(mc: MediaCollection?): Boolean =
        mc?.id != null && mc.id == remoteMediaCollectionId

    /** Opens the channels on the session; onReady tells whether the mc channel could be set up. */
    fun connectToSession(session: CastSession, onReady: ((Boolean) -> Unit)? = null) {
        // Stored before the handlers are registered, so the session is set even when registering
        // fails.
        this.session = session
        // An exception while registering either handler makes available false; onReady is still
        // called, synchronously, with that result.
        val available = runCatching {
            session.setMessageReceivedCallbacks(NAMESPACE_MC) { _, _, message ->
                remoteMediaCollectionId = runCatching {
                    // Reads only the top-level id field; a message that is not an object, or an id
                    // that is not a primitive, fails the expression and leaves the id null.
                    format.parseToJsonElement(message).jsonObject["id"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                Log.v(TAG, "receiver plays mc $remoteMediaCollectionId")
            }
            session.setMessageReceivedCallbacks(NAMESPACE_EVENT) { _, _, message ->
                runCatching {
                    // Malformed messages are swallowed by runCatching, and an event without a type
                    // is dropped before it reaches the delegate.
                    val json = format.parseToJsonElement(message).jsonObject
                    // The payload goes on as JSON text: an object stays an object literal and a
                    // string keeps its quotes.
                    eventDelegate?.onReceiverEvent(
                        json["type"]?.jsonPrimitive?.contentOrNull ?: return@runCatching,
                        json["payload"]?.toString(),
                    )
                }
            }
            true
        }.onFailure { Log.e(TAG, "could not open message channels", it) }.getOrDefault(false)
        onReady?.invoke(available)
    }

    fun disconnectFromSession(session: CastSession) {
        // Removal errors are ignored so that the state below is still cleared.
        runCatching {
            session.removeMessageReceivedCallbacks(NAMESPACE_MC)
            session.removeMessageReceivedCallbacks(NAMESPACE_EVENT)
        }
        // State is cleared only when the session being left is the current one, so a late
        // disconnect of an older session keeps the newer session's state.
        if (this.session == session) {
            this.session = null
            remoteMediaCollectionId = null
        }
    }

    fun sendDisconnectToSession() {
        // Does nothing when no session is connected.
        session?.sendMessage(NAMESPACE_EVENT, "{\"type\":\"disconnect\"}")
    }

    /** Sends the player's current config to the receiver. */
    fun onPlayerConfigChanged() {
        // Sends nothing while the player has no media collection; otherwise the whole collection
        // is serialized with the shared format.
        val mc = manager.player.mc ?: return
        session?.sendMessage(NAMESPACE_MC, format.encodeToString(MediaCollection.serializer(), mc))
    }
}
