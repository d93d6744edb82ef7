package dev.musicplayer.lunify;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.audio.Mp3Player;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import dev.musicplayer.util.T;
import dev.musicplayer.viz.Spectrum;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a station's link through this game's own audio (the headphones mode).
 *
 * <ul>
 *   <li>A finite MP3 track is downloaded into memory and handed to {@link Mp3Player} (or to the
 *       replay audio while the replay is active), and re-synced to the server's position;</li>
 *   <li>A live stream is decoded on the fly (MP3 via jlayer, AAC via JAAD) and written to a
 *       {@link SourceDataLine}.</li>
 * </ul>
 * One instance drives the headphones ({@link #I}); a second drives the music zone ({@link #ZONE}).
 */
public final class Headphones {
    public static final Headphones I = new Headphones(false);
    /** The music zone player; it loops its track and is not resynced to the server. */
    public static final Headphones ZONE = new Headphones(true);

    /** Max download size of a finite track. */
    private static final int MAX_TRACK_BYTES = 64 * 1024 * 1024;
    /** Finite tracks: re-seek only when we've drifted further than this. */
    private static final long RESYNC_MS = 3000;

    private final boolean zone;
    /** Local playback of finite tracks when the replay isn't active. */
    private final Mp3Player track = new Mp3Player();
    private volatile LiveSession liveSession;
    private volatile Thread loader;
    /** Device id of the station this instance is playing, or {@code null}. */
    private volatile String deviceId;
    private volatile String key = "";
    /** Downloaded bytes of the current finite track — kept so the replay can restart from them. */
    private volatile byte[] replayData;
    private volatile boolean live;
    private volatile boolean loading;
    /** 0..1; applied to the local player, the replay audio and the live stream's line. */
    private volatile float volume;
    /** Current ICY {@code StreamTitle} of a live stream. */
    public volatile String icyTitle = "";
    /** Counts tick() calls; finite tracks are resync-checked every 8th call. */
    private int resyncCooldown;

    private Headphones(boolean zone) {
        this.zone = zone;
        // Headphones restore the slider from config; the music zone always opens at 0.
        this.volume = zone ? 0f : LunifyConfig.get().hpVolume;
        track.onError(e -> {
            if (zone) {
                MusicPlayerMod.LOGGER.warn("Lunify zone music: {}", message(e));
            } else {
                RadioClient.I.notice(T.get("radio.hp_error", message(e)));
            }
        });
    }

    public boolean active() { return deviceId != null; }
    public String device() { return deviceId; }
    public boolean loading() { return loading; }

    /** Playback position, or -1 when inactive, loading or playing a live stream. */
    public long positionMs() {
        if (!active() || live || loading) return -1;
        // Headphones report the replay audio's position while the replay is active. The zone
        // always uses its own track.
        return !zone && ReplayAudio.active() ? ReplayAudio.positionMs() : track.positionMs();
    }

    /** The headphones slider. */
    public float volume() { return volume; }

    public void setVolume(float v) {
        // The value is clamped to 0..1, so 1.3 becomes 1.
        volume = Math.max(0f, Math.min(1f, v));
        LunifyConfig cfg = LunifyConfig.get();
        // Only the headphones persist the slider. Changes of 0.001 or less are not saved, so the
        // config is not rewritten for tiny moves.
        if (!zone && Math.abs(cfg.hpVolume - volume) > 0.001f) {
            cfg.hpVolume = volume;
            cfg.save();
        }
        track.setVolume(volume);
        if (!zone) ReplayAudio.setVolume(volume);
        LiveSession s = liveSession;
        if (s != null) s.applyVolume();
    }

    /**
     * Begin (or keep) this instance's playback to match the given device's state. While the device
     * and its key are unchanged the current source is kept (a finite track is only re-seeked if it
     * drifted); otherwise the current source is stopped and a new one opened.
     */
    public synchronized void start(String deviceId, String streamUrl, long posMs, boolean live, String key) {
        long receivedAt = System.currentTimeMillis();
        // deviceId and key must be non-null. this.key is never null because stop() resets it to
        // "".
        if (deviceId.equals(this.deviceId) && key.equals(this.key)) {
            // The position is re-seeked only after loading has finished. Before that the track is
            // not playing yet.
            if (!live && !loading && Math.abs(track.positionMs() - posMs) > RESYNC_MS)
                track.seek(posMs);
            return;
        }
        // Any other state stops the current source first, so a blank URL simply stops playback.
        stop();
        if (streamUrl == null || streamUrl.isBlank()) return;
        // hpId is set here so that tick() does not immediately see the device as moved elsewhere.
        if (!zone) RadioClient.I.hpId = deviceId;
        this.deviceId = deviceId;
        this.key = key;
        this.live = live;
        icyTitle = "";
        if (live) {
            LiveSession s = new LiveSession(streamUrl);
            liveSession = s;
            Thread t = new Thread(s, "lunify-headphones-live");
            t.setDaemon(true);
            t.start();
            return;
        }
        loading = true;
        Thread t = new Thread(() -> {
            try {
                byte[] data = download(streamUrl);
                if (!looksLikeMp3(data)) throw new IOException(T.get("radio.err_format_world"));
                synchronized (this) {
                    // The check runs under the same lock as start() and stop(), so a download that
                    // finishes after stop() or a newer start() never begins playback. Either of
                    // those sets loader to null or to another thread first.
                    if (loader != Thread.currentThread()) return; // superseded or stopped
                    loading = false;
                    // posMs was the server position when start() was called, so the download time
                    // is added. For example, 60000 ms plus a 2500 ms download starts playback at
                    // 62500 ms.
                    long elapsed = System.currentTimeMillis() - receivedAt;
                    if (!zone && Replay.active()) {
                        // Replay active: hand the track to the replay audio instead.
                        replayData = data;
                        // The bytes are kept so tick() can restart the replay audio if it is lost
                        // or drifts.
                        ReplayAudio.playTrack(data, Math.max(0, posMs + elapsed), volume);
                    } else {
                        track.setVolume(volume);
                        track.play(data, Math.max(0, posMs + elapsed),
                                zone ? this::loopZone : null);
                    }
                }
            } catch (Exception e) {
                if (loader != Thread.currentThread()) return;
                loading = false;
                if (zone) {
                    MusicPlayerMod.LOGGER.warn("Lunify zone music: {}", message(e));
                } else {
                    RadioClient.I.notice(T.get("radio.hp_error", message(e)));
                    RadioClient.I.headphones(null);
                }
            }
        }, "lunify-headphones-load");
        t.setDaemon(true);
        loader = t;
        t.start();
    }

    public synchronized void stop() {
        loader = null;
        loading = false;
        track.stop();
        if (!zone) ReplayAudio.stop();
        replayData = null;
        LiveSession s = liveSession;
        liveSession = null;
        if (s != null) s.stop = true;
        deviceId = null;
        key = "";
        icyTitle = "";
    }

    /** The zone loops: shortly after the track ends, start it again. */
    private void loopZone() {
        synchronized (this) {
            if (deviceId == null || loading) return;
        }
        String d = deviceId, k = key;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                return;
            }
            synchronized (this) {
                // The track is rewound only if the zone still plays the same device and key as
                // when the track ended.
                if (d.equals(deviceId) && k.equals(key)) track.seek(0);
            }
        }, "lunify-zone-loop");
        t.setDaemon(true);
        t.start();
    }

    /** Called periodically: stop if the server moved our device elsewhere, and resync finite tracks. */
    void tick() {
        String d = deviceId;
        if (d == null || zone) return;
        RadioClient rc = RadioClient.I;
        // The server no longer has this game on our device: stop.
        if (rc.connected && rc.stateAt > 0 && !d.equals(rc.hpId)) {
            stop();
            return;
        }
        // Finite tracks are resync-checked only on every 8th tick, and never while loading or
        // live.
        if (live || loading || ++resyncCooldown < 8) return;
        resyncCooldown = 0;
        Radio r = rc.byId(d);
        if (r == null || !r.on()) return;
        long remote = r.posNow();
        // With the replay on, resync the replay audio against the station's clock; otherwise the local track.
        if (ReplayAudio.active()) {
            byte[] data = replayData;
            long local = ReplayAudio.positionMs();
            // Restart the replay audio at the station's position if it was lost or has drifted.
            if (data != null && (ReplayAudio.lost() || (local >= 0 && Math.abs(local - remote) > RESYNC_MS)))
                ReplayAudio.playTrack(data, remote, volume);
            return;
        }
        long local = track.positionMs();
        if (Math.abs(local - remote) > RESYNC_MS) track.seek(remote);
    }

    // ---- download ----

    private static byte[] download(String url) throws IOException {
        HttpURLConnection c = open(url, false);
        try (InputStream in = c.getInputStream()) {
            // A length of -1 (unknown) passes this check. The running size check in the loop still
            // caps the download.
            if (c.getContentLengthLong() > MAX_TRACK_BYTES) throw new IOException(T.get("radio.err_too_big"));
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(65536,
                    c.getContentLength()));
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_TRACK_BYTES) throw new IOException(T.get("radio.err_too_big"));
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url, boolean icy) throws IOException {
        URI uri = URI.create(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https"))
            throw new IOException(T.get("radio.err_link"));
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/124.0 Safari/537.36");
        // This asks the server to interleave ICY metadata. The server's icy-metaint reply decides
        // whether IcyStream is used.
        if (icy) c.setRequestProperty("Icy-MetaData", "1");
        int code = c.getResponseCode();
        // The connection is released before throwing, since the caller never receives it.
        if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code); }
        return c;
    }

    private static boolean looksLikeMp3(byte[] b) {
        if (b.length < 4) return false;
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return true; // ID3 tag
        // The limit stops one byte early so that b[i + 1] stays in range. Only the first 4096
        // bytes are scanned for the 11-bit frame sync.
        for (int i = 0, limit = Math.min(b.length - 1, 4096); i < limit; i++) // an MP3 frame sync
            if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xE0) == 0xE0) return true;
        return false;
    }

    private static String message(Throwable e) {
        // The root cause usually carries the most specific message.
        Throwable c = e;
        while (c.getCause() != null) c = c.getCause();
        return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }

    // ---- live streaming ----

    /** One decode thread per live station. Writes PCM lazily (first decoded frame defines the line). */
    private final class LiveSession implements Runnable {
        final String url;
        volatile boolean stop;
        volatile SourceDataLine line;
        volatile boolean softGain;

        LiveSession(String url) { this.url = url; }

        void applyVolume() {
            SourceDataLine l = line;
            if (l != null) softGain = !Mp3Player.applyGain(l, volume);
        }

        public void run() {
            int failures = 0;
            try {
                // The stream is retried with delays of 1.5 s, 3 s and 4.5 s. After the 4th
                // consecutive failure the headphones are released and the loop ends. stream()
                // returns normally only once stop is set.
                while (!stop && failures < 4) {
                    try {
                        stream();
                        failures = 0;
                    } catch (Exception e) {
                        if (stop) break;
                        failures++;
                        MusicPlayerMod.LOGGER.warn("Lunify headphones: stream failed ({})", message(e));
                        if (failures >= 4 && !zone) {
                            RadioClient.I.notice(T.get("radio.hp_error", message(e)));
                            RadioClient.I.headphones(null); // give up
                        }
                        Thread.sleep(1500L * failures);
                    }
                }
            } catch (InterruptedException ignored) {
            } finally {
                SourceDataLine l = line;
                line = null;
                try {
                    if (l != null) { l.stop(); l.close(); }
                } catch (Exception ignored) {
                }
            }
        }

        private void stream() throws Exception {
            HttpURLConnection c = open(url, true);
            String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase(Locale.ROOT);
            // These content types are rejected up front because only MP3 and AAC are decoded.
            // Anything else falls through to the MP3 path.
            if (type.contains("ogg") || type.contains("mpegurl") || type.contains("flac")) {
                c.disconnect();
                throw new IOException(T.get("radio.err_format", type));
            }
            int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
            InputStream raw = new BufferedInputStream(c.getInputStream(), 65536);
            InputStream in = metaInt > 0 ? new IcyStream(raw, metaInt) : raw;
            try {
                if (type.contains("aac")) streamAac(in);
                else streamMp3(in);
            } finally {
                try { in.close(); } catch (Exception ignored) {
                }
                c.disconnect();
            }
        }

        private void streamMp3(InputStream in) throws Exception {
            Bitstream bs = new Bitstream(in);
            Decoder dec = new Decoder();
            int bad = 0;
            while (!stop) {
                Header h;
                try {
                    h = bs.readFrame();
                } catch (BitstreamException e) {
                    // Bad frames are counted consecutively. The counter is reset only by a
                    // successful decode.
                    if (++bad > 60) throw e; // too many corrupt frames in a row
                    continue;
                }
                // A null header means the stream ended. It is treated as a dropped connection so
                // run() reconnects.
                if (h == null) throw new IOException(T.get("radio.err_dropped"));
                // A mis-parsed frame can also throw IndexOutOfBoundsException from the decoder;
                // skip it like a corrupt frame and re-sync instead of ending the stream.
                SampleBuffer out;
                try {
                    out = (SampleBuffer) dec.decodeFrame(h, bs);
                    bad = 0;
                } catch (DecoderException | IndexOutOfBoundsException e) {
                    if (++bad > 60) throw e; // too many bad frames in a row: give up
                    // The partly read frame is released so the bitstream can look for the next
                    // sync.
                    try { bs.closeFrame(); } catch (Throwable ignored) {}
                    continue;
                }
                short[] s = out.getBuffer();
                int n = out.getBufferLength();
                // jlayer gives signed 16-bit samples. They are written low byte first to match the
                // little-endian line format opened in write().
                byte[] b = new byte[n * 2];
                for (int i = 0; i < n; i++) {
                    b[2 * i] = (byte) s[i];
                    b[2 * i + 1] = (byte) (s[i] >> 8);
                }
                write(b, dec.getOutputFrequency(), dec.getOutputChannels());
                bs.closeFrame();
            }
        }

        private void streamAac(InputStream in) throws Exception {
            net.sourceforge.jaad.aac.Decoder dec = null;
            net.sourceforge.jaad.SampleBuffer pcm = new net.sourceforge.jaad.SampleBuffer();
            byte[] head = new byte[7];
            int bad = 0;
            while (!stop) {
                int b0 = in.read();
                if (b0 < 0) throw new IOException(T.get("radio.err_dropped"));
                if (b0 != 0xFF) continue;
                int b1 = in.read();
                if (b1 < 0) throw new IOException(T.get("radio.err_dropped"));
                // The top nibble must be 0xF (the end of the 12-bit sync) and the two layer bits
                // must be 0. The protection bit is masked out because it only says whether a CRC
                // follows.
                if ((b1 & 0xF6) != 0xF0) continue; // ADTS syncword nibble+layer (hunts a desync)
                head[0] = (byte) b0;
                head[1] = (byte) b1;
                if (in.readNBytes(head, 2, 5) < 5) throw new IOException(T.get("radio.err_dropped"));
                boolean crc = (b1 & 0x01) == 0;
                int profile = (head[2] & 0xC0) >> 6; // 0=Main 1=LC 2=SSR → object type = profile + 1
                int freq = (head[2] & 0x3C) >> 2;
                int chan = ((head[2] & 0x01) << 2) | ((head[3] & 0xC0) >> 6);
                // This is the 13-bit ADTS frame length, and it includes the header. So the payload
                // is len - headLen bytes, and a length no larger than the header is rejected.
                int len = ((head[3] & 0x03) << 11) | ((head[4] & 0xFF) << 3) | ((head[5] & 0xE0) >> 5);
                // A 2-byte CRC follows the 7-byte header when the protection-absent bit is 0.
                int headLen = crc ? 9 : 7;
                if (len <= headLen || len > 8192 || freq > 12) {
                    // invalid header: skip it, and give up after too many
                    if (++bad > 200) throw new IOException(T.get("radio.err_not_aac"));
                    continue;
                }
                if (crc) in.readNBytes(2);
                byte[] frame = in.readNBytes(len - headLen);
                if (frame.length < len - headLen) throw new IOException(T.get("radio.err_dropped"));
                // The decoder is configured once, from the first valid header. Later frames are
                // decoded with that configuration even if their header fields differ.
                if (dec == null) {
                    int objectType = profile + 1;
                    // This builds a two-byte AudioSpecificConfig: 5 bits of object type, 4 bits of
                    // frequency index, then 4 bits of channel configuration. For example, LC
                    // (profile 1, so type 2), index 4 and 2 channels give 0x12 0x10.
                    byte[] asc = {(byte) ((objectType << 3) | (freq >> 1)), (byte) (((freq & 1) << 7) | (chan << 3))};
                    dec = net.sourceforge.jaad.aac.Decoder.create(asc);
                }
                try {
                    dec.decodeFrame(frame, pcm);
                    bad = 0;
                } catch (Exception e) {
                    if (++bad > 60) throw e; // too many undecodable frames in a row
                    continue;
                }
                byte[] be = pcm.getData(); // decoder output is big-endian; our lines are little-endian
                if (be.length == 0) continue; // nothing decoded for this frame
                // An odd trailing byte is dropped so that only whole 16-bit samples are swapped.
                byte[] le = new byte[be.length & ~1];
                for (int i = 0; i + 1 < le.length; i += 2) {
                    le[i] = be[i + 1];
                    le[i + 1] = be[i];
                }
                write(le, pcm.getSampleRate(), pcm.getChannels());
            }
        }

        private void write(byte[] b, int rate, int channels) throws Exception {
            // While the replay is active, live PCM goes to the replay audio and no line is opened.
            if (!zone && Replay.active()) { // replay active: route the PCM to the replay audio
                ReplayAudio.pushLive(b, rate, channels, volume);
                return;
            }
            // The line is opened lazily from the first chunk's rate and channel count and is then
            // kept. Later chunks are written to it as they are, so the Spectrum call reads the
            // format from the line itself.
            SourceDataLine l = line;
            if (l == null) {
                AudioFormat f = new AudioFormat(rate, 16, channels, true, false);
                l = Mp3Player.openLine(f);
                line = l;
                applyVolume();
                l.start();
            }
            AudioFormat lf = l.getFormat(); // the format the line actually opened with
            // The last argument is the bytes still queued in the line plus this chunk. It lets the
            // spectrum line up with what is actually heard.
            if (!zone) Spectrum.feedPcm16(b, b.length, lf.getChannels(), lf.getSampleRate(),
                    l.getBufferSize() - l.available() + b.length);
            // Software gain is used only when applyGain could not set the line's volume. Samples
            // are scaled in place, for example 20000 at volume 0.5 becomes 10000. This happens
            // after the spectrum has seen the unscaled bytes.
            if (softGain) for (int i = 0; i + 1 < b.length; i += 2) {
                short v = (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
                v = (short) (v * volume);
                b[i] = (byte) v;
                b[i + 1] = (byte) (v >> 8);
            }
            l.write(b, 0, b.length);
        }
    }

    /** Strips in-band ICY metadata blocks out of a stream and records {@code StreamTitle}. */
    private final class IcyStream extends FilterInputStream {
        private final int metaInt;
        private int left;

        IcyStream(InputStream in, int metaInt) {
            super(in);
            this.metaInt = metaInt;
            this.left = metaInt;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (left == 0) {
                readMeta();
                left = metaInt;
            }
            // A read never goes past the next metadata block. After metaInt audio bytes, the
            // following byte is the metadata length.
            int n = super.read(b, off, Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }

        private void readMeta() throws IOException {
            // The length byte counts 16-byte units. A 0 means no metadata this time, and -1 at end
            // of stream gives a negative size, which is also skipped.
            int size = in.read() * 16;
            if (size <= 0) return;
            byte[] meta = in.readNBytes(size);
            String text = new String(meta, StandardCharsets.UTF_8);
            int i = text.indexOf("StreamTitle='");
            if (i < 0) return;
            int end = text.indexOf("';", i + 13);
            // 13 is the length of "StreamTitle='". If the closing "';" is missing, the rest of the
            // block is taken as the title.
            String title = (end > i ? text.substring(i + 13, end) : text.substring(i + 13)).trim();
            if (!title.isEmpty()) icyTitle = title;
        }
    }
}
