/*
 * Playback metric with start values kept as strings and a list of rendering periods that starts
 * empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import java.util.ArrayList;
import java.util.List;

public class Playback extends BaseMetric {
    public String starttype;
    public String start;
    public String mstart;

    public List<RenderingPeriod> renderingPeriod = new ArrayList<RenderingPeriod>();

    public Playback(long t, long ts) {
        super(t, ts);
    }
}
