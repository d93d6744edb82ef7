/*
 * Holds the settings for the HUD card, volume display, lyrics, world lyrics, cine shots and
 * visualizer as public mutable fields, saved as pretty-printed JSON in the config directory. get()
 * loads one shared instance on first use. load reads the file with Gson and falls back to a fresh
 * default object when the file is missing or reading fails. sanitize then restores null enum
 * fields and clamps numbers. Callers change fields directly and call save() to write them back.
 * label, prev and next turn the nested option enums into localized text and cycle through them.
 */
package dev.musicplayer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.musicplayer.Env;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HudConfig {

    /**
     * Field names become JSON keys as they stand, so renaming a field makes its saved value load
     * as the default instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first get(); resetToDefaults swaps in a new object, so any reference cached
     * earlier keeps the old values.
     */
    private static HudConfig instance;

    public enum Layout {
        CARD,
        CLASSIC,
        BAR,
        COMPACT,
        HOTBAR,
        VANILLA
    }

    /**
     * Screen-space anchor point; h and v are -1, 0 or 1.
     */
    public enum Anchor {

        /**
         * h runs left to right and v runs top to bottom, so v = 1 is the bottom row.
         */
        TOP_LEFT(-1, -1), TOP_CENTER(0, -1), TOP_RIGHT(1, -1),
        MID_LEFT(-1, 0), CENTER(0, 0), MID_RIGHT(1, 0),
        BOTTOM_LEFT(-1, 1), BOTTOM_CENTER(0, 1), BOTTOM_RIGHT(1, 1);

        public final int h, v;

        Anchor(int h, int v) {
            this.h = h;
            this.v = v;
        }

        public static Anchor of(int h, int v) {
            // Linear search over the constants; a pair outside -1..1, such as (2, 0), matches
            // nothing and yields TOP_LEFT.
            for (Anchor a : values()) if (a.h == h && a.v == v) return a;
            return TOP_LEFT;
        }
    }

    public enum WorldMode {FOLLOW, FIXED}

    public enum FollowStyle {SCREEN, WORLD}

    public enum WorldLayout {LINE, SCATTER}

    public enum VolumeStyle {BAR, COMPACT, VERTICAL}

    public enum VizColor {ACCENT, GRADIENT, RAINBOW, WHITE}

    public enum VizDirection {AUTO, UP, DOWN}

    public enum VizSource {AUTO, MOD, SYSTEM}

    public enum VizStyle {BARS, BLOCKS, MIRROR, WAVE}

    public enum WorldAnim {FLY, RISE, DROP, POP, WAVE, TYPE, SPIN, GLITCH}

    public enum WorldColor {CLASSIC, ACCENT, GRADIENT, RAINBOW, WHITE}

    public enum WorldExit {FADE, FALL, SHATTER, FLOAT, WIND, SHRINK, SINK}

    public enum LyricsEnter {SLIDE, RISE, POP, TYPE}

    public enum CineShot {MIX, ORBIT, LOW, HIGH, DOLLY, CRANE, TRACK}

    public enum CineCuts {SMOOTH, BEAT}

    public enum WorldGlow {OFF, SUNG, ALL}

    public enum WorldUnit {WORDS, LETTERS}

    public enum ShowMode {
        ALWAYS(-1),
        SECONDS_15(15),
        SECONDS_5(5);
        /**
         * ALWAYS stores -1 as a marker, which makes timed() return false for it.
         */
        public final int seconds;

        ShowMode(int s) {
            seconds = s;
        }

        public boolean timed() {
            return seconds > 0;
        }
    }

    public enum LyricsMode {OFF, SUBTITLE, KARAOKE}

    public enum Accent {

        LUNAR(0x9B7BFF), RASPBERRY(0xFC3F6B), YELLOW(0xFFDB4D),
        GREEN(0x1DB954), BLUE(0x4FA8FF), PURPLE(0xA06BFF),
        ORANGE(0xFF8A3D), WHITE(0xFFFFFF);

        /**
         * 24-bit RGB with no alpha byte.
         */
        public final int rgb;

        Accent(int rgb) {
            this.rgb = rgb;
        }
    }

    /**
     * Localized display label for an option value ("opt.<type>.<name>").
     */
    public static String label(Enum<?> e) {
        // The key joins the lowercased simple name of the declaring enum and the constant:
        // Layout.CARD gives opt.layout.card, and WorldAnim.GLITCH gives opt.worldanim.glitch.
        return dev.musicplayer.util.T.get("opt." + e.getDeclaringClass()
                .getSimpleName().toLowerCase() + "." + e.name().toLowerCase());
    }

    /**
     * Previous / next value of an enum, wrapping around.
     */
    public static <E extends Enum<E>> E prev(E e) {
        E[] all = e.getDeclaringClass().getEnumConstants();
        // Adding the length before subtracting keeps the index non-negative: for CARD, ordinal 0
        // of the six Layout values, (0 + 6 - 1) % 6 = 5, so it steps back to VANILLA.
        return all[(e.ordinal() + all.length - 1) % all.length];
    }

    public static <E extends Enum<E>> E next(E e) {
        E[] all = e.getDeclaringClass().getEnumConstants();
        // For ShowMode.SECONDS_5, ordinal 2 of 3, (2 + 1) % 3 = 0, so it wraps to ALWAYS.
        return all[(e.ordinal() + 1) % all.length];
    }

    /**
     * Effective accent color (custom color overrides the preset).
     */
    public int accentRgb() {
        // After loading, customAccent is either -1 or within 0..0xFFFFFF, so any non-negative
        // value is a usable color; 0 means black, not disabled.
        return customAccent >= 0 ? customAccent : accent.rgb;
    }

    /**
     * Master switch.
     */
    public boolean master = true;
    public boolean enabled = true;
    public Layout layout = Layout.CARD;

    public Anchor anchor = Anchor.TOP_LEFT;
    public int offsetX = 6;
    public int offsetY = 6;
    public float scale = 1.0f;
    /**
     * Percent, clamped to 0–100 on load.
     */
    public int backgroundOpacity = 88;

    public Accent accent = Accent.LUNAR;
    /**
     * RGB override, -1 = disabled (use the preset).
     */
    public int customAccent = -1;

    public ShowMode showMode = ShowMode.SECONDS_15;
    public boolean showOnSongStart = true;
    public boolean showOnSongEnd = true;

    public boolean showCover = true;
    public boolean showTimestamps = true;
    public boolean showWaveform = true;
    public boolean cardLyrics = true;

    public boolean hideWithGui = false;

    public boolean hideOnTab = false;

    public boolean volumeEnabled = true;
    public VolumeStyle volumeStyle = VolumeStyle.BAR;
    public Anchor volumeAnchor = Anchor.TOP_CENTER;
    public int volumeOffsetX = 0;
    public int volumeOffsetY = 14;
    public float volumeScale = 1.0f;
    public int volumeBackground = 88;

    public int volumeSeconds = 2;
    public boolean volumePercent = true;

    public boolean worldLyrics = false;
    public boolean lyricsWithWorld = false;
    public WorldMode worldMode = WorldMode.FOLLOW;
    public FollowStyle worldFollowStyle = FollowStyle.SCREEN;
    public WorldLayout worldLayout = WorldLayout.LINE;
    public float worldScale = 1.0f;
    public float worldDistance = 9.0f;
    public float worldHeight = 0.0f;
    public float worldSpread = 57.0f;

    public boolean worldSeeThrough = true;
    public boolean worldShadow = true;
    public WorldAnim worldAnim = WorldAnim.RISE;

    public WorldExit worldExit = WorldExit.FALL;

    public int worldLinger = 4;

    /**
     * Lyricize granularity: words or individual letters.
     */
    public WorldUnit worldUnit = WorldUnit.LETTERS;
    /**
     * Delay between letters in ms (5–150).
     */
    public int worldLetterMs = 35;

    public int worldAnimSpeed = 100; // %
    public int worldBounce = 100;    // %

    public WorldColor worldColor = WorldColor.CLASSIC;
    public Accent worldAccent = Accent.LUNAR;
    public Accent worldAccent2 = Accent.PURPLE;

    public WorldGlow worldGlow = WorldGlow.SUNG;
    public int worldGlowStrength = 60; // %
    public int worldGlowSize = 100;    // %

    public LyricsMode lyricsMode = LyricsMode.SUBTITLE;
    public Anchor lyricsAnchor = Anchor.BOTTOM_CENTER;
    public int lyricsOffsetX = 0;
    public int lyricsOffsetY = 76;
    public float lyricsScale = 1.0f;
    public int lyricsWidth = 320;
    /**
     * Lyric preview lines (3–9).
     */
    public int lyricsLines = 5;
    public int lyricsBackground = 40;
    public boolean lyricsAccent = true;
    public boolean lyricsShadow = true;

    /**
     * Lyric timing shift in milliseconds (-5000 to 5000).
     */
    public int lyricsShiftMs = 0;
    public boolean lyricsWordKaraoke = true;

    /**
     * Per-line enter/exit animation.
     */
    public LyricsEnter lyricsEnter = LyricsEnter.RISE;
    public WorldExit lyricsExit = WorldExit.FALL;
    public int lyricsLinger = 3;
    /**
     * Per-letter reveal delay in ms.
     */
    public int lyricsLetterMs = 25;

    public CineShot cineShots = CineShot.MIX;
    public CineCuts cineCuts = CineCuts.SMOOTH;
    public int cineSpeed = 100;
    public float cineDistance = 5.0f;
    public float cineHeight = 1.2f;
    public int cineShotSec = 6;
    public int cineFov = -10;
    public boolean cineMusic = true;
    /**
     * Music reactivity intensity %, 0–200.
     */
    public int cineMusicStrength = 100;
    public boolean cineBars = true;
    public boolean cineKeepMusicHud = true;
    public boolean cineExitOnMove = true;

    // ―― Visualizer ―――――――――――――――――――――――――
    public boolean vizEnabled = true;
    public VizSource vizSource = VizSource.AUTO;
    public VizStyle vizStyle = VizStyle.BARS;
    public boolean vizStereo = true;
    public VizDirection vizDirection = VizDirection.AUTO;
    public VizColor vizColor = VizColor.GRADIENT;
    public int vizBars = 32;
    public int vizBarWidth = 3;
    public int vizGap = 1;
    public int vizHeight = 36;
    /**
     * Sensitivity %, 100 = default.
     */
    public int vizSensitivity = 100;
    public boolean vizAutoSens = true;
    public int vizSmoothing = 60;
    public boolean vizPeaks = true;
    public boolean vizHideIdle = true;

    public int vizBackground = 0;
    public int vizOpacity = 100;

    public Anchor vizAnchor = Anchor.BOTTOM_RIGHT;
    public int vizOffsetX = 6;
    public int vizOffsetY = 6;
    public float vizScale = 1.0f;

    /**
     * The first call reads the file; later calls return the same object until resetToDefaults
     * replaces it.
     */
    public static HudConfig get() {
        if (instance == null) {
            instance = load();
        }

        return instance;
    }

    /**
     * Resets everything to the defaults and saves.
     */
    public static void resetToDefaults() {
        instance = new HudConfig();
        // Overwrites any saved file right away; save swallows failures, so the in-memory reset
        // takes effect even if writing fails.
        instance.save();
    }

    /**
     * Instance holding the default values.
     */
    public static final HudConfig DEFAULTS = new HudConfig();

    private static Path path() {
        // Resolved on every call, so the location follows whatever Env.configDir() returns at that
        // moment.
        return Env.configDir().resolve("lunifymusic-hud.json");
    }

    private static HudConfig load() {
        // Stays null when the file is absent. It also stays null when reading or parsing throws,
        // since the catch below leaves it unset.
        HudConfig c = null;

        try {
            Path p = path();
            if (Files.exists(p)) {
                // Gson builds the object through the no-argument constructor, so keys missing from
                // the file keep their field initializers and unknown keys are ignored. An explicit
                // JSON null, however, writes null into the field, which sanitize repairs. An empty
                // file makes fromJson return null.
                c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), HudConfig.class);
            }
        } catch (Exception ignored) {
            // default config
        }

        if (c == null) {
            c = new HudConfig();
        }

        // Runs on both paths so nulls and out-of-range numbers from the file are corrected before
        // any caller sees them; a fresh default object passes through unchanged, since every
        // initializer lies inside its range.
        c.sanitize();

        return c;
    }

    /**
     * Re-apply field defaults to null values and clamp
     * out-of-range values.
     */
    private void sanitize() {
        // A throwaway default instance supplies the replacement for each null enum field, so the
        // field initializers stay the only place defaults are defined.
        HudConfig d = new HudConfig();
        if (layout == null) layout = d.layout;
        if (anchor == null) anchor = d.anchor;

        if (accent == null) accent = d.accent;
        // Anything outside 24-bit RGB, such as 0x1000000 or -5, falls back to -1 and so to the
        // preset accent.
        if (customAccent < 0 || customAccent > 0xFFFFFF) customAccent = -1;

        if (showMode == null) showMode = d.showMode;
        if (lyricsMode == null) lyricsMode = d.lyricsMode;
        if (lyricsAnchor == null) lyricsAnchor = d.lyricsAnchor;
        if (volumeStyle == null) volumeStyle = d.volumeStyle;
        if (volumeAnchor == null) volumeAnchor = d.volumeAnchor;
        if (worldMode == null) worldMode = d.worldMode;

        if (worldFollowStyle == null) worldFollowStyle = d.worldFollowStyle;
        if (worldLayout == null) worldLayout = d.worldLayout;
        if (worldAnim == null) worldAnim = d.worldAnim;
        if (worldExit == null) worldExit = d.worldExit;
        if (worldUnit == null) worldUnit = d.worldUnit;
        if (worldColor == null) worldColor = d.worldColor;
        if (worldAccent == null) worldAccent = d.worldAccent;
        if (worldAccent2 == null) worldAccent2 = d.worldAccent2;
        if (worldGlow == null) worldGlow = d.worldGlow;

        if (vizSource == null) vizSource = d.vizSource;
        if (vizStyle == null) vizStyle = d.vizStyle;
        if (vizDirection == null) vizDirection = d.vizDirection;
        if (vizColor == null) vizColor = d.vizColor;
        if (vizAnchor == null) vizAnchor = d.vizAnchor;

        // Ranges.
        worldLinger = Math.max(1, Math.min(20, worldLinger));
        // Each clamp is max(low, min(high, value)). For example, worldLetterMs 200 becomes
        // min(150, 200) = 150, and 2 becomes max(5, 2) = 5.
        worldLetterMs = Math.max(5, Math.min(150, worldLetterMs));
        worldAnimSpeed = Math.max(25, Math.min(300, worldAnimSpeed));
        worldBounce = Math.max(0, Math.min(300, worldBounce));
        worldGlowStrength = Math.max(0, Math.min(100, worldGlowStrength));

        worldGlowSize = Math.max(50, Math.min(250, worldGlowSize));
        // Visualizer layout values: bar count 4–96, bar width 1–10 and gap 0–6, with height 8–160.
        vizBars = Math.max(4, Math.min(96, vizBars));
        vizBarWidth = Math.max(1, Math.min(10, vizBarWidth));
        vizGap = Math.max(0, Math.min(6, vizGap));
        vizHeight = Math.max(8, Math.min(160, vizHeight));

        vizSensitivity = Math.max(10, Math.min(400, vizSensitivity));
        vizSmoothing = Math.max(0, Math.min(95, vizSmoothing));
        vizBackground = Math.max(0, Math.min(100, vizBackground));
        vizOpacity = Math.max(5, Math.min(100, vizOpacity));
        vizScale = Math.max(0.5f, Math.min(2.0f, vizScale));

        // Both offsets, like the HUD and other offsets here, are kept within ±600.
        vizOffsetX = Math.max(-600, Math.min(600, vizOffsetX));
        vizOffsetY = Math.max(-600, Math.min(600, vizOffsetY));
        worldScale = Math.max(0.5f, Math.min(2.5f, worldScale));
        worldDistance = Math.max(3.0f, Math.min(30.0f, worldDistance));
        worldHeight = Math.max(-1.5f, Math.min(3.0f, worldHeight));

        worldSpread = Math.max(15.0f, Math.min(90.0f, worldSpread));
        volumeScale = Math.max(0.5f, Math.min(2.0f, volumeScale));
        volumeBackground = Math.max(0, Math.min(100, volumeBackground));
        volumeSeconds = Math.max(1, Math.min(10, volumeSeconds));
        scale = Math.max(0.5f, Math.min(2.0f, scale));

        lyricsScale = Math.max(0.5f, Math.min(2.0f, lyricsScale));
        backgroundOpacity = Math.max(0, Math.min(100, backgroundOpacity));
        lyricsBackground = Math.max(0, Math.min(100, lyricsBackground));
        lyricsWidth = Math.max(120, Math.min(600, lyricsWidth));

        lyricsShiftMs = Math.max(-5000, Math.min(5000, lyricsShiftMs));
        // The null checks and clamps are interleaved, but each line touches only its own field, so
        // their order does not change the result.
        if (lyricsEnter == null) lyricsEnter = d.lyricsEnter;

        if (lyricsExit == null) lyricsExit = d.lyricsExit;
        lyricsLinger = Math.max(1, Math.min(15, lyricsLinger));
        if (cineShots == null) cineShots = d.cineShots;
        if (cineCuts == null) cineCuts = d.cineCuts;

        cineSpeed = Math.max(25, Math.min(300, cineSpeed));
        cineDistance = Math.max(2.0f, Math.min(14.0f, cineDistance));
        cineHeight = Math.max(-1.0f, Math.min(5.0f, cineHeight));
        cineShotSec = Math.max(2, Math.min(20, cineShotSec));
        cineFov = Math.max(-30, Math.min(30, cineFov));
        cineMusicStrength = Math.max(0, Math.min(200, cineMusicStrength));
        // Unlike worldLetterMs, which has a floor of 5, lyricsLetterMs may be 0.
        lyricsLetterMs = Math.max(0, Math.min(120, lyricsLetterMs));

        // Lyric preview lines are forced into 3–9, so 1 becomes 3 and 12 becomes 9.
        lyricsLines = Math.max(3, Math.min(9, lyricsLines));
        offsetX = Math.max(-600, Math.min(600, offsetX));
        offsetY = Math.max(-600, Math.min(600, offsetY));
    }

    public void save() {
        // Writes the fields as they are, without calling sanitize. Out-of-range values set at
        // runtime are saved unchanged and clamped only on the next load.
        try {
            Path p = path();
            // Creates the config directory first so the write works when it does not exist yet.
            // Any I/O or serialization failure is swallowed, and the in-memory values stay in use.
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(this), StandardCharsets.UTF_8);

        } catch (Exception ignored) {
            // keep runtime config
        }
    }
}
