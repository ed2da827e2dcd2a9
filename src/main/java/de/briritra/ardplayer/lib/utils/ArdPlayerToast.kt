/*
 * Builds and shows a short custom toast whose title and icon are optional. Text, icon tint and
 * background colours depend on light mode, audio mode and an optional theme override. The most
 * recent toast is kept, so each new one cancels the previous toast before showing.
 */
package de.briritra.ardplayer.lib.utils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import kotlinx.serialization.Serializable

@Serializable
data class ArdPlayerToast(
    val icon: String?,
    val title: String?,
)

fun ardPlayerToast(context: Context, toast: ArdPlayerToast, lightMode: Boolean, audioMode: Boolean, theme: ArdPlayerThemeOverride?) {
    /**
     * A toast with neither a title nor an icon would show an empty bubble, so it is dropped.
     */
    if (toast.icon.isNullOrBlank() && toast.title.isNullOrBlank()) {
        Log.v("[Utils]", "invalid toast supplied, skipping")
        return
    }

    /**
     * This colour is used for the title and also to tint the icon.
     */
    val textColor = (if (lightMode) ArdPlayerColors.LightColorLightest else ArdPlayerColors.DarkColorLightest).getFrom(context, theme)
    val backgroundColor = (
        if (audioMode) {
            if (lightMode) ArdPlayerColors.LightColorDarkest else ArdPlayerColors.DarkColorDarkest
        } else {
            if (lightMode) ArdPlayerColors.LightColorTertiary else ArdPlayerColors.DarkColorTertiaryDark
        }
        ).getFrom(context, theme)

    /**
     * The layout is inflated without a parent. SRC_ATOP tints the background while keeping its
     * shape.
     */
    val contentView = LayoutInflater.from(context).inflate(R.layout.ardplayer_toast, null)
    (contentView.background).setColorFilter(PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP))

    val textView = contentView.findViewById<TextView>(R.id.toastText)!!
    if (!toast.title.isNullOrBlank()) {
        textView.text = toast.title
        textView.setTextColor(textColor)
    } else {
        textView.visibility = View.GONE
    }

    val imageView = contentView.findViewById<ImageView>(R.id.toastIcon)!!
    /**
     * The icon name maps to a drawable in the app package, for example "play" becomes
     * ardplayer_icon_play. getIdentifier returns 0 when no such drawable exists, so an unknown
     * name hides the icon just as a blank one does.
     */
    val drawableId = if (toast.icon.isNullOrBlank()) {
        0
    } else {
        context.resources.getIdentifier("ardplayer_icon_${toast.icon}", "drawable", context.packageName)
    }

    if (drawableId == 0) {
        imageView.visibility = View.GONE
    } else {
        imageView.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP))
        imageView.setImageResource(drawableId)
    }

    /**
     * Cancelling first makes rapid calls replace the visible toast instead of queueing behind it.
     */
    lastToast?.cancel()
    lastToast = Toast(context).apply {
        view = contentView
        duration = Toast.LENGTH_SHORT
        show()
    }
}

private var lastToast by weakReference<Toast>()
