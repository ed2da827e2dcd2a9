/*
 * Creates the shared CastContext in an activity whose window ignores touches and that finishes as
 * soon as it starts. Cast.pluginInitialize starts it, and CastOptionsProvider makes it the
 * notification's tap target.
 */
package de.zalratec.cast;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.framework.CastContext;

public class CastContextInitializerActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        CastContext.getSharedInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
