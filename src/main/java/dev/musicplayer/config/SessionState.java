package dev.musicplayer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.musicplayer.Env;
import dev.musicplayer.model.Track;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistent player state (last track, volume, queue, shuffle/repeat, search results).
 * {@linkplain #markDirty Marked dirty} from the hot path; {@link #flushIfDirty} writes it out
 * only when something actually changed.
 */
public final class SessionState {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static SessionState instance;

    /** Serializable track snapshot. */
    public static final class TrackData {
        public String id, title, artist, album, coverUrl;
        /** Provider id; "yandex" when missing. */
        public String provider;
        public long durationMs;

        public static TrackData of(Track t) {
            TrackData d = new TrackData();
            d.id = t.id(); d.title = t.title(); d.artist = t.artist(); d.album = t.album();
            d.coverUrl = t.coverUrl();
            d.provider = t.provider();
            d.durationMs = t.durationMs();
            return d;
        }

        public Track toTrack() {
            return new Track(id, title, artist, album, durationMs, coverUrl, provider == null ? "yandex" : provider);
        }
    }

    public float volume = 0.8f;
    /** Volume to restore on unmute. */
    public float preMuteVolume = 0.5f;
    public String query = "";
    public TrackData track;
    public String repeat = "OFF";
    /** Active provider id. */
    public String platform;
    public boolean shuffle;
    /** First-run tutorial shown. */
    public boolean helpSeen;
    public List<TrackData> userQueue = new ArrayList<>();
    public List<TrackData> results = new ArrayList<>();
    /** Result list is persisted up to this many tracks. */
    private static final int MAX_SAVED_RESULTS = 300;

    public static synchronized SessionState get() {
        if (instance == null) instance = load();
        return instance;
    }

    public List<Track> resultTracks() {
        List<Track> out = new ArrayList<>();
        if (results != null) for (TrackData d : results) if (d != null && d.id != null) out.add(d.toTrack());
        return out;
    }

    public Track currentTrack() {
        return track != null && track.id != null ? track.toTrack() : null;
    }

    public void setTrack(Track t) {
        track = t == null ? null : TrackData.of(t);
    }

    public List<Track> queueTracks() {
        List<Track> out = new ArrayList<>();
        if (userQueue != null) for (TrackData d : userQueue) if (d != null && d.id != null) out.add(d.toTrack());
        return out;
    }

    public void setQueue(List<Track> list) {
        List<TrackData> out = new ArrayList<>();
        for (Track t : list) out.add(TrackData.of(t));
        userQueue = out;
    }

    public void setResults(List<Track> list) {
        List<TrackData> out = new ArrayList<>();
        for (Track t : list.subList(0, Math.min(list.size(), MAX_SAVED_RESULTS))) out.add(TrackData.of(t));
        results = out;
    }

    private static Path path() {
        return Env.configDir().resolve("lunifymusic-session.json");
    }

    private static SessionState load() {
        SessionState s = null;
        try {
            Path p = path();
            if (Files.exists(p)) s = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), SessionState.class);
        } catch (Exception ignored) {}
        if (s == null) s = new SessionState();
        if (s.query == null) s.query = "";
        if (s.results == null) s.results = new ArrayList<>();
        if (s.userQueue == null) s.userQueue = new ArrayList<>();
        if (s.repeat == null) s.repeat = "OFF";
        s.volume = Math.max(0f, Math.min(1f, s.volume));
        s.preMuteVolume = Math.max(0.05f, Math.min(1f, s.preMuteVolume));
        return s;
    }

    private static volatile boolean dirty;
    // 0 = never wrote, so the first dirty flush after launch happens immediately.
    private static volatile long lastWrite;

    /** Mark the session dirty. Called from the hot path, so it only sets a flag. */
    public static void markDirty() { dirty = true; }

    /** Flush to disk if anything changed and at least {@code minIntervalMs} passed since the last write. */
    public static void flushIfDirty(long minIntervalMs) {
        if (dirty && System.currentTimeMillis() - lastWrite >= minIntervalMs) saveNow();
    }

    public static synchronized void saveNow() {
        dirty = false;
        lastWrite = System.currentTimeMillis();
        try {
            Path p = path();
            Files.createDirectories(p.getParent());
            // get() — not the raw instance — so saveNow() without prior load() can't write defaults over the real file.
            Files.writeString(p, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
