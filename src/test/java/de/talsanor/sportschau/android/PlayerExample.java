/*
 * Shows the player library's fragment playing a live and then an on-demand media collection. The
 * test itself plays the web page's side through the WebView bridge. The stream server logs every
 * request and answers 404, so each ExoPlayer run ends in a player error, and the test waits for
 * that error rather than for playback. Output comes from three places. printScripts prints,
 * incrementally, the scripts that the native side evaluated, which the PlayerPage.Scripts shadow
 * records. A Player.Listener prints the ExoPlayer state changes. The host handler prints the
 * events that reach it. The steps must run in the order shown: load before the bridge calls,
 * setMediaItem before play, and destroy last, once the page has acknowledged the dispose.
 */
package de.talsanor.sportschau.android;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import de.briritra.ardplayer.lib.ARDPlayerErrorEvent;
import de.briritra.ardplayer.lib.ArdPlayerEvent;
import de.briritra.ardplayer.lib.ArdPlayerEventHandler;
import de.briritra.ardplayer.lib.PlayerPage;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement;
import de.briritra.ardplayer.lib.model.MediaCollection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start example, player part: the player library's ArdPlayerFragment in an activity, playing two
 * media collections through its WebView bridge. The web player page is not part of the app and
 * Robolectric's WebView runs no script, so this example does the page's part: it calls the
 * bridge ("controller") as the page would, from a thread of its own as the WebView's JavaBridge
 * thread, and prints what the native side evaluated in the WebView, what the ExoPlayer behind the
 * page's media element did and what reached the host's event handler. The streams come from a
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.Scripts.class, application = android.app.Application.class)
public class PlayerExample {

    private final MockWebServer server = new MockWebServer();
    /**
     * Index into PlayerPage.Scripts.evaluated of the first script not yet printed.
     */
    private int printedScripts;

    /** The host's handler: prints what the player tells it. */
    private final ArdPlayerEventHandler handler = new ArdPlayerEventHandler() {
        @Override public void onEvent(@NonNull ArdPlayerEvent event) {
            System.out.println("  handler.onEvent " + event.getType() + " (" + event.getTypeString() + ") " + event.getPayload());
        }
        @Override public void onStateChange(@NonNull String changed) {
            System.out.println("  handler.onStateChange " + changed);
        }
        @Override public void onError(@NonNull ARDPlayerErrorEvent error) {
            System.out.println("  handler.onError critical=" + error.isCritical() + " \"" + error.getMessage() + "\"");
        }
        @Override public void onFullscreenChange(boolean fullscreen) {
            System.out.println("  handler.onFullscreenChange " + fullscreen);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Every request is printed with its method, path and User-Agent and answered with 404; no
        // media is ever served.
        server.setDispatcher(new Dispatcher() {
            @NonNull
            @Override
            public MockResponse dispatch(@NonNull RecordedRequest request) {
                System.out.println("  stream server: " + request.getMethod() + " " + request.getPath()
                        + " (" + request.getHeader("User-Agent") + ")");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the media collection JSON by string concatenation without escaping, so ids and titles
     * must not contain quotes or backslashes. The live flag adds "live":{"isLive":true}, and the
     * preview image URL points at the same server.
     */
    private String collection(String id, String title, String path, String mimeType, boolean live) {
        return "{\"id\":\"" + id + "\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"" + server.url(path)
                + "\",\"mimeType\":\"" + mimeType + "\"}]}]," + (live ? "\"live\":{\"isLive\":true}," : "")
                + "\"meta\":{\"title\":\"" + title + "\",\"images\":[{\"kind\":\"preview\",\"url\":\""
                + server.url("/images/" + id + ".jpg") + "\"}]}}";
    }

    private void printScripts() {
        // Continues from the last printed index. Whitespace runs are collapsed and output is cut
        // at 170 characters plus " ...".
        for (; printedScripts < PlayerPage.Scripts.evaluated.size(); printedScripts++) {
            String script = PlayerPage.Scripts.evaluated.get(printedScripts).replaceAll("\\s+", " ").trim();
            System.out.println("  evaluated: " + (script.length() > 170 ? script.substring(0, 170) + " ..." : script));
        }
    }

    private static void printExoPlayer(ExoPlayer exo) {
        exo.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Media3 numbers the playback states 1 (IDLE) to 4 (ENDED); index 0 of the array
                // is unused padding.
                System.out.println("  ExoPlayer state " + new String[]{"", "IDLE", "BUFFERING", "READY", "ENDED"}[state]);
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                System.out.println("  ExoPlayer playWhenReady " + playWhenReady);
            }
            @Override public void onPlayerError(@NonNull PlaybackException error) {
                System.out.println("  ExoPlayer error " + error.getErrorCodeName());
            }
        });
    }

    @Test
    public void playsTwoMediaCollectionsThroughThePlayerPage() {
        String live = collection("live-1", "Sportschau live (radio)", "/live/radio.mp3", "audio/mpeg", true);
        String onDemand = collection("vod-2", "Highlights", "/vod/highlights.mp4", "video/mp4", false);

        System.out.println("== ArdPlayerFragment shows the first collection (live radio stream) ==");
        // "{}" is an empty player config; the live collection is shown first.
        PlayerPage page = PlayerPage.show("{}", live);
        page.player.setPlayerEventHandler(handler);
        System.out.println("  player " + page.player.getClass().getSimpleName() + ", configured=" + page.player.isConfigured()
                + ", collection=" + page.player.getMc().getId());
        System.out.println("  page loaded from " + page.pageUrl());

        System.out.println("== a command before the page has loaded: seekTo(42) ==");
        // Sent before the page has loaded; the printScripts below shows whether anything was
        // evaluated for it yet.
        page.player.seekTo(42.0);
        printScripts();
        System.out.println("  (nothing evaluated: buffered until the player is initialised)");

        System.out.println("== the page reports loaded; it runs the create script and reports initialised ==");
        // The page reports loaded here, and the scripts run in response are printed next.
        page.load();
        printScripts();
        System.out.println("  initialised=" + page.player.isInitialised());

        System.out.println("== the page asks for its media element and plays the live stream (on its JavaBridge thread) ==");
        // The page's bridge call returns the ExoPlayer-backed media element; the ExoPlayer behind
        // it gets the listener before any item is set, so no state change is missed.
        ExoplayerMediaElement element = (ExoplayerMediaElement) page.controller("getVideoView", "ExoPlayer");
        ExoPlayer exo = page.exoPlayer();
        printExoPlayer(exo);
        MediaCollection mc = page.player.getMc();
        // The URL, MIME type and title come from the first media of the first stream of the
        // current collection, so they follow whatever collection the player holds.
        PlayerPage.call(element, "setMediaItem", mc.getStreams()[0].getMedia().get(0).getUrl(),
                mc.getStreams()[0].getMedia().get(0).getMimeType(), mc.getMeta().getTitle(), 0.0, true);
        System.out.println("  ExoPlayer item " + exo.getCurrentMediaItem().localConfiguration.uri);
        PlayerPage.call(element, "play");
        // The server answers 404, so playback is awaited until the ExoPlayer reports an error.
        PlayerPage.runUntil(() -> exo.getPlayerError() != null);
        printScripts();
        PlayerPage.call(element, "pause");
        PlayerPage.idle();
        printScripts();

        System.out.println("== the page emits events ==");
        // These calls arrive as page bridge calls; their effects show up as the handler's printed
        // callbacks once the looper idles.
        page.controller("updateStateBool", "isPlaying", true);
        page.controller("emitEvent", "Player.EVENT_PLAY_STREAM", "{\"type\":\"Player.EVENT_PLAY_STREAM\"}");
        page.controller("emitEvent", "super_fullscreen_activation", "");
        page.controller("emitEvent", "Player.EVENT_ERROR", "{\"isCritical\":false,\"message\":\"stream not available\"}");
        PlayerPage.idle();

        System.out.println("== the host sets the second collection (on demand) ==");
        // Notes how many scripts existed before the collection change and hands that index to
        // createPlayer.
        int before = PlayerPage.Scripts.evaluated.size();
        page.player.setMediaCollection(MediaCollection.decodeFromString(onDemand));
        page.createPlayer(before);
        printScripts();
        mc = page.player.getMc();
        PlayerPage.call(element, "setMediaItem", mc.getStreams()[0].getMedia().get(0).getUrl(),
                mc.getStreams()[0].getMedia().get(0).getMimeType(), mc.getMeta().getTitle(), 0.0, false);
        System.out.println("  ExoPlayer item " + exo.getCurrentMediaItem().localConfiguration.uri);
        PlayerPage.call(element, "play");
        // Waits until the player is both back in STATE_IDLE and holding an error, that is, the
        // second stream's 404 has been handled.
        PlayerPage.runUntil(() -> exo.getPlaybackState() == Player.STATE_IDLE && exo.getPlayerError() != null);
        PlayerPage.call(element, "pause");
        PlayerPage.idle();
        printScripts();

        System.out.println("== the host destroys the player ==");
        // The bridge object is taken before destroy, so the page's later instanceDisposed and
        // unlock calls can still be made on it.
        Object controller = ((org.robolectric.shadows.ShadowWebView) org.robolectric.Shadows.shadowOf(page.webView()))
                .getJavascriptInterface("controller");
        org.robolectric.shadows.ShadowWebView webView =
                (org.robolectric.shadows.ShadowWebView) org.robolectric.Shadows.shadowOf(page.webView());
        page.player.destroy();
        // Waits until a script containing disposeInstance(); has been evaluated; only then does
        // the page answer with instanceDisposed and the two unlocks.
        PlayerPage.runUntil(() -> PlayerPage.Scripts.evaluated.stream().anyMatch(s -> s.contains("disposeInstance();")));
        printScripts();
        PlayerPage.call(controller, "instanceDisposed");
        PlayerPage.call(controller, "unlockRecreateLock", "destroy");
        PlayerPage.call(controller, "unlockReconfigureLock", "destroy");
        // Waits for the WebView's destroy, then prints whether the ExoPlayer was released with it.
        PlayerPage.runUntil(webView::wasDestroyCalled);
        System.out.println("  WebView destroyed=" + webView.wasDestroyCalled() + ", ExoPlayer released=" + exo.isReleased());
    }
}
