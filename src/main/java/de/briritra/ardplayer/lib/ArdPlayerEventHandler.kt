/*
 * Combines five ARDPlayer handler interfaces into one type, so a single implementation serves all
 * of them.
 */
package de.briritra.ardplayer.lib

interface ArdPlayerEventHandler :
    ARDPlayerCallbackHandler, ARDPlayerContentCallbackHandler, ARDPlayerContextHandler,
    ARDPlayerPlaylistHandler, ARDPlayerSettingsHandler {

    companion object {
        /** tag for logging */
        internal const val TAG = "[ArdPlayerEventHandler]"
    }

}
