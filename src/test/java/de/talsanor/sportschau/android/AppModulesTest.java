/*
 * Starts the app's React host under Robolectric and calls its native modules directly, as the JS
 * side would. Each test takes a module from the name-to-module map, calls its bridge methods and
 * checks what reaches a local CollectServer, the activity or a promise. Analytics calls are
 * checked both before and after the module gets its configuration, because nothing may be sent
 * before it has one.
 */
package de.talsanor.sportschau.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.quadera.AtInternetModule;
import com.quadera.PianoAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class)
public class AppModulesTest {
    private ReactHost host;
    private Map<String, NativeModule> modules;

    @Before
    public void startApp() throws Exception {
        host = new ReactHost(ApplicationProvider.getApplicationContext());
        // Fetched again before each test, so every test works on the modules of a fresh host.
        modules = host.modules();
    }

    @Test
    public void appRegistersItsThreeModules() {
        // Compared as lists, so the map must iterate in exactly this order, not only hold these
        // names.
        assertEquals(List.of("AtInternetModule", "PianoAnalyticsTracker", "SportschauAndroidAutoModule"), new ArrayList<>(modules.keySet()));
    }

    @Test
    public void atInternetSendsPageAndMediaEventsOnlyAfterInitAndForKnownIds() throws Exception {
        AtInternetModule ati = (AtInternetModule) modules.get("AtInternetModule");
        try (CollectServer collect = new CollectServer()) {
            ati.track("app", JavaOnlyMap.of("page", "early"));
            ati.initMedia(JavaOnlyMap.of("id", "early"));
            // quiet waits half a second for a request; none may arrive for calls made before
            // initAtInternet.
            assertTrue(collect.quiet());

            // collect.domain() has no scheme; the expected paths below start with pixelPath and
            // carry the site as s=42.
            ati.initAtInternet(JavaOnlyMap.of("collectDomain", collect.domain(), "pixelPath", "hit.xiti", "site", "42", "storage", "never"));
            ati.track("app", JavaOnlyMap.of("page", "home"));
            ati.initMedia(JavaOnlyMap.of("id", "m1"));
            ati.playbackStart(0, JavaOnlyMap.of("id", "m1"));
            ati.bufferStart(1, JavaOnlyMap.of("id", "m1"));
            ati.playbackResumed(2, JavaOnlyMap.of("id", "m1"));
            ati.playbackStopped(3, JavaOnlyMap.of("id", "m1"));
            ati.play(4, JavaOnlyMap.of("id", "m1", "chapter", "second half"));
            // Uses an id that initMedia never registered; this call must send nothing, which is
            // checked after the seven expected requests have been drained.
            ati.playbackStart(0, JavaOnlyMap.of("id", "unknown"));
            // received stops at the first five-second gap, so a missing event shows up here as a
            // shorter list.
            List<String> sent = collect.received(7);
            assertEquals(7, sent.size());
            String[] names = {"page.display", "av.display", "av.start", "av.buffer.start", "av.resume", "av.stop", "av.play"};
            for (int i = 0; i < names.length; i++) {
                assertTrue(sent.get(i), sent.get(i).startsWith("/hit.xiti?s=42 {\"events\":[{\"name\":\"" + names[i] + "\""));
            }
            assertTrue(sent.get(1).contains("\"id\":\"m1\""));
            assertTrue("play passes the JS payload", sent.get(6).contains("\"chapter\":\"second half\""));
            assertTrue("nothing for an id initMedia never saw, nor for the media made before init", collect.quiet());
        }
    }

    @Test
    public void pianoTrackerNeedsItsTagConfig() throws Exception {
        PianoAnalyticsTracker piano = (PianoAnalyticsTracker) modules.get("PianoAnalyticsTracker");
        try (CollectServer collect = new CollectServer()) {
            JavaOnlyMap config = JavaOnlyMap.of("collectDomain", "https://" + collect.domain(), "site", "7");
            piano.track(JavaOnlyMap.of("page", "news"));
            // Three calls must send nothing: one without atiTagConfig, one whose domain lacks the
            // scheme and whose site is "7a", and a media event before setMedia.
            piano.track(JavaOnlyMap.of("page", "news", "atiTagConfig", JavaOnlyMap.of("collectDomain", collect.domain(), "site", "7a")));
            piano.playbackStart(0, JavaOnlyMap.of());
            assertTrue(collect.quiet());

            piano.track(JavaOnlyMap.of("page", "news", "atiTagConfig", config));
            piano.setMedia(JavaOnlyMap.of("av_content", "clip", "atiTagConfig", config));
            // With the arguments 10 and then 2, the event must be a backward seek.
            piano.seek(10, 2, JavaOnlyMap.of());
            List<String> sent = collect.received(3);
            assertTrue(sent.get(0), sent.get(0).startsWith("/event?s=7 {\"events\":[{\"name\":\"page.display\""));
            assertTrue(sent.get(1).contains("\"name\":\"av.display\""));
            assertTrue(sent.get(2).contains("\"name\":\"av.seek.backward\""));
        }
    }

    @Test
    public void androidAutoModuleWorksOnTheCurrentActivityAndThisApp() throws Exception {
        NativeModule auto = modules.get("SportschauAndroidAutoModule");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        // Makes this the current activity of the React context, which is the one
        // turnOffShowWhenLocked must change.
        host.context.onHostResume(activity);

        // Called by reflection on a NativeModule, so only the method names and the Promise
        // parameter type tie this test to the module's class.
        auto.getClass().getMethod("turnOffShowWhenLocked").invoke(auto);
        // Runs the work waiting on the main looper before the flags are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());

        List<Object> answers = new ArrayList<>();
        ShadowSettings.setCanDrawOverlays(true);
        // The first callback collects the resolved value and the second records a rejection;
        // exactly one resolve with true is expected.
        auto.getClass().getMethod("hasDrawOverAppsPermission", com.facebook.react.bridge.Promise.class)
                .invoke(auto, new PromiseImpl(a -> answers.add(a[0]), a -> answers.add("rejected")));
        assertEquals(List.of(true), answers);

        auto.getClass().getMethod("askDrawOverAppsPermission").invoke(auto);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:de.talsanor.sportschau.android", intent.getDataString());
    }
}
