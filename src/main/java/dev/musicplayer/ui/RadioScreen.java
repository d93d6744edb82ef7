/*
 * Draws a radio window each frame from the live state of a shared radio client. The left side is a
 * scrollable list of radios. The right side shows the selected radio, either as a now-playing view
 * or as a music tab for picking what it plays, with a player bar along the bottom. While drawing,
 * each frame clears and rebuilds a list of clickable zones; a click searches that list
 * newest-first and runs the matching zone's action, which usually sends a command through the
 * radio client. Hover glow per id lives in a map that hover() eases each frame, and tooltips and
 * hovered() read it. init() computes the panel geometry that every draw method shares, and creates
 * the search box that field() places on frames where it runs.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.CoverArt;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.Headphones;
import dev.musicplayer.lunify.LocalCast;
import dev.musicplayer.lunify.LunifyConfig;
import dev.musicplayer.lunify.LunifyServer;
import dev.musicplayer.lunify.Radio;
import dev.musicplayer.lunify.RadioClient;
import dev.musicplayer.lunify.RadioProvider;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;
import dev.musicplayer.viz.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Lunify Radio window.
 * Left: radios around you (mine first, then nearby ones; the distance is highlighted when the radio is heard).
 * Right: the selected radio, with a now-playing tab and a music tab.
 */
public class RadioScreen extends ModScreen {

    /**
     * Panel size in GUI pixels at 100% window scale; init() multiplies both by the configured
     * scale.
     */
    private static final int BASE_W = 570;
    private static final int BASE_H = 340;

    /**
     * Screen reopened by onClose() once the closing animation ends.
     */
    private final Screen parent;
    private final PlayerController ctl = PlayerController.I;
    private final RadioClient rc = RadioClient.I;
    /**
     * Rebuilt every frame in draw order, so a control drawn later sits later in the list; onClick
     * walks it backwards so the topmost control gets an overlapping click.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Hover amount per control id, from 0 to 1, eased by hover(). Entries persist across frames,
     * so ids like "card:<id>" or "res:<index>" keep their glow while the same control keeps being
     * drawn.
     */
    private final Map<String, Float> glow = new HashMap<>();
    /**
     * Theme fetched at the start of every draw, so a theme change shows on the next frame.
     */
    private PlayerTheme th;

    /**
     * Panel rectangle (px, py, pw, ph), left list width lw, and the right column's x and width
     * (rx, rw), all set in init().
     */
    private int px, py, pw, ph;
    private int lw, rx, rw;
    /**
     * Mouse position cached by draw() and onDrag(); zone actions for seeking and volume read it
     * when they run on click.
     */
    private int mouseX, mouseY;
    /**
     * May name a radio that is no longer listed; selected() then falls back and overwrites it.
     */
    private String selectedId;
    /**
     * True from a click on the seek bar until release; while set, the bar shows seekFrac instead
     * of the live position.
     */
    private boolean draggingSeek;
    private double seekFrac;
    /**
     * Seek bar left edge and width from the last drawProgress() call; onDrag() maps the mouse x
     * through them.
     */
    private int seekX, seekW;
    private long lastFrameNs;
    /**
     * Seconds since the previous frame, used as the easing step for every animation; 0.016 stands
     * in before the first measured frame.
     */
    private float dt = 0.016f;
    /**
     * Origin of the animation clock t used by every pulsing or waving effect.
     */
    private final long openedAt = System.nanoTime();
    /**
     * Filled by Spectrum when real audio is available; bandSmooth keeps the eased level per band
     * across frames.
     */
    private final float[] bands = new float[12];
    private final float[] bandSmooth = new float[12];

    /**
     * A clickable rectangle. contains() is half-open, so the right and bottom edges fall outside.
     * A disabled zone still swallows the click but does not run its action.
     */
    private record Zone(String id, int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    public RadioScreen(Screen parent) {
        this(parent, false);
    }

    /**
     * With music set, the screen opens straight on the music tab instead of the now-playing tab.
     */
    public RadioScreen(Screen parent, boolean music) {
        this(parent, music, "station");
    }

    /**
     * src sets the starting source key for the music tab.
     */
    public RadioScreen(Screen parent, boolean music, String src) {
        super(Component.literal("Lunify Radio"));
        this.parent = parent;
        // A pinned radio is preselected; otherwise selected() picks one on the first frame.
        if (rc.pinnedId != null) selectedId = rc.pinnedId;
        if (music) view = View.MUSIC;
        musicSrc = src;
    }

    @Override
    protected void init() {
        // windowScale is a percentage; for example 150 gives k = 1.5, so GuiFit is asked for 871
        // by 526 (855 + 16 and 510 + 16).
        var pc = PlayerConfig.get();
        float k = pc.windowScale / 100f;
        GuiFit.fit(this, Math.round(BASE_W * k) + 16, Math.round(BASE_H * k) + 16);
        // Clamped to the screen minus a 16 px margin, so on a small screen the panel shrinks while
        // the offsets inside it stay in pixels.
        pw = Math.min(width - 16, Math.round(BASE_W * k));
        ph = Math.min(height - 16, Math.round(BASE_H * k));
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The left list takes 31% of the width. For pw 570: lw = 177, the right column starts 205
        // px in, and rw = 570 - 16 - 205 = 349.
        lw = Math.round(pw * 0.31f);
        rx = px + lw + 28;
        rw = px + pw - 16 - rx;
        // borderless search field, positioned and shown by field() on the music tab
        searchBox = new EditBox(font, rx + 6, py, rw - 12, 10, Component.empty());
        searchBox.setBordered(false);
        searchBox.setMaxLength(300);
        // Restores the text kept in searchValue, so a re-init such as a resize does not lose what
        // was typed.
        searchBox.setValue(searchValue);
        // Keeps searchValue in step with the box; the rest of the screen reads searchValue rather
        // than the widget.
        searchBox.setResponder(v -> searchValue = v);
        // Hidden until draw() finds that field() ran in the same frame.
        searchBox.visible = false;
        addRenderableWidget(searchBox);
    }

    @Override
    public void removed() {
        // Undoes the GuiFit.fit() call made in init().
        GuiFit.restore();
        super.removed();
    }

    /**
     * Tries the stored id first, then the followed radio, then the first listed radio, and writes
     * the result back so the choice sticks. Returns null when nothing matches and the list is
     * empty.
     */
    private Radio selected() {
        Radio r = rc.byId(selectedId);
        if (r == null) r = rc.followed();
        if (r == null && !rc.radios.isEmpty()) r = rc.radios.get(0);
        if (r != null) selectedId = r.id();
        return r;
    }

    /**
     * Maps a radio's source key to a display label. For "station" it uses the station's own name
     * when that is not blank; unknown keys get the generic radio label.
     */
    private static String sourceLabel(Radio r) {
        return switch (r.src()) {
            case "yandex" -> T.get("radio.src_yandex");
            case "soundcloud" -> "SoundCloud";
            case "link" -> T.get("radio.src_link");
            case "local" -> T.get("radio.src_local");
            case "live" -> T.get("radio.src_live");
            case "sound" -> T.get("radio.src_sound");
            case "station" -> r.stationName().isBlank() ? T.get("radio.src_station") : r.stationName();
            default -> T.get("radio.src_radio");
        };
    }

    /**
     * Other-world radios come first. Under 1.5 blocks reads as close; anything further shows whole
     * meters, so 12.4 shows as 12.
     */
    private static String distLabel(Radio r) {
        if (r.otherWorld()) return T.get("radio.other_world");
        if (r.dist() < 1.5) return T.get("radio.close");
        return T.get("radio.meters", Math.round(r.dist()));
    }

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        // Cached for hover() and for zone actions that read the pointer when they run.
        mouseX = mx;
        mouseY = my;
        long now = System.nanoTime();
        // Elapsed frame time is capped at 0.1 s, so a stall cannot make eased values jump; a 50 ms
        // gap gives dt = 0.05.
        dt = lastFrameNs == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameNs) / 1e9f);
        lastFrameNs = now;
        th = PlayerTheme.current();
        // Cleared first, so only controls drawn this frame can be clicked.
        zones.clear();

        th.window(g, px, py, pw, ph);

        // A radio is resolved only while connected; without one the tinted backdrop gives way to
        // the starfield.
        Radio sel = rc.connected ? selected() : null;
        if (sel != null) drawBackdrop(g, sel);
        else drawSky(g);
        drawHeader(g);

        if (!rc.connected) {
            drawOffline(g);
        } else {
            drawList(g);
            Radio r = sel;
            drawTabs(g);
            if (r == null) drawNoRadio(g);
            else if (view == View.MUSIC) drawMusic(g, r);
            else drawRadio(g, r);
            // Drawn after the tab content, so its zones come later in the list and win any
            // overlapping click.
            if (r != null) drawPlayerBar(g, r);
        }

        // search field shows only on the music tab with a controllable radio, and only when drawn this frame
        if (searchBox != null) {
            boolean show = rc.connected && view == View.MUSIC && selected() != null && selected().ctl() && fieldShown;
            searchBox.visible = show;
            // Focus is dropped when the box is hidden, because onKey() routes keys to the box
            // whenever it is focused.
            if (!show && searchBox.isFocused()) searchBox.setFocused(false);
        }
        // widgets (the search field) only while the screen isn't animating
        if (!transitioning()) drawWidgets(g, mx, my, delta);
        // Reset after the visibility check, so the next frame starts assuming no field was drawn.
        fieldShown = false;
        // Drawn last so the toast sits over everything else.
        drawNotice(g);
    }

    /**
     * A negative bgR means no colour yet; the first backdrop snaps to its target instead of easing
     * in from black.
     */
    private float bgR = -1, bgG, bgB;
    /**
     * Cursor for flowAction() buttons. Callers set the left and right bounds and the start point
     * before the first call in a row.
     */
    private int flowLeft, flowRight, flowX, flowY;

    /**
     * Queues the cover for loading under a prefixed key and uses its extracted accent. A blank
     * URL, or a negative accent while the art is not ready, falls back to the theme accent.
     */
    private int coverColor(Radio r) {
        String url = r.cover();
        if (url.isBlank()) return th.accentRgb;
        String key = "lunify-cover:" + url;
        CoverArt.offerBig(key, url);
        int c = CoverArt.accent(key);
        return c < 0 ? th.accentRgb : c;
    }

    /**
     * Returns null for a blank URL or until the image is loaded; callers then draw a placeholder.
     */
    private Tex coverTex(Radio r) {
        String url = r.cover();
        if (url.isBlank()) return null;
        String key = "lunify-cover:" + url;
        CoverArt.offerBig(key, url);
        return CoverArt.getBig(key);
    }

    /** Cover-art-tinted backdrop fading down the window. */
    private void drawBackdrop(Canvas g, Radio r) {
        // A radio that is off eases toward a fixed muted colour instead of its cover tint.
        int target = r.on() ? coverColor(r) : 0x3A3550;
        // Unpacks the 24-bit colour into 0..1 channels so they can be eased as floats.
        float tr = (target >> 16 & 0xFF) / 255f, tg = (target >> 8 & 0xFF) / 255f, tb = (target & 0xFF) / 255f;
        if (bgR < 0) { bgR = tr; bgG = tg; bgB = tb; }
        // Easing factor dt × 2.5, capped at 1. At 60 fps (dt ≈ 0.0167) k ≈ 0.042, so each channel
        // closes about 4% of the remaining gap per frame.
        float k = Math.min(1f, dt * 2.5f);
        bgR += (tr - bgR) * k;
        bgG += (tg - bgG) * k;
        bgB += (tb - bgB) * k;
        // Packs the eased channels back into an RGB int for the fills below.
        int c = (Math.round(bgR * 255) << 16) | (Math.round(bgG * 255) << 8) | Math.round(bgB * 255);
        double t = (System.nanoTime() - openedAt) / 1e9;
        // two halves with a wavy seam drifting between them
        int rad = Math.max(4, th.radius + 2);
        // Covers the top 80% of the panel in 2 px strips.
        int h = (int) (ph * 0.80f);
        for (int i = 0; i < h; i += 2) {
            float f = 1f - (float) i / h;
            // Alpha falls off quadratically: 110 at the top, 27 halfway down (f = 0.5), and 0 at
            // the bottom, where the continue skips the strip.
            int a = (int) (110 * f * f);
            if (a <= 0) continue;
            // round the top corners so the backdrop doesn't square off against the frame's rounded corner
            int inset = 2;
            // Circle-arc inset for the rows inside the corner radius. With rad 6, row 0 gets
            // ceil(6 - 0) = 6 extra px; row 3 gets ceil(6 - √27) = 1.
            if (i < rad)
                inset += (int) Math.ceil(rad - Math.sqrt((double) rad * rad - (double) (rad - i) * (rad - i)));
            // Shifts the seam between the halves by up to 8 px, swaying over time and down the
            // rows.
            int wave = (int) (8 * Math.sin(i * 0.05 + t * 0.6));
            g.fill(px + inset, py + 1 + i, px + pw / 2 + wave, py + 3 + i, PlayerTheme.argb(c, a));
            // The right half uses the same colour mixed 25% toward black.
            g.fill(px + pw / 2 + wave, py + 1 + i, px + pw - inset, py + 3 + i,
                    PlayerTheme.argb(PlayerTheme.mix(c, 0x000000, 0.25f), a));
        }
    }

    /** Living starfield: dots twinkling on per-star phases. */
    private static final int STAR_COUNT = 46;

    /**
     * Paints an aurora band across the top, then a fixed set of twinkling stars over the whole
     * panel.
     */
    private void drawSky(Canvas g) {
        double t = (System.nanoTime() - openedAt) / 1e9;
        int accent = th.accentRgb;
        // aurora: vertical colour curtains swaying down from the top, blended between accent and cyan
        int top = py + 2, auroraH = 70;
        for (int x = px + 6; x < px + pw - 6; x += 3) {
            double w = Math.sin(x * 0.021 + t * 0.6) * 0.5 + Math.sin(x * 0.047 - t * 0.9) * 0.3;
            // w ranges from -0.8 to 0.8, so a curtain is about 19 to 58 px tall.
            int h = (int) (auroraH * (0.55 + 0.35 * w));
            for (int s = 0; s < 4; s++) {
                int y0 = top + h * s / 4, y1 = top + h * (s + 1) / 4;
                // Four segments per curtain, each fainter further down; alpha peaks at 26.
                int a = (int) (26 * (1 - s / 4.0) * (0.7 + 0.3 * w));
                if (a <= 0) continue;
                g.fill(x, y0, x + 3, y1, PlayerTheme.argb(
                        PlayerTheme.mix(accent, 0x5CE1FF, (float) (0.5 + 0.5 * Math.sin(x * 0.01 + t * 0.3))), a));
            }
        }
        // The seed restarts every frame, so the same star positions come out each time and only
        // their brightness changes.
        long seed = 0x5DEECE66DL;
        for (int i = 0; i < STAR_COUNT; i++) {
            // A 64-bit linear congruential step, run twice per star: once for x and once for y.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The upper bits taken by >>> 33 are non-negative; Math.max(1, …) keeps the modulo off
            // zero on a tiny panel.
            int sx = px + 8 + (int) ((seed >>> 33) % Math.max(1, pw - 16));
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int sy = py + 4 + (int) ((seed >>> 33) % Math.max(1, ph - 8));
            // Twinkle speed cycles with i % 5, and i × 1.7 offsets the phase, so neighbouring
            // stars don't blink together.
            double tw = 0.5 + 0.5 * Math.sin(t * (0.8 + i % 5 * 0.35) + i * 1.7);
            // Alpha between 18 and 88, following the square of the twinkle.
            int a = (int) (18 + 70 * tw * tw);
            g.fill(sx, sy, sx + 1, sy + 1, PlayerTheme.argb(0xFFFFFF, a));
            // Every ninth star gets a faint four-pixel cross while it is near peak brightness.
            if (i % 9 == 0 && tw > 0.85) {
                int c = PlayerTheme.argb(0xFFFFFF, (int) (a * 0.4));
                g.fill(sx - 1, sy, sx, sy + 1, c);
                g.fill(sx + 1, sy, sx + 2, sy + 1, c);
                g.fill(sx, sy - 1, sx + 1, sy, c);
                g.fill(sx, sy + 1, sx + 1, sy + 2, c);
            }
        }
    }

    // ---------- header ----------

    private void drawHeader(Canvas g) {
        // Lunify moon mark
        PlatformIcons.moon(g, px + 12, py + 7, 16);
        g.text(font, T.get("radio.title"), px + 34, py + 11, th.accent);

        // status chip: colored dot + network badge, both derived from connection state
        int x = px + 34 + font.width(T.get("radio.title")) + 10;
        double t = (System.nanoTime() - openedAt) / 1e9;
        String chip = rc.connected ? T.get("radio.on_air_chip", rc.serverName) : T.get("radio.offline");
        // While connected, the green dot's alpha pulses between 85 and 255; offline it is a flat
        // grey.
        int dot = rc.connected ? PlayerTheme.argb(0x4ADE80, (int) (170 + 85 * Math.sin(t * 3.0))) : 0xFF8A8A96;
        int cw = font.width(chip) + 20;
        PlayerTheme.rrect(g, x, py + 8, cw, 14, 7, PlayerTheme.argb(0x000000, 90));
        PlayerTheme.circle(g, x + 8, py + 15, 2, dot);
        g.text(font, chip, x + 14, py + 11, 0xFFB4B4C0, false);

        // Header controls are laid out right to left; each helper returns the next right edge.
        int right = px + pw - 12;
        right = headerButton(g, "close", "✕", right, () -> onClose(), true);
        if (rc.connected) {
            var cfg = LunifyConfig.get();
            // Flips auto-follow in the Lunify config and saves it on every click.
            headerToggle(g, "auto", T.get("radio.auto"), cfg.autoFollow, right, () -> {
                cfg.autoFollow = !cfg.autoFollow;
                cfg.save();
            }, T.get("radio.auto_hint"));
        }
        // One-pixel divider at py + 30. The same 30 px header height offsets the list, tabs and
        // music tab below.
        g.fill(px + 10, py + 30 - 1, px + pw - 10, py + 30, PlayerTheme.argb(0xFFFFFF, 16));
    }

    /**
     * Right-aligns a label button ending at right and registers it. Returns the next right edge,
     * leaving a 6 px gap.
     */
    private int headerButton(Canvas g, String id, String label, int right, Runnable action, boolean enabled) {
        int w = font.width(label) + 12;
        int x = right - w;
        float gl = hover(id, x, py + 7, w, 16);
        PlayerTheme.rrect(g, x, py + 7, w, 16, 8, PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl)));
        g.text(font, label, x + 6, py + 11, enabled ? 0xFFFFFFFF : 0xFF6E6E7C, false);
        zones.add(new Zone(id, x, py + 7, w, 16, enabled, action));
        return x - 6;
    }

    /**
     * Pill toggle whose knob sits at x + 9 when off and x + 13 when on. Shows its hint once the
     * hover glow passes 0.5, and returns the next right edge.
     */
    private int headerToggle(Canvas g, String id, String label, boolean on, int right, Runnable action, String hint) {
        int w = font.width(label) + 26;
        int x = right - w;
        float gl = hover(id, x, py + 7, w, 16);
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (120 + 60 * gl))
                : PlayerTheme.argb(0xFFFFFF, (int) (14 + 30 * gl));
        PlayerTheme.rrect(g, x, py + 7, w, 16, 8, bg);
        PlayerTheme.rrect(g, x + 5, py + 11, 12, 8, 4, PlayerTheme.argb(0x000000, 110));
        PlayerTheme.circle(g, on ? x + 13 : x + 9, py + 15, 3, on ? 0xFFFFFFFF : 0xFF9A9AA8);
        g.text(font, label, x + 21, py + 11, on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone(id, x, py + 7, w, 16, true, action));
        if (gl > 0.5f) tooltip(g, hint);
        return x - 6;
    }

    // ---------- offline ----------

    private void drawOffline(Canvas g) {
        int cx = px + pw / 2;
        int cy = py + ph / 2 - 20;
        double t = (System.nanoTime() - openedAt) / 1e9;
        // Largest ring first, so the smaller ones draw over it. Alpha runs 10, 16, 22 from the
        // outer ring to the inner; radii are about 49, 40 and 31, each wobbling by 2 px.
        for (int i = 3; i >= 1; i--) {
            int r = 22 + i * 9 + (int) (2 * Math.sin(t * 1.5 + i));
            Shapes.fill(g, cx - r, cy - r, r * 2, r * 2, Math.min(24, r),
                    PlayerTheme.argb(th.accentRgb, 10 + 6 * (3 - i)));
        }
        PlatformIcons.moon(g, cx - 20, cy - 20, 40);

        center(g, T.get("radio.offline_1"), cx, cy + 44, 0xFFFFFFFF);
        center(g, T.get("radio.offline_2"), cx, cy + 58, 0xFF6E6E7C);
        center(g, T.get("radio.offline_3"), cx, cy + 69, 0xFF6E6E7C);

        // Server address shown inside the join button's label.
        String ip = "play.mc-server.example";
        int w = font.width(T.get("radio.join", ip)) + 24;
        int bx = cx - w / 2, by = cy + 86;
        float gl = hover("join", bx, by, w, 18);
        PlayerTheme.rrect(g, bx, by, w, 18, 9, PlayerTheme.argb(th.accentRgb, (int) (150 + 70 * gl)));
        center(g, T.get("radio.join", ip), cx, by + 5, 0xFFFFFFFF);
        // The join action receives this screen.
        zones.add(new Zone("join", bx, by, w, 18, true, () -> LunifyServer.join(this)));
    }

    /**
     * Placeholder for the right column when the client is connected but no radio can be selected.
     */
    private void drawNoRadio(Canvas g) {
        int cx = rx + rw / 2;
        int cy = py + 30 + 80;
        drawRadioGlyph(g, cx - 18, cy - 18, 36, false, 0);
        center(g, T.get("radio.no_radio"), cx, cy + 30, 0xFFFFFFFF);
        center(g, T.get("radio.no_radio_1"), cx, cy + 44, 0xFF6E6E7C);
        center(g, T.get("radio.no_radio_2"), cx, cy + 55, 0xFF6E6E7C);
    }

    // ---------- left list ----------

    private double listScroll;
    /**
     * Content height and view height from the last list draw; both feed the scroll clamp and the
     * scrollbar.
     */
    private int listContentH;
    private int listViewH;

    private void drawList(Canvas g) {
        int x = px + 12, top = py + 30 + 8;
        // Stops 60 px above the panel bottom: the 54 px player bar plus a 6 px gap.
        int bottom = py + ph - 54 - 6; // leave room at the bottom for the player bar
        listViewH = bottom - top;
        PlayerTheme.rrect(g, x - 4, top - 4, lw + 8, listViewH + 8, th.radius + 2, PlayerTheme.argb(0x000000, 70));
        List<Radio> list = rc.radios;
        // flat rows: a section header string before the first mine / first nearby radio
        List<Object> rows = new ArrayList<>();
        boolean mineHeader = false, nearHeader = false;
        for (Radio r : list) {
            // Each header is added once, before the first radio of its kind. If mine and nearby
            // radios alternate in the list, later ones of a kind follow without a header of their
            // own.
            if (r.mine() && !mineHeader) {
                rows.add(T.get("radio.mine"));
                mineHeader = true;
            }
            if (!r.mine() && !nearHeader) {
                rows.add(T.get("radio.nearby"));
                nearHeader = true;
            }
            rows.add(r);
        }
        int h = 0;
        // Headers take 14 px and cards 39 px (36 + 3 gap). One mine and three nearby radios give 2
        // × 14 + 4 × 39 = 184.
        for (Object o : rows) h += o instanceof String ? 14 : 39;
        listContentH = h;
        // Clamps the scroll to 0..content - view + 6. When the content fits, as with 184 px of
        // content in a 226 px view, the scroll is forced to 0.
        listScroll = Math.max(0, Math.min(Math.max(0, listContentH - listViewH + 6), listScroll));
        if (rows.isEmpty()) {
            center(g, T.get("radio.none_yet"), x + lw / 2, top + listViewH / 2 - 8, 0xFF6E6E7C);
            return;
        }
        g.pushMatrix();
        // Rows start 4 px below the top, shifted up by the scroll amount.
        int y = top + 4 - (int) listScroll;
        for (Object o : rows) {
            if (o instanceof String label) {
                // Rows outside the view are skipped, but y still advances so later rows land in
                // the right place.
                if (y + 14 > top && y < bottom)
                    g.text(font, label.toUpperCase(Locale.ROOT), x + 6, y + 4, 0xFF6E6E7C, false);
                y += 14;
                continue;
            }
            Radio r = (Radio) o;
            // drawCard() also rejects cards that are only partly inside, so only fully visible
            // cards are drawn and clickable.
            if (y + 36 > top && y < bottom) drawCard(g, r, x + 2, y, lw - 4, top, bottom);
            y += 39;
        }
        g.popMatrix();
        if (listContentH > listViewH) {
            // Thumb height is proportional to view over content, with a 16 px minimum; a 226 px
            // view over 400 px of content gives 127.
            int barH = Math.max(16, listViewH * listViewH / listContentH);
            // Thumb position uses the same scroll maximum as the clamp above, so it reaches the
            // bottom exactly at full scroll.
            int barY = top + (int) ((listViewH - barH) * (listScroll / Math.max(1, listContentH - listViewH + 6)));
            PlayerTheme.rrect(g, x + lw - 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    private void drawCard(Canvas g, Radio r, int x, int y, int w, int clipTop, int clipBottom) {
        // A partly clipped card is skipped entirely, its zone included.
        if (y < clipTop || y + 36 > clipBottom) return;
        String id = "card:" + r.id();
        float gl = hover(id, x, y, w, 36);
        boolean sel = r.id().equals(selectedId);
        boolean followed = r.id().equals(rc.followedId);

        // The selected card keeps a fixed highlight; other cards fade in with hover.
        if (sel) PlayerTheme.rrect(g, x, y, w, 36, 7, PlayerTheme.argb(0xFFFFFF, 30));
        else if (gl > 0.03f) PlayerTheme.rrect(g, x, y, w, 36, 7, PlayerTheme.argb(0xFFFFFF, (int) (16 * gl)));
        if (sel) PlayerTheme.rrect(g, x, y + 9, 2, 18, 1, th.accent);

        double t = (System.nanoTime() - openedAt) / 1e9;
        Tex art = r.on() ? coverTex(r) : null;
        int s = 26;
        int ix = x + 6, iy = y + (36 - s) / 2;
        if (art != null) {
            g.texture(art, ix, iy, s, s, 256, 1f);
            // once art lands, the radio glyph morphs into a live equalizer on the cover
            if (r.on()) {
                PlayerTheme.rrect(g, ix, iy, s, s, 5, PlayerTheme.argb(0x000000, 90));
                // Hashing the id into the phase stops the equalizers on different cards from
                // bouncing in step.
                drawMiniEq(g, ix + s / 2 - 4, iy + s / 2 - 4, 8, t + (r.id().hashCode()));
            }
        } else {
            drawRadioGlyph(g, ix + 1, iy + 1, s - 2, r.on(), t);
        }

        int tx = x + 40, tw = w - 40 - 8;
        // A radio of your own with a negative distance shows the other-world label; every other
        // radio goes through distLabel().
        String dist = r.mine() && r.dist() < 0 ? T.get("radio.other_world") : distLabel(r);
        int dw = font.width(dist);
        // Radios of other players append the owner's name to the display name.
        String name = r.mine() ? r.displayName() : r.displayName() + " · " + r.owner();
        // The name is cut to fit beside the distance label with a 6 px gap.
        g.text(font, font.plainSubstrByWidth(name, tw - dw - 6), tx, y + 8, sel ? 0xFFFFFFFF : 0xFFFFFFFF, false);
        // The distance shows in the accent colour while the radio can be heard.
        g.text(font, dist, x + w - 8 - dw, y + 8, r.hear() ? th.accent : 0xFF6E6E7C, false);

        String sub = r.on() ? r.headline() : T.get("radio.off");
        // When the radio is on and the artist is known, the subtitle becomes "artist — headline".
        if (r.on() && !r.artist().isBlank()) sub = r.artist() + " — " + sub;
        // Reserves 14 px for the headphones mark when this radio is the headphones target.
        int hpW = r.id().equals(rc.hpId) ? 14 : 0;
        g.text(font, font.plainSubstrByWidth(sub, tw - hpW - 4), tx, y + 20, r.on() ? 0xFFB4B4C0 : 0xFF6E6E7C, false);

        // rail on followed cards that aren't selected
        if (followed && !sel)
            g.fill(x + 1, y + 12, x + 2, y + 36 - 12, PlayerTheme.argb(th.accentRgb, 160));
        if (hpW > 0) drawHeadphones(g, x + w - 8 - 9, y + 20, th.accent);

        // Clicking a card only selects it locally; no command is sent.
        zones.add(new Zone(id, x, y, w, 36, true, () -> selectedId = r.id()));
    }

    /** A little radio set with an antenna. */
    private void drawRadioGlyph(Canvas g, int x, int y, int s, boolean on, double t) {
        // A pulsing halo with alpha 10 to 70 while the radio is on.
        if (on) {
            int pulse = (int) (40 + 30 * Math.sin(t * 4));
            PlayerTheme.rrect(g, x - 2, y - 2, s + 4, s + 4, 7, PlayerTheme.argb(th.accentRgb, pulse));
        }
        // accent-tinted body while on, grey while off
        int body = on ? (0xFF000000 | PlayerTheme.mix(th.accentRgb, 0x2A1660, 0.35f)) : 0xFF34343E;
        // The body fills the lower three quarters of the square; the antenna stands in the top
        // quarter.
        PlayerTheme.rrect(g, x, y + s / 4, s, s * 3 / 4, 5, body);
        g.fill(x + s / 2, y + 2, x + s / 2 + 1, y + s / 4, on ? 0xFFE6E1FF : 0xFF6E6E7C);
        g.fill(x + s / 2 + 1, y + 1, x + s / 2 + 3, y + 3, on ? 0xFFFFFFFF : 0xFF6E6E7C);
        // Speaker radius is a fifth of the size, but at least 3, with a hole drawn in the body
        // colour.
        int sr = Math.max(3, s / 5);
        PlayerTheme.circle(g, x + s * 2 / 3, y + s * 5 / 8, sr, on ? 0xFFF3EDFF : 0xFF5A5A66);
        PlayerTheme.circle(g, x + s * 2 / 3, y + s * 5 / 8, Math.max(1, sr / 2), body);
        // Three grille lines on the left side of the body.
        for (int i = 0; i < 3; i++)
            g.fill(x + 4, y + s * 7 / 16 + i * 3, x + s / 3 + 1, y + s * 7 / 16 + i * 3 + 1, on ? 0xCCFFFFFF : 0xFF6E6E7C);
    }

    /** Three little bars bouncing, in the theme accent. */
    private void drawMiniEq(Canvas g, int x, int y, int h, double t) {
        for (int i = 0; i < 3; i++) {
            // Each bar's height swings between 2 and h at its own speed.
            int bh = 2 + (int) ((h - 2) * (0.5 + 0.5 * Math.sin(t * (5 + i * 1.7) + i * 2.1)));
            g.fill(x + i * 3, y + h - bh, x + i * 3 + 2, y + h, th.accent);
        }
    }

    /**
     * Tiny headphones icon: a band across the top, two sides, and a cup at each end.
     */
    private void drawHeadphones(Canvas g, int x, int y, int color) {
        g.fill(x + 1, y + 1, x + 7, y + 2, color);
        g.fill(x, y + 2, x + 1, y + 5, color);
        g.fill(x + 7, y + 2, x + 8, y + 5, color);
        g.fill(x - 1, y + 4, x + 2, y + 8, color);
        g.fill(x + 6, y + 4, x + 9, y + 8, color);
    }

    // ---------- right: selected station ----------

    private void drawRadio(Canvas g, Radio r) {
        int top = py + 30 + 32; // just under the tabs
        int bottom = py + ph - 54 - 10; // just above the player bar
        // Cover size is at most 140 px, 2/5 of the column, and no taller than the space available,
        // but at least 56. With rw 349 and ph 340 it comes to 139.
        int cover = Math.max(56, Math.min(bottom - top - 4, Math.min(rw * 2 / 5, 140)));
        double t = (System.nanoTime() - openedAt) / 1e9;
        // Music level from 0 to 1, which drives how far the halos spread.
        float level = level(r, t);
        int color = coverColor(r);

        // layered halos around the cover, pulsing with the music (real FFT when we hear it)
        for (int i = 4; i >= 1; i--) {
            // Spread is 3i plus 3i scaled by the level; at level 0.5 the outermost halo (i = 4)
            // grows by 18 px.
            int grow = i * 3 + (int) (level * 3 * i);
            // Inner halos are brighter while the radio is on; an off radio gets a flat faint alpha
            // of 5.
            Shapes.fill(g, rx - grow, top - grow + 3, cover + grow * 2, cover + grow * 2,
                    14 + grow, PlayerTheme.argb(color, r.on() ? 12 + 6 * (4 - i) : 5));
        }
        Tex art = coverTex(r);
        // Without loaded art, a tinted square with the moon mark stands in.
        if (art != null) g.texture(art, rx, top, cover, cover, 256, 1f);
        else {
            PlayerTheme.rrect(g, rx, top, cover, cover, 10, 0xFF000000 | PlayerTheme.mix(color, 0x120E22, 0.55f));
            PlatformIcons.moon(g, rx + cover / 4, top + cover / 4, cover / 2);
        }

        // LIVE badge
        if (r.live() && r.on()) {
            int badgeW = font.width("LIVE") + 10;
            PlayerTheme.rrect(g, rx + 6, top + 6, badgeW, 12, 6, 0xFFE5484D);
            g.text(font, "LIVE", rx + 11, top + 8, 0xFFFFFFFF, false);
        }

        // The text column starts 18 px right of the cover and runs to the column edge.
        int tx = rx + cover + 18, tw = rx + rw - tx;

        // source chip + station info
        String src = sourceLabel(r);
        // The source chip is as wide as its label plus 14, capped by the column width, minus 24 px
        // for the heart on likeable radios.
        int sw = Math.min(tw - (r.canLike() ? 24 : 0), font.width(src) + 14);
        PlayerTheme.rrect(g, tx, top + 2, sw, 13, 6, PlayerTheme.argb(0xFFFFFF, 34));
        g.text(font, font.plainSubstrByWidth(src, sw - 12), tx + 7, top + 5, 0xFFFFFFFF, false);
        if (r.canLike() && r.on()) heart(g, r, tx + sw + 13, top + 8);

        String title = r.on() ? r.headline() : T.get("radio.radio_off");
        // The stream's own title is used only when the headphones are playing this very radio.
        String icy = r.id().equals(Headphones.I.device()) ? Headphones.I.icyTitle : "";
        // Title fallback: an on radio with a blank title uses the stream title, and if the title
        // is still blank the display name is shown.
        if (r.on() && r.title().isBlank() && !icy.isBlank()) title = icy;
        if (title.isBlank()) title = r.displayName();
        g.pushMatrix();
        g.translate(tx, top + 22);
        // Drawn at 1.75× scale, so the cut width is divided by the scale to keep the scaled text
        // inside tw.
        g.scale(1.75f, 1.75f);
        g.text(font, font.plainSubstrByWidth(title, (int) (tw / 1.75f)), 0, 0, 0xFFFFFFFF);
        g.popMatrix();

        String artist = r.on() ? r.artist() : "";
        // Artist text is the cover colour mixed 55% toward white.
        int artistColor = 0xFF000000 | PlayerTheme.mix(color, 0xFFFFFF, 0.55f);
        // With no artist, this line shows ownership instead.
        g.text(font, font.plainSubstrByWidth(artist.isBlank()
                        ? (r.mine() ? T.get("radio.yours") : T.get("radio.owned_by", r.owner())) : artist, tw),
                tx, top + 42, artist.isBlank() ? 0xFFB4B4C0 : artistColor, false);

        String where = r.displayName() + " · " + (r.mine() ? T.get("radio.yours") : r.owner()) + " · " + distLabel(r);
        g.text(font, font.plainSubstrByWidth(where, tw), tx, top + 54, 0xFF6E6E7C, false);

        drawLyricPreview(g, r, tx, top + 72, tw);

        // action row, wrapping onto the next line when it runs out of width
        boolean canCtl = r.ctl();
        // The action row starts in the text column, at least 98 px below the top or just above the
        // cover's bottom edge, whichever is lower.
        flowLeft = tx;
        flowRight = rx + rw;
        flowX = tx;
        flowY = Math.max(top + 98, top + cover - 17);
        boolean pinned = r.id().equals(rc.pinnedId);
        flowAction(g, "pin", pinned ? T.get("radio.pinned") : T.get("radio.pin"), pinned, true,
                () -> rc.pin(pinned ? null : r.id()));
        // Power and menu appear only for radios this player can control.
        if (canCtl) {
            flowAction(g, "power", r.on() ? T.get("radio.power_off") : T.get("radio.power_on"), false, true,
                    () -> rc.act(r.id(), "power", null));
            flowAction(g, "menu", T.get("radio.menu"), false, true,
                    () -> {
                        rc.act(r.id(), "menu", null);
                        // After asking for the menu, the screen closes.
                        onClose();
                    });
        }
        // The owner-only hint is drawn only if it fits above the player bar.
        if (!canCtl && flowY + 24 < bottom)
            g.text(font, T.get("radio.owner_only"), tx, flowY + 24, 0xFF6E6E7C, false);

        // Tooltips come after every control so they draw on top; hovered() reads the glow already
        // updated this frame.
        if (hovered("pin"))
            tooltip(g, T.get("radio.pin_hint"));
        if (hovered("menu"))
            tooltip(g, T.get("radio.menu_hint"));
    }

    private void heart(Canvas g, Radio r, int hx, int hy) {
        // 16 × 16 hit area centred on (hx, hy).
        float gl = hover("like", hx - 8, hy - 8, 16, 16);
        Shapes.fill(g, hx - 8, hy - 8, 16, 16, 8, PlayerTheme.argb(0xFFFFFF, (int) (10 + 30 * gl)));
        // A liked radio shows a fixed pink heart; otherwise the heart is grey and brightens toward
        // white with hover.
        int color = r.liked() ? 0xFFFF4D6D : (PlayerTheme.mix(0x9A9AA8, 0xFFFFFF, gl) | 0xFF000000);
        PlayerTheme.iconHeart(g, hx - 3, hy - 3, color);
        zones.add(new Zone("like", hx - 8, hy - 8, 16, 16, true, () -> rc.like(r.id())));
        if (gl > 0.5f) tooltip(g, T.get(r.liked() ? "radio.unlike" : "radio.like"));
    }

    /**
     * Cute pixel player: rounded bar with a cover chip,
     * chunky play/skip buttons, and a progress/seek row under it.
     */
    private void drawPlayerBar(Canvas g, Radio r) {
        // The bar is 46 px tall and ends 8 px above the panel bottom; the 54 px offset used
        // elsewhere in the screen comes from here.
        int bx = px + 8, bw = pw - 16;
        int by = py + ph - 54, bh = 46;
        double t = (System.nanoTime() - openedAt) / 1e9;
        PlayerTheme.rrect(g, bx, by, bw, bh, 10, PlayerTheme.argb(0x07050F, 205));
        PlayerTheme.ring(g, bx, by, bw, bh, 10, PlayerTheme.argb(0xFFFFFF, 18));

        int mid = bx + bw / 2;
        // Width kept clear on each side of the centre for the transport controls.
        int ctlHalf = 74; // center-control band reserved around the middle

        // cover chip
        int cs = bh - 12, cx0 = bx + 6, cy0 = by + 6;
        Tex art = coverTex(r);
        if (art != null) g.texture(art, cx0, cy0, cs, cs, 256, 1f);
        else drawRadioGlyph(g, cx0 + 2, cy0 + 2, cs - 4, r.on(), t);

        int lx = cx0 + cs + 8;
        // Text runs from the cover chip to the control band, minus 20 px for the heart when it is
        // shown.
        int textW = mid - ctlHalf - 10 - lx - (r.canLike() && r.on() ? 20 : 0);
        String title = r.on() ? r.headline() : T.get("radio.radio_off");
        if (title.isBlank()) title = r.displayName();
        g.text(font, font.plainSubstrByWidth(title, textW), lx, cy0 + 4, 0xFFFFFFFF, false);
        // The second line shows the artist when the radio is on and the artist is known, otherwise
        // the source label.
        String sub = r.on() && !r.artist().isBlank() ? r.artist() : sourceLabel(r);
        g.text(font, font.plainSubstrByWidth(sub, textW), lx, cy0 + 17, 0xFF6E6E7C, false);
        if (r.canLike() && r.on()) {
            // The heart sits just after the wider of the two cut lines, so it hugs the text rather
            // than the band edge.
            int nameW = Math.min(textW, Math.max(font.width(font.plainSubstrByWidth(title, textW)),
                    font.width(font.plainSubstrByWidth(sub, textW))));
            heart(g, r, lx + nameW + 12, cy0 + cs / 2);
        }

        // chunky controls
        boolean canCtl = r.ctl();
        int cy = by + 15;
        // Previous and next need both control rights and a radio that supports skipping.
        roundButton(g, "prev", mid - 30, cy, 9, canCtl && r.skip(), 0, () -> rc.act(r.id(), "prev", null));
        // Kind 2 draws a stop square while the radio is on, kind 1 a play triangle while it is
        // off. Turning on sends the radio's resume value; turning off sends null.
        roundButton(g, "toggle", mid, cy, 12, canCtl, r.on() ? 2 : 1,
                () -> rc.act(r.id(), "toggle", r.on() ? null : r.resume()));
        roundButton(g, "next", mid + 30, cy, 9, canCtl && r.skip(), 3, () -> rc.act(r.id(), "next", null));
        if (r.skip()) {
            // Repeat counts as on for any value other than "off" or blank.
            boolean rep = !"off".equals(r.repeat()) && !r.repeat().isBlank();
            iconToggle(g, "shuffle", "⇄", r.shuffle(), mid - 60, cy, canCtl, () -> rc.act(r.id(), "shuffle", null));
            iconToggle(g, "repeat", "one".equals(r.repeat()) ? "repeat1" : "repeat", rep,
                    mid + 60, cy, canCtl, () -> rc.act(r.id(), "repeat", null));
            if (hovered("shuffle"))
                tooltip(g, T.get("radio.shuffle"));
            if (hovered("repeat"))
                tooltip(g, repeatLabel(r.repeat()));
        }

        // progress row
        int barW = Math.min(bw / 3, 230);
        drawProgress(g, r, mid - barW / 2, by + bh - 10, barW, t);

        // headphones / volume, right edge
        int right = bx + bw - 8;
        boolean hpOn = r.id().equals(rc.hpId);
        String hpLabel = hpOn ? T.get("radio.hp_on") : T.get("radio.hp_listen");
        int hw = font.width(hpLabel) + 27;
        int hx = right - hw;
        // park the label centred in the panel only when the slider will fit beside it; otherwise it
        // owns the right corner and the slider drops below it.
        int hy = by + (bh - 17) / 2;
        int volLeft = mid + barW / 2 + 40;
        // The slider is 90 px wide plus an 8 px gap, so it fits beside the button only when 98 px
        // remain clear of volLeft.
        boolean volBeside = (hx - 98) >= volLeft;
        // Without room beside the button, the button moves to the top of the bar and the slider
        // drops below it.
        if (hpOn && !volBeside) hy = by + 5;

        // headphones can be switched on only when the radio allows it; switching off always works
        boolean hpEnabled = r.hpOk() || hpOn;

        // hover() still runs when the button is disabled, so hovered("hp") can show the world-only
        // hint; the glow is ignored for styling.
        float gl = hpEnabled ? hover("hp", hx, hy, hw, 17) : 0;
        if (!hpEnabled) hover("hp", hx, hy, hw, 17);
        PlayerTheme.rrect(g, hx, hy, hw, 17, 8,
                hpOn ? PlayerTheme.argb(th.accentRgb, (int) (160 + 60 * gl))
                        : PlayerTheme.argb(0xFFFFFF, (int) (12 + 28 * gl)));
        int fg = !hpEnabled ? 0xFF6E6E7C : hpOn ? 0xFFFFFFFF : 0xFFB4B4C0;
        drawHeadphones(g, hx + 8, hy + 4, fg);
        g.text(font, hpLabel, hx + 21, hy + 5, fg, false);
        // Clicking while listening sends null to stop; otherwise it targets this radio.
        zones.add(new Zone("hp", hx, hy, hw, 17, hpEnabled, () -> rc.headphones(hpOn ? null : r.id())));
        if (hovered("hp"))
            tooltip(g, hpEnabled ? T.get("radio.hp_hint") : T.get("radio.world_only"));

        if (hpOn) {
            if (volBeside) drawVolume(g, hx - 98, hy + 2);
            else drawVolume(g, right - 90, hy + 21);
        }
        // Read by mouseScrolled(); until the bar is first drawn it stays at Integer.MAX_VALUE, so
        // no wheel position matches.
        playerBarTop = by;
    }

    /** Where the player bar starts, so the wheel anywhere over it adjusts the volume. */
    private int playerBarTop = Integer.MAX_VALUE;
    /** set when field() ran this frame, so the search box isn't shown where no field was drawn */
    private boolean fieldShown;
    /** top of the scrollable list on the music tab; the wheel scrolls it below this line */
    private int resultsTop;

    /**
     * Places a button at the flow cursor and advances the cursor by its width plus 5. A button
     * wraps to a new row 22 px lower only when it would overflow and isn't already first in the
     * row, so an over-wide first button is still placed.
     */
    private void flowAction(Canvas g, String id, String label, boolean on, boolean enabled, Runnable run) {
        boolean hp = id.equals("hp"); // headphones mark shifts the label right
        int w = font.width(label) + 14 + (hp ? 13 : 0);
        int h = 17;
        if (flowX > flowLeft && flowX + w > flowRight) {
            flowX = flowLeft;
            flowY += h + 5;
        }
        int x = flowX, y = flowY;
        float gl = enabled ? hover(id, x, y, w, h) : 0;
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (150 + 60 * gl)) : PlayerTheme.argb(0xFFFFFF, (int) (10 + 28 * gl));
        PlayerTheme.rrect(g, x, y, w, h, 6, bg);
        PlayerTheme.ring(g, x, y, w, h, 6, PlayerTheme.argb(0xFFFFFF, on ? 0 : 22));
        int fg = !enabled ? 0xFF6E6E7C : on ? 0xFFFFFFFF : 0xFFB4B4C0;
        int tx = x + 7;
        if (hp) {
            drawHeadphones(g, x + 7, y + 4, fg);
            tx += 13;
        }
        g.text(font, label, tx, y + 5, fg, false);
        zones.add(new Zone(id, x, y, w, h, enabled, run));
        if (!enabled)
            hover(id, x, y, w, h); // still tracked for tooltips
        flowX += w + 5;
    }

    /**
     * Round 18 px toggle drawing either a pixel repeat loop or the given text glyph, with its hit
     * zone on the same square.
     */
    private void iconToggle(Canvas g, String id, String glyph, boolean on, int cx, int cy, boolean enabled, Runnable action) {
        int r = 9;
        float gl = enabled ? hover(id, cx - r, cy - r, r * 2, r * 2) : 0;
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (150 + 60 * gl)) : PlayerTheme.argb(0xFFFFFF, (int) (12 + 30 * gl));
        Shapes.fill(g, cx - r, cy - r, r * 2, r * 2, r, bg);
        int fg = !enabled ? 0xFF7A7A86 : on ? 0xFFFFFFFF : 0xFFB4B4C0;
        if (glyph.startsWith("repeat")) { // a small pixel loop glyph
            g.fill(cx - 4, cy - 3, cx + 3, cy - 2, fg); // top bar
            g.fill(cx - 5, cy - 2, cx - 4, cy + 2, fg); // left side
            g.fill(cx + 4, cy - 2, cx + 5, cy + 2, fg); // right side
            g.fill(cx - 3, cy + 2, cx + 4, cy + 3, fg); // bottom bar
            g.fill(cx + 2, cy - 5, cx + 3, cy - 1, fg); // arrow head
            g.fill(cx + 3, cy - 4, cx + 4, cy - 2, fg);
            if (glyph.equals("repeat1")) // repeat-one: the 1 in the loop
                g.fill(cx - 1, cy - 1, cx + 1, cy + 2, fg);
        } else g.text(font, glyph, cx - font.width(glyph) / 2, cy - 4, fg, false); // shuffle
        zones.add(new Zone(id, cx - r, cy - r, r * 2, r * 2, enabled, action));
    }

    /**
     * Null is treated as blank; anything other than "one" gets the plain repeat label.
     */
    private static String repeatLabel(String repeat) {
        return switch (repeat == null ? "" : repeat) {
            case "one" -> T.get("radio.repeat_one");
            case "all" -> T.get("radio.repeat");
            default -> T.get("radio.repeat");
        };
    }

    /**
     * Returns 0 for an off radio. Real spectrum data is used only when the headphones device is
     * this radio and Spectrum.bands() returns true; otherwise each band follows a synthetic sine
     * between 0.1 and 0.6.
     */
    private float level(Radio r, double t) {
        if (!r.on()) return 0;
        boolean real = r.id().equals(Headphones.I.device())
                && Spectrum.bands(bands, 40, 4000, 2);
        float sum = 0;
        for (int i = 0; i < bands.length; i++) {
            float v = real ? bands[i] : (float) (0.35 + 0.25 * Math.sin(t * (2.1 + i * 0.37) + i));
            // Smoothing rate dt × 10, capped at 1; at dt 0.016 each band moves 16% toward its new
            // value per frame.
            bandSmooth[i] += (v - bandSmooth[i]) * Math.min(1f, dt * 10f);
            sum += bandSmooth[i];
        }
        // Mean of the smoothed bands, clamped to 0..1.
        return Math.max(0, Math.min(1, sum / bands.length));
    }

    /** Two-line rolling lyric on the followed radio, same sync as the big player. */
    private void drawLyricPreview(Canvas g, Radio r, int x, int y, int w) {
        // Shown only for the followed radio while the controller's current track is a radio track.
        if (!r.id().equals(rc.followedId) || !RadioProvider.isRadio(ctl.current)) return;
        List<LyricLine> lines = ctl.lyrics;
        if (lines.isEmpty()) {
            if (ctl.lyricsLoading)
                g.text(font, T.get("radio.finding_lyrics"), x, y, 0xFF6E6E7C, false);
            return;
        }
        // A first line stamped Long.MAX_VALUE is treated as unsynced text and shown once, without
        // rolling.
        if (lines.get(0).timeMs() == Long.MAX_VALUE) {
            g.text(font, font.plainSubstrByWidth("♪ " + lines.get(0).text(), w), x, y, 0xFF6E6E7C, false);
            return;
        }
        // Index by the radio's playback position; -1 before the first line shows a note instead.
        int i = LrcParser.currentIndex(lines, ctl.radio.positionMs());
        String cur = i >= 0 ? lines.get(i).text() : "♪";
        String next = (i + 1) < lines.size() ? lines.get(i + 1).text() : "";
        g.text(font, font.plainSubstrByWidth(cur.isBlank() ? "♪" : cur, w), x, y, th.accent, false);
        if (!next.isBlank())
            g.text(font, font.plainSubstrByWidth(next, w), x, y + 11, 0xFF6E6E7C, false);
    }

    /**
     * Records the bar geometry even when the radio is off, so onDrag() always has a current seekX
     * and seekW.
     */
    private void drawProgress(Canvas g, Radio r, int x0, int y, int w, double t) {
        seekX = x0;
        seekW = w;
        if (!r.on()) {
            PlayerTheme.rrect(g, x0, y, w, 4, 2, th.trackBg);
            return;
        }
        if (!r.live() && r.dur() > 0) {
            // While dragging, the preview position follows the drag instead of the live position.
            long pos = draggingSeek ? (long) (seekFrac * r.dur()) : r.posNow();
            // Fraction clamped to 0..1; 90000 ms of 180000 gives 0.5.
            double frac = Math.max(0, Math.min(1, (double) pos / r.dur()));
            boolean canSeek = r.ctl() && r.seek();
            float gl = canSeek ? hover("seek", x0, y - 4, w, 12) : 0;
            // The bar thickens from 3 to 5 px with hover.
            int bh = 3 + Math.round(gl * 2);
            PlayerTheme.rrect(g, x0, y + 2 - bh / 2, w, bh, 2, PlayerTheme.argb(0xFFFFFF, 40));
            int fill = (int) (w * frac);
            if (fill > 0)
                PlayerTheme.rrect(g, x0, y + 2 - bh / 2, Math.max(2, fill), bh, 2, gl > 0.3f ? th.accent : 0xFFFFFFFF);
            if (canSeek && gl > 0.05f)
                PlayerTheme.circle(g, x0 + fill, y + 2, 3 + Math.round(gl * 2), 0xFFFFFFFF);
            String a = fmt(pos), d = fmt(r.dur());
            g.text(font, a, x0 - 6 - font.width(a), y - 2, 0xFF6E6E7C, false);
            g.text(font, d, x0 + w + 6, y - 2, 0xFF6E6E7C, false);
            if (canSeek)
                zones.add(new Zone("seek", x0, y - 4, w, 12, true, () -> {
                    draggingSeek = true;
                    seekFrac = Math.max(0, Math.min(1, (double) (mouseX - x0) / w));
                }));
        } else {
            // live / unknown length: a breathing waveform instead of a progress bar
            for (int x = 0; x < w; x += 2) {
                // Two sines against time make a moving waveform of 1 to 4 px bars, brighter where
                // the wave is strong.
                double v = Math.sin(x * 0.12 - t * 5) * 0.5 + Math.sin(x * 0.05 + t * 2) * 0.5;
                int h = 1 + (int) (3 * (0.5 + 0.5 * v));
                g.fill(x0 + x, y + 2 - h / 2, x0 + x + 1, y + 2 + (h + 1) / 2,
                        PlayerTheme.argb(th.accentRgb, 120 + (int) (100 * Math.abs(v))));
            }
            String air = T.get("radio.on_air");
            g.text(font, air, x0 + w + 8, y - 2, 0xFF6E6E7C, false);
        }
    }

    /**
     * Kinds: 0 previous, 1 play, 2 stop, any other value next. The main kinds (1 and 2) are
     * accent-filled and get a glow ring when enabled. The hit zone uses the base radius, not the
     * hover-grown one.
     */
    private void roundButton(Canvas g, String id, int cx, int cy, int r, boolean enabled, int kind, Runnable action) {
        float gl = enabled ? hover(id, cx - r, cy - r, r * 2, r * 2) : 0;
        int rr = r + Math.round(gl * 1.5f);
        boolean main = kind == 1 || kind == 2;
        int bg = main
                ? (enabled ? 0xFF000000 | PlayerTheme.mix(th.accentRgb, 0xFFFFFF, gl * 0.15f) : 0xFF3A3A44)
                : PlayerTheme.argb(0xFFFFFF, (int) (16 + 34 * gl));
        if (main && enabled)
            Shapes.fill(g, cx - rr - 3, cy - rr - 3, rr * 2 + 6, rr * 2 + 6, Math.min(24, rr + 3),
                    PlayerTheme.argb(th.accentRgb, (int) (40 + 40 * gl)));
        Shapes.fill(g, cx - rr, cy - rr, rr * 2, rr * 2, Math.min(24, rr), bg);
        int fg = enabled ? 0xFFFFFFFF : 0xFF7A7A86;
        switch (kind) {
            case 0 -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, false); // prev
            case 1 -> PlayerTheme.iconPlay(g, cx, cy, 11, fg); // play
            case 2 -> g.fill(cx - 4, cy - 4, cx + 4, cy + 4, fg); // stop
            default -> PlayerTheme.iconSkip(g, cx, cy, 8, fg, true); // next
        }
        zones.add(new Zone(id, cx - r, cy - r, r * 2, r * 2, enabled, action));
    }

    /**
     * Pill button registered at a fixed spot; the "hp" id widens it and draws a headphones mark
     * before the label.
     */
    private void pill(Canvas g, String id, String label, boolean on, int x, int y, boolean enabled, Runnable action) {
        int w = font.width(label) + (id.equals("hp") ? 26 : 14);
        int h = 16;
        float gl = enabled ? hover(id, x, y, w, h) : 0;
        int bg = on ? PlayerTheme.argb(th.accentRgb, (int) (150 + 60 * gl)) : PlayerTheme.argb(0xFFFFFF, (int) (12 + 30 * gl));
        PlayerTheme.rrect(g, x, y, w, h, 8, bg);
        int fg = !enabled ? 0xFF6E6E7C : on ? 0xFFFFFFFF : 0xFFB4B4C0;
        int tx = x + 7;
        if (id.equals("hp")) {
            drawHeadphones(g, x + 8, y + 4, fg);
            tx = x + 20;
        }
        g.text(font, label, tx, y + 4, fg, false);
        zones.add(new Zone(id, x, y, w, h, enabled, action));
    }

    /**
     * Rounded action button that returns the next x with a 6 px gap; its hover glow runs even when
     * it is disabled.
     */
    private int action(Canvas g, String id, String label, boolean on, int x, int y, boolean enabled, Runnable run) {
        int w = font.width(label) + 14;
        float gl = hover(id, x, y, w, 16);
        PlayerTheme.rrect(g, x, y, w, 16, 5, on ? PlayerTheme.argb(th.accentRgb, (int) (120 + 60 * gl))
                : PlayerTheme.argb(0xFFFFFF, (int) (8 + 26 * gl)));
        PlayerTheme.ring(g, x, y, w, 16, 5, PlayerTheme.argb(0xFFFFFF, 22));
        g.text(font, label, x + 7, y + 4, on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone(id, x, y, w, 16, enabled, run));
        return x + w + 6;
    }

    /**
     * The icon shows three volume levels (0, under half, half or more). A click sets the volume
     * from the pointer: 36 px into a 72 px track gives 0.5. The fill keeps 2 px even at zero.
     */
    private void drawVolume(Canvas g, int x, int y) {
        int w = 90;
        float vol = Headphones.I.volume();
        PlayerTheme.iconVolume(g, x + 4, y + 6, vol <= 0 ? 0 : vol < 0.5f ? 1 : 2, 0xFFB4B4C0);
        int bx = x + 14, bw = w - 18;
        PlayerTheme.rrect(g, bx, y + 5, bw, 3, 1, th.trackBg);
        PlayerTheme.rrect(g, bx, y + 5, Math.max(2, (int) (bw * vol)), 3, 1, th.accent);
        zones.add(new Zone("vol", bx - 2, y, bw + 4, 12, true, () ->
                Headphones.I.setVolume(
                        (float) Math.max(0, Math.min(1, (double) (mouseX - bx) / bw)))));
    }

    // ---------- tabs ----------

    private enum View {NOW, MUSIC}

    /**
     * Tab state that persists while the screen is open.
     */
    private View view = View.NOW;
    private String musicSrc = "station";
    /**
     * Time of the last music-info request; drawMusic() re-asks after 4 seconds while the info is
     * incomplete.
     */
    private long musicAskedAt;
    private EditBox searchBox;
    private String searchValue = "";
    /**
     * Scroll offset shared by every music-tab list; it resets when the source changes or a search
     * is submitted.
     */
    private double resultScroll;

    private void drawTabs(Canvas g) {
        int y = py + 30 + 8;
        int x = rx;
        // tab() returns the next x, so the second tab follows the first.
        x = tab(g, "tab:now", T.get("radio.tab_now"), view == View.NOW, x, y, () -> view = View.NOW);
        // Opening the music tab requests the radio's music info and starts the re-ask timer.
        tab(g, "tab:music", T.get("radio.tab_music"), view == View.MUSIC, x, y, () -> {
            view = View.MUSIC;
            rc.requestMusic();
            musicAskedAt = System.currentTimeMillis();
        });
    }

    /**
     * Draws an underlined tab label. The hit zone is 18 px tall, 2 px more than the hover area.
     */
    private int tab(Canvas g, String id, String label, boolean on, int x, int y, Runnable action) {
        int w = font.width(label);
        float gl = hover(id, x - 3, y - 2, w + 6, 16);
        int color = on ? 0xFFFFFFFF : (PlayerTheme.mix(0x8E8A9E, 0xFFFFFF, gl * 0.6f) | 0xFF000000);
        g.text(font, label, x, y + 2, color, on);
        if (on) PlayerTheme.rrect(g, x, y + 13, w, 2, 1, th.accent);
        zones.add(new Zone(id, x - 3, y - 2, w + 6, 18, true, action));
        return x + w + 16;
    }

    // ---------- music tab (one station's own library) ----------

    /** liked local tracks for casting, loaded on first show */
    private List<Track> localTracks;
    /**
     * Guards against starting a second liked-tracks load while one is running.
     */
    private boolean localLoading;

    private void drawMusic(Canvas g, Radio r) {
        int top = py + 30 + 30, bottom = py + ph - 54 - 8;
        // Players without control rights see a notice only.
        if (!r.ctl()) {
            center(g, T.get("radio.music_owner"), rx + rw / 2, top + 40, 0xFF6E6E7C);
            return;
        }
        // re-ask while still unknown (account may link after opening), then settle on these sources
        if ((!rc.musicKnown || !rc.yxLinked) && System.currentTimeMillis() - musicAskedAt > 4000) {
            rc.requestMusic();
            musicAskedAt = System.currentTimeMillis();
        }

        // header line: what these will do
        g.text(font, font.plainSubstrByWidth(T.get("radio.plays_on", r.displayName()), rw),
                rx, top, 0xFF6E6E7C, false);
        int y = top + 13;
        int x = rx;
        x = sourceChip(g, "station", T.get("radio.stations_label"), x, y, true);
        // While music info is unknown, every source chip is enabled; once known, each follows its
        // allowed flag. The station chip is always enabled.
        x = sourceChip(g, "yandex", T.get("radio.chip_yandex"), x, y, rc.yxAllowed || !rc.musicKnown);
        x = sourceChip(g, "soundcloud", "SoundCloud", x, y, rc.scAllowed || !rc.musicKnown);
        x = sourceChip(g, "link", T.get("radio.chip_link"), x, y, rc.linkAllowed || !rc.musicKnown);
        sourceChip(g, "local", T.get("radio.chip_local"), x, y, rc.castAllowed || !rc.musicKnown);
        int cy = y + 22;

        // Nothing below the chips is drawn until the music info arrives.
        if (!rc.musicKnown) {
            g.text(font, T.get("radio.loading"), rx, cy, 0xFF6E6E7C, false);
            return;
        }
        // The stored source key picks the panel; any key not listed, "link" included, falls to the
        // default link form.
        switch (musicSrc) {
            case "station" -> drawStationList(g, r, cy, bottom);
            case "yandex" -> drawYandex(g, r, cy, bottom);
            case "soundcloud" -> {
                if (!rc.scAllowed) {
                    g.text(font, T.get("radio.sc_denied"), rx, cy, 0xFF6E6E7C, false);
                    // This break leaves the switch, so no field or results are drawn for a denied
                    // source.
                    break;
                }
                field(g, cy, T.get("radio.sc_find"));
                drawResults(g, r, "soundcloud", cy + 24, bottom);
            }
            case "local" -> drawLocal(g, r, cy, bottom);
            default -> {
                if (!rc.linkAllowed) {
                    g.text(font, T.get("radio.link_denied"), rx, cy, 0xFF6E6E7C, false);
                    break;
                }
                field(g, cy, T.get("radio.link_hint"));
                // Go is enabled only with non-blank text and runs the same submit as the Enter
                // key.
                action(g, "link:go", T.get("radio.link_go"), true, rx, cy + 24, !searchValue.isBlank(), this::submitField);
                g.text(font, T.get("radio.link_enter"), rx, cy + 46, 0xFF6E6E7C, false);
            }
        }
    }

    /** Cast tracks from the local liked library onto the radio. */
    private void drawLocal(Canvas g, Radio r, int top, int bottom) {
        // Lists liked local tracks; clicking one starts casting it to this radio.
        if (!rc.castAllowed) {
            g.text(font, T.get("radio.cast_denied"), rx, top, 0xFF6E6E7C, false);
            return;
        }
        LocalCast cast = LocalCast.I;
        int y = top;
        // casting banner for the radio we're on
        if (cast.active() && r.id().equals(cast.radio()) && cast.track() != null) {
            g.text(font, font.plainSubstrByWidth("▶ " + T.get("radio.cast_now", cast.track().title()), rw - 60),
                    rx, y + 4, th.accent, false);
            // Reuses the flow cursor to pin the stop button 54 px from the right edge.
            flowLeft = rx + rw - 54;
            flowRight = rx + rw;
            flowX = flowLeft;
            flowY = y;
            flowAction(g, "cast_stop", T.get("radio.cast_stop"), false, true, cast::stop);
            y += 22;
        }
        // library list, load liked tracks on first show
        if (localTracks == null && !localLoading) {
            localLoading = true;
            // A null result becomes an empty list, and loading ends either way, so the loading
            // text can't stay up forever.
            ctl.local.likedTracks().whenComplete((list, e) -> {
                localTracks = list == null ? List.of() : list;
                localLoading = false;
            });
        }
        // Set before the early returns, so the wheel region starts below the banner.
        resultsTop = y;
        if (localTracks == null) {
            g.text(font, T.get("radio.loading"), rx, y + 2, 0xFF6E6E7C, false);
            return;
        }
        if (localTracks.isEmpty()) {
            g.text(font, font.plainSubstrByWidth(T.get("radio.cast_empty"), rw), rx, y + 2, 0xFF6E6E7C, false);
            return;
        }
        int rowH = 20, viewH = bottom - y;
        // Clamps the scroll to the overflow; 30 tracks at 20 px in a 150 px view allow up to 450.
        resultScroll = Math.max(0, Math.min(Math.max(0, localTracks.size() * rowH - viewH), resultScroll));
        int first = (int) (resultScroll / rowH);
        // A scroll of 45 gives first = 2 and ry = y - 5. That row is skipped by the continue
        // below, so partly scrolled-off rows are hidden and row 3 appears at y + 15.
        int ry = y - (int) (resultScroll % rowH);
        // Stops once a row's bottom would pass bottom + 1.
        for (int i = first; i < localTracks.size() && ry + rowH <= bottom + 1; i++, ry += rowH) {
            if (ry < y) continue;
            var tr = localTracks.get(i);
            // Ids follow the row index, so hover glow stays with the position, not the track.
            String id = "loc:" + i;
            float gl = hover(id, rx, ry, rw, rowH - 2);
            PlayerTheme.rrect(g, rx, ry, rw, rowH - 2, 5, PlayerTheme.argb(0xFFFFFF, (int) (6 + 30 * gl)));
            String dur = tr.durationMs() > 0 ? fmt(tr.durationMs()) : "";
            int dw = font.width(dur);
            String label = (tr.artist() == null || tr.artist().isBlank() ? "" : tr.artist() + " — ") + tr.title();
            g.text(font, "♪", rx + 7, ry + 5, 0xFF6E6E7C, false);
            g.text(font, font.plainSubstrByWidth(label, rw - 30 - dw), rx + 20, ry + 5, gl > 0.5f ? th.accent : 0xFFB4B4C0, false);
            if (!dur.isEmpty())
                g.text(font, dur, rx + rw - 6 - dw, ry + 5, 0xFF6E6E7C, false);
            zones.add(new Zone(id, rx, ry, rw, rowH - 2, true, () -> {
                // Starts the cast, posts a notice and returns to the now-playing tab.
                LocalCast.I.start(r.id(), tr);
                afterPick();
            }));
        }
    }

    /**
     * Gates in order: source allowed, service ready, account linked. Only a linked account gets
     * wave, likes and search.
     */
    private void drawYandex(Canvas g, Radio r, int y, int bottom) {
        if (!rc.yxAllowed) {
            g.text(font, T.get("radio.yx_denied"), rx, y, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.yxReady) {
            g.text(font, T.get("radio.yx_loading"), rx, y, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.yxLinked) {
            g.text(font, T.get("radio.yx_unlinked"), rx, y, 0xFFFFFFFF, false);
            g.text(font, font.plainSubstrByWidth(T.get("radio.yx_unlinked_1"), rw), rx, y + 13, 0xFF6E6E7C, false);
            g.text(font, font.plainSubstrByWidth(T.get("radio.yx_unlinked_2"), rw), rx, y + 24, 0xFF6E6E7C, false);
            action(g, "yx:link", T.get("radio.yx_link"), true, rx, y + 40, true,
                    () -> {
                        rc.linkYandex();
                        // Resets the re-ask timer, so the 4-second retry in drawMusic() counts
                        // from the link request.
                        musicAskedAt = System.currentTimeMillis();
                    });
            return;
        }
        // linked: personalised wave + the user's own library
        int x = rx;
        x = action(g, "yx:wave", T.get("radio.wave"), false, x, y, true, () -> {
            rc.wave(r.id());
            afterPick();
        });
        // Likes is highlighted while the current results are this source's likes.
        action(g, "yx:likes", T.get("radio.likes"), "likes".equals(rc.resultsKind) && "yandex".equals(rc.resultsSrc),
                x, y, true, rc::likes);
        field(g, y + 22, T.get("radio.yx_find"));
        drawResults(g, r, "yandex", y + 46, bottom);
    }

    /**
     * Source tab chip. Choosing a different source clears the scroll and the search text; choosing
     * the current one does nothing. Returns the next x.
     */
    private int sourceChip(Canvas g, String src, String label, int x, int y, boolean enabled) {
        boolean on = src.equals(musicSrc);
        int w = font.width(label) + 14;
        float gl = enabled ? hover("src:" + src, x, y, w, 15) : 0;
        int bg = on ? PlayerTheme.argb(0xFFFFFF, 46) : PlayerTheme.argb(0xFFFFFF, (int) (8 + 24 * gl));
        PlayerTheme.rrect(g, x, y, w, 15, 7, bg);
        if (on) g.fill(x + 6, y + 13, x + w - 6, y + 14, th.accent);
        g.text(font, label, x + 7, y + 4, !enabled ? 0xFF6E6E7C : on ? 0xFFFFFFFF : 0xFFB4B4C0, false);
        zones.add(new Zone("src:" + src, x, y, w, 15, enabled, () -> {
            if (!musicSrc.equals(src)) {
                musicSrc = src;
                resultScroll = 0;
                searchBox.setValue("");
            }
        }));
        return x + w + 5;
    }

    /**
     * Draws the field frame and moves the shared search box into it; fieldShown lets draw() make
     * the box visible this frame.
     */
    private void field(Canvas g, int y, String hint) {
        PlayerTheme.rrect(g, rx, y, rw, 18, 6, th.fieldBg);
        PlayerTheme.ring(g, rx, y, rw, 18, 6, searchBox.isFocused() ? th.accent : PlayerTheme.argb(0xFFFFFF, 28));
        searchBox.setX(rx + 7);
        searchBox.setY(y + 5);
        searchBox.setWidth(rw - 14);
        searchBox.setHint(Component.literal(hint));
        fieldShown = true;
    }

    /**
     * Does nothing without a radio or with blank text. The link source sends the trimmed text as a
     * link, clears the box and returns to now-playing; other sources start a search and reset the
     * scroll.
     */
    private void submitField() {
        Radio r = selected();
        String v = searchValue.trim();
        if (r == null || v.isEmpty()) return;
        if (musicSrc.equals("link")) {
            rc.link(r.id(), v);
            searchBox.setValue("");
            afterPick();
        } else {
            resultScroll = 0;
            rc.find(musicSrc, v);
        }
    }

    /**
     * Posts a starting notice and switches back to the now-playing tab.
     */
    private void afterPick() {
        rc.notice(T.get("radio.starting"));
        view = View.NOW;
    }

    /**
     * Results belong to one source at a time, and nothing is drawn when they came from another
     * source. Loading, error and empty states each replace the list.
     */
    private void drawResults(Canvas g, Radio r, String src, int top, int bottom) {
        resultsTop = top;
        if (!src.equals(rc.resultsSrc)) return;
        if (rc.resultsLoading) {
            g.text(font, T.get("radio.searching"), rx, top + 2, 0xFF6E6E7C, false);
            return;
        }
        if (!rc.resultsErr.isBlank()) {
            g.text(font, font.plainSubstrByWidth(rc.resultsErr, rw), rx, top + 2, 0xFFFF7A7A, false);
            return;
        }
        List<RadioClient.Pick> list = rc.results;
        if (list.isEmpty()) {
            // An empty list with a blank result kind means no search has run yet, so nothing is
            // shown.
            if (!rc.resultsKind.isBlank())
                g.text(font, T.get("radio.nothing"), rx, top + 2, 0xFF6E6E7C, false);
            return;
        }
        int rowH = 22, viewH = bottom - top;
        resultScroll = Math.max(0, Math.min(Math.max(0, list.size() * rowH - viewH), resultScroll));
        int first = (int) (resultScroll / rowH);
        int y = top - (int) (resultScroll % rowH);
        for (int i = first; i < list.size() && y + rowH <= bottom + 1; i++, y += rowH) {
            if (y < top) continue;
            RadioClient.Pick p = list.get(i);
            String id = "res:" + i;
            float gl = hover(id, rx, y, rw, rowH - 2);
            PlayerTheme.rrect(g, rx, y, rw, rowH - 2, 5, PlayerTheme.argb(0xFFFFFF, (int) (22 * gl)));

            int tx = rx + 24;
            // the track's cover art, play triangle fading in on hover
            Tex art = null;
            if (!p.cover().isBlank()) {
                String key = "lunify-cover:" + p.cover();
                // Small covers are fetched remotely under the same key prefix; until loaded, a
                // note placeholder is drawn.
                CoverArt.offerRemote(key, p.cover());
                art = CoverArt.get(key);
            }
            if (art != null) g.texture(art, rx + 3, y + 2, 16, 16, 64, 1f);
            else {
                PlayerTheme.rrect(g, rx + 3, y + 2, 16, 16, 4, th.trackBg);
                g.text(font, "♪", rx + 8, y + 6, 0xFF6E6E7C, false);
            }
            // Past 0.3 glow, a dark overlay and play triangle fade in over the cover.
            if (gl > 0.3f) {
                PlayerTheme.rrect(g, rx + 3, y + 2, 16, 16, 4, PlayerTheme.argb(0x000000, (int) (150 * gl)));
                PlayerTheme.iconPlay(g, rx + 11, y + 10, 7, PlayerTheme.argb(0xFFFFFF, (int) (255 * gl)));
            }

            String dur = p.dur() > 0 ? fmt(p.dur()) : "";
            int dw = font.width(dur);
            // Title width leaves room for the cover, the duration and a 10 px gap.
            int tw = rw - 24 - dw - 10;
            g.text(font, font.plainSubstrByWidth(p.title(), tw), tx, y + 2, gl > 0.5f ? th.accent : 0xFFFFFFFF, false);
            g.text(font, font.plainSubstrByWidth(p.artist(), tw), tx, y + 11, 0xFF6E6E7C, false);
            if (!dur.isEmpty())
                g.text(font, dur, rx + rw - 6 - dw, y + 6, 0xFF6E6E7C, false);
            // The index is captured for the lambda; picks refer to the result's position in the
            // list.
            final int index = i;
            zones.add(new Zone(id, rx, y, rw, rowH - 2, true, () -> {
                rc.pick(r.id(), src, index);
                afterPick();
            }));
        }
        // Scrollbar shown only when the rows overflow, with a 14 px minimum thumb.
        if (list.size() * rowH > viewH) {
            int barH = Math.max(14, viewH * viewH / (list.size() * rowH));
            int barY = top + (int) ((viewH - barH) * (resultScroll / Math.max(1, list.size() * rowH - viewH)));
            PlayerTheme.rrect(g, rx + rw + 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    /** The server's station list; the one playing on this radio gets a mini equalizer. */
    private void drawStationList(Canvas g, Radio r, int top, int bottom) {
        // Lists the server's stations; clicking one tunes this radio to it.
        resultsTop = top;
        List<RadioClient.Station> list = rc.stations;
        if (list.isEmpty()) {
            g.text(font, T.get("radio.no_stations"), rx, top + 2, 0xFF6E6E7C, false);
            return;
        }
        int rowH = 20, viewH = bottom - top;
        resultScroll = Math.max(0, Math.min(Math.max(0, list.size() * rowH - viewH), resultScroll));
        int first = (int) (resultScroll / rowH);
        int y = top - (int) (resultScroll % rowH);
        double t = (System.nanoTime() - openedAt) / 1e9;
        for (int i = first; i < list.size() && y + rowH <= bottom + 1; i++, y += rowH) {
            if (y < top) continue;
            RadioClient.Station st = list.get(i);
            // A station is active only when the radio is on, its source is "station" and the
            // station id matches.
            boolean active = r.on() && "station".equals(r.src()) && st.id().equals(r.station());
            String id = "st:" + st.id();
            float gl = hover(id, rx, y, rw, rowH - 2);
            PlayerTheme.rrect(g, rx, y, rw, rowH - 2, 5, active
                    ? PlayerTheme.argb(th.accentRgb, 140) : PlayerTheme.argb(0xFFFFFF, (int) (6 + 30 * gl)));
            if (active) drawMiniEq(g, rx + 7, y + 5, 8, t);
            else g.text(font, "♪", rx + 7, y + 5, 0xFF6E6E7C, false);
            g.text(font, font.plainSubstrByWidth(st.name(), rw - 30), rx + 20, y + 5,
                    active || gl > 0.5f ? 0xFFFFFFFF : 0xFFB4B4C0, false);
            zones.add(new Zone(id, rx, y, rw, rowH - 2, true, () -> {
                // Sends the station command and returns to the now-playing tab.
                rc.act(r.id(), "station", st.id());
                afterPick();
            }));
        }
        if (list.size() * rowH > viewH) {
            int barH = Math.max(14, viewH * viewH / (list.size() * rowH));
            int barY = top + (int) ((viewH - barH) * (resultScroll / Math.max(1, list.size() * rowH - viewH)));
            PlayerTheme.rrect(g, rx + rw + 3, barY, 2, barH, 1, PlayerTheme.argb(0xFFFFFF, 50));
        }
    }

    // ---------- notice toast ----------

    private void drawNotice(Canvas g) {
        // A notice shows for 5 seconds and fades over the last second; at 4500 ms alpha is 0.5.
        String n = rc.notice;
        long age = System.currentTimeMillis() - rc.noticeAt;
        if (n.isBlank() || age > 5000) return;
        float a = age > 4000 ? 1f - (age - 4000) / 1000f : 1f;
        // Width follows the text but stays 40 px narrower than the panel.
        int w = Math.min(pw - 40, font.width(n) + 20);
        int x = px + (pw - w) / 2, y = py + ph - 54 - 20;
        PlayerTheme.rrect(g, x, y, w, 16, 8, PlayerTheme.argb(0x1A1033, (int) (230 * a)));
        PlayerTheme.ring(g, x, y, w, 16, 8, PlayerTheme.argb(th.accentRgb, (int) (160 * a)));
        g.text(font, font.plainSubstrByWidth(n, w - 16), x + 8, y + 4,
                PlayerTheme.argb(0xFFFFFF, (int) (255 * a)), false);
    }

    // ---------- tooltip ----------

    private void tooltip(Canvas g, String text) {
        // At most 260 px wide, placed right of and below the pointer, and pushed left to stay
        // inside the panel's right edge.
        int w = Math.min(260, font.width(text) + 12);
        int x = Math.min(mouseX + 10, px + pw - w - 4);
        int y = mouseY + 14;
        PlayerTheme.rrect(g, x, y, w, 14, 4, 0xF0100A1E);
        PlayerTheme.ring(g, x, y, w, 14, 4, PlayerTheme.argb(th.accentRgb, 120));
        g.text(font, font.plainSubstrByWidth(text, w - 10), x + 5, y + 3, 0xFFB4B4C0, false);
    }

    // ---------- helpers ----------

    private void center(Canvas g, String s, int cx, int y, int color) {
        g.text(font, s, cx - font.width(s) / 2, y, color, false);
    }

    /**
     * Eases the id's glow toward 1 inside the rectangle and toward 0 outside, at rate dt × 14
     * capped at 1 (about 22% per frame at dt 0.016). It stores and returns the result, so each
     * call advances the easing.
     */
    private float hover(String id, int x, int y, int w, int h) {
        boolean on = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float cur = glow.getOrDefault(id, 0f);
        float target = on ? 1f : 0f;
        cur += (target - cur) * Math.min(1f, dt * 14f);
        glow.put(id, cur);
        return cur;
    }

    /**
     * Reads the last stored glow without easing it further.
     */
    private boolean hovered(String id) {
        return glow.getOrDefault(id, 0f) > 0.5f;
    }

    /**
     * Negative input clamps to 0. For example, 65000 ms gives "1:05" and 3725000 ms gives
     * "1:02:05".
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : (s / 60) + ":" + String.format("%02d", s % 60);
    }

    // ---------- input ----------

    @Override
    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        // Only the left button is handled here.
        if (button != 0) return super.onClick(x, y, button, doubleClick);
        // Newest-first, so the topmost drawn control wins.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (!z.contains(x, y)) continue;
            // A disabled zone still returns true, swallowing the click, but plays no sound and
            // runs nothing.
            if (z.enabled()) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.35f));
                z.action().run();
            }
            return true;
        }
        return super.onClick(x, y, button, doubleClick);
    }

    @Override
    protected boolean onDrag(double x, double y, int button, double dx, double dy) {
        // Keeps hover tracking live during drags.
        mouseX = (int) x;
        mouseY = (int) y;
        if (draggingSeek) {
            // Maps the pointer across the last bar geometry and clamps it to 0..1; the width is
            // held at 1 or more.
            seekFrac = Math.max(0, Math.min(1, (x - seekX) / Math.max(1, (double) seekW)));
            return true;
        }
        return super.onDrag(x, y, button, dx, dy);
    }

    @Override
    protected boolean onRelease(double x, double y, int button) {
        if (draggingSeek) {
            draggingSeek = false;
            Radio r = selected();
            // Sends the position in ms as text; 0.25 of a 200000 ms track gives "50000".
            if (r != null && r.dur() > 0) rc.act(r.id(), "seek", Long.toString((long) (seekFrac * r.dur())));
            return true;
        }
        return super.onRelease(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // headphones listening: wheel over the player bar adjusts the room volume
        if (my >= playerBarTop && my < py + ph
                && Headphones.I.active()) {
            // One step of 0.05 per wheel notch, by sign only, while the headphones are active and
            // the pointer is between the bar top and the panel bottom.
            Headphones.I.setVolume(
                    Headphones.I.volume() + (float) Math.signum(sy) * 0.05f);
            return true;
        }
        if (view == View.MUSIC && mx >= rx && my > resultsTop && my < py + ph - 54) {
            // 22 px per notch; the next draw clamps the value.
            resultScroll -= sy * 22;
            return true;
        }
        // Left of the list edge, the wheel scrolls the radio list 24 px per notch; drawList()
        // clamps it.
        if (mx < px + 12 + lw) {
            listScroll -= sy * 24;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    protected boolean onKey(KeyInput event) {
        // the search field owns the keyboard while it's focused
        if (searchBox != null && searchBox.isFocused()) {
            int key = event.key();
            // Both Enter keys submit the field.
            if (key == Keys.ENTER || key == Keys.KP_ENTER) {
                submitField();
                return true;
            }
            return super.onKey(event); // field takes typing / escape
        }
        // player hotkeys (rebindable) keep working while this screen is open
        Hotkeys.Action a = Hotkeys.actionFor(event);
        // The radio hotkey closes the screen, so the same key both opens and closes it.
        if (a == Hotkeys.Action.OPEN_RADIO) {
            onClose();
            return true;
        }
        if (a != null) {
            // Other player hotkeys keep working and receive this screen.
            Hotkeys.perform(a, this);
            return true;
        }
        return super.onKey(event);
    }

    @Override
    public void onClose() {
        // The parent screen opens only after the closing animation completes.
        closeAnimated(() -> Game.open(parent));
    }

    @Override
    protected boolean animated() {
        return true;
    }

    @Override
    protected void backdrop(Canvas g, float visible) {
        int dim = PlayerTheme.current().dim;
        // Keeps the theme's dim colour and scales only its alpha by visible; alpha 128 at visible
        // 0.5 gives 64.
        g.fill(0, 0, width, height, (Math.round((dim >>> 24) * visible) << 24) | (dim & 0xFFFFFF));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
