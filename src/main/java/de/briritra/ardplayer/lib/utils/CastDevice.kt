/*
 * Builds a model name for tracking, adding the device version only when the model is Chromecast.
 */
package de.briritra.ardplayer.lib.utils

import com.google.android.gms.cast.CastDevice

internal val CastDevice.trackingModelName: String
	get() {
		return when(modelName) {
			"Chromecast" -> "Chromecast $deviceVersion"
			else -> modelName
		}
	}
