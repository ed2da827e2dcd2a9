/*
 * Hands React Native the app's native modules: createNativeModules builds three new module
 * objects, each around the given ReactApplicationContext, and createViewManagers adds no views of
 * its own.
 */
package com.quadera;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, registered with React Native by MainApplication.
 */
public class SportschauPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list that Arrays.asList returns has a fixed size, and the modules are handed over in
        // this order.
        return Arrays.asList(
                new AtInternetModule(reactContext),
                new PianoAnalyticsTracker(reactContext),
                new SportschauAndroidAutoModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
