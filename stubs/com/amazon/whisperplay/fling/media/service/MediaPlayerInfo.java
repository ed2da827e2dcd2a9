// Stand-in for the Amazon Fling SDK's MediaPlayerInfo (not served): the metadata a player holds with its media source.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerInfo {
    private final String metadata;

    public MediaPlayerInfo(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        return metadata;
    }
}
