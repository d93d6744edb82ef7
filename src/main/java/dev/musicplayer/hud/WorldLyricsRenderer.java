package dev.musicplayer.hud;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.musicplayer.compat.CameraPos;
import dev.musicplayer.compat.WorldText;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.lyrics.TrackLyrics;
import dev.musicplayer.lyrics.WordTimings;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.util.T;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/**
 * The current lyric line as text in the 3D world: in front of the camera (following the view
 * or left where it appeared) or at a fixed spot, letter by letter or word by word with the
 * configured enter animation, colour and glow; a line that ends lingers, then leaves with
 * the exit animation. Also shows the settings screen's demo line and radio notices.
 */
public final class WorldLyricsRenderer {

    /** Text pixels to blocks at scale 1. */
    private static final float PX = 0.025f;
    private static final float ENTER_MS = 420f;
    private static final float EXIT_MS = 900f;
    private static final long DEMO_MS = 3500;
    private static final long TOAST_MS = 4000;

    /** One line in the world. */
    private static final class Line {
        final String text;
        final String[] units;
        final long[] unitAt;       // when each unit starts to appear (ns)
        final long[] sungAt;       // when each unit is sung (ns), for the glow
        final long shownAt;
        long endAt;                // 0 while the line is current; else when it stopped being current
        long lingerNs;
        Vec3 at;                   // world position, null while it follows the view
        float yawOffset, heightOffset;
        final boolean notice;

        Line(String text, String[] units, long[] unitAt, long[] sungAt, long now, boolean notice) {
            this.text = text;
            this.units = units;
            this.unitAt = unitAt;
            this.sungAt = sungAt;
            this.shownAt = now;
            this.notice = notice;
        }

        boolean gone(long now) {
            // the exit animation lasts EXIT_MS at 100 % speed, longer when slowed down
            return endAt != 0 && now - endAt - lingerNs > EXIT_MS * 1e6 * 100 / Math.max(10, HudConfig.get().worldAnimSpeed);
        }
    }

    private static final List<Line> lines = new ArrayList<>();
    private static final Random RND = new Random();
    private static List<LyricLine> lastLyrics;
    private static int lastIdx = -2;
    private static Line current;
    private static Vec3 fixedAnchor;

    private WorldLyricsRenderer() {}

    /** Whether world lyrics are showing and the HUD lyrics should step aside. */
    public static boolean hidesHud() {
        HudConfig cfg = HudConfig.get();
        if (!cfg.worldLyrics || cfg.lyricsWithWorld) return false;
        Snapshot s = Snapshot.live();
        return s != null && s.synced && Minecraft.getInstance().level != null;
    }

    /** Plays a short demo line in the world (the settings screen's preview). */
    public static synchronized void demo() {
        show(T.get("demo.line.0"), DEMO_MS);
    }

    /** A notice shown in the world for a few seconds. */
    public static synchronized void toast(String text) {
        if (text != null && !text.isBlank()) show(text, TOAST_MS);
    }

    private static void show(String text, long forMs) {
        long now = System.nanoTime();
        Line l = line(text, null, null, now, true);
        l.endAt = now + forMs * 1_000_000L;
        lines.add(l);
    }

    /** Splits the text into words or letters and times their appearance. */
    private static Line line(String text, LyricLine lyric, LyricLine next, long now, boolean notice) {
        HudConfig cfg = HudConfig.get();
        boolean letters = cfg.worldUnit == HudConfig.WorldUnit.LETTERS;
        List<String> units = new ArrayList<>();
        if (letters) {
            text.codePoints().forEach(cp -> units.add(new String(Character.toChars(cp))));
        } else {
            for (String w : text.split("(?<= )")) if (!w.isEmpty()) units.add(w);
        }
        long step = (long) (Math.max(5, cfg.worldLetterMs) * (letters ? 1 : 3) * 1e6 * 100 / Math.max(10, cfg.worldAnimSpeed));
        long[] at = new long[units.size()];
        long[] sung = new long[units.size()];
        WordTimings wt = lyric == null ? null : WordTimings.of(lyric, next);
        Snapshot s = Snapshot.live();
        long pos = s == null ? 0 : s.posMs - TrackLyrics.totalShift();
        int word = -1;
        boolean gap = true;
        for (int i = 0; i < at.length; i++) {
            String u = units.get(i);
            if (!u.isBlank() && gap) word++;
            gap = u.isBlank() || u.endsWith(" ");
            at[i] = now + i * step;
            // With word timings a unit glows when its word is sung, else once it has appeared.
            sung[i] = wt != null && word >= 0 && word < wt.words.length
                    ? now + Math.max(0, wt.start[word] - pos) * 1_000_000L : at[i];
        }
        return new Line(text, units.toArray(new String[0]), at, sung, now, notice);
    }

    public static synchronized void render(PoseStack pose, WorldText out) {
        HudConfig cfg = HudConfig.get();
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        LocalPlayer player = mc.player;
        Vec3 cam = CameraPos.get();
        if (player == null || cam == null) {
            out.flush();
            return;
        }
        follow(cfg, now);

        float yaw = player.getYRot(), pitch = player.getXRot();
        Vec3 look = player.getViewVector(1f);
        Vec3 flat = new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
        int stack = 0;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line l = lines.get(i);
            if (l.at == null && (l.notice || cfg.worldFollowStyle == HudConfig.FollowStyle.WORLD || cfg.worldMode == HudConfig.WorldMode.FIXED)) {
                // Left where it appeared: in front of the player, or at the fixed spot.
                Vec3 spot = cam.add(flat.scale(cfg.worldDistance)).add(0, cfg.worldHeight, 0);
                if (cfg.worldMode == HudConfig.WorldMode.FIXED && !l.notice) {
                    if (fixedAnchor == null) fixedAnchor = spot;
                    spot = fixedAnchor;
                }
                l.at = spot;
            }
            Vec3 rel;
            if (l.at != null) {
                rel = l.at.subtract(cam);
            } else { // follows the view, like a subtitle on the screen
                double yr = Math.toRadians(yaw + l.yawOffset);
                Vec3 dir = new Vec3(-Math.sin(yr) * Math.cos(Math.toRadians(pitch)), look.y, Math.cos(yr) * Math.cos(Math.toRadians(pitch)));
                rel = dir.scale(cfg.worldDistance).add(0, cfg.worldHeight, 0);
            }
            float lift = cfg.worldLayout == HudConfig.WorldLayout.LINE ? stack * 12f : 0f;
            drawLine(cfg, pose, out, l, rel, now, lift);
            stack++;
        }
        out.flush();
    }

    /** Follows the playing track: a new current line starts, the old one lingers and leaves. */
    private static void follow(HudConfig cfg, long now) {
        lines.removeIf(l -> l.gone(now));
        Snapshot s = cfg.worldLyrics ? Snapshot.live() : null;
        if (s == null || !s.synced) {
            if (current != null) end(current, now, cfg);
            current = null;
            lastIdx = -2;
            if (!cfg.worldLyrics) fixedAnchor = null;
            return;
        }
        int idx = s.lyricIndex();
        if (s.lyrics == lastLyrics && idx == lastIdx) return;
        lastLyrics = s.lyrics;
        lastIdx = idx;
        if (current != null) end(current, now, cfg);
        current = null;
        String text = WidgetRenderer.lyricText(s.lyrics, idx);
        if (text.isEmpty() || text.equals("♪")) return;
        LyricLine next = idx + 1 < s.lyrics.size() ? s.lyrics.get(idx + 1) : null;
        current = line(text, s.lyrics.get(idx), next, now, false);
        if (cfg.worldLayout == HudConfig.WorldLayout.SCATTER) {
            current.yawOffset = (RND.nextFloat() - 0.5f) * cfg.worldSpread;
            current.heightOffset = (RND.nextFloat() - 0.5f) * 40f;
        }
        lines.add(current);
    }

    private static void end(Line l, long now, HudConfig cfg) {
        l.endAt = now;
        l.lingerNs = Math.max(0, cfg.worldLinger) * 1_000_000_000L;
    }

    private static void drawLine(HudConfig cfg, PoseStack pose, WorldText out, Line l, Vec3 rel, long now, float lift) {
        Font font = Minecraft.getInstance().font;
        float speed = Math.max(10, cfg.worldAnimSpeed) / 100f;
        float exit = l.endAt == 0 ? 0f : Math.max(0f, (now - l.endAt - l.lingerNs) / 1e6f / (EXIT_MS / speed));
        if (exit >= 1f) return;
        float yawRad = (float) Math.toRadians(Minecraft.getInstance().player.getYRot());

        pose.pushPose();
        pose.translate((float) rel.x, (float) rel.y, (float) rel.z);
        out.rotateY(pose, -yawRad + (float) Math.PI);
        if (l.at == null) out.rotateX(pose, (float) Math.toRadians(Minecraft.getInstance().player.getXRot()));
        float k = PX * cfg.worldScale;
        pose.scale(k, -k, k);
        pose.translate(0f, -lift - l.heightOffset, 0f);

        int total = font.width(l.text);
        float x = -total / 2f;
        int n = l.units.length;
        for (int i = 0; i < n; i++) {
            String u = l.units[i];
            int w = font.width(u);
            float p = Math.min(1f, Math.max(0f, (now - l.unitAt[i]) / 1e6f / (ENTER_MS / speed)));
            if (p <= 0f || u.isBlank()) { x += w; continue; }
            float a = enterAlpha(cfg, p) * (1f - exit);
            pose.pushPose();
            pose.translate(x + w / 2f, 0f, 0f);
            enter(cfg, out, pose, p, i);
            if (exit > 0f) leave(cfg, out, pose, exit, i);
            boolean sung = now >= l.sungAt[i];
            int rgb = color(cfg, i, n, now);
            int alpha = Math.round(255 * Math.max(0f, Math.min(1f, a)));
            if (alpha > 3) {
                glow(cfg, out, pose, w, sung, rgb, alpha);
                out.text(pose, -w / 2f, -4f, FormattedCharSequence.forward(u, Style.EMPTY), cfg.worldShadow,
                        cfg.worldSeeThrough, (alpha << 24) | rgb);
            }
            pose.popPose();
            x += w;
        }
        pose.popPose();
    }

    private static float enterAlpha(HudConfig cfg, float p) {
        return cfg.worldAnim == HudConfig.WorldAnim.TYPE ? 1f : Math.min(1f, p * 2f);
    }

    /** Moves a unit along its way in: {@code p} goes 0 to 1. */
    private static void enter(HudConfig cfg, WorldText out, PoseStack pose, float p, int i) {
        float bounce = cfg.worldBounce / 100f;
        float u = p - 1f;
        float back = 1f + (1f + 1.7f * bounce) * u * u * u + 1.7f * bounce * u * u; // overshooting ease-out
        float rest = 1f - back;
        switch (cfg.worldAnim) {
            case FLY -> pose.translate(rest * 40f, 0f, rest * 20f);
            case RISE -> pose.translate(0f, rest * 14f, 0f);
            case DROP -> pose.translate(0f, -rest * 14f, 0f);
            case POP -> { float s = Math.max(0.01f, back); pose.scale(s, s, s); }
            case WAVE -> pose.translate(0f, (float) Math.sin(p * Math.PI * 2 + i * 0.6f) * 3f * (1f - p) * bounce, 0f);
            case SPIN -> out.rotateZ(pose, rest * (float) Math.PI);
            case GLITCH -> { if (p < 1f) pose.translate((RND.nextFloat() - 0.5f) * 6f * (1f - p), 0f, 0f); }
            case TYPE -> { }
        }
    }

    /** Moves a unit along its way out: {@code e} goes 0 to 1. */
    private static void leave(HudConfig cfg, WorldText out, PoseStack pose, float e, int i) {
        float side = (i % 2 == 0 ? 1f : -1f) * (0.5f + (i * 7 % 5) / 5f);
        switch (cfg.worldExit) {
            case FALL -> { pose.translate(0f, e * e * 40f, 0f); out.rotateZ(pose, e * side); }
            case SHATTER -> pose.translate(side * e * 24f, (i * 13 % 7 - 3) * e * 6f, e * 10f);
            case FLOAT -> pose.translate(0f, -e * 18f, 0f);
            case WIND -> pose.translate(e * e * 60f, -e * 6f * side, 0f);
            case SHRINK -> { float s = Math.max(0.01f, 1f - e); pose.scale(s, s, s); }
            case SINK -> pose.translate(0f, e * 10f, 0f);
            case FADE -> { }
        }
    }

    private static int color(HudConfig cfg, int i, int n, long now) {
        return switch (cfg.worldColor) {
            case ACCENT -> cfg.worldAccent.rgb;
            case GRADIENT -> Draw.lerpRgb(cfg.worldAccent.rgb, cfg.worldAccent2.rgb, n <= 1 ? 0f : i / (float) (n - 1));
            case RAINBOW -> Color.HSBtoRGB((i * 0.06f + now / 4e9f) % 1f, 0.65f, 1f) & 0xFFFFFF;
            case WHITE -> 0xFFFFFF;
            case CLASSIC -> 0xF0F0F5;
        };
    }

    /** A soft box behind the unit: on every unit, or on those already sung. */
    private static void glow(HudConfig cfg, WorldText out, PoseStack pose, int w, boolean sung, int rgb, int alpha) {
        if (cfg.worldGlow == HudConfig.WorldGlow.OFF || (cfg.worldGlow == HudConfig.WorldGlow.SUNG && !sung)) return;
        float size = cfg.worldGlowSize / 100f;
        int a = Math.round(alpha * cfg.worldGlowStrength / 100f * 0.45f);
        if (a <= 0) return;
        float gw = (w + 4) * size, gh = 12 * size;
        pose.pushPose();
        pose.translate(-gw / 2f, -gh / 2f, 0.01f);
        out.quad(pose, gw, gh, (a << 24) | rgb);
        pose.popPose();
    }
}
