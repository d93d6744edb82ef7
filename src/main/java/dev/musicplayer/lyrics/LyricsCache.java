/*
 * Turns a track's lyric lines into compact JSON and back so they outlive a restart: put writes
 * them and get rebuilds them, returning null for an entry that is absent, expired, empty or
 * unreadable. Both methods build the file name from the same provider:id key, and a null provider
 * falls back to a default name. The miss map and the write counter are static, and a successful
 * put clears that track's miss mark.
 */
package dev.musicplayer.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.Env;
import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores fetched lyrics on disk.
 * One JSON file per track under {@code lunifymusic-cache/lyrics/} in the config folder, keyed by
 * provider and id.
 * <p>
 * Synced lyrics age out after thirty days, unsynced ones after three. A confirmed miss is
 * remembered in memory for an hour, so a missing song is not asked for again on every replay.
 * Every fiftieth write, once the folder passes a few thousand files, the least recently written
 * ones are removed.
 */
final class LyricsCache {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long SYNCED_TTL_MS = 30 * DAY_MS;
    private static final long PLAIN_TTL_MS = 3 * DAY_MS;
    private static final long MISSING_TTL_MS = 60L * 60 * 1000;
    private static final int MAX_FILES = 3000;

    /**
     * Maps the same provider:id key used for file names to the wall-clock time markMissing was
     * last called for it.
     */
    private static final Map<String, Long> MISSING = new ConcurrentHashMap<>();
    /**
     * Counts successful writes only and is used only to decide when trim runs.
     */
    private static volatile int writes;

    private LyricsCache() {
    }

    private static Path dir() {
        return Env.configDir().resolve("lunifymusic-cache").resolve("lyrics");
    }

    private static String key(Track t) {
        return (t.provider() == null ? "yandex" : t.provider()) + ":" + t.id();
    }

    private static Path file(Track t) {
        // Any character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so yandex:123 is stored as yandex_123.json.
        return dir().resolve(key(t).replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    /** A lookup already came back empty inside the last hour: do not ask again right away. */
    static boolean missing(Track t) {
        Long at = MISSING.get(key(t));
        // The comparison is strict: a mark set exactly one hour ago gives a difference of 3600000,
        // which is not below the limit, so this returns false.
        return at != null && System.currentTimeMillis() - at < MISSING_TTL_MS;
    }

    static void markMissing(Track t) {
        MISSING.put(key(t), System.currentTimeMillis());
    }

    static List<LyricLine> get(Track t) {
        Path f = file(t);
        if (!Files.isRegularFile(f)) return null;
        try {
            JsonObject o = JsonParser
                    .parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean synced = o.get("synced").getAsBoolean();
            long ttl = synced ? SYNCED_TTL_MS : PLAIN_TTL_MS;
            // An entry is still valid at exactly its limit, since only an age strictly greater
            // than the limit counts as expired.
            if (System.currentTimeMillis() - o.get("at").getAsLong() > ttl) return null;
            List<LyricLine> lines = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject();
                // Unsynced lines get Long.MAX_VALUE, which is the same marker put checks on the
                // first line to decide the synced flag.
                long time = synced ? l.get("t").getAsLong() : Long.MAX_VALUE;
                List<LyricLine.Word> words = null;
                if (l.has("w")) {
                    words = new ArrayList<>();
                    for (JsonElement we : l.getAsJsonArray("w")) {
                        JsonArray w = we.getAsJsonArray();
                        // Each word is stored as a two-element array holding its time first and
                        // its text second.
                        words.add(new LyricLine.Word(w.get(0).getAsLong(), w.get(1).getAsString()));
                    }
                }
                lines.add(new LyricLine(time, l.get("s").getAsString(), words));
            }
            return lines.isEmpty() ? null : lines;
        } catch (IOException | RuntimeException e) {
            MusicPlayerMod.LOGGER.debug("Lyrics cache entry unreadable: {}", e.getMessage());
            return null;
        }
    }

    static void put(Track t, List<LyricLine> lines) {
        // An empty list writes no file and leaves any miss mark in place.
        if (lines.isEmpty()) return;
        MISSING.remove(key(t));
        // Only the first line decides the flag, and when it is false the per-line times are left
        // out and come back as Long.MAX_VALUE.
        boolean synced = lines.get(0).timeMs() != Long.MAX_VALUE;
        JsonObject root = new JsonObject();
        root.addProperty("at", System.currentTimeMillis());
        root.addProperty("synced", synced);
        JsonArray arr = new JsonArray();
        for (LyricLine l : lines) {
            JsonObject j = new JsonObject();
            if (synced) j.addProperty("t", l.timeMs());
            j.addProperty("s", l.text());
            if (l.hasWordTimings()) {
                JsonArray w = new JsonArray();
                for (LyricLine.Word word : l.words()) {
                    JsonArray p = new JsonArray();
                    p.add(word.timeMs());
                    p.add(word.text());
                    w.add(p);
                }
                j.add("w", w);
            }
            arr.add(j);
        }
        root.add("lines", arr);

        try {
            Files.createDirectories(dir());
            Path f = file(t);
            // The .tmp suffix keeps the partial file outside both get's path and trim's .json
            // filter until the move.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            MusicPlayerMod.LOGGER.debug("Lyrics cache write failed: {}", e.getMessage());
            // Returning here means a failed write is not counted toward the trim interval.
            return;
        }
        if (++writes % 50 == 0) trim();
    }

    private static void trim() {
        File[] files = dir().toFile().listFiles((d, n) -> n.endsWith(".json"));
        if (files == null || files.length <= MAX_FILES) return;
        // The oldest modification times sort first, so with 3012 files the first 12 are deleted,
        // and any failed delete is ignored.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - MAX_FILES; i++) files[i].delete();
    }
}
