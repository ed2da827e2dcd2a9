/*
 * Maps each serializable haptic pattern to a platform feedback constant and performs it on the
 * given view.
 */
package de.briritra.ardplayer.lib.utils

import android.view.HapticFeedbackConstants
import android.view.View

import kotlinx.serialization.Serializable

class Haptics {
	companion object {
		fun perform(pattern: Pattern, withView: View) {
			// The when covers every Pattern entry, so adding an entry forces a new mapping here.
			val hapticConstant: Int = when (pattern) {
				Pattern.SELECT_TICK -> HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
				Pattern.CLICK -> HapticFeedbackConstants.SEGMENT_TICK
			}
			withView.performHapticFeedback(hapticConstant)
		}
	}

	@Serializable
	enum class Pattern {
		SELECT_TICK,
		CLICK
	}
}
