/*
 * Lists the page's event types by the exact strings the page sends; SUPER_PLAYHEAD_POSITION lacks
 * the EVENT_ part that the other names carry.
 */
package de.briritra.ardplayer.lib

/**
 * The page's event types that the native side tells apart; any other type maps to
 * EXTENSION_EVENT and keeps its raw string in ArdPlayerEvent.typeString.
 */
enum class ArdPlayerEvents(val typeString: String) {
    EXTENSION_EVENT(""),
    ERROR("Player.EVENT_ERROR"),
    PLAY_STREAM("Player.EVENT_PLAY_STREAM"),
    PAUSE_STREAM("Player.EVENT_PAUSE_STREAM"),
    STOP_STREAM("Player.EVENT_STOP_STREAM"),
    UPDATE_STREAM_TIME("Player.EVENT_UPDATE_STREAM_TIME"),
    SUPER_PLAYHEAD_POSITION("Player.SUPER_PLAYHEAD_POSITION"),
}
