/*
 * show builds a FragmentActivity, adds an ArdPlayerFragment with the bundled config and
 * collection, and captures the ExoArdPlayer through the fragment's instance listener. Tests then
 * act as the page through controller and bridgeCall, which invoke bridge objects by reflection on
 * a separate thread while runUntil pumps the main looper. load and createPlayer wait for the
 * create script in Scripts.evaluated and answer it with the unlock and isInitialised calls. The
 * evaluated list is static and shared by all pages, cleared only by show and of, so indices such
 * as createPlayer's from refer to the current test. startApp, newMediaRouter and
 * boundPlayerService reset process-wide singletons or wire service binding between tests.
 */
package de.briritra.ardplayer.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaRouter;
import androidx.startup.AppInitializer;
import androidx.test.core.app.ApplicationProvider;
import androidx.startup.InitializationProvider;

import de.briritra.ardplayer.lib.helper.ArdPlayerFragment;
import de.briritra.ardplayer.lib.helper.ArdPlayerFragments;
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer;
import de.briritra.ardplayer.lib.model.MediaCollection;
import de.briritra.ardplayer.lib.model.PlayerConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the web player page's part for tests and the start example: Robolectric's WebView runs no
 * script, so this calls the bridge objects the page would call ("controller") and reads what the
 * native side evaluated (WebView shadow {@link Scripts}).
 */
public final class PlayerPage {

    /** Records every script the player evaluates in its WebView. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView in the process until show or of clears
         * it.
         */
        public static final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Recorded first, then passed on to the ShadowWebView implementation so its own
            // handling still takes place.
            evaluated.add(script);
            super.evaluateJavascript(script, resultCallback);
        }
    }

    public final FragmentActivity activity;
    public final ArdPlayerFragment fragment;
    /**
     * Not final: set by the fragment's instance listener once the player exists, or directly by
     * of.
     */
    public ExoArdPlayer player;

    private PlayerPage(FragmentActivity activity, ArdPlayerFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Shows an ArdPlayerFragment with this config and collection (JSON) in a new activity. */
    public static PlayerPage show(String playerConfig, String mediaCollection) {
        return show(playerConfig, mediaCollection, false);
    }

    /** As {@link #show(String, String)}; with showCast the fragment also starts its Cast menu. */
    public static PlayerPage show(String playerConfig, String mediaCollection, boolean showCast) {
        // Drops scripts of earlier tests, so searches and indices start with this page.
        Scripts.evaluated.clear();
        // setup takes the activity through create, start and resume, so a fragment can be
        // committed at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArdPlayerFragment fragment = new ArdPlayerFragment();
        PlayerPage page = new PlayerPage(activity, fragment);
        // A null instance is ignored, so player keeps the last non-null one the fragment reported.
        fragment.setInstanceListener(p -> {
            if (p != null) page.player = (ExoArdPlayer) p;
            return kotlin.Unit.INSTANCE;
        });
        fragment.setArguments(ArdPlayerFragments.Companion.configureBundle(new Bundle(),
                PlayerConfig.decodeFromString(playerConfig), MediaCollection.decodeFromString(mediaCollection),
                true, showCast, false));
        // commitNow attaches the fragment synchronously; idle then runs what that posted to the
        // main looper.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
        return page;
    }

    /** The page of a player a host shows itself (e.g. the one a view model hands out). */
    public static PlayerPage of(ExoArdPlayer player) {
        Scripts.evaluated.clear();
        // Without activity or fragment, only helpers that work from player, such as webView,
        // controller and load, apply to this page.
        PlayerPage page = new PlayerPage(null, null);
        page.player = player;
        return page;
    }

    /** Runs the main looper until the condition holds (the player also works on other threads). */
    public static void runUntil(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, independent of the Robolectric clock that idleFor
        // advances.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the player");
            // advances the (Robolectric) clock too, so delayed work of the player's threads comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                // The short real sleep gives the player's background threads time to run between
                // checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs what the last step posted for the current time.
        idle();
    }

    /**
     * The app's start as the system does it in a new process: it creates the manifest's androidx.startup
     * provider (AppInitializer, a per-process singleton, is made anew here).
     */
    public static void startApp() {
        // Clears the AppInitializer singleton so the provider below runs its initialisation anew.
        newProcess(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "de.talsanor.sportschau.android.androidx-startup");
        idle();
    }

    /** A created ArdPlayerService whose binder the system hands to whoever binds it (as bindService does). */
    public static ArdPlayerService boundPlayerService() {
        Application app = ApplicationProvider.getApplicationContext();
        ArdPlayerService service = Robolectric.buildService(ArdPlayerService.class).create().get();
        // Registers the binder from onBind, so bindService for ArdPlayerService connects to this
        // very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ArdPlayerService.class),
                service.onBind(new Intent(app, ArdPlayerService.class)));
        return service;
    }

    /** A new androidx media router, as in a new app process (one an earlier test left is bound to that test's app). */
    public static void newMediaRouter() {
        newProcess(MediaRouter.class, "sGlobal");
    }

    /** Clears a per-process singleton that Robolectric keeps between tests. */
    private static void newProcess(Class<?> type, String singleton) {
        try {
            // getDeclaredField also finds private fields; a missing field fails here with a
            // RuntimeException.
            Field instance = type.getDeclaredField(singleton);
            instance.setAccessible(true);
            // The receiver is null because the field is static.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper through a few frames: with a paused Choreographer, work posted after a layout change waits for the next frame. */
    public static void frames() {
        // Five frame delays: each idleFor advances the clock by one Choreographer frame and runs
        // what came due.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    public WebView webView() {
        // Depth-first search of the player's view tree; null if no WebView is found.
        return find(player, WebView.class);
    }

    /** The ExoPlayer behind the player's PlayerView (null before the page asked for a media element). */
    public ExoPlayer exoPlayer() {
        PlayerView view = find(player, PlayerView.class);
        // The view's player is cast to ExoPlayer, the type the PlayerView holds here.
        return view == null ? null : (ExoPlayer) view.getPlayer();
    }

    /** The URL the player loaded as page. */
    public String pageUrl() {
        // The last URL the shadow recorded as loaded.
        return ((ShadowWebView) shadowOf(webView())).getLastLoadedUrl();
    }

    /** Calls a method of the bridge object "controller" as the page's script would. */
    public Object controller(String method, Object... args) {
        return call(bridgeObject("controller"), method, args);
    }

    /**
     * Calls a method of the bridge object {@code name} ("controller", "agfTracker", "pianoTracker") as the page's
     * script would, then runs a few frames.
     */
    public Object bridgeCall(String name, String method, Object... args) {
        // The frames let work the call posted for after a layout change run before the result is
        // returned.
        Object result = call(bridgeObject(name), method, args);
        frames();
        return result;
    }

    /** The object the player added to its WebView under this name. */
    private Object bridgeObject(String name) {
        // The object registered with addJavascriptInterface under this name.
        return ((ShadowWebView) shadowOf(webView())).getJavascriptInterface(name);
    }

    /**
     * Calls a method of an object the page got from the bridge, on a thread of its own as the
     * WebView's JavaBridge thread does; the main looper runs meanwhile.
     */
    public static Object call(Object target, String method, Object... args) {
        // Invokes the first public method, inherited ones included, with a matching name and
        // parameter count; types are not compared, so overloads of equal arity go to whichever
        // getMethods lists first. Primitive arguments arrive boxed and invoke unboxes them.
        FutureTask<Object> bridgeCall = new FutureTask<>(() -> {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(method);
        });
        // Runs off the main thread, so a bridge method that posts to the main looper and waits
        // does not block it: runUntil pumps the looper meanwhile.
        new Thread(bridgeCall, "JavaBridge").start();
        runUntil(bridgeCall::isDone);
        try {
            // get returns at once because the task is done; a failure of the invoked method is
            // rethrown as a RuntimeException carrying the exception's cause.
            return bridgeCall.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * The page has loaded: it reports so, waits for the native player-create script, runs it (as the
     * page's setTimeout does: unlock both locks, then report initialised) and returns the script.
     */
    public String load() {
        // Taken before pageLoaded, so a create script from an earlier load is not picked up.
        int before = Scripts.evaluated.size();
        controller("pageLoaded");
        return createPlayer(before);
    }

    /** Waits for the next create script after index {@code from} and plays the page's part of it. */
    public String createPlayer(int from) {
        // A one-element array lets the lambda hand the found script out.
        String[] create = new String[1];
        runUntil(() -> {
            for (int i = from; i < Scripts.evaluated.size(); i++) {
                // The create script is recognised by its setEmbeddedConfig call.
                if (Scripts.evaluated.get(i).contains("ardplayer.Environment.setEmbeddedConfig")) {
                    create[0] = Scripts.evaluated.get(i);
                    return true;
                }
            }
            return false;
        });
        // The page's answer in order: both locks unlocked with create, then isInitialised set
        // true; commands issued before load are evaluated once this has run.
        controller("unlockRecreateLock", "create");
        controller("unlockReconfigureLock", "create");
        controller("updateStateBool", "isInitialised", true);
        idle();
        return create[0];
    }

    private static <T> T find(View view, Class<T> type) {
        // A view is checked before its children, so the first match in depth-first order is
        // returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
