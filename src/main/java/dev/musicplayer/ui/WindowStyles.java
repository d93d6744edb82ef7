package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.config.PlayerConfig.WindowStyle;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.CoverArt;
import dev.musicplayer.model.Track;

import static dev.musicplayer.ui.PlayerTheme.argb;
import static dev.musicplayer.ui.PlayerTheme.mix;

/**
 * Animated procedural window-background styles. {@link #paint} fills the
 * card over its solid rounded fill and {@link #border} draws the animated
 * 1px stroke.
 *
 * <p>Everything is drawn with solid per-frame-colored quads. All motion is a
 * pure function of {@code System.nanoTime()}, so no state needs to be kept.
 * The content is quantized into 10x5 blocks to keep the filled quad count
 * low; the star/border accents are cheap.
 */
final class WindowStyles {

    private WindowStyles() {}

    /** Block size (gui px) of the procedural background; inner axis wider. */
    private static final int CW = 10, CH = 5;

    /**
     * Fixed time origin, so every frame computes its animation time from the same point and no
     * per-frame state is stored.
     */
    private static final long START = System.nanoTime();

    // Curated fixed stops (0xRRGGBB).
    private static final int[] LUNAR = {0x9B7BFF, 0x5CE1FF, 0x6A4BFF, 0xC59BFF};
    private static final int[] AURORA = {0x4BFFB0, 0x5CE1FF, 0x9B7BFF, 0xFF6AD5, 0x4BFFB0};
    private static final int[] SUNSET = {0xFF6A3D, 0xFF3F8E, 0x9B3DFF, 0xFFB347};
    private static final int[] OCEAN = {0x0A84FF, 0x00C2C7, 0x2EE6A6, 0x3B5BDB};
    private static final int[] SAKURA = {0xFF9EC7, 0xFFC4E1, 0xC79BFF, 0xFF7AA8};
    private static final int[] FOREST = {0x2ECC71, 0x16A085, 0xA3E635, 0x0E7C61};
    private static final int[] EMBER = {0xFF4D2E, 0xFFB000, 0xFF2E63, 0xFF7A00};
    private static final int[] NEON = {0xFF2BD6, 0x00F0FF, 0x7CFF00, 0xFFE600};
    private static final int[] GALAXY = {0x5B2EA6, 0xB03A8C, 0x2A5CB8, 0x1A1446};
    private static final int[] HOLO = {0xFF8AD8, 0x8AD8FF, 0x8AFFC1, 0xFFF38A, 0xC08AFF};

    /**
     * Paint the style into the card rect; no-op for {@link WindowStyle#CLASSIC}.
     * Call BEFORE the border so the stroke stays on top.
     */
    static void paint(Canvas g, int x, int y, int w, int h, int radius, int accentRgb) {
        PlayerConfig pc = PlayerConfig.get();
        WindowStyle st = pc.windowStyle;
        if (st == null || st == WindowStyle.CLASSIC) {
            return;
        }
        double t = (System.nanoTime() - START) / 1e9;
        // windowOpacity is read as a percentage and scales every alpha below, so 0 skips every
        // block fill.
        float opacity = pc.windowOpacity / 100f;
        int[] pal = palette(st, accentRgb);
        // Animation speed: NEON/HOLO are the lively brights; the rest stay slow.
        float speed = (st == WindowStyle.NEON || st == WindowStyle.HOLO) ? 0.09f : 0.05f;
        // Peak per-block alpha per style.
        int base = st == WindowStyle.GALAXY ? 110 : st == WindowStyle.HOLO ? 60 : 78;
        // Corner inset keeps everything inside the rounded corners.
        int r = Math.max(2, radius + 1);
        // Rows start at 1 and stop before h - 1, leaving the outer pixel rows for the border
        // stroke.
        for (int cy = 1; cy < h - 1; cy += CH) {
            // The last row of blocks is clipped so it ends at h - 1 instead of overrunning the
            // card.
            int ch = Math.min(CH, (h - 1) - cy);
            // The block's widest-inset row: its top one in the top corners, its bottom one in the bottom corners.
            int inset = 1 + Math.max(cornerInset(cy, h, r), cornerInset(cy + ch - 1, h, r));
            float v = cy / (float) h;
            float fade = 1f - 0.55f * v;          // flowing gradient darkens toward the bottom
            for (int cx = inset; cx < w - inset; cx += CW) {
                int cw = Math.min(CW, (w - inset) - cx);
                float u = cx / (float) w;
                // Flowing diagonal gradient + gentle sine rolls drifting over time.
                double phase = u * 0.9 + v * 0.45 + t * speed
                        + 0.08 * Math.sin(u * 7 + t * 0.7) + 0.06 * Math.sin(v * 9 - t * 0.5);
                int c = sample(pal, (float) phase);
                float wave = 0.6f + 0.4f * (float) Math.sin(u * 5.5 - v * 3 + t * 0.9);
                int a = Math.round(base * fade * wave * opacity);
                // Periodic comet sweep — a bright diagonal band crossing the window.
                double sweep = (t * 0.16) % 1.6 - 0.3;
                double d = Math.abs(u * 0.8 + v * 0.4 - sweep);
                if (d < 0.09) {
                    // k is 1 at the band centre and falls to 0 at its edge.
                    float k = (float) (1 - d / 0.09);
                    c = mix(c, 0xFFFFFF, 0.55f * k);
                    a += Math.round((st == WindowStyle.HOLO ? 50 : 26) * k * opacity);
                }
                // Blocks that end up fully transparent are not filled.
                if (a > 0) {
                    g.fill(x + cx, y + cy, x + cx + cw, y + cy + ch, argb(c, a));
                }
            }
        }
        if (st == WindowStyle.GALAXY) {
            stars(g, x, y, w, h, r, t, opacity);
        }
    }

    /**
     * Draw the animated border for the configured style; returns false for
     * {@link WindowStyle#CLASSIC} so the caller keeps its flat stroke. The
     * gradient runs around the perimeter (split into corner-free top/
     * bottom/side segments) with a drifting offset; HOLO/NEON add a faint
     * bloom ring just outside.
     */
    static boolean border(Canvas g, int x, int y, int w, int h, int radius, int accentRgb) {
        WindowStyle st = PlayerConfig.get().windowStyle;
        if (st == null || st == WindowStyle.CLASSIC) {
            return false;
        }
        double t = (System.nanoTime() - START) / 1e9;
        int[] pal = palette(st, accentRgb);
        boolean bright = st == WindowStyle.NEON || st == WindowStyle.HOLO;
        int alpha = bright ? 230 : 120;
        int r = Math.max(2, radius + 1);
        double run = t * (bright ? 0.25 : 0.08);
        // Segments run from r to w - r in 4px steps, so the rounded corners get no border quads.
        for (int cx = r; cx < w - r; cx += 4) {
            int cw = Math.min(4, (w - r) - cx);
            float u = cx / (float) w;
            g.fill(x + cx, y, x + cx + cw, y + 1, argb(sample(pal, (float) (u + run)), alpha));
            // sample keeps only the fractional part, so these offsets only shift phase. Using 1.5
            // - u makes the bottom edge run opposite to the top.
            g.fill(x + cx, y + h - 1, x + cx + cw, y + h, argb(sample(pal, (float) (1.5 - u + run)), alpha));
            if (bright) {
                // The bloom ring sits one pixel outside the card rect, above the top edge and
                // below the bottom edge.
                g.fill(x + cx, y - 1, x + cx + cw, y, argb(sample(pal, (float) (u + run)), 70));
                g.fill(x + cx, y + h, x + cx + cw, y + h + 1, argb(sample(pal, (float) (1.5 - u + run)), 70));
            }
        }
        for (int cy = r; cy < h - r; cy += 4) {
            int ch = Math.min(4, (h - r) - cy);
            float v = cy / (float) h;
            g.fill(x, y + cy, x + 1, y + cy + ch, argb(sample(pal, (float) (2.5 - v + run)), alpha));
            g.fill(x + w - 1, y + cy, x + w, y + cy + ch, argb(sample(pal, (float) (1f + v + run)), alpha));
            if (bright) {
                g.fill(x - 1, y + cy, x, y + cy + ch, argb(sample(pal, (float) (2.5 - v + run)), 70));
                g.fill(x + w, y + cy, x + w + 1, y + cy + ch, argb(sample(pal, (float) (1f + v + run)), 70));
            }
        }
        return true;
    }

    // --- palettes -------------------------------------------------------

    private static int[] palette(WindowStyle st, int accentRgb) {
        return switch (st) {
            case LUNAR -> LUNAR;
            case AURORA -> AURORA;
            case SUNSET -> SUNSET;
            case OCEAN -> OCEAN;
            case SAKURA -> SAKURA;
            case FOREST -> FOREST;
            case EMBER -> EMBER;
            case NEON -> NEON;
            case GALAXY -> GALAXY;
            case HOLO -> HOLO;
            case COVER -> coverPalette(accentRgb);
            case ACCENT -> new int[]{accentRgb, mix(accentRgb, 0xFFFFFF, 0.35f), mix(accentRgb, 0x000000, 0.35f)};
            // Any other non-CLASSIC style falls back to the LUNAR stops.
            default -> LUNAR;
        };
    }

    /** The current track's cover color, spread into a small palette. */
    private static int[] coverPalette(int accentRgb) {
        Track t = PlayerController.I.current;
        // -1 means the cover has not been sampled yet.
        int c = t == null ? -1 : CoverArt.accent(t.id());
        if (t != null && c < 0 && t.coverUrl() != null) {
            CoverArt.offerRemote(t.id(), t.coverUrl()); // async sampler fills CoverArt.accent
        }
        if (c < 0) {
            c = accentRgb; // no cover yet -> the theme accent
        }
        // Widen the cover's hue into a small spread so the flow has directions
        // to move in.
        return new int[]{c, mix(c, 0xFFFFFF, 0.30f), mix(c, accentRgb, 0.50f), mix(c, 0x000000, 0.30f)};
    }

    /** Sample the looping gradient through {@code pal} at cycle position x. */
    private static int sample(int[] pal, float x) {
        // f is in [0, 1) even for negative x. For example, x = -0.25 gives f = 0.75.
        float f = x - (float) Math.floor(x);
        float p = f * pal.length;
        // The modulo covers f rounding up to 1.0 in float, for example with x = -1e-9f, where p
        // would equal pal.length. pal must not be empty.
        int i = ((int) p) % pal.length;
        // The last stop blends back into the first, so the gradient loops. With 4 stops and x =
        // 0.3, p = 1.2 mixes pal[1] into pal[2] by 0.2.
        return mix(pal[i], pal[(i + 1) % pal.length], p - (int) p);
    }

    // --- geometry helpers -----------------------------------------------

    /** Horizontal inset for row {@code cy} so fills stay in the rounded arc. */
    private static int cornerInset(int cy, int h, int r) {
        // dy is how far the row reaches into the top or bottom corner band. It is 0 for rows
        // between the corners.
        int dy = cy < r ? r - cy : cy > h - 1 - r ? cy - (h - 1 - r) : 0;
        if (dy <= 0) {
            return 0;
        }
        // For r = 6, row 0 gives dy = 6 and an inset of 6. Row 3 gives 6 - sqrt(27) ≈ 0.8, which
        // rounds up to 1.
        return (int) Math.ceil(r - Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    /** Deterministic twinkling stars for GALAXY. */
    private static void stars(Canvas g, int x, int y, int w, int h, int r, double t, float opacity) {
        // The seed is fixed, so stars land in the same places every frame and only their twinkle
        // changes.
        long seed = 2685821657736338717L;
        for (int i = 0; i < 70; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The unsigned shift keeps the value non-negative. Math.max(1, ...) avoids a modulo by
            // zero on cards no wider than 2r.
            int sx = r + (int) ((seed >>> 33) % Math.max(1, w - 2 * r));
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int sy = r + (int) ((seed >>> 33) % Math.max(1, h - 2 * r));
            // There are six twinkle rates, and the i * 2.3 offset keeps stars out of step.
            double tw = 0.5 + 0.5 * Math.sin(t * (0.7 + (i % 6) * 0.3) + i * 2.3);
            // Squaring tw makes the bright peaks short. Alpha ranges from 20 to 140 before opacity
            // is applied.
            int a = Math.round((float) (20 + 120 * tw * tw) * opacity);
            g.fill(x + sx, y + sy, x + sx + 1, y + sy + 1, argb(0xFFFFFF, a));
        }
    }
}
