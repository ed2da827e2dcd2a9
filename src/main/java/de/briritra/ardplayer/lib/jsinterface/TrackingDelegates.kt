/*
 * Connects the page's tracking calls to delegates that the host supplies. addJavascriptInterfaceTo
 * installs two bridge objects once. The bridges read the delegate fields at call time, so
 * replacing a delegate needs no new registration. registerJavascriptInterfaceAfterPageload must
 * run after every page load: it disposes the old delegates and asks the factories for new ones.
 * Before its first call, or while a factory is null, the matching bridge calls are silently
 * dropped.
 */
package de.briritra.ardplayer.lib.jsinterface

import android.webkit.JavascriptInterface
import android.webkit.WebView
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.AGFClipData
import de.briritra.ardplayer.lib.model.AGFPositionType
import de.briritra.ardplayer.lib.model.PianoEvent
import de.briritra.ardplayer.lib.model.format

/**
 * The player's tracker delegates. The page calls the bridges "agfTracker" and "pianoTracker";
 * their calls go to the delegates the host's factories made for the currently loaded page.
 */
internal class TrackingDelegates {
    companion object {
        private const val TAG = "[Tracking]"
    }

    /**
     * A factory set or replaced here is used only at the next
     * registerJavascriptInterfaceAfterPageload.
     */
    var atiDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>? = null
    var agfDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>? = null
    var pianoDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>? = null

    private var atiDelegate: ARDPlayerATIDelegate? = null
    private var agfDelegate: ARDPlayerAGFDelegate? = null
    private var pianoDelegate: ARDPlayerPianoDelegate? = null

    /** Adds the tracker bridges; they forward to whatever delegates are current. */
    fun addJavascriptInterfaceTo(webView: WebView) {
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun ggPMPlay(clipServer: String) {
                agfDelegate?.ggPMPlay(clipServer)
            }

            @JavascriptInterface
            fun ggPMPosition(positionType: String, position: Int) {
                // The raw name is wrapped in quotes to form a JSON string, so the enum decoder
                // matches it against the SerialName values. For example, stop becomes "stop" and
                // decodes to STOP. An unknown name fails, is logged and never reaches the
                // delegate.
                runCatching { format.decodeFromString(AGFPositionType.serializer(), "\"$positionType\"") }
                    .onSuccess { agfDelegate?.ggPMPosition(it, position) }
                    .onFailure { Log.e(TAG, "unknown AGF position type $positionType", it) }
            }

            @JavascriptInterface
            fun ggPMLoadMetadata(clipData: String) {
                runCatching { format.decodeFromString(AGFClipData.serializer(), clipData) }
                    .onSuccess { agfDelegate?.ggPMLoadMetadata(it) }
                    .onFailure { Log.e(TAG, "could not decode AGF clip data", it) }
            }
        }, "agfTracker")

        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun track(event: String) {
                // A malformed event is logged and dropped; nothing is thrown back into the page.
                runCatching { PianoEvent.decodeFromString(event) }
                    .onSuccess { pianoDelegate?.track(it) }
                    .onFailure { Log.e(TAG, "could not decode piano event", it) }
            }
        }, "pianoTracker")
    }

    /** A page has loaded: the previous page's delegates are disposed and new ones created. */
    fun registerJavascriptInterfaceAfterPageload(webView: WebView) {
        Log.v(TAG, "create tracker delegates for ${webView.url}")
        // Each old delegate is disposed before its replacement is assigned. A null factory leaves
        // its field null, so that bridge's calls are then ignored.
        atiDelegate?.dispose()
        agfDelegate?.dispose()
        pianoDelegate?.dispose()
        atiDelegate = atiDelegateFactory?.create()
        agfDelegate = agfDelegateFactory?.create()
        pianoDelegate = pianoDelegateFactory?.create()
    }
}
