// Stand-in for the measurement SDK's notifier interface (com.torvetia.app.sdk.IAppNotifier, not served).
package com.torvetia.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
