// Stand-in for the Amazon Fling SDK's CustomMediaPlayer (com.amazon.whisperplay.fling.media.service, not served):
// the status listener and the seek mode the app uses.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {
    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    enum PlayerSeekMode {
        Absolute
    }
}
