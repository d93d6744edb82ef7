package dev.musicplayer.viz;

import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;

/*
 * Per-bar level smoothing and peak-hold for the spectrum visualizer.
 */
public final class Visualizer {

    private float[] bandL = new float[0];
    private float[] bandR = new float[0];

    private float[] raw = new float[0];
    private float[] level = new float[0];
    private float[] velocity = new float[0];
    private float[] peak = new float[0];
    private float[] hold = new float[0];

    private float gain = 1f;
    private long lastNs;

    private boolean live;

    /*
     * Run the system-audio capture only while a visualizer or waveform is
     * enabled and the configured source calls for it.
     */
    public static void tick() {
        HudConfig cfg = HudConfig.get();
        PlayerController ctl = PlayerController.I;
        Track t = ctl.current;
        boolean wanted = cfg.master && (cfg.vizEnabled || cfg.showWaveform);
        boolean spotify = t != null && Platform.SPOTIFY.id.equals(t.provider()) && !ctl.idle;
        boolean system = cfg.vizSource == HudConfig.VizSource.SYSTEM
                || (cfg.vizSource == HudConfig.VizSource.AUTO && spotify);
        SystemCapture.setRunning(wanted && system);
    }

    /* Processed bar heights in [0,1]; one entry per bar. */
    public float[] levels() {
        return level;
    }

    /* Held peak-marker heights in [0,1], aligned with levels(). */
    public float[] peaks() {
        return peak;
    }

    public boolean live() {
        return live;
    }

    /*
     * Recompute every per-bar array for one frame; the renderer only reads
     * levels()/peaks().
     */
    public void update(int bars, int sensitivityPct, int smoothingPct,
                       boolean autoScale, boolean demo, boolean mirrored) {
        int n = bars;
        int half = (n + 1) / 2;

        if (level.length != n) {
            raw = new float[n];
            level = new float[n];
            velocity = new float[n];
            peak = new float[n];
            hold = new float[n];
        }
        if (bandL.length != (mirrored ? half : n)) {
            bandL = new float[mirrored ? half : n];
            bandR = new float[mirrored ? half : n];
        }

        long now = System.nanoTime();
        float dt = lastNs == 0 ? 0.016f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;

        // pull fresh spectrum data; if none is live, fall back to a
        // synthetic curve in demo mode or zeros otherwise.
        if (mirrored) {
            live = Spectrum.bands(bandL, 50f, 10_000f, 0) & Spectrum.bands(bandR, 50f, 10_000f, 1);
        } else {
            live = Spectrum.bands(bandL, 50f, 10_000f, 2);
        }
        if (!live) {
            double t = now / 1_000_000_000.0;
            for (int i = 0; i < bandL.length; i++) {
                float v = demo ? (float) (0.3 + 0.3 * Math.max(0, Math.sin(t * 4.2 - i * 0.35))
                        * (1 - (double) i / bandL.length) + 0.1 * Math.sin(t * 2.3 + i)) : 0f;
                bandL[i] = v;
                bandR[i] = v;
            }
        }

        // mirrored layout puts higher frequencies near each edge and bass
        // at the centre.
        if (mirrored) {
            for (int i = 0; i < half; i++) {
                int li = half - 1 - i;
                int ri = n - half + i;
                raw[li] = bandL[i];
                raw[ri] = (li == ri) ? (bandL[i] + bandR[i]) * 0.5f : bandR[i];
            }
        } else {
            System.arraycopy(bandL, 0, raw, 0, n);
        }

        float rawMax = 0f;
        for (int i = 0; i < n; i++) {
            float v = raw[i] * (live ? gain * sensitivityPct / 100f : 1f);
            rawMax = Math.max(rawMax, v);
            raw[i] = Math.min(1f, Math.max(0f, v));
        }

        // auto-scale: pull gain down when bars clip, creep it up otherwise.
        if (autoScale && live) {
            if (rawMax > 1f) gain *= (float) Math.pow(0.98, dt * 60);
            else if (rawMax > 0.01f) gain *= (float) Math.pow(1.002, dt * 60);
            gain = Math.max(0.02f, Math.min(60f, gain));
        } else if (!autoScale) {
            gain = 1f;
        }

        // higher smoothing slows the attack and weakens the fall.
        float s = Math.min(95, smoothingPct) / 100f;
        float attack = 1f - (float) Math.exp(-dt * (60f - 35f * s));
        float fall = 14f - 12f * s; // gravity

        for (int i = 0; i < n; i++) {
            float target = raw[i];
            if (target >= level[i]) {
                level[i] += (target - level[i]) * attack;
                velocity[i] = 0f;
            } else {
                velocity[i] += fall * dt;
                level[i] = Math.max(target, level[i] - velocity[i] * dt);
            }
            if (level[i] >= peak[i]) {
                peak[i] = level[i];
                hold[i] = 0.35f;
            } else if ((hold[i] -= dt) <= 0f) {
                peak[i] = Math.max(level[i], peak[i] - dt * 0.7f);
            }
        }
    }
}
