/*
 * Registers one player view manager with React and wires an AGF tracker and a Piano tracker into
 * it; no native modules are exposed.
 */
package com.cyvedor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArdplayerPackage implements ReactPackage {
    private ArdplayerViewManager viewManager;

    /**
     * Works only after createViewManagers has run, since viewManager is null before that; the
     * delegate goes to the latest manager created.
     */
    public void setATITrackingDelegate(ARDPlayerATIDelegate delegate) {
        this.viewManager.setArdPlayerATIDelegate(delegate);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call builds a new manager and new trackers and replaces the stored manager.
        this.viewManager = new ArdplayerViewManager(reactContext);
        ArdplayerAGFTracker ardplayerAGFTracker = new ArdplayerAGFTracker(reactContext);
        this.viewManager.setArdPlayerAGFTracker(ardplayerAGFTracker);
        ArdplayerPianoTracker ardplayerPianoTracker = new ArdplayerPianoTracker(reactContext);
        this.viewManager.setArdPlayerPianoTracker(ardplayerPianoTracker);
        return Collections.singletonList(viewManager);
    }
}
