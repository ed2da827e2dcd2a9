/*
 * Video metric built on BaseMetric: seekTime starts at -1, and the string fields stay null until
 * assigned.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class Video extends BaseMetric 
{
    public long seekTime = -1;
    public String droppedframes;
    public String videowidth;
    public String videoheight;
    public String elementwidth;
    public String elementheight;
    public String fullscreen;
    public String duration;
    public String eventType;
    

    public Video(long t, long ts) 
    {
        super(t, ts);
    }
}
