/*
 * Turns on SoLoader's test mode before MainApplication.onCreate runs, since startup code may load
 * native libraries.
 */
package de.talsanor.sportschau.android;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric: SoLoader's own test mode first (Robolectric has no native library dir), then the app's onCreate. */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
