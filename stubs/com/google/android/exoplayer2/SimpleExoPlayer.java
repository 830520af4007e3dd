// Stand-in for ExoPlayer 2 (not served here): a player that keeps its state and plays nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * prepare opens the source's data on a worker thread: the state goes buffering, then ready, and
 * on to ended while play-when-ready is set (there is nothing to play). A source that can't be
 * opened gives a TYPE_SOURCE error and the idle state. Listeners are called on the main looper.
 */
public class SimpleExoPlayer implements Player {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    /** Raised by prepare and release, so the answer of an earlier source is dropped. */
    private int generation;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * resetState is ignored here; in the library it also clears the timeline and tracks before
     * preparing.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        int prepared = ++generation;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            IOException failure = null;
            try {
                mediaSource.probe();
            } catch (IOException e) {
                failure = e;
            }
            IOException error = failure;
            mainHandler.post(() -> {
                if (prepared != generation) {
                    return;
                }
                if (error != null) {
                    ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
                    notifyListeners(l -> l.onPlayerError(exception));
                    setState(STATE_IDLE);
                } else {
                    setState(STATE_READY);
                    if (playWhenReady) {
                        setState(STATE_ENDED);
                    }
                }
            });
        }, "exoplayer-stand-in").start();
    }

    /**
     * No listener is called here; the library reports a seek with onPositionDiscontinuity and
     * onSeekProcessed.
     */
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, positionMs);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        int current = state;
        notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, current));
        if (playWhenReady && state == STATE_READY) {
            setState(STATE_ENDED);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /**
     * Never advances here, since nothing plays; in the library it grows as the content plays.
     */
    public long getContentPosition() {
        return positionMs;
    }

    public void release() {
        generation++;
        listeners.clear();
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        boolean play = playWhenReady;
        notifyListeners(l -> {
            l.onPlayerStateChanged(play, newState);
            l.onPlaybackStateChanged(newState);
        });
    }

    /** Posted, so a listener never runs inside the call that changed the state. */
    private void notifyListeners(Consumer<EventListener> call) {
        mainHandler.post(() -> {
            for (EventListener listener : listeners) {
                call.accept(listener);
            }
        });
    }
}
