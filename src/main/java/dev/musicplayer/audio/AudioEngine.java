/*
 * Contract for a playback backend: start bytes at a millisecond offset with a completion callback,
 * control seek, pause, resume and volume, query state, and register an error handler.
 */
package dev.musicplayer.audio;

import java.util.function.Consumer;

/**
 * Abstraction over the audio playback backend.
 */
public interface AudioEngine {

    void play(byte[] data, long startMs, Runnable onFinished);

    void seek(long positionMs);

    void stop();

    void pause();

    void resume();

    void setVolume(float volume);

    boolean isPlaying();

    long positionMs();

    void onError(Consumer<Throwable> handler);

}
