/*
 * Top-level JSON report that bundles each metric list under a fixed key, plus a sender id and a
 * generation time. Each wrapper is created up front, so callers can add entries without null
 * checks. Wrappers such as BufferLevelList render as an empty object when their list is empty.
 */
package de.fraunhofer.fokus.fame.sand.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SandMessage {

    @JsonProperty("RepSwitchList")
    public RepSwitchList representationSwitchList = new RepSwitchList();

    @JsonProperty("BufferLevelList")
    public BufferLevelList bufferLevelList = new BufferLevelList();

    @JsonProperty("HttpList")
    public HttpList httpList = new HttpList();

    @JsonProperty("PlayList")
    public PlayList playList = new PlayList();

    @JsonProperty("Misc")
    public MiscList miscList = new MiscList();

    @JsonProperty("VideoList")
    public VideoList videoList = new VideoList();

    @JsonProperty("NetworkList")
    public NetworkList networkList = new NetworkList();

    @JsonProperty("LiveEdgeDelayList")
    public LiveEdgeDelayList liveEdgeDelayList = new LiveEdgeDelayList();

    @JsonProperty("ErrorList")
    public ErrorList errorList = new ErrorList();

    @JsonProperty("StartupTime")
    public StartupTimeList startupTimeList = new StartupTimeList();

    @JsonProperty("DRMList")
    public DrmList drmList = new DrmList();

    @JsonProperty("MemoryList")
    public MemoryList memoryList = new MemoryList();

    @JsonProperty("QoeList")
    public QoeList qoeList = new QoeList();

    /**
     * Written as senderID in JSON, not as the field name.
     */
    @JsonProperty("senderID")
    public String sendId;

    /**
     * Has no annotation, so it is serialized under its field name. It is a plain string, not a
     * Date.
     */
    public String generationTime;

}
