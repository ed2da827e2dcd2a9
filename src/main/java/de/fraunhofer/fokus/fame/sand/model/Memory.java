/*
 * Memory usage sample. Total and used stay at -1 until they are set.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class Memory extends BaseMetric {
    // Total memory
    public long total = -1;

    // Used memory
    public long used = -1;

    public Memory(long t, long ts) {
        super(t, ts);
    }
}
