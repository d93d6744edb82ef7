package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.model.Platform;

/**
 * Значки источников треков в списках, нарисованные примитивами.
 * Разметка задана в сетке 24×24 и масштабируется под нужный размер.
 */
final class PlatformIcons {

    private static final int WHITE = -1;
    private static final int INK = 0xFF16161A;

    private PlatformIcons() {}

    /**
     * Рисует значок {@code p} в квадрате {@code [x, x+size)²}: скруглённая
     * плашка фирменного цвета площадки и силуэт поверх неё.
     */
    static void draw(Canvas g, Platform p, int x, int y, int size) {
        // A null platform throws NullPointerException. A constant not listed here draws nothing.
        switch (p) {
            case LUNIFY -> moon(g, x, y, size);
            case YANDEX -> yandex(g, x, y, size);
            case SOUNDCLOUD -> soundcloud(g, x, y, size);
            case LOCAL -> folder(g, x, y, size);
            case SPOTIFY -> spotify(g, x, y, size);
        }
    }

    /** Доля → пиксели внутри значка (разметка описана в 24-юнитовой сетке). */
    private static int u(float v, int size) { return Math.round(v * size / 24f); }

    /**
     * Логотип Lunify: полумесяц (круг с вычтенным кругом, смещённым
     * вправо-вверх) на плашке с вертикальным градиентом
     * {@code #7B5CFF → #2A1660} через {@link PlayerTheme#mix}, плюс две искры.
     */
    static void moon(Canvas g, int x, int y, int s) {
        final int FACE_TOP = 0x7B5CFF, FACE_BOT = 0x2A1660, IVORY = 0xFFF3EDFF, SPEC = 0xCCFFFFFF;
        PlayerTheme.rrect(g, x, y, s, s, u(7f, s), 0xFF000000 | FACE_TOP);
        // вертикальный градиент полосами внутри скруглённой плашки, с отступом от края
        for (int i = Math.max(1, u(2f, s)); i < s - Math.max(1, u(2f, s)); i++) {
            float t = i / (float) s;
            g.fill(x + Math.max(1, u(2f, s)), y + i, x + s - Math.max(1, u(2f, s)), y + i + 1,
                    0xFF000000 | PlayerTheme.mix(FACE_TOP, FACE_BOT, t));
        }
        // серп: круг с вычтенным смещённым кругом
        crescent(g, x + s * 0.46f, y + s * 0.52f, s * 0.29f, s * 0.15f, -s * 0.11f, s * 0.25f,
                IVORY);
        // искры — крест и точка
        int star = 0xFFFFFFFF; int d = Math.max(1, Math.round(s / 22f));
        int sx = x + Math.round(s * 0.74f), sy = y + Math.round(s * 0.24f);
        g.fill(sx, sy - d, sx + d, sy + d * 2, star);
        g.fill(sx - d, sy, sx + d * 2, sy + d, star);
        g.fill(x + Math.round(s * 0.80f), y + Math.round(s * 0.62f),
                x + Math.round(s * 0.80f) + d, y + Math.round(s * 0.62f) + d, SPEC);
    }

    /**
     * Крупный диск минус смещённый диск = честное вычитание (попиксельно, через
     * интервалы у строк). {@code dx/dy} — смещение вычитаемого диска; {@code br} —
     * его радиус.
     */
    static void crescent(Canvas g, float cx, float cy, float r, float dx, float dy, float br, int color) {
        // Each row samples its centre (py + 0.5). The outer disc gives the span [a0, a1). Where
        // the row also crosses the subtracted disc, only the parts left of b0 and right of b1 are
        // filled, so one row can yield two spans or none.
        int y0 = (int) Math.floor(cy - r), y1 = (int) Math.ceil(cy + r);
        for (int py = y0; py < y1; py++) {
            float fy = py + 0.5f - cy;
            float h = r * r - fy * fy;
            if (h <= 0) continue;
            float half = (float) Math.sqrt(h);
            int a0 = Math.round(cx - half), a1 = Math.round(cx + half);
            float by = py + 0.5f - (cy + dy);
            float bh = br * br - by * by;
            // This row misses the subtracted disc, so the whole outer span is filled.
            if (bh <= 0) { g.fill(a0, py, a1, py + 1, color); continue; }
            float bhalf = (float) Math.sqrt(bh);
            int b0 = Math.round(cx + dx - bhalf), b1 = Math.round(cx + dx + bhalf);
            if (b0 > a0) g.fill(a0, py, Math.min(a1, b0), py + 1, color);
            if (b1 < a1) g.fill(Math.max(a0, b1), py, a1, py + 1, color);
        }
    }

    /** Yandex Music: тёмная нота на жёлтой плашке. */
    private static void yandex(Canvas g, int x, int y, int s) {
        PlayerTheme.rrect(g, x, y, s, s, u(7f, s), 0xFFFFCC00);
        PlayerTheme.circle(g, x + u(9.5f, s), y + u(16.5f, s), u(3.6f, s), INK);     // головка
        g.fill(x + u(11.8f, s), y + u(6f, s), x + u(14f, s), y + u(16.5f, s), INK);  // штиль
        PlayerTheme.rrect(g, x + u(11.8f, s), y + u(5.5f, s), u(7f, s), u(3f, s), u(1.2f, s), INK); // флажок
    }

    /** SoundCloud: три полосы и облако на оранжевой плашке. */
    private static void soundcloud(Canvas g, int x, int y, int s) {
        final int ORANGE = 0xFFFF5500, WHITE = 0xFFFFFFFF;
        PlayerTheme.rrect(g, x, y, s, s, u(7f, s), ORANGE);
        int[] heights = {5, 8, 6};
        for (int i = 0; i < heights.length; i++) {
            int bx = x + u(3.2f + i * 2.2f, s);
            // The bars share a bottom edge at 18.5 units and are at least 1 px wide, so they
            // survive small sizes.
            g.fill(bx, y + u(18.5f - heights[i], s), bx + Math.max(1, u(1.2f, s)), y + u(18.5f, s), WHITE);
        }
        PlayerTheme.rrect(g, x + u(9.5f, s), y + u(13.5f, s), u(11f, s), u(5f, s), u(2.5f, s), WHITE);
        PlayerTheme.circle(g, x + u(13.8f, s), y + u(12.8f, s), u(3.3f, s), WHITE);
        PlayerTheme.circle(g, x + u(17.4f, s), y + u(14.2f, s), u(2.6f, s), WHITE);
    }

    /** Локальные файлы: белая папка на зелёной плашке. */
    private static void folder(Canvas g, int x, int y, int s) {
        int c = 0xFF34D399;
        PlayerTheme.rrect(g, x, y, s, s, u(7f, s), c);
        PlayerTheme.rrect(g, x + u(5f, s), y + u(6.5f, s), u(7f, s), u(4f, s), u(1.4f, s), 0xFFFFFFFF);
        PlayerTheme.rrect(g, x + u(5f, s), y + u(8.6f, s), u(14f, s), u(9.4f, s), u(2f, s), 0xFFFFFFFF);
    }

    /** Spotify: плашка цвета бренда и три тёмные полосы-волны. */
    private static void spotify(Canvas g, int x, int y, int s) {
        final int BRAND = 0xFF1DB954;
        PlayerTheme.rrect(g, x, y, s, s, u(7f, s), BRAND);
        // Wave heights are kept at least 1 px so thin bars do not round away at small sizes.
        PlayerTheme.rrect(g, x + u(5f, s), y + u(7f, s), u(14f, s), Math.max(1, u(2.2f, s)), u(1.1f, s), INK);
        PlayerTheme.rrect(g, x + u(6f, s), y + u(11f, s), u(12f, s), Math.max(1, u(1.9f, s)), u(1f, s), INK);
        PlayerTheme.rrect(g, x + u(7f, s), y + u(14.6f, s), u(9.5f, s), Math.max(1, u(1.6f, s)), u(0.8f, s), INK);
    }
}
