package de.fraunhofer.fokus.fame.sand.channel;

import de.fraunhofer.fokus.fame.sand.model.BaseMetric;
import de.fraunhofer.fokus.fame.sand.model.configuration.Configuration;
import de.fraunhofer.fokus.fame.sand.model.configuration.Reporting;
import de.fraunhofer.fokus.fame.sand.model.configuration.SandConfiguration;
import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Manages instances of {@link Channel}s.
 * Creates channel-instances based on the reporting configuration.
 */

public class ChannelsManager {
    private static final String TAG = "ChannelsManager";

    public static final String URN_SAND_CHANNEL = "urn:mpeg:dash:sand:channel:2016";

    /**
     * @see HttpChannel
     */
    public static final String URN_SAND_CHANNEL_HTTP = "urn:mpeg:dash:sand:channel:http:2016";

    /**
     * @see AzureChannelXHR
     */
    public static final String URN_SAND_CHANNEL_EVENTHUB_XHR = "urn:mpeg:dash:sand:channel:eventhub:rest:2021";

    /**
     * @see GCPChannelXHR
     */
    public static final String URN_SAND_CHANNEL_GCP_XHR = "urn:mpeg:dash:sand:channel:gcp:xhr:2021";

    private final ArrayList<Channel> channels = new ArrayList<>();

    /**
     * Get the list of channels.
     *
     * @return {@link List<Channel>}
     */
    public List<Channel> getChannels() {
        // This is the live list, not a copy, so changes made by callers affect the manager.
        return channels;
    }

    /**
     * Remove all channels.
     */
    public void removeAllChannels() {
        for (Channel channel : channels) {
            channel.stop();
        }
        channels.clear();
    }

    /**
     * Create channels from configuration.
     *
     * @param sandConfiguration the SAND configuration
     */
    public void createChannels(SandConfiguration sandConfiguration) {

        // Returns early without touching existing channels, so channels from an earlier call stay
        // in the list.
        if (sandConfiguration == null || sandConfiguration.reporting == null) {
            return;
        }
        if (sandConfiguration.reporting.length == 0) {
            return;
        }
        if (sandConfiguration.configuration == null) {
            return;
        }

        Configuration config = sandConfiguration.configuration;
        for (Reporting reporting : sandConfiguration.reporting) {

            String[] endpoints = reporting.endpoints;
            String reportingSchemeIdUri = reporting.schemeIdUri;
            // Entries without endpoints or scheme produce no channel. The log line below reads
            // endpoint 0, so at least one must exist.
            if (endpoints == null || endpoints.length < 1 || reportingSchemeIdUri == null) {
                continue;
            }

            SandLog.i(TAG, "reportingSchemeIdUri: " + reportingSchemeIdUri + "with endpoint idx 0 at: " + endpoints[0]);

            Channel channel = null;

            // Unknown scheme URIs leave channel null, and the entry is skipped. The Event Hub and
            // GCP channels need a limiter to fetch their token, so entries of those schemes
            // without one are skipped as well.
            switch (reportingSchemeIdUri) {
                case URN_SAND_CHANNEL_HTTP:
                    channel = new HttpChannel(reportingSchemeIdUri, null, endpoints);
                    break;
                case URN_SAND_CHANNEL_EVENTHUB_XHR:
                    if (reporting.limiter == null) {
                        break;
                    }
                    channel = new AzureChannelXHR(reportingSchemeIdUri, null, endpoints, reporting.limiter);
                    break;
                case URN_SAND_CHANNEL_GCP_XHR:
                    if (reporting.limiter == null) {
                        break;
                    }
                    GCPChannelXHR gcpChannelXHR = new GCPChannelXHR(reportingSchemeIdUri, null, endpoints, reporting.limiter);
                    channel = gcpChannelXHR;
                    // GCP Channel needs to know the customer id as well
                    // as it is not in the metrics
                    gcpChannelXHR.setCustomerID(config.customerID);
                    break;
            }

            if (channel != null) {
                channels.add(channel);
                configureChannel(channel, config, reporting);
            }

        }
    }

    /**
     * Token and error timeout are set only when present, otherwise the channel keeps its own
     * values. configuration.defaults must be non-null.
     */
    private void configureChannel(Channel channel,
                                  Configuration configuration,
                                  Reporting reporting) {
        channel.setReportMetricTypes(reporting.metrics);
        channel.setReportPayloadType(configuration.payloadType);
        channel.setSchemeIdUri(reporting.schemeIdUri);
        channel.setEndpoints(reporting.endpoints);
        if (reporting.token != null && !reporting.token.isEmpty()) {
            channel.setToken(reporting.token);
        }
        if (configuration.defaults.errorTimeout != null) {
            channel.setErrorTimeout(configuration.defaults.errorTimeout);
        }
    }

    /**
     * Finds the channel by verifying if either the channel-id or the endpoints match.
     *
     * @param id        id
     * @param endpoints any endpoint that is provided for reporting
     * @return a {@link Channel}
     */
    public Channel getChannelByIdOrEndpoints(String id, String[] endpoints) {
        for (Channel channel : channels) {
            String[] channelEndpoints = channel.getEndpoints();
            // Either match is enough, and the first channel in creation order wins. A null id
            // matches a channel whose id is null. Arrays.equals compares elements in order, so the
            // same endpoints in another order do not match.
            if (Objects.equals(channel.getId(), id) || Arrays.equals(channelEndpoints, endpoints)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Pass on a metric to a channel, if the channel is configured to report this metric.
     *
     * @param metricType metricType
     * @param metrics    metrics
     */
    public void addMetricToChannels(String metricType, List<BaseMetric> metrics) {
        // Channels without configured metric types never receive metrics. Otherwise the list is
        // added only when metricType is among the channel's types.
        for (Channel channel : channels) {

            // Skip channels without configured metric types
            if (channel.getReportMetricTypes() == null) {
                continue;
            }

            // The endpoint is used only in log text and stays empty when the channel has no
            // endpoints.
            String endpoint = "";
            if (channel.getEndpoints().length > 0) {
                endpoint = channel.getEndpoints()[0];
            }
            // Only report metric type as specified
            List<String> reportMetricTypes = Arrays.asList(channel.getReportMetricTypes());
            if (reportMetricTypes.contains(metricType)) {
                SandLog.i(TAG, "Added metric of type " + metricType + " to channel " + endpoint);
                channel.addMessageData(metricType, metrics);
            } else {
                SandLog.v(TAG, "Should not report MetricType: " + metricType + " to channel " + endpoint);
            }
        }
    }

    /**
     * Triggers channel to send metrics of given metricTypes.
     *
     * @param metricTypes list of MetricTypes to be sent by the Channel
     */
    public void sendMetricTypes(List<String> metricTypes) {
        for (Channel channel : channels) {
            channel.send(metricTypes);
        }
    }

    /**
     * Send all metrics of all channels.
     */
    public void flushAllChannels() {
        for (Channel channel : getChannels()) {
            channel.flush();
        }
    }

    /**
     * Flushes only the channels whose configured metric types include metric, and skips channels
     * without types.
     */
    public void flushChannelsWithMetric(String metric) {
        for (Channel channel : getChannels()) {
            if (channel.getReportMetricTypes() == null) {
                continue;
            }
            List<String> reportMetricTypes = Arrays.asList(channel.getReportMetricTypes());
            if (reportMetricTypes.contains(metric)) {
                channel.flush();
            }
        }
    }

    /**
     * Stops all channels.
     */
    public void stopAllChannels() {
        // Each channel is flushed before it is stopped, so held metrics are handed on first.
        // removeAllChannels then empties the list.
        for (Channel channel : getChannels()) {
            channel.flush();
            channel.stop();
        }
        removeAllChannels();
    }
}
