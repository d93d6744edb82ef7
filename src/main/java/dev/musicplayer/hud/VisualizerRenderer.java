/*
 * Draws a per-frame audio visualizer onto the HUD canvas. Each render call advances the shared
 * Visualizer and eases a fade alpha by the elapsed frame time. It then lays out bars, blocks,
 * mirrored columns or a wave inside a padded box positioned through Draw.begin. The static alpha
 * and lastNanos carry state between calls, so render is meant to run once per frame. column draws
 * each vertical strip with a partly transparent top pixel, and color and hsv pick each bar's
 * palette colour.
 */
package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.viz.Visualizer;

/**
 * Draws the music visualizer from the {@link Visualizer} levels, with per-bar
 * peak caps and a fade-in/out.
 */
public final class VisualizerRenderer {

    private static final int PAD = 4;

    /**
     * Shared across frames; its levels and peaks arrays are read only after update has run for the
     * current frame.
     */
    private static final Visualizer VIZ = new Visualizer();

    /**
     * Fade level carried between frames; reset to 0 while hidden so the next appearance fades in
     * from nothing.
     */
    private static float alpha;
    /**
     * Zero means no earlier frame has been seen.
     */
    private static long lastNanos;

    private VisualizerRenderer() {}

    public static void render(Canvas c, boolean preview) {
        HudConfig cfg = HudConfig.get();
        // Cleared first so frames that return early publish no bounds.
        HudBounds.visualizer = null;

        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a long stall cannot jump the fade; the
        // first frame gets 0.
        float dt = lastNanos == 0L ? 0f
                : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        boolean wanted = cfg.master && cfg.vizEnabled && !Draw.hidden(cfg);
        // Preview draws even when the visualizer is switched off.
        if (!wanted && !preview) {
            alpha = 0f;
            return;
        }

        VIZ.update(cfg.vizBars, cfg.vizSensitivity, cfg.vizSmoothing,
                cfg.vizAutoSens, preview, cfg.vizStereo);

        // Fade: visible while the music is live, or always when idle hiding is
        // off; fades in faster than it fades out.
        boolean shown = VIZ.live() || !cfg.vizHideIdle;
        float target = shown ? 1f : 0f;
        // At dt 0.016 a fade-in closes 12.8% of the remaining gap per frame, a fade-out only 3.2%.
        float fade = target > alpha ? dt * 8f : dt * 2f;
        alpha += (target - alpha) * Math.min(1f, fade);
        float a = preview ? 1f : alpha;
        if (a < 0.02f) {
            return;
        }

        int n = cfg.vizBars;
        int bw = cfg.vizBarWidth;
        int gap = cfg.vizGap;
        // With 16 bars of width 3 and gap 1 this is 48 + 15 = 63 pixels.
        int barsW = n * bw + (n - 1) * gap;
        int h = cfg.vizHeight;
        int w = barsW + PAD * 2;
        int hh = h + PAD * 2;

        int[] origin = Draw.begin(c, cfg.vizAnchor, cfg.vizOffsetX, cfg.vizOffsetY,
                cfg.vizScale, w, hh, a);
        int x0 = origin[0] + PAD;
        int y0 = origin[1] + PAD;

        if (cfg.vizBackground > 0) {
            Draw.panel(c, origin[0], origin[1], w, hh, cfg.vizBackground, a);
        }

        float[] levels = VIZ.levels();
        float[] peaks = VIZ.peaks();
        int accent = cfg.accentRgb();
        // vizOpacity is a percentage, scaled further by the fade.
        int barAlpha = Draw.a255(a * cfg.vizOpacity / 100f);

        // Bars grow upward unless set to DOWN, or set to AUTO with an anchor
        // whose vertical part is negative.
        boolean down = cfg.vizDirection == HudConfig.VizDirection.DOWN
                || cfg.vizDirection == HudConfig.VizDirection.AUTO
                && cfg.vizAnchor.v < 0;

        if (cfg.vizStyle == HudConfig.VizStyle.WAVE) {
            drawWave(c, cfg, levels, x0, y0, barsW, h, accent, barAlpha, now, down);
        } else {
            for (int i = 0; i < n; i++) {
                int bx = x0 + i * (bw + gap);
                float level = levels[i];
                float barH = level * h;
                int rgb = color(cfg.vizColor, accent, i, n, level, now);
                switch (cfg.vizStyle) {
                    case BLOCKS -> { // vertically quantised segments
                        int col = Draw.argb(rgb, barAlpha);
                        // Blocks are 2-pixel segments every 3 rows; a bar height of 8.4 rounds to
                        // 8 and gives segments at rows 0, 3 and 6.
                        int rows = Math.round(barH);
                        for (int s = 0; s + 2 <= rows; s += 3) {
                            c.rect(bx, down ? y0 + s : y0 + h - s - 2, bw, 2, col);
                        }
                    }
                    case MIRROR -> { // grows symmetrically from the centre line
                        // The 0.5 floor leaves a faint sliver on both sides of the centre line for
                        // a silent bar.
                        float half = Math.max(0.5f, barH / 2f);
                        int mid = y0 + h / 2;
                        column(c, bx, bw, mid, half, rgb, barAlpha, false);
                        column(c, bx, bw, mid, half, rgb, barAlpha, true);
                    }
                    default -> // BARS
                        column(c, bx, bw, down ? y0 : y0 + h, barH, rgb, barAlpha, down);
                }

                if (cfg.vizPeaks && cfg.vizStyle != HudConfig.VizStyle.MIRROR) {
                    // The cap row is clamped to h - 1 so it stays inside the box.
                    int py = Math.min(h - 1, Math.round(peaks[i] * h));
                    c.rect(bx, down ? y0 + py : y0 + h - py - 1, bw, 1,
                            Draw.argb(0xFFFFFF, Math.round(barAlpha * 0.85f)));
                }
            }
        }
        HudBounds.visualizer = Draw.lastBox;
        c.pop();
    }

    /** Draws one vertical column, with fractional-pixel top for smooth motion. */
    private static void column(Canvas c, int x, int w, int base, float height,
                               int rgb, int barAlpha, boolean down) {
        // A height of 5.4 draws 5 solid rows plus one pixel at 40% of barAlpha; fractions of 0.02
        // or less are skipped.
        int whole = (int) height;
        float frac = height - whole;
        if (whole > 0) {
            c.rect(x, down ? base : base - whole, w, whole,
                    Draw.argb(rgb, barAlpha));
        }
        if (frac > 0.02f) {
            c.rect(x, down ? base + whole : base - whole - 1, w, 1,
                    Draw.argb(rgb, Math.round(barAlpha * frac)));
        }
    }

    /** Draws a smooth curve through the band levels as stacked strips. */
    private static void drawWave(Canvas c, HudConfig cfg, float[] levels, int x0,
                                 int y0, int barsW, int h, int accent, int barAlpha,
                                 long now, boolean down) {
        int n = levels.length;
        for (int px = 0; px < barsW; px++) {
            // Maps the pixel column to a fractional band index: with barsW 63 and 16 bands, px 31
            // gives 7.5, blending bands 7 and 8 equally.
            float pos = n == 1 ? 0f : (float) px / Math.max(1, barsW - 1) * (n - 1);
            int idx = (int) pos;
            float fr = pos - idx;
            float t = (1 - (float) Math.cos(fr * Math.PI)) / 2f; // cosine smoothing
            // The clamp lets the last pixel, where idx is n - 1, reuse the final band.
            float level = levels[idx] * (1 - t) + levels[Math.min(n - 1, idx + 1)] * t;
            float curve = level * h;
            if (curve > 0.02f) {
                int rgb = color(cfg.vizColor, accent,
                        idx, n, level, now);
                // The body is a 1-pixel column drawn at 55% of barAlpha.
                column(c, x0 + px, 1, down ? y0 : y0 + h, curve, rgb,
                        Math.round(barAlpha * 0.55f), down);
                // The top pixel of the curve is drawn at full barAlpha as an outline, clamped
                // inside the box.
                int thick = Math.min(h - 1, (int) curve);
                c.rect(x0 + px, down ? y0 + thick : y0 + h - thick - 1, 1, 1, Draw.argb(rgb, barAlpha));
            }
        }
    }

    /** Chooses a bar colour for the configured palette. */
    private static int color(HudConfig.VizColor mode, int accent, int i, int n,
                             float level, long now) {
        return switch (mode) {
            case ACCENT -> accent;
            // The hue spreads across the bands and drifts by one full cycle every 8 seconds.
            case RAINBOW -> hsv(i / (float) n + (now / 8_000_000_000f), 0.65f, 1f);
            case WHITE -> 0xFFFFFF;
            // Default gradient from the accent toward white, reaching 75% white at level 1.
            default -> Draw.lerpRgb(accent, 0xFFFFFF, Math.min(1f, level * 0.75f));
        };
    }

    /** Converts an HSV colour (h in [0,1]) to an opaque 0xRRGGBB value. */
    private static int hsv(float h, float s, float v) {
        // Wraps the hue into [0,1) and then into six sectors; h = 1.25 gives 1.5, so sector 1 with
        // f = 0.5.
        h = (h - (float) Math.floor(h)) * 6f;
        int i = (int) h;
        float f = h - i;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }
}
