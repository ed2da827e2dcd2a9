/*
 * Metrics channel that turns queued metrics into a JSON array of {"Body": envelope} objects and
 * POSTs it asynchronously. Posts go to the first endpoint, with one retry on the second after a
 * network failure. The constructor starts a LimiterTokenFetcher; its didFinish callback stores the
 * token through setToken, and doPost sends nothing until a token exists. send first takes the
 * requested metrics out of the inherited messageData, then serialises and posts them.
 */
package de.fraunhofer.fokus.fame.sand.channel;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureChannelXHR extends Channel implements LimiterTokenFetcher.TokenListener{

    private static final String TAG = "AzureChannelXHR";
    /**
     * One client per channel, reused by every post and retry.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final LimiterTokenFetcher limiterTokenFetcher;

    public AzureChannelXHR(String schemeIdUri, String id, String[] endpoints, Limiter limiter) {
        super(schemeIdUri, id, endpoints);
        SandLog.d(TAG,"Channel Instance created");

        // limiter is dereferenced here, so it must not be null; fetching starts at once, and sends
        // made before the first token arrives find no token.
        this.limiterTokenFetcher = new LimiterTokenFetcher(LimiterTokenFetcher.Type.AZURE, limiter.endpoint);
        this.limiterTokenFetcher.setTokenListener(this);
        this.limiterTokenFetcher.start();
    }

    @Override
    public void stop(){
        // Only stops token fetching; queued messageData is left untouched.
        limiterTokenFetcher.stop();
    }

    @Override
    public void send(List<String> metricTypes) {
        String clientID = Sand.getClientId();
        String sessionUUID = getSessionID();

        Map<String, List<BaseMetric>> sendData;
        // A null list is what flush() passes and means every stored metric type is sent.
        if(metricTypes != null){
            Log.v(TAG, "Available MetricTypes in Channel: " + getMessageData().size());
            Log.v(TAG, "Filter MetricTypes: " + metricTypes.size());
            // Copy first, then remove: the requested types leave the channel, while types not in
            // the list stay queued for a later send.
            sendData = getMessageDataForMetricTypes(metricTypes);
            Log.v(TAG, "Filtered MetricTypes to send: " + sendData.size());
            removeMetricTypesFromMessageData(metricTypes);
            Log.v(TAG, "Remaining MetricTypes in Channel: " + getMessageData().size());
        } else {
            Log.v(TAG, "Send all metrics from Channel: " + getMessageData().size());
            // The map is copied before clearMessageData empties it, otherwise the loop below would
            // iterate an empty map.
            sendData = clone(getMessageData());
            clearMessageData();
        }

        ObjectMapper mapper = new ObjectMapper();
        JSONArray messages = new JSONArray();

        for (String metricType: sendData.keySet()) {
            List<BaseMetric> baseMetrics = sendData.get(metricType);
            if (baseMetrics == null) {
                continue;
            }
            // Each metric becomes one message; an envelope that fails to serialise is skipped and
            // the rest are still sent.
            for (BaseMetric metric: baseMetrics) {
                String jsonString = null;
                try {
                    MetricEnvelope envelope = new MetricEnvelope(clientID, sessionUUID, metricType, metric);
                    jsonString = mapper.writeValueAsString(envelope);
                    JSONObject body = new JSONObject();
                    // Body holds the envelope as a JSON string, so it appears as escaped text
                    // inside the array rather than as a nested object.
                    body.put("Body", jsonString);
                    messages.put(body);
                } catch (JsonProcessingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty batch is still posted as "[]" when a token is present.
        doPost(messages.toString(), false);
    }

    // Logs the input in chunks of 2000 characters
    public static void d(String tag, String input) {
        int chunkSize = 2000;
        int offset = 0;
        // Example: 4500 characters give offsets 0, 1 and 2, logging 0–2000, 2000–4000 and
        // 4000–4500.
        while (offset <= input.length() / chunkSize) {
            int start = offset * chunkSize;
            int end = Math.min((offset + 1) * chunkSize, input.length());
            SandLog.d(tag, input.substring(start, end));

            offset++;
        }
    }

    private void doPost(String dataString, boolean secondPost) {
       String limiterToken = getToken();

        // Without a token nothing is sent, and the batch, already removed from the channel, is not
        // requeued.
        if (limiterToken == null || limiterToken.isEmpty()) {
            return;
        }

        try{
            String uriList[] = getEndpoints();
            if (uriList.length == 0) {
                return;
            }

            // The first attempt uses endpoint 0; the retry uses endpoint 1.
            String uri = secondPost ? uriList[1] : uriList[0];

            RequestBody requestBody = RequestBody.create(dataString.getBytes("UTF-8"));

            d(TAG, dataString);
            d(TAG, "-----");

            String userAgent = "";
            try {
                userAgent = System.getProperty("http.agent");
            } catch (Exception e){
                SandLog.e(TAG,"cannot get user agent! " + e);
            }
            Request request = new Request.Builder()
                    .url(uri)
                    .addHeader("Content-Type","application/vnd.microsoft.servicebus.json")
                    .addHeader("Authorization", limiterToken)
                    .addHeader("User-Agent", userAgent)
                    .post(requestBody).build();

            // Asynchronous: send returns before the request finishes, and the callbacks run on
            // OkHttp's threads.
            httpClient.newCall(request).enqueue(new Callback(){
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only transport failures reach here; a retry happens once, from the first
                    // attempt, and only with at least two endpoints. HTTP error statuses arrive in
                    // onResponse and are only logged.
                    if (secondPost) {
                        SandLog.e(TAG, "Error! " + e);
                    } else if (uriList.length > 1) {
                        doPost(dataString, true);
                    } else {
                        SandLog.e(TAG, "Error! " + e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    SandLog.i(TAG,"Response code : " + response + "  " + response.message());
                    ResponseBody body = response.body();
                    if (body != null) {
                        // Closing the body releases the connection back to the client.
                        body.close();
                    }
                }

            });
        }catch(Exception e){
            SandLog.e(TAG, "Error! " + e);
        }
    }

    public static <K, V> Map<K, V> clone(Map<K, V> original) {
        // Shallow copy: the new map shares the same list instances as the original.
        return new HashMap<>(original);
    }

    // Gets called on token fetch response
    @Override
    public void didFinish(final LimiterTokenFetcher pTokenFetcher, final LimiterData pLimiterData, final Exception pException) {
        if (pLimiterData != null) {

            // A missing or sub-1 renew interval is replaced by 10 on the received object, so 0
            // becomes 10.
            if (pLimiterData.maxRenewIntervalSecs == null || pLimiterData.maxRenewIntervalSecs.intValue() < 1) {
                pLimiterData.maxRenewIntervalSecs = 10;
            }

            SandLog.d(TAG,"Limiter Token received");

            // Each new token replaces the previous one used by doPost.
            setToken(pLimiterData.token);
        }
        // Data and exception are checked independently, so a callback carrying both stores the
        // token and also logs the error.
        if (pException != null) {
            SandLog.e(TAG,"Failed to fetch token: " + pException.getLocalizedMessage());
        }
    }

}
