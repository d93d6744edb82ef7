package dev.musicplayer.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.Env;
import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.local.TagReader;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the player set for a single track: an own lyrics file that beats every source, and a
 * timing shift. Kept in {@code lunifymusic-track-lyrics.json} in the config folder, keyed like
 * the lyrics cache (provider and id).
 */
public final class TrackLyrics {
    private TrackLyrics() {}

    private static JsonObject data;
    private static Path loadedFrom;

    private static Path file() {
        return Env.configDir().resolve("lunifymusic-track-lyrics.json");
    }

    private static String key(Track t) {
        return (t.provider() == null ? "yandex" : t.provider()) + ":" + t.id();
    }

    private static synchronized JsonObject data() {
        if (data == null || !file().equals(loadedFrom)) {
            loadedFrom = file();
            data = new JsonObject();
            try {
                if (Files.isRegularFile(file()))
                    data = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                MusicPlayerMod.LOGGER.warn("Track lyrics file unreadable: {}", e.getMessage());
            }
        }
        return data;
    }

    private static JsonObject entry(Track t, boolean create) {
        JsonObject d = data();
        JsonElement e = d.get(key(t));
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        if (!create) return null;
        JsonObject o = new JsonObject();
        d.add(key(t), o);
        return o;
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            Path tmp = file().resolveSibling(file().getFileName() + ".tmp");
            Files.writeString(tmp, data().toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            MusicPlayerMod.LOGGER.warn("Track lyrics not saved: {}", e.getMessage());
        }
    }

    /** Drops an entry that holds nothing any more. */
    private static void prune(Track t) {
        JsonObject o = entry(t, false);
        if (o != null && o.size() == 0) data().remove(key(t));
    }

    // ---- own lyrics -------------------------------------------------------------------------

    /** The player's own lyrics for the track; empty when none. */
    public static synchronized List<LyricLine> custom(Track t) {
        JsonObject o = t == null ? null : entry(t, false);
        if (o == null || !o.has("text")) return List.of();
        return parse(o.get("text").getAsString());
    }

    public static synchronized boolean hasCustom(Track t) {
        JsonObject o = t == null ? null : entry(t, false);
        return o != null && o.has("text");
    }

    /** Reads a .lrc/.txt file as the track's own lyrics; fails when it holds no text. */
    public static synchronized List<LyricLine> importFile(Track t, Path file) throws IOException {
        String text = TagReader.decodeText(Files.readAllBytes(file));
        List<LyricLine> lines = parse(text);
        if (lines.isEmpty()) throw new IOException(file.getFileName() + ": no lyrics");
        entry(t, true).addProperty("text", text);
        save();
        return lines;
    }

    public static synchronized void removeCustom(Track t) {
        JsonObject o = t == null ? null : entry(t, false);
        if (o == null || o.remove("text") == null) return;
        prune(t);
        save();
    }

    /** Whether a dropped file is a lyrics file. */
    public static boolean isLyricsFile(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".lrc") || n.endsWith(".txt");
    }

    /** Synced lines when the text has timestamps, else plain lines without the blank ones. */
    private static List<LyricLine> parse(String text) {
        List<LyricLine> synced = LrcParser.parse(text);
        if (!synced.isEmpty()) return synced;
        List<LyricLine> out = new ArrayList<>();
        for (LyricLine l : LrcParser.plain(text)) if (!l.text().isBlank()) out.add(l);
        return out;
    }

    // ---- timing shift -----------------------------------------------------------------------

    /** The track's own shift in ms: positive shows the lines later. */
    public static synchronized int shiftMs(Track t) {
        JsonObject o = t == null ? null : entry(t, false);
        return o != null && o.has("shift") ? o.get("shift").getAsInt() : 0;
    }

    public static synchronized void addShift(Track t, int ms) {
        if (t == null) return;
        entry(t, true).addProperty("shift", shiftMs(t) + ms);
        save();
    }

    public static synchronized void resetShift(Track t) {
        JsonObject o = t == null ? null : entry(t, false);
        if (o == null || o.remove("shift") == null) return;
        prune(t);
        save();
    }

    /** The shift the playing track's lines are looked up with: its own plus the global one. */
    public static int totalShift() {
        return shiftMs(PlayerController.I.current) + HudConfig.get().lyricsShiftMs;
    }
}
