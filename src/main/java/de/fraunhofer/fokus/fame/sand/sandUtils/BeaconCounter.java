/*
 * Accumulates segment, manifest, fatal and warning counts in one Beacon and hands it out on
 * request. The caller collects the filled Beacon and starts a fresh one in a single step.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import de.fraunhofer.fokus.fame.sand.model.Beacon;

public class BeaconCounter {
    private Beacon internalBeacon;

    public BeaconCounter(long t, long ts) {
        this.internalBeacon = new Beacon(t, ts);
    }

    /**
     * Synchronized so that the handover and the replacement happen together. Any increments made
     * after the swap land in the new Beacon built from the given t and ts.
     */
    public synchronized Beacon getBeaconAndReset(long t, long ts) {
        Beacon returnBeacon = internalBeacon;
        internalBeacon = new Beacon(t, ts);
        return returnBeacon;
    }

    public void addSegment() {
        this.internalBeacon.segmentCount++;
    }

    public void addManifest() {
        this.internalBeacon.manifestCount++;
    }

    public void addFatal() {
        this.internalBeacon.fatals++;
    }

    public void addWarning() {
        this.internalBeacon.warnings++;
    }
}
