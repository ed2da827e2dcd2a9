/*
 * Keeps the player's pluggable handlers and the bottom sheet's content and visibility in
 * StateFlows for observers to collect. A DisplayList set with setDisplayList is patched by the
 * three apply methods, while reveal and conceal flip the revealed flag; an installed concealer can
 * delay when conceal takes effect.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate
import de.briritra.ardplayer.lib.utils.weakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ArdPlayerViewModelHandlerImpl : ArdPlayerViewModelHandlerInterface {

	override val playerEventHandler = MutableStateFlow<ArdPlayerEventHandler?>(null)
	override val callbackHandler = MutableStateFlow<ARDPlayerCallbackHandler?>(null)
	override val contentCallbackHandler = MutableStateFlow<ARDPlayerContentCallbackHandler?>(null)
	override val contextHandler = MutableStateFlow<ARDPlayerContextHandler?>(null)
	override val playlistHandler = MutableStateFlow<ARDPlayerPlaylistHandler?>(null)
	override val settingsHandler = MutableStateFlow<ARDPlayerSettingsHandler?>(null)

	/* BOTTOM SHEET THINGS */

	internal val _bottomSheetDisplayList = MutableStateFlow<DisplayList?>(null)
	internal val _bottomSheetRevealed = MutableStateFlow(false)

	/**
	 * Starts null and is held through the weakReference delegate; when set, it receives the
	 * completion lambda and decides when to call it.
	 */
	override var _bottomSheetConcealer by weakReference<((done: () -> Unit) -> Unit)>(null)

	override val bottomSheetDisplayList = _bottomSheetDisplayList.asStateFlow()
	override val bottomSheetRevealed = _bottomSheetRevealed.asStateFlow()

	override fun setDisplayList(list: DisplayList) {
		_bottomSheetDisplayList.value = list
	}

	override fun reveal(done: () -> Unit) {
		// Unlike conceal, reveal sets the flag and calls done at once, with no hook to wait on.
		_bottomSheetRevealed.value = true
		done()
	}

	override fun conceal(done: () -> Unit) {
		// With no concealer, the fallback lambda runs the completion immediately, so the flag
		// clears synchronously. A concealer that never calls its argument leaves
		// bottomSheetRevealed true, and done never runs.
		return (_bottomSheetConcealer ?: {it()}).invoke {
			Log.v("[Utils]", "conceal bottom sheet done")
			_bottomSheetRevealed.value = false
			done()
		}
	}

	override fun applyUpdate(it: DisplayNodeUpdate) {
		// When no list has been set, the safe call keeps the value null and the update is dropped.
		// StateFlow also skips emitting when the patched list equals the current one.
		_bottomSheetDisplayList.value = _bottomSheetDisplayList.value?.applyUpdate(it)
	}

	override fun applyDeltaUpdate(it: DisplayNodeDeltaUpdate) {
		_bottomSheetDisplayList.value = _bottomSheetDisplayList.value?.applyDeltaUpdate(it)
	}

	override fun applyChildDeltaUpdate(it: DisplayNodeChildDeltaUpdate) {
		_bottomSheetDisplayList.value = _bottomSheetDisplayList.value?.applyChildDeltaUpdate(it)
	}
}
