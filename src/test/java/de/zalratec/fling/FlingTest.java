/*
 * Tests the Cordova "Fling" plugin against the DiscoveryController stub, which reports players
 * switched on under service id "amzn.thin.pl" through the main looper. The two RemoteMediaPlayer
 * fields stand for two players. The @After method switches both off because the stub keeps devices
 * in a static map that would carry over into the next test. Each test starts with init, whose kept
 * callback receives discovery and connection events. It then connects with toggleConnect, directly
 * for one player or through a chooser for several. It loads media with initMedia, reads its status
 * events, and checks the notification and NotificationService around the activity's pause and
 * resume.
 */
package de.zalratec.fling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import de.talsanor.sportschau.android.CordovaHost;
import de.talsanor.sportschau.android.CordovaMainActivity;
import de.talsanor.sportschau.android.ShadowServiceWorkerController;
import de.talsanor.sportschau.android.TestMainApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = ShadowServiceWorkerController.class)
public class FlingTest {
    /**
     * The id and name are exactly what getPlayerList reports.
     */
    private final RemoteMediaPlayer livingRoom = new RemoteMediaPlayer("ftv-1", "Living room");
    private final RemoteMediaPlayer kitchen = new RemoteMediaPlayer("ftv-2", "Kitchen");

    @After
    public void switchOff() {
        // switchOff also posts playerLost to any controller still listening on this service.
        DiscoveryController.switchOff(livingRoom);
        DiscoveryController.switchOff(kitchen);
    }

    @Test
    public void onePlayerConnectsDirectlyAndPlaysInTheBackgroundWhileTheActivityIsPaused() throws Exception {
        // The player is switched on before the host exists, so the plugin's controller finds it
        // when it starts.
        DiscoveryController.switchOn("amzn.thin.pl", livingRoom);
        CordovaHost host = new CordovaHost();
        String init = host.exec("Fling", "init");
        // init answers OK, then the player count as the string "1".
        assertEquals("[OK (kept) OK, OK (kept) {\"deviceDiscoveryChanged\":\"1\"}]", host.answers(init).toString());
        assertEquals(1, host.answers(host.exec("Fling", "isAvailable")).get(0).payload);
        JSONArray players = (JSONArray) host.answers(host.exec("Fling", "getPlayerList")).get(0).payload;
        assertEquals("[{\"id\":\"ftv-1\",\"name\":\"Living room\"}]", players.toString());
        // With exactly one player, toggleConnect connects it at once and answers 1.
        assertEquals(1, host.answers(host.exec("Fling", "toggleConnect")).get(0).payload);

        String media = host.exec("Fling", "initMedia", "https://localhost/clip.mp4",
                new JSONObject().put("title", "Tor des Monats").put("description", "Bundesliga").toString());
        List<CordovaHost.Answer> events = host.answers(media);
        // The last event on the media callback is the newest status: right after loading, state
        // Playing at position 0.0 with the given source.
        JSONObject status = (JSONObject) events.get(events.size() - 1).payload;
        assertEquals("Playing 0.0 https://localhost/clip.mp4", status.getString("state") + " " + status.getDouble("position") + " " + status.getString("source"));
        // While media plays, a notification with id 777 is posted, and its content intent opens
        // CordovaMainActivity.
        Notification posted = shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777);
        assertEquals("Playing on your Fling device", shadowOf(posted).getContentTitle());
        assertEquals(CordovaMainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Tor des Monats", ((JSONObject) host.answers(host.exec("Fling", "getMedia")).get(0).payload).getString("title"));

        // Pausing the activity during playback starts NotificationService. Robolectric only
        // records the start, so the test builds the service to check that its foreground
        // notification shows the description.
        host.controller.pause();
        Intent started = shadowOf(host.activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();
        assertEquals("Bundesliga", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        host.controller.resume();
        // Resuming the activity stops the service again.
        assertEquals(NotificationService.class.getName(), shadowOf(host.activity).getNextStoppedService().getComponent().getClassName());

        assertEquals("OK", host.answers(host.exec("Fling", "pause")).get(0).status);
        assertEquals("OK", host.answers(host.exec("Fling", "seek", 30)).get(0).status);
        // Reading the media callback again shows seek 30 as position 30.0 in the latest status.
        events = host.answers(media);
        assertEquals(30.0, ((JSONObject) events.get(events.size() - 1).payload).getDouble("position"), 0);
        assertEquals("OK", host.answers(host.exec("Fling", "play")).get(0).status);
        assertEquals("OK", host.answers(host.exec("Fling", "stop")).get(0).status);
        // stop removes the notification.
        assertNull(shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(777));
        // a stopped player has no media: the next call is answered with its error
        List<CordovaHost.Answer> again = host.answers(host.exec("Fling", "play"));
        assertEquals("ERROR", again.get(0).status);
    }

    @Test
    public void severalPlayersShowAChooserAndTheChosenOneIsConnected() throws Exception {
        DiscoveryController.switchOn("amzn.thin.pl", livingRoom);
        DiscoveryController.switchOn("amzn.thin.pl", kitchen);
        CordovaHost host = new CordovaHost();
        String init = host.exec("Fling", "init");
        // Index 2 follows the OK and the event for the first player, and carries the count "2".
        assertEquals("{\"deviceDiscoveryChanged\":\"2\"}", host.answers(init).get(2).payload.toString());

        // With several players, toggleConnect answers 0 and shows a chooser instead of connecting.
        assertEquals(0, host.answers(host.exec("Fling", "toggleConnect")).get(0).payload);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(chooser);
        assertEquals("Choose a player", shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(1);
        // Item 1 is Kitchen because the stub lists players in the order they were switched on.
        assertEquals("Kitchen", shadowOf(chooser).getItems()[1].toString());
        List<CordovaHost.Answer> chosen = host.answers(init);
        // The connection is reported on init's kept callback, not on toggleConnect's.
        assertEquals("{\"playerConnected\":true}", chosen.get(chosen.size() - 1).payload.toString());
        assertEquals(1, host.answers(host.exec("Fling", "playerConnected")).get(0).payload);

        // the kitchen player went off: the list shrinks and, being the chosen one, it is no longer connected
        DiscoveryController.switchOff(kitchen);
        List<CordovaHost.Answer> answers = host.answers(init);
        assertEquals("[{\"deviceDiscoveryChanged\":\"1\"}, {\"playerConnected\":false}]",
                answers.subList(answers.size() - 2, answers.size()).stream().map(a -> a.payload.toString()).toList().toString());
    }

    @Test
    public void aPlayerFoundWhenTheActivityResumesBeforeInitIsReportedByInit() throws Exception {
        CordovaHost host = new CordovaHost();
        assertEquals(0, host.answers(host.exec("Fling", "isAvailable")).get(0).payload);
        // The player appears after the host is built but before init, so only the pause and resume
        // below let the plugin see it.
        DiscoveryController.switchOn("amzn.thin.pl", livingRoom);
        host.controller.pause().resume();
        // Idling runs the playerDiscovered call that the stub posted to the main looper.
        ShadowLooper.idleMainLooper();
        String init = host.exec("Fling", "init");
        assertEquals("[OK (kept) OK, OK (kept) {\"deviceDiscoveryChanged\":\"1\"}]", host.answers(init).toString());
    }

    @Test
    public void aPausedPlayersPositionUpdatesAreNotSentAgain() throws Exception {
        DiscoveryController.switchOn("amzn.thin.pl", livingRoom);
        CordovaHost host = new CordovaHost();
        host.answers(host.exec("Fling", "init"));
        host.exec("Fling", "toggleConnect");
        // Empty options "{}" are enough to start playback.
        String media = host.exec("Fling", "initMedia", "https://localhost/clip.mp4", "{}");
        // Moves the main looper clock on by 1 s, so position updates can be sent while the media
        // plays.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.exec("Fling", "pause");
        // The count of answers right after the pause. The further 2 s below must not add to it.
        int sent = host.answers(media).size();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(sent, host.answers(media).size());
        // Guards against the test passing when no updates were sent at all before the pause.
        assertTrue(sent >= 4);
    }
}
