/*
 * React Native native module that lets JavaScript control how the current Activity behaves over
 * the lock screen and handle the "draw over other apps" permission. One call clears the Activity's
 * show-when-locked and turn-screen-on flags. A second reports through a Promise whether the
 * overlay permission is granted. A third opens the system settings screen where the user can grant
 * it.
 */
package com.quadera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SportschauAndroidAutoModule extends ReactContextBaseJavaModule {


    SportschauAndroidAutoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this exact string, so renaming it breaks every
        // caller on the JS side.
        return "SportschauAndroidAutoModule";
    }

    @ReactMethod
    public void turnOffShowWhenLocked() {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27 (O_MR1), so on older
        // devices, or with no current Activity, the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && getReactApplicationContext().hasCurrentActivity()) {
            Activity activity = getCurrentActivity();
            if (null != activity) {
                // Window flags must be changed on the UI thread, and React methods are not invoked
                // on it.
                activity.runOnUiThread(() -> {
                    activity.setShowWhenLocked(false);
                    activity.setTurnScreenOn(false);
                });
            }
        }
    }

    @ReactMethod
    public void hasDrawOverAppsPermission(Promise promise){
        boolean canDraw = false;
        try {
            canDraw = Settings.canDrawOverlays(this.getCurrentActivity());
        } catch(NullPointerException e){}
        promise.resolve(canDraw);
    }

    @ReactMethod
    public void askDrawOverAppsPermission() {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + reactApplicationContext.getPackageName()));
        // NEW_TASK is required because the Activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactApplicationContext.startActivity(intent);
    }

}
