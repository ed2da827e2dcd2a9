package de.fraunhofer.fokus.fame.sand.channel;

import android.os.Handler;

import de.fraunhofer.fokus.fame.sand.model.BaseMetric;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class that buffers metrics per metric type until a subclass's send() delivers them.
 */
public abstract class Channel {

    private static final String TAG = "Channel";
    private String schemeIdUri;
    private String id;
    private String[] endpoints;
    private String sessionID;
    private String[] reportMetricTypes;
    private String payloadType;
    private Handler handler;
    private String token;

    /**
     * setErrorTimeout never lets this drop below 1000. For example, 500 becomes 1000.
     */
    private int errorTimeout = 60000;

    /**
     * Each channel creates its own pool of two threads.
     */
    protected ExecutorService executorService = Executors.newFixedThreadPool(2);

    /**
     * Do not instantiate the abstract class.
     * @param schemeIdUri ID of the Scheme Uri
     * @param id ID of the channel Uri
     * @param endpoints Container for the service endpoints that will be used by the SANDChannel.
     */
    protected Channel(String schemeIdUri, String id, String[] endpoints){
        this.schemeIdUri = schemeIdUri;
        this.id = id;
        this.endpoints = endpoints;
        // The no-argument Handler binds to the constructing thread's Looper. Constructing a
        // channel on a thread without one throws.
        this.handler = new Handler();
        this.payloadType = "text/xml";
    }

    /**
     * Abstract method which will stop the channel
     */
    public abstract void stop();

    /**
     * Get the scheme Id of the channel
     * @return ID of the scheme Uri
     */
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    /**
     * Get the ID of the channel
     * @return ID of the URI
     */
    public String getId() {
        return id;
    }

    /**
     * Get the service endpoints
     * @return Array containing the service Endpoints
     */
    public String[] getEndpoints() {
        return endpoints;
    }

    /** Metric keys to be filtered for this channel.
     *
     * @return Array including keys to filter the messages
     */
    public String[] getReportMetricTypes() {
        return this.reportMetricTypes;
    }

    /** Handler of this channel.
     *
     * @return Getter for the current handler
     */
    public Handler getHandler() {
        return handler;
    }

    /** Token getter
     *
     * @return Token for authentication
     */
    public String getToken(){
        return token;
    }

    /**
     * Set the ID of the scheme Uri
     * @param schemeIdUri ID of the scheme Uri
     */
    public void setSchemeIdUri(String schemeIdUri) {
        this.schemeIdUri = schemeIdUri;
    }

    /**
     * Set the ID of the URI
     * @param id ID of the URI
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setEndpoints(String[] endpoints) {
        this.endpoints = endpoints;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /** Timeout for failed transmissions, at least 1000.
     *
     * @return Current error timeout
     */
    public int getErrorTimeout() {
        return errorTimeout;
    }

    public void setErrorTimeout(int errorTimeout) {
        this.errorTimeout = Math.max(errorTimeout, 1000);
    }

    public void setReportMetricTypes(String[] reportMetricTypes) {
        this.reportMetricTypes = reportMetricTypes;
    }

    /**
     * Keyed by metric type. Nothing here takes a lock around reads or writes.
     */
    protected final Map<String, List<BaseMetric>> messageData = new HashMap<String, List<BaseMetric>>();

    /**
     * This method fetches the stored MessageData.
     * @return returns the stored message Data
     */
    public Map<String, List<BaseMetric>> getMessageData() {
        // Returns the live map, not a copy, so changes made through it change the channel.
        return messageData;
    }

    /**
     * This method will clear the stored messages
     */
    public void clearMessageData() {
        messageData.clear();
    }

    /**
     * Each list is copied, so later additions don't alter the result. Types with no data are left
     * out.
     */
    public Map<String, List<BaseMetric>> getMessageDataForMetricTypes(List<String> metricKeys) {
        Map<String, List<BaseMetric>> reportData =  new HashMap<String, List<BaseMetric>>();
        for (String metricType: metricKeys) {
            List<BaseMetric> data = messageData.get(metricType);
            if (data != null) // only insert if not null!
                reportData.put(metricType, new ArrayList<BaseMetric>(data));
        }

        return reportData;
    }

    /**
     * Types that are not present are ignored.
     */
    public void removeMetricTypesFromMessageData(List<String> metricKeys) {
        for (String metricType: metricKeys) {
            messageData.remove(metricType);
        }
    }

    /**
     * This method allows to store the Metric data
     * @param metricType MetricType used as ID
     * @param metricData data that will be send
     */
    public void addMessageData(String metricType, List<BaseMetric> metricData) {

        try {
            // create an empty list for this metric if there is none yet
            if (messageData.isEmpty() || messageData.get(metricType) == null) {
                ArrayList<BaseMetric> mdata = new ArrayList<BaseMetric>(); // NOSONAR
                messageData.put(metricType, mdata);
            }

            for (BaseMetric entry: metricData) {
                List<BaseMetric> md = messageData.get(metricType);
                if (md != null)
                    md.add(entry);
            }


        } catch (Exception e) {
            SandLog.e(TAG,"error ! " + e);
        }

    }

    public String getReportPayloadType() {
        return payloadType;
    }

    public void setReportPayloadType(String payloadType) {
        this.payloadType = payloadType;
    }

    /** This method is used to start the message transmission
     *
     */
    public void flush() {
        // null means every metric type is sent, and the buffer is cleared.
        send(null);
    }

    /**
     * Abstract method which will send the collected messages to the receiving point
     */
    public abstract void send(List<String> metricTypes);
}
