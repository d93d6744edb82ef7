/*
 * Draws the HUD now-playing widget each frame. render takes a Snapshot (live, or with a demo
 * fallback in preview), decides visibility from the config and the show window, and eases a shared
 * alpha toward shown or hidden. It then hands off to one draw method per layout. Every layout
 * except HOTBAR sizes itself and calls Draw.begin; render then pops the canvas and publishes
 * Draw.lastBox as HudBounds.widget. lyricText is package-visible and is also used by the world
 * lyrics renderer.
 */
package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.model.LyricLine;

import java.util.List;

/**
 * The now-playing mini-player on the HUD, in the configured layout, position and scale.
 * With a timed show mode it appears when a song starts and before it ends; in a preview it
 * always shows (the demo track when nothing plays).
 */
public final class WidgetRenderer {

    /**
     * The inner margin that the boxed layouts add on each side.
     */
    private static final int PAD = 5;
    private static final int C_TITLE = 0xFFFFFF;
    private static final int C_SUB = 0xB4B4C0;
    private static final int C_DIM = 0x8A8A96;

    /**
     * Kept across frames for the fade; lastNanos 0 marks the first frame.
     */
    private static float alpha;
    private static long lastNanos;

    private WidgetRenderer() {}

    /** The text of lyric line {@code idx}, or "" outside the list (idx may be -1). */
    static String lyricText(List<LyricLine> lines, int idx) {
        if (lines == null || idx < 0 || idx >= lines.size()) return "";
        String t = lines.get(idx).text();
        return t == null ? "" : t.trim();
    }

    public static void render(Canvas c, boolean preview) {
        HudConfig cfg = HudConfig.get();
        // Cleared first so that any early return leaves no stale widget bounds.
        HudBounds.widget = null;

        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so a stall does not jump the fade.
        float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        Snapshot s = preview ? Snapshot.liveOrDemo() : Snapshot.live();
        boolean shown = s != null && (preview || (cfg.master && cfg.enabled && !Draw.hidden(cfg) && inWindow(cfg, s)));
        // Eases toward the target at 8 per second in and 4 out: at dt 0.05 from 0, alpha goes 0.4,
        // then 0.64; from 1 hidden, it goes 0.8.
        alpha += ((shown ? 1f : 0f) - alpha) * Math.min(1f, dt * (shown ? 8f : 4f));
        // A preview draws fully opaque, though the live alpha still keeps easing underneath.
        float a = preview ? 1f : alpha;
        if (s == null || a < 0.02f) {
            // Snaps to zero below 0.02 so the fade ends instead of creeping toward zero forever.
            if (!preview && a < 0.02f) alpha = 0f;
            return;
        }

        // HOTBAR draws straight in screen space, so it skips the box bookkeeping and the pop
        // below.
        if (cfg.layout == HudConfig.Layout.HOTBAR) {
            drawHotbar(c, cfg, s, a);
            return;
        }
        Draw.lastBox = null;
        switch (cfg.layout) {
            case CLASSIC -> drawClassic(c, cfg, s, a);
            case BAR -> drawBar(c, cfg, s, a);
            case COMPACT -> drawCompact(c, cfg, s, a);
            case VANILLA -> drawVanilla(c, cfg, s, a);
            default -> drawCard(c, cfg, s, a);
        }
        // Balances the transform pushed while the layout was placed, before its box is published.
        c.pop();
        HudBounds.widget = Draw.lastBox;
    }

    /** Timed show modes: the first and last seconds of a song, as configured. */
    private static boolean inWindow(HudConfig cfg, Snapshot s) {
        if (!cfg.showMode.timed()) return true;
        // Example: 10 seconds gives span 10000; position 4000 is in the start window, and a 200000
        // ms song at 192000 has 8000 left, which is in the end window.
        long span = cfg.showMode.seconds * 1000L;
        boolean start = cfg.showOnSongStart && s.posMs < span;
        // On-air streams never use the end window, since their remaining time is not used here.
        boolean end = cfg.showOnSongEnd && !s.onAir() && s.durationMs - s.posMs < span;
        return start || end;
    }

    private static int col(int rgb, float a) {
        return Draw.argb(rgb, Draw.a255(a));
    }

    /** The cover at {@code size}, or an accent tile with a note while it loads. */
    private static void cover(Canvas c, Snapshot s, int x, int y, int size, int accent, float a) {
        // The cover is offered every frame and drawn once CoverArt has a texture for the id; until
        // then the tile below stands in.
        if (s.coverUrl != null && !s.coverUrl.isBlank()) CoverArt.offerRemote(s.id, s.coverUrl);
        Tex tex = CoverArt.get(s.id);
        if (tex != null) {
            c.texture(tex, x, y, size, size, CoverArt.TEXTURE_SIZE, a);
        } else {
            // The placeholder tile uses the accent colour at alpha 90 scaled by the fade.
            Draw.roundedRect(c, x, y, size, size, 3, Draw.argb(accent, Math.round(90 * a)));
            c.text("♪", x + (size - c.textWidth("♪")) / 2, y + (size - c.lineHeight()) / 2 + 1, col(C_TITLE, a), false);
        }
    }

    /** The current synced line for the card, or null. */
    private static String cardLine(HudConfig cfg, Snapshot s) {
        // Only synced lyrics with card lyrics on give a line; an empty current line counts as
        // none.
        if (!cfg.cardLyrics || !s.synced) return null;
        String l = lyricText(s.lyrics, s.lyricIndex());
        return l.isEmpty() ? null : l;
    }

    private static void drawCard(Canvas c, HudConfig cfg, Snapshot s, float a) {
        int accent = cfg.accentRgb();
        int art = cfg.showCover ? 32 : 0;
        int textW = 120;
        String line = cardLine(cfg, s);
        // Example: with the cover, 5 + 32 + 6 + 120 + 5 = 168; without it, 130.
        int w = PAD + art + (art > 0 ? 6 : 0) + textW + PAD;
        // Example with a line height of 9: 5 + max(32, 28) + 5 = 42, plus 13 when a lyric line
        // shows.
        int h = PAD + Math.max(art, c.lineHeight() * 2 + 10) + PAD + (line != null ? c.lineHeight() + 4 : 0);
        int[] o = Draw.begin(c, cfg.anchor, cfg.offsetX, cfg.offsetY, cfg.scale, w, h, a);
        int x = o[0], y = o[1];
        Draw.panel(c, x, y, w, h, cfg.backgroundOpacity, a);
        if (art > 0) cover(c, s, x + PAD, y + PAD, art, accent, a);
        int tx = x + PAD + art + (art > 0 ? 6 : 0);
        c.text(c.trim(s.title, textW), tx, y + PAD, col(C_TITLE, a), true);
        c.text(c.trim(s.artist, textW), tx, y + PAD + c.lineHeight() + 1, col(C_SUB, a), false);
        int by = y + PAD + c.lineHeight() * 2 + 5;
        String time = cfg.showTimestamps ? s.timeLabel() : "";
        // The time label takes its width plus a 4 px gap out of the progress bar.
        int tw = time.isEmpty() ? 0 : c.textWidth(time) + 4;
        Draw.progress(c, tx, by + 2, textW - tw, 3, s.fraction(), accent, a);
        if (tw > 0) c.text(time, tx + textW - tw + 4, by - 1, col(C_DIM, a), false);
        if (line != null) {
            String t = c.trim(line, w - PAD * 2);
            c.text(t, x + (w - c.textWidth(t)) / 2, y + h - PAD - c.lineHeight() + 1, col(accent, a), true);
        }
    }

    private static void drawClassic(Canvas c, HudConfig cfg, Snapshot s, float a) {
        int accent = cfg.accentRgb();
        int art = cfg.showCover ? 24 : 0;
        int textW = 130;
        int w = PAD + art + (art > 0 ? 5 : 0) + textW + PAD;
        // The extra 3 px leave room for the 2 px progress bar along the bottom edge.
        int h = PAD + Math.max(art, c.lineHeight() * 2 + 2) + PAD + 3;
        int[] o = Draw.begin(c, cfg.anchor, cfg.offsetX, cfg.offsetY, cfg.scale, w, h, a);
        int x = o[0], y = o[1];
        // Opacity is a percentage turned into 0 to 255 and scaled by the fade: 50 % at full alpha
        // gives 128.
        c.rect(x, y, w, h, Draw.argb(0x000000, Math.round(255 * cfg.backgroundOpacity / 100f * a)));
        if (art > 0) cover(c, s, x + PAD, y + PAD, art, accent, a);
        int tx = x + PAD + art + (art > 0 ? 5 : 0);
        // Classic shows only the position, not the full time label.
        String time = cfg.showTimestamps ? Snapshot.fmt(s.posMs) : "";
        int tw = time.isEmpty() ? 0 : c.textWidth(time) + 4;
        c.text(c.trim(s.title, textW - tw), tx, y + PAD, col(C_TITLE, a), true);
        if (tw > 0) c.text(time, x + w - PAD - tw + 4, y + PAD, col(C_DIM, a), false);
        c.text(c.trim(s.artist, textW), tx, y + PAD + c.lineHeight() + 2, col(C_SUB, a), false);
        Draw.progress(c, x, y + h - 2, w, 2, s.fraction(), accent, a);
    }

    private static void drawBar(Canvas c, HudConfig cfg, Snapshot s, float a) {
        int accent = cfg.accentRgb();
        int w = 220;
        // The artist and dash are left out when the artist is blank.
        String label = s.artist.isBlank() ? s.title : s.title + " — " + s.artist;
        String time = cfg.showTimestamps ? s.timeLabel() : "";
        int tw = time.isEmpty() ? 0 : c.textWidth(time) + 6;
        int h = PAD + c.lineHeight() + 4 + 3 + PAD;
        int[] o = Draw.begin(c, cfg.anchor, cfg.offsetX, cfg.offsetY, cfg.scale, w, h, a);
        int x = o[0], y = o[1];
        Draw.panel(c, x, y, w, h, cfg.backgroundOpacity, a);
        // The title budget leaves out both paddings, the time width and the note prefix.
        c.text("♪ " + c.trim(label, w - PAD * 2 - tw - c.textWidth("♪ ")), x + PAD, y + PAD, col(C_TITLE, a), true);
        if (tw > 0) c.text(time, x + w - PAD - tw + 6, y + PAD, col(C_DIM, a), false);
        Draw.progress(c, x + PAD, y + h - PAD - 3, w - PAD * 2, 3, s.fraction(), accent, a);
    }

    private static void drawCompact(Canvas c, HudConfig cfg, Snapshot s, float a) {
        int accent = cfg.accentRgb();
        // Example: a title 100 px wide asks for 120 and fits between the 80 and 150 limits; longer
        // titles are trimmed to the 150 cap.
        int w = Math.min(150, Math.max(80, c.textWidth(s.title) + PAD * 2 + 10));
        int h = PAD + c.lineHeight() + 3 + 2 + PAD - 2;
        int[] o = Draw.begin(c, cfg.anchor, cfg.offsetX, cfg.offsetY, cfg.scale, w, h, a);
        int x = o[0], y = o[1];
        Draw.panel(c, x, y, w, h, cfg.backgroundOpacity, a);
        // A thin accent strip down the left edge, inset 3 px top and bottom.
        c.rect(x + 1, y + 3, 2, h - 6, col(accent, a));
        c.text(c.trim(s.title, w - PAD * 2 - 2), x + PAD + 2, y + PAD - 1, col(C_TITLE, a), true);
        Draw.progress(c, x + PAD + 2, y + h - PAD, w - PAD * 2 - 2, 2, s.fraction(), accent, a);
    }

    /** Like the game's own toasts: dark frame, accent title line, artist below. */
    private static void drawVanilla(Canvas c, HudConfig cfg, Snapshot s, float a) {
        int accent = cfg.accentRgb();
        // A fixed base size; Draw.begin still applies the configured scale.
        int w = 160, h = 32;
        int art = cfg.showCover ? 20 : 0;
        int[] o = Draw.begin(c, cfg.anchor, cfg.offsetX, cfg.offsetY, cfg.scale, w, h, a);
        int x = o[0], y = o[1];
        int bg = Math.round(255 * cfg.backgroundOpacity / 100f * a);
        c.rect(x, y, w, h, Draw.argb(0x202020, bg));
        c.rect(x + 1, y + 1, w - 2, h - 2, Draw.argb(0x101010, bg));
        if (art > 0) cover(c, s, x + 6, y + 6, art, accent, a);
        // tw is the room from the text start to 6 px short of the right edge.
        int tx = x + 6 + art + (art > 0 ? 6 : 0), tw = x + w - 6 - tx;
        c.text(c.trim(s.title, tw), tx, y + 7, col(accent, a), false);
        String sub = cfg.showTimestamps ? s.artist + "  " + s.timeLabel() : s.artist;
        c.text(c.trim(sub, tw), tx, y + 18, col(C_SUB, a), false);
    }

    /** One line above the hotbar (and the status bars when shown), where the game shows "Now playing". */
    private static void drawHotbar(Canvas c, HudConfig cfg, Snapshot s, float a) {
        String label = "♪ " + (s.artist.isBlank() ? s.title : s.artist + " — " + s.title)
                + (cfg.showTimestamps ? "  " + s.timeLabel() : "");
        // The label is trimmed to the screen width less 20, then centred.
        label = c.trim(label, c.screenWidth() - 20);
        int x = (c.screenWidth() - c.textWidth(label)) / 2;
        // Raised to 68 from the bottom when the status bars show, 46 otherwise.
        int y = c.screenHeight() - (Canvas.statusBarsVisible() ? 68 : 46);
        // The backdrop uses 60 % of the configured opacity and is skipped when that rounds to
        // zero.
        int bg = Math.round(255 * cfg.backgroundOpacity / 100f * a * 0.6f);
        if (bg > 0) c.rect(x - 3, y - 2, c.textWidth(label) + 6, c.lineHeight() + 3, Draw.argb(0x000000, bg));
        c.text(label, x, y, col(cfg.accentRgb(), a), true);
    }
}
