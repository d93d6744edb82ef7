package dev.musicplayer.provider;

import dev.musicplayer.audio.Mp3Player;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A platform whose tracks arrive as whole MP3 files: one {@link Mp3Player}, and a generation
 * count so that only the track asked for last starts and reports its end.
 */
abstract class Mp3Provider implements MusicProvider {
    private final Mp3Player player = new Mp3Player();
    private final AtomicInteger generation = new AtomicInteger();
    private volatile Runnable finished;

    /** A new play request; pass the number to {@link #start}. */
    protected final int nextGeneration() { return generation.incrementAndGet(); }

    /** Plays the MP3 unless another track was asked for since {@code gen}; false when it was. */
    protected final synchronized boolean start(int gen, byte[] mp3) {
        if (generation.get() != gen) return false;
        player.play(mp3, 0, () -> {
            Runnable r = finished;
            if (generation.get() == gen && r != null) r.run();
        });
        return true;
    }

    @Override public synchronized void stop() { generation.incrementAndGet(); player.stop(); }
    @Override public void pause() { player.pause(); }
    @Override public void resume() { player.resume(); }
    @Override public void seek(long ms) { player.seek(ms); }
    @Override public long positionMs() { return player.positionMs(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public void setVolume(float v) { player.setVolume(v); }
    @Override public void onFinished(Runnable r) { finished = r; }

    @Override
    public void onAudioError(Consumer<String> sink) {
        player.onError(e -> sink.accept(e.getMessage() != null ? e.getMessage() : e.toString()));
    }
}
