/*
 * Plays codec-neutral PCM: play stores the encoded bytes and starts a Session on a daemon thread,
 * which opens a Source through the opener, opens a line and pumps chunks until end, stop or error.
 * seek and play end the current session and start a new one at the target offset, and the position
 * comes from the session's start offset plus the time its line has played. play, seek and stop are
 * synchronized to serialize session swaps, while pause, resume and volume are volatile flags that
 * the pump loop reads.
 */
package dev.musicplayer.audio;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.viz.Spectrum;

import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/** Generic PCM backend: plays normalised 16-bit PCM produced by a {@link Source}
 *  opener, with auto-advance via onEnd, start offset via startMs, volume via gain
 *  controls and visualizer feed through Spectrum.feedPcm16. Seek reopens the source
 *  at the target position, so any codec can seek without container index support. */
public class StreamPlayer implements AudioEngine {
    /**
     * The callback runs on the session thread when a session fails while it has not been stopped.
     */
    @Override
    public void onError(Consumer<Throwable> c) { onError = c; }

    /** Opens decoded-PCM access to the raw bytes from the given millisecond.
     *  Always close() the source — decoders hold native/stream resources. */
    public interface Opener {
        Source open(byte[] raw, long startMs) throws Exception;
    }

    /** 16-bit signed PCM frames in {@link #format()}, consumed sequentially. */
    public interface Source extends AutoCloseable {
        AudioFormat format();

        /** Fills {@code buf} with interleaved frames; returns bytes read, -1 at end. */
        int read(byte[] buf) throws Exception;

        @Override
        void close();
    }

    private final Opener opener;
    private final String threadName;
    private byte[] data;
    private Runnable onEnd;
    /**
     * Null when nothing is playing; replaced on every start.
     */
    private Session session;
    private volatile boolean paused;
    private volatile float volume = 0.8f;
    /**
     * Keeps the last known position after a session is stopped or ends.
     */
    private volatile long lastPositionMs;
    private volatile Consumer<Throwable> onError;

    protected StreamPlayer(Opener opener, String threadName) {
        this.opener = opener;
        this.threadName = threadName;
    }

    @Override
    public synchronized void play(byte[] encoded, long startMs, Runnable onEnd) {
        // Ends any running session first, so only one session is started per play call.
        stop();
        this.data = encoded;
        this.onEnd = onEnd;
        this.paused = false;
        start(startMs);
    }

    @Override
    public synchronized void seek(long ms) {
        if (data == null) return;
        stopSession();
        start(Math.max(0, ms));
    }

    @Override
    public synchronized void stop() {
        stopSession();
        data = null;
        lastPositionMs = 0;
    }

    @Override
    public void pause() { paused = true; }

    @Override
    public void resume() { paused = false; }

    @Override
    public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        // Reads the field once into a local, since another thread may clear it.
        Session s = session;
        if (s != null) s.applyVolume();
    }

    @Override
    public boolean isPlaying() { Session s = session; return s != null && s.alive && !paused; }

    @Override
    public long positionMs() { Session s = session; return s == null ? lastPositionMs : s.position(); }

    private void start(long startMs) {
        Session s = new Session(data, startMs, onEnd);
        session = s;
        Thread t = new Thread(s, threadName);
        t.setDaemon(true);
        t.start();
    }

    private void stopSession() {
        Session s = session;
        if (s == null) return;
        // Saves the position before the line is flushed and the session dropped.
        lastPositionMs = s.position();
        s.stop = true;
        try {
            SourceDataLine l = s.line;
            // Stopping and flushing the line lets a blocked write return, so the thread sees stop;
            // the thread is not joined and closes the line itself.
            if (l != null) { l.stop(); l.flush(); }
        } catch (Exception ignored) {}
        session = null;
    }

    private final class Session implements Runnable {
        final byte[] raw;
        final long startMs;
        final Runnable end;
        volatile boolean stop, alive = true, softGain;
        volatile SourceDataLine line;

        Session(byte[] raw, long startMs, Runnable end) {
            this.raw = raw;
            this.startMs = startMs;
            this.end = end;
        }

        /**
         * The line's position counts from its own opening, so startMs is added, e.g. a seek to
         * 60000 ms followed by 2.5 s of play gives 62500.
         */
        long position() { SourceDataLine l = line; return startMs + (l == null ? 0 : l.getMicrosecondPosition() / 1000); }

        void applyVolume() {
            SourceDataLine l = line;
            // When Mp3Player.applyGain returns false, pump scales the samples in software instead.
            if (l != null) softGain = !Mp3Player.applyGain(l, volume);
        }

        @Override
        public void run() {
            try (Source src = opener.open(raw, startMs)) {
                AudioFormat format = src.format();
                SourceDataLine l = Mp3Player.openLine(format);
                line = l;
                applyVolume();
                l.start();
                pump(src, l, format.getFrameSize());
                // Drains only on natural end, so onEnd fires after the audio has played out, never
                // for a stopped session.
                if (!stop) l.drain();
                if (!stop && end != null) {
                    lastPositionMs = position();
                    end.run();
                }
            } catch (Throwable e) {
                // Failures after stop are ignored, since stopping and flushing the line can make a
                // pending read or write fail.
                if (!stop) {
                    MusicPlayerMod.LOGGER.warn("Audio session failed", e);
                    Consumer<Throwable> cb = onError;
                    if (cb != null) cb.accept(e);
                }
            } finally {
                alive = false;
                try {
                    SourceDataLine l = line;
                    if (l != null) { l.stop(); l.close(); }
                } catch (Exception ignored) {}
            }
        }

        private void pump(Source src, SourceDataLine l, int frameSize) throws Exception {
            byte[] buf = new byte[frameSize * 2048];
            for (int n; !stop && (n = src.read(buf)) > 0; ) {
                // While paused the line is stopped and the flag is polled every 30 ms; the chunk
                // already read is kept and written after resume.
                while (paused && !stop) {
                    if (l.isRunning()) l.stop();
                    Thread.sleep(30);
                }
                if (stop) return;
                if (!l.isRunning()) l.start();
                AudioFormat lf = l.getFormat();
                // Feeds the visualizer before any software gain, passing the bytes queued in the
                // line plus this chunk.
                Spectrum.feedPcm16(buf, n, lf.getChannels(), lf.getSampleRate(),
                        l.getBufferSize() - l.available() + n);
                if (softGain) scale(buf, n, volume);
                l.write(buf, 0, n);
            }
        }

        private void scale(byte[] b, int n, float gain) {
            // Scales little-endian 16-bit samples; with gain at most 1 the product cannot
            // overflow, e.g. 1000 at 0.5 becomes 500.
            for (int i = 0; i + 1 < n; i += 2) {
                short v = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
                v = (short) (v * gain);
                b[i] = (byte) v;
                b[i + 1] = (byte) (v >> 8);
            }
        }
    }
}
