/*
 * Tests the Cordova "Cast" plugin through CordovaHost: exec runs an action and returns a callback
 * id, and answers reads what has been sent to that callback so far. The first test runs without
 * Play Services and checks how each action fails: plain errors, 0 payloads, error code 2100, no
 * answer at all, or INVALID_ACTION. The second test stubs GoogleApiAvailability.getInstance and
 * CastContext.getSharedInstance with static mocks, so the plugin reaches a mocked session manager,
 * session and RemoteMediaClient. It captures the CastStateListener the plugin registers and drives
 * cast states by hand. It also checks that seconds become milliseconds for seek and load, and how
 * media info is turned into JSON.
 */
package de.zalratec.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.net.Uri;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import de.talsanor.sportschau.android.CordovaHost;
import de.talsanor.sportschau.android.ShadowServiceWorkerController;
import de.talsanor.sportschau.android.TestMainApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = ShadowServiceWorkerController.class)
public class CastTest {

    @Test
    public void withoutGooglePlayServicesEveryActionAnswersThatItCannotCast() throws Exception {
        // Nothing mocks GoogleApiAvailability here, so Play Services count as unavailable.
        CordovaHost host = new CordovaHost();
        // init fails with this message, yet every later action below still gets an answer.
        assertEquals("[ERROR Google Play Services unavailable. Are they installed on this Device?]", host.answers(host.exec("Cast", "init")).toString());
        // Availability and connection are reported as payload 0 rather than as errors.
        assertEquals(0, host.answers(host.exec("Cast", "isAvailable")).get(0).payload);
        assertEquals(0, host.answers(host.exec("Cast", "playerConnected")).get(0).payload);
        // toggleConnect gets no answer at all, so its list stays empty.
        assertTrue(host.answers(host.exec("Cast", "toggleConnect")).isEmpty());
        JSONObject media = new JSONObject().put("source", "https://localhost/clip.mp4").put("title", "Tor des Monats");
        assertEquals("ERROR", host.answers(host.exec("Cast", "initMedia", "https://localhost/clip.mp4", media)).get(0).status);
        assertEquals("ERROR", host.answers(host.exec("Cast", "setMediaCallbackContext")).get(0).status);
        assertEquals("[ERROR not casting]", host.answers(host.exec("Cast", "getMediaInfo")).toString());
        for (String action : new String[] {"play", "pause", "stop"}) {
            // play, pause and stop all fail with the same code 2100 and no message, and seek does
            // the same below.
            assertEquals("[ERROR 2100]", host.answers(host.exec("Cast", action)).toString());
        }
        assertEquals("[ERROR 2100]", host.answers(host.exec("Cast", "seek", 30)).toString());
        // An unknown action gets status INVALID_ACTION, not ERROR.
        assertEquals("INVALID_ACTION", host.answers(host.exec("Cast", "rewind")).get(0).status);
    }

    @Test
    public void withACastFrameworkTheStateRulesAndTheMediaInfoHold() throws Exception {
        CastContext castContext = mock(CastContext.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        SessionManager sessions = mock(SessionManager.class);
        CastSession session = mock(CastSession.class);
        // The mocks chain castContext to sessions to session to client, so the plugin reaches the
        // remote client the way it would through a current session.
        when(castContext.getSessionManager()).thenReturn(sessions);
        // An empty selector lets the plugin ask for a route selector when no routes exist.
        when(castContext.getMergedSelector()).thenReturn(MediaRouteSelector.EMPTY);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(session.getRemoteMediaClient()).thenReturn(client);
        // Static mocks only apply inside this try block, so the host must be built inside it for
        // the plugin to see them.
        try (MockedStatic<GoogleApiAvailability> playServices = mockStatic(GoogleApiAvailability.class);
             MockedStatic<CastContext> cast = mockStatic(CastContext.class)) {
            GoogleApiAvailability availability = mock(GoogleApiAvailability.class);
            playServices.when(GoogleApiAvailability::getInstance).thenReturn(availability);
            // 0 is ConnectionResult.SUCCESS, so Play Services count as available.
            when(availability.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(0);
            cast.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);

            CordovaHost host = new CordovaHost();
            ArgumentCaptor<CastStateListener> listener = ArgumentCaptor.forClass(CastStateListener.class);
            // The plugin registers its listener while the host is built, before init. Capturing
            // the listener lets the test fire state changes directly.
            verify(castContext).addCastStateListener(listener.capture());
            // init's callback stays open and collects the castState events checked further down.
            String init = host.exec("Cast", "init");

            // NO_DEVICES_AVAILABLE gives 0, and a state with devices present, here NOT_CONNECTED,
            // gives 1.
            when(castContext.getCastState()).thenReturn(CastState.NO_DEVICES_AVAILABLE);
            assertEquals(0, host.answers(host.exec("Cast", "isAvailable")).get(0).payload);
            when(castContext.getCastState()).thenReturn(CastState.NOT_CONNECTED);
            assertEquals(1, host.answers(host.exec("Cast", "isAvailable")).get(0).payload);

            // the answer to toggleConnect waits for the state after CONNECTING
            String toggle = host.exec("Cast", "toggleConnect");
            // CONNECTING is a passing state, so toggleConnect is not answered yet.
            listener.getValue().onCastStateChanged(CastState.CONNECTING);
            assertTrue(host.answers(toggle).isEmpty());
            listener.getValue().onCastStateChanged(CastState.CONNECTED);
            // CONNECTED finally answers toggleConnect with 1.
            assertEquals("[OK 1]", host.answers(toggle).toString());
            // init's callback gets its first OK, then one kept castState event for each change, in
            // order.
            assertEquals("[OK (kept) OK, OK (kept) {\"castState\":\"CONNECTING\"}, OK (kept) {\"castState\":\"CONNECTED\"}]",
                    host.answers(init).toString());

            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, "Tor des Monats");
            // An integer key such as the track number must come back as a JSON number.
            metadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, 7);
            metadata.addImage(new WebImage(Uri.parse("https://localhost/tor.jpg")));
            when(client.getMediaInfo()).thenReturn(new MediaInfo.Builder("https://localhost/clip.mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4").setMetadata(metadata).setStreamDuration(90000).build());
            JSONObject info = (JSONObject) host.answers(host.exec("Cast", "getMediaInfo")).get(0).payload;
            assertEquals(90.0, info.getDouble("duration"), 0);
            assertEquals("Tor des Monats", info.getJSONObject("metadata").getString("title"));
            assertEquals(7, info.getJSONObject("metadata").getInt("trackNumber"));
            assertEquals("https://localhost/tor.jpg", info.getJSONObject("metadata").getJSONArray("images").getJSONObject(0).getString("url"));

            // One succeeded result serves both seek and load. Only await() is stubbed, so these
            // checks pass only if the plugin blocks on the result.
            PendingResult<RemoteMediaClient.MediaChannelResult> done = succeeded();
            // seek 30 must reach the client as 30000L. Any other value would hit an unstubbed call
            // on the mock and get null.
            when(client.seek(30000L)).thenReturn(done);
            assertEquals("OK", host.answers(host.exec("Cast", "seek", 30)).get(0).status);
            when(client.load(any(MediaInfo.class), any(MediaLoadOptions.class))).thenReturn(done);
            // The source is passed both as an argument and in the media JSON. Position, duration
            // and autoplay are given in seconds.
            String load = host.exec("Cast", "initMedia", "https://localhost/clip.mp4",
                    new JSONObject().put("source", "https://localhost/clip.mp4").put("position", 12).put("duration", 90).put("autoplay", true));
            assertEquals("OK", host.answers(load).get(0).status);
            ArgumentCaptor<MediaInfo> loaded = ArgumentCaptor.forClass(MediaInfo.class);
            ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
            verify(client).load(loaded.capture(), options.capture());
            // Position 12 seconds becomes 12000 ms in the load options.
            assertEquals(12000, options.getValue().getPlayPosition());
            // the duration comes in seconds like the position
            assertEquals(90000, loaded.getValue().getStreamDuration());
        }
    }

    @SuppressWarnings("unchecked")
    private static PendingResult<RemoteMediaClient.MediaChannelResult> succeeded() {
        RemoteMediaClient.MediaChannelResult result = mock(RemoteMediaClient.MediaChannelResult.class);
        when(result.getStatus()).thenReturn(Status.RESULT_SUCCESS);
        PendingResult<RemoteMediaClient.MediaChannelResult> pending = mock(PendingResult.class);
        when(pending.await()).thenReturn(result);
        return pending;
    }
}
