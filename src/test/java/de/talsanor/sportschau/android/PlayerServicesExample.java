/*
 * Runs the player inside its background service and drives it through
 * ArdPlayerBackgroundServiceViewModel as a host activity would. The test plays the page's side
 * over the bridge and the system's side: binding, media controls and lifecycle. The stream server
 * serves generated WAV audio under /media/ and records every POST body from the SAND collector.
 * printScripts and printPosts print, incrementally, the evaluated scripts and the latest SAND
 * metrics. The sequence depends on order: the model must be read after the service binding has
 * been idled, the collector must be attached before setConfig, and the activity stops before the
 * second collection is played.
 */
package de.talsanor.sportschau.android;

import static de.briritra.ardplayer.lib.PlayerServicesTest.Companion;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.core.app.ApplicationProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.briritra.ardplayer.lib.ARDPlayerPlaylistHandler;
import de.briritra.ardplayer.lib.ARDPlayerSettingsHandler;
import de.briritra.ardplayer.lib.ArdPlayerBackgroundServiceViewModel;
import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel;
import de.briritra.ardplayer.lib.ArdPlayerService;
import de.briritra.ardplayer.lib.PlayerPage;
import de.briritra.ardplayer.lib.R;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoplayerMediaElement;
import de.briritra.ardplayer.lib.model.MediaCollection;
import de.briritra.ardplayer.lib.model.MediaType;
import de.briritra.ardplayer.lib.model.PlayerConfig;
import de.briritra.ardplayer.lib.model.Playlist;
import de.briritra.ardplayer.lib.model.PlaylistItem;
import de.briritra.ardplayer.lib.model.SettingsStorage;
import de.fendedor.fokus.fame.sand_ardplayer_adapter.SANDPlaybackAnalyticsCollector;
import de.fendedor.fokus.fame.sand_ardplayer_adapter.SANDPlaybackAnalyticsCollectorTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start example, player services part: a host's activity gets the player from
 * ArdPlayerBackgroundServiceViewModel (the player lives in ArdPlayerService) and drives it through
 * the view model with two media collections; the player keeps playing in the foreground service when
 * the activity stops; system media controls, a playlist, two settings changes and a toast; a SAND
 * collector on the player reports the ExoPlayer's metrics to a local server. As in PlayerExample,
 * this does the web page's part (the bridge, from a thread of its own) and the system's part
 * (binding the service, the media controls), and prints what the player's code answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.Scripts.class, application = Application.class)
public class PlayerServicesExample {

    /**
     * The Jackson mapper only parses the recorded post bodies and is shared by all instances.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the server's dispatcher thread appends while the test thread reads and
     * streams it.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private int printedScripts;
    /**
     * Index of the first post not yet parsed by printPosts.
     */
    private int printedPosts;
    /**
     * Assigned in the test once the view model is available; settingsHandler uses it, so no
     * settings change may arrive earlier.
     */
    private ArdPlayerBaseViewModel model;

    /** The host's handlers; the player holds them weakly, so the host keeps them here. */
    private final ARDPlayerPlaylistHandler playlistHandler = new ARDPlayerPlaylistHandler() {
        @Override public void onPlaylistCurrentIndexChanged(int index) {
            System.out.println("  playlistHandler.onPlaylistCurrentIndexChanged " + index);
        }
    };
    private final ARDPlayerSettingsHandler settingsHandler = new ARDPlayerSettingsHandler() {
        // Also forwards each change to model.updateSettings, so the two settings changes in the
        // test reach the view model as well.
        @Override public void onSettingsChanged(@NonNull MediaType media, @NonNull SettingsStorage data) {
            System.out.println("  settingsHandler.onSettingsChanged " + media + " " + data);
            // the host keeps its players' settings in step
            model.updateSettings(media, data);
        }
    };

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @NonNull
            @Override
            public MockResponse dispatch(@NonNull RecordedRequest request) {
                // Media paths get a generated WAV body with an audio/wav content type, so
                // ExoPlayer can really play it.
                if (request.getPath().startsWith("/media/")) {
                    System.out.println("  stream server: " + request.getMethod() + " " + request.getPath());
                    return new MockResponse().setHeader("Content-Type", "audio/wav")
                            .setBody(new Buffer().write(SANDPlaybackAnalyticsCollectorTest.Companion.wav(3)));
                }
                // Every other request is answered with "{}"; only POST bodies are recorded, and
                // those are the collector's metric posts.
                if (request.getMethod().equals("POST")) posts.add(request.getBody().readUtf8());
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The scripts evaluated since the last call; the media element's events to the page only counted. */
    private void printScripts() {
        // Scripts containing videoEventDispatcher are counted, not printed, and reported as a
        // single summary line; the rest are cut at 150 characters.
        int mediaEvents = 0;
        for (; printedScripts < PlayerPage.Scripts.evaluated.size(); printedScripts++) {
            String script = PlayerPage.Scripts.evaluated.get(printedScripts).replaceAll("\\s+", " ").trim();
            if (script.contains("videoEventDispatcher")) mediaEvents++;
            else System.out.println("  evaluated: " + (script.length() > 150 ? script.substring(0, 150) + " ..." : script));
        }
        if (mediaEvents > 0) System.out.println("  (and " + mediaEvents + " media element events to the page)");
    }

    /** What the SAND collector posted since the last call: the metric types, the latest Misc and BufferLevel (values read from the ExoPlayer). */
    private void printPosts() throws Exception {
        // Each post is a JSON array of metrics. The map is keyed by metricType, so later posts
        // overwrite earlier values while keys keep their first-seen order.
        Map<String, JsonNode> latest = new LinkedHashMap<>();
        for (; printedPosts < posts.size(); printedPosts++) {
            for (JsonNode metric : MAPPER.readTree(posts.get(printedPosts))) {
                // Stores the metric's data node when it has one, else the whole metric, which is
                // where the Misc and BufferLevel fields are read from.
                latest.put(metric.get("metricType").asText(), metric.has("data") ? metric.get("data") : metric);
            }
        }
        System.out.println("  SAND posts to the local server: " + latest.keySet());
        JsonNode misc = latest.get("Misc");
        if (misc != null) System.out.println("  SAND Misc: manifest " + misc.get("manifest").asText() + ", player " + misc.get("player").asText());
        JsonNode buffer = latest.get("BufferLevel");
        if (buffer != null) System.out.println("  SAND BufferLevel: level " + buffer.get("level").asText() + " ms");
    }

    @Test
    public void playerServicesThroughTheViewModel() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        String pc = "{}";
        String clip1 = server.url("/media/sportschau-radio.wav").toString();
        String clip2 = server.url("/media/bundesliga-highlights.wav").toString();
        // Both collections name the same /sand endpoint on the local server as the target for the
        // collector's posts.
        String mc1 = SANDPlaybackAnalyticsCollectorTest.Companion.mediaCollection("radio-1", "Sportschau Radio", clip1, server.url("/sand").toString());
        String mc2 = SANDPlaybackAnalyticsCollectorTest.Companion.mediaCollection("highlights-2", "Bundesliga Highlights", clip2, server.url("/sand").toString());

        System.out.println("== the app starts: the system creates its androidx.startup provider (process lifecycle, WebView warm-up) ==");
        // Creates the app's startup provider first, which brings up the process lifecycle and the
        // WebView warm-up logged below.
        PlayerPage.startApp();

        System.out.println("== the host's activity gets ArdPlayerBackgroundServiceViewModel; the system binds ArdPlayerService ==");
        ArdPlayerService service = PlayerPage.boundPlayerService();
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        ArdPlayerBackgroundServiceViewModel background = new ViewModelProvider(activity.get(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(ArdPlayerBackgroundServiceViewModel.class);
        // Idling delivers the service binding, so the view model's LiveData holds a value when it
        // is read on the next line.
        PlayerPage.idle();
        model = background.getViewModel().getValue();
        ExoArdPlayer player = model.getPlayerInstance();
        System.out.println("  viewModel " + model.getClass().getSimpleName() + " wraps " + player.getClass().getSimpleName()
                + ", the service's player: " + (player == ((ArdPlayerService.VideoServiceBinder) service.onBind(null)).getPlayerInstance()));
        // The player is itself a View and becomes the activity's whole content.
        activity.get().setContentView(player);
        // the host stops the player with its activity, as ArdPlayerFragment does
        activity.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onStop(@NonNull LifecycleOwner owner) { player.onStop(); }
        });
        // The handlers are fields of the test, so they remain strongly reachable while the player
        // holds them weakly.
        player.setPlayerPlaylistHandler(playlistHandler);
        player.setPlayerSettingsHandler(settingsHandler);

        // Waits until WebViewInitializer has logged more than one line, then prints them all.
        PlayerPage.runUntil(() -> ShadowLog.getLogsForTag("[ARDP][WebViewInitializer]").size() > 1);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("[ARDP][WebViewInitializer]")) System.out.println("  [WebViewInitializer] " + log.msg);
        System.out.println("  process lifecycle " + ProcessLifecycleOwner.get().getLifecycle().getCurrentState());

        System.out.println("== the host adds a SAND collector to the player's playbackAnalyticsManager ==");
        SANDPlaybackAnalyticsCollector collector = new SANDPlaybackAnalyticsCollector(app);
        collector.setPcMc(new SANDPlaybackAnalyticsCollector.Config(pc, mc1));
        // Attached before setConfig, so the collector sees the first collection from its start.
        player.getPlaybackAnalyticsManager().addAnalyticsCollector(collector);

        System.out.println("== the view model sets config and the first collection; the page loads ==");
        model.setConfig(PlayerConfig.decodeFromString(pc), MediaCollection.decodeFromString(mc1));
        PlayerPage page = PlayerPage.of(player);
        page.load();
        printScripts();

        System.out.println("== the page's media element plays the first collection ==");
        ExoplayerMediaElement element = (ExoplayerMediaElement) page.controller("getVideoView", "ExoPlayer");
        ExoPlayer exo = page.exoPlayer();
        element.setMediaItem(clip1, "audio/wav", "Sportschau Radio", 0.0, false);
        element.play();
        // Waits for real playback of the WAV clip; the page's isPlaying state is then set to
        // match.
        PlayerPage.runUntil(exo::isPlaying);
        page.controller("updateStateBool", "isPlaying", true);
        System.out.println("  ExoPlayer playing " + exo.getCurrentMediaItem().localConfiguration.uri);
        System.out.println("  service in the foreground: " + service.isActive() + ", notification \""
                + shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.title") + "\"");
        MediaControllerCompat session = new MediaControllerCompat(app, player.getMediaSession().getSessionToken());
        // PlaybackStateCompat uses 3 for playing and 2 for paused, as the printed hints say.
        System.out.println("  media session state " + session.getPlaybackState().getState() + " (3 = playing)");
        // Waits for at least three collector posts before printing the metrics.
        PlayerPage.runUntil(() -> posts.size() >= 3);
        printPosts();

        System.out.println("== the view model pauses and plays ==");
        model.pause();
        model.play();
        PlayerPage.idle();
        printScripts();

        System.out.println("== system media controls: pause, then play ==");
        // A system media control reaches the player; the page then reports the new isPlaying
        // state, and the session state is read after that.
        Companion.systemMediaControl(player, "onPause");
        page.controller("updateStateBool", "isPlaying", false);
        System.out.println("  media session state " + session.getPlaybackState().getState() + " (2 = paused)");
        Companion.systemMediaControl(player, "onPlay");
        page.controller("updateStateBool", "isPlaying", true);
        System.out.println("  media session state " + session.getPlaybackState().getState() + " (3 = playing)");
        printScripts();

        System.out.println("== the host's activity stops while the player plays in the foreground service ==");
        // Stopping the activity fires the observer's player.onStop. The printout below shows
        // whether ExoPlayer keeps its playWhenReady and stays unreleased while the service is in
        // the foreground.
        activity.pause().stop();
        PlayerPage.idle();
        printScripts();
        System.out.println("  ExoPlayer playWhenReady " + exo.getPlayWhenReady() + ", released " + exo.isReleased());

        System.out.println("== the view model sets the second collection; the page plays it ==");
        // Marks where the scripts for the second collection begin, for createPlayer.
        int before = PlayerPage.Scripts.evaluated.size();
        model.setMediaCollection(MediaCollection.decodeFromString(mc2));
        // The collector gets the new collection too, so its posts name clip2, which the wait below
        // checks for.
        collector.setPcMc(new SANDPlaybackAnalyticsCollector.Config(pc, mc2));
        page.createPlayer(before);
        printScripts();
        element.setMediaItem(clip2, "audio/wav", "Bundesliga Highlights", 0.0, false);
        element.play();
        // (Robolectric's audio track takes the short file at once: it may have played to its end by then)
        PlayerPage.runUntil(() -> (exo.isPlaying() || exo.getPlaybackState() == Player.STATE_ENDED)
                && posts.stream().anyMatch(post -> post.contains(clip2)));
        System.out.println("  ExoPlayer " + (exo.isPlaying() ? "playing " : "played to its end ") + exo.getCurrentMediaItem().localConfiguration.uri);
        printPosts();

        System.out.println("== the host sets a playlist; the system's \"next\" advances it; the page reports the new index ==");
        // The playlist starts at index 0; the system's next control, and then the page's report of
        // index 1, should move it.
        player.setPlaylist(new Playlist(List.of(new PlaylistItem("highlights-2", "Bundesliga Highlights", null, null, null),
                new PlaylistItem("interview-3", "Interview", null, null, null)), 0, null, null));
        PlayerPage.idle();
        Companion.systemMediaControl(player, "onNext");
        printScripts();
        page.controller("emitEvent", "Playlist.currentIndexChanged", "{\"currentIndex\":1}");
        System.out.println("  player's playlist at " + player.getPlaylist().getCurrentIndex());

        System.out.println("== two settings changes on the page ==");
        // Each settings change goes from the page through settingsHandler to model.updateSettings.
        page.controller("onSettingsChanged", "video", "{\"SUBTITLE_ENABLED\":true,\"SUBTITLE_LANGUAGE\":\"de\"}");
        page.controller("onSettingsChanged", "audio", "{\"PLAYLIST_AUTOPLAY\":false,\"SEEK_FORWARD_INTERVAL\":30}");
        PlayerPage.idle();
        printScripts();

        System.out.println("== the page asks for a toast ==");
        // The toast's custom view is read back, and its icon is named by the resource entry its
        // drawable was created from.
        page.controller("emitEvent", "Notify.toast", "{\"icon\":\"close\",\"title\":\"Von der Merkliste entfernt\"}");
        View toast = ShadowToast.getLatestToast().getView();
        ImageView icon = toast.findViewById(R.id.toastIcon);
        System.out.println("  toast \"" + ((TextView) toast.findViewById(R.id.toastText)).getText() + "\", icon "
                + app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        // Stops the collector before @After shuts the server down.
        collector.stop();
    }
}
