/*
 * Stands in for the React Native host on the JVM. The constructor builds one BridgeReactContext
 * whose every JS module lookup returns a single recording RCTEventEmitter, so each event native
 * code sends to JS lands in events. packages() reads the app's registered package list, modules()
 * creates native modules from those packages on that shared context, and createView builds a
 * manager's view on a themed context wrapping it. Callers whose code builds event maps should open
 * javaMaps() first and close it afterwards, and the queue threads are made on the first createView
 * and reused by every later view.
 */
package de.talsanor.sportschau.android;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the React Native host's part on the JVM, where its JS runtime can't run: the app's own package list, a React
 * context whose JS event emitter records what reaches it, and the modules created from those packages.
 */
public final class ReactHost {
    /**
     * Must be a ReactApplication, or the cast in packages() throws ClassCastException.
     */
    public final Application app;
    public final BridgeReactContext context;
    /**
     * One entry per receiveEvent call, in arrival order, holding the Integer target, the String
     * name and the WritableMap; nothing here ever clears it.
     */
    public final List<Object[]> events = new ArrayList<>();
    /**
     * Null until the first createView, then shared by every view this host creates.
     */
    private ReactQueueConfigurationImpl queues;

    public ReactHost(Application app) {
        // Runs before the context below is built, so the flags are already in place when React
        // classes are constructed.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();   // pure-Java feature flags, no libreact_featureflagsjni
        this.app = app;
        // Only receiveEvent is recorded; touch events are dropped.
        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override public void receiveEvent(int target, String name, WritableMap event) { events.add(new Object[] {target, name, event}); }
            @Override public void receiveTouches(String name, WritableArray touches, WritableArray changed) { }
        };
        // Whatever JS module type is asked for, the same emitter comes back through type.cast, so
        // asking for any type the emitter does not implement throws ClassCastException.
        this.context = new BridgeReactContext(app) {
            @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return type.cast(emitter); }
        };
    }

    /** Event maps as Java maps while open (Arguments.createMap makes native maps, which need React Native's native code). */
    public static MockedStatic<Arguments> javaMaps() {
        // The static mock lasts until the returned object is closed, so use it in
        // try-with-resources; Arguments methods other than createMap return Mockito defaults
        // (null) while it is open.
        MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);
        // Every call answers with a fresh, empty JavaOnlyMap.
        arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
        return arguments;
    }

    /** A view of this manager as the UI manager makes it for JS: the React tag as its id, the props set, in the activity's content. */
    public <T extends View> T createView(ViewManager<T, ?> manager, int tag, Activity activity, JavaOnlyMap props) {
        // The themed context wraps the shared bridge context with the activity, so modules and
        // views see the same React context.
        ThemedReactContext themed = new ThemedReactContext(context, activity);
        // the UI queue (on the main looper) and the JS and native-module queues, which a view's context takes from the running instance
        if (queues == null) queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
        themed.initializeMessageQueueThreads(queues);
        // The tag becomes the view's id; no state wrapper and no JS responder handler are passed.
        T view = manager.createView(tag, themed, new ReactStylesDiffMap(props), null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    /** The packages the app registers (ReactNativeHost.getPackages is protected: the bridge reads it the same way). */
    @SuppressWarnings("unchecked")
    public List<ReactPackage> packages() throws Exception {
        // Throws ClassCastException if the application is not a ReactApplication.
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // Looked up on ReactNativeHost itself, yet invoke still dispatches to the app host's
        // override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(host);
    }

    /** Every native module of the app's own packages (React Native's core package makes its modules lazily), by the name JS knows it under. */
    public Map<String, NativeModule> modules() throws Exception {
        // LinkedHashMap keeps package order; a later module with an already-used name replaces the
        // earlier one but keeps its position.
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : packages()) {
            // Every BaseReactPackage is skipped, including any of the app's own packages that
            // extend it.
            if (reactPackage instanceof BaseReactPackage) continue;
            // Modules get the shared context, so events they emit end up in events.
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }
}
