/*
 * Names of the two extra events that the ExoPlayer element dispatches.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

/**
 * Events only the ExoPlayer element reports to the page, besides the HTML media events. The
 * values are JS string literals, as dispatchVideoEvent inserts them unquoted.
 */
internal object ExoPlayerEvents {
    /**
     * The single quotes are part of each value, so the inserted text is a string literal.
     */
    const val VIDEO_SIZE_CHANGE = "'videoSizeChange'"
    const val SURFACE_SIZE_CHANGE = "'surfaceSizeChange'"
}
