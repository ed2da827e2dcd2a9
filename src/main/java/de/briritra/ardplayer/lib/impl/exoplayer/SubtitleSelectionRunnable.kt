/*
 * Switches the text track to a requested language and kind by updating ExoPlayer's track selection
 * parameters. The pair is cached on the wrapper, so a repeat request for the same pair changes
 * nothing. Besides setting the preferences, it scans the tracks known right now and, if one
 * matches exactly, pins it with an override.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.SubtitleKind
import java.util.concurrent.Semaphore

/**
 * Always releases the semaphore in finally, so a waiting caller is unblocked even if
 * the track selection throws.
 */
internal open class SubtitleSelectionRunnable(private val exoplayer: ExoPlayer, private val semaphore: Semaphore, private val language: String, private val kind: String, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            Log.v("[JSExoWrapper][SUB]", "set subtitle " + language + ' ' + kind)
            // The cached pair is updated before the tracks are searched. A later call with the
            // same pair therefore does not search again, even if no track matched this time.
            if (wrapper.currentSubtitle != language || wrapper.currentSubtitleKind != kind) {
                wrapper.currentSubtitle = language
                wrapper.currentSubtitleKind = kind
                exoplayer.trackSelectionParameters = exoplayer.trackSelectionParameters.buildUpon()
                        .setPreferredTextLanguage(language)
                        .setPreferredTextRoleFlags(if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) C.ROLE_FLAG_CAPTION else 0)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .also { builder ->
                            var selectedTextGroup: Tracks.Group? = null
                            var selectedTextIndex: Int? = null
                            // These are the groups of the media loaded now. The first supported
                            // text group holding a matching format wins, and the outer loop stops
                            // there.
                            for (group in exoplayer.currentTracks.groups) {
                                if (group.type == C.TRACK_TYPE_TEXT && group.isSupported) {
                                    var index: Int? = null
                                    for (i in 0 until group.mediaTrackGroup.length) {
                                        val format = group.mediaTrackGroup.getFormat(i)
                                        if (format.language == language &&
                                                (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal == (format.roleFlags and C.ROLE_FLAG_CAPTION > 0)) &&
                                                (kind == SubtitleKind.FORCED.stringVal == (format.selectionFlags and C.SELECTION_FLAG_FORCED > 0))
                                                ) {
                                            index = i
                                            break
                                        }
                                    }
                                    if (index != null) {
                                        selectedTextGroup = group
                                        selectedTextIndex = index
                                    }
                                }
                                if (selectedTextGroup != null) {
                                    break
                                }
                            }

                            selectedTextGroup?.apply {
                                Log.v("[JSExoWrapper][SUB]", "found format, override selection for subtitle " + language + ' ' + kind)
                                // selectedTextIndex is always assigned together with
                                // selectedTextGroup, so it is non-null here. The override selects
                                // that single track within its group.
                                builder.setOverrideForType(TrackSelectionOverride(mediaTrackGroup, selectedTextIndex!!))
                            }
                        }
                        .build()
            }
        } finally {
            semaphore.release()
        }
    }
}
