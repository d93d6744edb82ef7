package dev.musicplayer.lyrics;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Finds lyrics for a track. The disk cache is asked first; otherwise the platform and, when
 * online lyrics are on, AMLL, LRCLIB and KuGou are asked at once.
 * Synced lyrics beat unsynced text, and among synced sources the list order decides, not the
 * answering order, except that after two seconds a finished source no longer waits for slower,
 * higher-ranked ones.
 */
public final class LyricsService {
    /** Every source is guarded at this many seconds. */
    private static final long SOURCE_TIMEOUT_SECONDS = 20;

    /** LRCLIB gets a little longer than the other sources. */
    private static final long LRCLIB_TIMEOUT_SECONDS = 28;

    /** Past this, the service answers with whatever it got. */
    private static final long TOTAL_TIMEOUT_SECONDS = 32;

    /** How long higher-ranked sources are waited for before a finished lower one may win. */
    private static final long PREFER_WAIT_MS = 2000;

    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lunifymusic-lyrics-timer");
                t.setDaemon(true);
                return t;
            });

    /** The track last asked for through {@link #fetch}. */
    private static volatile Track wanted;

    /** The track last looked up ahead of time through {@link #prefetch}. */
    private static volatile Track upcoming;

    private static final Map<Track, CompletableFuture<List<LyricLine>>> RUNNING =
            new ConcurrentHashMap<>();

    private LyricsService() {
    }

    /** Whether the track is the one last fetched or the one last prefetched. */
    static boolean wanted(Track t) {
        return t.equals(wanted) || t.equals(upcoming);
    }

    /** Failure is an empty list, never an exception. Custom lyrics for the track win outright. */
    public static CompletableFuture<List<LyricLine>> fetch(Track t, MusicProvider source) {
        List<LyricLine> own = TrackLyrics.custom(t);
        if (!own.isEmpty()) return done(own);
        wanted = t;
        return lookup(t, source, false);
    }

    /**
     * A lookup running ahead of time. A later {@link #fetch} for the same track joins it while it
     * is still running.
     */
    public static void prefetch(Track t, MusicProvider source) {
        if (t == null || t.equals(upcoming) || TrackLyrics.hasCustom(t)) return;
        upcoming = t;
        lookup(t, source, true);
    }

    /** One lookup per track however many callers ask for it meanwhile. */
    private static CompletableFuture<List<LyricLine>> lookup(Track t, MusicProvider source, boolean ahead) {
        CompletableFuture<List<LyricLine>> mine = new CompletableFuture<>();
        CompletableFuture<List<LyricLine>> running = RUNNING.putIfAbsent(t, mine);
        if (running != null) return running;

        // the disk cache first, read on the lyrics pool; a recent miss skips the search too
        LyricsIo.run(() -> {
            List<LyricLine> cached = LyricsCache.get(t);
            return cached != null ? cached : List.of();
        }).thenCompose(cached -> {
            if (!cached.isEmpty()) return done(cached);
            if (LyricsCache.missing(t)) return done(List.of());
            return search(t, source, ahead);
        }).whenComplete((l, e) -> {
            RUNNING.remove(t, mine);
            if (e != null) mine.completeExceptionally(e);
            else mine.complete(l);
        });
        return mine;
    }

    private static CompletableFuture<List<LyricLine>> search(Track t, MusicProvider source, boolean ahead) {
        PlayerConfig c = PlayerConfig.get();
        boolean online = c.onlineLyrics;
        // the order of each list is the order of rank: among synced answers, the earliest in
        // the list wins, subject to PREFER_WAIT_MS below.
        List<CompletableFuture<List<LyricLine>>> synced = new ArrayList<>();
        Map<CompletableFuture<List<LyricLine>>, String> names = new IdentityHashMap<>();

        CompletableFuture<List<LyricLine>> platformSynced = guard(source.lyrics(t, true), SOURCE_TIMEOUT_SECONDS);
        synced.add(platformSynced);
        names.put(platformSynced, "platform");

        if (online && c.amllLyrics) {
            CompletableFuture<List<LyricLine>> amll = guard(AmllClient.fetch(t), SOURCE_TIMEOUT_SECONDS);
            synced.add(amll);
            names.put(amll, "AMLL");
        }

        CompletableFuture<List<LyricLine>> lrclibRaw =
                online ? LrcLibClient.fetch(t) : done(List.of());
        CompletableFuture<List<LyricLine>> lrclib = guard(lrclibRaw, LRCLIB_TIMEOUT_SECONDS);
        synced.add(lrclib);
        names.put(lrclib, "LRCLIB");

        if (online && c.kugouLyrics) {
            CompletableFuture<List<LyricLine>> kugou = guard(KuGouClient.fetch(t), SOURCE_TIMEOUT_SECONDS);
            synced.add(kugou);
            names.put(kugou, "KuGou");
        }

        CompletableFuture<List<LyricLine>> platformPlain = guard(source.lyrics(t, false), SOURCE_TIMEOUT_SECONDS);
        names.put(platformPlain, "platform");
        List<CompletableFuture<List<LyricLine>>> plain = List.of(platformPlain, lrclib);

        CompletableFuture<List<LyricLine>> result = new CompletableFuture<>();
        long start = System.currentTimeMillis();

        // Every source arrives wrapped in {@code guard()}, so none fails or hangs past its
        // timeout. The decision is retried whenever a source finishes and once more after
        // PREFER_WAIT_MS; a gate still open at the total timeout is rescued by {@code anything}.
        Runnable decide = () -> {
            if (result.isDone()) return;
            List<LyricLine> best = pick(synced, plain, System.currentTimeMillis() - start >= PREFER_WAIT_MS);
            if (best != null) result.complete(best);
        };
        for (CompletableFuture<List<LyricLine>> f : synced) f.whenComplete((l, e) -> decide.run());
        platformPlain.whenComplete((l, e) -> decide.run());
        TIMER.schedule(decide, PREFER_WAIT_MS + 50, TimeUnit.MILLISECONDS);

        return result
                .completeOnTimeout(null, TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .thenApply(l -> l != null ? l : anything(synced, plain))
                .exceptionally(e -> List.of())
                .thenApply(l -> {
                    String when = (System.currentTimeMillis() - start) + " ms" + (ahead ? ", ahead of time" : "");
                    if (!l.isEmpty()) {
                        LyricsCache.put(t, l);
                        String from = "?";
                        for (Map.Entry<CompletableFuture<List<LyricLine>>, String> e : names.entrySet()) {
                            if (e.getKey().getNow(null) == l) from = e.getValue();
                        }
                        MusicPlayerMod.LOGGER.info("Lyrics for \"{}\" by {}: {}, {} lines{} ({})",
                                t.title(), t.artist(), from, l.size(),
                                l.get(0).timeMs() == Long.MAX_VALUE ? " without timings" : "",
                                when);
                        return l;
                    }
                    // Say why nothing was found. A miss is only remembered when LRCLIB actually
                    // answered, not when its request failed or never completed.
                    String why = !online ? "online lyrics off"
                            : !lrclibRaw.isDone() ? "LRCLIB did not answer"
                            : lrclibRaw.isCompletedExceptionally() ? "LRCLIB failed: " + failure(lrclibRaw)
                            : "not in LRCLIB";
                    MusicPlayerMod.LOGGER.info("No lyrics found: \"{}\" by {} — {} ({})",
                            t.title(), t.artist(), why, when);
                    if (online && lrclibRaw.isDone() && !lrclibRaw.isCompletedExceptionally()) {
                        LyricsCache.markMissing(t);
                    }
                    return l;
                });
    }

    /**
     * The lyrics that show, or {@code null} while the answer could still change. A finished synced
     * source wins once no higher-ranked synced source is pending, or once {@code impatient}.
     * Unsynced text is only chosen after every synced source is done, in the order of its list.
     */
    private static List<LyricLine> pick(List<CompletableFuture<List<LyricLine>>> synced,
                                        List<CompletableFuture<List<LyricLine>>> plain,
                                        boolean impatient) {
        boolean higherPending = false;
        for (CompletableFuture<List<LyricLine>> f : synced) {
            if (!f.isDone()) {
                higherPending = true;
                continue;
            }
            List<LyricLine> l = f.getNow(List.of());
            if (isSynced(l) && (!higherPending || impatient)) return l;
        }
        if (higherPending) return null;
        for (CompletableFuture<List<LyricLine>> f : plain) {
            if (!f.isDone()) return null;
            List<LyricLine> l = f.getNow(List.of());
            if (!l.isEmpty()) return l;
        }
        return List.of();
    }

    /** Nothing decided in time: synced if any landed, otherwise whatever did. */
    private static List<LyricLine> anything(List<CompletableFuture<List<LyricLine>>> synced,
                                            List<CompletableFuture<List<LyricLine>>> plain) {
        for (CompletableFuture<List<LyricLine>> f : synced) {
            List<LyricLine> l = f.getNow(List.of());
            if (isSynced(l)) return l;
        }
        for (CompletableFuture<List<LyricLine>> f : plain) {
            List<LyricLine> l = f.getNow(List.of());
            if (!l.isEmpty()) return l;
        }
        return List.of();
    }

    /** A source that fails, answers {@code null} or exceeds its timeout counts as an empty result. */
    private static CompletableFuture<List<LyricLine>> guard(CompletableFuture<List<LyricLine>> future, long timeoutSeconds) {
        return future.exceptionally(e -> List.of())
                .thenApply(l -> l == null ? List.<LyricLine>of() : l)
                .completeOnTimeout(List.of(), timeoutSeconds, TimeUnit.SECONDS);
    }

    /** The message of the failure's cause, or its class name when there is none. */
    private static String failure(CompletableFuture<?> f) {
        try {
            f.getNow(null);
            return "?";
        } catch (Exception e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            // a wrapper can hold a message-less exception: dig for the first one that has one
            while (c.getCause() != null && c.getMessage() == null) c = c.getCause();
            return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
        }
    }

    private static boolean isSynced(List<LyricLine> l) {
        return !l.isEmpty() && l.get(0).timeMs() != Long.MAX_VALUE;
    }

    private static CompletableFuture<List<LyricLine>> done(List<LyricLine> l) {
        return CompletableFuture.completedFuture(l);
    }
}
