// Stand-in for the Piano Analytics SDK (io.piano.analytics): one shared instance keeps the configuration
// and posts each event, as {"events":[{"name", "data"}]}, to <collect domain>/<path>?s=<site>. A domain
// without a scheme is reached over https, as the SDK does.
package io.piano.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PianoAnalytics {
    private static final String TAG = "PianoAnalytics";
    private static PianoAnalytics instance;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile Configuration configuration;

    private PianoAnalytics() {
    }

    public static synchronized PianoAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new PianoAnalytics();
        }
        return instance;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Each event goes out at once in its own request, and offlineStorageMode is never read, so a
     * failed send is only logged and the event is lost, while the SDK can keep events offline by
     * that mode.
     */
    public void sendEvent(Event event) {
        Configuration conf = configuration;
        if (conf == null || conf.collectDomain == null) {
            Log.w(TAG, "no collect domain configured, dropping " + event.getName());
            return;
        }
        String domain = conf.collectDomain.contains("://") ? conf.collectDomain : "https://" + conf.collectDomain;
        String url = domain + "/" + conf.path + "?s=" + conf.site;
        String body;
        try {
            JSONObject json = new JSONObject().put("name", event.getName()).put("data", new JSONObject(event.getData()));
            body = new JSONObject().put("events", new JSONArray().put(json)).toString();
        } catch (Exception e) {
            Log.e(TAG, "could not encode " + event.getName(), e);
            return;
        }
        sender.execute(() -> post(url, body));
    }

    private void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "could not send to " + url, e);
        }
    }
}
