/*
 * Plays a generated WAV clip through the player while a SANDPlaybackAnalyticsCollector reports to
 * a local MockWebServer. The test then checks what the collector posted. The server's dispatcher
 * serves the clip and records every POST into posts. The test polls metrics() until BufferLevel
 * and Misc entries arrive. The collector gets its configuration from the same media collection the
 * page shows, so it reports to the server's /sand path. The collector must be configured and added
 * before page.load() so that it is attached when playback starts.
 */
package de.fendedor.fokus.fame.sand_ardplayer_adapter

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.ObjectMapper
import de.briritra.ardplayer.lib.PlayerPage
import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = Application::class)
class SANDPlaybackAnalyticsCollectorTest {

    private val server = MockWebServer()
    /**
     * Synchronized because the dispatcher adds requests on MockWebServer's threads while the test
     * thread reads them. metrics() holds the same lock while it copies the bodies.
     */
    private val posts: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    init {
        server.dispatcher = object : Dispatcher() {
            // Only the clip path gets audio. Every other request, including the collector's
            // reports to /sand, gets an empty JSON object, and only POSTs are recorded.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/media/clip.wav" -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(2)))
                else -> MockResponse().setBody("{}").also { if (request.method == "POST") posts.add(request) }
            }
        }
        // Started in init so server.url() already has a port when the test builds its URLs.
        // stopServer shuts it down after each test.
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun theCollectorPostsTheMetricsOfThePlayersExoPlayer() {
        val clip = server.url("/media/clip.wav").toString()
        // The stream and the SAND endpoint are both on the local server, so the clip loads and the
        // reports arrive at the same dispatcher.
        val mc = mediaCollection("clip-1", "Clip", clip, server.url("/sand").toString())
        val page = PlayerPage.show("{}", mc)
        // added after the player started: it gets the player's next ExoPlayer
        val collector = SANDPlaybackAnalyticsCollector(ApplicationProvider.getApplicationContext())
        // The collector gets the same media collection as the page, so its endpoint is the /sand
        // URL built above.
        collector.pcMc = SANDPlaybackAnalyticsCollector.Config("{}", mc)
        page.player.playbackAnalyticsManager.addAnalyticsCollector(collector)
        page.load()

        val element = page.controller("getVideoView", "ExoPlayer") as ExoplayerMediaElement
        element.setMediaItem(clip, "audio/wav", "Clip", 0.0, false)
        element.play()
        // Waits until at least one BufferLevel and one Misc metric have been posted, whatever the
        // order of the posts.
        PlayerPage.runUntil { metrics("BufferLevel").isNotEmpty() && metrics("Misc").isNotEmpty() }

        // The Misc metric reports the played URL as its manifest, so it must equal the clip URL
        // set on the element.
        assertEquals(clip, metrics("Misc").first().get("manifest").asText())
        assertEquals("ARD-Player 6.9.0", metrics("Misc").first().get("player").asText())
        // The session header of the latest report must match the ID the collector hands out.
        assertEquals(collector.getSessionID(), posts.last().getHeader("X-SAND-StreamingSessionID"))
        collector.stop()
    }

    /** The metrics of one type in the posts so far. */
    private fun metrics(type: String) = synchronized(posts) { posts.map { it.body.clone().readUtf8() } }
        .flatMap { ObjectMapper().readTree(it).toList() }
        .filter { it.get("metricType").asText() == type }
        .map { it.get("data") ?: it }

    /**
     * mediaCollection gives the SAND configuration short metric, reporting and misc intervals of
     * 200 to 300 ms, so reports arrive within a test run. Head and beacon intervals of 600000 ms
     * keep those out of the run. wav builds the clip that the dispatcher serves.
     */
    companion object {
        /** A media collection with one stream whose SAND configuration reports to collector. */
        fun mediaCollection(id: String, title: String, stream: String, collector: String) = """{"id":"$id",
            "streams":[{"kind":"main","media":[{"url":"$stream","mimeType":"audio/wav"}]}],
            "meta":{"title":"$title","images":[{"kind":"preview","url":"$stream.jpg"}]},
            "pluginData":{"trackingSAND@all":{"SANDEnabled":true,"configuration":{"customerID":"test-customer",
                "payloadType":"application/json","defaults":{"metricInterval":200,"reportingInterval":300,
                "miscInterval":300,"headInterval":600000,"beaconInterval":600000,"errorTimeout":1000}},
                "reporting":[{"schemeIdUri":"urn:mpeg:dash:sand:channel:http:2016","endpoints":["$collector"],
                    "metrics":["BufferLevel","Misc","Playback","StartupTime"],"token":"local-token"}]},
                "trackingPiano@all":{"avContent":{"av_content_id":"$id"}}}}"""

        /** A WAV file: seconds of 16-bit mono silence at 8 kHz. */
        fun wav(seconds: Int): ByteArray {
            // Bytes of sample data: 8000 samples a second times 2 bytes a sample. For example,
            // wav(2) gives 32000 bytes.
            val data = 8000 * 2 * seconds
            // The buffer is exactly the 44-byte header plus the data, so array() returns the whole
            // file. In the header, the RIFF size is 36 + data (file length minus 8) and the fmt
            // chunk is 16 bytes. Then come PCM format 1, one channel, 8000 Hz, a byte rate of
            // 16000 (8000 × 2), block align 2 and 16 bits. The data chunk length follows. WAV
            // stores numbers little-endian.
            return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data).array()
        }
    }
}
