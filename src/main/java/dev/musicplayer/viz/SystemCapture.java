package dev.musicplayer.viz;

import dev.musicplayer.MusicPlayerMod;

import java.io.InputStream;
import java.util.Locale;

/**
 * OS-level audio capture on Linux: runs {@code parec -d @DEFAULT_MONITOR@}
 * on the monitor of the default output and feeds the samples into
 * {@link Spectrum}. On other systems capture is reported unavailable.
 */
public final class SystemCapture {
    private SystemCapture() {}

    private static final int RATE = 48_000;
    private static Process process;
    private static boolean unavailable = !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");

    public static boolean available() { return !unavailable; }

    /** Start or stop the capture process. */
    static synchronized void setRunning(boolean on) {
        Spectrum.useSystem(on && !unavailable);
        if (on && !unavailable) {
            if (process == null || !process.isAlive()) start();
        } else if (process != null) {
            process.destroy();
            process = null;
        }
    }

    private static void start() {
        try {
            // monitor of the default output
            Process p = new ProcessBuilder("parec", "-d", "@DEFAULT_MONITOR@",
                    "--format=s16le", "--rate=" + RATE, "--channels=2", "--latency-msec=20",
                    "--client-name=LunifyMusic")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process = p;
            Thread t = new Thread(() -> pump(p), "lunifymusic-capture");
            t.setDaemon(true);
            t.start();
            MusicPlayerMod.LOGGER.info("Visualizer: capturing system audio via parec");
        } catch (Exception ex) {
            unavailable = true;
            Spectrum.useSystem(false);
            MusicPlayerMod.LOGGER.warn("Visualizer: system audio capture unavailable ({}), install pulseaudio-utils / pipewire-pulse", ex.getMessage());
        }
    }

    private static void pump(Process p) {
        byte[] buf = new byte[RATE * 2 * 2 / 100]; // 10 ms of stereo PCM16
        try (InputStream in = p.getInputStream()) {
            while (in.readNBytes(buf, 0, buf.length) == buf.length) {
                Spectrum.feedSystem(buf, buf.length, 2, RATE);
            }
        } catch (Exception ignored) {}
    }
}
