/*
 * Robolectric tests of the ExoArdPlayer that ArdPlayerFragment creates, driven through PlayerPage.
 * Each test shows the fragment with PC and a collection, plays the web page's part by calling the
 * controller bridge, and checks either the player's state or the scripts recorded in
 * PlayerPage.Scripts.evaluated. The covered path runs from creation through the create script that
 * load answers, the ExoPlayer media element, event delivery to a registered handler and teardown,
 * to commands queued before initialisation. PC and MC are package-visible so the other tests of
 * the package show pages with them too.
 */
package de.briritra.ardplayer.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.exoplayer.ExoPlayer;

import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement;
import de.briritra.ardplayer.lib.model.FormatKt;
import de.briritra.ardplayer.lib.model.MediaCollection;
import de.briritra.ardplayer.lib.model.MediaType;
import de.briritra.ardplayer.lib.model.SettingsStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.Scripts.class, application = android.app.Application.class)
public class ExoArdPlayerTest {

    /**
     * An empty JSON object as player config.
     */
    static final String PC = "{}";
    /**
     * A collection with one main MP4 stream and a preview image on localhost; the tests only
     * compare these URLs as strings.
     */
    static final String MC = "{\"id\":\"clip-1\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"http://localhost:1/clip.mp4\","
            + "\"mimeType\":\"video/mp4\"}]}],\"meta\":{\"title\":\"Clip\",\"images\":[{\"kind\":\"preview\",\"url\":\"http://localhost:1/image.jpg\"}]}}";
    /**
     * A second collection, an HLS live stream with isLive true, used to check that setting a new
     * collection sends a fresh create script.
     */
    static final String MC2 = "{\"id\":\"live-2\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"http://localhost:1/live.m3u8\","
            + "\"mimeType\":\"application/vnd.apple.mpegurl\"}]}],\"live\":{\"isLive\":true},\"meta\":{\"title\":\"Live\",\"images\":[{\"kind\":\"preview\",\"url\":\"http://localhost:1/image.jpg\"}]}}";

    /** A handler that records what reached it, as a host would implement it. */
    static class RecordingHandler implements ArdPlayerEventHandler {
        /**
         * Each callback appends one line, so the list's order is the order of delivery.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Records both the enum type and the raw type string, for example PLAY_STREAM and
         * Player.EVENT_PLAY_STREAM.
         */
        @Override public void onEvent(ArdPlayerEvent event) { calls.add("onEvent " + event.getType() + " " + event.getTypeString()); }
        @Override public void onStateChange(String changed) { calls.add("onStateChange " + changed); }
        @Override public void onError(ARDPlayerErrorEvent error) { calls.add("onError " + error.getMessage()); }
        @Override public void onFullscreenChange(boolean fullscreen) { calls.add("onFullscreenChange " + fullscreen); }
    }

    @Test
    public void fragmentCreatesExoArdPlayerWithConfigAndCollection() {
        PlayerPage page = PlayerPage.show(PC, MC);

        assertNotNull(page.player);
        // The fragment passes the decoded collection on; the assertion needs MediaCollection to
        // compare by value.
        assertEquals(MediaCollection.decodeFromString(MC), page.player.getMc());
        assertTrue(page.player.isConfigured());
        assertTrue(page.pageUrl().startsWith("https://appassets.androidplatform.net/assets/player/chrome"));
    }

    @Test
    public void pageLoadedEvaluatesThePlayerConfigScript() {
        PlayerPage page = PlayerPage.show(PC, MC);
        // After show the player is configured but not yet initialised; that waits for the page's
        // answer in load.
        assertFalse(page.player.isInitialised());

        // load returns the create script, which embeds mc and constructs the page's player on the
        // stage element.
        String create = page.load();

        assertTrue(create.contains("const mc = {\"id\":\"clip-1\""));
        assertTrue(create.contains("new ardplayer.Player(document.querySelector('stage'), pc, mc)"));
        assertTrue(page.player.isInitialised());
    }

    @Test
    public void pageMediaElementIsAnExoPlayerGivenTheStream() {
        PlayerPage page = PlayerPage.show(PC, MC);
        page.load();

        // getVideoView with ExoPlayer asks the native side for the media element; only after this
        // does exoPlayer find a PlayerView.
        ExoplayerMediaElement element = (ExoplayerMediaElement) page.controller("getVideoView", "ExoPlayer");
        // Arguments are the URL, mime type, title, a start of 0.0 and false; PlayerPage.call
        // matches the method by name and argument count only.
        PlayerPage.call(element, "setMediaItem", "http://localhost:1/clip.mp4", "video/mp4", "Clip", 0.0, false);
        ExoPlayer exo = page.exoPlayer();
        assertEquals("http://localhost:1/clip.mp4", exo.getCurrentMediaItem().localConfiguration.uri.toString());

        PlayerPage.call(element, "play");
        assertTrue(exo.getPlayWhenReady());
        PlayerPage.call(element, "pause");
        assertFalse(exo.getPlayWhenReady());
        exo.stop();
    }

    @Test
    public void pageEventsReachTheEventHandler() {
        PlayerPage page = PlayerPage.show(PC, MC);
        RecordingHandler handler = new RecordingHandler();
        // The handler is set before load, so calls caused by loading are recorded too; clear drops
        // them so only the events below are compared.
        page.player.setPlayerEventHandler(handler);
        page.load();
        handler.calls.clear();

        page.controller("emitEvent", "Player.EVENT_PLAY_STREAM", "{}");
        // super_fullscreen_activation reaches the handler as onFullscreenChange true, not as
        // onEvent.
        page.controller("emitEvent", "super_fullscreen_activation", "");
        // A critical error is delivered twice: first as onEvent ERROR, then as onError with its
        // message.
        page.controller("emitEvent", "Player.EVENT_ERROR", "{\"isCritical\":true,\"message\":\"stream not found\"}");
        // updateStateBool sets isPlaying on the player and also reports the key to onStateChange.
        page.controller("updateStateBool", "isPlaying", true);
        PlayerPage.idle();

        assertEquals(List.of("onEvent PLAY_STREAM Player.EVENT_PLAY_STREAM", "onFullscreenChange true",
                "onEvent ERROR Player.EVENT_ERROR", "onError stream not found", "onStateChange isPlaying"), handler.calls);
        assertTrue(page.player.isPlaying());
    }

    @Test
    public void destroyDisposesWebViewAndPlayer() {
        PlayerPage page = PlayerPage.show(PC, MC);
        page.load();
        page.controller("getVideoView", "ExoPlayer");
        ExoPlayer exo = page.exoPlayer();
        // The WebView shadow and its controller object are taken before destroy, because the
        // controller is still called after destroy has begun.
        ShadowWebView webView = (ShadowWebView) shadowOf(page.webView());
        Object controller = webView.getJavascriptInterface("controller");

        page.player.destroy();
        // destroy first evaluates the page's disposeInstance script; the steps below answer it as
        // the page would.
        PlayerPage.runUntil(() -> PlayerPage.Scripts.evaluated.stream().anyMatch(s -> s.contains("disposeInstance();")));
        // the page's dispose script: its player reports disposed, then the locks are released
        PlayerPage.call(controller, "instanceDisposed");
        PlayerPage.call(controller, "updateStateBool", "isInitialised", false);
        PlayerPage.call(controller, "unlockRecreateLock", "destroy");
        PlayerPage.call(controller, "unlockReconfigureLock", "destroy");
        // Runs until the WebView's destroy call; by then the ExoPlayer must be released.
        PlayerPage.runUntil(webView::wasDestroyCalled);

        assertTrue(exo.isReleased());
    }

    @Test
    public void commandsBeforeThePageLoadedRunOnceInitialisedAndANewCollectionReconfigures() {
        PlayerPage page = PlayerPage.show(PC, MC);
        // Both commands are issued before the page has loaded, and the seek is not yet evaluated,
        // as asserted next.
        page.player.seekTo(30.0);
        page.player.updateSettings(MediaType.VIDEO, FormatKt.getFormat().decodeFromString(SettingsStorage.Companion.serializer(), "{}"));
        assertFalse(PlayerPage.Scripts.evaluated.stream().anyMatch(s -> s.contains("jsPlayer.seekTo(30.0)")));

        page.load();
        // After load the queued seek has been evaluated.
        assertTrue(PlayerPage.Scripts.evaluated.stream().anyMatch(s -> s.contains("jsPlayer.seekTo(30.0)")));

        // The search start for createPlayer, so the first create script is not matched again.
        int before = PlayerPage.Scripts.evaluated.size();
        // A new collection on an initialised player leads to a new create script containing MC2's
        // id.
        page.player.setMediaCollection(MediaCollection.decodeFromString(MC2));
        String create = page.createPlayer(before);
        assertTrue(create.contains("\"id\":\"live-2\""));

        // Once initialised again, updateSettings reaches the page directly; after draining the
        // looper it is the latest evaluated script, with type VIDEO and the empty settings object.
        page.player.updateSettings(MediaType.VIDEO, FormatKt.getFormat().decodeFromString(SettingsStorage.Companion.serializer(), "{}"));
        PlayerPage.idle();
        assertTrue(PlayerPage.Scripts.evaluated.get(PlayerPage.Scripts.evaluated.size() - 1)
                .contains("ardplayer.SettingsStorageSync.updateSettings(\"VIDEO\", {})"));
    }
}
