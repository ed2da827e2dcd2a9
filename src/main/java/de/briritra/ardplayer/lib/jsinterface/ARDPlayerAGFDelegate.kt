/*
 * Callback contract for the page's AGF calls. TrackingDelegates decodes their string arguments
 * into typed values before calling these methods.
 */
package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.AGFClipData
import de.briritra.ardplayer.lib.model.AGFPositionType

/**
 * Receives the page's AGF (Nielsen) measurement calls.
 */
interface ARDPlayerAGFDelegate {
    fun ggPMPlay(clipServer: String)
    fun ggPMPosition(positionType: AGFPositionType, position: Int)
    fun ggPMLoadMetadata(clipData: AGFClipData)
    fun dispose()
}
