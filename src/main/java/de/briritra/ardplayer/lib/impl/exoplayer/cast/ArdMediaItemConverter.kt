/*
 * Translates between Media3 media items and Cast queue items in both directions. toMediaQueueItem
 * builds the Cast metadata, images, subtitle tracks and a custom JSON payload that stores the uri,
 * title, mime type and DRM settings under a "mediaItem" key. toMediaItem reads that payload back
 * when it is present, otherwise it falls back to the Cast content URL, and then applies the Cast
 * metadata fields over it. An ArdMediaItemExtra found in the item's metadata extras overrides the
 * mime type and the content id, and decides whether the stream is live.
 */
package de.briritra.ardplayer.lib.impl.exoplayer.cast

import android.net.Uri
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.common.images.WebImage
import de.briritra.ardplayer.lib.Log
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * getImages is called again on every toMediaQueueItem call, so the image list always reflects its
 * current map; keys are widths and heights use integer division, so 1280 gives 720 and 300 gives
 * 168.
 */
internal class ArdMediaItemConverter(private val getImages: () -> Map<Int, String>) :
    MediaItemConverter {
    /**
     * The custom JSON payload wins over contentUrl for the uri, and it must hold a uri key; any
     * JSONException is rethrown as RuntimeException. Metadata is attached only if at least one
     * field was found, so an item with no title and no Cast fields has default metadata.
     */
    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        try {
            val mediaItemBuilder = MediaItem.Builder()
            val mediaMetadataBuilder = MediaMetadata.Builder()
            var hasMetadata = false
            val customData = mediaQueueItem.media?.customData
            if (customData != null && customData.has(KEY_MEDIA_ITEM)) {
                val mediaItemJson = customData.getJSONObject(KEY_MEDIA_ITEM)
                mediaItemBuilder.setUri(Uri.parse(mediaItemJson.getString(KEY_URI)))
                if (mediaItemJson.has(KEY_TITLE)) {
                    mediaMetadataBuilder.setTitle(mediaItemJson.getString(KEY_TITLE))
                    hasMetadata = true
                }
                if (mediaItemJson.has(KEY_MIME_TYPE)) {
                    mediaItemBuilder.setMimeType(mediaItemJson.getString(KEY_MIME_TYPE))
                }
                if (mediaItemJson.has(KEY_DRM_CONFIGURATION)) {
                    populateDrmConfiguration(
                        mediaItemJson.getJSONObject(KEY_DRM_CONFIGURATION), mediaItemBuilder
                    )
                }
            } else {
                // Used when the sender did not embed the "mediaItem" payload, for example for
                // items queued by another client; the uri is null when media is absent.
                mediaItemBuilder.setUri(mediaQueueItem.media?.contentUrl)
            }
            val mediaMetadata = mediaQueueItem.media?.metadata
            if (mediaMetadata != null) {
                // Runs after the JSON title was set, so a Cast title replaces it.
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_TITLE)) {
                    mediaMetadataBuilder.setTitle(mediaMetadata.getString(CastMediaMetadata.KEY_TITLE))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_SUBTITLE)) {
                    mediaMetadataBuilder.setSubtitle(mediaMetadata.getString(CastMediaMetadata.KEY_SUBTITLE))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ARTIST)) {
                    mediaMetadataBuilder.setArtist(mediaMetadata.getString(CastMediaMetadata.KEY_ARTIST))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ALBUM_ARTIST)) {
                    mediaMetadataBuilder.setAlbumArtist(mediaMetadata.getString(CastMediaMetadata.KEY_ALBUM_ARTIST))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_ALBUM_TITLE)) {
                    mediaMetadataBuilder.setAlbumTitle(mediaMetadata.getString(CastMediaMetadata.KEY_ALBUM_TITLE))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_COMPOSER)) {
                    mediaMetadataBuilder.setComposer(mediaMetadata.getString(CastMediaMetadata.KEY_COMPOSER))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_DISC_NUMBER)) {
                    mediaMetadataBuilder.setDiscNumber(mediaMetadata.getInt(CastMediaMetadata.KEY_DISC_NUMBER))
                    hasMetadata = true
                }
                if (mediaMetadata.containsKey(CastMediaMetadata.KEY_TRACK_NUMBER)) {
                    mediaMetadataBuilder.setTrackNumber(mediaMetadata.getInt(CastMediaMetadata.KEY_TRACK_NUMBER))
                    hasMetadata = true
                }
                if (hasMetadata) {
                    mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build())
                }
                return mediaItemBuilder.build()
            } else {
                if (hasMetadata) {
                    mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build())
                }
                return mediaItemBuilder.build()
            }
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The mime type is chosen in order: extra, then local configuration, then "video/unknown". It
     * also picks the Cast media type, so "audio/mpeg" gives a music track and the fallback gives a
     * movie.
     */
    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val ardExtra = ArdMediaItemExtra.fromBundle(mediaItem.mediaMetadata.extras)
        val mimeType = ardExtra?.mimeType ?: mediaItem.localConfiguration?.mimeType ?: "video/unknown"
        val mediaMetadata =
            CastMediaMetadata(
                if (MimeTypes.isAudio(mimeType)) {
                    CastMediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                } else {
                    CastMediaMetadata.MEDIA_TYPE_MOVIE
                })
        mediaItem.mediaMetadata.title?.let { mediaMetadata.putString(CastMediaMetadata.KEY_TITLE, it.toString()) }
        mediaItem.mediaMetadata.subtitle?.let {
            mediaMetadata.putString(CastMediaMetadata.KEY_SUBTITLE, it.toString())
        }
        mediaItem.mediaMetadata.artist?.let { mediaMetadata.putString(CastMediaMetadata.KEY_ARTIST, it.toString()) }
        mediaItem.mediaMetadata.albumArtist?.let {
            mediaMetadata.putString(CastMediaMetadata.KEY_ALBUM_ARTIST, it.toString())
        }
        mediaItem.mediaMetadata.albumTitle?.let {
            mediaMetadata.putString(CastMediaMetadata.KEY_ALBUM_TITLE, it.toString())
        }
        // The artwork image is added before the width-keyed images, so it comes first in the image
        // list.
        mediaItem.mediaMetadata.artworkUri?.let { mediaMetadata.addImage(WebImage(it)) }
        mediaItem.mediaMetadata.composer?.let {
            mediaMetadata.putString(CastMediaMetadata.KEY_COMPOSER, it.toString())
        }
        mediaItem.mediaMetadata.discNumber?.let { mediaMetadata.putInt(CastMediaMetadata.KEY_DISC_NUMBER, it) }
        mediaItem.mediaMetadata.trackNumber?.let { mediaMetadata.putInt(CastMediaMetadata.KEY_TRACK_NUMBER, it) }

        // Image keys are widths; heights follow a 16:9 aspect ratio
        getImages().forEach { (w, url) ->
            mediaMetadata.addImage(
                WebImage(
                    Uri.parse(url),
                    w,
                    w * 9 / 16
                )
            )
        }

        // TTML subtitles take precedence; other formats only fill languages without a TTML track
        val subs = mediaItem
            .localConfiguration
            ?.subtitleConfigurations
            ?.filter {
                // Keeps TTML tracks that have a language; if two TTML tracks share a language,
                // associateBy keeps the later one.
                !it.language.isNullOrBlank() && it.mimeType == MimeTypes.APPLICATION_TTML
            }?.associateBy {
                it.language
            }?.toMutableMap() ?: mutableMapOf()
        val otherSubs = mediaItem
            .localConfiguration
            ?.subtitleConfigurations
            ?.filter {
                // Only languages with no TTML track pass, and the last such track per language
                // wins. For example, de TTML, de VTT and en VTT give de TTML and en VTT.
                !it.language.isNullOrBlank() && it.mimeType != MimeTypes.APPLICATION_TTML && !subs.containsKey(it.language)
            }?.associateBy {
                it.language
            }
        otherSubs?.let {
            // associateBy and toMutableMap keep insertion order, so all TTML tracks come before
            // the other formats in allSubs.
            subs.putAll(it)
        }


        val allSubs = subs.values
        // The content id is the extra's originalUri when present, otherwise the local uri; the
        // stream type is live only when the extra says so, and buffered in every other case,
        // including when there is no extra.
        val mediaInfo =
            MediaInfo.Builder(ardExtra?.originalUri ?: mediaItem.localConfiguration?.uri.toString())
                .setStreamType(if (ardExtra?.isLive == true) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMetadata(mediaMetadata)
                .setMediaTracks(allSubs.mapIndexed { index, sub ->
                    Log.d(
                        "[ARDP][MediaTrack][SUB]",
                        "$sub -> ${sub.id} ${sub.label} ${sub.language} ${if (sub.mimeType.isNullOrBlank()) "text/unknown" else sub.mimeType} => ${sub.uri}"
                    )
                    // The track id is the position in allSubs, starting at 0, so ids change
                    // whenever the set or the order of subtitles changes. A null label becomes
                    // "Deutsch" and a blank mime type becomes "text/unknown".
                    MediaTrack.Builder(index.toLong(), MediaTrack.TYPE_TEXT)
                        .setLanguage(sub.language?.let { Locale.forLanguageTag(Util.normalizeLanguageCode(it)) }
                            ?: Locale.GERMAN)
                        .setContentId(sub.uri.toString())
                        .setContentType(if (sub.mimeType.isNullOrBlank()) "text/unknown" else sub.mimeType)
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setName(sub.label ?: "Deutsch")
                        .build()
                })
                .setCustomData(getCustomData(mediaItem, ardExtra))
                .build()
        return MediaQueueItem.Builder(mediaInfo).build()
    }

    /**
     * Reads the object that getDrmConfigurationJson writes, and requires the requestHeaders, uuid
     * and licenseUri keys. getJSONObject and getString throw JSONException when a key is missing.
     * A malformed uuid throws IllegalArgumentException from UUID.fromString.
     */
    @Throws(JSONException::class)
    private fun populateDrmConfiguration(
        mediaItemDrmConfigurationJson: JSONObject, mediaItemBuilder: MediaItem.Builder
    ) {
        val requestHeadersJson = mediaItemDrmConfigurationJson.getJSONObject(KEY_REQUEST_HEADERS)
        val requestHeadersMap: MutableMap<String, String> = HashMap()
        // Each header value is read as a string, so numbers or booleans in the JSON become their
        // text form.
        for (requestHeader in requestHeadersJson.keys()) {
            requestHeadersMap[requestHeader] = requestHeadersJson.getString(requestHeader)
        }
        mediaItemBuilder.setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(UUID.fromString(mediaItemDrmConfigurationJson.getString(KEY_UUID)))
                .setLicenseUri(mediaItemDrmConfigurationJson.getString(KEY_LICENSE_URI))
                .setLicenseRequestHeaders(requestHeadersMap).build()
        )
    }

    /**
     * Wraps the item JSON under KEY_MEDIA_ITEM, the key toMediaItem checks for before reading the
     * payload back.
     */
    private fun getCustomData(mediaItem: MediaItem, ardExtra: ArdMediaItemExtra?): JSONObject {
        val customDataJson = JSONObject()
        try {
            val mediaItemJson: JSONObject = getMediaItemJson(mediaItem, ardExtra)
            customDataJson.put(KEY_MEDIA_ITEM, mediaItemJson)
            return customDataJson
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    /**
     * org.json drops a key whose value is null. So a missing title leaves no title key, and
     * toMediaItem's has check then skips it.
     */
    @Throws(JSONException::class)
    private fun getMediaItemJson(mediaItem: MediaItem, ardExtra: ArdMediaItemExtra?): JSONObject {
        val mediaItemJson = JSONObject()
        mediaItemJson.put(KEY_TITLE, mediaItem.mediaMetadata.title)
        // With no local configuration the uri key is left out, and reading the payload back with
        // getString(KEY_URI) then throws.
        if (mediaItem.localConfiguration != null && mediaItem.localConfiguration!!.uri != null) {
            mediaItemJson.put(KEY_URI, mediaItem.localConfiguration!!.uri.toString())
        }
        // Uses the same precedence as toMediaQueueItem but has no "video/unknown" fallback, so the
        // key is omitted when neither source has a mime type.
        val mimeType = ardExtra?.mimeType ?: mediaItem.localConfiguration?.mimeType
        if (mimeType != null) {
            mediaItemJson.put(KEY_MIME_TYPE, mimeType)
        }
        if (mediaItem.localConfiguration != null && mediaItem.localConfiguration!!.drmConfiguration != null) {
            mediaItemJson.put(
                KEY_DRM_CONFIGURATION,
                getDrmConfigurationJson(mediaItem.localConfiguration!!.drmConfiguration!!)
            )
        }
        return mediaItemJson
    }

    @Throws(JSONException::class)
    private fun getDrmConfigurationJson(drmConfiguration: MediaItem.DrmConfiguration): JSONObject {
        val drmConfigurationJson = JSONObject()
        // The scheme UUID is written as its string form, which UUID.fromString in
        // populateDrmConfiguration parses back.
        drmConfigurationJson.put(KEY_UUID, drmConfiguration.scheme)
        drmConfigurationJson.put(KEY_LICENSE_URI, drmConfiguration.licenseUri)
        drmConfigurationJson.put(
            KEY_REQUEST_HEADERS, JSONObject(drmConfiguration.licenseRequestHeaders)
        )
        return drmConfigurationJson
    }

    /**
     * These keys are shared by the writer and reader paths. Renaming one breaks the round trip for
     * payloads already sent to a receiver.
     */
    companion object {
        private const val KEY_MEDIA_ITEM = "mediaItem"
        private const val KEY_DRM_CONFIGURATION = "drmConfiguration"
        private const val KEY_TITLE = "title"
        private const val KEY_MIME_TYPE = "mimeType"
        private const val KEY_URI = "uri"
        private const val KEY_REQUEST_HEADERS = "requestHeaders"
        private const val KEY_LICENSE_URI = "licenseUri"
        private const val KEY_UUID = "uuid"
    }
}
