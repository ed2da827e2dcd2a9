/*
 * Shows the player library's ArdPlayer composable in a FragmentActivity, using the player of a
 * background-service view model. The test plays the page's part by sending display-list events
 * through the loaded page's controller, and the user's part through Compose semantics. printScreen
 * dumps every text and content description in the unmerged semantics tree. printEvents prints the
 * sendEvent calls to the page evaluated since its last call, keeping its cursor in printedScripts.
 * The view model is kept in a field so the @After hook can pass it to ComposeApiTest.stopCastMenu
 * even after a failed step.
 */
package de.talsanor.sportschau.android

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.fragment.app.FragmentActivity

import de.briritra.ardplayer.lib.ArdPlayerBackgroundServiceViewModel
import de.briritra.ardplayer.lib.ComposeApiTest
import de.briritra.ardplayer.lib.PlayerPage
import de.briritra.ardplayer.lib.compose.ArdPlayer

import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Start example, Compose part: a Compose host shows the player library's ArdPlayer composable with the player of
 * its background service. The web player page is not part of the app, so this example does its part: it sends two
 * display lists of its own (one with a checkbox left empty, one changed by a delta update) and asks for the sheet.
 * It prints what the sheet shows on screen (the texts of the semantics tree), does what a user would, and prints
 * the events that went back to the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = Application::class)
class ComposeExample {

    @get:Rule
    val compose = createEmptyComposeRule()

    private var printedScripts = 0

    private var background: ArdPlayerBackgroundServiceViewModel? = null

    @After
    fun stopCastMenu() = ComposeApiTest.stopCastMenu(background)

    private fun printScreen() {
        compose.waitForIdle()
        // Matches every node in the unmerged tree, so texts inside merged buttons and rows are
        // listed one by one; content descriptions are bracketed to set them apart from texts.
        val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                (node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()) +
                    (node.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.map { "[$it]" } ?: emptyList())
            }
        println("  on screen: " + texts.joinToString(" | "))
    }

    private fun printEvents() {
        compose.waitForIdle()
        PlayerPage.Scripts.evaluated.drop(printedScripts).forEach { script ->
            Regex("""jsPlayer\.sendEvent\((.*)\) }""").find(script)?.let { println("  to the page: ${it.groupValues[1]}") }
        }
        // The cursor moves past non-matching scripts too, so no script is scanned twice.
        printedScripts = PlayerPage.Scripts.evaluated.size
    }

    @Test
    fun showsTwoDisplayListsOfThePageInTheArdPlayerComposable() {
        println("== a Compose host shows ArdPlayer(backgroundViewModel) with the service's player ==")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Stored in the field as soon as it exists, so the @After hook gets it even if a later
        // step fails.
        val background = ComposeApiTest.backgroundViewModel(activity).also { background = it }
        activity.setContent { ArdPlayer(backgroundViewModel = background) }
        compose.waitForIdle()
        // Throws if the view model's value is still null; the waitForIdle before it lets the
        // composition run its first pass.
        val page = ComposeApiTest.loadPage(background.viewModel.value!!)
        println("  player ${page.player.javaClass.simpleName}, shown=${page.player.isShown}, initialised=${page.player.isInitialised}")

        println("== the page sends its settings list, a checkbox left empty, and reveals the sheet ==")
        // This list includes a checkbox whose content is an empty string, one of the two cases the
        // example shows.
        page.controller("emitEvent", "BSNative.setList", SETTINGS)
        page.controller("emitEvent", "BSNative.BTM.reveal", "")
        printScreen()
        printEvents()

        println("== the user taps a button, moves the slider and picks an option ==")
        compose.onNodeWithText("Von vorn").performClick()
        // The slider is found by its content description and set to 80 on its 0 to 100 range
        // through the SetProgress action.
        compose.onNodeWithContentDescription("Lautstärke").performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        compose.onNodeWithText("English").performClick()
        printEvents()

        println("== the user closes the sheet; the page conceals it ==")
        // The user closes the sheet first and the page conceals it afterwards, in that order.
        compose.onNodeWithContentDescription("Schliessen").performClick()
        page.controller("emitEvent", "BSNative.BTM.conceal", "")
        printScreen()
        printEvents()

        println("== the page sends its programme list and reveals it ==")
        page.controller("emitEvent", "BSNative.setList", PROGRAMME)
        page.controller("emitEvent", "BSNative.BTM.reveal", "")
        printScreen()
        printEvents()

        println("== a delta update renames the show (its clips stay); the user taps the show, which opens its clips ==")
        // The delta keeps id show-1 but sends an empty children list; the clip tapped later is
        // found by its text only because the show's clips stayed in place.
        page.controller("emitEvent", "BSNative.deltaUpdateNode", """{"listId":"programme","delta":{"type":"x-RadioShow","id":"show-1",
            "isLive":false,"timeSlot":"09:00 - 12:00","content":"Der Vormittag","subtitle":"mit Anna","availableButtons":["news"],"children":[],"disabled":false}}""")
        printScreen()
        // Tapped by its new content text, so this step also fails if the delta did not rename the
        // show.
        compose.onNodeWithText("Der Vormittag").performClick()
        printScreen()
        println("== the user taps a clip of the show ==")
        compose.onNodeWithText("Nachrichten").performClick()
        printEvents()
    }

    companion object {
        /**
         * Complete BSNative.setList event payloads, passed as the event's data. SETTINGS holds one
         * node each of several kinds, from a heading to a loading indicator.
         */
        const val SETTINGS = """{"type":"BSNative.setList","data":{"id":"settings","title":"Einstellungen","showBack":false,"children":[
            {"type":"h","level":2,"content":"Wiedergabe"},
            {"type":"p","content":"Gilt für alle Sendungen."},
            {"type":"button","id":"restart","content":"Von vorn","primary":true},
            {"type":"checkbox","id":"autoplay","content":"","checked":false,"disabled":false},
            {"type":"slider","id":"volume","content":"Lautstärke","min":0,"max":100,"initial":50,"disabled":false,"children":[]},
            {"type":"selectGroup","content":"","children":[{"type":"select","id":"language","content":"Sprache","values":["Deutsch","English"],"enabled":[true,true],"selectedIndex":0}]},
            {"type":"chip","content":"Neu","highlight":true,"allowHtml":false},
            {"type":"textInput","id":"search","content":"Suche"},
            {"type":"loadingIndicator","id":"more","content":"Weitere Einstellungen laden"}]}}"""

        /**
         * Unlike SETTINGS, this list has showBack set to true; the show nests its clip as a child,
         * and the later delta update leaves that clip in place.
         */
        const val PROGRAMME = """{"type":"BSNative.setList","data":{"id":"programme","title":"Programm","showBack":true,"children":[
            {"type":"x-RadioShow","id":"show-1","isLive":false,"timeSlot":"09:00 - 12:00","content":"Am Morgen","subtitle":"mit Anna","availableButtons":["news"],"disabled":false,
             "children":[{"type":"x-RadioClip","id":"clip-1","content":"Nachrichten","subtitle":"9 Uhr","isLive":false,"clipType":"news","isPlaying":false,"time":"09:00","disabled":false}]},
            {"type":"jumpmark","id":"mark-1","content":"Interview","subtitle":"Sport am Morgen","highlightTime":"10:15"},
            {"type":"teaser","id":"teaser-1","content":"Die Woche im Sport","image":"","duration":"45 Min."},
            {"type":"multiStreamEntry","id":"stream-1","content":"Konferenz","image":"","startTime":"2030-05-01T13:30:00Z"}]}}"""
    }
}
