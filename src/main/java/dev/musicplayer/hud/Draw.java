package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.ui.Shapes;

/**
 * Drawing atoms shared by the HUD widgets: ARGB with an alpha override, rounded
 * rectangles, pill progress bars, and anchor-relative placement.
 */
final class Draw {
    /**
     * Placement of the element being drawn — set by {@link #begin}.
     * Render-thread only.
     */
    static HudBounds.Box lastBox;

    /** Widget-wide hide rules: hide while a GUI is open or the player list is held. */
    static boolean hidden(HudConfig cfg) {
        return (cfg.hideWithGui && Game.guiOpen()) || (cfg.hideOnTab && Game.playerListHeld());
    }

    private Draw() {
    }

    static int argb(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    static int a255(float alpha) {
        return Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
    }

    /** Linear blend between two 0xRRGGBB colours. */
    static int lerpRgb(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    static float clampScale(float s) {
        return Math.max(0.5F, Math.min(2.0F, s));
    }

    /** Ease-out cubic. {@code t} is clamped to 0..1. */
    static float easeOut(float t) {
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    /**
     * Anchor-relative placement: the configured offset pushes inward from the
     * chosen screen region, measured in scaled gui pixels, and the element
     * grows away from the edge. Also records {@link #lastBox} in screen pixels
     * and slides the element in from its anchored edge while fading in.
     * Returns the unscaled draw origin.
     */
    static int[] begin(Canvas c, HudConfig.Anchor anchor, int ox, int oy, float scale, int w, int h, float alpha) {
        scale = clampScale(scale);
        int sw = Math.round(c.screenWidth() / scale);
        int sh = Math.round(c.screenHeight() / scale);
        int x = anchor.h < 0 ? ox : anchor.h > 0 ? sw - w - ox : (sw - w) / 2 + ox;
        int y = anchor.v < 0 ? oy : anchor.v > 0 ? sh - h - oy : (sh - h) / 2 + oy;
        lastBox = new HudBounds.Box(Math.round(x * scale), Math.round(y * scale),
                Math.round(w * scale), Math.round(h * scale), w, h, scale);
        // Appear slide: 8 gui-px travel from the element's anchored edge.
        int slide = Math.round((1f - alpha) * 8f);
        if (anchor.h != 0) x += anchor.h < 0 ? -slide : slide;
        else y += anchor.v <= 0 ? -slide : slide;
        c.push(scale);
        return new int[]{x, y};
    }

    /** Filled rounded rectangle; the corner radius is capped at 3. */
    static void roundedRect(Canvas c, int x, int y, int w, int h, int r, int argb) {
        Shapes.fill(c, x, y, w, h, Math.min(r, 3), argb);
    }

    static void roundedOutline(Canvas c, int x, int y, int w, int h, int r, int argb) {
        Shapes.ring(c, x, y, w, h, Math.min(r, 3), argb);
    }

    /** The configured dark rounded background with a faint outline. */
    static void panel(Canvas c, int x, int y, int w, int h, int opacity, float alpha) {
        int a = Math.round(255f * (opacity / 100f) * alpha);
        roundedRect(c, x, y, w, h, 2, argb(0x111111, a));
        roundedOutline(c, x, y, w, h, 2, argb(0xFFFFFF, Math.round(a * 0.12f)));
    }

    /** A pill-rounded progress bar: track + accent fill. */
    static void progress(Canvas c, int x, int y, int w, int h, double fraction, int accentRgb, float alpha) {
        if (w <= 2) return; // too narrow to draw anything legible
        int filled = (int) Math.round(w * Math.max(0.0, Math.min(1.0, fraction)));
        int track = argb(0x3A3A44, Math.round(200 * alpha));
        int fill = argb(accentRgb, a255(alpha));
        if (h >= 3) {
            roundedRect(c, x, y, w, h, h / 2, track);
            if (filled > 1) roundedRect(c, x, y, filled, h, h / 2, fill);
        } else {
            // Too thin for rounded ends.
            c.rect(x, y, w, h, track);
            if (filled > 0) c.rect(x, y, filled, h, fill);
        }
    }
}
