/*
 * Robolectric tests of the library's Compose entry points in a FragmentActivity whose content each
 * test sets. Each test gets the player from the background-service view model, configures it with
 * loadPage so that PlayerPage plays the page, then drives the page with controller calls. It
 * checks Compose nodes, view positions and the scripts sent back. The rule waits for Compose to
 * settle between steps, and stopCastMenu runs after every test.
 */
package de.briritra.ardplayer.lib

import android.app.Application
import android.content.Context
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider

import de.briritra.ardplayer.lib.compose.ArdPlayer
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.ArdPlayerTheme
import de.briritra.ardplayer.lib.compose.ArdPlayerThemeOverride
import de.briritra.ardplayer.lib.compose.LocalThemeOverride
import de.briritra.ardplayer.lib.compose.layouts.ArdPlayerStickyAudioScaffold
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library's Compose API as a Compose host uses it, with the service's player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = Application::class)
class ComposeApiTest {

    /**
     * An empty rule: it only waits and finds nodes, while the activity is built below and each
     * test sets its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Kept so the After step can switch the Cast menu off; it stays null when a test builds no
     * background view model.
     */
    private var background: ArdPlayerBackgroundServiceViewModel? = null

    @After
    fun stopCastMenu() = stopCastMenu(background)

    @Test
    fun theArdPlayerComposableShowsThePlayerAndOpensItsSheetsAsBottomSheetDialog() {
        val background = backgroundViewModel(activity).also { background = it }
        // No explicit viewModel is passed, so the composable takes the player from background.
        activity.setContent { ArdPlayer(backgroundViewModel = background) }
        compose.waitForIdle()
        val page = loadPage(background.viewModel.value!!)
        // Attached and visible shows that the composable placed the service's player view.
        assertTrue(page.player.isAttachedToWindow && page.player.visibility == View.VISIBLE)

        // The page sends a list sheet with one button and reveals it. Compose then shows the title
        // and the button, and clicks on the button and the close icon go back to the page as
        // DisplayList scripts.
        page.controller("emitEvent", "BSNative.setList", """{"type":"BSNative.setList","data":{"id":"speed","title":"Geschwindigkeit","showBack":false,
            "children":[{"type":"button","id":"fast","content":"1,5x"}]}}""")
        page.controller("emitEvent", "BSNative.BTM.reveal", "")
        compose.waitForIdle()
        compose.onNodeWithText("Geschwindigkeit").assertExists()
        compose.onNodeWithText("1,5x").performClick()
        compose.onNodeWithContentDescription("Schliessen").performClick()
        compose.waitForIdle()

        // Three scripts are expected: the click with the button's id, the close, and the revealed
        // notice.
        val events = PlayerPage.Scripts.evaluated.filter { it.contains("BSNative.DisplayList.") }
        assertTrue(events.toString(), events.any { it.contains("""{"id":"fast","type":"BSNative.DisplayList.click"}""") })
        assertTrue(events.toString(), events.any { it.contains("{type: 'BSNative.DisplayList.close'}") })
        assertTrue(events.toString(), events.any { it.contains("{type: 'BSNative.DisplayList.revealed'}") })
    }

    @Test
    fun aNewViewModelAndNewInsetsReachThePlayerTheComposableShows() {
        val first = backgroundViewModel(activity).also { background = it }.viewModel.value!!
        // Repeats the binding step of backgroundViewModel before the second view model is created.
        PlayerPage.boundPlayerService()
        // The key "second" yields a view model distinct from the activity's default one.
        val second = ViewModelProvider(activity)["second", ArdPlayerBackgroundServiceViewModel::class.java].also { PlayerPage.idle() }.viewModel.value!!
        val model = mutableStateOf(first)
        val insets = mutableStateOf(WindowInsets(0, 0, 0, 0))
        activity.setContent { ArdPlayer(viewModel = model.value, insets = insets.value, useChromecast = false) }
        compose.waitForIdle()
        // Swapping the state recomposes ArdPlayer with the second model. Its player must end up
        // attached and the first one's detached.
        model.value = second
        compose.waitForIdle()
        val page = loadPage(second)

        // A bottom inset of 40 reaches the page as setSafeInset(0, 0, 40, 0): WindowInsets takes
        // left, top, right, bottom, while the page's third argument gets the bottom.
        insets.value = WindowInsets(0, 0, 0, 40)
        // Once the page says it handles back navigation, a back press goes to it as
        // NavControl.backPressed.
        page.controller("updateStateBool", "willHandleBackNav", true)
        activity.onBackPressedDispatcher.onBackPressed()
        page.controller("emitEvent", "BSNative.setList", """{"type":"BSNative.setList","data":{"id":"speed","title":"Geschwindigkeit","showBack":false,"children":[]}}""")
        page.controller("emitEvent", "BSNative.BTM.reveal", "")
        compose.waitForIdle()
        val scripts = PlayerPage.Scripts.evaluated.joinToString("\n")
        // All five checks sit in one list, so a failure shows every result at once.
        assertEquals(listOf(true, false, true, true, true), listOf(second.playerInstance.isAttachedToWindow, first.playerInstance.isAttachedToWindow,
            scripts.contains("setSafeInset(0, 0, 40, 0)"), scripts.contains("NavControl.backPressed"),
            compose.onAllNodesWithText("Geschwindigkeit").fetchSemanticsNodes().isNotEmpty()))
    }

    @Test
    fun theStickyAudioScaffoldMovesItsPlayerSheetBetweenCollapsedAndExpanded() {
        val (model, page) = scaffold()
        val content = activity.findViewById<View>(android.R.id.content)!!
        // Until the page asks for a sheet state, the scaffold keeps the player invisible.
        assertEquals(View.INVISIBLE, page.player.visibility)

        page.controller("emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"collapsed"}""")
        compose.waitForIdle()
        assertEquals(ArdPlayerLayoutState.COLLAPSED, model.layoutController!!.currentLayoutState)
        assertEquals(View.VISIBLE, page.player.visibility)
        // When collapsed, the player's top lies the collapsed height above the content's bottom.
        // For example, 800 px of content and 60 dp at density 2 give 680 px, checked within 1 px.
        assertEquals(content.height - GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT.value * activity.resources.displayMetrics.density,
            (top(page.player) - top(content)).toFloat(), 1f)

        // Pressing the mini player expands the sheet up to the content's top, and the scaffold's
        // own content stays in the tree.
        page.controller("emitEvent", "Player.MINI_PLAYER_PRESSED", "")
        compose.waitForIdle()
        assertEquals(ArdPlayerLayoutState.EXPANDED, model.layoutController!!.currentLayoutState)
        assertEquals(top(content), top(page.player))
        compose.onNodeWithText("Sendungen").assertExists()
    }

    @Test
    fun aUsersSwipeMovesTheSheetUpButNotPastCollapsed() {
        val (model, page) = scaffold()
        page.controller("emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"collapsed"}""")
        compose.waitForIdle()

        // A short downward swipe near the bottom cannot take the sheet below collapsed. An upward
        // swipe from the bottom to the centre expands it.
        compose.onRoot().performTouchInput { swipeDown(bottom - 40f, bottom) }
        compose.waitForIdle()
        assertEquals(ArdPlayerLayoutState.COLLAPSED, model.layoutController!!.currentLayoutState)
        compose.onRoot().performTouchInput { swipeUp(bottom - 10f, centerY) }
        compose.waitForIdle()
        assertEquals(ArdPlayerLayoutState.EXPANDED, model.layoutController!!.currentLayoutState)
    }

    @Test
    fun theThemeGivesTheAttributeColoursLightModeAndAnOverride() {
        val seen = mutableListOf<Color>()
        activity.setContent {
            // Each theme records the primary colour it provides. The override replaces only the
            // dark primary, and ArdPlayerColors.colorPrimary follows it as well.
            ArdPlayerTheme(lightMode = false) { seen += MaterialTheme.colors.primary }
            ArdPlayerTheme(lightMode = true) { seen += MaterialTheme.colors.primary }
            CompositionLocalProvider(LocalThemeOverride provides ArdPlayerThemeOverride(mapOf(ArdPlayerColors.DarkColorPrimary to Color.Red))) {
                ArdPlayerTheme(lightMode = false) { seen += MaterialTheme.colors.primary; seen += ArdPlayerColors.colorPrimary }
            }
        }
        compose.waitForIdle()

        // The order follows composition order: dark default, light default, then the override's
        // red twice.
        assertEquals(listOf(Color(activity.getColor(R.color.ardPlayerColorPrimaryDefault)),
            Color(activity.getColor(R.color.ardPlayerLightModeColorPrimaryDefault)), Color.Red, Color.Red), seen)
    }

    /** The host shows the sticky audio scaffold with its content and the service's player. */
    private fun scaffold(): Pair<ArdPlayerBaseViewModel, PlayerPage> {
        val background = backgroundViewModel(activity).also { background = it }
        activity.setContent { ArdPlayerStickyAudioScaffold(model = background.viewModel.value) { Text("Sendungen") } }
        compose.waitForIdle()
        return background.viewModel.value!!.let { it to loadPage(it) }
    }

    /**
     * The y of the view's top edge in window coordinates.
     */
    private fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    companion object {
        /**
         * The host's view model (the activity's), bound to ArdPlayerService: the system's part, handing
         * the service's binder over, is done here.
         */
        fun backgroundViewModel(activity: FragmentActivity): ArdPlayerBackgroundServiceViewModel {
            val app = ApplicationProvider.getApplicationContext<Application>()
            PlayerPage.boundPlayerService()
            // the system's media router, which the player's Cast menu (androidx MediaRouter) asks for routes
            app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
            PlayerPage.newMediaRouter()
            // The tests read viewModel.value with !! right after this returns, so it relies on
            // idle() having let the binding finish.
            return ViewModelProvider(activity)[ArdPlayerBackgroundServiceViewModel::class.java].also { PlayerPage.idle() }
        }

        /**
         * The player's Cast menu registered with androidx's process-wide media router, whose platform
         * provider outlives the test (Robolectric resets the system's router): it leaves it, and the
         * next test starts a new one.
         */
        fun stopCastMenu(background: ArdPlayerBackgroundServiceViewModel?) {
            // Switching useChromecast off and idling lets the Cast menu leave the router before
            // the global router is reset. With no view model, only the reset runs.
            background?.viewModel?.value?.useChromecast?.value = false
            PlayerPage.idle()
            MediaRouter.resetGlobalRouter()
        }

        /** The host configures the view model's player; the page loads and creates its player. */
        @OptIn(UnstableArdPlayerAPI::class)
        fun loadPage(model: ArdPlayerBaseViewModel): PlayerPage {
            // An empty config and the media collection from ExoArdPlayerTest. The !! turns a
            // failed decode into an immediate failure.
            model.setConfig(PlayerConfig.decodeFromString("{}")!!, MediaCollection.decodeFromString(ExoArdPlayerTest.MC)!!)
            // load() runs the page so the player is initialised before the test drives it.
            return PlayerPage.of(model.playerInstance).also { it.load() }
        }
    }
}
