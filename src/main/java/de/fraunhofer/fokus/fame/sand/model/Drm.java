package de.fraunhofer.fokus.fame.sand.model;

/**
 * The timing fields are differences in time; -1 marks one not yet recorded. The license fields are
 * kept as plain strings.
 */
public class Drm extends BaseMetric {
    public String keySystem;

    public String keyID;
    public String message;
    public String licenseMessage;
    public String licenseURL;
    public String licenseHeaders;
    // Key System Selected Processing Time: Time difference between Key System selection and key session initialization
    public long keySystemSelected = -1;

    // Need Key Processing Time: Time difference between media initialization and getting the message to generate a key session
    public long needKey = -1;

    // License Response Time: Time difference between initialization and reception of the license response data
    public long licenseRequestComplete = - 1;

    // Key Error Processing Time: Time difference between media initialization and reception of the exception
    public long keyError = - 1;

    // Key Added Processing Time: Time difference between media initialization and the time when a valid key is added
    public long keyAdded = - 1;

    public Drm(long t, long ts) {
        super(t, ts);
    }
}
