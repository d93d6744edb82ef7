package dev.musicplayer.audio;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.PlayerConfig;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import dev.musicplayer.util.T;
import dev.musicplayer.viz.Spectrum;

import java.io.ByteArrayInputStream;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;

/**
 * The audio engine: decodes MP3 to PCM (with a seek that reads frame headers and
 * skips frame data — no full decode) and plays it through Java Sound on its own thread.
 *
 * Hardware gain is used when the line offers a MASTER_GAIN control; otherwise the
 * gain is applied per PCM16 sample.
 */
public final class Mp3Player implements AudioEngine {

    private Session session;
    private byte[] data;
    private Runnable onEnd;
    private volatile boolean paused;
    private volatile float volume = 0.8f;
    private volatile long lastPositionMs;
    private volatile Consumer<Throwable> onError;

    @Override
    public void onError(Consumer<Throwable> c) {
        this.onError = c;
    }

    /**
     * Opens an output line: on the configured device if set, otherwise on the device the
     * game has selected; falls back to the system default and then to any mixer that
     * accepts the format.
     */
    public static SourceDataLine openLine(AudioFormat f) throws LineUnavailableException {
        // A quarter second of audio, but never under 8192 bytes. For 44.1 kHz 16-bit stereo that
        // is 4 * 44100 / 4 = 44100 bytes.
        int buf = Math.max(8192, (int) (f.getFrameSize() * f.getSampleRate() / 4f));
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, f, buf);
        Throwable first = null;
        String wanted = PlayerConfig.get().audioDevice;
        boolean explicit = wanted != null && !wanted.isBlank();
        if (!explicit) wanted = gameDevice();
        if (wanted != null && !wanted.isBlank()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                // A configured device must match exactly; the game's device is matched loosely
                // because it comes from OpenAL.
                if (explicit ? mi.getName().equals(wanted) : sameDevice(mi.getName(), wanted)) {
                    SourceDataLine l = tryOpen(mi, info, f, buf);
                    if (l != null) return l;
                }
            }
            if (explicit) {
                MusicPlayerMod.LOGGER.warn("Audio: device '{}' is unavailable, using the system default", wanted);
            }
        }
        try {
            // Used only when no preferred device matched or could be opened.
            SourceDataLine l = (SourceDataLine) AudioSystem.getLine(info);
            l.open(f, buf);
            return l;
        } catch (Throwable e) {
            first = e;
            StringBuilder names = new StringBuilder();
            // As a last resort, every mixer is tried; the mixer names are collected for the error
            // message.
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                names.append(names.length() == 0 ? "" : "; ").append(mi.getName());
                SourceDataLine l = tryOpen(mi, info, f, buf);
                if (l != null) {
                    MusicPlayerMod.LOGGER.info("Audio: used mixer '{}'", mi.getName());
                    return l;
                }
            }
            throw new LineUnavailableException(T.get("err.no_audio_output", first,
                    names.length() == 0 ? T.get("err.none_found") : names));
        }
    }

    /** The sound device selected in the game options, or null if unavailable. */
    private static String gameDevice() {
        try {
            // Any failure yields null, which sends the caller to the system default.
            return Minecraft.getInstance().options.soundDevice().get();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Loosely matches a Java Sound mixer name against an OpenAL device name. */
    private static boolean sameDevice(String mixer, String openal) {
        String m = mixer.toLowerCase(Locale.ROOT).trim();
        // The OpenAL device name carries a prefix that Java Sound mixer names lack. Both names
        // must have at least 8 characters so that a short name does not prefix-match unrelated
        // devices.
        String o = openal.toLowerCase(Locale.ROOT).replaceFirst("^openal soft on ", "").trim();
        if (m.length() >= 8 && o.length() >= 8) {
            return m.equals(o) || o.startsWith(m) || m.startsWith(o);
        }
        return false;
    }

    private static SourceDataLine tryOpen(Mixer.Info mi, DataLine.Info info, AudioFormat f, int buf) {
        try {
            Mixer m = AudioSystem.getMixer(mi);
            if (!m.isLineSupported(info)) return null;
            SourceDataLine l = (SourceDataLine) m.getLine(info);
            l.open(f, buf);
            return l;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Names of the mixers that can play 44.1 kHz 16-bit stereo. */
    public static List<String> outputDevices() {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100f, 16, 2, true, false));
        List<String> out = new ArrayList<>();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                // Several mixers can share a name; each name is listed once.
                if (AudioSystem.getMixer(mi).isLineSupported(info) && !out.contains(mi.getName())) {
                    out.add(mi.getName());
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /** Sets the line's MASTER_GAIN from a linear volume; false if the control is missing or fails. */
    public static boolean applyGain(SourceDataLine l, float volume) {
        try {
            if (!l.isControlSupported(FloatControl.Type.MASTER_GAIN)) return false;
            FloatControl c = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
            // The volume is floored at 0.0001 (-80 dB) so that log10(0) never yields negative
            // infinity. A volume of 0.5 gives about -6.02 dB, and the result is clamped to the
            // control's range.
            float db = (float) (20.0 * Math.log10(Math.max(volume, 0.0001f)));
            c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), db)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized void play(byte[] mp3Data, long startMs, Runnable onEnd) {
        // The running session is stopped before its data is replaced, so two threads never play at
        // once.
        stop();
        this.data = mp3Data;
        this.onEnd = onEnd;
        this.paused = false;
        start(startMs);
    }

    /** Restarts playback from the given position on a new decoder thread. */
    @Override
    public synchronized void seek(long targetMs) {
        if (data == null) return;
        // The current data is kept; only the decode thread and its line are replaced.
        stopSession();
        start(Math.max(0, targetMs));
    }

    @Override
    public synchronized void stop() {
        stopSession();
        data = null;
        lastPositionMs = 0;
    }

    @Override public void pause() { paused = true; }
    @Override public void resume() { paused = false; }

    @Override
    public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        // A local copy is used because this method is not synchronized and the field can change
        // concurrently.
        Session s = session;
        if (s != null) s.applyVolume();
    }

    @Override public boolean isPlaying() { Session s = session; return s != null && s.alive && !paused; }
    @Override public long positionMs() { Session s = session; return s == null ? lastPositionMs : s.position(); }

    private void start(long baseMs) {
        // The session captures the data and end callback current at start.
        Session s = new Session(data, baseMs, onEnd);
        session = s;
        Thread t = new Thread(s, "lunifymusic-audio");
        t.setDaemon(true);
        t.start();
    }

    private void stopSession() {
        Session s = session;
        if (s == null) return;
        // The position is saved before the session is dropped, so positionMs keeps reporting it.
        lastPositionMs = s.position();
        s.stop = true;
        try {
            SourceDataLine l = s.line;
            // Stopping and flushing silences the old line at once, without waiting for its decode
            // thread to notice the flag. That thread closes the line itself.
            if (l != null) { l.stop(); l.flush(); }
        } catch (Exception ignored) {}
        session = null;
    }

    /** One playback run: decodes from a start position and writes PCM to its own line. */
    private final class Session implements Runnable {
        final byte[] mp3;
        /** Requested start position in ms. */
        final long baseTarget;
        final Runnable end;
        volatile boolean stop;
        volatile boolean alive = true; // false once the decode thread has finished
        volatile SourceDataLine line;
        /** Actual start offset; known only after the skipped frames have been counted. */
        volatile long baseMs;
        /** No MASTER_GAIN control -> gain is applied per sample. */
        volatile boolean softGain;

        Session(byte[] mp3, long baseTarget, Runnable end) {
            this.mp3 = mp3;
            this.baseTarget = baseTarget;
            this.end = end;
            this.baseMs = baseTarget;
        }

        /**
         * Warns when the line has made no progress 2.5 s after opening, i.e. the output
         * accepts data but stays silent.
         */
        private void startWatchdog(final SourceDataLine l) {
            Thread wd = new Thread(() -> {
                try { Thread.sleep(2500); } catch (InterruptedException e) { return; }
                // A stopped, finished or paused session is expected to show no progress, so no
                // warning is given in those cases.
                if (stop || !alive || paused) return;
                long pos = l.getMicrosecondPosition();
                MusicPlayerMod.LOGGER.info("Audio: after 2.5 s position={} us, active={}, running={}",
                        pos, l.isActive(), l.isRunning());
                if (pos <= 0) {
                    MusicPlayerMod.LOGGER.warn("Audio: line is open but not playing");
                    Consumer<Throwable> cb = Mp3Player.this.onError;
                    if (cb != null) cb.accept(new IllegalStateException(T.get("err.silent_output")));
                }
            }, "lunifymusic-audio-watchdog");
            wd.setDaemon(true);
            wd.start();
        }

        long position() {
            SourceDataLine l = line;
            // The line's clock counts from zero at open, so the skipped offset is added to it.
            return baseMs + (l == null ? 0 : l.getMicrosecondPosition() / 1000);
        }

        void applyVolume() {
            try {
                SourceDataLine l = line;
                if (l == null) return;
                if (l.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    softGain = false;
                    FloatControl c = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
                    float db = (float) (20.0 * Math.log10(Math.max(volume, 0.0001f)));
                    c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), db)));
                } else {
                    softGain = true;
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void run() {
            Bitstream bs = new Bitstream(new ByteArrayInputStream(mp3));
            Decoder dec = new Decoder();
            try {
                // Seek: skip frame data and sum up frame durations.
                double skipped = 0;
                for (;;) {
                    // Only whole frames are skipped, so the real start can pass the target by up
                    // to one frame. With 26.12 ms frames, a 1000 ms target skips 39 frames and
                    // starts at 1018 ms.
                    if (skipped >= baseTarget) break;
                    try {
                        Header h = bs.readFrame();
                        if (h == null) break;
                        skipped += h.ms_per_frame();
                        bs.closeFrame();
                    } catch (BitstreamException e) { break; }
                }
                // Positions are reported from the skipped total, not the requested one, so they
                // match what is actually heard.
                baseMs = (long) skipped;

                // The error count resets after each successful decode, so playback ends only after
                // 41 consecutive bad frames.
                int errs = 0;
                while (!stop) {
                    Header h;
                    try { h = bs.readFrame(); }
                    catch (BitstreamException e) {
                        // A defective frame is skipped: advance the Bitstream and try again,
                        // so a single damaged piece of data doesn't stop playback.
                        if (++errs > 40) break;
                        try { bs.closeFrame(); } catch (Throwable ignored) {}
                        continue;
                    }
                    if (h == null) break;

                    SampleBuffer out;
                    try {
                        out = (SampleBuffer) dec.decodeFrame(h, bs);
                        errs = 0;
                    } catch (DecoderException | IndexOutOfBoundsException
                             | BufferUnderflowException e) {
                        // Corrupt data can make the decoder throw out-of-bounds or underflow
                        // errors; skip the frame instead of ending playback.
                        if (++errs > 40) break;
                        try { bs.closeFrame(); } catch (Throwable ignored) {}
                        continue;
                    }
                    // The line is opened lazily because the output rate and channel count are
                    // known only after the first frame decodes.
                    if (line == null) {
                        AudioFormat f = new AudioFormat(dec.getOutputFrequency(), 16,
                                dec.getOutputChannels(), true, false);
                        SourceDataLine l = openLine(f);
                        line = l;
                        // Volume is applied before start so the first samples already play at the
                        // right level.
                        applyVolume();
                        l.start();
                        MusicPlayerMod.LOGGER.info("Audio: line opened {} Hz, {} ch, buffer {} bytes, {}, gainControl={}",
                                f.getSampleRate(), f.getChannels(), l.getBufferSize(),
                                l.getClass().getName(), !softGain);
                        startWatchdog(l);
                    }

                    // While paused, the line is stopped and this thread polls every 30 ms;
                    // buffered data stays in the line.
                    while (paused) {
                        if (stop) break;
                        if (line.isRunning()) line.stop();
                        Thread.sleep(30);
                    }
                    if (stop) break;
                    if (!line.isRunning()) line.start();

                    short[] s = out.getBuffer();
                    int n = out.getBufferLength();

                    AudioFormat lf = line.getFormat();
                    // queuedPcmBytes: PCM bytes still buffered in the line ahead of what is
                    // audible, including this frame.
                    int queuedPcmBytes = line.getBufferSize() - line.available() + n * 2;
                    Spectrum.feedPcm16(s, n, lf.getChannels(), lf.getSampleRate(), queuedPcmBytes);

                    byte[] b = new byte[n * 2];
                    float gain = softGain ? volume : 1f;
                    // Bytes are written low byte first to match the little-endian format. Volume
                    // is clamped to [0, 1], so scaling a sample cannot overflow a short.
                    for (int i = 0; i < n; i++) {
                        short v = gain == 1f ? s[i] : (short) (s[i] * gain);
                        b[2 * i] = (byte) v;
                        b[2 * i + 1] = (byte) (v >> 8);
                    }
                    line.write(b, 0, b.length);
                    bs.closeFrame();
                }
                // The line is drained only at the natural end, so the tail is heard. After a stop,
                // neither the drain nor the end callback runs.
                if (!stop && line != null) line.drain();
                if (!stop && end != null) {
                    // The final position is recorded before the callback, because the line is
                    // closed afterwards.
                    lastPositionMs = position();
                    end.run();
                }
            } catch (Throwable t) {
                // Failures after stop was requested are not reported.
                if (!stop) {
                    MusicPlayerMod.LOGGER.warn("Audio session failed", t);
                    Consumer<Throwable> cb = onError;
                    if (cb != null) cb.accept(t);
                }
            } finally {
                // The session is marked dead before the line is closed, so isPlaying turns false
                // even if closing fails.
                alive = false;
                try { if (line != null) { line.stop(); line.close(); } } catch (Exception ignored) {}
                try { bs.close(); } catch (Exception ignored) {}
            }
        }
    }
}
