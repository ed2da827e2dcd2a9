/*
 * Drives the cast menu end to end against a simulated cast network. The page's CastMenu events go
 * through the bridge, the player selects media routes and cast sessions, and the native side
 * answers with CastMenu.setCastTargets and setActiveConnection events, which the test reads back
 * from the recorded scripts. The main test runs discovery, connecting, playing through the cast
 * media element, switching targets and a receiver-side disconnect in that order, because each step
 * depends on the session state the previous one left. The other test checks that the app still
 * starts when the Cast context cannot be created.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.app.Application
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import de.briritra.ardplayer.lib.CastContextInitializer
import de.briritra.ardplayer.lib.CastNetwork
import de.briritra.ardplayer.lib.PlayerPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.google.android.gms.cast.MediaLoadRequestData
import de.briritra.ardplayer.lib.model.StreamMedia
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyBoolean
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = Application::class)
class CastMenuTest {

    /**
     * Declared as a getter, so each use asks MediaRouter for its instance and reads the route
     * selected at that moment.
     */
    private val router get() = MediaRouter.getInstance(ApplicationProvider.getApplicationContext())

    /** The events the native side sent the page (jsPlayer.sendEvent) of this type, in order. */
    private fun sent(type: String) = PlayerPage.Scripts.evaluated.filter { it.contains("sendEvent({\"type\":\"$type\"") }

    /** The page emits an event through the bridge (PlayerPage calls it on a thread of its own, as the WebView does). */
    private fun PlayerPage.emit(type: String, payload: String) = controller("emitEvent", type, payload)

    /** The page's cast menu selects a target. */
    private fun PlayerPage.select(target: String) = emit("CastMenu.selectCastTarget", "{\"type\":\"CastMenu.selectCastTarget\",\"target\":$target}")

    /** The target object as the page got it in the device list, to send back with selectCastTarget. */
    private fun target(label: String) = Regex("\\{\"id\":\"[^}]*\"label\":\"$label\"[^}]*\\}").find(sent("CastMenu.setCastTargets").last())!!.value

    @Test
    fun pageEventsReachTheCastMenu() {
        // The use block closes the simulated network when the test ends, even when an assertion
        // fails.
        CastNetwork().device("living", "Wohnzimmer", "Chromecast", true).device("kitchen", "Küche", "Nest Audio", false).use { cast ->
            cast.startApp()
            val page = PlayerPage.show("{}", MC, true)
            // The loaded page lists the Cast receiver app id in its versionInfo, next to the
            // ExoPlayer entry.
            assertTrue(page.load().contains("versionInfo: 'ExoPlayer:1.7.1|CCNative:${CastNetwork.APP_ID}'"))
            cast.publish()
            // The first target list arrives once the devices are published; the page's SETUP_VIEW
            // then brings a second list, whose Küche entry has type audio.
            PlayerPage.runUntil { sent("CastMenu.setCastTargets").isNotEmpty() }
            page.emit("Player.SETUP_VIEW", "{}")
            PlayerPage.runUntil { sent("CastMenu.setCastTargets").size == 2 }
            assertTrue(sent("CastMenu.setCastTargets")[1].contains("\"label\":\"Küche\",\"type\":\"audio\""))

            // Selecting a target the page received selects the matching media route; the session
            // itself starts only when the network connects.
            page.select(target("Wohnzimmer"))
            assertEquals("Wohnzimmer", router.selectedRoute.name)
            val living = cast.connect()
            PlayerPage.runUntil { sent("CastMenu.setActiveConnection").isNotEmpty() }
            // The first setActiveConnection names chromecast as active, with the selected route's
            // id as the target id.
            assertTrue(sent("CastMenu.setActiveConnection")[0].contains("\"active\":\"chromecast\",\"target\":{\"id\":\"${router.selectedRoute.id}\""))
            assertTrue(page.player.isCasting)
            // while casting the page plays through its cast media element
            val element = page.controller("getVideoView", "CCPlayer") as CCPlayerMediaElement
            // While casting, play on the cast element becomes play on the receiver's remote media
            // client.
            PlayerPage.call(element, "play")
            verify(living.remoteMediaClient!!).play()
            // each item the page loads on the element goes to the receiver with its own images only
            for ((title, width) in listOf("A" to 1280, "B" to 640)) {
                PlayerPage.call(element, "prepareMetadata", title, "", "", "")
                PlayerPage.call(element, "addImage", width, "https://localhost/$width.jpg")
                PlayerPage.call(element, "setMediaItem", "https://localhost/$title.mp4", "video/mp4", title, 0.0, false, StreamMedia("https://localhost/$title.mp4", "video/mp4"))
            }
            PlayerPage.idle()
            val loads = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
            // Each setMediaItem gives one load, so the second captured load belongs to item B.
            verify(living.remoteMediaClient!!, times(2)).load(loads.capture())
            assertEquals(listOf("https://localhost/640.jpg"), loads.allValues[1].queueData!!.items!![0].media!!.metadata!!.images.map { it.url.toString() })

            // A target whose id matches no route is ignored, and the current session is not ended.
            page.select(target("Wohnzimmer").replace(router.selectedRoute.id, "unknown"))
            verify(cast.sessions, never()).endCurrentSession(anyBoolean())

            // switching ends the session first, then connects to the new target
            page.select(target("Küche"))
            // Switching ends the current session with true; the route moves to Küche only after
            // the old session has disconnected.
            verify(cast.sessions).endCurrentSession(true)
            cast.disconnect(living)
            PlayerPage.idle()
            assertEquals("Küche", router.selectedRoute.name)
            val kitchen = cast.connect()
            PlayerPage.runUntil { sent("CastMenu.setActiveConnection").size == 2 }
            assertTrue(sent("CastMenu.setActiveConnection")[1].contains("\"label\":\"Küche\""))

            // the receiver ends the session: no reconnect to the earlier pending target
            cast.disconnect(kitchen)
            PlayerPage.idle()
            // Once the receiver ends the session, the page is told that nothing is active and the
            // player stops casting.
            assertTrue(sent("CastMenu.setActiveConnection").last().contains("\"active\":\"none\""))
            assertFalse(page.player.isCasting)
        }
    }

    @Test
    fun appStartsWithoutGooglePlayServices() {
        // Robolectric has no Google Play services: the Cast context task fails, and the start goes on without Cast
        CastContextInitializer.receiverID = null
        PlayerPage.startApp()
        assertNull(CastContextInitializer.receiverID)
    }

    companion object {
        /**
         * A minimal collection with one mp4 stream and one preview image, used as the page's
         * media.
         */
        const val MC = "{\"id\":\"clip-1\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"http://localhost:1/clip.mp4\"," +
            "\"mimeType\":\"video/mp4\"}]}],\"meta\":{\"title\":\"Clip\",\"images\":[{\"kind\":\"preview\",\"url\":\"http://localhost:1/image.jpg\"}]}}"
    }
}
