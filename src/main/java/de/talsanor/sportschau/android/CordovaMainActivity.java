/*
 * Shows the Cordova start page on creation.
 */
package de.talsanor.sportschau.android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host of the app's Cordova plugins (res/xml/config.xml), as Cordova's app template starts it.
 */
public class CordovaMainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled while super.onCreate loads the Cordova config, so it must be read
        // after that call.
        loadUrl(launchUrl);
    }
}
