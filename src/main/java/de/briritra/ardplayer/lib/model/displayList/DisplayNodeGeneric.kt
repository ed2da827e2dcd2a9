/*
 * Base for text nodes: parseContent turns the trimmed content into an AnnotatedString, parsing
 * HTML only when allowHtml is true.
 */
package de.briritra.ardplayer.lib.model.displayList

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import de.briritra.ardplayer.lib.compose.utils.parseHTML
import kotlinx.serialization.Serializable

/**
 * Gemeinsamer Typ für Text-Anzeigen
 */
@Serializable
sealed class DisplayNodeGeneric : DisplayNodeBase() {
    /**
     * remember has no keys, so the result is computed once at this call site and then reused.
     */
    @Composable
    fun parseContent(perform: (String) -> String = { it }) = remember {
        // Both false and null take the plain-text branch.
        when (allowHtml) {
            true -> content.orEmpty().trim().parseHTML(perform)
            else -> AnnotatedString(perform(content.orEmpty().trim()))
        }
    }

    abstract val allowHtml: Boolean?
}
