/*
 * Plain record with public fields and only the default constructor, so each field is 0 or null
 * until filled.
 */
package de.fraunhofer.fokus.fame.sand.model;

/**
 * One stall, carried in a BufferLevel's "stalled" list. t is the epoch millisecond the stall began
 * and stalledDuration its length in milliseconds, as a string.
 */
public class Stalled {
    public long t;
    public String stalledDuration;
    public String mediaType;
    public String streamID;
}
