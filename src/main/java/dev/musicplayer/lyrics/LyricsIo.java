package dev.musicplayer.lyrics;

import dev.musicplayer.model.LyricLine;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs lyric lookups off the caller's thread, on a small pool of daemon threads.
 */
final class LyricsIo {
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "lunifymusic-lyrics");
                t.setDaemon(true);
                return t;
            });

    private LyricsIo() {
    }

    /** Failure: a {@link CompletionException}, so {@code exceptionally} notices it. */
    static CompletableFuture<List<LyricLine>> attempt(Callable<List<LyricLine>> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, POOL);
    }

    /** Failure: an empty list. */
    static CompletableFuture<List<LyricLine>> run(Callable<List<LyricLine>> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                return List.of();
            }
        }, POOL);
    }
}
