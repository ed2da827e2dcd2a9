/*
 * Plain data holder with four public fields and no methods.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class Trace {
    public long t;
    public String d;
    public String s;
    public String[] b;
}
