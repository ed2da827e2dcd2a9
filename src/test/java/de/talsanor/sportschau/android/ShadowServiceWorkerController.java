/*
 * Robolectric shadow that answers ServiceWorkerController.getInstance() with one shared controller
 * that returns null settings and ignores any client set on it.
 */
package de.talsanor.sportschau.android;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; Cordova's SystemWebViewClient asks ServiceWorkerController for one. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * The same instance is returned on every call, for the whole run.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
