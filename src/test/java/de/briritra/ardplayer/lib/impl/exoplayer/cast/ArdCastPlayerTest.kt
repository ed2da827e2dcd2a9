/*
 * Tests ArdCastPlayer and ArdMediaItemConverter against a connected simulated cast session. Player
 * commands must turn into the matching RemoteMediaClient calls, and media items must convert into
 * Cast queue items and back. The converter gets a fixed image lookup, and each item carries its
 * live flag, URL and MIME type in an ArdMediaItemExtra bundle that the converter reads.
 */
package de.briritra.ardplayer.lib.impl.exoplayer.cast

import android.app.Application
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import de.briritra.ardplayer.lib.CastNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArdCastPlayerTest {

    /**
     * The lambda returns image URLs keyed by width; every item here gets only the 640 image.
     */
    private val converter = ArdMediaItemConverter { mapOf(640 to "https://localhost/640.jpg") }

    /**
     * Stores the live flag, URI and MIME type in the metadata extras, where the converter looks
     * for them.
     */
    private fun item(uri: String, title: String, live: Boolean) = MediaItem.Builder()
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setSubtitle("Bundesliga")
                .setExtras(Bundle().also { ArdMediaItemExtra.updateBundle(it, ArdMediaItemExtra(live, uri, "video/mp4")) })
                .build(),
        ).build()

    @Test
    fun playPauseSeekAndAQueueOfTwoBecomeRemoteMediaClientCalls() {
        CastNetwork().use { cast ->
            val client = cast.connect().remoteMediaClient!!
            val player = ArdCastPlayer(cast.castContext, converter)

            // Starts at the second item (index 1) at 90,000 ms; a single load must carry both
            // items along with that start index and start time.
            player.setMediaItems(mutableListOf(item("https://localhost/a.mp4", "A", false), item("https://localhost/b.mp4", "B", false)), 1, 90_000)
            player.play()
            player.pause()
            player.seekTo(30_000)

            val load = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
            verify(client).load(load.capture())
            val queue = load.value.queueData!!
            assertEquals(listOf("https://localhost/a.mp4", "https://localhost/b.mp4"), queue.items!!.map { it.media!!.contentId })
            assertEquals(1, queue.startIndex)
            assertEquals(90_000, queue.startTime)
            verify(client).play()
            verify(client).pause()
            verify(client).seek(30_000)

            player.release()   // the player's own listener leaves the session's client
            val callbacks = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
            verify(client, atLeastOnce()).registerCallback(callbacks.capture())
            // Exactly one of the registered callbacks is the player's own listener; other
            // registrations on the client are left alone.
            val own = callbacks.allValues.single { it is ArdCastPlayer.CastStatusListener }
            verify(client).unregisterCallback(own)
            // The same listener object is also the progress listener, and it must be removed from
            // both roles.
            verify(client).removeProgressListener(own as RemoteMediaClient.ProgressListener)
        }
    }

    @Test
    fun aMediaItemConvertsToCastMediaInfoAndBack() {
        val queueItem = converter.toMediaQueueItem(item("https://localhost/live.mp4", "Sportschau live", true))
        val info = queueItem.media!!
        // The live flag in the extras becomes STREAM_TYPE_LIVE.
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.streamType)
        assertEquals("Sportschau live", info.metadata!!.getString(CastMediaMetadata.KEY_TITLE))
        assertEquals("Bundesliga", info.metadata!!.getString(CastMediaMetadata.KEY_SUBTITLE))
        // The 640-wide image comes with height 360, which equals 640 * 9 / 16.
        assertEquals(listOf("https://localhost/640.jpg" to 360), info.metadata!!.images.map { it.url.toString() to it.height })

        // Converting back restores the URI and MIME type from the queue item the converter built.
        val back = converter.toMediaItem(queueItem)
        assertEquals("https://localhost/live.mp4", back.localConfiguration!!.uri.toString())
        assertEquals("video/mp4", back.localConfiguration!!.mimeType)
        assertEquals("Bundesliga", back.mediaMetadata.subtitle)
        // an item the receiver got from another sender has no custom data: the title comes from the Cast metadata
        val fromReceiver = MediaQueueItem.Builder(MediaInfo.Builder(info.contentId).setMetadata(info.metadata).build()).build()
        assertEquals("Sportschau live", converter.toMediaItem(fromReceiver).mediaMetadata.title)
    }
}
