/*
 * Extends Context to check whether one context wraps another, read the app's ApplicationInfo with
 * its metadata on every API level, and detect television UI mode.
 */
package de.briritra.ardplayer.lib.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import androidx.appcompat.view.ContextThemeWrapper

/**
 * Unwraps AppCompat and platform theme wrappers through baseContext until it reaches the same
 * instance; a null target or any other context type gives false.
 */
internal tailrec fun Context.descendsFrom(other: Context?): Boolean = when {
	other == null -> false
	this === other -> true
	this is ContextThemeWrapper -> baseContext.descendsFrom(other)
	this is android.view.ContextThemeWrapper -> baseContext.descendsFrom(other)
	else -> false
}

internal val Context.applicationInfoWithMetadata: ApplicationInfo
	get() {
		// API 33 added the ApplicationInfoFlags overload, and older releases need the deprecated
		// int form, so both branches request GET_META_DATA.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			applicationContext.packageManager.getApplicationInfo(
				applicationContext.packageName,
				PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
			)
		else
			@Suppress("DEPRECATION")
			applicationContext.packageManager.getApplicationInfo(
				applicationContext.packageName,
				PackageManager.GET_META_DATA
			)
	}

internal val Context.isTV: Boolean
	get() = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
