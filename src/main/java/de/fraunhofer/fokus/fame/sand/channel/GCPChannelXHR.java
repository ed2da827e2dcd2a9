/*
 * Drains buffered metrics from the channel, turns each into a flat JSON object with parsed
 * timestamps, formatted date strings and an optional customer id, base64-encodes it, and posts all
 * of them together as a "messages" array. The bearer token comes from a LimiterTokenFetcher that
 * the constructor starts. didFinish stores each token it receives and starts a new fetch after an
 * error. Posts go to the first endpoint; after a network failure, one delayed retry goes to the
 * second endpoint if there is one. stop only stops the token fetcher.
 */
package de.fraunhofer.fokus.fame.sand.channel;

import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.Sand;
import de.fraunhofer.fokus.fame.sand.model.BaseMetric;
import de.fraunhofer.fokus.fame.sand.model.MetricEnvelope;
import de.fraunhofer.fokus.fame.sand.model.configuration.Limiter;
import de.fraunhofer.fokus.fame.sand.model.configuration.LimiterData;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SAND channel reporting metrics to GCP Pub/Sub.
 * Metrics are flattened, base64 encoded and posted as pub/sub messages.
 **/

public class GCPChannelXHR extends Channel implements LimiterTokenFetcher.TokenListener {

    private static final String TAG = "GCPChannelXHR";

    /**
     * One client per channel instance, reused by every post and by the delayed retry.
     */
    private final OkHttpClient httpClient ;

    /**
     * Static, so every GCP channel shares one formatter; each constructor sets its time zone to
     * GMT again, so dt and dts always render in UTC with a literal Z.
     */
    private static final SimpleDateFormat sdf;
    /**
     * Stays null until ChannelsManager or another caller sets it; prepareDataForGCP adds the field
     * only when it is non-null.
     */
    private String customerID = null;
    private final LimiterTokenFetcher limiterTokenFetcher;

    static {
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }



    /**
     * limiter must be non-null because its endpoint is read at once; token fetching starts here,
     * so posts made before the first token arrives are skipped by doPost.
     */
    public GCPChannelXHR(String reportingSchemeIdUri, String id, String[] endpoints, Limiter limiter) {
        super(reportingSchemeIdUri, id, endpoints);

        SandLog.v(TAG, "Channel Instance created for " + limiter.endpoint);
        httpClient = new OkHttpClient();
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        limiterTokenFetcher = new LimiterTokenFetcher(LimiterTokenFetcher.Type.GOOGLE_CLOUD_PLATFORM, limiter.endpoint);
        limiterTokenFetcher.setTokenListener(this);
        limiterTokenFetcher.start();
    }

    public String getCustomerID(){return this.customerID;}

    public void setCustomerID (String customerID) {this.customerID = customerID;}

    /**
     * Execute the sending of messages on the channel
     *
     * @param listOfMetricTypes MetricTypes that should be sent by the Channel
     */
    @Override
    public void send(final List<String> listOfMetricTypes) {

        // Read before the task is queued, so every metric in this batch gets the same client and
        // session ids even if they change before the task runs.
        final String clientId = Sand.getClientId();
        final String sessionID = getSessionID();

        // The metrics are taken out of the channel on the calling thread, the thread that adds
        // them; converting and posting run on executorService, so send returns at once.
        Map<String, List<BaseMetric>> filteredData;

            // With a list, only those types are taken and removed, and the other buffered types
            // stay in the channel; null means take everything.
            if (listOfMetricTypes != null) {
                SandLog.v(TAG, "Available MetricTypes in Channel: " + getMessageData().size());
                SandLog.v(TAG, "Filter MetricTypes: " + listOfMetricTypes.size() + " [" + String.join(",", listOfMetricTypes) + "]");

                // Send only selected MetricTypes
                filteredData = getMessageDataForMetricTypes(listOfMetricTypes);

                SandLog.v(TAG, "Filtered MetricTypes to send: " + filteredData.size());

                // Purge sent MetricTypes
                removeMetricTypesFromMessageData(listOfMetricTypes);

                SandLog.v(TAG, "Remaining MetricTypes in Channel: " + getMessageData().size() + " [ " + String.join(",", getMessageData().keySet()) + " ]");
            } else {
                SandLog.v(TAG, "Send all metrics from Channel: " + getMessageData().size());

                // Copied before clearing so the batch the task reads survives the channel's map
                // being emptied; the copy is shallow, so the metric lists themselves are shared.
                filteredData = clone(getMessageData());
                clearMessageData();
            }

        // One task posts one request carrying every metric of the batch as a separate Pub/Sub
        // message.
        Runnable runnable = () -> {

            // Don't send empty metrics
            if (filteredData.isEmpty()) {
                SandLog.i(TAG, "Nothing to send");
                return;
            }

            ObjectMapper mapper = new ObjectMapper();
            JSONArray messageArray = new JSONArray();
            for (String key:filteredData.keySet()) {
                SandLog.i(TAG, "About to send MetricType: " + key + " to channel " + this.getEndpoints()[0]);
                List<BaseMetric> listOfMetrics = filteredData.get(key);

                // A type key that maps to null contributes no messages.
                if(listOfMetrics == null) continue;
                for (BaseMetric m:listOfMetrics){

                    try {
                        //flatten out the metric envelope
                        MetricEnvelope metricEnvelope = new MetricEnvelope(clientId, sessionID, key, m);

                        // Jackson serializes the envelope and org.json parses that text again, so
                        // prepareDataForGCP can edit it key by key.
                        String metricEnvelopeAsString = mapper.writeValueAsString(metricEnvelope);

                        JSONObject json = new JSONObject(metricEnvelopeAsString);

                        String metricDataAsString = prepareDataForGCP(json).toString();
                        SandLog.i(TAG, "Sending: " + metricDataAsString);

                        //GCP api envelope for pub-sub.
                        JSONObject topicDataObject = new JSONObject();
                        // NO_WRAP keeps the base64 text on one line, so the "data" value holds no
                        // line breaks.
                        topicDataObject.put("data", Base64.encodeToString(metricDataAsString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                        messageArray.put(topicDataObject);
                    } catch (JsonProcessingException | JSONException | ParseException e) {
                        // A metric that fails to convert is left out, and the rest of the batch is
                        // still sent.
                        e.printStackTrace();
                    }

                }
            }

            // When every conversion failed, nothing is posted.
            if(messageArray.length() == 0 ) return;

            try {
                JSONObject wrapperObject = new JSONObject();
                wrapperObject.put("messages", messageArray);
                doPost(wrapperObject, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        };

        executorService.submit(runnable);

    }

    /**
     * Order matters: flattening first lets addDandDT find t and ts and lets filterNonGCPAttributes
     * see metricType at the top level; customerID goes on last, so it replaces any flattened key
     * with the same name.
     */
    private JSONObject prepareDataForGCP(JSONObject metric) throws JSONException, ParseException {
        JSONObject json = metric;
        json = flattenJson(json);
        json = addDandDT(json);
        json = filterNonGCPAttributes(json);
        if(customerID != null) {
            json.put("customerID", customerID);
        }
        return json;
    }

    /**
     * Drops one attribute per listed metric type: Trace for HttpTransaction, renderingPeriod for
     * Playback, stalled for BufferLevel. Other types pass through unchanged.
     */
    private JSONObject filterNonGCPAttributes(JSONObject json) throws JSONException {
        if(json.has("metricType")){
            String metricType = json.getString("metricType");
            if(metricType.equals("HttpTransaction")){
                json.remove("Trace");
            }
            if(metricType.equals("Playback")){
                json.remove("renderingPeriod");
            }
            if(metricType.equals("BufferLevel")){
                json.remove("stalled");
            }
        }
        return json;
    }

    //converts t/ts to numbers and adds their formatted date-times as dt/dts
    private JSONObject addDandDT(JSONObject json) throws JSONException, ParseException {
        // t and ts are read as text and stored back as longs; a missing key throws JSONException,
        // and send then skips that metric.
        json.put("t", Long.parseLong(json.getString("t")));
        json.put("ts", Long.parseLong(json.getString("ts")));

        // Epoch milliseconds become ISO-style text, for example t = 0 gives dt
        // "1970-01-01T00:00:00.000Z".
        json.put("dt", sdf.format(new Date(json.getLong("t"))));
        json.put("dts", sdf.format(new Date( json.getLong("ts"))));

        return json;
    }

    /**
     * Recursively lifts the keys of nested objects to the top level and drops the parent key, for
     * example {"a":1,"m":{"b":2,"c":{"d":3}}} becomes {"a":1,"b":2,"d":3}. Arrays stay as values,
     * and when names collide the key written last wins.
     */
    private JSONObject flattenJson(JSONObject json) throws JSONException {
        JSONObject flatJson = new JSONObject();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                JSONObject flatChild = flattenJson((JSONObject) value);
                Iterator<String> keys = flatChild.keys();
                while (keys.hasNext()) {
                    String fkey = keys.next();
                    flatJson.put(fkey, flatChild.get(fkey));
                }
            } else {
                flatJson.put(key, value);
            }
        }
        return flatJson;
    }


    /**
     * Sends a post containing the message over HTTP.
     *
     * @param data the data to send
     * @param isRetry Message should be sent to backup server
     */
    private void doPost(JSONObject data, boolean isRetry) {

        // Without a token the request is not made, and the batch, already removed from the channel
        // by send, is not kept.
        String token = getToken();

        if (token == null || token.isEmpty()) {
            return;
        }

        try {

            String[] uriList = this.getEndpoints();

            if (uriList.length == 0) {
                return;
            }

            String uri = uriList[0];
            // The retry flag chooses the second endpoint only when one exists, so a retry on a
            // single endpoint list would post to the first endpoint again.
            final boolean hasBackupServerDefined = uriList.length > 1;
            if (isRetry && hasBackupServerDefined) {
                uri = uriList[1];
            }

            final RequestBody body = RequestBody.create(data.toString(),
                    MediaType.parse("application/json; charset=utf-8"));

            SandLog.d(TAG, "About to send SAND data to GCP: " + data);

            String terminalUserAgent = "";

            try {
                terminalUserAgent = System.getProperty("http.agent");
            } catch (Exception e) {
                Log.e(TAG, "cannot get user agent! " + e);
            }

            Request httpPOSTRequest = new Request.Builder()
                    .url(uri)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("User-Agent", terminalUserAgent)
                    .post(body)
                    .build();

            // Asynchronous: OkHttp runs the callbacks on its own threads. HTTP error statuses
            // arrive in onResponse and are only logged, while onFailure covers transport failures.
            httpClient.newCall(httpPOSTRequest).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    SandLog.i(TAG, "Response code : " + response + "  " + response.message());

                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String responseString = responseBody.string();

                        if(!responseString.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);

                                // A body with an "error" key is logged as an error, and one with a
                                // "data" object is logged at debug level; anything else is
                                // ignored.
                                if (jsonObject.has("error")) {
                                    Log.e(TAG, "GCP Error message: " + responseString);
                                } else if (jsonObject.has("data")) {
                                    JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                                    SandLog.d(TAG, "GCP Data message: " + dataJsonObject);
                                }
                            }catch(JSONException err){
                                Log.e(TAG, "GCP Response failed to parse: " + err);
                            }
                        }

                        responseBody.close();
                    }
                }

                // Only the first attempt retries, and only with a backup endpoint. The retry waits
                // getErrorTimeout() on the channel's handler and then posts the same body with
                // isRetry true, so a failed retry just logs.
                @Override
                public void onFailure(Call call, IOException e) {
                    // try one more time
                    if (isRetry) {
                        Log.e(TAG, "Error! " + e);
                    } else if (hasBackupServerDefined) {
                        getHandler().postDelayed(() -> doPost(data, true), getErrorTimeout());
                    } else {
                        Log.e(TAG, "Error! " + e);
                    }
                }

            });

        } catch (Exception e) {
            Log.e(TAG, "Error! " + e);
        }
    }

    /**
     * Shallow copy: a new map holding the same list instances.
     */
    public static <K, V> Map<K, V> clone(Map<K, V> original) {
        return new HashMap<>(original);
    }

    @Override
    public void stop() {
        // Stops only the token fetcher; metrics still buffered are neither sent nor cleared here.
        limiterTokenFetcher.stop();
    }

    @Override
    public void didFinish(LimiterTokenFetcher fetcher, LimiterData limiterData, Exception error) {
        // Each fetched token replaces the previous one, and later posts use the new value.
        if (limiterData != null) {
            SandLog.d(TAG, "Limiter Token received");
            setToken(limiterData.token);
        }

        // After an error the fetch starts again at once, so fetching keeps going until stop is
        // called.
        if (error != null) {
            SandLog.e(TAG, "Failed to fetch token: " + error.getLocalizedMessage());
            limiterTokenFetcher.start();
        }

    }
}
