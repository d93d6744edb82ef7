package dev.musicplayer.provider;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the providers' network and disk work off the game thread. */
public final class Background {
    private Background() {}

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Lunify Music worker");
        t.setDaemon(true);
        return t;
    });

    /** Runs {@code task} on a daemon thread; the future fails with whatever it throws. */
    public static <T> CompletableFuture<T> run(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        POOL.execute(() -> {
            try {
                f.complete(task.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }
}
