/*
 * Groups the player's tracking settings: three nullable tracker factories that a host can set or
 * clear, each making its own delegate type, and a read-only analytics manager to which collectors
 * are added.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory

/**
 * The player's tracking: the tracker factories the page's trackers are made with, and the
 * playback-analytics collectors.
 */
interface ArdPlayerTrackingInterface {
    var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>?
    var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>?
    var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>?
    val playbackAnalyticsManager: PlaybackAnalyticsManager
}
