package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.compat.Textures;

/**
 * Rounded rects and outline rings.
 *
 * Radii 1..3 are drawn from precomputed per-row insets as plain fills.
 * Larger radii (up to {@link #MAX_R}) are rasterised once into a mask
 * atlas texture (white, alpha on/off) and drawn as a NINE-SLICE: the four
 * corners blit their mask tinted with the colour, the edge strips and the
 * centre stretch between the corners.
 *
 * If the atlas texture cannot be created, large radii fall back to the
 * radius-3 fill route.
 */
public final class Shapes {
    private Shapes() {}

    /** Radii up to this use the plain fill route instead of the atlas. */
    private static final int SMALL_R = 3;
    /** Largest radius baked into the atlas. */
    private static final int MAX_R = 24;
    private static final int ATLAS = 512;

    private static final int[][] FILL_INSET = new int[SMALL_R + 1][];
    private static final int[][][] RING_RUNS = new int[SMALL_R + 1][][];

    static {
        for (int r = 1; r <= SMALL_R; r++) {
            boolean[] in = bits(r);
            int size = r * 2 + 1;

            FILL_INSET[r] = new int[r];
            RING_RUNS[r] = new int[r][];
            for (int y = 0; y < r; y++) {
                int first = 0;
                while (first < r && !in[y * size + first]) first++;
                FILL_INSET[r][y] = first;

                // ring runs: mask pixels with at least one empty 4-neighbour
                int a = -1, b = -1;
                for (int x = 0; x < r; x++) {
                    if (!in[y * size + x] || !edge(in, size, x, y)) continue;
                    if (a < 0) a = x;
                    b = x + 1;
                }
                RING_RUNS[r][y] = a < 0 ? new int[0] : new int[]{a, b};
            }
        }
    }

    /** Filled rounded rect; alpha < 0xFF renders translucently. */
    public static void fill(Canvas g, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        r = Math.max(0, Math.min(Math.min(r, MAX_R), Math.min(w, h) / 2));
        if (r == 0) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }
        if (r <= SMALL_R) {
            smallFill(g, x, y, w, h, r, argb);
            return;
        }
        Mask m = mask(r, false);
        if (m == null) {
            smallFill(g, x, y, w, h, Math.min(r, SMALL_R), argb);
            return;
        }
        nine(g, m, x, y, w, h, argb, true);
    }

    /** 1px rounded outline ring; the interior shows through. */
    public static void ring(Canvas g, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        r = Math.max(0, Math.min(Math.min(r, MAX_R), Math.min(w, h) / 2));
        if (r <= SMALL_R) {
            smallRing(g, x, y, w, h, r, argb);
            return;
        }
        Mask m = mask(r, true);
        if (m == null) {
            smallRing(g, x, y, w, h, SMALL_R, argb);
            return;
        }
        nine(g, m, x, y, w, h, argb, false);
    }

    /** Shadow for a rounded rect: the same fill moved down by {@code drop}. */
    public static void shadow(Canvas g, int x, int y, int w, int h, int r, int drop, int argb) {
        fill(g, x, y + drop, w, h, r, argb);
    }

    /** Solid small-radius rounded rect from precomputed per-row insets. */
    private static void smallFill(Canvas g, int x, int y, int w, int h, int r, int argb) {
        int[] inset = FILL_INSET[r];
        int row = 0;
        while (row < r) {
            int in = inset[row], end = row + 1;
            while (end < r && inset[end] == in) end++;
            g.fill(x + in, y + row, x + w - in, y + end, argb);
            g.fill(x + in, y + h - end, x + w - in, y + h - row, argb);
            row = end;
        }
        g.fill(x, y + r, x + w, y + h - r, argb);
    }

    /** Outline ring from the top inset plus mirrored edge runs per corner row.
     *  r=0 draws a flat 1px border. */
    private static void smallRing(Canvas g, int x, int y, int w, int h, int r, int argb) {
        if (r == 0) {
            g.fill(x, y, x + w, y + 1, argb);
            g.fill(x, y + h - 1, x + w, y + h, argb);
            g.fill(x, y + 1, x + 1, y + h - 1, argb);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
            return;
        }
        int[][] runs = RING_RUNS[r];
        int top = FILL_INSET[r][0];
        g.fill(x + top, y, x + w - top, y + 1, argb);
        g.fill(x + top, y + h - 1, x + w - top, y + h, argb);
        for (int row = 1; row < r; row++) {
            int[] run = runs[row];
            if (run.length == 0) continue;
            int a = run[0], b = run[1];
            g.fill(x + a, y + row, x + b, y + row + 1, argb);
            g.fill(x + w - b, y + row, x + w - a, y + row + 1, argb);
            g.fill(x + a, y + h - 1 - row, x + b, y + h - row, argb);
            g.fill(x + w - b, y + h - 1 - row, x + w - a, y + h - row, argb);
        }
        g.fill(x, y + r, x + 1, y + h - r, argb);
        g.fill(x + w - 1, y + r, x + w, y + h - r, argb);
    }

    /** Four corner blits, four stretched edge strips, and the centre
     *  (fill only - the ring's interior is the background and must stay). */
    private static void nine(Canvas g, Mask m, int x, int y, int w, int h, int argb, boolean solid) {
        int c = m.corner, u = m.u, v = m.v;
        int midW = w - c * 2, midH = h - c * 2;
        g.blit(atlas, x, y, c, c, u, v, c, c, ATLAS, argb);
        g.blit(atlas, x + w - c, y, c, c, u + c + 1, v, c, c, ATLAS, argb);
        g.blit(atlas, x, y + h - c, c, c, u, v + c + 1, c, c, ATLAS, argb);
        g.blit(atlas, x + w - c, y + h - c, c, c, u + c + 1, v + c + 1, c, c, ATLAS, argb);
        if (midW > 0) {
            g.blit(atlas, x + c, y, midW, c, u + c, v, 1, c, ATLAS, argb);
            g.blit(atlas, x + c, y + h - c, midW, c, u + c, v + c + 1, 1, c, ATLAS, argb);
        }
        if (midH > 0) {
            g.blit(atlas, x, y + c, c, midH, u, v + c, c, 1, ATLAS, argb);
            g.blit(atlas, x + w - c, y + c, c, midH, u + c + 1, v + c, c, 1, ATLAS, argb);
        }
        if (solid && midW > 0 && midH > 0)
            g.blit(atlas, x + c, y + c, midW, midH, u + c, v + c, 1, 1, ATLAS, argb);
    }

    private record Mask(int u, int v, int corner) {}

    private static final Mask[] FILLS = new Mask[MAX_R + 1];
    private static final Mask[] RINGS = new Mask[MAX_R + 1];
    private static Tex atlas;
    private static boolean atlasFailed;

    private static Mask mask(int r, boolean ring) {
        if (atlas == null && !atlasFailed) buildAtlas();
        return atlas == null ? null : (ring ? RINGS : FILLS)[r];
    }

    private static void buildAtlas() {
        int[] px = new int[ATLAS * ATLAS];
        int x = 0, y = 0, shelf = 0;
        for (int pass = 0; pass < 2; pass++) {
            boolean ring = pass == 1;
            // radii 0..3 are served by smallFill / smallRing
            for (int r = SMALL_R + 1; r <= MAX_R; r++) {
                int size = r * 2 + 1;
                if (x + size > ATLAS) {
                    x = 0;
                    y += shelf;
                    shelf = 0;
                }
                boolean[] in = bits(r);
                for (int py = 0; py < size; py++)
                    for (int px2 = 0; px2 < size; px2++) {
                        boolean on = in[py * size + px2] && (!ring || edge(in, size, px2, py));
                        px[(y + py) * ATLAS + x + px2] = on ? 0xFFFFFFFF : 0x00FFFFFF;
                    }
                (ring ? RINGS : FILLS)[r] = new Mask(x, y, r);
                x += size;
                shelf = Math.max(shelf, size);
            }
        }
        atlas = Textures.upload("shapes_atlas", px, ATLAS);
        atlasFailed = atlas == null;
    }

    /** Pixel mask of a (2r+1)-square with rounded corners: a corner pixel is on
     *  iff its centre lies within r - 0.35 of the corner's circle centre. */
    private static boolean[] bits(int r) {
        int size = r * 2 + 1;
        boolean[] in = new boolean[size * size];
        for (int py = 0; py < size; py++)
            for (int px = 0; px < size; px++) {
                float dx = Math.max(0, r - Math.min((px + 0.5f), (size - px - 0.5f)));
                float dy = Math.max(0, r - Math.min((py + 0.5f), (size - py - 0.5f)));
                in[py * size + px] = dx * dx + dy * dy <= (r - 0.35f) * (r - 0.35f) + 0.001f;
            }
        return in;
    }

    private static boolean edge(boolean[] in, int size, int x, int y) {
        return x == 0 || y == 0 || x == size - 1 || y == size - 1
                || !in[y * size + x - 1] || !in[y * size + x + 1]
                || !in[(y - 1) * size + x] || !in[(y + 1) * size + x];
    }
}
