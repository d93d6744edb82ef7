/*
 * Shows a modal colour picker over a parent screen and reports the chosen colour through a
 * callback. The start colour is split into hue, saturation and brightness, and those three floats
 * are the only colour state. init lays out a centred panel, and the geometry helpers derive every
 * part from it. A click picks the square or the hue bar, then drag updates follow until release.
 * Confirming opens the parent and hands over the colour; closing or "Back" opens the parent
 * without calling back.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.util.T;

import java.awt.Color;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A colour picker in the player's look: a saturation/brightness square, a hue bar and a
 * preview. "Done" (or Enter) hands the RGB to {@code onPick} and returns to the parent;
 * Esc returns without picking.
 */
public final class ColorPickerScreen extends ModScreen {
    /**
     * The square is SQ pixels per side and is painted in CELL-sized blocks, so 110 / 5 gives 22
     * blocks per row.
     */
    private static final int SQ = 110, CELL = 5, BAR_W = 14;

    private final Screen parent;
    private final IntConsumer onPick;
    /**
     * Each value is kept in 0..1 by the clamping in track.
     */
    private float hue, sat, bri;
    /**
     * The panel rectangle is set in init, and the position helpers depend on it.
     */
    private int px, py, pw, ph;
    /** 1 = dragging in the square, 2 = in the hue bar. */
    private int dragging;
    private PlayerTheme th;

    public ColorPickerScreen(Screen parent, int startRgb, IntConsumer onPick) {
        super(Component.literal("Lunify Music"));
        this.parent = parent;
        this.onPick = onPick;
        // For example, 0xFF0000 splits into hue 0, saturation 1 and brightness 1.
        float[] hsb = Color.RGBtoHSB(startRgb >> 16 & 0xFF, startRgb >> 8 & 0xFF, startRgb & 0xFF, null);
        hue = hsb[0];
        sat = hsb[1];
        bri = hsb[2];
    }

    /** The colour now chosen, as 0xRRGGBB. */
    int rgb() {
        // HSBtoRGB sets the alpha byte to 0xFF, and the mask strips it.
        return Color.HSBtoRGB(hue, sat, bri) & 0xFFFFFF;
    }

    @Override
    protected void init() {
        // The panel is capped at 220 by 180 and keeps at least 8px to each screen edge, then is
        // centred.
        pw = Math.min(width - 16, 220);
        ph = Math.min(height - 16, 180);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    private int sqX() { return px + 14; }
    private int sqY() { return py + 32; }
    private int barX() { return sqX() + SQ + 8; }
    /**
     * Rectangles are {x, y, w, h}. Done sits 14px from the right edge, and Back sits 66px further
     * left, leaving a 6px gap.
     */
    private int[] doneBtn() { return new int[]{px + pw - 14 - 60, py + ph - 26, 60, 16}; }
    private int[] cancelBtn() { return new int[]{px + pw - 14 - 126, py + ph - 26, 60, 16}; }

    private static boolean in(int[] r, double x, double y) {
        // The right and bottom edges are excluded.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        th = PlayerTheme.current();
        th.window(g, px, py, pw, ph);
        g.text(font, "☾ " + T.get("set.accent"), px + 14, py + 10, th.accent);

        for (int i = 0; i < SQ / CELL; i++) {
            for (int j = 0; j < SQ / CELL; j++) {
                // Each block is sampled at its centre. Block i = 0 gets saturation 0.5 * 5 / 110,
                // about 0.023, and the top row is near full brightness.
                float s = (i + 0.5f) * CELL / SQ, b = 1f - (j + 0.5f) * CELL / SQ;
                g.fill(sqX() + i * CELL, sqY() + j * CELL, sqX() + (i + 1) * CELL, sqY() + (j + 1) * CELL,
                        Color.HSBtoRGB(hue, s, b));
            }
        }
        // Scaling by SQ - 1 matches track, so saturation 1 lands on the last pixel column.
        int cx = sqX() + Math.round(sat * (SQ - 1)), cy = sqY() + Math.round((1f - bri) * (SQ - 1));
        PlayerTheme.ring(g, cx - 3, cy - 3, 7, 7, 3, 0xFFFFFFFF);

        // The bar is drawn as 55 strips, each 2px tall.
        for (int j = 0; j < SQ; j += 2) {
            g.fill(barX(), sqY() + j, barX() + BAR_W, sqY() + j + 2, Color.HSBtoRGB((j + 1f) / SQ, 1f, 1f));
        }
        int hy = sqY() + Math.round(hue * (SQ - 1));
        g.fill(barX() - 2, hy - 1, barX() + BAR_W + 2, hy + 1, 0xFFFFFFFF);

        // The preview swatch takes the width left between the hue bar and the right margin.
        int vx = barX() + BAR_W + 10, vw = px + pw - 14 - vx;
        PlayerTheme.rrect(g, vx, sqY(), vw, 40, 4, 0xFF000000 | rgb());
        g.text(font, String.format(Locale.ROOT, "#%06X", rgb()), vx, sqY() + 48, PlayerTheme.TEXT_MID);

        button(g, cancelBtn(), T.get("btn.back"), th.trackBg, mx, my);
        button(g, doneBtn(), T.get("btn.done"), th.accent, mx, my);
    }

    private void button(Canvas g, int[] r, String label, int color, int mx, int my) {
        PlayerTheme.rrect(g, r[0], r[1], r[2], r[3], 4, in(r, mx, my) ? th.hover : color);
        g.text(font, label, r[0] + (r[2] - font.width(label)) / 2, r[1] + 4, PlayerTheme.TEXT_MAIN);
    }

    /** Moves the chosen point to the mouse, in the part the drag started in. */
    private void track(double x, double y) {
        if (dragging == 1) {
            sat = (float) Math.max(0, Math.min(1, (x - sqX()) / (SQ - 1)));
            bri = (float) Math.max(0, Math.min(1, 1 - (y - sqY()) / (SQ - 1)));
        } else if (dragging == 2) {
            hue = (float) Math.max(0, Math.min(1, (y - sqY()) / (SQ - 1)));
        }
    }

    @Override
    protected boolean onClick(double x, double y, int button, boolean doubleClick) {
        if (in(doneBtn(), x, y)) { confirm(); return true; }
        if (in(cancelBtn(), x, y)) { onClose(); return true; }
        boolean inRows = y >= sqY() && y < sqY() + SQ;
        // Only the square and the bar start a drag. The 8px gap between them and the area outside
        // both give 0.
        dragging = inRows && x >= sqX() && x < sqX() + SQ ? 1 : inRows && x >= barX() && x < barX() + BAR_W ? 2 : 0;
        track(x, y);
        // When nothing was hit, the click goes to the base handling.
        return dragging != 0 || super.onClick(x, y, button, doubleClick);
    }

    @Override
    protected boolean onDrag(double x, double y, int button, double dx, double dy) {
        track(x, y);
        // A drag that began outside both parts changes nothing and is not consumed.
        return dragging != 0;
    }

    @Override
    protected boolean onRelease(double x, double y, int button) {
        // Clearing the drag state stops later drags from moving the picker until a new press
        // starts one.
        dragging = 0;
        return super.onRelease(x, y, button);
    }

    @Override
    protected boolean onKey(KeyInput in) {
        if (in.key() == Keys.ENTER || in.key() == Keys.KP_ENTER) { confirm(); return true; }
        return super.onKey(in);
    }

    private void confirm() {
        // The colour is read before the switch to the parent, and the callback runs only after the
        // switch.
        int picked = rgb();
        Game.open(parent);
        onPick.accept(picked);
    }

    @Override
    public void onClose() {
        // Esc and Back end here and never call onPick.
        Game.open(parent);
    }

    @Override
    protected void backdrop(Canvas g, float visible) {
        // The theme is looked up on each call, so the dim colour follows the current theme.
        g.fill(0, 0, width, height, PlayerTheme.current().dim);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
