/*
 * Fetches a limiter token over HTTP and keeps it alive on a timer chosen by provider type. start()
 * sends an asynchronous GET to the fixed endpoint through a client shared by all instances, parses
 * the body into LimiterData with Jackson, posts the result to the listener on the main looper, and
 * then arms a timer. For AZURE, a single-thread executor repeatedly calls the renew URL as a
 * heartbeat. For GOOGLE_CLOUD_PLATFORM, it schedules one delayed call back into start() before
 * expiry, so each fetch arms the next. stop() cancels whichever scheduled task is current.
 */
package de.fraunhofer.fokus.fame.sand.channel;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.model.configuration.LimiterData;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LimiterTokenFetcher {

    private static final String TAG = "LimiterTokenFetcher";
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Read when a fetch completes, not when start() is called. If it is null, results only drive
     * the timer.
     */
    private TokenListener tokenListener;
    /**
     * Bound to the main looper, so listener callbacks and timer-driven re-fetches run on the main
     * thread instead of the OkHttp callback or executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so heartbeat runs never overlap each other.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * The currently scheduled task. configureTimer replaces it and stop() clears it.
     */
    private ScheduledFuture<?> future;
    private final String endpoint;
    private final Type type;

    /**
     * Subtracted from the token lifetime, so with expires_in 3600000 ms the refresh fires after
     * 3600 - 30 = 3570 s.
     */
    private static final int RENEWAL_INTERVAL_BEFORE_EXPIRATION_IN_SEC = 30;

    public enum Type {
        AZURE,
        GOOGLE_CLOUD_PLATFORM
    }

    public interface TokenListener {
        /**
         * On success, data is set and exception is null. On a network or parse failure, data is
         * null and exception is set. When the body is null, both are null.
         */
        void didFinish(LimiterTokenFetcher sender, LimiterData data, Exception exception);
    }

    private interface HeartbeatListener {
        void onFinish(Exception e);
    }

    private interface FetchTokenListener {
        void onFinish(LimiterData data, Exception exception);
    }


    public LimiterTokenFetcher(Type type, String endpoint) {
        this.endpoint = endpoint;
        this.type = type;
    }

    public TokenListener getTokenListener() {
        return tokenListener;
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Type getType() {
        return type;
    }

    /**
     * Each call sends a new fetch. The listener is posted before the timer is configured, and only
     * parsed data arms a timer, so a failure leaves any existing task running.
     */
    public void start() {
        final LimiterTokenFetcher limiterTokenFetcher = this;
        fetchToken((data, exception) -> {
            if (tokenListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tokenListener.didFinish(limiterTokenFetcher, data, exception);
                    }
                });
            }
            if (data != null) {
                configureTimer(data);
            }
        });
    }

    /**
     * cancel(false) lets a heartbeat that is already running finish. The executor is not shut
     * down, and a fetch already in flight still arms a timer when it completes.
     */
    public void stop() {
        if (future == null) {
            return;
        }
        future.cancel(false);
        future = null;
    }

    private void configureTimer(LimiterData data) {
        SandLog.d(TAG, "Configuring Limiter Timer");
        switch (type) {
            case AZURE:
                String renewUrl = data.renewUrl;
                Integer maxRenewIntervalSecs = data.maxRenewIntervalSecs;
                // If either field is missing, no heartbeat starts and any current task is left
                // untouched.
                if (renewUrl == null || maxRenewIntervalSecs == null) {
                    break;
                }
                // Cancels the previous heartbeat before replacing it, so two repeating tasks never
                // run at once.
                stop();
                SandLog.d(TAG, "Start Limiter Timer");
                // The initial delay of 0 sends the first heartbeat at once. runHeartbeat only
                // enqueues a request, so the fixed delay is close to the real interval. A null
                // listener means heartbeat results are ignored.
                future = executor.scheduleWithFixedDelay(() -> {
                    SandLog.d(TAG, "Send token heartbeat");
                    runHeartbeat(renewUrl, null);
                }, 0, maxRenewIntervalSecs, TimeUnit.SECONDS);
                SandLog.d(TAG, "Limiter timer is running every " + maxRenewIntervalSecs + " seconds");
                break;
            case GOOGLE_CLOUD_PLATFORM:
                Long expires_in = data.expires_in;
                if (expires_in == null) {
                    return;
                }
                SandLog.d(TAG, "Limiter token expires in: " + expires_in + "ms");
                // Milliseconds are divided down to seconds before the cast. For example, 90000 ms
                // gives 90 - 30 = 60 s, while 30000 ms gives 0 and is rejected below.
                int interval = (int) (expires_in / 1000L) - RENEWAL_INTERVAL_BEFORE_EXPIRATION_IN_SEC;
                if (interval <= 0) {
                    SandLog.e(TAG, "Limiter token interval invalid: " + interval + "s");
                    return;
                }
                SandLog.d(TAG, "Limiter token interval set to: " + interval + "s");
                // A one-shot task whose start() runs fetchToken and then configureTimer again,
                // forming a chain. This branch overwrites future without calling stop().
                future = executor.schedule(() -> {
                    mainHandler.post(() -> {
                        SandLog.d(TAG, "Timer fired! Fetch new token");
                        start();
                    });
                }, interval, TimeUnit.SECONDS);
                break;
            default:
        }
    }

    /**
     * Runs on OkHttp's thread. The HTTP status is not checked, so any response with a body is
     * parsed.
     */
    private void fetchToken(FetchTokenListener listener) {
        Request request = new Request.Builder().url(endpoint).build();
        SandLog.d(TAG, "Calling " + endpoint);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body == null) {
                    listener.onFinish(null, null);
                    return;
                }

                // string() reads the whole body and closes it. If it throws, the exception leaves
                // onResponse and the listener is not called.
                String responseBody = body.string();
                ObjectMapper mapper = new ObjectMapper();
                LimiterData data;
                try {
                    data = mapper.readValue(responseBody, LimiterData.class);
                    listener.onFinish(data, null);
                } catch (Exception e) {
                    listener.onFinish(null, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFinish(null, e);
            }
        });
    }

    /**
     * The response content is discarded. The body is closed only to release the connection.
     */
    private void runHeartbeat(String renewUrl, HeartbeatListener listener) {
        Request request = new Request.Builder().url(renewUrl).build();
        SandLog.d(TAG, "Run Heartbeat, calling " + endpoint);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
                if (listener != null) {
                    listener.onFinish(null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFinish(e);
                }
            }
        });

    }

}
