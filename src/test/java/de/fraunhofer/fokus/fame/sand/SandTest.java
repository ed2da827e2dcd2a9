/*
 * Runs Sand against a MockWebServer that records every request and answers token requests on the
 * limiter paths. Each test builds a pluginData configuration with config() and channel() and
 * passes it to setArdConfig. It then attaches a TestPlayer, which Sand gives its analytics
 * listener, and fires the player's callbacks. Sand's timers run on the Robolectric main looper, so
 * idleUntil advances that looper until the expected requests appear. metrics(), types() and
 * byType() then decode the bodies by channel format. The server must be started before Sand is
 * built, and setArdConfig comes before setPlayer. tearDown sends a disabled configuration so no
 * timers or channels outlive the test.
 */
package de.fraunhofer.fokus.fame.sand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.model.SandMessage;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandMessageSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
 * Sand against a local server standing in for the limiter and the metric collectors. The
 * configuration arrives as the player would hand it over: pluginData in the media collection JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SandTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Every channel lists all these metric types, so each channel is asked to report every type.
     */
    private static final String METRICS = "[\"HttpTransaction\",\"BufferLevel\",\"LiveEdgeDelay\",\"Memory\",\"Qoe\",\"Misc\","
            + "\"Network\",\"Video\",\"DRM\",\"ErrorMetric\",\"StartupTime\",\"RepSwitch\",\"Playback\",\"Beacon\"]";

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds requests on server threads, so readers copy the list under its lock in
     * snapshot().
     */
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private Sand sand;

    /** One request as the server saw it. */
    private static class Request {
        final String method;
        final String path;
        final okhttp3.Headers headers;
        final String body;

        Request(RecordedRequest r) {
            method = r.getMethod();
            path = r.getPath();
            headers = r.getHeaders();
            // Reading consumes the recorded body, so it is read once here into a String that every
            // later parse uses.
            body = r.getBody().readUtf8();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Set by Android's runtime on a device; the Azure and GCP channels send it as User-Agent.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) {
                // Every request is recorded, including HEAD and the limiter GETs, so tests can
                // count them by method and path.
                requests.add(new Request(recorded));
                // HEAD requests get an empty success before the path switch, whatever their path.
                if (recorded.getMethod().equals("HEAD")) {
                    return new MockResponse();
                }
                switch (recorded.getPath()) {
                    case "/limiter/gcp":
                        // With expires_in 31000 and a fetch 30 s before expiry, Sand fetches this
                        // token again after about 1 s.
                        return new MockResponse().setBody("{\"token\":\"gcp-token\",\"expires_in\":31000}");
                    case "/limiter/azure":
                        // The renewUrl points back at this server, so Azure's heartbeats to it
                        // show up as GET /limiter/renew.
                        return new MockResponse().setBody("{\"token\":\"SharedAccessSignature sr=hub&sig=s\",\"renewUrl\":\""
                                + server.url("/limiter/renew") + "\",\"maxRenewIntervalSecs\":1}");
                    default:
                        // Channel posts and any other path get an empty JSON object.
                        return new MockResponse().setBody("{}");
                }
            }
        });
        server.start();
        sand = new Sand(ApplicationProvider.getApplicationContext());
    }

    @After
    public void tearDown() throws IOException {
        // A disabled configuration stops the channels and with them the limiter timers.
        sand.setArdConfig("{}", "{\"pluginData\":{\"trackingSAND@all\":{\"SANDEnabled\":false}}}");
        server.shutdown();
    }

    @Test
    public void limiterTokensAreFetchedAndRenewed() {
        // Metric and reporting intervals of 60 s keep metric posts out of the way, so only limiter
        // traffic is awaited.
        sand.setArdConfig("{}", config(60000, 60000, 600000, null,
                channel("urn:mpeg:dash:sand:channel:gcp:xhr:2021", "/gcp", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/gcp") + "\"}"),
                channel("urn:mpeg:dash:sand:channel:eventhub:rest:2021", "/azure", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/azure") + "\"}")));

        // GCP fetches anew 30 s before expires_in (31 s here); Azure sends a heartbeat to renewUrl
        // at once and every maxRenewIntervalSecs.
        idleUntil(() -> count("GET", "/limiter/gcp") >= 2 && count("GET", "/limiter/renew") >= 2, 8000);
        // The Azure token is fetched once; renewals go to renewUrl, not back to the token
        // endpoint.
        assertEquals(1, count("GET", "/limiter/azure"));
    }

    @Test
    public void channelsPostPlaybackMetricsInTheirFormats() throws Exception {
        // Intervals of 200 ms and 400 ms make the three channels post several times within the
        // timeout.
        sand.setArdConfig("{}", config(200, 400, 600000, null,
                channel("urn:mpeg:dash:sand:channel:http:2016", "/http", ",\"token\":\"local-token\""),
                channel("urn:mpeg:dash:sand:channel:eventhub:rest:2021", "/azure", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/azure") + "\"}"),
                channel("urn:mpeg:dash:sand:channel:gcp:xhr:2021", "/gcp", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/gcp") + "\"}")));
        // Waiting for the tokens first means every post below carries an Authorization header.
        awaitTokens();

        TestPlayer player = new TestPlayer(server.url("/media/stream.mpd").toString());
        sand.setPlayer(player);
        player.play();
        // Read after play(), so it is the ID of the session the callbacks started, which the
        // headers and envelopes must match.
        String sessionId = sand.getSessionId();

        idleUntil(() -> metrics("/http").size() > 0 && hasAll("/http") && hasAll("/azure") && hasAll("/gcp"), 15000);
        // Stopping and then idling flushes what was collected before the assertions read the
        // recorded posts.
        sand.stopReporting();
        shadowOf(Looper.getMainLooper()).idle();

        Request http = last("POST", "/http");
        assertEquals("Bearer local-token", http.headers.get("Authorization"));
        assertEquals(Sand.getClientId(), http.headers.get("X-SAND-ClientID"));
        assertEquals(sessionId, http.headers.get("X-SAND-StreamingSessionID"));
        Map<String, JsonNode> h = byType(metrics("/http"));
        // The Format id "3" and bitrate 2500000 given in play() arrive as to 3 and tobandwidth
        // 2500.
        assertEquals("3", h.get("RepSwitch").get("to").asText());
        assertEquals("2500", h.get("RepSwitch").get("tobandwidth").asText());
        assertTrue(h.get("HttpTransaction").get("Trace").get(0).get("t").asLong() > 0);
        assertTrue(h.get("StartupTime").get("startupTime").asLong() >= 0);
        // The error code 2001 passed in play() arrives under its name, and the error counts as
        // fatal.
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", h.get("ErrorMetric").get("type").asText());
        assertEquals("true", h.get("ErrorMetric").get("fatal").asText());
        assertEquals("OBJECTIVE", h.get("Qoe").get("type").asText());
        double score = h.get("Qoe").get("score").asDouble();
        assertTrue(score >= 1 && score <= 5);
        assertTrue(h.get("BufferLevel").get("t").isNumber());

        Request azure = last("POST", "/azure");
        assertEquals("SharedAccessSignature sr=hub&sig=s", azure.headers.get("Authorization"));
        assertEquals("application/vnd.microsoft.servicebus.json", azure.headers.get("Content-Type"));
        // Every Azure envelope, not only the first, carries the session ID.
        for (JsonNode envelope : metrics("/azure")) {
            assertEquals(sessionId, envelope.get("streamingSessionID").asText());
        }

        Request gcp = last("POST", "/gcp");
        assertEquals("Bearer gcp-token", gcp.headers.get("Authorization"));
        Map<String, JsonNode> g = byType(metrics("/gcp"));
        // Flattened: the metric's fields next to the envelope's, t as a number with its date dt.
        JsonNode transaction = g.get("HttpTransaction");
        assertTrue(transaction.get("t").isNumber());
        assertTrue(transaction.get("dt").asText().endsWith("Z"));
        assertEquals("test-customer", transaction.get("customerID").asText());
        assertEquals(Sand.getClientId(), transaction.get("clientID").asText());
        // GCP messages are flattened, so nested lists such as Trace and the BufferLevel stalls are
        // not present.
        assertFalse(transaction.has("Trace"));
        assertFalse(g.get("BufferLevel").has("stalled"));
    }

    @Test
    public void aSessionStartedThenPausedReportsItsInitialPlayoutWithItsRenderingPeriod() {
        // Only the HTTP channel is needed here, and it needs no limiter, so there are no tokens to
        // await.
        sand.setArdConfig("{}", config(200, 400, 600000, null,
                channel("urn:mpeg:dash:sand:channel:http:2016", "/http", ",\"token\":\"local-token\"")));
        TestPlayer player = new TestPlayer(server.url("/media/stream.mpd").toString());
        sand.setPlayer(player);
        // start() alone loads and starts playing. Then reporting that playing stopped makes the
        // rendering period end with user_request.
        player.start();
        player.listener.onIsPlayingChanged(player.time, false);

        idleUntil(() -> !types("/http", "Playback").isEmpty(), 10000);
        JsonNode playback = types("/http", "Playback").get(0);
        assertEquals("initial_playout", playback.get("starttype").asText());
        assertEquals("user_request", playback.get("renderingPeriod").get(0).get("stopreason").asText());
    }

    @Test
    public void anUnreachableEndpointZeroFallsBackToEndpointOne() throws Exception {
        // The server is started only to get a URL and then shut down, so nothing listens at that
        // URL any more.
        MockWebServer gone = new MockWebServer();
        gone.start();
        String dead = gone.url("/dead").toString();
        gone.shutdown();
        // The first endpoint of every channel is the dead URL and the second is its -backup path.
        // A 300 ms reporting interval sends the forced first collection soon.
        sand.setArdConfig("{}", config(60000, 300, 600000, null,
                channel("urn:mpeg:dash:sand:channel:http:2016", dead, "/http-backup", ",\"token\":\"local-token\""),
                channel("urn:mpeg:dash:sand:channel:eventhub:rest:2021", dead, "/azure-backup", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/azure") + "\"}"),
                channel("urn:mpeg:dash:sand:channel:gcp:xhr:2021", dead, "/gcp-backup", ",\"limiter\":{\"endpoint\":\"" + server.url("/limiter/gcp") + "\"}")));
        awaitTokens();

        sand.setPlayer(new TestPlayer(server.url("/media/stream.mpd").toString()));

        // A Memory metric at each backup path shows that each channel moved to its second
        // endpoint.
        idleUntil(() -> byType(metrics("/http-backup")).containsKey("Memory")
                && byType(metrics("/azure-backup")).containsKey("Memory")
                && byType(metrics("/gcp-backup")).containsKey("Memory"), 15000);
    }

    @Test
    public void anEntryWithoutSchemeGetsNoChannelAndTheNextEntryStillPosts() {
        // The first entry has endpoints and metrics but no schemeIdUri. The second is a working
        // HTTP channel.
        sand.setArdConfig("{}", config(60000, 300, 600000, null,
                "{\"endpoints\":[\"" + server.url("/no-scheme") + "\"],\"metrics\":" + METRICS + "}",
                channel("urn:mpeg:dash:sand:channel:http:2016", "/http", ",\"token\":\"local-token\"")));
        sand.setPlayer(new TestPlayer(server.url("/media/stream.mpd").toString()));

        idleUntil(() -> !types("/http", "Memory").isEmpty(), 10000);
        // Nothing was posted for the entry without a scheme, while the HTTP channel behind it did
        // post.
        assertEquals(0, count("POST", "/no-scheme"));
    }

    @Test
    public void reportingFollowsIntervalsAndThresholdsAndStopsWhenStopped() throws Exception {
        // Forced collection only at the start; after 300 ms the adaptive timers collect every
        // 100 ms, and a buffer level is sent only when it changed by half of the last one sent.
        sand.setArdConfig("{}", config(600000, 250, 600000,
                "{\"init\":300,\"metricInterval\":100,\"reportingInterval\":250,\"threshold\":{\"bufferLevelFactor\":0.5}}",
                channel("urn:mpeg:dash:sand:channel:http:2016", "/http", ",\"token\":\"local-token\"")));
        TestPlayer player = new TestPlayer(server.url("/media/stream.mpd").toString());
        sand.setPlayer(player);

        // Five Qoe entries show the adaptive timers are collecting, with the buffer still at the
        // player's initial 4000 ms.
        idleUntil(() -> types("/http", "Qoe").size() >= 5, 10000);
        // The buffer moves from 4000 to 6000 ms, a change of 2000. That equals 0.5 × 4000, the
        // last level sent, so this level is sent.
        player.buffered = 6000L;
        idleUntil(() -> types("/http", "BufferLevel").size() >= 2, 10000);
        // Three more Qoe entries after this count show collection goes on at the adaptive
        // interval.
        int qoe = types("/http", "Qoe").size();
        idleUntil(() -> types("/http", "Qoe").size() >= qoe + 3, 10000);
        assertTrue(count("POST", "/http") >= 3);

        // Stopping sends what was collected once more; after that nothing is sent.
        sand.stopReporting();
        // The final send after stopReporting runs during this half second; the count is taken only
        // afterwards.
        idleFor(500);
        int posts = count("POST", "/http");
        idleFor(1000);
        assertEquals(posts, count("POST", "/http"));

        List<String> levels = new ArrayList<>();
        for (JsonNode level : types("/http", "BufferLevel")) {
            levels.add(level.get("level").asText());
        }
        // The level stayed at 4000 and then at 6000, so only one change passed the threshold and
        // two levels were sent.
        assertEquals(List.of("4000", "6000"), levels);
    }

    @Test
    public void theSerializerTypesTransactionsReadFromJson() throws Exception {
        // The JSON carries type "MediaSegment", read into plain maps as a parser would deliver it.
        List<Map<String, Object>> transactions = MAPPER.readValue("[{\"t\":1700000000000,\"ts\":1700000000000,\"url\":\"u\","
                + "\"trequest\":1,\"tresponse\":2,\"responsecode\":200,\"interval\":1,\"type\":\"MediaSegment\",\"trace\":[]}]",
                new TypeReference<List<Map<String, Object>>>() {});
        SandMessage message = SandMessageSerializer.serialize(Map.of("HttpTransaction", transactions), "1");
        // The serializer turns the JSON type into its spaced form "Media Segment".
        assertEquals("Media Segment", message.httpList.httpList.get(0).type);
    }

    // Configuration

    private String channel(String scheme, String path, String extra) {
        // A working channel has endpoint 0 at path and endpoint 1 at path plus -backup. For
        // example, "/http" gives the /http and /http-backup URLs on this server.
        return channel(scheme, server.url(path).toString(), path + "-backup", extra);
    }

    private String channel(String scheme, String endpoint0, String path1, String extra) {
        // extra is pasted into the object as it stands, so callers start it with a comma, as in
        // ,"token":"...".
        return "{\"schemeIdUri\":\"" + scheme + "\",\"endpoints\":[\"" + endpoint0 + "\",\"" + server.url(path1)
                + "\"],\"metrics\":" + METRICS + extra + "}";
    }

    /**
     * otherIntervals sets the misc, head and beacon intervals together. A null adaptive leaves
     * adaptiveInterval out of the configuration entirely.
     */
    private static String config(int metricInterval, int reportingInterval, int otherIntervals, String adaptive, String... channels) {
        String defaults = "{\"metricInterval\":" + metricInterval + ",\"reportingInterval\":" + reportingInterval
                + ",\"miscInterval\":" + otherIntervals + ",\"headInterval\":" + otherIntervals
                + ",\"beaconInterval\":" + otherIntervals + ",\"errorTimeout\":1000}";
        // The trackingPiano entry supplies the content ID that the media collection carries
        // alongside the SAND settings.
        return "{\"pluginData\":{\"trackingSAND@all\":{\"SANDEnabled\":true,\"SANDDebug\":false,"
                + "\"configuration\":{\"customerID\":\"test-customer\",\"payloadType\":\"application/json\",\"defaults\":" + defaults
                + (adaptive == null ? "" : ",\"adaptiveInterval\":" + adaptive) + "},"
                + "\"reporting\":[" + String.join(",", channels) + "]},"
                + "\"trackingPiano@all\":{\"avContent\":{\"av_content_id\":\"stream-1\"}}}}";
    }

    // The server's side

    /**
     * Azure asks for renewUrl right after handing its token over, GCP fetches again once its token
     * is near expiry (after 1 s here): by then both tokens have been posted to the channels.
     */
    private void awaitTokens() {
        // One renew request means Azure has its token. A second GCP fetch means GCP's first token
        // arrived. One more idle() lets both reach their channels.
        idleUntil(() -> count("GET", "/limiter/renew") >= 1 && count("GET", "/limiter/gcp") >= 2, 8000);
        idle();
    }

    private int count(String method, String path) {
        int n = 0;
        for (Request r : snapshot()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }

    private Request last(String method, String path) {
        Request found = null;
        for (Request r : snapshot()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                found = r;
            }
        }
        // A missing request fails with the method and path as the message instead of returning
        // null.
        assertNotNull(method + " " + path, found);
        return found;
    }

    private List<Request> snapshot() {
        synchronized (requests) {
            // Copies under the list's lock so iterating cannot race the dispatcher's add().
            return new ArrayList<>(requests);
        }
    }

    /**
     * The metrics posted to a path, each as a JSON object with its metricType: the envelopes of
     * the HTTP channel, the Body strings of the Azure channel, the base64 messages of GCP.
     */
    private List<JsonNode> metrics(String path) {
        List<JsonNode> metrics = new ArrayList<>();
        try {
            for (Request r : snapshot()) {
                if (!r.method.equals("POST") || !r.path.equals(path)) {
                    continue;
                }
                JsonNode body = MAPPER.readTree(r.body);
                // A body with "messages" is a GCP batch: each message's data is base64 JSON,
                // decoded as UTF-8.
                if (body.has("messages")) {
                    for (JsonNode message : body.get("messages")) {
                        metrics.add(MAPPER.readTree(new String(Base64.getDecoder().decode(message.get("data").asText()), StandardCharsets.UTF_8)));
                    }
                } else {
                    for (JsonNode element : body) {
                        // Otherwise the body is an array. Azure elements wrap the metric as a JSON
                        // string in Body, and HTTP elements are the metric envelopes themselves.
                        metrics.add(element.has("Body") ? MAPPER.readTree(element.get("Body").asText()) : element);
                    }
                }
            }
        } catch (IOException e) {
            // A body that cannot be parsed fails the test, including from inside an idleUntil
            // condition.
            throw new AssertionError(e);
        }
        return metrics;
    }

    private List<JsonNode> types(String path, String type) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode metric : metrics(path)) {
            if (metric.get("metricType").asText().equals(type)) {
                // Envelopes carry the metric in data; flattened GCP messages have no data, so the
                // message itself is kept.
                found.add(metric.has("data") ? metric.get("data") : metric);
            }
        }
        return found;
    }

    /**
     * The first metric of each type, as its data (GCP: the flattened message); of the buffer
     * levels the first one that carries stalls, if any does.
     */
    private static Map<String, JsonNode> byType(List<JsonNode> metrics) {
        Map<String, JsonNode> byType = new HashMap<>();
        for (JsonNode metric : metrics) {
            String type = metric.get("metricType").asText();
            JsonNode data = metric.has("data") ? metric.get("data") : metric;
            JsonNode kept = byType.get(type);
            // The first metric of a type is kept. It is replaced only when it lacks stalled and a
            // later one has it, so a BufferLevel with stalls wins.
            if (kept == null || (!kept.has("stalled") && data.has("stalled"))) {
                byType.put(type, data);
            }
        }
        return byType;
    }

    private boolean hasAll(String path) {
        Map<String, JsonNode> byType = byType(metrics(path));
        for (String type : new String[]{"HttpTransaction", "StartupTime", "BufferLevel", "RepSwitch", "ErrorMetric", "Qoe", "Misc", "Beacon"}) {
            if (!byType.containsKey(type)) {
                return false;
            }
        }
        // GCP messages are flattened and carry no stalled field, so only the other channels must
        // show a BufferLevel with stalls.
        return path.equals("/gcp") || byType.get("BufferLevel").has("stalled");
    }

    // The looper

    private static void idle() {
        // Advances the main looper by 50 ms of simulated time for Sand's timers. The 20 ms sleep
        // gives server threads and network calls real time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleFor(long ms) {
        // The loop measures real time, so 500 ms here means about that many idle() rounds of 20 ms
        // sleep plus looper work.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    private static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each idle(), so a condition that already holds returns
        // without advancing the looper. The timeout counts real milliseconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    // The player

    /**
     * A player reporting a DASH stream: play() runs the callbacks of a short playback with a
     * representation switch, a stall and a fatal error.
     */
    private static class TestPlayer implements SandPlayerInterface {
        private final Sand.MediaItem item;
        private SandAnalyticsListener listener;
        /**
         * Volatile because the test changes it while Sand reads it through
         * getTotalBufferedDuration.
         */
        volatile Long buffered = 4000L;

        TestPlayer(String manifest) {
            item = new Sand.MediaItem("item", Uri.parse(manifest), "application/dash+xml");
        }

        /**
         * One EventTime is shared by every callback of this player.
         */
        final SandAnalyticsListener.EventTime time = new SandAnalyticsListener.EventTime(0, 0, 0, 0, 0, 0);

        /** Loads the manifest and starts playing. */
        void start() {
            // Describes the manifest load that onLoadStarted and onLoadCompleted report.
            SandAnalyticsListener.LoadEventInfo manifestLoad = new SandAnalyticsListener.LoadEventInfo(item.uri,
                    Collections.emptyMap(), 120, 0, 1, 2048);
            // listener is the one Sand passes to setAnalyticsListener, so start() and play() must
            // run after sand.setPlayer.
            listener.onMediaItemTransition(time, item, Sand.MediaItemTransitionReason.PLAYLIST_CHANGED);
            listener.onIsLoadingChanged(time, true);
            listener.onLoadStarted(time, manifestLoad, new SandAnalyticsListener.MediaLoadData(Sand.DataType.DATA_TYPE_MANIFEST, null, 0, 0));
            listener.onLoadCompleted(time, manifestLoad, new SandAnalyticsListener.MediaLoadData(Sand.DataType.DATA_TYPE_MANIFEST, null, 0, 0));
            listener.onPlaybackStateChanged(time, Sand.PlaybackState.STATE_READY);
            listener.onIsPlayingChanged(time, true);
        }

        void play() {
            start();
            // The representation Sand reports as RepSwitch: id "3", 2500000 bit/s, 1280×720 at 25
            // frames per second.
            SandAnalyticsListener.Format video = new SandAnalyticsListener.Format("3", null, null, 2500000, 2500000, 2500000,
                    "avc1", "video/mp4", "video/avc", 0, 1280, 720, 25f, 0, 1f);
            listener.onDownstreamFormatChanged(time, new SandAnalyticsListener.MediaLoadData(Sand.DataType.DATA_TYPE_MEDIA, video, 0, 4000));
            // Going to buffering and back to ready reports a stall, which is where BufferLevel
            // gets its stalled entries.
            listener.onPlaybackStateChanged(time, Sand.PlaybackState.STATE_BUFFERING);
            listener.onPlaybackStateChanged(time, Sand.PlaybackState.STATE_READY);
            // Error code 2001 is the one the HTTP channel must report as
            // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
            listener.onPlayerError(time, new Sand.PlaybackException("Connection failed", null, 2001, item.uri.toString()));
        }

        @Override public void setAnalyticsListener(SandAnalyticsListener listener) { this.listener = listener; }
        @Override public Sand.PlaybackState getPlaybackState() { return Sand.PlaybackState.STATE_READY; }
        @Override public Boolean getPlayWhenReady() { return true; }
        @Override public Integer getPlaybackSuppressionReason() { return 0; }
        @Override public Sand.PlaybackException getPlayerError() { return null; }
        @Override public Float getPlaybackSpeed() { return 1f; }
        /**
         * Returns the field the test raises, so the next collection sees the new buffer level.
         */
        @Override public Long getTotalBufferedDuration() { return buffered; }
        @Override public Long getCurrentPosition() { return 1000L; }
        @Override public Long getBufferedPosition() { return 5000L; }
        @Override public Long getContentPosition() { return 1000L; }
        @Override public Long getContentDuration() { return 60000L; }
        @Override public Boolean isPlaying() { return true; }
        @Override public String getPlayerVersion() { return "1.0"; }
        @Override public String getPlayerName() { return "TestPlayer"; }
        @Override public Boolean getIsLive() { return false; }
        @Override public Long getLiveLatency() { return null; }
        @Override public Boolean isLoading() { return false; }
        /**
         * Only a path ending in .mpd counts as DASH, which is true of the manifest URL the tests
         * use.
         */
        @Override public Sand.StreamType getStreamType(Uri uri) {
            return uri.getPath().endsWith(".mpd") ? Sand.StreamType.DASH : Sand.StreamType.OTHER;
        }
        @Override public Boolean isCurrentMediaItemLive() { return false; }
        @Override public Boolean isCurrentMediaItemDynamic() { return false; }
        @Override public Boolean isCurrentWindowDynamic() { return false; }
        @Override public Integer getCurrentMediaItemIndex() { return 0; }
        @Override public Integer getCurrentWindowIndex() { return 0; }
        @Override public Sand.NetworkConnectionType getNetworkConnectionType() { return Sand.NetworkConnectionType.UNKNOWN; }
        @Override public Sand.MediaItem getCurrentMediaItem() { return item; }
        @Override public Size getVideoSize() { return new Size(1280, 720); }
        @Override public SandAnalyticsListener.Format getVideoFormat() { return null; }
    }
}
