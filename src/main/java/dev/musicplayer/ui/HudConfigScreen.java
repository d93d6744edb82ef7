/*
 * Runs a tabbed settings screen whose options are one flat list of Row objects, rebuilt whenever
 * the tab changes. rebuild() works out the panel geometry from the screen size, then build() fills
 * rows with closures that read and write HudConfig, PlayerConfig and a few other settings, and
 * updateScrollLimit() bounds the scroll index. Each frame, drawRows() lays out rows starting at
 * index first into shown and paints them, and syncHits() then moves invisible buttons over the
 * rects that frame produced. Mouse input goes through onClick, onDrag, onRelease and mouseScrolled
 * to the row under the cursor, and a pending key capture in listening swallows the next key or
 * click. HudConfig and PlayerConfig are saved in removed().
 */
package dev.musicplayer.ui;

import dev.musicplayer.audio.Mp3Player;
import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.LyricsRenderer;
import dev.musicplayer.hud.VisualizerRenderer;
import dev.musicplayer.hud.VolumeRenderer;
import dev.musicplayer.hud.WidgetRenderer;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.util.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import static dev.musicplayer.ui.PlayerTheme.argb;
import static dev.musicplayer.ui.PlayerTheme.circle;
import static dev.musicplayer.ui.PlayerTheme.rrect;
import static dev.musicplayer.ui.PlayerTheme.tri;
import static dev.musicplayer.ui.Shapes.shadow;

/**
 * Settings screen: a sidebar of tabs and a scrolling list of {@link Row}s.
 * Each row owns its bounds, its draw, its click/drag and its hint; the screen only
 * stacks them, scrolls them and routes the mouse. Backed by {@link HudConfig} and
 * {@link PlayerConfig}, both saved when the screen is removed.
 */
public class HudConfigScreen extends ModScreen {
    /** True while the screen is open. */
    public static volatile boolean OPEN;

    /**
     * Layout constants in GUI pixels: sidebar width, inner padding, scrollbar width, and the
     * heights of the header strip above the rows and the footer strip below them; rebuild()
     * derives every body coordinate from these.
     */
    private static final int SIDE_W = 92;
    private static final int PAD = 8;
    private static final int BAR_W = 5;
    private static final int HEADER_H = 28;
    private static final int FOOTER_H = 30;

    /**
     * Text colours for row labels and for the dimmed note and hint lines, as opaque ARGB.
     */
    private static final int CFG_TEXT = 0xFFFFFFFF;
    private static final int CFG_DIM = 0xFF6E6E7C;

    /**
     * Declaration order is the sidebar order: drawTabs, onClick and syncHits all place tab i at py
     * + HEADER_H + 4 + i * 22, so adding or reordering constants moves the tabs and their hit
     * areas together.
     */
    private enum Tab { WIDGET, LYRICS, WORLD, VOLUME, VISUALIZER, CINEMA, PLAYER, KEYS, GENERAL }

    /** Defaults for the sliders' reset notch. */
    private static final HudConfig D = HudConfig.DEFAULTS;
    /**
     * Player-window defaults, passed as the reset value and notch position of the player and
     * loading sliders the same way D serves the HUD sliders.
     */
    private static final PlayerConfig PD = PlayerConfig.DEFAULTS;

    /**
     * Screen reopened by onClose() once the closing animation finishes.
     */
    private final Screen parent;
    /**
     * Currently selected tab; changing it must be followed by rebuild() so rows matches it.
     */
    private Tab tab = Tab.WIDGET;

    /**
     * rows holds every row of the current tab; shown is refilled each frame by drawRows() with
     * only the rows that fit the body, and it is what clicks, hints and the pooled ghosts index
     * into.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> shown = new ArrayList<>();
    /**
     * first is the index in rows of the top visible row; maxFirst is the largest value first may
     * take, computed by updateScrollLimit().
     */
    private int first, maxFirst;
    /**
     * Row that answered press() with true and now receives drag() calls until the mouse is
     * released.
     */
    private Row dragRow;
    /**
     * Set while the scrollbar is being dragged; onDrag checks it before dragRow, so a bar drag
     * never reaches a row.
     */
    private boolean dragBar;
    /**
     * Action whose key is being captured, or null; while set, the next key goes to Hotkeys and any
     * click only clears it.
     */
    private Hotkeys.Action listening;
    /** World-demo throttle: one tiny burst per poke, not one per frame. */
    private long lastDemo;

    /**
     * Geometry recomputed by rebuild(): panel origin and size, content column x and width, and the
     * vertical body range. mouseX and mouseY hold the latest cursor position, stored by every
     * input handler and by draw() before rows read it.
     */
    private int px, py, pw, ph, cx, cw, bodyTop, bodyBottom, mouseX, mouseY;
    /**
     * Theme fetched at the start of each draw(), so a theme change shows on the next frame.
     */
    private PlayerTheme th;
    /**
     * Rects as {x, y, w, h}, written while drawing the header pill and footer button and read by
     * onClick and syncHits. Until the first frame they are all zero, and a zero-width rect matches
     * no point in in().
     */
    private final int[] guideBtn = new int[4], doneBtn = new int[4];
    /** Ghost buttons for the canvas-drawn controls -- see {@link Hit}. */
    private Button doneHit, guideHit;
    /**
     * One ghost per tab, indexed like Tab.values().
     */
    private final Button[] tabHits = new Button[Tab.values().length];
    /**
     * Fixed pool of row ghosts; slot k stands for shown.get(k) in the frame just drawn.
     */
    private final Button[] rowHits = new Button[24];
    /** The canvas of the frame being drawn. */
    private Canvas graphics;

    /** Open on the player tab. */
    public static HudConfigScreen playerTab(Screen parent) {
        // tab is set before init() runs, so the first rebuild() builds the player rows rather than
        // the widget rows.
        HudConfigScreen s = new HudConfigScreen(parent);
        s.tab = Tab.PLAYER;
        return s;
    }

    public HudConfigScreen(Screen parent) {
        // The title is a literal, not a translation key.
        super(Component.literal("Lunify Music"));
        this.parent = parent;
    }

    private static HudConfig cfg() { return HudConfig.get(); }

    private static PlayerConfig pcfg() { return PlayerConfig.get(); }

    @Override
    protected void init() {
        // OPEN is cleared again in removed(). rebuild() needs width and height, which are known by
        // the time init() runs; buildHits() follows so the ghosts exist before the first
        // syncHits().
        OPEN = true;
        rebuild();
        buildHits();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Ghost widget that owns a canvas-drawn control's input (see {@link Hit}). */
    private Button hit(Button b) { addWidget(b); return b; }

    /** While a key is being captured, a click only cancels the capture.
     *  Returns whether the click may act. */
    private boolean calm() {
        // Returning false stops the ghost's action, so one click ends the capture and does nothing
        // else, matching the listening check at the top of onClick.
        if (listening != null) { listening = null; return false; }
        return true;
    }

    /** The fixed controls ({@link #init}) cost a Ghost EACH; the per-frame rows
     *  get a small pool, synced to the page after it's drawn. */
    private void buildHits() {
        // The Done ghost runs the same close path as a click on doneBtn in onClick, and the guide
        // ghost opens the help screen with this screen as its parent.
        doneHit = hit(Hit.make(() -> { if (calm()) onClose(); }));
        guideHit = hit(Hit.make(() -> { if (calm()) Game.open(new HelpScreen(this)); }));
        Tab[] ts = Tab.values();
        for (int i = 0; i < ts.length; i++) {
            Tab t = ts[i];
            // Each tab ghost captures its own Tab t. Clicking the tab that is already active does
            // not rebuild, so its scroll position and any armed button survive.
            tabHits[i] = hit(Hit.make(() -> {
                if (calm() && tab != t) { tab = t; rebuild(); }
            }));
        }
        // One pooled ghost per visible row slot, matched to {@link #shown} by index
        for (int i = 0; i < rowHits.length; i++) {
            final int k = i;
            rowHits[i] = hit(Hit.make(() -> {
                // The pool has a fixed size while shown changes every frame, so a slot past the
                // end of shown does nothing. A row whose press returns true becomes dragRow, the
                // same rule onClick applies.
                if (!calm() || k >= shown.size()) return;
                Row r = shown.get(k);
                if (r.press(0)) dragRow = r;
            }));
        }
    }

    /** Re-place every ghost over this frame's hit rects. */
    private void syncHits() {
        // doneBtn and guideBtn hold the rects from this frame's pill and footer drawing, so the
        // ghosts follow any change in label width.
        Hit.place(doneHit, doneBtn, true);
        Hit.place(guideHit, guideBtn, true);
        for (int i = 0; i < tabHits.length; i++)
            Hit.place(tabHits[i], px + 6, py + 28 + 4 + i * 22, 86, 20, true);
        for (int i = 0; i < rowHits.length; i++) {
            if (i < shown.size()) {
                Row r = shown.get(i);
                Hit.place(rowHits[i], r.x, r.y, r.w, r.h, true);
            } else {
                // Unused slots are parked at an empty rect and disabled, so they cannot take
                // clicks meant for the rows below them.
                Hit.place(rowHits[i], 0, 0, 0, 0, false);
            }
        }
    }

    private void rebuild() {
        // The panel is at most 430 by 330 and keeps an 8 px margin on small screens. For a 854x480
        // screen: pw 430, ph 330, px 212, py 75, cx 312, cw 430 - 92 - 16 - 5 - 3 = 314, bodyTop
        // 103, bodyBottom 375.
        pw = Math.min(width - 16, 430);
        ph = Math.min(height - 16, 330);
        py = (height - ph) / 2;
        px = (width - pw) / 2;
        cx = px + SIDE_W + PAD;
        cw = pw - SIDE_W - PAD * 2 - BAR_W - 3;
        bodyTop = py + HEADER_H;
        bodyBottom = py + ph - FOOTER_H;
        // Rows are rebuilt from nothing, so the scroll position, drag and key capture are reset
        // too; a stale dragRow or listening would otherwise point at a row or bind that no longer
        // exists.
        rows.clear();
        shown.clear();
        first = 0;
        dragRow = null;
        listening = null;
        // build() must run after cw is set, because note() wraps its text to cw when the row is
        // created.
        build();
        updateScrollLimit();
    }

    /**
     * Highest reachable scroll position = the earliest row from which the rest of
     * the list still fits the page, so the last row sits on the bottom edge.
     */
    private void updateScrollLimit() {
        // The 4 px matches the 2 px inset at the top and bottom that drawRows() and the scrollbar
        // track use.
        int room = bodyBottom - bodyTop - 4;
        int f = rows.size();
        // Walks back from the last row while the heights still fit. With room 60 and row heights
        // [24, 24, 34, 22, 24]: 24 fits (sum 24), 22 fits (46), 34 would make 80, so f stops at 3.
        // When every row fits, f reaches 0 and the list does not scroll.
        for (int sum = 0; f > 0 && sum + rows.get(f - 1).h <= room; f--) sum += rows.get(f - 1).h;
        maxFirst = f;
        // Keeps an existing first inside the new bounds; after rebuild() it is already 0.
        first = Math.max(0, Math.min(first, maxFirst));
    }

    // ----------------------------------------------------------------- rows

    private void build() {
        // Every row closure captures these two instances. The reset buttons call rebuild()
        // afterwards, so the rows are created again from whatever cfg() and pcfg() return then.
        HudConfig c = cfg();
        PlayerConfig p = pcfg();
        switch (tab) {
            case WIDGET -> {
                rows.add(toggle("widget_enabled", () -> c.enabled, v -> c.enabled = v));
                rows.add(choice("layout", () -> c.layout, v -> c.layout = v));
                rows.add(choice("show_mode", () -> c.showMode, v -> c.showMode = v));
                rows.add(toggle("show_on_start", () -> c.showOnSongStart, v -> c.showOnSongStart = v));
                rows.add(toggle("show_on_end", () -> c.showOnSongEnd, v -> c.showOnSongEnd = v));
                rows.add(header("look"));
                // Picking a preset sets customAccent to -1, which the swatch row reads as "no
                // custom colour", so the preset gets the selection ring. The visualizer tab builds
                // the same row on the same fields, so both tabs show and change one accent.
                rows.add(swatches("accent", () -> c.accent, v -> { c.accent = v; c.customAccent = -1; },
                        () -> c.customAccent, v -> c.customAccent = v));
                rows.add(slider("scale", 0.5, 2.0, 0.05, D.scale, () -> c.scale, v -> c.scale = (float) v, HudConfigScreen::pct));
                rows.add(slider("background", 0, 100, 5, D.backgroundOpacity, () -> c.backgroundOpacity, v -> c.backgroundOpacity = (int) v, HudConfigScreen::percent));
                rows.add(toggle("cover", () -> c.showCover, v -> c.showCover = v));
                rows.add(toggle("time", () -> c.showTimestamps, v -> c.showTimestamps = v));
                rows.add(toggle("equalizer", () -> c.showWaveform, v -> c.showWaveform = v));
                rows.add(header("position"));
                rows.add(anchors("position", () -> c.anchor, v -> c.anchor = v));
                // Offsets share the range -100..400 in 1 px steps; the anchor chosen above sets
                // which corner or edge they are measured from.
                rows.add(slider("offset_x", -100, 400, 1, D.offsetX, () -> c.offsetX, v -> c.offsetX = (int) v, HudConfigScreen::px));
                rows.add(slider("offset_y", -100, 400, 1, D.offsetY, () -> c.offsetY, v -> c.offsetY = (int) v, HudConfigScreen::px));
                rows.add(dragButton());
            }
            case LYRICS -> {
                rows.add(choice("lyrics_mode", () -> c.lyricsMode, v -> c.lyricsMode = v));
                rows.add(toggle("card_lyrics", () -> c.cardLyrics, v -> c.cardLyrics = v));
                rows.add(toggle("word_karaoke", () -> c.lyricsWordKaraoke, v -> c.lyricsWordKaraoke = v));
                rows.add(header("animation"));
                rows.add(choice("lyrics_enter", () -> c.lyricsEnter, v -> c.lyricsEnter = v));
                rows.add(choice("world_exit", () -> c.lyricsExit, v -> c.lyricsExit = v));
                // The lyrics exit and linger rows reuse the world_ translation keys but write the
                // lyrics* fields.
                rows.add(slider("world_linger", 1, 15, 1, D.lyricsLinger, () -> c.lyricsLinger, v -> c.lyricsLinger = (int) v, HudConfigScreen::seconds));
                rows.add(slider("world_letter_ms", 0, 120, 5, D.lyricsLetterMs, () -> c.lyricsLetterMs, v -> c.lyricsLetterMs = (int) v, HudConfigScreen::ms));
                // The shift slider spans plus or minus 3 seconds in 50 ms steps; ms() prints a "+"
                // on positive values, so 150 reads "+150" with the ms unit.
                rows.add(slider("shift", -3000, 3000, 50, D.lyricsShiftMs, () -> c.lyricsShiftMs, v -> c.lyricsShiftMs = (int) v, HudConfigScreen::ms));
                rows.add(header("look"));
                rows.add(slider("scale", 0.5, 2.0, 0.05, D.lyricsScale, () -> c.lyricsScale, v -> c.lyricsScale = (float) v, HudConfigScreen::pct));
                rows.add(slider("width", 200, 600, 10, D.lyricsWidth, () -> c.lyricsWidth, v -> c.lyricsWidth = (int) v, HudConfigScreen::px));
                rows.add(slider("lines", 3, 9, 1, D.lyricsLines, () -> c.lyricsLines, v -> c.lyricsLines = (int) v, HudConfigScreen::num));
                rows.add(slider("background", 0, 100, 5, D.lyricsBackground, () -> c.lyricsBackground, v -> c.lyricsBackground = (int) v, HudConfigScreen::percent));
                rows.add(toggle("lyrics_accent", () -> c.lyricsAccent, v -> c.lyricsAccent = v));
                rows.add(toggle("text_shadow", () -> c.lyricsShadow, v -> c.lyricsShadow = v));
                rows.add(header("position"));
                rows.add(anchors("position", () -> c.lyricsAnchor, v -> c.lyricsAnchor = v));
                rows.add(slider("offset_x", -100, 400, 1, D.lyricsOffsetX, () -> c.lyricsOffsetX, v -> c.lyricsOffsetX = (int) v, HudConfigScreen::px));
                rows.add(slider("offset_y", -100, 400, 1, D.lyricsOffsetY, () -> c.lyricsOffsetY, v -> c.lyricsOffsetY = (int) v, HudConfigScreen::px));
                rows.add(dragButton());
            }
            case WORLD -> {
                rows.add(toggle("world_enabled", () -> c.worldLyrics, v -> c.worldLyrics = v));
                rows.add(toggle("world_with_hud", () -> c.lyricsWithWorld, v -> c.lyricsWithWorld = v));
                rows.add(choice("world_mode", () -> c.worldMode, v -> c.worldMode = v));
                rows.add(choice("follow", () -> c.worldFollowStyle, v -> c.worldFollowStyle = v));
                rows.add(choice("word_layout", () -> c.worldLayout, v -> c.worldLayout = v));
                rows.add(header("look"));
                rows.add(slider("size", 0.5, 2.5, 0.1, D.worldScale, () -> c.worldScale, v -> c.worldScale = (float) v, HudConfigScreen::pct));
                rows.add(slider("distance", 3.0, 30.0, 0.5, D.worldDistance, () -> c.worldDistance, v -> c.worldDistance = (float) v, HudConfigScreen::blocks));
                rows.add(slider("height", -1.5, 3.0, 0.1, D.worldHeight, () -> c.worldHeight, v -> c.worldHeight = (float) v, HudConfigScreen::blocksSigned));
                rows.add(slider("world_spread", 15, 90, 1, D.worldSpread, () -> c.worldSpread, v -> c.worldSpread = (float) v, HudConfigScreen::degrees));
                rows.add(toggle("see_through", () -> c.worldSeeThrough, v -> c.worldSeeThrough = v));
                rows.add(toggle("text_shadow", () -> c.worldShadow, v -> c.worldShadow = v));
                // This demo row appears twice in the world tab, once after the look settings and
                // once after the colours, so a demo can be started near either group.
                rows.add(button("demo", WorldLyricsRenderer::demo, false));
                rows.add(header("animation"));
                rows.add(choice("world_anim", () -> c.worldAnim, v -> c.worldAnim = v));
                rows.add(choice("world_unit", () -> c.worldUnit, v -> c.worldUnit = v));
                rows.add(choice("world_exit", () -> c.worldExit, v -> c.worldExit = v));
                rows.add(slider("world_linger", 1, 20, 1, D.worldLinger, () -> c.worldLinger, v -> c.worldLinger = (int) v, HudConfigScreen::seconds));
                rows.add(slider("world_letter_ms", 5, 150, 5, D.worldLetterMs, () -> c.worldLetterMs, v -> c.worldLetterMs = (int) v, HudConfigScreen::ms));
                rows.add(slider("world_speed", 25, 300, 5, D.worldAnimSpeed, () -> c.worldAnimSpeed, v -> c.worldAnimSpeed = (int) v, HudConfigScreen::percent));
                rows.add(slider("world_bounce", 0, 300, 10, D.worldBounce, () -> c.worldBounce, v -> c.worldBounce = (int) v, HudConfigScreen::percent));
                rows.add(header("colors"));
                rows.add(choice("world_color", () -> c.worldColor, v -> c.worldColor = v));
                // The two world colours use plainSwatches, which has no custom picker, because
                // these fields have no custom slot.
                rows.add(plainSwatches("world_accent", () -> c.worldAccent, v -> c.worldAccent = v));
                rows.add(plainSwatches("world_accent2", () -> c.worldAccent2, v -> c.worldAccent2 = v));
                rows.add(choice("world_glow", () -> c.worldGlow, v -> c.worldGlow = v));
                rows.add(slider("world_glow_strength", 0, 100, 5, D.worldGlowStrength, () -> c.worldGlowStrength, v -> c.worldGlowStrength = (int) v, HudConfigScreen::percent));
                rows.add(slider("world_glow_size", 50, 250, 10, D.worldGlowSize, () -> c.worldGlowSize, v -> c.worldGlowSize = (int) v, HudConfigScreen::percent));
                rows.add(button("demo", WorldLyricsRenderer::demo, false));
                rows.add(note(T.get("note.world")));
            }
            case VOLUME -> {
                rows.add(toggle("volume_enabled", () -> c.volumeEnabled, v -> c.volumeEnabled = v));
                rows.add(choice("volume_style", () -> c.volumeStyle, v -> c.volumeStyle = v));
                rows.add(slider("seconds", 1, 10, 1, D.volumeSeconds, () -> c.volumeSeconds, v -> c.volumeSeconds = (int) v, HudConfigScreen::seconds));
                rows.add(toggle("percent", () -> c.volumePercent, v -> c.volumePercent = v));
                rows.add(header("look"));
                rows.add(slider("scale", 0.5, 2.0, 0.05, D.volumeScale, () -> c.volumeScale, v -> c.volumeScale = (float) v, HudConfigScreen::pct));
                rows.add(slider("background", 0, 100, 5, D.volumeBackground, () -> c.volumeBackground, v -> c.volumeBackground = (int) v, HudConfigScreen::percent));
                rows.add(header("position"));
                rows.add(anchors("position", () -> c.volumeAnchor, v -> c.volumeAnchor = v));
                rows.add(slider("offset_x", -100, 400, 1, D.volumeOffsetX, () -> c.volumeOffsetX, v -> c.volumeOffsetX = (int) v, HudConfigScreen::px));
                rows.add(slider("offset_y", -100, 400, 1, D.volumeOffsetY, () -> c.volumeOffsetY, v -> c.volumeOffsetY = (int) v, HudConfigScreen::px));
                rows.add(dragButton());
                rows.add(note(T.get("note.volume")));
            }
            case VISUALIZER -> {
                rows.add(toggle("viz_enabled", () -> c.vizEnabled, v -> c.vizEnabled = v));
                rows.add(choice("viz_source", () -> c.vizSource, v -> c.vizSource = v));
                rows.add(choice("viz_style", () -> c.vizStyle, v -> c.vizStyle = v));
                rows.add(toggle("viz_stereo", () -> c.vizStereo, v -> c.vizStereo = v));
                rows.add(choice("viz_direction", () -> c.vizDirection, v -> c.vizDirection = v));
                rows.add(choice("viz_color", () -> c.vizColor, v -> c.vizColor = v));
                rows.add(swatches("accent", () -> c.accent, v -> { c.accent = v; c.customAccent = -1; },
                        () -> c.customAccent, v -> c.customAccent = v));
                rows.add(toggle("viz_peaks", () -> c.vizPeaks, v -> c.vizPeaks = v));
                rows.add(toggle("viz_hide_idle", () -> c.vizHideIdle, v -> c.vizHideIdle = v));
                rows.add(header("viz_sound"));
                rows.add(toggle("viz_autosens", () -> c.vizAutoSens, v -> c.vizAutoSens = v));
                rows.add(slider("viz_sensitivity", 10, 400, 10, D.vizSensitivity,
                        () -> c.vizSensitivity, v -> c.vizSensitivity = (int) v, HudConfigScreen::percent));
                rows.add(slider("viz_smoothing", 0, 95, 5, D.vizSmoothing,
                        () -> c.vizSmoothing, v -> c.vizSmoothing = (int) v, HudConfigScreen::percent));
                rows.add(header("look"));
                rows.add(slider("viz_bars", 4, 96, 1, D.vizBars, () -> c.vizBars, v -> c.vizBars = (int) v, HudConfigScreen::num));
                rows.add(slider("viz_bar_width", 1, 10, 1, D.vizBarWidth, () -> c.vizBarWidth, v -> c.vizBarWidth = (int) v, HudConfigScreen::px));
                rows.add(slider("viz_gap", 0, 6, 1, D.vizGap, () -> c.vizGap, v -> c.vizGap = (int) v, HudConfigScreen::px));
                rows.add(slider("viz_height", 8, 160, 2, D.vizHeight, () -> c.vizHeight, v -> c.vizHeight = (int) v, HudConfigScreen::px));
                rows.add(slider("scale", 0.5, 2.0, 0.05, D.vizScale, () -> c.vizScale, v -> c.vizScale = (float) v, HudConfigScreen::pct));
                rows.add(slider("background", 0, 100, 5, D.vizBackground, () -> c.vizBackground, v -> c.vizBackground = (int) v, HudConfigScreen::percent));
                rows.add(slider("viz_opacity", 5, 100, 5, D.vizOpacity, () -> c.vizOpacity, v -> c.vizOpacity = (int) v, HudConfigScreen::percent));
                rows.add(header("position"));
                rows.add(anchors("position", () -> c.vizAnchor, v -> c.vizAnchor = v));
                rows.add(slider("offset_x", -100, 400, 1, D.vizOffsetX, () -> c.vizOffsetX, v -> c.vizOffsetX = (int) v, HudConfigScreen::px));
                rows.add(slider("offset_y", -100, 400, 1, D.vizOffsetY, () -> c.vizOffsetY, v -> c.vizOffsetY = (int) v, HudConfigScreen::px));
                rows.add(dragButton());
                rows.add(note(T.get("note.visualizer")));
            }
            case CINEMA -> {
                // The note shows the cinematic key name as it is when the rows are built; a rebind
                // on the keys tab appears here the next time the tab is rebuilt.
                rows.add(note(T.get("note.cinema", Hotkeys.keyName(Hotkeys.Action.CINEMATIC))));
                rows.add(choice("cine_shots", () -> c.cineShots, v -> c.cineShots = v));
                rows.add(slider("cine_speed", 25, 300, 5, D.cineSpeed, () -> c.cineSpeed, v -> c.cineSpeed = (int) v, HudConfigScreen::percent));
                rows.add(slider("cine_distance", 2, 14, 0.5, D.cineDistance, () -> c.cineDistance, v -> c.cineDistance = (float) v, HudConfigScreen::blocks));
                rows.add(slider("cine_height", -1, 5, 0.1, D.cineHeight, () -> c.cineHeight, v -> c.cineHeight = (float) v, HudConfigScreen::blocksSigned));
                rows.add(slider("cine_shot_sec", 2, 20, 1, D.cineShotSec, () -> c.cineShotSec, v -> c.cineShotSec = (int) v, HudConfigScreen::seconds));
                // Signed field-of-view offset in degrees, formatted inline: 10 gives "+10°", 0
                // gives "0°", -5 gives "-5°".
                rows.add(slider("cine_fov", -30, 30, 1, D.cineFov, () -> c.cineFov, v -> c.cineFov = (int) v, v -> (v > 0 ? "+" : "") + Math.round(v) + "°"));
                rows.add(header("viz_sound"));
                rows.add(toggle("cine_music", () -> c.cineMusic, v -> c.cineMusic = v));
                rows.add(slider("cine_music_strength", 0, 200, 10, D.cineMusicStrength,
                    () -> c.cineMusicStrength, v -> c.cineMusicStrength = (int) v,
                    HudConfigScreen::percent));
                rows.add(choice("cine_cuts", () -> c.cineCuts, v -> c.cineCuts = v));
                rows.add(header("look"));
                rows.add(toggle("cine_bars", () -> c.cineBars, v -> c.cineBars = v));
                rows.add(toggle("cine_keep_music_hud", () -> c.cineKeepMusicHud, v -> c.cineKeepMusicHud = v));
                rows.add(toggle("cine_exit_on_move", () -> c.cineExitOnMove, v -> c.cineExitOnMove = v));
            }
            case PLAYER -> {
                rows.add(new PreviewRow());
                // One switch shares the HUD accent with the player window; picking a colour here unlinks them
                rows.add(toggle("sync_accent", () -> p.syncAccent, v -> p.syncAccent = v));
                // While syncAccent is on, the row reads the HUD accent and HUD custom colour.
                // Picking a preset switches sync off, stores it in p.accent and sets
                // p.customAccent to -1. A picker colour also switches sync off but writes only
                // p.customAccent.
                rows.add(swatches("accent", () -> p.syncAccent ? c.accent : p.accent,
                        v -> { p.syncAccent = false; p.accent = v; p.customAccent = -1; },
                        () -> p.syncAccent ? c.customAccent : p.customAccent, v -> { p.syncAccent = false; p.customAccent = v; }));
                rows.add(slider("window_size", 70, 150, 5, PD.windowScale, () -> p.windowScale, v -> p.windowScale = (int) v, HudConfigScreen::percent));
                rows.add(slider("corner", 0, 16, 1, PD.cornerRadius, () -> p.cornerRadius, v -> p.cornerRadius = (int) v, HudConfigScreen::num));
                rows.add(choice("window_style", () -> p.windowStyle, v -> p.windowStyle = v));
                rows.add(choice("window_anim", () -> p.windowAnim, v -> p.windowAnim = v));
                // Tint is stored as 0..3 and shown as that value times 5 percent, so 2 reads
                // "10%".
                rows.add(slider("tint", 0, 3, 1, PD.tint, () -> p.tint, v -> p.tint = (int) v, v -> Math.round(v * 5) + "%"));
                rows.add(slider("opacity", 20, 100, 5, PD.windowOpacity, () -> p.windowOpacity, v -> p.windowOpacity = (int) v, HudConfigScreen::percent));
                rows.add(slider("dim", 0, 100, 5, PD.dim, () -> p.dim, v -> p.dim = (int) v, HudConfigScreen::percent));
                rows.add(toggle("cover", () -> p.showCover, v -> p.showCover = v));
                rows.add(slider("cover_size", 40, 140, 4, PD.coverPx, () -> p.coverPx, v -> p.coverPx = (int) v, HudConfigScreen::px));
                rows.add(toggle("lyrics_in_player", () -> p.showLyrics, v -> p.showLyrics = v));
                rows.add(toggle("accent_title", () -> p.accentText, v -> p.accentText = v));
                // rebuild() after the reset makes every row read the new defaults and clears any
                // in-progress capture or drag.
                rows.add(button("reset_player", () -> { PlayerConfig.resetToDefaults(); rebuild(); }, true));
            }
            case KEYS -> {
                // One key row per action, in enum order; the reset row also drops any capture in
                // progress, so the "press a key" prompt does not stay up over a reset binding.
                for (Hotkeys.Action a : Hotkeys.Action.values()) rows.add(new KeyRow(a));
                rows.add(button("reset_keys", () -> { Hotkeys.resetAll(); listening = null; }, true));
                rows.add(note(T.get("note.keys")));
            }
            case GENERAL -> {
                rows.add(toggle("master", () -> c.master, v -> c.master = v));
                rows.add(toggle("hide_with_gui", () -> c.hideWithGui, v -> c.hideWithGui = v));
                rows.add(toggle("hide_on_tab", () -> c.hideOnTab, v -> c.hideOnTab = v));
                rows.add(header("sound"));
                rows.add(toggle("game_volume", () -> p.useGameVolume, v -> p.useGameVolume = v));
                // Cycles output devices ("" = automatic); applied immediately by reopening the audio
                rows.add(new ButtonRow("audio_device",
                        () -> {
                            // A null device is treated as the automatic entry (the empty string),
                            // both for the label and for the cycle below.
                            String d = p.audioDevice == null ? "" : p.audioDevice;
                            return T.get("set.audio_device", d.isEmpty() ? T.get("audio_device.auto") : d);
                        },
                        () -> {
                            List<String> all = new ArrayList<>();
                            all.add("");
                            all.addAll(Mp3Player.outputDevices());
                            // Steps to the next entry, wrapping round. With ["", A, B] and B
                            // current, i is 2 and (2 + 1) % 3 = 0 picks automatic. A saved device
                            // no longer in the list gives indexOf -1, so it moves to index 0,
                            // automatic. The audio is reopened at once rather than on save.
                            int i = all.indexOf(p.audioDevice == null ? "" : p.audioDevice);
                            p.audioDevice = all.get((i + 1) % all.size());
                            PlayerController.I.reopenAudio();
                        }, false));
                rows.add(toggle("duck", () -> p.duckWhenInactive, v -> p.duckWhenInactive = v));
                rows.add(header("loading"));
                // The prefetch toggle and count both tell the controller right away, so the new
                // setting takes effect without reopening the screen.
                rows.add(toggle("prefetch", () -> p.prefetch, v -> { p.prefetch = v; PlayerController.I.refreshPrefetch(); }));
                rows.add(slider("prefetch_count", 1, 8, 1, PD.prefetchCount, () -> p.prefetchCount,
                    v -> { p.prefetchCount = (int) v; PlayerController.I.refreshPrefetch(); }, HudConfigScreen::num));
                rows.add(toggle("disk_cache", () -> p.diskCache, v -> p.diskCache = v));
                rows.add(new ButtonRow("clear_cache",
                    () -> T.get("btn.clear_cache", PlayerController.I.yandex.cacheMegabytes()),
                    () -> PlayerController.I.yandex.clearCache(), false));
                rows.add(toggle("online_lyrics", () -> p.onlineLyrics, v -> p.onlineLyrics = v));
                rows.add(toggle("amll_lyrics", () -> p.amllLyrics, v -> p.amllLyrics = v));
                rows.add(toggle("kugou_lyrics", () -> p.kugouLyrics, v -> p.kugouLyrics = v));
                rows.add(button("open_folder", () -> PlayerController.I.openLocalFolder(), false));
                rows.add(toggle("discord", () -> p.discordPresence, v -> p.discordPresence = v));
                // These rows write LunifyConfig and save it inside each setter, one save per
                // change; they do not go through removed(), which saves only HudConfig and
                // PlayerConfig. Their default arguments are literal numbers rather than a DEFAULTS
                // field.
                rows.add(toggle("aurora", () -> dev.musicplayer.lunify.LunifyConfig.get().aurora,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.aurora = v; lc.save(); }));
                rows.add(slider("aurora_intensity", 10, 100, 5, 70,
                        () -> dev.musicplayer.lunify.LunifyConfig.get().auroraIntensity,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.auroraIntensity = (int) v; lc.save(); },
                        HudConfigScreen::num));
                rows.add(slider("aurora_distance", 40, 250, 10, 150,
                        () -> dev.musicplayer.lunify.LunifyConfig.get().auroraDistance,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.auroraDistance = (int) v; lc.save(); },
                        HudConfigScreen::num));
                rows.add(toggle("bass_fov", () -> dev.musicplayer.lunify.LunifyConfig.get().bassFov,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.bassFov = v; lc.save(); }));
                rows.add(toggle("eq_share", () -> dev.musicplayer.lunify.LunifyConfig.get().eqShare,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.eqShare = v; lc.save();
                            // After eq_share is saved, sendEqShare() is called in the same setter.
                            dev.musicplayer.lunify.RadioClient.I.sendEqShare(); }));
                rows.add(toggle("zone_music", () -> dev.musicplayer.lunify.LunifyConfig.get().zoneMusic,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.zoneMusic = v; lc.save(); }));
                rows.add(slider("zone_volume", 0, 100, 5, 70,
                        () -> dev.musicplayer.lunify.LunifyConfig.get().zoneVolume,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.zoneVolume = (int) v; lc.save(); },
                        HudConfigScreen::num));
                rows.add(toggle("zone_mute_vanilla", () -> dev.musicplayer.lunify.LunifyConfig.get().zoneMuteVanilla,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.zoneMuteVanilla = v; lc.save(); }));
                rows.add(toggle("play_button", () -> dev.musicplayer.lunify.LunifyConfig.get().playButton,
                        v -> { var lc = dev.musicplayer.lunify.LunifyConfig.get(); lc.playButton = v; lc.save(); }));
                rows.add(header("other"));
                rows.add(button("guide", () -> Game.open(new HelpScreen(this)), false));
                rows.add(button("reset_hud", () -> { HudConfig.resetToDefaults(); rebuild(); }, true));
                rows.add(note(T.get("about", "Lunify Music", "Lunify")));
            }
        }
    }

    /**
     * pct() reads a fraction as a percentage (1.25 gives "125%"); percent() rounds a value already
     * in percent (35.0 gives "35%").
     */
    private static String pct(double v) { return Math.round(v * 100) + "%"; }

    private static String percent(double v) { return Math.round(v) + "%"; }

    private static String px(double v) { return Math.round(v) + " px"; }

    private static String num(double v) { return String.valueOf(Math.round(v)); }

    /**
     * All formatters round to whole units for display only; the stored value comes from the
     * slider's own step arithmetic.
     */
    private static String seconds(double v) { return Math.round(v) + " " + T.get("unit.s"); }

    private static String ms(double v) {
        return (v > 0 ? "+" : "") + Math.round(v) + " " + T.get("unit.ms");
    }

    /**
     * Locale.ROOT always gives a dot decimal separator. The signed form always prints the sign, so
     * -1.5 gives "-1.5" and 0 gives "+0.0".
     */
    private static String blocks(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    private static String blocksSigned(double v) { return String.format(Locale.ROOT, "%+.1f", v); }

    // ===================================================================== row kinds

    /** One line of the options list: owns its geometry, paints itself, answers the mouse. */
    private abstract class Row {
        /** Translation key of this row, or null for a header/note. */
        final String id;
        /**
         * Row height is fixed at construction, and updateScrollLimit() sums these heights. x, y
         * and w are assigned anew by drawRows() each frame, before draw() or inside() are used.
         */
        final int h;
        int x, y, w;

        Row(String id, int h) { this.id = id; this.h = h; }

        /**
         * hover is true when the cursor is over the row and nothing is being dragged, or when this
         * row is the one being dragged.
         */
        abstract void draw(boolean hover);

        /** Press; return true to be "held" for dragging. */
        boolean press(int button) { return false; }

        void drag() {}

        /** The footer explanation for this row, or null. */
        String hint() {
            // Only rows with a non-null id, and whose prefixed hint key exists in the current
            // language, return text; otherwise the footer keeps its default hint.
            return id != null && Language.getInstance().has("overtone.hint." + id)
                ? T.get("hint." + id) : null;
        }

        void label(String text, int maxW) {
            // Clips the text to maxW and centres a 9 px line in the row: for h 24 the baseline
            // offset is (24 - 9) / 2 + 1 = 8.
            g().text(font, font.plainSubstrByWidth(text, maxW), x, y + (h - 9) / 2 + 1, CFG_TEXT);
        }

        boolean inside(double mx, double my) {
            // Half-open bounds, so two stacked rows never both claim the pixel on their shared
            // edge.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Valid only during draw(), which stores the frame's canvas in graphics before any row paints.
     */
    private Canvas g() { return graphics; }

    private void touched() {
        // Only the world tab demos, because that tab has no HUD preview and shows its changes
        // through an in-world burst instead.
        if (tab != Tab.WORLD) return;
        long now = System.currentTimeMillis();
        // A slider drag calls touched() on every move; with the 700 ms gap, at most one burst
        // starts in any 700 ms window.
        if (now - lastDemo < 700) return;  // dragging a slider is not a parade
        lastDemo = now;
        WorldLyricsRenderer.demo();        // a live burst in the world
    }

    /** Label left, switch right. */
    private Row toggle(String id, BooleanSupplier get, Consumer<Boolean> set) {
        return new Row(id, 24) {
            @Override void draw(boolean hover) {
                label(T.get("set." + this.id), w - 46);
                boolean on = get.getAsBoolean();
                // The 34x14 switch is right-aligned and centred vertically; the knob sits 7 px
                // from the left end when off and 27 px when on, inside the 7 px rounded ends.
                int sx = x + w - 34, sy = y + (h - 14) / 2;
                rrect(g(), sx, sy, 34, 14, 7, on ? th.accent : hover ? th.hover : th.trackBg);
                circle(g(), on ? sx + 27 : sx + 7, sy + 7, 5, 0xFFFFFFFF);
            }

            // Flips the current value. Returning false means a toggle never becomes dragRow.
            @Override boolean press(int button) { set.accept(!get.getAsBoolean()); touched(); return false; }
        };
    }

    /**
     * Numeric row: the accent fill previews the value, the notch marks the default,
     * the number reads out the truth. Double-click snaps back; drag sets.
     */
    private Row slider(String id, double min, double max, double step, double def,
                       DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> fmt) {
        // The row is 34 tall: the label and value sit on top at y + 3, and the track is centred at
        // y + 21.
        return new Row(id, 34) {
            @Override void draw(boolean hover) {
                double v = get.getAsDouble();
                String value = fmt.apply(v);
                int vw = font.width(value);
                // The label gets the width left over after the right-aligned value and a 10 px
                // gap, so a long label is clipped rather than drawn under the number.
                g().text(font, font.plainSubstrByWidth(T.get("set." + this.id), w - vw - 10), x, y + 3, CFG_TEXT);
                g().text(font, value, x + w - vw, y + 3, th.accent);

                int ty = y + 21;
                boolean hot = hover || dragRow == this;
                rrect(g(), x, ty - 2, w, 4, 2, th.trackBg);
                // t is clamped so a stored value outside min..max still draws inside the track.
                // For scale 1.25 on 0.5..2.0 with w 314, t is 0.5 and fill is 157 px; any non-zero
                // fill is at least 4 px, so the rounded end stays visible.
                double t = Math.max(0, Math.min(1, (v - min) / (max - min)));
                int fill = (int) Math.round(w * t);
                if (fill > 0) rrect(g(), x, ty - 2, Math.max(4, fill), 4, 2, th.accent);

                // The notch marks where the reset lands you
                int dx = x + (int) Math.round(w * (def - min) / (max - min));
                g().fill(dx, ty - 4, dx + 1, ty + 4, argb(0xFFFFFF, 70));
                // Clamp the knob INSIDE the track so it doesn't spill past its ends
                int kx = Math.max(x + 4, Math.min(x + w - 4, x + fill));
                int kr = hot ? 6 : 5;
                shadow(g(), kx - kr, ty - kr, kr * 2, kr * 2, 1, 1, 0x80000000);
                circle(g(), kx, ty, kr, 0xFFFFFFFF);
            }

            @Override boolean press(int button) {
                // A double click (button 1) sets the default and does not start a drag. A single
                // click jumps to the cursor at once through drag() and returns true to be held.
                if (button == 1) { set.accept(def); touched(); return false; }
                drag();
                return true;
            }

            @Override void drag() {
                // Maps the cursor to 0..1 across the row, snaps to the nearest step, then clamps
                // again to guard against rounding. On 0.5..2.0 step 0.05 with w 314, a cursor 157
                // px in gives t 0.5, 0.75 / 0.05 = 15 steps, so the value is 1.25.
                double t = Math.max(0, Math.min(1, (double) (mouseX - x) / w));
                double v = min + Math.round(t * (max - min) / step) * step;
                set.accept(Math.max(min, Math.min(max, v)));
                touched();
            }
        };
    }

    /** Enum row: the value reads out a pill, the chevrons cycle it. */
    private <E extends Enum<E>> Row choice(String id, Supplier<E> get, Consumer<E> set) {
        return new Row(id, 24) {
            @Override void draw(boolean hover) {
                // The pill is half the row width plus 10, capped at 150. press() recomputes the
                // same width, so its left half always matches the drawn pill; with w 314 this
                // gives 150, and the pill starts at x + 164.
                int pw = Math.min(150, w / 2 + 10);
                label(T.get("set." + this.id), w - pw - 8);
                int sx = x + w - pw, sy = y + 2;
                rrect(g(), sx, sy, pw, 20, Math.min(th.radius + 1, 10), hover ? th.hover : th.trackBg);
                // Truncate long values to fit the pill
                String v = font.plainSubstrByWidth(HudConfig.label(get.get()), pw - 26);
                g().text(font, v, sx + (pw - font.width(v)) / 2, sy + 6, CFG_TEXT);
                int ay = sy + 10;
                tri(g(), sx + 6, ay, 4, 7, false, hover ? th.accent : 0xFF6E6E7C);
                tri(g(), sx + pw - 10, ay, 4, 7, true, hover ? th.accent : 0xFF6E6E7C);
            }

            @Override boolean press(int button) {
                int pw = Math.min(150, w / 2 + 10);
                int sx = x + w - pw;
                // Clicks on the pill's left half go back one value; anything else in the row,
                // including the label area, goes forward. HudConfig.prev and next choose the
                // neighbouring value.
                if (mouseX >= sx && mouseX < sx + pw / 2) set.accept(HudConfig.prev(get.get()));
                else set.accept(HudConfig.next(get.get()));
                touched();
                return false;
            }
        };
    }

    /** Accent swatches: the presets, then the last button opens the colour picker. */
    private Row swatches(String id, Supplier<HudConfig.Accent> get, Consumer<HudConfig.Accent> set,
                         IntSupplier custom, IntConsumer setCustom) {
        return new Row(id, 28) {
            private static final int R = 6, GAP = 5;
            // One slot per preset plus one for the picker button; left() right-aligns the whole
            // strip, each slot being 12 px wide plus a 5 px gap.
            private final int count = HudConfig.Accent.values().length + 1;
            private int left() { return x + w - count * (R * 2 + GAP) + GAP; }

            @Override void draw(boolean hover) {
                label(T.get("set." + this.id), left() - x - 8);
                HudConfig.Accent cur = get.get();
                int own = custom.getAsInt();
                int sx = left(), cym = y + h / 2;
                for (HudConfig.Accent a : HudConfig.Accent.values()) {
                    // The white ring marks the active preset only when no custom colour is set
                    // (own < 0); otherwise the ring moves to the picker button.
                    if (own < 0 && a == cur) circle(g(), sx + R, cym, R + 2, 0xFFFFFFFF);
                    circle(g(), sx + R, cym, R, 0xFF000000 | a.rgb);
                    sx += R * 2 + GAP;
                }
                // The picker button shows the colour you've CHOSEN if it's a custom one
                if (own >= 0) circle(g(), sx + R, cym, R + 2, 0xFFFFFFFF);
                circle(g(), sx + R, cym, R, own >= 0 ? 0xFF000000 | own : 0xFF8A8A92);
            }

            @Override boolean press(int button) {
                // Integer division maps a cursor x to a slot 17 px wide, gap included. A cursor 40
                // px right of left() gives slot 2. A cursor up to 16 px left of left() also
                // divides to 0, which is why mouseX < left() is checked as well.
                int i = (mouseX - left()) / (R * 2 + GAP);
                HudConfig.Accent[] all = HudConfig.Accent.values();
                if (mouseX < left() || i < 0) return false;
                // A preset click goes through the given setter, which on these rows also clears
                // the custom colour. Any slot past the presets, including clicks in the empty
                // space to the right, opens the picker.
                if (i < all.length) { set.accept(all[i]); return false; }
                // The picker starts at the custom colour if there is one, else at the active
                // preset's rgb; it receives setCustom and this screen as its parent.
                int start = custom.getAsInt() >= 0 ? custom.getAsInt() : get.get().rgb;
                Game.open(new ColorPickerScreen(HudConfigScreen.this, start, setCustom));
                return false;
            }
        };
    }

    /** Swatches with the presets only -- NO picker button, for colours that
     *  have no custom slot. */
    private Row plainSwatches(String id, Supplier<HudConfig.Accent> get,
                              Consumer<HudConfig.Accent> set) {
        return new Row(id, 28) {
            private static final int R = 6, GAP = 5;
            private final int count = HudConfig.Accent.values().length;
            private int left() { return x + w - count * (R * 2 + GAP) + GAP; }

            @Override void draw(boolean hover) {
                label(T.get("set." + this.id), left() - x - 8);
                HudConfig.Accent cur = get.get();
                int sx = left(), cym = y + h / 2;
                for (HudConfig.Accent a : HudConfig.Accent.values()) {
                    if (a == cur) circle(g(), sx + R, cym, R + 2, 0xFFFFFFFF);
                    circle(g(), sx + R, cym, R, 0xFF000000 | a.rgb);
                    sx += R * 2 + GAP;
                }
            }

            @Override boolean press(int button) {
                int i = (mouseX - left()) / (R * 2 + GAP);
                HudConfig.Accent[] all = HudConfig.Accent.values();
                // With no picker slot, clicks past the last preset are ignored instead of opening
                // anything.
                if (mouseX < left() || i < 0 || i >= all.length) return false;
                set.accept(all[i]);
                return false;
            }
        };
    }

    private static String degrees(double v) { return Math.round(v) + "°"; }

    /** Where to pin: a 3x3 grid of anchor cells. */
    private Row anchors(String id, Supplier<HudConfig.Anchor> get, Consumer<HudConfig.Anchor> set) {
        return new Row(id, 50) {
            private static final int CELL = 14, GAP = 2;
            // The 3x3 grid is 3 * 14 + 2 * 2 = 46 px wide, right-aligned in the row.
            private int left() { return x + w - (CELL * 3 + GAP * 2); }

            @Override void draw(boolean hover) {
                label(T.get("set." + this.id) + ": " + HudConfig.label(get.get()), left() - x - 8);
                HudConfig.Anchor cur = get.get();
                for (HudConfig.Anchor a : HudConfig.Anchor.values()) {
                    // Adding one to an anchor's h and v gives its column and row in the grid; at
                    // 16 px per cell, an anchor with h = 1 starts at left() + 32. press() repeats
                    // this same arithmetic, so drawn cells and clickable cells line up.
                    int ax = left() + (a.h + 1) * (CELL + GAP);
                    int ay = y + 3 + (a.v + 1) * (CELL + GAP);
                    boolean over = mouseX >= ax && mouseX < ax + CELL && mouseY >= ay && mouseY < ay + CELL;
                    rrect(g(), ax, ay, CELL, CELL, 3,
                        a == cur ? th.accent : over ? th.hover : th.trackBg);
                }
            }

            @Override boolean press(int button) {
                for (HudConfig.Anchor a : HudConfig.Anchor.values()) {
                    int ax = left() + (a.h + 1) * (CELL + GAP);
                    int ay = y + 3 + (a.v + 1) * (CELL + GAP);
                    // The first cell under the cursor wins; clicks in the gaps or on the label set
                    // nothing.
                    if (mouseX >= ax && mouseX < ax + CELL && mouseY >= ay && mouseY < ay + CELL) {
                        set.accept(a);
                        break;
                    }
                }
                return false;
            }
        };
    }

    private Row header(String key) {
        // Headers pass a null id, so they have no hint and cannot be pressed.
        return new Row(null, 22) {
            @Override void draw(boolean hover) {
                String text = T.get("section." + key).toUpperCase(Locale.ROOT);
                g().text(font, text, x, y + 11, th.accent);
                // The thin rule starts 6 px after the upper-case title and runs to the row's right
                // edge.
                int lx = x + font.width(text) + 6;
                g().fill(lx, y + 15, x + w, y + 16, argb(0xFFFFFF, 22));
            }
        };
    }

    private Row note(String text) {
        // The text is wrapped once, when the row is built, and the row height follows the line
        // count: 3 lines with a 9 px line height give 3 * 11 + 10 = 43.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), cw);
        return new Row(null, lines.size() * (font.lineHeight + 2) + 10) {
            @Override void draw(boolean hover) {
                for (int i = 0; i < lines.size(); i++)
                    g().text(font, lines.get(i), x, y + 6 + i * (font.lineHeight + 2), CFG_DIM);
            }
        };
    }

    private Row button(String id, Runnable action, boolean confirm) {
        return new ButtonRow(id, () -> T.get("btn." + id), action, confirm);
    }

    private Row dragButton() {
        // Opens the drag-to-position editor with this screen as its parent.
        return new ButtonRow("drag", () -> T.get("btn.drag"),
            () -> Game.open(new HudEditScreen(this)), false);
    }

    /** Button row; with confirm, the first press arms it and a second press within 3 s runs it. */
    private final class ButtonRow extends Row {
        private final Supplier<String> label;
        private final Runnable action;
        private final boolean confirm;
        private boolean armed;
        private long armedAt;

        ButtonRow(String id, Supplier<String> label, Runnable action, boolean confirm) {
            super(id, 26);
            this.label = label;
            this.action = action;
            this.confirm = confirm;
        }

        @Override void draw(boolean hover) {
            // The armed state times out while drawing, so after 3 s without a second press the
            // label reverts to its normal text.
            if (armed && System.currentTimeMillis() - armedAt > 3000) armed = false;
            int by = y + 2;
            int bg = armed ? th.accent : hover ? th.hover : th.trackBg;
            rrect(g(), x, by, w, 22, Math.min(th.radius + 1, 10), bg);
            String text = font.plainSubstrByWidth(armed ? T.get("btn.confirm") : label.get(), w - 12);
            g().text(font, text, x + (w - font.width(text)) / 2, by + 7, CFG_TEXT);
        }

        @Override boolean press(int button) {
            // On a confirm row, the first press only arms and stamps the time; the action runs on
            // the next press while still armed. Rows without confirm run on every press.
            if (confirm && !armed) { armed = true; armedAt = System.currentTimeMillis(); return false; }
            armed = false;
            action.run();
            return false;
        }
    }

    /** Key bind: click, press any key. Esc cancels, Backspace/Delete clears. */
    private final class KeyRow extends Row {
        private final Hotkeys.Action action;

        KeyRow(Hotkeys.Action action) {
            // Every key row shares the id "key", so hint() is overridden to return one shared hint
            // instead of looking one up by id.
            super("key", 24);
            this.action = action;
        }

        @Override String hint() { return T.get("hint.key"); }

        @Override void draw(boolean hover) {
            int pw = 124;
            label(action.label(), w - pw - 8);
            int sx = x + w - pw, sy = y + 2;
            boolean on = listening == action;
            // While capturing, a slightly larger accent pill is drawn first and shows as a 1 px
            // outline around the field.
            if (on) rrect(g(), sx - 1, sy - 1, pw + 2, 22, Math.min(th.radius + 2, 11), th.accent);
            rrect(g(), sx, sy, pw, 20, Math.min(th.radius + 1, 10),
                on ? th.fieldBg : hover ? th.hover : th.trackBg);
            String v = font.plainSubstrByWidth(on ? T.get("keys.press") : Hotkeys.keyName(action), pw - 10);
            int w2 = font.width(v);
            // A rebound key earns the accent so you can SEE your layout at a glance
            int color = on ? th.accent : Hotkeys.isDefault(action) ? CFG_TEXT : th.accent;
            g().text(font, v, sx + (pw - w2) / 2, sy + 6, color);
        }

        @Override boolean press(int button) {
            // Only sets listening; the key itself arrives in onKey, and a click anywhere cancels
            // the capture.
            listening = action;
            return false;
        }
    }

    /** Live preview of the player window above its own settings. */
    private final class PreviewRow extends Row {
        PreviewRow() { super("preview", 72); }

        @Override void draw(boolean hover) {
            // Draws the preview 62 px tall inside the 72 px row, leaving 4 px above and 6 px
            // below.
            PlayerTheme.miniPreview(g(), font, x, y + 4, w, 62);
        }
    }

    // ======================================================================= input

    private boolean in(int[] r, double mx, double my) {
        // r is {x, y, w, h} with half-open bounds, the same convention as Row.inside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    @Override
    protected boolean onClick(double ex, double ey, int rawButton, boolean doubleClick) {
        mouseX = (int) ex;
        mouseY = (int) ey;
        // Double clicks are passed to rows as button 1; rawButton is not used for this choice.
        int button = doubleClick ? 1 : 0;  // a double click resets the row to its default

        // A click while listening only cancels the key capture
        if (listening != null) { listening = null; return true; }

        // The checks run from highest to lowest priority: key capture, Done, Guide, tabs,
        // scrollbar, rows, then the base screen.
        if (in(doneBtn, mouseX, mouseY)) { onClose(); return true; }
        if (in(guideBtn, mouseX, mouseY)) { Game.open(new HelpScreen(this)); return true; }

        Tab[] ts = Tab.values();
        for (int i = 0; i < ts.length; i++) {
            int ty = py + HEADER_H + 4 + i * 22;
            if (mouseX >= px + 6 && mouseX < px + SIDE_W && mouseY >= ty && mouseY < ty + 20) {
                if (tab != ts[i]) { tab = ts[i]; rebuild(); }
                return true;
            }
        }

        // The grab zone begins 1 px left of the 5 px bar drawn at cx + cw + 3 and runs 4 px past
        // its right edge, so a thin bar is easier to catch. It is only active when the list can
        // scroll.
        if (maxFirst > 0 && mouseX >= cx + cw + 2 && mouseX < cx + cw + 3 + BAR_W + 4
                && mouseY >= bodyTop && mouseY < bodyBottom) {
            dragBar = true;
            scrollToMouse();
            return true;
        }

        for (Row r : shown) {
            if (!r.inside(mouseX, mouseY)) continue;
            // Only rows in shown are tested, so clicks never reach rows that are scrolled out of
            // view; the loop ends at the first row hit whether or not it holds the press.
            if (r.press(button)) dragRow = r;
            return true;
        }
        return super.onClick(ex, ey, rawButton, doubleClick);
    }

    @Override
    protected boolean onDrag(double ex, double ey, int button, double dragX, double dragY) {
        mouseX = (int) ex;
        mouseY = (int) ey;
        // The bar drag is checked before the row drag; onClick starts at most one of them per
        // click.
        if (dragBar) { scrollToMouse(); return true; }
        if (dragRow != null) { dragRow.drag(); return true; }
        return super.onDrag(ex, ey, button, dragX, dragY);
    }

    /** Reports the release as handled after either kind of drag. */
    @Override
    protected boolean onRelease(double ex, double ey, int button) {
        mouseX = (int) ex;
        mouseY = (int) ey;
        boolean was = dragRow != null || dragBar;
        // lastDemo is cleared before touched() so the end of a slider drag on the world tab always
        // plays a fresh demo at the final value, even within the 700 ms throttle.
        if (dragRow != null) { lastDemo = 0; touched(); }
        dragRow = null;
        dragBar = false;
        return was || super.onRelease(ex, ey, button);
    }

    private void scrollToMouse() {
        // Maps the cursor's place in the body to a scroll index. With maxFirst 10, a cursor
        // halfway down gives round(0.5 * 10) = 5; positions above or below the body clamp to 0 or
        // maxFirst.
        double t = (double) (mouseY - bodyTop) / (bodyBottom - bodyTop);
        first = Math.max(0, Math.min(maxFirst, (int) Math.round(t * maxFirst)));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the content side of the panel scrolls the list; the wheel over the sidebar or
        // outside the panel goes to the base screen.
        if (mx < px + SIDE_W || mx >= px + pw) return super.mouseScrolled(mx, my, sx, sy);
        // Each wheel notch moves exactly one row, whatever the delta's size: a negative sy (down)
        // moves first forward, any other value back.
        first = Math.max(0, Math.min(maxFirst, first + (sy < 0 ? 1 : -1)));
        return true;
    }

    @Override
    protected boolean onKey(KeyInput event) {
        int k = event.key();
        if (listening != null) {
            // The capture is cleared before the key is stored, so each capture takes exactly one
            // key.
            Hotkeys.Action a = listening;
            listening = null;
            if (k != GLFW.GLFW_KEY_ESCAPE) {
                // Escape leaves the bind unchanged; Backspace and Delete store -1; any other key
                // code is stored as pressed.
                Hotkeys.setKey(a, k == GLFW.GLFW_KEY_BACKSPACE || k == GLFW.GLFW_KEY_DELETE ? -1 : k);
            }
            return true;  // the pick never leaks to the game
        }
        // Space/Enter are kept from the screen's widgets so they can't press a focused ghost button
        if (k == GLFW.GLFW_KEY_SPACE || k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
            return false;
        }
        return super.onKey(event);
    }

    // ==================================================================== drawing

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        // Cursor, canvas and theme are refreshed first, because the row draw methods read mouseX,
        // mouseY, g() and th.
        mouseX = mx;
        mouseY = my;
        graphics = g;

        th = PlayerTheme.current();
        drawWidgets(g, mx, my, delta);
        // The preview is drawn before the panel, so the panel covers any part of a HUD element
        // placed behind it.
        drawPreview(g);
        drawPanel(g);
        syncHits();    // the panel has placed every TAB and ROW — clicks read THIS frame's
    }

    /**
     * The live preview of the HUD element the tab configures. The world tab has none
     * here: its changes play through the in-world demo instead.
     */
    private void drawPreview(Canvas g) {
        // The cinema, player, keys and general tabs draw no HUD preview here; the player tab has
        // its own PreviewRow.
        if (tab == Tab.WORLD) return;
        if (tab == Tab.VOLUME) { VolumeRenderer.render(g, true); return; }
        if (tab == Tab.VISUALIZER) { VisualizerRenderer.render(g, true); return; }
        if (tab == Tab.WIDGET || tab == Tab.LYRICS) {
            // The widget and lyrics tabs both draw the card and the lyrics together, since the two
            // are placed on screen next to each other.
            WidgetRenderer.render(g, true);
            LyricsRenderer.render(g, true);
        }
    }

    /**
     * The frame: header, the sidebar as a tinted second surface, the rows,
     * and the footer with "Done" plus the hint line.
     */
    private void drawPanel(Canvas g) {
        // Sidebar, tabs, rows and footer are painted after th.window(), so they sit on top of the
        // frame.
        th.window(g, px, py, pw, ph);
        drawHeader(g);

        // Sidebar: its own surface inside the frame
        rrect(g, px + 4, py + HEADER_H, SIDE_W - 6, ph - HEADER_H - 4, Math.max(0, th.radius - 1), th.panel2);

        drawTabs(g);
        drawRows(g);

        // Footer: a quiet rule and the bottom commit button
        drawFooter(g);
    }

    private void drawHeader(Canvas g) {
        // The brand line is a literal, not translated; the settings label that follows is clipped
        // to a quarter of the panel width.
        g.text(font, "☾ Lunify Music", px + 12, py + 10, th.accent);
        g.text(font, font.plainSubstrByWidth(T.get("settings"), pw / 4), px + 14
            + font.width("☾ Lunify Music") + 6, py + 10, CFG_DIM);

        String guide = T.get("btn.guide_short");
        int gw = font.width(guide) + 16;
        // pill() records the guide button's rect in guideBtn while drawing it, and onClick and
        // syncHits read it later.
        pill(g, guideBtn, px + pw - 10 - gw, py + 5, gw, guide);

        // Faint divider 2 px above the body top, inset 10 px from both panel edges.
        g.fill(px + 10, py + HEADER_H - 2, px + pw - 10, py + HEADER_H - 1, argb(0xFFFFFF, 16));
    }

    private void pill(Canvas g, int[] rect, int x, int y, int w, String text) {
        // The pill is always 16 px tall; its hover state is tested with the rect just written,
        // against the cursor stored for this frame.
        rect[0] = x; rect[1] = y; rect[2] = w; rect[3] = 16;
        boolean hover = in(rect, mouseX, mouseY);
        rrect(g, x, y, w, 16, 8, hover ? th.hover : th.trackBg);
        g.text(font, text, x + 8, y + 4, hover ? 0xFFFFFFFF : 0xFFB4B4C0);
    }

    private void drawTabs(Canvas g) {
        Tab[] ts = Tab.values();
        for (int i = 0; i < ts.length; i++) {
            // Each tab is 20 px tall on a 22 px pitch, with the first one 4 px below the header.
            int ty = py + HEADER_H + 4 + i * 22;
            int tx = px + 6, tw = SIDE_W - 8;
            boolean active = ts[i] == tab;
            boolean hover = mouseX >= tx && mouseX < tx + tw && mouseY >= ty && mouseY < ty + 20;
            // The active tab keeps its highlight even under the cursor; hover shading applies only
            // to the other tabs.
            if (active) rrect(g, tx, ty, tw, 20, 4, th.rowCurrent);
            else if (hover) rrect(g, tx, ty, tw, 20, 4, th.hover);
            // Truncate long tab names to fit the sidebar
            String name = font.plainSubstrByWidth(T.get("tab." + ts[i].name().toLowerCase(Locale.ROOT)), tw - 14);
            g.text(font, name, tx + 8, ty + 6, active ? th.accent : hover ? 0xFFFFFFFF : 0xFFB4B4C0);
        }
    }

    private void drawRows(Canvas g) {
        shown.clear();
        // Rows are stacked from first with no gap, and the loop stops at the first row that would
        // cross bodyBottom, so a partly visible row is never drawn or clickable.
        int y = bodyTop + 2;
        for (int i = first; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (y + r.h > bodyBottom) break;
            r.x = cx;
            r.y = y;
            r.w = cw;
            shown.add(r);
            // A held slider keeps painting as hovered through the drag, even once the
            // cursor leaves its row.
            r.draw(r.inside(mouseX, mouseY) && dragRow == null || dragRow == r);
            y += r.h;
        }

        // No scrollbar is drawn when everything fits, which also matches the maxFirst > 0
        // condition on the grab zone in onClick.
        if (maxFirst <= 0) return;
        int bx = cx + cw + 3, top = bodyTop + 2, trackH = bodyBottom - bodyTop - 4;
        rrect(g, bx, top, BAR_W, trackH, 2, th.fieldBg);
        // The thumb length is the share of rows on screen, at least 16 px. With a 268 px track, 8
        // of 20 rows shown gives 107 px. Its top moves from the track start at first 0 to the
        // track end at maxFirst.
        int thumbH = Math.max(16, trackH * shown.size() / Math.max(1, rows.size()));
        int thumbY = top + (trackH - thumbH) * first / maxFirst;
        rrect(g, bx, thumbY, BAR_W, thumbH, 2, dragBar ? th.accentHover : th.accent);
    }

    private void drawFooter(Canvas g) {
        int fy = py + ph - FOOTER_H;
        // The footer rule starts at the sidebar edge, not the panel edge, so it spans only the
        // content column.
        g.fill(px + SIDE_W, fy, px + pw - 10, fy + 1, argb(0xFFFFFF, 16));
        int dw = font.width(T.get("btn.done")) + 24;
        // The Done button is right-aligned and sized to its translated label plus 24 px; the rect
        // is kept for clicks and the ghost.
        doneBtn[0] = px + pw - 10 - dw;
        doneBtn[1] = fy + 5;
        doneBtn[2] = dw;
        doneBtn[3] = 20;
        boolean hover = in(doneBtn, mouseX, mouseY);
        rrect(g, doneBtn[0], doneBtn[1], dw, 20, Math.min(th.radius + 1, 10),
            hover ? th.accentHover : th.accent);
        g.text(font, T.get("btn.done"), doneBtn[0] + 12, doneBtn[1] + 6, CFG_TEXT);

        // The quiet line: hint of the row under the cursor, or the default hint
        String text = T.get("hint.default");
        // The first shown row under the cursor that has a hint replaces the default text; rows
        // without a hint leave the default in place.
        for (Row r : shown) {
            if (r.inside(mouseX, mouseY) && r.hint() != null) { text = r.hint(); break; }
        }
        // The hint is wrapped to the space between the content column's left edge and the Done
        // button, minus padding.
        int hintX = px + SIDE_W + PAD, hintW = doneBtn[0] - hintX - PAD;
        List<FormattedCharSequence> lines = font.split(Component.literal(text), hintW);
        for (int i = 0; i < Math.min(2, lines.size()); i++)  // never paint over the buttons
            g.text(font, lines.get(i), hintX, fy + 5 + i * (font.lineHeight + 1), CFG_DIM);
    }

    @Override
    public void removed() {
        // Both configs are saved here, when the screen is removed, so leaving by any route keeps
        // the edits made through the rows. The settings written through LunifyConfig have already
        // saved themselves.
        OPEN = false;
        cfg().save();
        pcfg().save();
        super.removed();
    }

    @Override
    public void onClose() {
        // Plays the closing animation and then opens the parent screen.
        closeAnimated(() -> Game.open(parent));
    }

    // --------- ModScreen chrome hooks -----------------------------------------
    @Override protected boolean animated() { return true; }
}
