/*
 * Reports whether a key event's code is the menu key or one of the listed media transport keys;
 * any other code gives false.
 */
package de.briritra.ardplayer.lib.utils

import android.view.KeyEvent

fun KeyEvent.isCoreSupportedMediaKey(): Boolean = when (keyCode) {
	KeyEvent.KEYCODE_MENU,
	KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
	KeyEvent.KEYCODE_MEDIA_STOP,
	KeyEvent.KEYCODE_MEDIA_REWIND,
	KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
	KeyEvent.KEYCODE_MEDIA_PLAY,
	KeyEvent.KEYCODE_MEDIA_PAUSE -> true
	else -> false
}
