/*
 * Drives the Cordova plugin through a test Cordova host. init answers with an id for a new SDK
 * instance, and later calls address that instance by id. Their effect is read back from log lines
 * under the AppSdk tag, each showing the call and the state after it. Calls run asynchronously, so
 * the test polls the log for the final close line. It then checks that init without an app id
 * fails and that closing an unknown or already closed id throws on no thread.
 */
package com.torvetia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talsanor.sportschau.android.CordovaHost;
import de.talsanor.sportschau.android.ShadowServiceWorkerController;
import de.talsanor.sportschau.android.TestMainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class, shadows = ShadowServiceWorkerController.class)
public class NielsenPluginTest {

    @Test
    public void initAnswersTheSdkIdAndTheCallsReachThatInstance() throws Exception {
        CordovaHost host = new CordovaHost();
        // The first answer carries the status and, on success, the new instance's integer id.
        List<CordovaHost.Answer> init = host.await(host.exec("NielsenPlugin", "init",
                new JSONObject().put("appid", "P-TEST-1").put("sfcode", "dcr")), 5000);
        assertEquals("OK", init.get(0).status);
        int id = (Integer) init.get(0).payload;

        // Sent without waiting for answers, yet processed in order: the playhead line already
        // shows the asset from the loadMetaData call sent before it.
        host.exec("NielsenPlugin", "play", id, new JSONObject().put("channelName", "Sportschau"));
        host.exec("NielsenPlugin", "loadMetaData", id, new JSONObject().put("assetid", "clip-7"));
        host.exec("NielsenPlugin", "setPlayheadPosition", id, 42);
        host.exec("NielsenPlugin", "stop", id);
        host.exec("NielsenPlugin", "end", id);
        host.exec("NielsenPlugin", "close", id);
        // Polls every 50 ms for at most 8 seconds until the close line, the last one expected, has
        // been logged.
        long end = System.currentTimeMillis() + 8000;
        while (!sdkLog().contains("P-TEST-1: close -> ended, channel Sportschau, asset -, playhead -1, closed")
                && System.currentTimeMillis() < end) Thread.sleep(50);

        List<String> log = sdkLog();
        assertTrue(log.toString(), log.contains("P-TEST-1: play {\"channelName\":\"Sportschau\"} -> playing, channel Sportschau, asset -, playhead -1"));
        assertTrue(log.toString(), log.contains("P-TEST-1: setPlayheadPosition 42 -> playing, channel Sportschau, asset clip-7, playhead 42"));
        assertTrue(log.toString(), log.contains("P-TEST-1: stop -> stopped, channel Sportschau, asset clip-7, playhead 42"));
        // close resets the asset to "-" and the playhead to -1, while the channel stays.
        assertTrue(log.toString(), log.contains("P-TEST-1: close -> ended, channel Sportschau, asset -, playhead -1, closed"));

        // a config without an app id: no SDK instance, an error
        List<CordovaHost.Answer> invalid = host.await(host.exec("NielsenPlugin", "init", new JSONObject().put("sfcode", "dcr")), 5000);
        assertEquals("ERROR", invalid.get(0).status);

        // closing that instance (id 1) or the closed one again does nothing
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            host.exec("NielsenPlugin", "close", 1);
            host.exec("NielsenPlugin", "close", id);
            // A fixed wait gives any background failure time to reach the handler. The finally
            // restores the former handler even if exec throws.
            Thread.sleep(6000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", uncaught.toString());
    }

    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) lines.add(item.msg);
        return lines;
    }
}
