package de.fraunhofer.fokus.fame.sand.model;

/**
 * Every detail is held as a string, the error code included.
 */
public class ErrorMetric extends BaseMetric {
    public String type;
    public String code;
    public String url;
    public String message;

    // Fatal flag, carried as a string
    public String fatal;

    public ErrorMetric(long t, long ts) {
        super(t, ts);
    }
}
