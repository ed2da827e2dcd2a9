/*
 * Per-session state: an id, a creation time, stall records, and mutable milestone dates and
 * previous readings kept between reports. The id is either supplied by the caller or is a random
 * UUID, and the init time is taken at construction. Milestone dates and previous readings start
 * null, so readers must treat null as not yet recorded. No member is synchronized.
 */
package de.fraunhofer.fokus.fame.sand.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SandSession {

    /**
     * Stores the given id exactly as it is, even null, and stamps the init time from the current
     * clock.
     */
    public SandSession(String sessionID) {
        this.sessionID = sessionID;
        this.sandInitTime = new Date(System.currentTimeMillis());
    }

    public final String sessionID;

    /**
     * Generates the id as a random UUID string.
     */
    public SandSession() {
        sessionID = UUID.randomUUID().toString();
        sandInitTime = new Date(System.currentTimeMillis());
    }

    public final Date sandInitTime;

    /**
     * The reference is final, but the list itself is mutable and callers add to it directly.
     * getDeepCopyOfStalled returns a snapshot of it.
     */
    public final List<Stalled> stalled = new ArrayList<Stalled>();

    public boolean isStartTimesReported() {
        return startTimesReported;
    }

    public void setStartTimesReported(boolean startTimesReported) {
        this.startTimesReported = startTimesReported;
    }

    /**
     * Starts false and changes only through its setter.
     */
    private boolean startTimesReported = false;

    public Date getManifestLoadingInitializedTime() {
        return manifestLoadingInitializedTime;
    }

    public void setManifestLoadingInitializedTime(Date manifestLoadingInitializedTime) {
        this.manifestLoadingInitializedTime = manifestLoadingInitializedTime;
    }

    public Date getManifestLoadingStartedDate() {
        return manifestLoadingStartedDate;
    }

    public void setManifestLoadingStartedDate(Date manifestLoadingStartedDate) {
        this.manifestLoadingStartedDate = manifestLoadingStartedDate;
    }

    public Date getManifestLoadedDate() {
        return manifestLoadedDate;
    }

    public void setManifestLoadedDate(Date manifestLoadedDate) {
        this.manifestLoadedDate = manifestLoadedDate;
    }

    public Date getPlaybackReadyDate() {
        return playbackReadyDate;
    }

    public void setPlaybackReadyDate(Date playbackReadyDate) {
        this.playbackReadyDate = playbackReadyDate;
    }


    //Optional
    public String getMpdUrl() {
        return mpdUrl;
    }

    public void setMpdUrl(String mpdUrl) {
        this.mpdUrl = mpdUrl;
    }


    /**
     * These start null and are set one by one through setters, so any of them may still be null
     * when read.
     */
    private Date manifestLoadingInitializedTime = null;
    private Date manifestLoadingStartedDate = null;
    private Date manifestLoadedDate = null;
    private Date playbackReadyDate = null;
    private String mpdUrl = null;

    public Long getPreviousBufferLevel() {
        return previousBufferLevel;
    }

    public void setPreviousBufferLevel(Long previousBufferLevel) {
        this.previousBufferLevel = previousBufferLevel;
    }

    public Long getPreviousLiveLatency() {
        return previousLiveLatency;
    }

    public void setPreviousLiveLatency(Long previousLiveLatency) {
        this.previousLiveLatency = previousLiveLatency;
    }

    public Long getPreviousMemory() {
        return previousMemory;
    }

    public void setPreviousMemory(Long previousMemory) {
        this.previousMemory = previousMemory;
    }

    /**
     * Boxed Longs, so null means no previous reading, which is distinct from a reading of zero.
     */
    private Long previousBufferLevel = null;
    private Long previousLiveLatency = null;
    private Long previousMemory = null;



    /**
     * Copies the list into a new ArrayList and wraps it read-only, so later additions to stalled
     * do not show. The elements are still the same Stalled objects, so changes to an entry do show
     * through.
     */
    public List<Stalled> getDeepCopyOfStalled() {
        return Collections.unmodifiableList(new ArrayList<Stalled>(stalled));
    }




}
