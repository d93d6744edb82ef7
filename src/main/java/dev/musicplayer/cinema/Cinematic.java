package dev.musicplayer.cinema;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.config.HudConfig.CineCuts;
import dev.musicplayer.config.HudConfig.CineShot;
import dev.musicplayer.viz.Visualizer;

import java.util.Random;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Cinematic camera: while toggled, the third-person view becomes an auto-roaming shot. */
public final class Cinematic {
    private Cinematic() {}

    private enum Phase { OFF, ENTER, ON, EXIT }

    private static final float ENTER_S = 1.6f, EXIT_S = 1.2f, HUD_S = 0.6f, BLEND_S = 1.1f;
    private static final Random RND = new Random();
    private static final Visualizer VIZ = new Visualizer();
    private static final CineShot[] ALL = {CineShot.ORBIT, CineShot.LOW, CineShot.HIGH, CineShot.DOLLY, CineShot.CRANE, CineShot.TRACK};

    private static Phase phase = Phase.OFF;
    private static float phaseT;
    private static long lastNs;

    private static CameraType savedType;
    private static boolean savedHideGui;

    private static Shot shot, prevShot;
    private static float blend = 1f;

    private static float hud;          // 0 = HUD visible, 1 = hidden
    private static float fovOffset;    // degrees added to the FOV

    /**
     * sinceBeat starts high so the first kick is not held back by the beat spacing.
     */
    private static float energy, bassAvg, pulse, punch, clock, sinceBeat = 9f;

    public record View(Vec3 pos, float yaw, float pitch) {}

    /** True while the cinematic is running or transitioning in or out. */
    public static boolean active() { return phase != Phase.OFF; }

    public static float hudHidden() { return hud; }

    public static void toggle() {
        // From EXIT this calls start(), which maps the exit's progress back onto the entry, so the
        // camera reverses without a jump.
        if (phase == Phase.OFF || phase == Phase.EXIT) start();
        // Part-way through the entry, the exit starts from the same blend instead of the full shot.
        else { phaseT = phase == Phase.ENTER ? EXIT_S * (1f - Math.min(1f, phaseT / ENTER_S)) : 0f; phase = Phase.EXIT; }
    }

    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        if (phase == Phase.OFF) {
            savedType = mc.options.getCameraType();
            savedHideGui = Game.hudHidden();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            double yaw = Math.toRadians(p.getYRot());
            // Shots place the camera at (sin a, cos a) around the target, so π − yaw is straight
            // behind the player; the extra 0.6 rad starts the orbit slightly to one side.
            shot = newShot(null, (float) (Math.PI - yaw + 0.6)); // start just off-back for a smooth blend
            prevShot = null;
            blend = 1f;
        }
        // Part-way through the exit, the entry resumes from the same blend instead of the eye.
        phaseT = phase == Phase.EXIT ? ENTER_S * (1f - Math.min(1f, phaseT / EXIT_S)) : 0f;
        // Example: leaving EXIT at phaseT 0.3 of 1.2 resumes ENTER at 1.6 × (1 − 0.25) = 1.2.
        phase = Phase.ENTER;
        // A zero lastNs makes the first frame use a fixed 16 ms step instead of the gap since the
        // last run.
        lastNs = 0L;
    }

    private static void finish() {
        phase = Phase.OFF;
        hud = 0f;
        fovOffset = 0f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            if (savedType != null) mc.options.setCameraType(savedType);
            Game.setHudHidden(savedHideGui);
        }
        savedType = null;
    }

    /** Per-tick housekeeping: abort if the world vanished or the player moved (opt-in). */
    public static void tick() {
        if (phase == Phase.OFF) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) { finish(); return; }
        // Keys are ignored while a screen is open or during EXIT, where toggle() would start the
        // entry again.
        if (HudConfig.get().cineExitOnMove && phase != Phase.EXIT && Game.screen() == null && moving(mc.options))
            toggle();
    }

    private static boolean moving(Options o) {
        return o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown() || o.keyRight.isDown()
                || o.keyJump.isDown() || o.keyAttack.isDown() || o.keyUse.isDown();
    }

    /** FOV with the cinematic offset (punched by bass) applied, never below 10 degrees. */
    public static float fov(float vanilla) {
        return Math.max(10f, vanilla + fovOffset);
    }

    /** Letterbox bars; fully transparent once they've slid away. */
    public static void drawBars(Canvas c) {
        if (hud <= 0f || !HudConfig.get().cineBars) return;
        float e = hud * hud * (3f - 2f * hud);
        int bh = Math.round(c.screenHeight() * 0.11f * e);
        c.fill(0, 0, c.screenWidth(), bh, 0xFF000000);
        c.fill(0, c.screenHeight() - bh, c.screenWidth(), c.screenHeight(), 0xFF000000);
    }

    /** Camera pose for this frame, or null when the cinematic is inactive. */
    public static View frame(float partial) {
        if (phase == Phase.OFF) return null;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) { finish(); return null; }
        long now = System.nanoTime();
        // Capping dt at 0.1 s keeps a stalled frame from jumping shots, beats and phase timers
        // forward.
        float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        phaseT += dt;

        HudConfig c = HudConfig.get();
        float k = c.cineMusic ? c.cineMusicStrength / 100f : 0f; // music influence: 0 autonomous … 100 slave
        boolean beat = listen(dt);

        // music drives the camera's pace: calm tracks coast, loud ones push it (capped)
        float speed = (c.cineSpeed / 100f) * Math.max(0.35f, Math.min(2.5f, 1f + (energy - 0.35f) * 1.3f * k));
        // With cineSpeed 100 and k = 1, energy 0.35 gives speed 1 and energy 1 gives about 1.85.
        shot.t += dt * speed;
        shot.age += dt;
        if (prevShot != null) prevShot.t += dt * speed; // the old shot keeps moving while it fades out
        if (prevShot != null) blend = Math.min(1f, blend + dt / BLEND_S);

        // With music a cut may land on a beat between 0.6 and 1.7 shot lengths (10 s gives 6 s to
        // 17 s); without music both bounds equal cineShotSec.
        float minS = c.cineShotSec * (k > 0 ? 0.6f : 1f), maxS = c.cineShotSec * (k > 0 ? 1.7f : 1f);
        // No cuts during EXIT, so the ease back to the eye follows one steady move.
        if (phase != Phase.EXIT && (shot.age >= maxS || (k > 0 && beat && shot.age >= minS))) {
            boolean smooth = c.cineCuts == CineCuts.SMOOTH;
            prevShot = smooth ? shot : null;
            // The new start angle is 0.55π to 1.45π past the old one, so the next shot opens
            // roughly on the far side.
            shot = newShot(shot, shot.a0 + (float) (Math.PI * (0.55 + RND.nextFloat() * 0.9)));
            // Hard cuts leave blend at 1, which skips the cross-fade below.
            blend = smooth ? 0f : 1f;
        }

        Vec3 target = p.getPosition(partial).add(0, p.getEyeHeight() * 0.72, 0);
        double feet = -p.getEyeHeight() * 0.72; // offset from the target down to the feet
        double playerYaw = Math.toRadians(p.getYRot());

        Vec3[] cur = shot.eval(target, c, feet, playerYaw);
        Vec3 pos = cur[0], look = cur[1];
        if (prevShot != null && blend < 1f) {
            Vec3[] old = prevShot.eval(target, c, feet, playerYaw);
            float e = smooth(blend);
            pos = old[0].lerp(pos, e);
            look = old[1].lerp(look, e);
        }

        // beat motion: a small push-in towards the target and a handheld-style shake
        clock += dt;
        double sway = 0.035 * punch * k;
        // A full punch with k = 1 pulls the camera 4% closer to the target.
        pos = target.add(pos.subtract(target).scale(1.0 - 0.04 * punch * k));
        pos = pos.add((Math.sin(clock * 11.0f) + Math.sin(clock * 6.3)) * 0.5 * sway,
                      (Math.sin(clock * 9.1 + 1.3) + Math.sin(clock * 4.7)) * 0.5 * sway, 0);
        // The wall check runs after the shake, so sway cannot push the camera into blocks.
        pos = unblock(p, target, pos);

        Vec3 eye = p.getEyePosition(partial);
        Vec3 eyeLook = eye.add(p.getViewVector(partial).scale(8));
        // phase blends: enter glides from the player's eye, exit eases back into it
        float into;
        if (phase == Phase.ENTER) {
            into = smooth(Math.min(1f, phaseT / ENTER_S));
            hud = smooth(Math.min(1f, phaseT / HUD_S));
            if (phaseT >= ENTER_S) phase = Phase.ON;
        } else if (phase == Phase.EXIT) {
            float u = Math.min(1f, phaseT / EXIT_S);
            into = 1f - smooth(u);
            // The HUD only starts returning 0.6 s into the exit and is fully back at 1.2 s, when
            // the exit ends.
            hud = 1f - smooth(Math.max(0f, Math.min(1f, (phaseT - 0.6f) / 0.6f)));
            // The final frame returns null so the normal camera takes over at once.
            if (phaseT >= EXIT_S) { finish(); return null; }
        } else { into = 1f; hud = 1f; }
        // A HUD the player had already hidden stays hidden.
        Game.setHudHidden(savedHideGui || hud > 0.3f);

        pos = eye.lerp(pos, into);
        look = eyeLook.lerp(look, into);
        fovOffset = (c.cineFov - 3.5f * punch * k) * into;

        Vec3 d = look.subtract(pos);
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        // Minecraft yaw 0 faces +Z, hence atan2(−x, z); a positive pitch looks down.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(d.y, flat));
        return new View(pos, yaw, pitch);
    }

    /** Grab the audio levels and report a punchy bass beat (motion + cut rhythm sync to it). */
    private static boolean listen(float dt) {
        VIZ.update(8, 100, 20, true, false, false);
        sinceBeat += dt;
        // The pulse decays to about 1% within a second; punch chases it at a faster rate so beats
        // swell in rather than snap.
        pulse *= (float) Math.exp(-dt * 4.5f);
        punch += (pulse - punch) * (1f - (float) Math.exp(-dt * 10f));
        float[] lv = VIZ.levels();
        if (!VIZ.live()) {
            // idle: let the energy drift back to its neutral level
            energy += (0.35f - energy) * Math.min(1f, dt * 2f);
            return false;
        }
        float sum = 0;
        for (float v : lv) sum += v;
        energy += (sum / lv.length - energy) * Math.min(1f, dt * 3f);
        float bass = Math.max(lv[0], lv[1]);
        // A kick needs loud bass, a jump of 0.16 over the running average and 0.28 s since the
        // last one, which allows about 3.5 kicks per second at most.
        boolean kick = bass > 0.45f && bass - bassAvg > 0.16f && sinceBeat > 0.28f;
        // The average is updated after the test, so the kick is measured against earlier frames
        // only.
        bassAvg += (bass - bassAvg) * Math.min(1f, dt * 2.5f);
        if (kick) { sinceBeat = 0f; pulse = 1f; }
        return kick;
    }

    /** Pulls the camera in front of any wall between it and the player so it never clips. */
    private static Vec3 unblock(LocalPlayer p, Vec3 target, Vec3 pos) {
        BlockHitResult hit = p.level().clip(new ClipContext(target, pos, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.MISS) return pos;
        Vec3 dir = pos.subtract(target);
        double len = dir.length();
        // The camera sits 0.3 before the hit but never closer than 0.6 to the target.
        double keep = Math.max(0.6, target.distanceTo(hit.getLocation()) - 0.3);
        // A near-zero offset cannot be rescaled, so it is returned unchanged.
        return len < 1e-4 ? pos : target.add(dir.scale(keep / len));
    }

    private static Shot newShot(Shot prev, float startAngle) {
        CineShot t = HudConfig.get().cineShots;
        if (t == CineShot.MIX) {
            // ALL excludes MIX and has six types, so the reroll that avoids repeating the previous
            // type always ends.
            do t = ALL[RND.nextInt(ALL.length)];
            while (prev != null && t == prev.type);
        }
        Shot s = new Shot();
        s.type = t;
        s.a0 = startAngle;
        s.dir = RND.nextBoolean() ? 1f : -1f;
        return s;
    }

    /**
     * Quintic easing: 0 maps to 0 and 1 to 1, with no speed or acceleration at either end; 0.5
     * stays 0.5.
     */
    private static float smooth(float t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    /** One roaming camera move. Deterministic from fields so blends can run it twice. */
    private static final class Shot {
        CineShot type;
        float a0, dir, t, age;

        Vec3[] eval(Vec3 target, HudConfig c, double feet, double playerYaw) {
            double d = c.cineDistance, h = c.cineHeight;
            Vec3 pos, look = target;
            switch (type) {
                case LOW -> {
                    double ang = a0 + dir * t * 0.22;
                    pos = target.add(Math.sin(ang) * d * 0.75, feet + 0.35, Math.cos(ang) * d * 0.75);
                    look = target.add(0, 0.35, 0);
                }
                case HIGH -> {
                    double ang = a0 + dir * t * 0.15;
                    pos = target.add(Math.sin(ang) * d * 0.55, d * 0.9 + h, Math.cos(ang) * d * 0.55);
                }
                case DOLLY -> {
                    // DOLLY sits in front of the player and closes in from 1.5d by 0.11d per unit
                    // of t, stopping at 0.45d.
                    double ang = playerYaw + dir * 0.35, dd = d * Math.max(0.45, 1.5 - 0.11 * t);
                    pos = target.add(-Math.sin(ang) * dd, h * 0.25, Math.cos(ang) * dd);
                }
                case CRANE -> {
                    double ang = a0 + dir * t * 0.08;
                    // CRANE rises from just above the feet to d × 0.8 + h over the first 8 units
                    // of t.
                    double rise = Math.min(1, t / 8), e = rise * rise * (3 - 2 * rise);
                    pos = target.add(Math.sin(ang) * d, feet + 0.3 + (d * 0.8 + h - feet) * e, Math.cos(ang) * d);
                }
                case TRACK -> {
                    double fx = Math.sin(a0), fz = Math.cos(a0);
                    // TRACK slides from −0.9d to +0.9d across the shot's axis over about 16.7
                    // units of t, then holds.
                    double slide = d * 0.9 * (-1 + Math.min(2, t * 0.12)) * dir;
                    pos = target.add(fx * d * 0.85 + fz * slide, h * 0.3, fz * d * 0.85 - fx * slide);
                    look = target.add(fz * slide * 0.25, 0, -fx * slide * 0.25);
                }
                default -> { // ORBIT
                    double ang = a0 + dir * t * 0.35;
                    pos = target.add(Math.sin(ang) * d, h * 0.5, Math.cos(ang) * d);
                }
            }
            return new Vec3[] {pos, look};
        }
    }
}
