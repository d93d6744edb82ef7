/*
 * Lets the player move and rescale the four HUD blocks: drag with the mouse, scroll to scale, use
 * the arrow keys to nudge. Each block's current rectangle is read from the static HudBounds boxes.
 * Moves are turned back into anchor plus offset and written into the shared HudConfig object. Each
 * edit sets the changed flag, and saveIfChanged writes the config to disk at most once per batch
 * of edits: on drag release, on close and on removal. A drag gesture decides its target on its
 * first drag event and clears that choice on release.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.hud.HudBounds;
import dev.musicplayer.hud.LyricsRenderer;
import dev.musicplayer.hud.VisualizerRenderer;
import dev.musicplayer.hud.VolumeRenderer;
import dev.musicplayer.hud.WidgetRenderer;
import dev.musicplayer.util.T;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * Перетаскивание HUD-элементов мышью: мини-плеер, текст, громкость и
 * визуализатор можно тянуть, масштабировать колесом и сдвигать стрелками.
 *
 * Позиция хранится не свободно, а через якорь и отступ ({@link HudBounds#place}).
 */
public class HudEditScreen extends ModScreen {

    /**
     * Pixel tolerance for horizontal centre snapping; with a screen 320 wide and a block 100 wide,
     * any x from 107 to 113 puts the centre within 3 of 160 and becomes 110.
     */
    private static final int SNAP = 3;

    /**
     * The lowercased constant name forms the translation key, e.g. VISUALIZER gives
     * "edit.target.visualizer".
     */
    private enum Target {
        WIDGET, LYRICS, VOLUME, VISUALIZER;
        String label() {
            return T.get("edit.target." + name().toLowerCase());
        }
    }

    private final Screen parent;
    /**
     * Block moved by the arrow keys; it changes when a block is dragged or scrolled over.
     */
    private Target selected = Target.WIDGET;

    private Target dragging;
    /**
     * Latched on the first drag event of a gesture, so a drag that starts on empty space never
     * grabs a block it later passes over.
     */
    private boolean gestureDecided;
    /**
     * Box origin at gesture start; the new position is this plus the summed deltas, rounded once,
     * rather than built from the box's current, already rounded position.
     */
    private double startX, startY;
    private double accX, accY;
    /**
     * Set by every edit, cleared only by saveIfChanged.
     */
    private boolean changed;

    private static HudConfig cfg() { return HudConfig.get(); }

    public HudEditScreen(Screen parent) {
        super(T.component("edit.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        HudConfigScreen.OPEN = true;
        int cx = width / 2;
        // Two 120-wide buttons 28 px above the bottom, centred with a 10 px gap: cx-125..cx-5 and
        // cx+5..cx+125.
        int y = height - 28;
        addRenderableWidget(Button.builder(T.component("btn.done"), b -> onClose())
                .bounds(cx - 125, y, 120, 20).build());
        addRenderableWidget(Button.builder(T.component("edit.reset"), b -> resetPositions())
                .bounds(cx + 5, y, 120, 20).build());
    }

    // ==================== листинг позиции ====================

    private static HudBounds.Box box(Target t) {
        // The result can be null, and every caller checks for that before using it.
        return switch (t) {
            case WIDGET -> HudBounds.widget;
            case LYRICS -> HudBounds.lyrics;
            case VOLUME -> HudBounds.volume;
            case VISUALIZER -> HudBounds.visualizer;
        };
    }

    /** Что под курсором — верхний по z-order (визуализатор поверх громкости). */
    private Target pick(double x, double y) {
        // Checked from top-most to bottom-most, so where boxes overlap the first hit wins; ranges
        // are half-open and null means no box contains the point.
        Target[] order = {Target.VISUALIZER, Target.VOLUME, Target.LYRICS, Target.WIDGET};
        for (Target t : order) {
            HudBounds.Box b = box(t);
            if (b != null && x >= b.x && x < b.x + b.w && y >= b.y && y < b.y + b.h) return t;
        }
        return null;
    }

    /**
     * Сдвигает левый-верхний угол блока в (x, y) и сохраняет позицию как
     * якорь+отступ ({@link HudBounds#place}); {@code snap} втягивает
     * центр блока к центру экрана по горизонтали.
     */
    private void moveTo(Target t, int x, int y, boolean snap) {
        HudBounds.Box b = box(t);
        if (b == null) return;
        // Snapping is horizontal only; y is never adjusted.
        if (snap && Math.abs((x + b.w / 2) - width / 2) <= SNAP) x = width / 2 - b.w / 2;
        // HudBounds.place picks the anchor and offset that reproduce this top-left corner on the
        // current screen size.
        HudBounds.Placement p = HudBounds.place(b, width, height, x, y);
        HudConfig c = cfg();
        switch (t) {
            case WIDGET -> { c.anchor = p.anchor; c.offsetX = p.offsetX; c.offsetY = p.offsetY; }
            case LYRICS -> { c.lyricsAnchor = p.anchor; c.lyricsOffsetX = p.offsetX; c.lyricsOffsetY = p.offsetY; }
            case VOLUME -> { c.volumeAnchor = p.anchor; c.volumeOffsetX = p.offsetX; c.volumeOffsetY = p.offsetY; }
            case VISUALIZER -> { c.vizAnchor = p.anchor; c.vizOffsetX = p.offsetX; c.vizOffsetY = p.offsetY; }
        }
        changed = true;
    }

    /** Сдвиг клавиатурой на пиксель; у якорей справа/снизу отступ растёт в обратную сторону. */
    private void nudge(Target t, int dx, int dy) {
        HudConfig c = cfg();
        switch (t) {
            case WIDGET -> {
                // For right or bottom anchors (h or v above zero) the offset is measured inward,
                // so Right on an offsetX of 10 gives 9 and the block still moves one pixel right.
                c.offsetX += c.anchor.h > 0 ? -dx : dx;
                c.offsetY += c.anchor.v > 0 ? -dy : dy;
            }
            case LYRICS -> {
                c.lyricsOffsetX += c.lyricsAnchor.h > 0 ? -dx : dx;
                c.lyricsOffsetY += c.lyricsAnchor.v > 0 ? -dy : dy;
            }
            case VOLUME -> {
                c.volumeOffsetX += c.volumeAnchor.h > 0 ? -dx : dx;
                c.volumeOffsetY += c.volumeAnchor.v > 0 ? -dy : dy;
            }
            case VISUALIZER -> {
                c.vizOffsetX += c.vizAnchor.h > 0 ? -dx : dx;
                c.vizOffsetY += c.vizAnchor.v > 0 ? -dy : dy;
            }
        }
        changed = true;
    }

    private void resetPositions() {
        // A fresh HudConfig supplies the defaults; only anchors and offsets are copied, so scales
        // and other settings are kept.
        HudConfig d = new HudConfig();
        HudConfig c = cfg();
        c.anchor = d.anchor; c.offsetX = d.offsetX; c.offsetY = d.offsetY;
        c.lyricsAnchor = d.lyricsAnchor; c.lyricsOffsetX = d.lyricsOffsetX; c.lyricsOffsetY = d.lyricsOffsetY;
        c.volumeAnchor = d.volumeAnchor; c.volumeOffsetX = d.volumeOffsetX; c.volumeOffsetY = d.volumeOffsetY;
        c.vizAnchor = d.vizAnchor; c.vizOffsetX = d.vizOffsetX; c.vizOffsetY = d.vizOffsetY;
        changed = true;
    }

    // ==================== жесты ====================

    @Override
    protected boolean onDrag(double ex, double ey, int button, double dragX, double dragY) {
        if (!gestureDecided) {
            gestureDecided = true;
            // Subtracting the first delta gives the pointer position before this event, close to
            // where the press happened, so the pick uses the grab point.
            double sx = ex - dragX, sy = ey - dragY;
            Target t = pick(sx, sy);
            HudBounds.Box b = t == null ? null : box(t);
            if (b != null) {
                dragging = t;
                selected = t;
                startX = b.x; startY = b.y;
                accX = 0; accY = 0;
            }
        }
        if (dragging != null) {
            accX += dragX; accY += dragY;
            // Snapping is active for mouse moves but not for keyboard nudges.
            moveTo(dragging, (int) Math.round(startX + accX), (int) Math.round(startY + accY), true);
            return true;
        }
        // Drags that did not start on a block fall through to the base screen.
        return super.onDrag(ex, ey, button, dragX, dragY);
    }

    @Override
    protected boolean onRelease(double ex, double ey, int button) {
        // Only a gesture that moved a block saves and consumes the release.
        boolean was = dragging != null;
        dragging = null;
        gestureDecided = false;
        if (was) { saveIfChanged(); return true; }
        return super.onRelease(ex, ey, button);
    }

    /** Скролл над элементом — масштаб; над пустым местом и вбок — честно пропускаем. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        Target t = pick(mx, my);
        // Horizontal-only scrolling or scrolling over empty space is passed on unchanged.
        if (t == null || sy == 0) return super.mouseScrolled(mx, my, sx, sy);
        selected = t;
        // Only the sign of sy matters, so one event is always one 0.05 step.
        float step = sy > 0 ? 0.05f : -0.05f;
        HudConfig c = cfg();
        switch (t) {
            case WIDGET -> c.scale = stepScale(c.scale, step);
            case LYRICS -> c.lyricsScale = stepScale(c.lyricsScale, step);
            case VOLUME -> c.volumeScale = stepScale(c.volumeScale, step);
            case VISUALIZER -> c.vizScale = stepScale(c.vizScale, step);
        }
        changed = true;
        return true;
    }

    private static float stepScale(float cur, float step) {
        // Snapping to the 1/20 grid repairs drift: 1.03 + 0.05 = 1.08, times 20 is 21.6, which
        // rounds to 22 and gives 1.10; the result is then clamped to 0.5..2.0.
        float v = Math.round((cur + step) * 20f) / 20f; // шаг ровно 0.05
        return Math.max(0.5f, Math.min(2.0f, v));
    }

    @Override
    protected boolean onKey(KeyInput event) {
        int k = event.key();
        int dx = 0, dy = 0;
        // One axis per key event; any other key falls through to Enter handling or the base
        // screen.
        if (k == Keys.LEFT) dx = -1;
        else if (k == Keys.RIGHT) dx = 1;
        else if (k == Keys.UP) dy = -1;
        else if (k == Keys.DOWN) dy = 1;
        if (dx == 0 && dy == 0) {
            if (k == Keys.ENTER || k == Keys.KP_ENTER) { onClose(); return true; } // готово
            return super.onKey(event);
        }
        // Arrows act on the selected block even when the cursor is elsewhere.
        nudge(selected, dx, dy);
        return true;
    }

    // ==================== рисование ====================

    @Override
    protected void draw(Canvas c, int mx, int my, float delta) {
        // кнопки экрана, затем сами HUD-элементы и рамки поверх них
        drawWidgets(c, mx, my, delta);
        WidgetRenderer.render(c, true);
        LyricsRenderer.render(c, true);
        VolumeRenderer.render(c, true);
        VisualizerRenderer.render(c, true);

        // While dragging, the dragged block stays highlighted even if the cursor runs ahead of it.
        Target hover = dragging != null ? dragging : pick(mx, my);
        int accent = cfg().accentRgb();
        for (Target t : Target.values()) {
            HudBounds.Box b = box(t);
            if (b == null) continue;
            // The highlight colour forces full alpha on the accent's RGB.
            boolean hot = t == hover;
            // под курсором — акцентом темы; выбранный — ярче остальных
            int col = hot ? (0xFF000000 | accent)
                    : t == selected ? 0xA0FFFFFF : 0x50FFFFFF;
            frame(c, b, col);
            // подпись: над блоком, или под ним если места нет
            int ly = b.y >= 12 ? b.y - 10 : b.y + b.h + 3;
            c.text(t.label(), b.x, ly, hot ? (0xFF000000 | accent) : 0xFFC8C8D0, true);
        }

        // Hint blocks stack from y=8; each call returns the y for the next block.
        int y = 8;
        y = lines(c, T.get("edit.help"), y);
        y = lines(c, T.get("edit.done"), y);
        // The hotbar hint appears only when the hotbar layout is active and the widget has no box
        // to frame.
        if (cfg().layout == HudConfig.Layout.HOTBAR
                && HudBounds.widget == null) {
            y = lines(c, T.get("edit.hotbar"), y);
        }
        if (cfg().lyricsMode == HudConfig.LyricsMode.OFF) {
            lines(c, T.get("edit.lyrics_off"), y);
        }
    }

    private int lines(Canvas c, String text, int y) {
        // Each wrapped line is centred and placed 11 px below the previous one, with 1 px of extra
        // gap after the block.
        for (String l : c.wrap(text, width - 40, 2)) {
            c.text(l, (width - c.textWidth(l)) / 2, y, 0xFFE6E6EA, true);
            y += 11;
        }
        return y + 1;
    }

    private static void frame(Canvas c, HudBounds.Box b, int argb) {
        // The border lies one pixel outside the box on every side, so it does not cover the block;
        // the top and bottom rows are w+2 wide to fill the corners.
        c.rect(b.x - 1, b.y - 1, b.w + 2, 1, argb);
        c.rect(b.x - 1, b.y + b.h, b.w + 2, 1, argb);
        c.rect(b.x - 1, b.y, 1, b.h, argb);
        c.rect(b.x + b.w, b.y, 1, b.h, argb);
    }

    // ==================== прочее ====================

    private void saveIfChanged() {
        if (!changed) return;
        // Cleared before saving, so repeated calls save only once until the next edit.
        changed = false;
        cfg().save();
    }

    @Override
    public void removed() {
        // Also saves when the screen is replaced without going through onClose.
        saveIfChanged();
        super.removed();
    }

    @Override
    public void onClose() {
        saveIfChanged();
        // Returns to the screen that opened the editor.
        Game.open(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; } // игра не ставится на паузу
}
