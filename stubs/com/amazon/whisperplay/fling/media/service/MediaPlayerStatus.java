// Stand-in for the Amazon Fling SDK's MediaPlayerStatus (not served): a player's state and condition.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerStatus {
    public enum MediaState { NoSource, ReadyToPlay, Playing, Paused, Finished }

    /**
     * Only Good here; the SDK also defines warnings and errors.
     */
    public enum MediaCondition { Good }

    private final MediaState state;
    private final MediaCondition condition;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        this.state = state;
        this.condition = condition;
    }

    public MediaState getState() {
        return state;
    }

    public MediaCondition getCondition() {
        return condition;
    }
}
