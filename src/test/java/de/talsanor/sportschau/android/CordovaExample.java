/*
 * Four demonstration tests, run in name order, each drive one Cordova plugin of the app through
 * the bridge and print every answer it sends back. Each test first calls start, which builds a
 * fresh CordovaHost. From then on, call logs the invocation and returns the callback id that exec
 * assigned, and show prints the answers that arrived for that id since the last show. Some answers
 * arrive later, from the main looper or another thread. For those the tests advance the looper,
 * await, or poll the log before showing again, so a single id can be shown several times as its
 * kept callback delivers more results.
 */
package de.talsanor.sportschau.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Cordova side of the start: the app's Cordova host ({@link CordovaMainActivity} with res/xml/config.xml) under
 * Robolectric, whose WebView runs no script. This class does the JS side's part: it calls each plugin through the
 * host's bridge as cordova.js's exec would and prints what the plugin answered.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = TestMainApplication.class, shadows = ShadowServiceWorkerController.class)
public class CordovaExample {
    /**
     * Replaced by start at the top of every test; call and show dereference it, so start must come
     * first.
     */
    private CordovaHost host;
    /**
     * Callback id to the number of its answers already printed, so repeated show calls print only
     * the new ones. JUnit creates a new test instance per method, so this starts empty in every
     * test.
     */
    private final Map<String, Integer> shown = new HashMap<>();

    @Test
    public void aNielsenPlugin() throws Exception {
        start("NielsenPlugin: the measurement SDK (stand-in: logs each call under the tag AppSdk)");
        // The exec counter is shared across services, so these two inits get the ids
        // NielsenPlugin1 and NielsenPlugin2.
        String first = call("NielsenPlugin", "init", new JSONObject().put("appid", "P-SPORTSCHAU-APP").put("sfcode", "dcr"));
        String second = call("NielsenPlugin", "init", new JSONObject().put("appid", "P-SPORTSCHAU-LIVE").put("sfcode", "dcr"));
        // The init answer may come later, so await polls for up to 5 s. Its payload is kept as a
        // handle and passed as the first argument of later calls, which keeps the two instances
        // apart.
        Object app = host.await(first, 5000).get(0).payload;
        Object live = host.await(second, 5000).get(0).payload;
        show(first);
        show(second);
        // Calls on the app and live handles are interleaved, so the printed AppSdk log shows
        // whether each instance kept only its own events.
        call("NielsenPlugin", "loadMetaData", app, new JSONObject().put("type", "content").put("assetid", "tor-des-monats").put("length", "90"));
        call("NielsenPlugin", "play", app, new JSONObject().put("channelName", "Sportschau App"));
        call("NielsenPlugin", "setPlayheadPosition", app, 42);
        call("NielsenPlugin", "stop", app);
        call("NielsenPlugin", "play", live, new JSONObject().put("channelName", "Das Erste live"));
        call("NielsenPlugin", "setPlayheadPosition", live, 1734300000);
        call("NielsenPlugin", "end", live);
        call("NielsenPlugin", "close", app);
        System.out.println("  (close runs 5 s later, in case events are still on their way)");
        // Close is deferred, so this polls the AppSdk log every 50 ms for up to 8 s, a margin over
        // the 5 s delay, until the newest line mentions closed.
        long end = System.currentTimeMillis() + 8000;
        while (!sdkLog().get(sdkLog().size() - 1).contains("closed") && System.currentTimeMillis() < end) Thread.sleep(50);
        System.out.println("  what the SDK instances kept:");
        for (String line : sdkLog()) System.out.println("    " + line);
        System.out.println("  a mistake: a config without an app id");
        String invalid = call("NielsenPlugin", "init", new JSONObject().put("sfcode", "dcr"));
        System.out.println("    (the plugin prints the SDK's exception, then answers)");
        // Waits for the answer first; without it, show could run before the error reply is queued
        // and print no new answer.
        host.await(invalid, 5000);
        show(invalid);
    }

    @Test
    public void bSportschauWidget() throws Exception {
        start("SportschauWidget: the home-screen widget's options (string values go to its preferences)");
        // init is passed string options only; printPreferences then shows what the plugin wrote to
        // its SharedPreferences.
        show(call("SportschauWidget", "init", new JSONObject().put("menuUrl", "http://localhost:8080/app/menu.json").put("theme", "dark")));
        printPreferences();
        // This second init mixes a string (a new menuUrl) with a number (teaserCount). The
        // following print shows which values replaced or joined the stored ones.
        show(call("SportschauWidget", "init", new JSONObject().put("menuUrl", "http://localhost:8080/app/menu-v2.json").put("teaserCount", 5)));
        printPreferences();
        System.out.println("  a mistake: an action the plugin does not have");
        // An unknown action is answered through the same callback, so show prints the plugin's
        // error status for it.
        show(call("SportschauWidget", "reset"));
    }

    @Test
    public void cCast() throws Exception {
        start("Cast: Google Cast (loaded with the page; Robolectric has no Google Play services, so it answers up to there)");
        show(call("Cast", "init"));
        show(call("Cast", "isAvailable"));
        show(call("Cast", "playerConnected"));
        String toggle = call("Cast", "toggleConnect");
        System.out.println("    (no answer: it comes with the next cast state, and there is no CastContext)");
        // initMedia takes the media URL plus an options object. The second call below adds the
        // live and autoplay flags for an HLS stream.
        show(call("Cast", "initMedia", "https://localhost/video/tor.mp4",
                new JSONObject().put("source", "https://localhost/video/tor.mp4").put("contentType", "video/mp4").put("title", "Tor des Monats").put("position", 12)));
        show(call("Cast", "initMedia", "https://localhost/live/daserste.m3u8",
                new JSONObject().put("source", "https://localhost/live/daserste.m3u8").put("contentType", "application/x-mpegURL").put("live", true).put("autoplay", true)));
        show(call("Cast", "setMediaCallbackContext"));
        show(call("Cast", "getMediaInfo"));
        show(call("Cast", "play"));
        // Two seeks, to 30 and to 90, so their answers can be compared.
        show(call("Cast", "seek", 30));
        show(call("Cast", "seek", 90));
        System.out.println("  a mistake: an action the plugin does not have");
        show(call("Cast", "rewind"));
    }

    @Test
    public void dFling() throws Exception {
        // Registers two players with DiscoveryController before the host starts, so the plugin's
        // discovery can list them once init runs. The finally block switches them off again,
        // because the registration outlives this test.
        RemoteMediaPlayer livingRoom = new RemoteMediaPlayer("ftv-living-room", "Living room");
        RemoteMediaPlayer kitchen = new RemoteMediaPlayer("ftv-kitchen", "Kitchen");
        DiscoveryController.switchOn("amzn.thin.pl", livingRoom);
        DiscoveryController.switchOn("amzn.thin.pl", kitchen);
        try {
            start("Fling: Amazon Fling players (stand-ins: 'Living room' and 'Kitchen' are switched on)");
            String init = call("Fling", "init");
            show(init);
            show(call("Fling", "isAvailable"));
            show(call("Fling", "getPlayerList"));
            show(call("Fling", "toggleConnect"));
            // toggleConnect answers by opening a chooser dialog; the latest AlertDialog is that
            // chooser, and its title and items are printed.
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("    the chooser shows: " + shadowOf(chooser).getTitle() + " " + java.util.Arrays.toString(shadowOf(chooser).getItems()));
            System.out.println("    the user picks Kitchen");
            // Index 1 is the second entry of the item list printed just above.
            shadowOf(chooser).clickOnItem(1);
            show(call("Fling", "playerConnected"));

            // Here the options go as a JSON string (toString), not as the JSONObject that Cast's
            // initMedia got.
            String media = call("Fling", "initMedia", "https://localhost/video/tor.mp4",
                    new JSONObject().put("title", "Tor des Monats").put("description", "Bundesliga, 15. Spieltag").toString());
            show(media);
            // The playback notification is read back under id 777 from the shadow
            // NotificationManager.
            NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("    notification: " + shadowOf(shadowOf(notifications).getNotification(777)).getContentTitle()
                    + " / " + shadowOf(shadowOf(notifications).getNotification(777)).getContentText());
            // Advances the main looper's clock by one second, so status updates posted with a
            // delay run. The next show(media) then prints only the answers they added to the kept
            // callback.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            System.out.println("  one second later");
            show(media);
            show(call("Fling", "getMedia"));
            show(call("Fling", "pause"));
            show(call("Fling", "seek", 30));
            show(call("Fling", "play"));
            show(media);

            System.out.println("  the app goes to the background while playing, then comes back");
            // Pausing the activity is expected to start a service and resuming it to stop one. The
            // started and stopped intents are read from the activity's shadow in that order.
            host.controller.pause();
            Intent started = shadowOf(host.activity).getNextStartedService();
            System.out.println("    started " + started.getComponent().getShortClassName());
            host.controller.resume();
            Intent stopped = shadowOf(host.activity).getNextStoppedService();
            System.out.println("    stopped " + stopped.getComponent().getShortClassName());
            show(media);

            // A second initMedia with live set; its own callback id is followed separately from
            // media's.
            String live = call("Fling", "initMedia", "https://localhost/live/daserste.m3u8",
                    new JSONObject().put("title", "Das Erste live").put("description", "Sportschau live").put("live", true).toString());
            show(live);
            // Four simulated seconds let the plugin's delayed live-edge handling run before the
            // next show.
            ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
            System.out.println("  four seconds later (a live stream jumps to its live edge)");
            show(live);
            show(call("Fling", "stop"));
            show(live);
            // Counts the notifications still active after stop, rather than reading id 777 again.
            System.out.println("    notification after stop: " + notifications.getActiveNotifications().length + " active");
            System.out.println("  a mistake: play after stop (the player has no media)");
            show(call("Fling", "play"));
        } finally {
            DiscoveryController.switchOff(livingRoom);
            DiscoveryController.switchOff(kitchen);
        }
    }

    /**
     * Each call builds a new CordovaHost, and with it a fresh activity, WebView and plugin
     * instances, then prints the URL the WebView loaded from config.xml.
     */
    private void start(String title) {
        host = new CordovaHost();
        System.out.println();
        System.out.println("== " + title);
        System.out.println("   host: " + host.activity.getClass().getSimpleName() + " loaded " + shadowOf(host.webView).getLastLoadedUrl());
    }

    private String call(String service, String action, Object... args) {
        StringBuilder shownArgs = new StringBuilder();
        for (Object a : args) shownArgs.append(shownArgs.length() == 0 ? "" : ", ").append(a);
        System.out.println("  " + service + "." + action + "(" + shownArgs.toString().replace("\\/", "/") + ")");
        return host.exec(service, action, args);
    }

    /** Prints the answers to a callback that were not printed yet. */
    private void show(String callbackId) {
        // answers() idles the looper and polls the bridge first, so the list holds everything
        // delivered so far.
        List<CordovaHost.Answer> answers = host.answers(callbackId);
        // Starts after the answers already printed. Example: three answers with 1 shown prints
        // answers 2 and 3 and records 3; a later call with still 3 prints "(no new answer)".
        int from = shown.getOrDefault(callbackId, 0);
        if (from == answers.size()) System.out.println("    " + callbackId + ": (no new answer)");
        for (CordovaHost.Answer a : answers.subList(from, answers.size())) System.out.println("    " + callbackId + " -> " + a.toString().replace("\\/", "/"));
        shown.put(callbackId, answers.size());
    }

    /**
     * The TreeMap sorts the preference keys, so the printed map has a stable order between runs.
     */
    private void printPreferences() {
        System.out.println("    widget preferences: " + new java.util.TreeMap<>(host.activity
                .getSharedPreferences(SportschauWidget.PREFERENCES, Context.MODE_PRIVATE).getAll()));
    }

    /**
     * Collects, in logged order, the messages written under the AppSdk tag; only the message text
     * is kept.
     */
    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) lines.add(item.msg);
        return lines;
    }
}
