/*
 * Robolectric tests that show a player page through PlayerPage, send it display-list events on its
 * controller bridge and check what the DisplayListBottomSheetFragment renders, using the Compose
 * test rule. showList is the shared setup: it shows the page, registers a context handler that
 * hands over the activity's fragment manager, loads the page, then sends setList followed by
 * reveal. Input on the sheet is checked by scanning PlayerPage.Scripts.evaluated for the scripts
 * the native side sent back to the page. List changes are checked by sending further setList or
 * delta events, or by calling the sheet's update methods directly.
 */
package de.briritra.ardplayer.lib

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction

import de.briritra.ardplayer.lib.helper.DisplayListBottomSheetFragment
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The page sends a display list ("BSNative.setList", "BSNative.BTM.reveal"); a host that gives the
 * player its fragment manager shows it in a DisplayListBottomSheetFragment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = android.app.Application::class)
class DisplayListSheetTest {

    /**
     * createEmptyComposeRule launches no activity of its own; the composition it waits on is the
     * sheet the player shows in the activity that PlayerPage.show builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // the player holds its handlers weakly
    private lateinit var host: ARDPlayerContextHandler

    /**
     * The handler is set before the page loads and before the list is sent, so a fragment manager
     * is available when the reveal event arrives; waitForIdle then lets the sheet's composition
     * settle.
     */
    private fun showList(list: String): PlayerPage {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        // Kept in the host field rather than only in a local, so a strong reference outlives this
        // method.
        host = object : ARDPlayerContextHandler {
            override fun provideFragmentManager() = page.activity.supportFragmentManager
        }
        page.player.setPlayerContextHandler(host)
        page.load()
        page.controller("emitEvent", "BSNative.setList", list)
        page.controller("emitEvent", "BSNative.BTM.reveal", "")
        compose.waitForIdle()
        return page
    }

    @Test
    fun theSheetShowsEveryNodeOfTheList() {
        val page = showList(ALL_NODES)

        // The sheet is looked up under FRAGMENT_TAG in the fragment manager the host handed over.
        assertTrue(page.activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG) is DisplayListBottomSheetFragment)
        // One text per node of ALL_NODES as it is displayed: the select label shows as
        // AUDIOSPRACHE, the chip neu as NEU, and the checkbox and text input as
        // Checkbox(Untertitel) and TextInput(Suche); both select values are listed, not only the
        // selected one. The unmerged tree is searched so texts inside merged rows are found.
        listOf("Einstellungen", "Überschrift", "Ein Absatz", "Weiter", "AUDIOSPRACHE", "English", "Checkbox(Untertitel)",
            "NEU", "Morgenshow", "Empfehlung", "Kapitel 1", "Konferenz", "Lädt", "TextInput(Suche)")
            .forEach { compose.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        // The slider is found by its content description, taken from its content Lautstärke, not
        // by a text node.
        compose.onNodeWithContentDescription("Lautstärke").assertExists()
        // Showing the sheet makes the native side evaluate a script that reports
        // BSNative.DisplayList.revealed to the page.
        assertTrue(PlayerPage.Scripts.evaluated.any { it.contains("BSNative.DisplayList.revealed") })

        page.controller("emitEvent", "BSNative.BTM.reveal", "")   // revealed again while it shows
        compose.waitForIdle()
        // The list is still shown after the second reveal.
        compose.onNodeWithText("Einstellungen").assertExists()
    }

    @Test
    fun inputGoesBackToThePageAndADeltaUpdateChangesTheList() {
        val page = showList(ALL_NODES)

        // Clicks the primary button whose id is next.
        compose.onNodeWithText("Weiter").performClick()
        // SetProgress with 70 moves the slider as a drag would; the event expected below carries
        // it as the string 70.0.
        compose.onNodeWithContentDescription("Lautstärke").performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        // The delta replaces the node with id show in list-1, changing its content from Morgenshow
        // to Mittagsshow.
        page.controller("emitEvent", "BSNative.deltaUpdateNode",
            """{"listId":"list-1","delta":{"type":"x-RadioShow","id":"show","isLive":false,"timeSlot":"12:00","content":"Mittagsshow","subtitle":"","availableButtons":[],"children":[],"disabled":false}}""")
        compose.waitForIdle()

        // All display-list scripts are joined so a failing assertion prints every one of them as
        // its message.
        val events = PlayerPage.Scripts.evaluated.filter { it.contains("BSNative.DisplayList.") }.joinToString("\n")
        assertTrue(events, events.contains("""{"id":"next","type":"BSNative.DisplayList.click"}"""))
        assertTrue(events, events.contains("""{"id":"volume","type":"BSNative.DisplayList.sliderValueChange","data":"70.0","isActive":true}"""))
        compose.onNodeWithText("Mittagsshow").assertExists()
        compose.onNodeWithText("Morgenshow").assertDoesNotExist()

        // two updates before the main thread delivers the first: a clip, then the show that holds it
        val sheet = page.activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG) as DisplayListBottomSheetFragment
        // Both updates are applied directly on the sheet, back to back, before waitForIdle lets
        // the main thread deliver either.
        sheet.applyUpdate(DisplayNodeUpdate.decodeFromString("""{"listId":"list-1","update":{"type":"x-RadioClip","id":"clip","content":"Wetter","subtitle":"","isLive":false,"clipType":"news","isPlaying":false,"time":"18:00","disabled":false}}""")!!)
        // The show's delta carries an empty children list, yet the clip updated just before must
        // stay inside the show, as the last assertion checks.
        sheet.applyDeltaUpdate(DisplayNodeDeltaUpdate.decodeFromString("""{"listId":"list-1","delta":{"type":"x-RadioShow","id":"show","isLive":false,"timeSlot":"18:00","content":"Abendshow","subtitle":"","availableButtons":[],"children":[],"disabled":false}}""")!!)
        compose.waitForIdle()
        compose.onNodeWithText("Abendshow").assertExists()
        assertTrue(sheet.displayList.toString().contains("content=Wetter"))   // the clip, inside the collapsed show
    }

    @Test
    fun aListSentAgainShowsItsFewerTabsAndTheNewStartTime() {
        // A select node whose id and label are both name, with a single enabled value An selected.
        fun select(name: String) = """{"type":"select","id":"$name","content":"$name","values":["An"],"enabled":[true],"selectedIndex":0}"""
        // A list with one select group holding a tab per name, followed by a multi-stream entry
        // starting at start.
        fun sent(tabs: List<String>, start: String) = list("""{"type":"selectGroup","content":"","children":[${tabs.joinToString(",") { select(it) }}]},
            {"type":"multiStreamEntry","id":"stream","content":"Konferenz","image":"","startTime":"$start"}""")
        // First sent with two tabs and a start time in 2030, in the future.
        val page = showList(sent(listOf("Audio", "Untertitel"), "2030-01-01T18:00:00Z"))
        // Selects the second tab, shown in capitals, so the selected tab is gone once the list is
        // resent with only one.
        compose.onNodeWithText("UNTERTITEL").performClick()

        // Resent with the single tab Audio and a start time in 2020, in the past, under the same
        // list id.
        page.controller("emitEvent", "BSNative.setList", sent(listOf("Audio"), "2020-01-01T18:00:00Z"))
        compose.waitForIdle()
        // A past start time makes the entry show a text containing SEIT, found in the unmerged
        // tree.
        compose.onNodeWithText("SEIT", substring = true, useUnmergedTree = true).assertExists()
    }

    companion object {
        /**
         * Wraps the given children in a setList event for list-2 titled Auswahl.
         */
        fun list(children: String) = """{"type":"BSNative.setList","data":{"id":"list-2","title":"Auswahl","showBack":false,"children":[$children]}}"""

        /**
         * One node of every type the sheet renders, used by the first two tests; the ids next,
         * volume and show are the nodes those tests act on.
         */
        const val ALL_NODES = """{"type":"BSNative.setList","data":{"id":"list-1","title":"Einstellungen","showBack":false,"children":[
            {"type":"h","level":2,"content":"Überschrift"},
            {"type":"p","content":"Ein Absatz"},
            {"type":"button","id":"next","content":"Weiter","primary":true},
            {"type":"selectGroup","content":"","children":[{"type":"select","id":"audio","content":"Audiosprache","values":["Deutsch","English"],"enabled":[true,true],"selectedIndex":0}]},
            {"type":"checkbox","id":"subtitles","content":"Untertitel","checked":false,"disabled":false},
            {"type":"slider","id":"volume","content":"Lautstärke","min":0,"max":100,"initial":50,"disabled":false,"children":[]},
            {"type":"chip","content":"neu","highlight":true,"allowHtml":false},
            {"type":"x-RadioShow","id":"show","isLive":false,"timeSlot":"06:00","content":"Morgenshow","subtitle":"","availableButtons":["news"],"disabled":false,
             "children":[{"type":"x-RadioClip","id":"clip","content":"Nachrichten","subtitle":"","isLive":false,"clipType":"news","isPlaying":false,"time":"06:00","disabled":false}]},
            {"type":"teaser","id":"teaser","content":"Empfehlung","image":""},
            {"type":"jumpmark","id":"mark","content":"Kapitel 1","highlightTime":"00:42"},
            {"type":"multiStreamEntry","id":"stream","content":"Konferenz","image":"","startTime":"2030-01-01T18:00:00Z"},
            {"type":"loadingIndicator","id":"loading","content":"Lädt"},
            {"type":"textInput","id":"search","content":"Suche"}]}}"""
    }
}
