/*
 * Drives the app's player view manager through two views the way the React Native side would,
 * while PlayerPage answers for the web player page, and prints each step. command and create send
 * a command and then print. print walks three growing lists (logs, evaluated scripts, events sent
 * to JS) from cursors kept in fields, so each step shows only what is new. The test keeps a static
 * mock of Arguments and a CollectServer open for the whole run. It renders views 11 and 12, plays,
 * floats, goes fullscreen and switches stream and collection, then destroys both views and prints
 * the Piano requests that arrived.
 */
package de.talsanor.sportschau.android;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.cyvedor.ArdplayerConstraintLayout;
import com.cyvedor.ArdplayerPackage;
import com.cyvedor.ArdplayerViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import de.briritra.ardplayer.lib.PlayerPage;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer;
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Start example, React Native player view part: the app's ArdplayerPackage makes the view manager "ArdplayerView";
 * this does what the JS side does (two views with their props, commands sent as their id strings) and what the web
 * player page does (PlayerPage), and prints the events that reach JS and the calls the AGF and Piano trackers make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = PlayerPage.Scripts.class)
public class ArdplayerViewExample {

    private ReactHost host;
    private FragmentActivity activity;
    private ArdplayerViewManager manager;
    /**
     * Cursors into ShadowLog's logs, PlayerPage.Scripts.evaluated and host.events; print moves
     * each one to the end of its list.
     */
    private int printedEvents, printedScripts, printedLogs;

    /**
     * Builds the mediaCollection JSON for one view: one mp4 stream and one preview image named
     * after id, plus tracking plugin data. Its Piano tag config points at collectDomain with an
     * https scheme, so the page's Piano calls reach the local CollectServer.
     */
    private static String collection(String id, String title, String collectDomain) {
        return "{\"id\":\"" + id + "\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"https://stream.invalid/" + id
                + ".mp4\",\"mimeType\":\"video/mp4\"}]}],\"meta\":{\"title\":\"" + title + "\",\"images\":[{\"kind\":\"preview\","
                + "\"url\":\"https://stream.invalid/" + id + ".jpg\"}]},\"pluginData\":{\"trackingAgf@all\":{\"appId\":\"P-SPORTSCHAU\","
                + "\"sfcode\":\"dcr\",\"debug\":\"DEBUG\"},\"trackingPiano@all\":{\"avContent\":{\"av_content_id\":\"" + id
                + "\",\"av_content\":\"" + title + "\",\"atiTagConfig\":{\"collectDomain\":\"https://" + collectDomain + "\",\"site\":612345}}}}}";
    }

    /** Sends a command as the JS side does: the command's id from getCommandsMap as a string. */
    private void command(ArdplayerConstraintLayout view, String name, Object... args) {
        // getCommandsMap maps command names to ids, and String.valueOf turns the id into the
        // string form that receiveCommand gets from JS; an unknown name gives the string "null".
        String id = String.valueOf(manager.getCommandsMap().get(name));
        System.out.println("> JS: " + name + " (\"" + id + "\") to view " + view.getId());
        manager.receiveCommand(view, id, JavaOnlyArray.of(args));
        PlayerPage.frames();
        print();
    }

    /** What happened since the last print: the manager's log, scripts the players evaluated, tracker calls, events that reached JS. */
    private void print() {
        // Only two kinds of log lines are shown: view-manager messages under the tag [ARDP_RN]
        // that start with "Couldn't", and every message under AppSdk.
        for (; printedLogs < ShadowLog.getLogs().size(); printedLogs++) {
            ShadowLog.LogItem log = ShadowLog.getLogs().get(printedLogs);
            if (log.tag.equals("[ARDP_RN]") && log.msg.startsWith("Couldn't")) System.out.println("  view manager: " + log.msg);
            if (log.tag.equals("AppSdk")) System.out.println("  measurement SDK: " + log.msg);
        }
        for (; printedScripts < PlayerPage.Scripts.evaluated.size(); printedScripts++) {
            // Whitespace is collapsed first, so the prefix test matches however the script is laid
            // out. substring(20) then drops the 20-character prefix "try { if (jsPlayer) ", and
            // the cut at " }" drops the closing guard, leaving only the player call.
            String script = PlayerPage.Scripts.evaluated.get(printedScripts).replaceAll("\\s+", " ").trim();
            if (script.startsWith("try { if (jsPlayer) ")) System.out.println("  evaluated: " + script.substring(20, script.indexOf(" }")));
        }
        for (; printedEvents < host.events.size(); printedEvents++) {
            Object[] event = host.events.get(printedEvents);
            // Each event is read as view tag, event name and payload.
            System.out.println("  JS got " + event[1] + " " + event[2] + " for view " + event[0]);
        }
    }

    private PlayerPage create(ArdplayerConstraintLayout view) {
        command(view, "create");
        // The player appears only some time after the create command, so this waits until the view
        // holds one before wrapping it.
        PlayerPage.runUntil(() -> view.getPlayer() != null);
        PlayerPage page = PlayerPage.of((ExoArdPlayer) view.getPlayer());
        // Resets the script cursor, so the next print lists matching scripts from the start of
        // PlayerPage.Scripts.evaluated, not only those since the last print.
        printedScripts = 0;
        page.load();
        // The fragment is looked up by a tag equal to the view's id. The line reports the player's
        // configured, initialised and collection state and which tracker factories are set.
        System.out.println("  view " + view.getId() + " holds "
                + activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(view.getId())).getClass().getSimpleName()
                + " with " + page.player.getClass().getSimpleName() + ", configured=" + page.player.isConfigured() + ", initialised=" + page.player.isInitialised()
                + ", collection " + page.player.getMc().getId() + "; trackers AGF " + (page.player.getTrackerFactoryAGF() != null)
                + ", Piano " + (page.player.getTrackerFactoryPiano() != null) + ", ATI " + (page.player.getTrackerFactoryATI() != null));
        print();
        return page;
    }

    @Test
    public void twoPlayerViewsAsJsDrivesThem() throws Exception {
        ShadowChoreographer.setPaused(true);   // frames only as the clock advances: the view lays itself out each frame
        // evaluated is static and outlives a single test, so it is emptied before any cursor reads
        // it.
        PlayerPage.Scripts.evaluated.clear();
        // Both resources stay open for the whole run: closing the MockedStatic ends the mock of
        // Arguments' static methods, and the CollectServer collects the Piano requests that are
        // printed at the end.
        try (MockedStatic<Arguments> maps = ReactHost.javaMaps(); CollectServer collect = new CollectServer()) {
            host = new ReactHost(ApplicationProvider.getApplicationContext());
            activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // Makes the activity current, so the fragments the manager creates end up in its
            // fragment manager, where create looks them up.
            host.context.onHostResume(activity);
            System.out.println("== React Native: the player view from the app's package list ==");
            ArdplayerPackage ardplayer = null;
            // The last ArdplayerPackage in the list wins; if there is none, ardplayer stays null
            // and the next line throws NullPointerException.
            for (ReactPackage reactPackage : host.packages()) {
                if (reactPackage instanceof ArdplayerPackage) ardplayer = (ArdplayerPackage) reactPackage;
            }
            // Only the first view manager of the package is used.
            manager = (ArdplayerViewManager) ardplayer.createViewManagers(host.context).get(0);
            System.out.println("view manager " + manager.getName() + ", commands " + manager.getCommandsMap()
                    + ", events " + manager.getExportedCustomBubblingEventTypeConstants().keySet());
            // This delegate only prints when it is disposed, so the output shows whether and when
            // the package disposes it.
            ardplayer.setATITrackingDelegate(new ARDPlayerATIDelegate() {
                @Override public void dispose() {
                    System.out.println("  ATI delegate disposed");
                }
            });
            System.out.println("> the host app sets its ATI delegate (setATITrackingDelegate)");

            System.out.println("== JS renders two ArdplayerViews (tags 11, 12) with playerConfig, mediaCollection, floatingPlayerVerticalOffset ==");
            ArdplayerConstraintLayout live = host.createView(manager, 11, activity, JavaOnlyMap.of("playerConfig", "{}",
                    "mediaCollection", collection("live-1", "Sportschau live", collect.domain()), "floatingPlayerVerticalOffset", 120));
            ArdplayerConstraintLayout onDemand = host.createView(manager, 12, activity, JavaOnlyMap.of("playerConfig", "{}",
                    "mediaCollection", collection("vod-2", "Highlights", collect.domain())));
            // Sent before create, while view 11 has no player yet; if the manager logs a
            // "Couldn't" message for it, that message is printed with the command.
            command(live, "play");

            System.out.println("== view 11: create; the page loads ==");
            PlayerPage livePage = create(live);
            System.out.println("> the page's measurement and Piano calls (agfTracker, pianoTracker)");
            // These calls come from the page side through its bridge objects, not as view
            // commands, so print is called by hand afterwards.
            livePage.bridgeCall("agfTracker", "ggPMLoadMetadata", "{\"title\":\"Sportschau live\",\"assetid\":\"live-1\",\"program\":\"Sportschau\",\"length\":\"86400\"}");
            livePage.bridgeCall("agfTracker", "ggPMPlay", "Das Erste");
            livePage.bridgeCall("agfTracker", "ggPMPosition", "setPlayheadPosition", 30);
            livePage.bridgeCall("pianoTracker", "track", "{\"type\":\"av.play\",\"options\":{\"av_position\":30000},\"properties\":{\"av_content_id\":\"live-1\"}}");
            print();

            command(live, "play");
            System.out.println("> the page plays (isPlaying, Player.EVENT_PLAY_STREAM) and seeks");
            livePage.bridgeCall("controller", "updateStateBool", "isPlaying", true);
            livePage.bridgeCall("controller", "emitEvent", "Player.EVENT_PLAY_STREAM", "{}");
            livePage.bridgeCall("controller", "emitEvent", "Player.EVENT_SEEK", "{\"position\":60}");
            print();

            command(live, "float");
            // getLatestDialog returns the dialog that the float command opened; comparing root
            // views tells whether view 11 was moved into that dialog's window.
            Dialog floating = ShadowDialog.getLatestDialog();
            System.out.println("  " + floating.getClass().getSimpleName() + " showing=" + floating.isShowing() + " at y=" + floating.getWindow().getAttributes().y
                    + ", holds view 11: " + (live.getRootView() == floating.getWindow().getDecorView()));
            command(live, "stopFloating");
            // The same dialog object is checked again after stopFloating, along with whether view
            // 11 sits under the activity's window once more.
            System.out.println("  floating showing=" + floating.isShowing() + ", view 11 back in the activity: " + (live.getRootView() == activity.getWindow().getDecorView()));

            System.out.println("> the page's fullscreen button (super_fullscreen_activation), later back (super_fullscreen_deactivation)");
            livePage.bridgeCall("controller", "emitEvent", "super_fullscreen_activation", "");
            print();
            // Fullscreen is requested by the page rather than by a command, and its dialog is
            // again read as the most recent one.
            Dialog fullscreen = ShadowDialog.getLatestDialog();
            System.out.println("  " + fullscreen.getClass().getSimpleName() + " showing=" + fullscreen.isShowing());
            livePage.bridgeCall("controller", "emitEvent", "super_fullscreen_deactivation", "");
            print();
            System.out.println("  fullscreen showing=" + fullscreen.isShowing());

            System.out.println("> the page's multi-stream menu (MultiStream.select)");
            livePage.bridgeCall("controller", "emitEvent", "MultiStream.select", "{\"id\":\"konferenz\",\"title\":\"Konferenz\",\"image\":\"\",\"startTime\":\"\"}");
            print();

            System.out.println("== view 12: create; the page loads and plays (view 12 plays last) ==");
            PlayerPage onDemandPage = create(onDemand);
            onDemandPage.bridgeCall("controller", "emitEvent", "Player.EVENT_PLAY_STREAM", "{}");
            command(live, "pause");
            livePage.bridgeCall("controller", "emitEvent", "Player.EVENT_PAUSE_STREAM", "{}");
            print();

            // Marks where the scripts of the new player begin, so createPlayer can search from
            // that point on.
            int before = PlayerPage.Scripts.evaluated.size();
            command(live, "setMediaCollection", JavaOnlyMap.of("id", "vod-3", "streams", JavaOnlyArray.of(JavaOnlyMap.of("kind", "main",
                    "media", JavaOnlyArray.of(JavaOnlyMap.of("url", "https://stream.invalid/vod-3.mp4", "mimeType", "video/mp4")))),
                    "meta", JavaOnlyMap.of("title", "Interview", "images", JavaOnlyArray.of(JavaOnlyMap.of("kind", "preview", "url", "https://stream.invalid/vod-3.jpg")))));
            System.out.println("> the page of view 11 creates its player for the new collection");
            livePage.createPlayer(before);
            // Prints the player's collection and the prop's collection for both views, so a change
            // on either view shows up side by side.
            System.out.println("  view 11: player collection " + livePage.player.getMc().getId() + ", prop " + live.getMediaCollection().getId()
                    + "; view 12: player collection " + onDemandPage.player.getMc().getId() + ", prop " + onDemand.getMediaCollection().getId());

            command(live, "destroy");
            command(onDemand, "destroy");
            // Waits until two scripts containing unlockRecreateLock('destroy') have been
            // evaluated, one for each destroyed view.
            PlayerPage.runUntil(() -> PlayerPage.Scripts.evaluated.stream().filter(s -> s.contains("unlockRecreateLock('destroy')")).count() == 2);
            System.out.println("  view 11 player " + live.getPlayer() + ", view 12 player " + onDemand.getPlayer()
                    + "; both players had their pages dispose their player (disposeInstance)");

            System.out.println("events at the local collect server (Piano):");
            // received waits up to five seconds per request and stops at the first gap, so fewer
            // than eight lines can print.
            for (String request : collect.received(8)) System.out.println("  " + request);
        }
    }
}
