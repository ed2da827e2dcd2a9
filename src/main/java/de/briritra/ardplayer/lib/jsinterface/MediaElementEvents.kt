/*
 * Holds the event names a media element reports to the page. Each constant already contains its
 * single quotes, so it can be spliced straight into a JavaScript call.
 */
package de.briritra.ardplayer.lib.jsinterface

/**
 * The HTML media events a media element reports to the page (window.jsController.videoEventDispatcher).
 * The values are JS string literals, as dispatchVideoEvent inserts them unquoted.
 */
object MediaElementEvents {
    /**
     * Without the quotes, the page would read a bare identifier instead of a string.
     */
    const val LOADED_METADATA = "'loadedmetadata'"
    const val DURATION_CHANGE = "'durationchange'"
    const val CAN_PLAY = "'canplay'"
    const val PLAY = "'play'"
    const val PLAYING = "'playing'"
    const val PAUSE = "'pause'"
    const val WAITING = "'waiting'"
    const val SEEKING = "'seeking'"
    const val SEEKED = "'seeked'"
    const val TIME_UPDATE = "'timeupdate'"
    const val RATE_CHANGE = "'ratechange'"
    const val ENDED = "'ended'"
    const val ERROR = "'error'"
}
