/*
 * Builds a subtitle configuration from the subtitle's type, language, label, kind and URL, and
 * appends it to the wrapper's subtitles. It holds the semaphore for this and releases it even if
 * parsing or building throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.SubtitleKind

import java.util.concurrent.Semaphore

internal class PrepareSubtitleRunnable constructor(
        private val semaphore: Semaphore,
        private val mime: String,
        private val lang: String,
        private val label: String,
        private val kind: String,
        private val url: String,
        private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        try {
            val mimeType = subtitleMimeType(mime)
            Log.v("[JSExoWrapper][SUB]", "add subtitle $lang ($mime) - $label - $kind => $url")
            // The kind sets the flags: closed captions get the caption role, a forced kind gets
            // the forced selection flag, and any other kind gets neither.
            wrapper.subtitles.add(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                            .setMimeType(mimeType)
                            .setLanguage(lang)
                            .setLabel(label)
                            .setRoleFlags(
                                    if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal)
                                        C.ROLE_FLAG_CAPTION else 0
                            )
                            .setSelectionFlags(
                                    if (kind == SubtitleKind.FORCED.stringVal)
                                        C.SELECTION_FLAG_FORCED else 0
                            )
                            .build()
            )
        } finally {
            semaphore.release()
        }
    }
}

/**
 * Maps a short type name to a MIME type. Unknown names become text/<name>, so "srt" gives
 * "text/srt".
 */
internal fun subtitleMimeType(mime: String) = when (mime) {
    "vtt" -> MimeTypes.TEXT_VTT
    "ebutt" -> MimeTypes.APPLICATION_TTML
    "mp4vtt" -> MimeTypes.APPLICATION_MP4VTT
    else -> "${MimeTypes.BASE_TYPE_TEXT}/${mime}"
}
