package de.fraunhofer.fokus.fame.sand.sandUtils;

import de.fraunhofer.fokus.fame.sand.model.Beacon;

public class BeaconCounter {
    private Beacon internalBeacon;

    public BeaconCounter(long startTimeStamp, long endTimeStamp) {
        this.internalBeacon = new Beacon(startTimeStamp, endTimeStamp);
    }

    /**
     * Swaps in a fresh beacon for the next interval. The returned beacon holds the counts added
     * since the previous reset, and later add calls go to the new one.
     */
    public synchronized Beacon getBeaconAndReset(long startTimeStamp, long endTimeStamp) {
        Beacon returnBeacon = internalBeacon;
        internalBeacon = new Beacon(startTimeStamp, endTimeStamp);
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
