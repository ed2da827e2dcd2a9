/*
 * Calls the app's React Native modules the way JS does and prints what happens, asserting nothing.
 * It lists the registered packages and each module's @ReactMethod names, then drives
 * AtInternetModule and PianoAnalyticsTracker against a local CollectServer, and then calls the
 * draw-over-apps permission methods of SportschauAndroidAutoModule against a resumed activity.
 * Modules must come from host.modules() before any call, and the activity must be resumed on the
 * context before the auto module runs.
 */
package de.talsanor.sportschau.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.quadera.AtInternetModule;
import com.quadera.PianoAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Map;

/** The React Native side of the start example: the app's modules, called as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class)
public class ReactNativeExample {

    @Test
    public void reactNativeModules() throws Exception {
        ReactHost host = new ReactHost(ApplicationProvider.getApplicationContext());
        // The application is a TestMainApplication, so its superclass prints as the app's
        // MainApplication.
        System.out.println("== React Native: the app " + host.app.getClass().getSuperclass().getName() + " started");
        for (ReactPackage reactPackage : host.packages()) {
            System.out.println("package " + reactPackage.getClass().getName());
        }
        Map<String, NativeModule> modules = host.modules();
        for (NativeModule module : modules.values()) {
            StringBuilder methods = new StringBuilder();
            // getDeclaredMethods lists only the methods declared on the module class itself, not
            // inherited ones, in no set order.
            for (Method method : module.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(com.facebook.react.bridge.ReactMethod.class)) methods.append(' ').append(method.getName());
            }
            System.out.println("  module " + module.getName() + ":" + methods);
        }

        // The collect server is closed when this block ends, after every tracking call and the
        // readout.
        try (CollectServer collect = new CollectServer()) {
            AtInternetModule ati = (AtInternetModule) modules.get("AtInternetModule");
            System.out.println("> AtInternetModule.track(\"app\", {page: \"home\"}) before initAtInternet");
            // Called before initAtInternet, to show whether tracking without any configuration
            // reaches the server; quiet() is printed as "nothing" or "something".
            ati.track("app", JavaOnlyMap.of("page", "home"));
            System.out.println("  reached the collect server: " + (collect.quiet() ? "nothing" : "something"));

            System.out.println("> AtInternetModule.initAtInternet({collectDomain: " + collect.domain() + ", pixelPath: hit.xiti, site: 612345, storage: never})");
            // collectDomain points at the local server, so hits sent after this go there; the site
            // number is passed as a string.
            ati.initAtInternet(JavaOnlyMap.of("collectDomain", collect.domain(), "pixelPath", "hit.xiti", "site", "612345", "storage", "never"));
            ati.track("app", JavaOnlyMap.of("page", "home"));
            // Both ids go through the same sequence: start at 0, heartbeat at 5, seek from 5 to
            // 30, pause at 30, play at 30.
            for (String id : new String[] {"live-1", "vod-2"}) {
                System.out.println("> media " + id + ": initMedia, playbackStart(0), heartbeat(5), seek(5, 30), playbackPaused(30), play(30)");
                ati.initMedia(JavaOnlyMap.of("id", id, "av_content", "Bundesliga " + id));
                ati.playbackStart(0, JavaOnlyMap.of("id", id));
                ati.heartbeat(5, JavaOnlyMap.of("id", id));
                ati.seek(5, 30, JavaOnlyMap.of("id", id));
                ati.playbackPaused(30, JavaOnlyMap.of("id", id));
                ati.play(30, JavaOnlyMap.of("id", id));
            }
            System.out.println("> playbackStart(0, {id: never-initialised})");
            // This id was never given to initMedia, to show how the module handles playback for
            // unknown media.
            ati.playbackStart(0, JavaOnlyMap.of("id", "never-initialised"));

            PianoAnalyticsTracker piano = (PianoAnalyticsTracker) modules.get("PianoAnalyticsTracker");
            System.out.println("> PianoAnalyticsTracker.track({page: news}) without atiTagConfig, then with one");
            piano.track(JavaOnlyMap.of("page", "news"));
            piano.track(JavaOnlyMap.of("page", "news", "atiTagConfig", JavaOnlyMap.of("collectDomain", "https://" + collect.domain(), "site", "612345")));

            System.out.println("events at the local collect server:");
            // Prints, one per line, whatever received(16) returns.
            for (String request : collect.received(16)) System.out.println("  " + request);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the activity the context's current activity before the auto module is called.
        host.context.onHostResume(activity);
        NativeModule auto = modules.get("SportschauAndroidAutoModule");
        // Reached by name through getMethod, so the method must be public; the resolve callback
        // prints the first value and rejects are ignored.
        auto.getClass().getMethod("hasDrawOverAppsPermission", com.facebook.react.bridge.Promise.class)
                .invoke(auto, new PromiseImpl(a -> System.out.println("> hasDrawOverAppsPermission resolved " + a[0]), a -> { }));
        auto.getClass().getMethod("askDrawOverAppsPermission").invoke(auto);
        // Takes the intent Robolectric recorded for the next started activity; it is null if none
        // was started, and the next line then throws NullPointerException.
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        System.out.println("> askDrawOverAppsPermission opened " + settings.getAction() + " " + settings.getData());
    }
}
