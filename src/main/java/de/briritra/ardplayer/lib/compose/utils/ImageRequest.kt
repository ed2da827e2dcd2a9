/*
 * Adds Coil ImageRequest.Builder helpers that load images from base64 data URLs and show a solid
 * colour while loading or after a failure.
 */
package de.briritra.ardplayer.lib.compose.utils

import android.graphics.drawable.ColorDrawable
import android.util.Base64
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import coil3.asImage
import coil3.request.ImageRequest

/**
 * Group 2 holds the base64 payload; an optional charset parameter after the image type is skipped.
 */
internal val DATA_URL_REGEX = "^data:image/([a-z+-]+);(?:charset=[a-z0-9-]+;)?base64,(.+)$".toRegex(RegexOption.IGNORE_CASE)

/**
 * A matching data URL is decoded into a byte array for Coil, and any other string is passed on
 * unchanged as data.
 */
internal fun ImageRequest.Builder.dataWithDecoder(data: String): ImageRequest.Builder {
    DATA_URL_REGEX.matchEntire(data)?.let {
        data(Base64.decode(it.groupValues[2], Base64.DEFAULT))
    } ?: data(data)

    return this
}

internal fun ImageRequest.Builder.placeholderAndErrorColor(color: Color): ImageRequest.Builder {
    val image = ColorDrawable(color.toArgb()).asImage(true)
    return this
        .placeholder { image }
        .error { image }
}
