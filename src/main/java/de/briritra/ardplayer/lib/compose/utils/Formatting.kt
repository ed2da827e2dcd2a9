/*
 * Turns durations and HTML into display text for Compose. A duration becomes a German relative
 * time label whose fields are padded by zeroPadded. HTML is parsed by HtmlCompat into a Spanned,
 * and toAnnotatedString copies its style spans onto an AnnotatedString.
 */
package de.briritra.ardplayer.lib.compose.utils

import android.graphics.Typeface
import android.text.ParcelableSpan
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat
import kotlin.math.pow
import kotlin.time.Duration

/**
 * Negative durations start with "In" and all others, zero included, with "Seit". Under one hour
 * the label is MM:SS Min.; from one hour on it is HH:MM Std., so seconds are dropped. Example: 1 h
 * 5 min 30 s gives "Seit 01:05 Std.", and minus 90 s gives "In 01:30 Min.".
 */
internal val Duration.formattedTimeOffsetString: String
    get() {
        val absolute = absoluteValue
        val hours = absolute.inWholeHours
        // Each field is the remainder within the next larger unit, taken from the absolute value
        // so that the sign only picks the prefix.
        val minutes = absolute.inWholeMinutes - 60*hours
        val seconds = absolute.inWholeSeconds - 60*absolute.inWholeMinutes
        return buildString {
            if (isNegative()) { append("In ") } else { append("Seit ")}
            if (hours > 0) {
                append(hours.zeroPadded())
                append(":")
            }
            append(minutes.zeroPadded())
            if (hours <= 0) {
                append(":")
                append(seconds.zeroPadded())
                append(" Min.")
            } else {
                append(" Std.")
            }
        }
    }

/**
 * Adds one zero per missing digit by recursing with one digit fewer. Example: 7 with digits 3 is
 * below 100, so the result is "0" plus 7.zeroPadded(2), which is "007". Digits of 1 or less return
 * the plain number.
 */
internal fun Long.zeroPadded(digits: Int = 2): String {
    if (digits == 2) {
        if (this < 10) {
            return "0$this"
        }
    } else if (digits > 1 && toFloat() < 10f.pow(digits - 1)) {
        return "0${zeroPadded(digits - 1)}"
    }
    return toString()
}

internal fun String.parseHTML(transformer: (String) -> String = { it }): AnnotatedString = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toAnnotatedString(transformer)

/**
 * Span offsets are read from the untransformed text, so the transformer must keep every character
 * at the same position or the styles land on other characters. Spans other than bold, italic,
 * bold-italic, underline, foreground colour and background colour are ignored.
 */
internal fun Spanned.toAnnotatedString(transformer: (String) -> String = { it }): AnnotatedString = buildAnnotatedString {
    append(transformer(toString()))

    getSpans(0, length, ParcelableSpan::class.java).forEach { span ->
        val start = getSpanStart(span)
        val end = getSpanEnd(span)

        when (span) {
            is StyleSpan -> when (span.style) {
                Typeface.BOLD -> addStyle(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    start = start,
                    end = end
                )
                Typeface.ITALIC -> addStyle(
                    SpanStyle(fontStyle = FontStyle.Italic),
                    start = start,
                    end = end
                )
                Typeface.BOLD_ITALIC -> addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic,
                    ),
                    start = start,
                    end = end
                )
            }

            is UnderlineSpan -> addStyle(
                SpanStyle(textDecoration = TextDecoration.Underline),
                start = start,
                end = end
            )

            is ForegroundColorSpan -> addStyle(
                SpanStyle(color = Color(span.foregroundColor)),
                start = start,
                end = end
            )

            is BackgroundColorSpan -> addStyle(
                SpanStyle(background = Color(span.backgroundColor)),
                start = start,
                end = end
            )
        }
    }
}
