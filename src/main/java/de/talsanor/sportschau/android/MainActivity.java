/*
 * Names the JS component that React Native renders here; it must match the name the JS bundle
 * registers.
 */
package de.talsanor.sportschau.android;

import com.facebook.react.ReactActivity;

/**
 * The React activity: it shows the JS app's main component. The teaser widget and the Fling notification open it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "sportschau";
    }
}
