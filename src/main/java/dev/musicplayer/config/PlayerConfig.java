package dev.musicplayer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.musicplayer.Env;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Player appearance/behaviour settings. */
public final class PlayerConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static PlayerConfig instance;

    /** When true the window takes the shared HUD accent. */
    public boolean syncAccent = true;
    public HudConfig.Accent accent = HudConfig.Accent.LUNAR;

    /** Custom RGB accent override used when {@link #syncAccent} is off; -1 = unused. */
    public int customAccent = -1;

    /** Accent tint strength, 0-3. */
    public int tint = 2;
    /** Background opacity, 20-100 (100 = most opaque). */
    public int windowOpacity = 100;
    /** Darkening amount, 0-100. */
    public int dim = 45;
    /** Window corner radius, 0-16 px. 0 = square corners. */
    public int cornerRadius = 4;

    public enum WindowAnim { ZOOM, SLIDE, POP, UNFOLD, OFF }

    public enum WindowStyle {
        CLASSIC,
        LUNAR,
        AURORA,
        SUNSET,
        OCEAN,
        SAKURA,
        FOREST,
        EMBER,
        NEON,
        GALAXY,
        HOLO,
        COVER,
        ACCENT
    }

    /** Window background style. */
    public WindowStyle windowStyle = WindowStyle.LUNAR;
    public WindowAnim windowAnim = WindowAnim.ZOOM;
    /** Window size multiplier as a percentage, 70-150 (100 = default). */
    public int windowScale = 100;
    /** Cover art size in pixels, 40-140. */
    public int coverPx = 80;
    public boolean showCover = true;
    public boolean showLyrics = true;
    public boolean accentText = true;
    /** Fetch the current track's synced lyrics from an online source. */
    public boolean onlineLyrics = true;
    /** Use AMLL-TTML-DB as a lyrics source. */
    public boolean amllLyrics = true;
    /** Use KuGou as an additional lyrics source. Off by default. */
    public boolean kugouLyrics = false;
    /** Post track / playback status to the local Discord client (Rich Presence). */
    public boolean discordPresence = true;
    /** Warm the cache with the tracks following the current one, so skipping plays instantly. */
    public boolean prefetch = true;
    /** How many upcoming tracks to prefetch, 1-8. */
    public int prefetchCount = 4;
    /** Persist caches on disk between launches. */
    public boolean diskCache = true;
    /** true = also apply the game's music volume. */
    public boolean useGameVolume = false;
    /** Output device to pin the player to; "" = follow the system default output. */
    public String audioDevice = "";
    /** Fade playback down while the game window is inactive. */
    public boolean duckWhenInactive = false;

    public int keysVersion;
    /** Settings schema marker, used for one-time migrations in {@link #sanitize}. */
    public int settingsVersion;

    /** Player keybinds by action id -> key code. */
    public Map<String, Integer> keys = new LinkedHashMap<>();

    /**
     * The effective accent color for rendering (no side effects): the shared HUD accent
     * when Sync is on, else {@link #customAccent} / {@link #accent}.
     */
    public int accentRgb() {
        if (syncAccent) return HudConfig.get().accentRgb();
        return customAccent >= 0 ? customAccent : accent.rgb;
    }

    public static PlayerConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    public static void resetToDefaults() {
        instance = new PlayerConfig();
        instance.save();
    }

    public static final PlayerConfig DEFAULTS = new PlayerConfig();

    private static Path path() {
        return Env.configDir().resolve("lunifymusic-player.json");
    }

    private static PlayerConfig load() {
        PlayerConfig c = null;
        try {
            Path p = path();
            if (Files.exists(p)) c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), PlayerConfig.class);
        } catch (Exception ignored) {}
        if (c == null) c = new PlayerConfig();
        c.sanitize();
        return c;
    }

    /** Clamp GSON-loaded values: hand-edited/corrupt JSON or an older schema can leave nulls or out-of-range values. */
    private void sanitize() {
        PlayerConfig d = new PlayerConfig();
        if (accent == null) accent = d.accent;
        if (windowStyle == null) windowStyle = d.windowStyle;
        if (customAccent < 0 || customAccent > 0xFFFFFF) customAccent = -1;
        if (audioDevice == null) audioDevice = "";

        if (windowAnim == null) windowAnim = d.windowAnim;
        // One-shot migration: reset useGameVolume to off.
        if (settingsVersion < 1) { useGameVolume = false; settingsVersion = 1; }
        // JSON files without a "keys" entry leave it null.
        if (keys == null) keys = new LinkedHashMap<>();
        windowScale = Math.max(70, Math.min(150, windowScale));
        coverPx = Math.max(40, Math.min(140, coverPx));
        tint = Math.max(0, Math.min(3, tint));
        dim = Math.max(0, Math.min(100, dim));
        windowOpacity = Math.max(20, Math.min(100, windowOpacity));
        prefetchCount = Math.max(1, Math.min(8, prefetchCount));
        cornerRadius = Math.max(0, Math.min(16, cornerRadius));
    }

    public void save() {
        try {
            Path p = path();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
