/*
 * Abstract Channel that hands the scheme id, id and endpoints straight to its parent.
 */
package de.fraunhofer.fokus.fame.sand.channel;

public abstract class XHRChannel extends Channel {
    protected XHRChannel(String schemeIdUri, String id, String[] endpoints) {
        super(schemeIdUri, id, endpoints);

    }
}
