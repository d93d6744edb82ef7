package dev.musicplayer.viz;

/**
 * Live spectrum feed. The audio backend pushes the samples it plays; the
 * panel asks for log-spaced bands computed as: Hann window -> FFT ->
 * averaged power per log band, interpolated between bins when a band is
 * narrower than one bin (lows). Smoothing + decay are the panel's job.
 *
 * <p>Sources: at most one. While the system source is on ({@link #useSystem}),
 * {@link #feedSystem} is used and the player tap is ignored; when it stops,
 * the tap is used again. Everything is gated on {@link #live()}: nothing
 * streaming -> callers should show idle bars instead of zeros.
 */
public final class Spectrum {
    private Spectrum() {}

    public static final int LEFT = 0, RIGHT = 1, MIX = 2;

    // ring of the most recent frames per channel
    private static final int RING = 1 << 15;
    private static final int N = 1 << 11; // 2048-pt FFT ~ 21Hz/bin @ 44.1k
    private static final float[] ringL = new float[RING];
    private static final float[] ringR = new float[RING];
    private static final float[] window = new float[N];
    private static final float[] re = new float[N];
    private static final float[] im = new float[N];

    private static final Object LOCK = new Object();
    private static long written;        // frames fed (under LOCK)
    private static long latency;        // fed-but-unheard frames (queued)
    private static long feedAtNs;       // nanotime of the last feed
    private static volatile float rate = 44100f;
    private static volatile long lastFeedNs;
    private static volatile boolean system;

    static {
        for (int i = 0; i < N; i++) { // Hann window
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
        }
    }

    /** Any source fed within the last 250ms — false means render idle animation. */
    public static boolean live() {
        return System.nanoTime() - lastFeedNs < 250_000_000L;
    }

    /** Called by the capture: the system source is active → ignore the tap. */
    static void useSystem(boolean on) {
        if (system != on) {
            system = on;
            lastFeedNs = 0; // forget whatever the stopped source pushed
        }
    }

    // --- feeds ----------------------------------------------------------

    /** Player tap: little-endian PCM16. */
    public static void feedPcm16(byte[] b, int len, int channels, float sampleRate, int queuedBytes) {
        if (system) return;
        push(b, len, channels, sampleRate, queuedBytes / (2L * Math.max(1, channels)));
    }

    public static void feedPcm16(short[] s, int len, int channels, float sampleRate, int queuedBytes) {
        if (system || channels <= 0) return;
        synchronized (LOCK) {
            for (int i = 0; i + channels <= len; i += channels) {
                int at = (int) (written++ & (RING - 1));
                ringL[at] = s[i] / 32768f;
                ringR[at] = s[Math.min(1, channels - 1) + i] / 32768f;
            }
            mark(sampleRate, queuedBytes / (2L * channels));
        }
    }

    /** OS-capture feed (called by {@link SystemCapture}). */
    static void feedSystem(byte[] b, int len, int channels, float sampleRate) {
        if (!system) return;
        push(b, len, channels, sampleRate, 0);
    }

    private static void push(byte[] b, int len, int channels, float sampleRate, long queuedFrames) {
        if (channels <= 0) return;
        int frame = 2 * channels;
        int right = 2 * Math.min(1, channels - 1);
        synchronized (LOCK) {
            for (int i = 0; i + frame <= len; i += frame) {
                int at = (int) (written++ & (RING - 1));
                ringL[at] = (short) ((b[i] & 0xFF) | (b[i + 1] << 8)) / 32768f;
                ringR[at] = (short) ((b[i + right] & 0xFF) | (b[i + right + 1] << 8)) / 32768f;
            }
            mark(sampleRate, queuedFrames);
        }
    }

    private static void mark(float sampleRate, long queuedFrames) {
        latency = queuedFrames;
        rate = sampleRate;
        feedAtNs = System.nanoTime();
        lastFeedNs = feedAtNs;
    }

    // --- spectrum -------------------------------------------------------

    /**
     * Fill {@code out} with raw per-frame band magnitudes covering
     * {@code lowHz}..{@code highHz} on a log scale. The analysis window ends
     * at the estimated playback position (frames written minus those still
     * queued). Returns false while nothing is streaming (see {@link #live()}).
     */
    public static boolean bands(float[] out, float lowHz, float highHz, int channel) {
        if (!live()) return false;
        float sr;
        synchronized (LOCK) {
            // Convert the time since the last feed into frames already played
            // out of the queue.
            long played = (long) ((System.nanoTime() - feedAtNs) / 1e9 * rate);
            long end = written - Math.max(0, latency - played);
            for (int i = 0; i < N; i++) {
                long idx = end - N + i;
                float v = idx < 0 ? 0 : channel == LEFT ? ringL[(int) (idx & (RING - 1))]
                        : channel == RIGHT ? ringR[(int) (idx & (RING - 1))]
                        : 0.5f * (ringL[(int) (idx & (RING - 1))] + ringR[(int) (idx & (RING - 1))]);
                re[i] = v * window[i];
                im[i] = 0;
            }
            sr = rate;
        }
        fft(re, im);
        float binHz = sr / N;
        float top = Math.min(highHz, sr / 2 - binHz);
        int n = out.length;
        double ratio = Math.pow(top / lowHz, 1.0 / n);
        for (int b = 0; b < n; b++) {
            double f0 = lowHz * Math.pow(ratio, b);
            double f1 = f0 * ratio;
            double k0 = f0 / binHz, k1 = f1 / binHz;
            double power;
            if (k1 - k0 < 1) {           // sub-bin band: interpolate
                float m = magAt((k0 + k1) / 2);
                power = m * m;
            } else {
                power = 0;
                int count = 0;
                for (int k = (int) Math.ceil(k0); k <= (int) Math.floor(k1) && k < N / 2; k++) {
                    float m = mag(k);
                    power += m * m;      // average power
                    count++;
                }
                power /= Math.max(1, count);
            }
            // Fourth root of the power, tilted so bands above ~120 Hz are
            // boosted and those below softened.
            double fc = Math.sqrt(f0 * f1);
            out[b] = (float) (Math.pow(power, 0.25) * Math.pow(fc / 120.0, 0.30));
        }
        return true;
    }

    private static float mag(int k) {
        return (float) Math.hypot(re[k], im[k]) * 4 / N; // window gain compensated
    }

    private static float magAt(double k) {
        int a = Math.max(1, (int) Math.floor(k));
        float t = (float) (k - a);
        return mag(a) * (1 - t) + mag(Math.min(N / 2 - 1, a + 1)) * t;
    }

    /** In-place iterative radix-2 FFT. */
    private static void fft(float[] xr, float[] xi) {
        int n = xr.length;
        for (int i = 1, j = 0; i < n; i++) { // bit-reversal permutation
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j |= bit;
            if (i < j) {
                float t = xr[i]; xr[i] = xr[j]; xr[j] = t;
                t = xi[i]; xi[i] = xi[j]; xi[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            float wr = (float) Math.cos(ang), wi = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int p = i + k, q = p + len / 2;
                    float tr = xr[q] * cr - xi[q] * ci, ti = xr[q] * ci + xi[q] * cr;
                    xr[q] = xr[p] - tr; xi[q] = xi[p] - ti;
                    xr[p] += tr; xi[p] += ti;
                    float ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr; cr = ncr;
                }
            }
        }
    }
}
