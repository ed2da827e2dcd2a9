/*
 * Holds four startup timing values as long fields on top of BaseMetric, each read and written
 * through a plain getter and setter pair with no checks; startupTime is stored as given and is not
 * computed from the other three.
 */
package de.fraunhofer.fokus.fame.sand.model;

public class StartupTime extends BaseMetric 
{

    /**
     * All four fields start at -1 and keep it until their setter runs, so a reader gets -1 for any
     * value never set.
     */
    private long manifestLoadingInitialized = -1;
    private long manifestLoaded = -1;
    private long canPlay = -1;
    private long startupTime = -1;

    
    /**
     * Both arguments go straight to the BaseMetric constructor; no field of this class is set from
     * them.
     */
    public StartupTime(long t, long ts) 
    {
        super(t, ts);
    }

    public long getManifestLoadingInitialized() 
    {
        return manifestLoadingInitialized;
    }
    public void setManifestLoadingInitialized(long manifestLoadingInitialized)
    {
        this.manifestLoadingInitialized = manifestLoadingInitialized;
    }

    public long getManifestLoaded()
    {
        return manifestLoaded;
    }
    public void setManifestLoaded(long manifestLoaded)
    {
        this.manifestLoaded = manifestLoaded;
    }

    public long getCanPlay()
    {
        return canPlay;
    }
    public void setCanPlay(long canPlay)
    {
        this.canPlay = canPlay;
    }

    public long getStartupTime()
    {
        return startupTime;
    }
    public void setStartupTime(long startupTime)
    {
        this.startupTime = startupTime;
    }
}
