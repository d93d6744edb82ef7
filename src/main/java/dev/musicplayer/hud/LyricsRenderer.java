package dev.musicplayer.hud;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.lyrics.TrackLyrics;
import dev.musicplayer.lyrics.WordTimings;
import dev.musicplayer.model.LyricLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The synced-lyrics HUD: subtitles or karaoke, its own position/scale/shadow,
 * per-word karaoke colouring, and the per-letter EXIT transition.
 *
 * When a line leaves, each letter is captured as a {@link Bit} with its
 * position and physics, then animates on its own — it is NOT redrawn as text,
 * so it cannot be erased by the line that replaces it. Letters are delayed by
 * the card's "letter stagger" so the break ripples.
 *
 * Only the synced line that just ended is broken up, so the air never fills
 * with hundreds of glyphs.
 */
public final class LyricsRenderer {

    private static final int C_DIM = 0x9A9AA8;
    /** Safety cap on live bits — the oldest are dropped first. */
    private static final int MAX_BITS = 400;
    /** World units/s² of fall acceleration, in the card's pre-scale space. */
    private static final float GRAVITY = 650f;

    private static float alpha;
    private static long lastNanos;
    private static List<LyricLine> lastLyrics;
    private static int lastIdx = -2;
    private static long changedAt;

    private static final List<Bit> bits = new ArrayList<>();
    private static final Random RND = new Random();

    // Where each text run was drawn, by lyric-line index: building collects
    // this frame's, runs holds the previous frame's. The crumble uses these so
    // the letters scatter from exactly where they were on screen no matter
    // which wrap / karaoke layout drew them.
    private record Run(String text, int x, int y, int rgb, float alpha,
                       float scale, boolean shadow) { }
    private static Map<Integer, List<Run>> runs = new HashMap<>();
    private static Map<Integer, List<Run>> building = new HashMap<>();

    /** One escaped letter. Position is in unscaled (card) space plus a
     *  per-bit scale; drawn through the same transform as everything else. */
    private static final class Bit {
        String ch;
        int w;
        float x, y;      // draw pivot (card space, glyph centre)
        float s;         // scale this letter left with
        int rgb;
        float alpha;
        boolean shadow;
        HudConfig.WorldExit mode;
        // physics
        float vx, vy;
        float rot, rotV;
        float rest;        // rotation it settles to once it lands
        float phase;       // per-bit wobble offset
        float delay;       // seconds before IT starts moving (letter stagger)
        float age;
        float landedAt;    // time at which it touched the floor
        float ground;      // bottom of screen, card-space units
        boolean landed, bounced;
    }

    private LyricsRenderer() { }

    public static void render(Canvas c, boolean preview) {
        HudConfig cfg = HudConfig.get();
        // Unless this pass actually draws lyrics below, there is no live lyrics
        // area — clear it so the editor falls back to the static config box.
        HudBounds.lyrics = null;
        if (cfg.lyricsMode == HudConfig.LyricsMode.OFF) { alpha = 0f; return; }

        Snapshot s = Snapshot.live();
        if (preview && (s == null || !s.synced)) s = Snapshot.demo();
        long now = System.nanoTime();
        float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        int idx = s == null ? -1 : s.lyricIndex();
        boolean karaoke = cfg.lyricsMode == HudConfig.LyricsMode.KARAOKE;
        boolean hasText = s != null && s.synced && (karaoke || idx >= 0);
        // Outside preview, only show while the HUD is on and not hidden.
        boolean wanted = hasText && (preview
                || (cfg.master && !Draw.hidden(cfg) && !WorldLyricsRenderer.hidesHud()));
        alpha += ((wanted ? 1f : 0f) - alpha) * Math.min(1f, dt * (wanted ? 6f : 4f));
        float a = preview ? 1f : alpha;

        if (a >= 0.02f && s != null && s.synced) {
            if (s.lyrics != lastLyrics) { lastLyrics = s.lyrics; lastIdx = -2; }
            // Last frame's runs become the crumble source; start collecting this frame's.
            runs = building;
            building = new HashMap<>();
            if (idx != lastIdx) {
                boolean forward = lastIdx >= 0 && idx > lastIdx && idx - lastIdx <= 3;
                if (forward && cfg.lyricsExit != HudConfig.WorldExit.FADE) {
                    List<Run> positions = runs.get(lastIdx);
                    if (positions != null) crumble(c, cfg, positions);
                }
                lastIdx = idx;
                changedAt = now;
            }

            float ease = Draw.easeOut((now - changedAt) / 1e6f / 280f);
            Draw.lastBox = null;
            if (karaoke) drawKaraoke(c, cfg, s, idx, a, ease);
            else drawSubtitle(c, cfg, s, idx, a, ease);
            HudBounds.lyrics = Draw.lastBox;
        }
        else { if (!preview && a < 0.02f) alpha = 0f; }

        drawBits(c, cfg, dt);
    }

    /** Record where a line's text ended up, for the exit crumble. */
    private static void record(int line, String text, int x, int y, int rgb,
                               float a, HudConfig cfg) {
        building.computeIfAbsent(line, k -> new ArrayList<>())
                .add(new Run(text, x, y, rgb, a,
                        Draw.clampScale(cfg.lyricsScale), cfg.lyricsShadow));
    }

    /** Break a drawn line into letter bits at their recorded positions, with
     *  motion set by the exit style. */
    private static void crumble(Canvas c, HudConfig cfg, List<Run> line) {
        // Horizontal extent of the line — WIND staggers by it and SHATTER
        // bursts from its centre.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (Run r : line) {
            minX = Math.min(minX, r.x);
            maxX = Math.max(maxX, r.x + c.textWidth(r.text));
        }
        float span = Math.max(1f, maxX - minX);
        float mid = (minX + maxX) / 2f;

        float stagger = cfg.lyricsLetterMs / 1000f;
        int k = 0;
        for (Run r : line) {
            float x = r.x;
            for (int i = 0; i < r.text.length(); ) {
                int cp = r.text.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                int w = c.textWidth(ch);
                i += Character.charCount(cp);
                if (Character.isWhitespace(cp)) { x += w; continue; }

                Bit b = new Bit();
                b.ch = ch; b.w = w;
                b.x = x + w / 2f;   // glyph centre pivot
                b.y = r.y + 4;
                b.s = r.scale; b.rgb = r.rgb; b.alpha = r.alpha; b.shadow = r.shadow;
                b.mode = cfg.lyricsExit;
                b.ground = c.screenHeight() / b.s - 5;   // card-space floor
                switch (b.mode) {
                    case FALL -> {
                        b.delay = k * stagger;
                        b.vx = (RND.nextFloat() - .5f) * 50;
                        b.vy = -30 - RND.nextFloat() * 60;
                        b.rotV = (RND.nextFloat() - .5f) * 10;
                    }
                    case SHATTER -> {
                        // Detonate from the line's centre — letters scatter
                        // away from it both up and outward.
                        b.vx = (b.x - mid) * 2.5f + (RND.nextFloat() - .5f) * 80;
                        b.vy = -140 - RND.nextFloat() * 100;
                        b.rotV = (RND.nextFloat() - .5f) * 24;
                    }
                    case FLOAT -> {
                        b.delay = k * 0.015f;   // they detach quickly, then just drift
                        b.vy = -25 - RND.nextFloat() * 20;
                        b.phase = RND.nextFloat() * 6.28f;
                    }
                    case WIND    -> {
                        // The whole line is carried off to the right: every
                        // letter drifts one way, flutters, and thins to nothing
                        // while it goes. Later letters are released after the
                        // earlier ones, so the line is taken in order instead
                        // of dissolving all at once.
                        b.delay = (b.x - minX) / span * 0.4f;
                        b.vx = 160 + RND.nextFloat() * 100;
                        b.vy = -10 - RND.nextFloat() * 30;
                        b.rotV = 4 + RND.nextFloat() * 6;
                        b.phase = RND.nextFloat() * 6.28f;
                    }
                    default -> b.delay = k * stagger;
                }
                bits.add(b);
                k++;
                x += w;
            }
        }
        while (bits.size() > MAX_BITS) bits.remove(0);
    }

    private static void drawBits(Canvas c, HudConfig cfg, float dt) {
        for (int i = bits.size() - 1; i >= 0; i--) {
            Bit b = bits.get(i);
            b.age += dt;
            float t = b.age - b.delay;     // negative while waiting its turn
            float al = b.alpha;
            float k = 1f;
            boolean dead = false;

            if (t > 0) switch (b.mode) {
                case FALL, SHATTER -> {
                    if (!b.landed) {
                        b.vy += GRAVITY * dt;
                        b.x += b.vx * dt; b.y += b.vy * dt; b.rot += b.rotV * dt;
                        if (b.y >= b.ground) {
                            b.y = b.ground;
                            // One small bounce on a hard hit, then rest.
                            if (b.vy > 220 && !b.bounced) {
                                b.bounced = true; b.vy = -b.vy * 0.28f;
                                b.vx *= 0.5f; b.rotV *= 0.5f;
                            } else { b.landed = true; b.landedAt = t; b.rest = (RND.nextFloat() - .5f) * 0.5f; }
                        }
                    } else {
                        // Already on the floor: lie flat and wait, then fade
                        // away instead of hanging there forever.
                        b.rot += (b.rest - b.rot) * Math.min(1f, dt * 12f);
                        float rested = t - b.landedAt - cfg.lyricsLinger;
                        al *= 1f - Math.max(0f, Math.min(1f, rested / 0.8f));
                        dead = rested > 0.8f;
                    }
                }
                case FLOAT -> {
                    b.y += b.vy * dt;
                    b.x += (float) Math.sin(t * 2.5 + b.phase) * 12 * dt;
                    k = 1f + t * 0.2f;
                    al *= 1f - Math.min(1f, t / 2.2f);
                    dead = t > 2.2f;
                }
                case WIND -> {
                    b.x += b.vx * dt;                                            // carried off
                    b.y += (b.vy + (float) Math.sin(t * 8 + b.phase) * 25) * dt; // and fluttering
                    b.rot += b.rotV * dt;
                    al *= 1f - Math.min(1f, t / 1.8f);
                    dead = t > 1.8f;
                }
                case SHRINK -> { k = 1f - Draw.easeOut(Math.min(1f, t / 0.3f));
                    dead = t > 0.3f; }
                case SINK -> { b.y += 35 * dt; al *= 1f - Math.min(1f, t / 0.8f);
                    dead = t > 0.8f; }
                default -> dead = true;
            }
            if (dead) { bits.remove(i); continue; }
            drawScaled(c, cfg, b, al, k);
        }
    }

    private static void drawScaled(Canvas c, HudConfig cfg, Bit b, float al, float k) {
        if (al < 0.03f || k <= 0.01f || !cfg.master) return;
        c.pushMatrix();
        c.scale(b.s, b.s);                                  // card space
        c.translate(b.x, b.y);
        if (b.rot != 0) c.rotate(b.rot);
        if (k != 1f) c.scale(k, k);
        c.text(b.ch, -b.w / 2, -4, Draw.argb(b.rgb, Draw.a255(al)), b.shadow);
        c.popMatrix();
    }

    /** Per-letter ENTER, staggered by the letter delay, so incoming text does
     *  not pop in as one block while the old line comes apart letter by letter. */
    private static void lettersIn(Canvas c, HudConfig cfg, String line, int x, int y,
                                  int rgb, float alpha, float sinceMs, int offset) {
        int j = offset;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int w = c.textWidth(ch);
            float p = Math.max(0f, Math.min(1f, (sinceMs - j * cfg.lyricsLetterMs) / 220f));
            if (p > 0f) {
                float la = alpha, dy = 0f, k = 1f;
                switch (cfg.lyricsEnter) {
                    case RISE -> { dy = 7f * (1f - backOut(p)); la = alpha * Math.min(1f, p * 2f); }
                    case POP -> { k = Math.max(0f, backOut(p)); la = alpha * Math.min(1f, p * 3f); }
                    default -> la = p > 0.05f ? alpha : 0f;
                }
                if (la > 0.02f && k > 0.01f) {
                    c.pushMatrix();
                    c.translate(x + w / 2f, y + 4 + dy);
                    if (k != 1f) c.scale(k, k);
                    c.text(ch, -w / 2, -4, Draw.argb(rgb, Draw.a255(la)), cfg.lyricsShadow);
                    c.popMatrix();
                }
            }
            x += w; i += Character.charCount(cp); j++;
        }
    }

    private static float backOut(float t) {
        float u = t - 1f; return 1f + 2.70158f * u * u * u + 1.70158f * u * u;
    }

    /** Per-word karaoke: each letter fills from the dim colour to the sung
     *  colour as the wipe reaches it, with a small hop. Returns false when the
     *  line has no word timings or does not fit. */
    private static boolean drawWords(Canvas c, HudConfig cfg, Snapshot s, int li, int x, int ty,
                                     int w, int inner, float alpha) {
        LyricLine next = li + 1 < s.lyrics.size() ? s.lyrics.get(li + 1) : null;
        WordTimings wt = WordTimings.of(s.lyrics.get(li), next);
        if (wt == null || wt.words.length == 0) return false;

        int space = c.textWidth(" ");
        int total = 0;
        int[] ws = new int[wt.words.length];
        for (int i = 0; i < ws.length; i++) {
            ws[i] = c.textWidth(wt.words[i]);
            total += ws[i] + (i > 0 ? space : 0);
        }
        if (total > inner) return false;

        long pos = s.posMs - TrackLyrics.totalShift();
        int sung = currentColor(cfg);                       // sung colour follows the accent
        int unsung = Draw.lerpRgb(C_DIM, 0xFFFFFF, 0.6f);

        int px = x + (w - total) / 2;
        for (int i = 0; i < ws.length; i++) {
            float p = Math.max(0f, Math.min(1f,
                    (float) (pos - wt.start[i]) / Math.max(1L, wt.end[i] - wt.start[i])));
            String word = wt.words[i];
            int letters = word.codePointCount(0, word.length());
            int lx = px, j = 0;
            for (int k = 0; k < word.length(); ) {
                int cp = word.codePointAt(k);
                String ch = new String(Character.toChars(cp));
                // Each letter ramps 0→1 as the wipe reaches it.
                float q = Math.max(0f, Math.min(1f, p * letters - j));
                q = q * q * (3 - 2 * q);
                float hop = (float) Math.sin(Math.PI * q) * 1.6f;
                int col = Draw.argb(Draw.lerpRgb(unsung, sung, q), Draw.a255(alpha));
                if (hop > 0.05f) {
                    c.pushMatrix(); c.translate(0, -hop);
                    c.text(ch, lx, ty, col, cfg.lyricsShadow); c.popMatrix();
                }
                else c.text(ch, lx, ty, col, cfg.lyricsShadow);
                lx += c.textWidth(ch); k += Character.charCount(cp); j++;
            }
            px += ws[i] + space;
        }
        return true;
    }

    /** Sung-part colour: the global accent if enabled, else white. */
    private static int currentColor(HudConfig cfg) {
        return cfg.lyricsAccent ? cfg.accentRgb() : 0xFFFFFF;
    }

    private static void drawSubtitle(Canvas c, HudConfig cfg, Snapshot s, int idx,
                                     float alpha, float ease) {
        int pad = 6, max = cfg.lyricsWidth, inner = max - pad * 2;
        int lh = c.lineHeight() + 3;
        List<String> cur = c.wrap(WidgetRenderer.lyricText(s.lyrics, idx), inner, 2);
        if (cur.isEmpty()) cur = List.of("♪");
        String next = idx + 1 < s.lyrics.size()
                ? c.trim(WidgetRenderer.lyricText(s.lyrics, idx + 1), inner) : null;

        int textW = 0;
        for (String l : cur) textW = Math.max(textW, c.textWidth(l));
        if (next != null) textW = Math.max(textW, c.textWidth(next));
        boolean bg = cfg.lyricsBackground > 0;
        int w = bg ? Math.max(textW + pad * 2, Math.min(max, 160)) : textW;
        int rows = cur.size() + (next != null ? 1 : 0);
        int h = rows * lh - 3 + (bg ? pad * 2 : 0);

        int[] p = Draw.begin(c, cfg.lyricsAnchor, cfg.lyricsOffsetX, cfg.lyricsOffsetY,
                cfg.lyricsScale, w, h, alpha);
        int x = p[0], y = p[1];
        if (bg) Draw.roundedRect(c, x, y, w, h, 5,
                Draw.argb(0x101018, Math.round(255 * (cfg.lyricsBackground / 100f) * alpha)));

        boolean letters = cfg.lyricsEnter != HudConfig.LyricsEnter.SLIDE;
        int ty = y + (bg ? pad : 0) + (letters ? 0 : Math.round((1f - ease) * 3f));
        float curA = letters ? alpha : alpha * (0.35f + 0.65f * ease);
        float since = (System.nanoTime() - changedAt) / 1e6f;
        int before = 0;
        for (String l : cur) {
            int lx = x + (w - c.textWidth(l)) / 2;
            if (letters) {
                lettersIn(c, cfg, l, lx, ty, currentColor(cfg), curA, since, before);
                before += l.length();
            }
            else c.text(l, lx, ty, Draw.argb(currentColor(cfg), Draw.a255(curA)), cfg.lyricsShadow);
            record(idx, l, lx, ty, currentColor(cfg), alpha, cfg);
            ty += lh;
        }
        if (next != null)
            c.text(next, x + (w - c.textWidth(next)) / 2, ty,
                    Draw.argb(C_DIM, Draw.a255(alpha * 0.8f)), cfg.lyricsShadow);
        c.pop();
    }

    private static void drawKaraoke(Canvas c, HudConfig cfg, Snapshot s, int idx,
                                    float alpha, float ease) {
        int pad = 8;
        int n = Math.max(3, cfg.lyricsLines), mid = n / 2;
        int w = cfg.lyricsWidth;
        int slot = c.lineHeight() + 5;
        int h = n * slot - 5 + pad * 2;
        int inner = w - pad * 2;

        int[] p = Draw.begin(c, cfg.lyricsAnchor, cfg.lyricsOffsetX, cfg.lyricsOffsetY,
                cfg.lyricsScale, w, h, alpha);
        int x = p[0], y = p[1];
        if (cfg.lyricsBackground > 0) Draw.roundedRect(c, x, y, w, h, 6,
                Draw.argb(0x101018, Math.round(255 * (cfg.lyricsBackground / 100f) * alpha)));

        float shift = 1f - ease;
        for (int r = 0; r < n; r++) {
            int li = idx + (r - mid);
            if (li < 0 || li >= s.lyrics.size()) continue;
            // Past lines stay only with the FADE exit; every other exit style
            // carries them off as crumbling letters instead.
            if (li < idx && cfg.lyricsExit != HudConfig.WorldExit.FADE) continue;
            // Lines fade with their distance from the active slot.
            float d = Math.abs(r - mid + shift);
            float fade = Math.max(0.12f, 1f - 0.38f * d) * Math.max(0f, Math.min(1f, (mid + 1) - d));
            if (fade <= 0.02f) continue;
            int color = Draw.lerpRgb(C_DIM, currentColor(cfg), 1f - Math.min(1f, d));
            String t = c.trim(WidgetRenderer.lyricText(s.lyrics, li), inner);
            int ty = y + pad + Math.round((r + shift) * slot);
            record(li, t, x + (w - c.textWidth(t)) / 2, ty, color, alpha * fade, cfg);
            // Word-by-word on the current line when it has timings and fits;
            // otherwise the whole line in one colour.
            if (cfg.lyricsWordKaraoke && li == idx
                    && drawWords(c, cfg, s, li, x, ty, w, inner, alpha * fade)) continue;
            c.text(t, x + (w - c.textWidth(t)) / 2, ty,
                    Draw.argb(color, Draw.a255(alpha * fade)), cfg.lyricsShadow);
        }
        c.pop();
    }

}
