package de.briritra.ardplayer.lib.utils

import android.content.res.Resources
import android.util.TypedValue

import androidx.core.util.TypedValueCompat

import kotlin.math.roundToInt

/**
 * Rounds half up, and throws for NaN. At density 2.0, 10.dpInt is 20.
 */
internal val Number.dpInt: Int
	get() = dpFloat.roundToInt()

/**
 * @receiver the amount of dp you want to convert to a pixel value.
 * @return the amount of dp you pass but converted to a pixel value.
 */
internal val Number.dpFloat: Float
	get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics)

internal val Number.pxDpInt: Int
	get() = pxDpFloat.roundToInt()

/**
 * @receiver the amount of pixels you want to convert to a dp value.
 * @return the amount of pixels you pass but converted to a dp value.
 */
internal val Number.pxDpFloat: Float
	get() = TypedValueCompat.deriveDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics)
