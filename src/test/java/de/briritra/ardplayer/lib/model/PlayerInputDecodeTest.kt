/*
 * Decodes sample live and on-demand media collections and a player config from JSON text. The
 * checks show that field names map onto typed values and enums and that unknown keys are skipped.
 * They also show that legacy or broken input throws, while the JSON literal null decodes to null.
 */
package de.briritra.ardplayer.lib.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The player's inputs as the React Native props carry them: JSON strings for the media collection
 * and the player config, decoded by the calls ArdplayerConstraintLayout makes.
 */
class PlayerInputDecodeTest {

    @Test
    fun liveAndOnDemandCollectionsAndPlayerConfigDecode() {
        val live = MediaCollection.decodeFromString(LIVE)!!
        assertEquals("live-tagesschau24", live.id)
        // isLive sits inside the optional live object, and the 7200 in the JSON reads back as the
        // Double 7200.0.
        assertEquals(true, live.live?.isLive)
        assertEquals(7200.0, live.live?.dvrWindowSeconds)
        assertEquals(StreamKind.MAIN, live.streams[0].kind)
        assertEquals("application/vnd.apple.mpegurl", live.streams[0].media[0].mimeType)
        assertEquals(AudioStreamChannels.STEREO, live.streams[0].media[0].audios!![0].channels)
        assertEquals(ImageAspectRatio.RATIO_16X9, live.meta.images[0].aspectRatio)
        assertEquals("tagesschau24", live.meta.publicationService?.name)
        // pluginData stays raw JSON: the channel value prints with its quotes, so it is held as a
        // JSON string element.
        assertEquals("\"ts24\"", live.pluginData!!["trackingAgf@all"]!!["channel"].toString())
        // A missing subtitles key gives null, not an empty list, and the extra top-level key
        // comingFromANewerWebVersion does not stop decoding.
        assertNull(live.subtitles)

        val vod = MediaCollection.decodeFromString(ON_DEMAND)!!
        assertNull(vod.live)
        // Hyphenated JSON kinds such as sign-language map to enum constants, in the order of the
        // streams.
        assertEquals(listOf(StreamKind.MAIN, StreamKind.SIGN_LANGUAGE), vod.streams.map { it.kind })
        assertEquals(MaturityContentRating.FSK12, vod.meta.maturityContentRating)
        assertEquals(listOf(SubtitleKind.NORMAL, SubtitleKind.CLOSED_CAPTIONS), vod.subtitles!!.map { it.kind })
        // The first subtitle keeps its sources in JSON order, vtt before ebutt.
        assertArrayEquals(
            arrayOf(SubtitleFormat.VTT, SubtitleFormat.EBUTT),
            vod.subtitles!![0].sources.map { it.kind }.toTypedArray()
        )
        // decoding the same text twice gives equal collections (arrays compared by content)
        assertEquals(vod, MediaCollection.decodeFromString(ON_DEMAND))

        val pc = PlayerConfig.decodeFromString(PLAYER_CONFIG)!!
        // baseUrl is read, while unknown keys such as someFutureFlag and the trackingPiano object
        // are skipped.
        assertEquals("https://player.example.test/", pc.web?.baseUrl)
        assertEquals(true, pc.web?.enableBackButton)
        assertEquals(true, pc.embedded?.allowAutoplay)
        assertEquals("{width}", pc.imageTemplates?.width?.placeholder)
        // size is a list of templates, and the first has width 640.
        assertEquals(640, pc.imageTemplates?.size!![0].width)
    }

    @Test
    fun legacyAndBrokenInputsAreRejected() {
        // Input with _mediaArray is refused with its own exception type, LegacyFormatException.
        assertThrows(LegacyFormatException::class.java) { MediaCollection.decodeFromString(LEGACY) }
        // without "_mediaArray" a collection missing its streams is just invalid
        assertThrows(IllegalArgumentException::class.java) {
            MediaCollection.decodeFromString("""{"meta":{"title":"x","images":[{"kind":"preview","url":"u"}]}}""")
        }
        // an empty streams array breaks the collection's own rule
        val e = assertThrows(IllegalArgumentException::class.java) {
            MediaCollection.decodeFromString("""{"streams":[],"meta":{"title":"x","images":[{"kind":"preview","url":"u"}]}}""")
        }
        assertTrue(e.message!!.contains("Streams must not be empty"))
        // A web section without baseUrl is rejected.
        assertThrows(IllegalArgumentException::class.java) { PlayerConfig.decodeFromString("""{"web":{"enableBackButton":true}}""") }
        // The literal null decodes to null rather than throwing, so callers must handle a null
        // result.
        assertNull(MediaCollection.decodeFromString("null"))
    }

    companion object {
        /**
         * A live collection with a DVR window, a low-latency stream and plugin data;
         * publicationService.logo and comingFromANewerWebVersion are keys the checks never read.
         */
        val LIVE = """
            {
              "id": "live-tagesschau24",
              "isGeoBlocked": false,
              "streams": [{
                "kind": "main", "isDefault": true,
                "media": [{
                  "url": "https://live.example.test/ts24/master.m3u8",
                  "mimeType": "application/vnd.apple.mpegurl",
                  "audios": [{"kind": "standard", "languageCode": "deu", "channels": "stereo"}],
                  "isLowLatency": true
                }]
              }],
              "live": {"isLive": true, "dvrWindowSeconds": 7200},
              "meta": {
                "title": "tagesschau24 live",
                "images": [{"kind": "preview", "url": "https://img.example.test/ts24.jpg", "aspectRatio": "16x9"}],
                "publicationService": {"name": "tagesschau24", "logo": "ignored"}
              },
              "pluginData": {"trackingAgf@all": {"channel": "ts24", "clipData": {"title": "tagesschau24"}}},
              "comingFromANewerWebVersion": {"a": 1}
            }
        """.trimIndent()

        /**
         * Main and sign-language streams plus normal and closed-caption subtitles; synopsis and
         * durationSeconds decode but are not checked.
         */
        val ON_DEMAND = """{"id":"vod-sportschau-42","streams":[{"kind":"main","media":[{"url":"https://vod.example.test/42/master.m3u8","mimeType":"application/vnd.apple.mpegurl","maxHResolutionPx":1920,"maxVResolutionPx":1080}]},{"kind":"sign-language","kindName":"DGS","videoLanguageCode":"dgs","media":[{"url":"https://vod.example.test/42/dgs.mp4","mimeType":"video/mp4"}]}],"subtitles":[{"kind":"normal","languageCode":"deu","sources":[{"kind":"vtt","url":"https://vod.example.test/42/de.vtt"},{"kind":"ebutt","url":"https://vod.example.test/42/de.xml"}]},{"kind":"closed-captions","languageCode":"deu","sources":[{"kind":"vtt","url":"https://vod.example.test/42/de-cc.vtt"}]}],"meta":{"title":"Sportschau","synopsis":"Die Bundesliga am Samstag","durationSeconds":5400,"maturityContentRating":"FSK12","images":[{"kind":"preview","url":"https://img.example.test/42.jpg"}]}}"""

        /**
         * Underscore-prefixed keys with _mediaArray and _mediaStreamArray, which decoding must
         * refuse.
         */
        val LEGACY = """{"_type":"video","_isLive":false,"_mediaArray":[{"_plugin":1,"_mediaStreamArray":[{"_quality":"auto","_stream":"https://vod.example.test/old/master.m3u8"}]}],"_geoblocked":false}"""

        val PLAYER_CONFIG = """{"web":{"baseUrl":"https://player.example.test/","enableBackButton":true,"someFutureFlag":1},"embedded":{"allowAutoplay":true},"imageTemplates":{"width":{"placeholder":"{width}","min":256,"max":1920},"size":[{"placeholder":"{size}","name":"m","width":640}]},"trackingPiano":{"site":1}}"""
    }
}
