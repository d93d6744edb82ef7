package dev.musicplayer.lunify;

import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.audio.Decoders;
import dev.musicplayer.audio.StreamPlayer;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.local.LocalLibrary;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

/** Broadcasts a track from the client's local library to a radio.
 *  Music file → Opus 20 ms frames → relayed in packets of several frames. A pacer holds a
 *  fixed lead so the stream keeps up with real time instead of racing to the end. */
public final class LocalCast {
    public static final LocalCast I = new LocalCast();

    /**
     * FRAME is 20 ms at 48 kHz: 960 * 1000 / 48000 = 20 ms per Opus frame.
     */
    private static final int RATE = 48_000, CHANNELS = 2, FRAME = 960;
    private static final int BITRATE = 96_000;
    /**
     * Five 20 ms frames make one 100 ms packet.
     */
    private static final int FRAMES_PER_PACKET = 5;           // 100 ms payloads
    private static final long LEAD_MS = 600;
    /**
     * 200 MiB (200 * 2^20 bytes); anything larger is refused before reading.
     */
    private static final long MAX_FILE = 200L << 20;          // the whole file is read into memory

    private volatile Thread worker;
    private volatile String radioId;
    private volatile Track track;
    private volatile long startedAt;
    private volatile long sentMs;

    private LocalCast() {}

    public boolean active() { return worker != null; }
    public String radio() { return radioId; }
    public Track track() { return track; }

    /** Approximate playback position = what we've encoded minus what sits in the lead buffer. */
    public long positionMs() { return Math.max(0, sentMs - LEAD_MS); }

    public synchronized void start(String id, Track t) {
        stop();                                               // one cast at a time
        Path file = PlayerController.I.local.pathOf(t.id());
        if (file == null) { RadioClient.I.notice(T.get("radio.cast_missing")); return; }
        this.radioId = id;
        this.track = t;
        this.sentMs = 0;
        Thread th = new Thread(() -> run(id, t, file), "lunifymusic-cast");
        th.setDaemon(true);
        worker = th;
        th.start();
    }

    /** Stops the cast. Announces castEnd when a cast was running so listeners drop our stream. */
    public synchronized void stop() {
        Thread th = worker;
        worker = null;
        // castEnd is sent before radioId is cleared, because send() reads it and does nothing on
        // null.
        if (th != null) { th.interrupt(); send("castEnd", radioId); }
        radioId = null;
        track = null;
    }

    private void run(String id, Track t, Path file) {
        Thread me = Thread.currentThread();
        try {
            if (Files.size(file) > MAX_FILE) throw new IllegalStateException(T.get("radio.cast_too_big"));
            byte[] data = Files.readAllBytes(file);
            try (StreamPlayer.Source src = Decoders.open(LocalLibrary.kindOf(file), data)) {
                AudioFormat f = src.format();
                int inRate = Math.round(f.getSampleRate());
                int inCh = f.getChannels();

                JsonObject hdr = new JsonObject();
                hdr.addProperty("t", "castStart");
                hdr.addProperty("d", id);
                hdr.addProperty("title", t.title() == null ? "" : t.title());
                hdr.addProperty("artist", t.artist() == null ? "" : t.artist());
                hdr.addProperty("dur", t.durationMs());
                RadioNet.send(hdr);

                OpusEncoder enc = new OpusEncoder(RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_AUDIO);
                enc.setBitrate(BITRATE);
                UUID uuid = UUID.fromString(id);

                // Holds one frame of interleaved stereo samples: 960 * 2 = 1920 shorts.
                short[] acc = new short[FRAME * CHANNELS];
                int accN = 0;
                byte[] payload = new byte[1500];
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                int packetFrames = 0;
                Resampler rs = new Resampler(inRate, inCh);
                // Room for 4096 input frames of 16-bit samples at the source's channel count.
                byte[] buf = new byte[inCh * 2 * 4096];
                startedAt = System.currentTimeMillis();

                int n;
                while (worker == me && (n = src.read(buf)) > 0) {
                    short[] in = rs.push(buf, n);
                    for (int i = 0; i < in.length; ) {
                        int take = Math.min(in.length - i, acc.length - accN);
                        System.arraycopy(in, i, acc, accN, take);
                        accN += take;
                        i += take;
                        // Only a full 960-frame block is encoded; a partial one waits for more
                        // input.
                        if (accN < acc.length) continue;
                        accN = 0;
                        int len = enc.encode(acc, 0, FRAME, payload, 0, payload.length);
                        // Each frame goes out with a two-byte big-endian length prefix; len is at
                        // most 1500, so it fits.
                        packet.write(len >> 8);
                        packet.write(len);
                        packet.write(payload, 0, len);
                        // Taken under the lock so a stop() and a new start() cannot reset sentMs
                        // between the check and the add.
                        synchronized (this) {
                            if (worker != me) return;         // stopped: the counter is a new cast's now
                            sentMs += FRAME * 1000L / RATE;
                        }
                        if (++packetFrames >= FRAMES_PER_PACKET) {
                            RadioNet.sendCast(uuid, packetFrames, packet.toByteArray());
                            packet.reset();
                            packetFrames = 0;
                            // Pace: stay only LEAD_MS ahead of real time.
                            long ahead = sentMs - (System.currentTimeMillis() - startedAt);
                            if (ahead - LEAD_MS > 0) Thread.sleep(ahead - LEAD_MS);
                        }
                        if (worker != me) return;             // stopped mid-song
                    }
                }
                // Flushes the last packet when it has fewer than five frames.
                if (packetFrames > 0) RadioNet.sendCast(uuid, packetFrames, packet.toByteArray());
            }
            // Natural end: give listeners a moment to drain their buffers, then release the slot.
            // Guarded so that a newer cast started in the meantime is not torn down.
            if (worker == me) {
                Thread.sleep(800);
                synchronized (this) {
                    // Called from the worker itself: it interrupts its own thread and announces
                    // castEnd.
                    if (worker == me) stop();
                }
            }
        } catch (InterruptedException ignored) {
            // stop() interrupted us and already announced castEnd.
        } catch (Throwable e) {
            MusicPlayerMod.LOGGER.warn("Lunify cast failed", e);
            // Falls back to the exception's class name when there is no message.
            RadioClient.I.notice(T.get("radio.cast_failed", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            synchronized (this) {                          // release the slot if it is still ours
                if (worker == me) stop();
            }
        }
    }

    private static void send(String type, String d) {
        if (d == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        o.addProperty("d", d);
        RadioNet.send(o);
    }

    /** Streaming linear resampler to 48 kHz stereo; mono input is duplicated to both channels. */
    private static final class Resampler {
        private final int inCh;
        /**
         * For example, 44.1 kHz input gives step = 44100 / 48000 = 0.91875.
         */
        private final double step;        // input frames per output frame
        private double pos;
        private short lastL, lastR;
        private boolean primed;

        Resampler(int inRate, int inCh) {
            // At least one channel, so the frame size below is never zero.
            this.inCh = Math.max(1, inCh);
            this.step = inRate / (double) RATE;
        }

        short[] push(byte[] b, int n) {
            int frames = n / (2 * inCh);
            short[] l = new short[frames], r = new short[frames];
            for (int i = 0; i < frames; i++) {
                int o = i * 2 * inCh;
                // 16-bit little-endian signed samples; the high byte keeps its sign.
                l[i] = (short) ((b[o] & 0xff) | (b[o + 1] << 8));
                r[i] = inCh > 1 ? (short) ((b[o + 2] & 0xff) | (b[o + 3] << 8)) : l[i];
            }
            // At equal rates the input is only interleaved; pos and the last sample are left
            // untouched.
            if (step == 1.0) {
                short[] out = new short[frames * 2];
                for (int i = 0; i < frames; i++) { out[2 * i] = l[i]; out[2 * i + 1] = r[i]; }
                return out;
            }
            ArrayList<Short> out = new ArrayList<>();
            // The first chunk seeds the previous sample with its own first sample, so
            // interpolation does not start from silence.
            if (!primed && frames > 0) { lastL = l[0]; lastR = r[0]; primed = true; }
            while (pos < frames) {
                int i = (int) Math.floor(pos);
                double k = pos - i;
                // Interpolates between input frames i-1 and i; at i == 0, the previous chunk's
                // last sample stands in for i-1.
                short aL = i == 0 ? lastL : l[i - 1], bL = l[Math.min(i, frames - 1)];
                short aR = i == 0 ? lastR : r[i - 1], bR = r[Math.min(i, frames - 1)];
                out.add((short) (aL + (bL - aL) * k));
                out.add((short) (aR + (bR - aR) * k));
                pos += step;
            }
            // Carries the fractional position over into the next chunk's frame numbering.
            pos -= frames;
            if (frames > 0) { lastL = l[frames - 1]; lastR = r[frames - 1]; }
            short[] res = new short[out.size()];
            for (int i = 0; i < res.length; i++) res[i] = out.get(i);
            return res;
        }
    }
}
