/*
 * Shows a volume readout after each poke() and fades it out once the configured hold time has
 * passed. Each render call measures the time since the previous frame and checks whether the hold
 * window is open and the config allows the HUD. It then eases the shared static alpha toward 1 or
 * 0 and draws one of three layouts. The panel's drawn box is published to HudBounds.volume, which
 * is cleared first so it stays null on frames that draw nothing.
 */
package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;

/**
 * Draws the volume HUD — a temporary readout shown when the volume is raised
 * or lowered. Its visibility is purely event-driven: call {@link #poke()} to
 * show it, and it fades out on its own after the configured number of seconds.
 */
public final class VolumeRenderer {

    /**
     * Layout sizes, in HUD pixels, shared by all three styles.
     */
    private static final int PAD = 6;
    private static final int ICON_W = 13;
    private static final int ICON_H = 10;
    private static final int GAP = 6;

    private static final int C_TEXT = 0xFFFFFF;
    private static final int C_ICON = 0xE6E6EA;

    /** Fade 0..1, tracked across frames owned by this renderer only. */
    private static float alpha;
    /**
     * Time of the previous render call, or 0 before the first one, which makes the first frame's
     * dt 0.
     */
    private static long lastNanos;
    /** Monotonic time (ns) of the last volume change, or 0 when never poked. */
    private static long pokedAt;
    /**
     * Keeps the HUD hidden before any poke, since the initial pokedAt of 0 would not be a real
     * change time.
     */
    private static boolean poked;

    private VolumeRenderer() {}

    /** Shows (or extends) the display after a volume change. */
    public static void poke() {
        // Repeated pokes restart the hold window, so holding a volume key keeps the HUD up.
        pokedAt = System.nanoTime();
        poked = true;
    }

    public static void render(Canvas c, boolean preview) {
        HudConfig cfg = HudConfig.get();
        // Cleared before any early return so a hidden HUD leaves no stale bounds.
        HudBounds.volume = null;

        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long pause between frames cannot jump the fade in one step: a
        // 2 s gap still counts as 0.1.
        float dt = lastNanos == 0L ? 0f
                : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        // Example: with volumeSeconds = 2 and 1.5 s since the poke, inHold is true; at 2.0 s it
        // turns false.
        boolean inHold = poked && (now - pokedAt) / 1_000_000_000.0 < cfg.volumeSeconds;
        boolean shown = inHold && cfg.master && cfg.volumeEnabled && !Draw.hidden(cfg);

        float target = shown ? 1f : 0f;
        // Fades in faster than it fades out. At dt = 0.05, fading in covers 45% of the remaining
        // gap (0 becomes 0.45), while fading out covers only 20%.
        float fade = target > alpha ? 9f : 4f;
        alpha += (target - alpha) * Math.min(1f, dt * fade);
        // Preview draws at full opacity but leaves the real alpha easing underneath.
        float a = preview ? 1f : alpha;
        // Near-zero alpha counts as hidden and is snapped to 0, so the easing settles instead of
        // creeping toward zero forever.
        if (a < 0.02f) {
            if (!preview) {
                alpha = 0f;
            }
            return;
        }

        float vol = PlayerController.I.volume;
        int accent = cfg.accentRgb();
        // Reset so that HudBounds.volume below takes only a box recorded while drawing this
        // frame's style.
        Draw.lastBox = null;

        switch (cfg.volumeStyle) {
            case COMPACT -> drawCompact(c, cfg, vol, a, accent);
            case VERTICAL -> drawVertical(c, cfg, vol, a, accent);
            default -> drawBar(c, cfg, vol, a, accent);
        }
        HudBounds.volume = Draw.lastBox;
    }

    /** The volume as a 0..100 percentage label. */
    private static String percent(float vol) {
        // Example: 0.456 rounds to "46%".
        return Math.round(vol * 100f) + "%";
    }

    // ---- speaker icon ----------------------------------------------------

    /** Draws a speaker glyph with up to three lit sound waves chosen by the level, or a cross when muted. */
    private static void speaker(Canvas c, int x, int y, float vol, float a, int accent) {
        // The speaker body is greyed when the volume is muted.
        int body = Draw.argb(vol <= 0f ? 0x9A9AA8 : C_ICON, Draw.a255(a));
        // Cone + magnet, drawn in 1px pixel-art blocks.
        c.rect(x, y + 3, 3, 4, body);
        c.rect(x + 3, y + 2, 1, 6, body);
        c.rect(x + 4, y + 1, 1, 8, body);
        c.rect(x + 5, y, 1, 10, body);
        if (vol <= 0f) {
            int mute = Draw.argb(0xFF5A5A, Draw.a255(a));
            // Two five-pixel diagonals crossing at (10, 4) form the mute X.
            for (int i = 0; i < 5; i++) {
                c.rect(x + 8 + i, y + 2 + i, 1, 1, mute);
                c.rect(x + 8 + i, y + 6 - i, 1, 1, mute);
            }
            return;
        }
        int wave = Draw.argb(accent, Draw.a255(a));
        int faint = Draw.argb(0x55555F, Draw.a255(a));
        // Waves light at > 0, > 0.33 and > 0.66. At 0.5 the first two are lit and the third stays
        // faint.
        c.rect(x + 8, y + 3, 1, 4, vol > 0f ? wave : faint);
        c.rect(x + 10, y + 2, 1, 6, vol > .33f ? wave : faint);
        c.rect(x + 12, y + 1, 1, 8, vol > .66f ? wave : faint);
    }

    // ---- styles ------------------------------------------------------------

    /** Horizontal bar: [speaker] ▕███░░░▏ [100%]. */
    private static void drawBar(Canvas c, HudConfig cfg, float vol, float a, int accent) {
        int barW = 72;
        int barH = 4;
        // Space is reserved for the widest label, "100%", so the panel does not resize as the
        // digits change.
        int pct = cfg.volumePercent ? c.textWidth("100%") : 0;
        int w = PAD + ICON_W + GAP + barW + (pct > 0 ? GAP + pct : 0) + PAD;
        int h = PAD + Math.max(ICON_H, c.lineHeight()) + PAD;

        int[] o = Draw.begin(c, cfg.volumeAnchor, cfg.volumeOffsetX,
                cfg.volumeOffsetY, cfg.volumeScale, w, h, a);
        int x = o[0];
        int y = o[1];
        Draw.panel(c, x, y, w, h, cfg.volumeBackground, a);
        // An accent strip along the left edge, inset 4 px from the top and bottom.
        c.rect(x + 1, y + 4, 2, h - 8, Draw.argb(accent, Draw.a255(a)));

        speaker(c, x + PAD, y + (h - ICON_H) / 2, vol, a, accent);
        Draw.progress(c, x + PAD + ICON_W + GAP, y + (h - barH) / 2,
                barW, barH, vol, accent, a);
        if (pct > 0) {
            String label = percent(vol);
            // Right-aligned against the padding, so shorter labels shift right within the reserved
            // space.
            c.text(label, x + w - PAD - c.textWidth(label),
                    y + (h - c.lineHeight()) / 2 + 1, Draw.argb(C_TEXT, Draw.a255(a)), true);
        }
        c.pop();
    }

    /** Icon badge with the percentage beside it. */
    private static void drawCompact(Canvas c, HudConfig cfg, float vol, float a, int accent) {
        int pct = cfg.volumePercent ? c.textWidth("100%") : 0;
        int contentH = Math.max(ICON_H, c.lineHeight());
        int w = PAD + ICON_W + (pct > 0 ? GAP + pct : 0) + PAD;
        int h = PAD + contentH + PAD;

        int[] o = Draw.begin(c, cfg.volumeAnchor, cfg.volumeOffsetX,
                cfg.volumeOffsetY, cfg.volumeScale, w, h, a);
        int x = o[0];
        int y = o[1];
        Draw.panel(c, x, y, w, h, cfg.volumeBackground, a);

        speaker(c, x + PAD, y + (h - ICON_H) / 2, vol, a, accent);
        if (pct > 0) {
            String label = percent(vol);
            c.text(label, x + w - PAD - c.textWidth(label),
                    y + (h - c.lineHeight()) / 2 + 1, Draw.argb(C_TEXT, Draw.a255(a)), true);
        }
        c.pop();
    }

    /** A slim tall track that fills from the bottom up, with the percentage below. */
    private static void drawVertical(Canvas c, HudConfig cfg, float vol, float a, int accent) {
        int trackW = 4;
        int trackH = 56;
        int pct = cfg.volumePercent ? c.textWidth("100%") : 0;
        // Wide enough for the icon or the label, whichever is wider.
        int w = PAD + Math.max(ICON_W, pct) + PAD;
        int h = PAD + ICON_H + GAP + trackH + (pct > 0 ? GAP + c.lineHeight() : 0) + PAD;

        int[] o = Draw.begin(c, cfg.volumeAnchor, cfg.volumeOffsetX,
                cfg.volumeOffsetY, cfg.volumeScale, w, h, a);
        int x = o[0];
        int y = o[1];
        Draw.panel(c, x, y, w, h, cfg.volumeBackground, a);

        speaker(c, x + (w - ICON_W) / 2, y + PAD, vol, a, accent);

        int tx = x + (w - trackW) / 2;
        int ty = y + PAD + ICON_H + GAP;
        Draw.roundedRect(c, tx, ty, trackW, trackH, trackW / 2,
                Draw.argb(0x3A3A44, Math.round(200 * a)));
        // Clamped to the track. Example: a volume of 0.5 fills 28 of 56 px, drawn up from the
        // bottom.
        int fill = Math.round(trackH * Math.max(0f, Math.min(1f, vol)));
        // No fill is drawn at 0%, so no zero-height rectangle is drawn.
        if (fill > 0) {
            Draw.roundedRect(c, tx, ty + trackH - fill, trackW, fill,
                    trackW / 2, Draw.argb(accent, Draw.a255(a)));
        }
        if (pct > 0) {
            String label = percent(vol);
            c.text(label, x + (w - c.textWidth(label)) / 2, ty + trackH + GAP,
                    Draw.argb(C_TEXT, Draw.a255(a)), true);
        }
        c.pop();
    }
}
