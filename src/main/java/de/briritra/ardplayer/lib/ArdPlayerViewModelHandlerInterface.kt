/*
 * Declares the handler contract: the bottom sheet operations inherited from BottomSheet, one
 * mutable, nullable StateFlow per handler kind that callers may assign directly, and read-only
 * flows for the sheet's content and visibility.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.displayList.DisplayList

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal interface ArdPlayerViewModelHandlerInterface : BottomSheet {

	val playerEventHandler: MutableStateFlow<ArdPlayerEventHandler?>
	val callbackHandler: MutableStateFlow<ARDPlayerCallbackHandler?>
	val contentCallbackHandler: MutableStateFlow<ARDPlayerContentCallbackHandler?>
	val contextHandler: MutableStateFlow<ARDPlayerContextHandler?>
	val playlistHandler: MutableStateFlow<ARDPlayerPlaylistHandler?>
	val settingsHandler: MutableStateFlow<ARDPlayerSettingsHandler?>

	var _bottomSheetConcealer: ((done: () -> Unit) -> Unit)?

	val bottomSheetDisplayList: StateFlow<DisplayList?>
	val bottomSheetRevealed: StateFlow<Boolean>
}
