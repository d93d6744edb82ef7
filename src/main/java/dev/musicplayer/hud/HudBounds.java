package dev.musicplayer.hud;

import dev.musicplayer.config.HudConfig;

/**
 * Rectangles of the HUD elements drawn, in screen-pixel coordinates at the
 * moment of rendering.
 *
 * <p>Each box carries the state needed to round-trip a drag into the anchor
 * maths in {@link #place}: placement pushes inward from the chosen screen
 * region while the element grows outward.
 */
public final class HudBounds {
    public static volatile Box widget;
    public static volatile Box lyrics;
    public static volatile Box volume;
    public static volatile Box visualizer;

    private HudBounds() {
    }

    public static final class Box {
        /** Draw origin and size in screen pixels (scale applied). */
        public final int x, y, w, h;
        /** Size at scale 1 — the config's unit. */
        public final int rawW, rawH;
        public final float scale;

        Box(int x, int y, int w, int h, int rawW, int rawH, float scale) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rawW = rawW;
            this.rawH = rawH;
            this.scale = scale;
        }
    }

    /** Where a dragged element landed: the anchor plus offset as stored in config. */
    public static final class Placement {
        public final HudConfig.Anchor anchor;
        public final int offsetX, offsetY;

        Placement(HudConfig.Anchor anchor, int offsetX, int offsetY) {
            this.anchor = anchor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Inverse of {@code Draw#begin}'s placement: pick the anchor that the drop
     * point's screen region implies, then derive the offset that keeps the
     * element where it was dropped. Offsets grow inward from the anchored edge,
     * or are centre-relative on a centred axis, in the config's scale-1 unit.
     */
    public static Placement place(Box b, int screenW, int screenH, int newX, int newY) {
        // Keep the drop on-screen.
        newX = Math.max(0, Math.min(Math.max(0, screenW - b.w), newX));
        newY = Math.max(0, Math.min(Math.max(0, screenH - b.h), newY));
        int cx = newX + b.w / 2;
        int cy = newY + b.h / 2;
        int h = cx < screenW / 3 ? -1 : cx > screenW * 2 / 3 ? 1 : 0;
        int v = cy < screenH / 3 ? -1 : cy > screenH * 2 / 3 ? 1 : 0;
        HudConfig.Anchor a = HudConfig.Anchor.of(h, v);

        // Measure in the config's scale-1 unit.
        int sw = Math.round(screenW / b.scale);
        int sh = Math.round(screenH / b.scale);
        int x = Math.round(newX / b.scale);
        int y = Math.round(newY / b.scale);
        int ox = a.h < 0 ? x : a.h > 0 ? sw - b.rawW - x : x - (sw - b.rawW) / 2;
        int oy = a.v < 0 ? y : a.v > 0 ? sh - b.rawH - y : y - (sh - b.rawH) / 2;
        return new Placement(a, ox, oy);
    }
}
