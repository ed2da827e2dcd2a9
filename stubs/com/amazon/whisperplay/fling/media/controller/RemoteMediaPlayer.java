// Stand-in for the Amazon Fling SDK's RemoteMediaPlayer (not served): the player of one Fling device. It keeps its
// media source, state and position (ms; it runs on while playing) through setMediaSource, play, pause, seek and stop,
// tells its status listeners (on the main thread, after the call, as
// from the device) of each change and, once an update interval is set, of the position every interval
// while it holds a source. Every call answers at once: its AsyncFuture is done when returned.
package com.amazon.whisperplay.fling.media.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RemoteMediaPlayer {
    public interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    public static class AsyncFuture<T> implements Future<T> {
        private final T value;
        private final Exception error;

        AsyncFuture(T value, Exception error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Calls the listener at once on the calling thread, while in the Fling SDK it runs only
         * once the device has answered.
         */
        public void getAsync(FutureListener<T> listener) {
            listener.futureIsNow(this);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        /**
         * Always true here, while the Fling SDK's futures stay pending until the device replies,
         * so isDone can be false there.
         */
        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public T get() throws ExecutionException {
            if (error != null) throw new ExecutionException(error.getMessage(), error);
            return value;
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws ExecutionException {
            return get();
        }
    }

    private final String uniqueIdentifier;
    private final String name;
    private final List<CustomMediaPlayer.StatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaState state = MediaState.NoSource;
    private String source;
    private String metadata;
    private long position;
    private long positionSince;
    private long updateInterval;

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (source == null || updateInterval <= 0) return;
            tellListeners();
            handler.postDelayed(this, updateInterval);
        }
    };

    public RemoteMediaPlayer(String uniqueIdentifier, String name) {
        this.uniqueIdentifier = uniqueIdentifier;
        this.name = name;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        return done(null);
    }

    public AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.remove(listener);
        return done(null);
    }

    public AsyncFuture<MediaPlayerStatus> getStatus() {
        return done(status());
    }

    public AsyncFuture<Long> getPosition() {
        return done(currentPosition());
    }

    public AsyncFuture<Void> setPositionUpdateInterval(long intervalMs) {
        updateInterval = intervalMs;
        handler.removeCallbacks(positionUpdate);
        if (intervalMs > 0) handler.postDelayed(positionUpdate, intervalMs);
        return done(null);
    }

    public AsyncFuture<Void> setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBackground) {
        this.source = source;
        this.metadata = metadataJson;
        position = 0;
        change(autoPlay ? MediaState.Playing : MediaState.ReadyToPlay);
        setPositionUpdateInterval(updateInterval);
        return done(null);
    }

    public AsyncFuture<MediaPlayerInfo> getMediaInfo() {
        if (source == null) return noSource();
        return done(new MediaPlayerInfo(metadata));
    }

    public AsyncFuture<Void> play() {
        if (source == null) return noSource();
        change(MediaState.Playing);
        return done(null);
    }

    public AsyncFuture<Void> pause() {
        if (source == null) return noSource();
        change(MediaState.Paused);
        return done(null);
    }

    /**
     * The mode is ignored, so every seek sets an absolute position, while in the Fling SDK the
     * mode chooses between absolute and relative seeking.
     */
    public AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMs) {
        if (source == null) return noSource();
        position = Math.max(0, positionMs);
        positionSince = SystemClock.uptimeMillis();
        tellListeners();
        return done(null);
    }

    public AsyncFuture<Void> stop() {
        if (source == null) return noSource();
        source = null;
        metadata = null;
        position = 0;
        change(MediaState.NoSource);
        return done(null);
    }

    private void change(MediaState newState) {
        position = currentPosition();
        positionSince = SystemClock.uptimeMillis();
        state = newState;
        tellListeners();
    }

    private long currentPosition() {
        return state == MediaState.Playing ? position + SystemClock.uptimeMillis() - positionSince : position;
    }

    private MediaPlayerStatus status() {
        return new MediaPlayerStatus(state, MediaPlayerStatus.MediaCondition.Good);
    }

    private void tellListeners() {
        final MediaPlayerStatus status = status();
        final long position = currentPosition();
        for (final CustomMediaPlayer.StatusListener l : listeners) handler.post(() -> l.onStatusChange(status, position));
    }

    private static <T> AsyncFuture<T> done(T value) {
        return new AsyncFuture<>(value, null);
    }

    private <T> AsyncFuture<T> noSource() {
        return new AsyncFuture<>(null, new IllegalStateException(name + " has no media source"));
    }
}
