/*
 * Creates the one React Native host for the process. The host lists the native packages exposed to
 * JS and names the bundle's entry module, and onCreate loads the native libraries when the process
 * starts. Activities get the host through getReactNativeHost.
 */
package de.talsanor.sportschau.android;

import android.app.Application;

import com.cyvedor.ArdplayerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.quadera.BuildConfig;
import com.quadera.SportschauPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new SportschauPackage(), new ArdplayerPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as loading the bundle from the dev server, is on only in
            // debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Native libraries must load before any React code runs. An IOException here is
            // rethrown unchecked, so startup fails instead of continuing without them.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
