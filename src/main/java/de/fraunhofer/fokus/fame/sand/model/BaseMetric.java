/*
 * Shared timestamp pair that metrics such as Qoe extend; the constructor sets both values, but the
 * fields stay public and writable.
 */
package de.fraunhofer.fokus.fame.sand.model;

/**
 * Base of every metric sent through the channels. t is the time the metric was taken and ts the
 * start of its SAND session, both as epoch milliseconds; Jackson writes them as numbers, which
 * the GCP channel parses back with Long.parseLong.
 */
public class BaseMetric {
    public long t;
    public long ts;

    public BaseMetric(long t, long ts) {
        this.t = t;
        this.ts = ts;
    }

    public long getT() {
        return t;
    }
}
