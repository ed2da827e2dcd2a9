package de.fraunhofer.fokus.fame.sand.channel;

/**
 * Adds nothing to Channel beyond passing the constructor arguments through.
 */
public abstract class XHRChannel extends Channel {
    protected XHRChannel(String address, String destination, String[] arrayList) {
        super(address, destination, arrayList);

    }
}
