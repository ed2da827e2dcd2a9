/*
 * Robolectric tests that drive the player through the services a host uses: the background-service
 * view model, the foreground service, the media session, and the playlist, settings and toast
 * paths. Each test gets a player, loads its page through PlayerPage, then drives it from the
 * native side (view model calls, or media-session binder calls through systemMediaControl) or from
 * the page side (PlayerPage.controller calls into the bridge). Results are checked against the
 * scripts recorded by the PlayerPage.Scripts shadow, the player's own state, or Robolectric
 * shadows of the service and toast. Tests call PlayerPage.idle after steps whose effects are
 * posted, before asserting on them.
 */
package de.briritra.ardplayer.lib

import android.app.Application
import android.media.session.MediaSession
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem
import de.briritra.ardplayer.lib.model.SettingsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.lang.ref.Reference

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerPage.Scripts::class], application = Application::class)
@OptIn(UnstableArdPlayerAPI::class)
class PlayerServicesTest {

    /**
     * JUnit creates a new instance for each test, so these are fresh per test; service is the
     * bound service whose binder the view model receives.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = PlayerPage.boundPlayerService()

    /** The host's view model, as a host gets it; the system hands the bound service's binder over. */
    private fun backgroundViewModel(): ArdPlayerBackgroundServiceViewModel {
        // A new ViewModelStore on each call means each call gets its own view model instance
        // rather than a shared one.
        val model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[ArdPlayerBackgroundServiceViewModel::class.java]
        // Idling lets the posted service connection complete, so viewModel.value is set by the
        // time callers read it.
        PlayerPage.idle()
        return model
    }

    /**
     * The most recent script the page evaluated; an assertion on it holds only if nothing else ran
     * after the step under test.
     */
    private fun lastScript() = PlayerPage.Scripts.evaluated.last()

    @Test
    fun theBackgroundServiceViewModelBindsTheServiceAndHandsOutItsPlayer() {
        val model = backgroundViewModel()

        val player = model.viewModel.value!!.playerInstance
        // The player from the service's binder must be the very object the view model hands out;
        // assertSame checks identity, not equality.
        assertSame((service.onBind(null) as ArdPlayerService.VideoServiceBinder).playerInstance, player)
        // The player also refers back to the service as its foregroundService, which the
        // background-playback test below depends on.
        assertSame(service, player.foregroundService)
    }

    @Test
    fun aViewModelCreatesAndDrivesItsPlayer() {
        val model = backgroundViewModel().viewModel.value!!
        val page = PlayerPage.of(model.playerInstance)

        // PC and MC are ExoArdPlayerTest's config and collection fixtures; the !! makes a failed
        // decode stop the test here.
        model.setConfig(PlayerConfig.decodeFromString(ExoArdPlayerTest.PC)!!, MediaCollection.decodeFromString(ExoArdPlayerTest.MC)!!)
        // The loaded page text embeds the collection as a const mc object, so finding its id shows
        // the collection reached the page.
        assertTrue(page.load().contains("const mc = {\"id\":\"clip-1\""))

        // Each command runs only after idling, and the last script must then be the matching
        // jsPlayer call, play first and pause second.
        model.play()
        PlayerPage.idle()
        assertTrue(lastScript().contains("jsPlayer.play()"))
        model.pause()
        PlayerPage.idle()
        assertTrue(lastScript().contains("jsPlayer.pause()"))
    }

    @Test
    fun playbackGoesOnWhenTheActivityStopsWhilePlayingInTheForegroundService() {
        val player = backgroundViewModel().viewModel.value!!.playerInstance
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // the host shows the service's player and stops it with its activity, as ArdPlayerFragment does
        activity.get().setContentView(player)
        activity.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = player.onStop()
        })
        player.setConfig(PlayerConfig.decodeFromString(ExoArdPlayerTest.PC), MediaCollection.decodeFromString(ExoArdPlayerTest.MC))
        val page = PlayerPage.of(player)
        page.load()
        // The page asks the bridge for the ExoPlayer media element, then loads and starts a clip
        // on it directly, as the page script would.
        val element = page.controller("getVideoView", "ExoPlayer") as ExoplayerMediaElement
        element.setMediaItem("http://localhost:1/clip.mp4", "video/mp4", "Clip", 0.0, false)
        element.play()
        // Only once the page reports isPlaying do the checks below expect the service active, with
        // "Clip" as its notification title.
        page.controller("updateStateBool", "isPlaying", true)

        assertTrue(service.isActive)
        assertEquals("Clip", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title").toString())

        // Counts the scripts so far, so the last check looks only at scripts evaluated after the
        // activity stops.
        val scripts = PlayerPage.Scripts.evaluated.size
        // Stopping the activity calls player.onStop through the observer above; while the service
        // plays, the ExoPlayer must keep playWhenReady, stay unreleased, and the page must get no
        // pause.
        activity.pause().stop()
        PlayerPage.idle()

        val exo = page.exoPlayer()
        assertTrue(exo.playWhenReady)
        assertFalse(exo.isReleased)
        assertFalse(PlayerPage.Scripts.evaluated.drop(scripts).any { it.contains("jsPlayer.pause()") })
    }

    @Test
    fun mediaSessionControlsReachThePlayerAndItsStateFollows() {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        page.load()
        // A controller on the player's session token reads the playback state the player
        // publishes, as an outside client would.
        val controller = MediaControllerCompat(app, page.player.mediaSession.sessionToken!!)

        systemMediaControl(page.player, "onPlay")
        assertTrue(lastScript().contains("jsPlayer.play()"))
        // The session state follows the state the page reports, not the command: STATE_PLAYING is
        // expected only after isPlaying true comes back.
        page.controller("updateStateBool", "isPlaying", true)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)

        systemMediaControl(page.player, "onPause")
        assertTrue(lastScript().contains("jsPlayer.pause()"))
        page.controller("updateStateBool", "isPlaying", false)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)
    }

    @Test
    fun aPlaylistAdvancesToItsNextItem() {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        val indices = mutableListOf<Int>()
        val handler = object : ARDPlayerPlaylistHandler {
            override fun onPlaylistCurrentIndexChanged(index: Int) { indices.add(index) }
        }
        page.player.setPlayerPlaylistHandler(handler)
        page.load()
        page.player.playlist = Playlist(listOf(PlaylistItem("clip-1", "Clip"), PlaylistItem("clip-2", "Next clip")))
        PlayerPage.idle()
        // Setting the playlist sends the page a Playlist.set event whose items begin with the
        // first item's id.
        assertTrue(lastScript().contains("jsPlayer.sendEvent({\"type\":\"Playlist.set\",\"items\":[{\"id\":\"clip-1\""))

        // A next command from the system only asks the page for index 1; the player's own index
        // changes when the page answers with Playlist.currentIndexChanged.
        systemMediaControl(page.player, "onNext")
        assertTrue(lastScript().contains("jsPlayer.sendEvent({\"type\":\"Playlist.setCurrentIndex\",\"currentIndex\":1})"))
        page.controller("emitEvent", "Playlist.currentIndexChanged", "{\"currentIndex\":1}")
        // The handler sees the change once, with index 1.
        assertEquals(listOf(1), indices)
        assertEquals(1, page.player.playlist!!.currentIndex)
        // Keeps the handler reachable up to here, so a weakly held handler cannot be collected
        // before the page's event arrives.
        Reference.reachabilityFence(handler)
    }

    @Test
    fun aSettingsChangeOnThePageReachesTheSettingsHandler() {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        val changes = mutableListOf<Pair<MediaType, SettingsStorage>>()
        // the player holds its handlers weakly: the host keeps its own
        val handler = object : ARDPlayerSettingsHandler {
            override fun onSettingsChanged(media: MediaType, data: SettingsStorage) { changes.add(media to data) }
        }
        page.player.setPlayerSettingsHandler(handler)
        page.load()

        // The page reports settings for media "video" as a JSON map of setting keys.
        page.controller("onSettingsChanged", "video", "{\"SUBTITLE_ENABLED\":true,\"SUBTITLE_LANGUAGE\":\"de\"}")

        // "video" maps to MediaType.VIDEO, and the keys SUBTITLE_ENABLED and SUBTITLE_LANGUAGE map
        // onto the SettingsStorage fields.
        assertEquals(listOf(MediaType.VIDEO to SettingsStorage(subtitleEnabled = true, subtitleLanguage = "de")), changes)
        Reference.reachabilityFence(handler)
    }

    @Test
    fun aToastShowsItsTextAndIcon() {
        val page = PlayerPage.show(ExoArdPlayerTest.PC, ExoArdPlayerTest.MC)
        page.load()

        // A Notify.toast event carries an icon name and a title.
        page.controller("emitEvent", "Notify.toast", "{\"icon\":\"close\",\"title\":\"Removed from the list\"}")

        val toast = ShadowToast.getLatestToast().view!!
        assertEquals("Removed from the list", toast.findViewById<TextView>(R.id.toastText)!!.text.toString())
        // The icon name "close" resolves to ardplayer_icon_close, checked through the resource id
        // the shadowed drawable was created from.
        assertEquals(R.drawable.ardplayer_icon_close, shadowOf(toast.findViewById<ImageView>(R.id.toastIcon)!!.drawable).createdFromResId)
    }

    companion object {
        /**
         * The system's part: a media control (notification, headset, lock screen) reaches the
         * player's media session through the session's binder, as the media session service calls it.
         */
        fun systemMediaControl(player: AbstractArdPlayer<*>, control: String, vararg args: Any) {
            // Reads the compat session behind the player's media session from a private field;
            // this needs mediaSession to be an ArdPlayerMediaSessionImpl with a field named
            // session.
            val compat = ArdPlayerMediaSessionImpl::class.java.getDeclaredField("session")
                .apply { isAccessible = true }.get(player.mediaSession) as MediaSessionCompat
            // mCbStub is the framework MediaSession's binder stub, which receives controls from
            // outside the app, so calling it takes the same path a system control takes.
            val binder = MediaSession::class.java.getDeclaredField("mCbStub")
                .apply { isAccessible = true }.get(compat.mediaSession)
            // The method is picked by name alone; the first three arguments give a calling package
            // and two ids, and the control's own args follow them.
            binder.javaClass.methods.first { it.name == control }.invoke(binder, "com.android.systemui", 1, 1000, *args)
            // Controls reach the session's callback asynchronously, so idling lets them reach the
            // page before the caller asserts.
            PlayerPage.idle()
        }
    }
}
