package dev.musicplayer.lunify;

import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.viz.Spectrum;

/** Bass-reactive field of view. */
public final class MusicTint {
    private MusicTint() {}

    private static float bassEnv;   // tracks the bass
    private static float bassAvg;   // slow average, so only *peaks* register
    private static float pulse;     // bass pulse strength, 0 = no change
    private static long lastNs;

    private static final float[] BASS = new float[4];

    /** Once per client frame: drives the FOV-warping bass pulse from the live spectrum. */
    public static void frame() {
        long now = System.nanoTime();
        float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;

        PlayerController ctl = PlayerController.I;
        boolean playing = ctl.current != null && !ctl.idle && ctl.engine().isPlaying();

        float bass = 0;
        if (LunifyConfig.get().bassFov && playing && Spectrum.bands(BASS, 35, 140, 2)) {
            for (float v : BASS) bass += v;
            bass /= BASS.length;
        }
        bassEnv += (bass - bassEnv) * Math.min(1f, dt * 30f);  // fast tracker
        bassAvg += (bassEnv - bassAvg) * Math.min(1f, dt * 1.2f); // slow average
        // Only the part ABOVE the average counts, so a steady bassline doesn't hold the zoom open.
        float hit = Math.max(0f, bassEnv - bassAvg * 1.25f) * 4f;
        pulse = Math.max(hit > pulse ? Math.min(1f, hit) : pulse - dt * 4f, 0f);
    }

    // ---- bass-reactive FOV ----

    /** Warps the field of view. Cheap no-op when off or silent. */
    public static float fov(float fov) {
        return pulse <= 0.001f ? fov : fov * (1f + 0.03f * pulse);
    }
}
