package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.JvmStatic

/**
 * Info about the whole video, independent of particular formats
 *
 * @param streams the different formats, bitrates, etc. for the whole video collection
 * @param meta common meta info for the whole media collection
 * @param live describes livestream and manifest settings
 */
@Serializable
data class MediaCollection(
    // The ID of the media collection - not the ID of a particular stream instance
    val id: String? = null,
    // use this field for any comment by the data provider
    val comment: String? = null,
    // to indicate geo-blocking
    val isGeoBlocked: Boolean? = null,
    // streams for the same medium
    val streams: Array<Stream>,
    val subtitles: Array<Subtitle>? = null,
    val live: LiveConfig? = null,
    val meta: MetaInfo,
    val pluginData: Map<String, @Contextual JsonObject>? = null
) {
    init {
        // An empty streams array is rejected both on construction and during decoding.
        require(streams.isNotEmpty()) { "Streams must not be empty" }
    }

    /**
     * Arrays are compared by content, because the generated data class equals would compare them
     * by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediaCollection

        if (id != other.id) return false
        if (comment != other.comment) return false
        if (isGeoBlocked != other.isGeoBlocked) return false
        if (!streams.contentEquals(other.streams)) return false
        if (subtitles != null) {
            if (other.subtitles == null) return false
            if (!subtitles.contentEquals(other.subtitles)) return false
        } else if (other.subtitles != null) return false
        if (live != other.live) return false
        if (meta != other.meta) return false
        if (pluginData != other.pluginData) return false

        return true
    }

    /**
     * This must stay consistent with equals: arrays hash by content, and null fields count as 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + (isGeoBlocked?.hashCode() ?: 0)
        result = 31 * result + streams.contentHashCode()
        result = 31 * result + (subtitles?.contentHashCode() ?: 0)
        result = 31 * result + (live?.hashCode() ?: 0)
        result = 31 * result + meta.hashCode()
        result = 31 * result + (pluginData?.hashCode() ?: 0)
        return result
    }

    companion object {
        @JvmStatic
        @Throws(LegacyFormatException::class, IllegalArgumentException::class)
        fun decodeFromString(value: String?): MediaCollection? {
            if (value == null) {
                return null
            }
            return try {
                // The nullable serializer lets a JSON null decode to null instead of failing.
                format.decodeFromString(serializer().nullable, value)
            } catch (e: IllegalArgumentException) {
                // Any failed decode whose text contains "_mediaArray" becomes
                // LegacyFormatException. This includes the streams check in init, because require
                // throws IllegalArgumentException, and kotlinx SerializationException is one too.
                if (value.contains("_mediaArray")) {
                    throw LegacyFormatException()
                } else {
                    throw e
                }
            } catch (e: Throwable) {
                // Every other failure is wrapped as IllegalArgumentException, so callers only ever
                // see the two declared exception types.
                throw IllegalArgumentException(e)
            }
        }
    }
}
