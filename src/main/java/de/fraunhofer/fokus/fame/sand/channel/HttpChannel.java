/*
 * Posts the channel's buffered metrics as one JSON array of metric envelopes to the first
 * endpoint. The content type comes from the report payload type, and the headers carry the bearer
 * token, client id, streaming session id and a session-start flag. send selects and removes the
 * metrics and doPost builds and queues the request. After a network failure the same body is
 * posted once more, straight away, to the second endpoint if one exists.
 */
package de.fraunhofer.fokus.fame.sand.channel;

import android.util.Log;

import de.fraunhofer.fokus.fame.sand.Sand;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.model.BaseMetric;
import de.fraunhofer.fokus.fame.sand.model.MetricEnvelope;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class represents a simple HTTP-Channel which sends messages by posting the data into the body.
 */
public class HttpChannel extends XHRChannel {

    private static final String TAG = "HttpChannel";

    /**
     * Logs a long string in chunks of at most 2000 characters.
     */
    public static void d(String TAG, String longString) {

    // Splits the text into chunks; for example 4500 characters log as [0,2000), [2000,4000) and
    // [4000,4500).
    int maxLogSize = 2000;
        for(int i = 0; i <= longString.length() / maxLogSize; i++) {
        int start = i * maxLogSize;
        int end = (i+1) * maxLogSize;
        end = end > longString.length() ? longString.length() : end;
        SandLog.d(TAG, longString.substring(start, end));
    }
}

    /**
     * Construct a new HTTP-Channel with a specific identifier and list of endpoints.
     *
     * @param reportingSchemeIdUri reportingSchemeIdUri
     * @param id        The Channel identifier
     * @param endpoints A list of endpoints
     */
    public HttpChannel(String reportingSchemeIdUri,String id, String[] endpoints) {
        super(reportingSchemeIdUri, id, endpoints);
    }

    @Override
    public void stop() {
        // nothing to stop
    }

    /**
     * Takes the given MetricTypes out of the channel's message data and posts them as a JSON
     * array of metric envelopes.
     *
     * @param listOfMetricTypes MetricTypes to send, or null for all
     */
    @Override
    public void send(final List<String> listOfMetricTypes) {

        // Every exception in selecting, serializing or posting is caught and logged, so send never
        // throws to its caller.
        try {
            String clientId = Sand.getClientId();
            String sessionId = getSessionID();
            Map<String, List<BaseMetric>> filteredData;

            // A list takes and removes just those metric types; null takes all of them and empties
            // the channel.
            if (listOfMetricTypes != null) {

                Log.v(TAG, "Available MetricTypes in Channel: " + getMessageData().size());
                Log.v(TAG, "Filter MetricTypes: " + listOfMetricTypes.size());

                // Select only requested MetricTypes
                filteredData = getMessageDataForMetricTypes(listOfMetricTypes);

                Log.v(TAG, "Filtered MetricTypes to send: " + filteredData.size());

                // Purge selected MetricTypes
                removeMetricTypesFromMessageData(listOfMetricTypes);

                Log.v(TAG, "Remaining MetricTypes in Channel: " + getMessageData().size());
            } else {
                Log.v(TAG, "Send all metrics from Channel: " + getMessageData().size());

                // Copied before clearing so this batch outlives the reset of the channel's map.
                filteredData = clone(getMessageData());
                clearMessageData();
            }

            // One envelope per metric, tagged with its metric type key; an empty selection
            // serializes to "[]" and is still posted.
            List<MetricEnvelope> envelopes = new ArrayList<>();
            for (Map.Entry<String, List<BaseMetric>> entry : filteredData.entrySet()) {
                for (BaseMetric metric : entry.getValue()) {
                    envelopes.add(new MetricEnvelope(clientId, sessionId, entry.getKey(), metric));
                }
            }
            // Unlike the GCP channel, posting happens on the calling thread up to enqueue; only
            // the network call itself is asynchronous.
            doPost(new ObjectMapper().writeValueAsString(envelopes), false);
        } catch (Exception e) {
            SandLog.e("sand", "Error! " + e);
        }

    }

    /**
     * Sends a post containing the message over HTTP.
     *
     * @param data the data to send
     * @param isRetryMsg Message should be sent to backup server
     */
    private void doPost(final String data, final boolean isRetryMsg) {
        try {
            final String[] uriList = this.getEndpoints();
            String token = getToken();
            // With no endpoints, or later with no token, the request is skipped and the serialized
            // batch is not kept.
            if (uriList.length == 0) {
                return;
            }

            // A retry reads the second endpoint; onFailure makes a retry only when uriList has
            // more than one entry, so this index exists.
            String uri=isRetryMsg ? uriList[1] : uriList[0];
            if (token == null) {
                return;
            }
            String clientId = Sand.getClientId();
            String streamingSessionID = getSessionID();

            // The header is 1 when the serialized body contains the text "Misc" anywhere, for
            // example a metric type named Misc, and 0 otherwise.
            int isSessionStart = data.contains("Misc") ? 1 : 0;

            // A new client is built for every post.
            final OkHttpClient client = new OkHttpClient();
            // The configured payload type serves both as the body media type and as the
            // content-type header.
            final MediaType mediaType = MediaType.parse(getReportPayloadType());

            RequestBody body = RequestBody.create(mediaType, data);

            String terminalUserAgent = "";

            try {
                terminalUserAgent = System.getProperty("http.agent");
            } catch (Exception e) {
                SandLog.e("sand", "cannot get user agent! " + e);
            }

            // The full body is logged in chunks, then a separator line.
            d("sand" + ", " + "http" , data);
            d("sand" + ", " + "http" ,"-----");

            Request.Builder reqBuilder = new Request.Builder()
                    .url(uri)
                    .addHeader("content-type", this.getReportPayloadType())
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("X-SAND-ClientID", clientId)
                    .addHeader("X-SAND-StreamingSessionID", streamingSessionID)
                    .addHeader("X-SAND-IsSessionStart", String.valueOf(isSessionStart))
                    .post( body);

            // The header is left out when the http.agent property is not set.
            if(terminalUserAgent != null){
                reqBuilder.addHeader("User-Agent", terminalUserAgent);

            }

            Request httpPostRequest = reqBuilder
                    .build();

            // The response body is only closed; its status and content are not checked.
            client.newCall(httpPostRequest).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        responseBody.close();
                    }
                }



                @Override
                public void onFailure(Call call, IOException e) {
                    // try one more time
                    if (isRetryMsg) {
                        SandLog.e("sand", "Error! " + e);
                    } else if (uriList.length > 1) {
                        // The retry runs straight away, with no delay, and since isRetryMsg is
                        // true it cannot retry again.
                        doPost(data, true);
                    } else {
                        SandLog.e("sand", "Error! " + e);
                    }
                }

            });

        } catch (Exception e) {
            SandLog.e("sand", "Error! " + e);
        }
    }

    /**
     * Shallow copy: the new map shares the metric lists of the original.
     */
    public static <K, V> Map<K, V> clone(Map<K, V> original) {
        return new HashMap<>(original);
    }

}
