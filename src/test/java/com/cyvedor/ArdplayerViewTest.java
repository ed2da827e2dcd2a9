/*
 * Robolectric tests that drive the React Native player view through its view manager, the way the
 * JS side does. create registers each view by tag, sends command "1", waits for the player and
 * lets PlayerPage load its page. Later commands go through receiveCommand followed by a frame
 * pump. Events sent to JS are read from the host as "tag name payload" strings, scripts evaluated
 * on the page from PlayerPage.Scripts.evaluated, and tracking requests from a local collect
 * server. start must run before any helper, and stop closes the server and the static mock.
 */
package com.cyvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import de.briritra.ardplayer.lib.PlayerPage;
import de.briritra.ardplayer.lib.helper.ArdPlayerFragment;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate;
import de.talsanor.sportschau.android.CollectServer;
import de.talsanor.sportschau.android.ReactHost;
import de.talsanor.sportschau.android.TestMainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The React Native player view "ArdplayerView", driven as the JS side drives it; PlayerPage does the web page's part. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = PlayerPage.Scripts.class)
public class ArdplayerViewTest {
    /**
     * A do-nothing delegate whose identity matters: the create test checks with assertSame that
     * the player's ATI tracker factory returns this very instance.
     */
    private final ARDPlayerATIDelegate ati = () -> { };
    private ReactHost host;
    private FragmentActivity activity;
    private ArdplayerViewManager manager;
    private MockedStatic<Arguments> maps;
    private CollectServer collect;
    /**
     * Views by React tag, so the command helpers and assertions can refer to a view by the tag
     * passed to create.
     */
    private final Map<Integer, ArdplayerConstraintLayout> views = new HashMap<>();

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);   // frames only as the clock advances: the view lays itself out each frame
        // Kept so stop can close it. A static mock left open in this thread would make the next
        // attempt to mock the same class fail.
        maps = ReactHost.javaMaps();
        // Must exist before collection() is called, because every media collection embeds this
        // server's domain as its collect domain.
        collect = new CollectServer();
        host = new ReactHost(ApplicationProvider.getApplicationContext());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Resumes the React context with this activity so views created later have a current
        // activity, and the player fragments go into its fragment manager.
        host.context.onHostResume(activity);
        // get() throws if the host registers no such package, which fails setup rather than a
        // single test.
        ArdplayerPackage ardplayer = (ArdplayerPackage) host.packages().stream().filter(p -> p instanceof ArdplayerPackage).findFirst().get();
        // Takes the package's first view manager as the player view manager; the cast fails if it
        // is another kind.
        manager = (ArdplayerViewManager) ardplayer.createViewManagers(host.context).get(0);
        // Set before any view is created, so every player built afterwards hands out this
        // delegate.
        ardplayer.setATITrackingDelegate(ati);
    }

    @After
    public void stop() throws Exception {
        // Runs after failed tests too, so neither the server nor the static mock carries over into
        // the next test.
        collect.close();
        maps.close();
    }

    /**
     * Builds media collection JSON for one id: a main MP4 stream and a preview image whose URLs
     * end in the id, plus tracking plugin data pointing at this test's server. For example, "m1"
     * gives a stream ending in m1.mp4, the title "Clip m1" and the content id m1.
     */
    private String collection(String id) {
        return "{\"id\":\"" + id + "\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"https://stream.invalid/" + id
                + ".mp4\",\"mimeType\":\"video/mp4\"}]}],\"meta\":{\"title\":\"Clip " + id + "\",\"images\":[{\"kind\":\"preview\","
                + "\"url\":\"https://stream.invalid/" + id + ".jpg\"}]},\"pluginData\":{\"trackingAgf@all\":{\"appId\":\"P-TEST\","
                + "\"sfcode\":\"dcr\"},\"trackingPiano@all\":{\"avContent\":{\"av_content_id\":\"" + id + "\",\"atiTagConfig\":"
                + "{\"collectDomain\":\"https://" + collect.domain() + "\",\"site\":612345}}}}}";
    }

    /** A view with these props, the "create" command, and the page's part up to an initialised player. */
    private PlayerPage create(int tag, String mediaCollection) {
        // Props as React passes them: playerConfig and mediaCollection as JSON strings, and the
        // floating offset that the float test later finds as the window's y.
        ArdplayerConstraintLayout view = host.createView(manager, tag, activity, JavaOnlyMap.of(
                "playerConfig", "{}", "mediaCollection", mediaCollection, "floatingPlayerVerticalOffset", 64));
        views.put(tag, view);
        // Command "1" creates the player. It does not appear at once, hence the wait below.
        command(view, "1");
        PlayerPage.runUntil(() -> view.getPlayer() != null);
        // The view's player is cast to the ExoPlayer-based implementation, and PlayerPage then
        // plays the page's side for it.
        PlayerPage page = PlayerPage.of((ExoArdPlayer) view.getPlayer());
        page.load();
        return page;
    }

    private ArdplayerConstraintLayout view(int tag) {
        return views.get(tag);
    }

    private void command(ArdplayerConstraintLayout view, String id, Object... args) {
        // Arguments travel as a JavaOnlyArray, as command args do over the bridge.
        manager.receiveCommand(view, id, JavaOnlyArray.of(args));
        // The choreographer is paused, so without this pump the layout and posted work that a
        // command triggers would not run before the test asserts.
        PlayerPage.frames();
    }

    private List<String> events() {
        // Each host event is a three-part record joined with spaces, for example "11
        // playbackStateChange {isPlaying=true}".
        return host.events.stream().map(e -> e[0] + " " + e[1] + " " + e[2]).collect(Collectors.toList());
    }

    @Test
    public void createPutsAConfiguredPlayerWithTrackersAndSandIntoTheView() {
        PlayerPage page = create(11, collection("m1"));
        // The player fragment is added under the view's tag as a string, and its root view is a
        // direct child of the React view.
        assertSame(view(11), ((ArdPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("11")).requireView().getParent());
        assertTrue(page.player.isConfigured());
        assertEquals("m1", page.player.getMc().getId());
        // The two tracker factories only have to produce something, while the ATI one must return
        // the very delegate from setup.
        assertTrue(page.player.getTrackerFactoryAGF().create() != null && page.player.getTrackerFactoryPiano().create() != null);
        assertSame(ati, page.player.getTrackerFactoryATI().create());

        // The log check that follows shows that the page's getVideoView request leads to the
        // analytics adapter being created.
        page.bridgeCall("controller", "getVideoView", "ExoPlayer");
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("Created SANDAdapter")));
    }

    @Test
    public void playAndPauseReachThePlayerAndItsPlaybackStateReachesJs() {
        PlayerPage page = create(11, collection("m1"));
        command(view(11), "2");
        command(view(11), "3");
        List<String> scripts = PlayerPage.Scripts.evaluated;
        // Play and pause reach the page as the two most recent evaluated scripts, in command
        // order.
        assertTrue(scripts.get(scripts.size() - 2).contains("jsPlayer.play()") && scripts.get(scripts.size() - 1).contains("jsPlayer.pause()"));

        // The page's play and pause events return to JS as playbackStateChange events. Other event
        // kinds are filtered out before comparing.
        page.bridgeCall("controller", "emitEvent", "Player.EVENT_PLAY_STREAM", "{}");
        page.bridgeCall("controller", "emitEvent", "Player.EVENT_PAUSE_STREAM", "{}");
        assertEquals(List.of("11 playbackStateChange {isPlaying=true}", "11 playbackStateChange {isPlaying=false}"),
                events().stream().filter(e -> e.contains("playbackStateChange")).collect(Collectors.toList()));
    }

    @Test
    public void floatShowsTheFloatingWindowAtItsOffsetAndStopFloatingEndsIt() {
        PlayerPage page = create(11, collection("m1"));
        ViewGroup content = (ViewGroup) view(11).getParent();
        ViewGroup.LayoutParams params = view(11).getLayoutParams();
        // The page first reports that it is playing, as before every float command in these tests.
        page.bridgeCall("controller", "updateStateBool", "isPlaying", true);
        command(view(11), "4");
        Dialog floating = ShadowDialog.getLatestDialog();
        // The floating window is the most recent dialog, and its y equals the 64 passed as
        // floatingPlayerVerticalOffset in create.
        assertTrue(floating instanceof FloatingPlayerView && floating.isShowing());
        assertEquals(64, floating.getWindow().getAttributes().y);
        assertTrue(view(11).getParent() instanceof FloatingContainer);
        ViewGroup container = (ViewGroup) view(11).getParent();   // a swipe to the left, low on the screen, moves the window
        // Touches go to the container that now holds the view. The drag moves 40 px left (300 to
        // 260) and 10 px down, and the window's x ends at 40.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 260, 410, 0));
        assertEquals(40, floating.getWindow().getAttributes().x);

        // Command "5" closes the dialog and returns the view to its former parent with the same
        // layout params object.
        command(view(11), "5");
        assertFalse(floating.isShowing());
        assertSame(content, view(11).getParent());
        assertSame(params, view(11).getLayoutParams());   // back with the params it had in the page, not the floating size
    }

    @Test
    public void anUnmountedViewIsNoLongerLaidOutEachFrameAndStillFloatsAndGoesFullscreen() {
        PlayerPage page = create(11, collection("m1"));
        ((ViewGroup) view(11).getParent()).removeView(view(11));   // React Native unmounts it
        // Counts layout passes of the detached view over one frame pump. At most one pass shows it
        // is no longer laid out every frame.
        AtomicInteger layouts = new AtomicInteger();
        view(11).getViewTreeObserver().addOnGlobalLayoutListener(layouts::incrementAndGet);
        PlayerPage.frames();
        assertTrue(layouts.get() <= 1);

        page.bridgeCall("controller", "updateStateBool", "isPlaying", true);
        command(view(11), "4");
        command(view(11), "5");
        // Floating and unfloating a detached view leaves it without a parent instead of attaching
        // it somewhere.
        assertNull(view(11).getParent());
        page.bridgeCall("controller", "emitEvent", "super_fullscreen_activation", "");
        page.bridgeCall("controller", "emitEvent", "super_fullscreen_deactivation", "");
        assertTrue(events().contains("11 fullscreenChange {isFullscreen=false}"));
        // Entering and leaving fullscreen also leaves the view detached, while the change is still
        // reported to JS.
        assertNull(view(11).getParent());
    }

    @Test
    public void aFullscreenChangeFromThePlayerOpensTheFullscreenWindowAndReachesJs() {
        PlayerPage page = create(11, collection("m1"));
        // A single page event opens the fullscreen dialog, tells JS, and sends setFullscreen(true)
        // back to the page as the latest script.
        page.bridgeCall("controller", "emitEvent", "super_fullscreen_activation", "");
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen instanceof FullscreenPlayerView && fullscreen.isShowing());
        assertTrue(events().contains("11 fullscreenChange {isFullscreen=true}"));
        assertTrue(PlayerPage.Scripts.evaluated.get(PlayerPage.Scripts.evaluated.size() - 1).contains("jsPlayer.setFullscreen(true)"));

        page.bridgeCall("controller", "emitEvent", "super_fullscreen_deactivation", "");
        assertFalse(fullscreen.isShowing());
        assertTrue(events().contains("11 fullscreenChange {isFullscreen=false}"));
    }

    @Test
    public void setMediaCollectionAppliesTheCollectionToTheViewItWasSentTo() {
        PlayerPage first = create(11, collection("m1"));
        PlayerPage second = create(12, collection("m2"));
        second.bridgeCall("controller", "emitEvent", "Player.EVENT_PLAY_STREAM", "{}");   // the second view plays last

        // Command "7" carries the collection as a map rather than a JSON string. It must change
        // only view 11, even though view 12 played most recently.
        command(view(11), "7", JavaOnlyMap.of("id", "m3", "streams", JavaOnlyArray.of(JavaOnlyMap.of("kind", "main", "media",
                JavaOnlyArray.of(JavaOnlyMap.of("url", "https://stream.invalid/m3.mp4", "mimeType", "video/mp4")))),
                "meta", JavaOnlyMap.of("title", "Clip m3", "images", JavaOnlyArray.of(JavaOnlyMap.of("kind", "preview", "url", "https://stream.invalid/m3.jpg")))));
        assertEquals("m3", first.player.getMc().getId());
        assertEquals("m3", view(11).getMediaCollection().getId());
        assertEquals("m2", view(12).getMediaCollection().getId());
        assertEquals("m2", second.player.getMc().getId());
    }

    @Test
    public void destroyTearsTheViewDown() {
        create(11, collection("m1"));
        // Command "6" clears the player and the event handler at once. The page's unlock script
        // arrives later, hence the wait.
        command(view(11), "6");
        assertNull(view(11).getPlayer());
        assertNull(view(11).getEventHandler());
        PlayerPage.runUntil(() -> PlayerPage.Scripts.evaluated.stream().anyMatch(s -> s.contains("unlockRecreateLock('destroy')")));
    }

    @Test
    public void playerEventsAndMultiStreamSelectionReachJs() {
        PlayerPage page = create(11, collection("m1"));
        page.bridgeCall("controller", "emitEvent", "Player.EVENT_SEEK", "{\"position\":30}");
        // The JS event keeps only the id and title of the selected stream; image and startTime are
        // dropped.
        page.bridgeCall("controller", "emitEvent", "MultiStream.select", "{\"id\":\"cam-2\",\"title\":\"Kamera 2\",\"image\":\"\",\"startTime\":\"\"}");
        // The exact list also shows that creating the view sent no events of its own.
        assertEquals(List.of("11 playerEvent {payload={\"position\":30}, type=Player.EVENT_SEEK}",
                "11 multiStreamSelected {streamId=cam-2, title=Kamera 2}"), events());
    }

    @Test
    public void trackersTurnThePagesTrackingCallsIntoMeasurementCallsAndPianoEvents() throws Exception {
        PlayerPage page = create(11, collection("m1"));
        // Each call of the first tracker is logged under AppSdk as "appId: method …". The regex
        // cuts everything from " {" or " ->" onward, so "P-TEST: setPlayheadPosition 42 -> …"
        // becomes "P-TEST: setPlayheadPosition 42". Lines containing "started" are dropped.
        page.bridgeCall("agfTracker", "ggPMLoadMetadata", "{\"title\":\"Clip m1\",\"assetid\":\"m1\",\"length\":\"90\"}");
        page.bridgeCall("agfTracker", "ggPMPlay", "Das Erste");
        page.bridgeCall("agfTracker", "ggPMPosition", "setPlayheadPosition", 42);
        page.bridgeCall("agfTracker", "ggPMPosition", "end", 0);
        assertEquals(List.of("P-TEST: loadMetadata", "P-TEST: play", "P-TEST: setPlayheadPosition 42", "P-TEST: end"),
                ShadowLog.getLogsForTag("AppSdk").stream().map(l -> l.msg.replaceAll(" \\{.*| ->.*", ""))
                        .filter(m -> !m.contains("started")).collect(Collectors.toList()));

        // One track call makes the collect server receive two requests: first a display event for
        // the site set in collection(), then the play event with its position.
        page.bridgeCall("pianoTracker", "track", "{\"type\":\"av.play\",\"options\":{\"av_position\":5000},\"properties\":{\"av_content_id\":\"m1\"}}");
        List<String> received = collect.received(2);
        assertTrue(received.get(0).startsWith("/event?s=612345") && received.get(0).contains("\"av.display\""));
        assertTrue(received.get(1).contains("\"name\":\"av.play\"") && received.get(1).contains("\"av_position\":5000"));
    }
}
