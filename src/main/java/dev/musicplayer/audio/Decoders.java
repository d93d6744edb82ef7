/*
 * Chooses a StreamPlayer.Source for local file bytes by container kind, always starting at offset
 * zero, and treats an unknown kind as raw PCM. MP3 is decoded by an inner source that uses JLayer,
 * decoding one frame at a time into a pending byte buffer. read copies bytes from that buffer, and
 * when it is used up it decodes the next frame. Corrupt frames are skipped until more than 40
 * failures occur within one refill.
 */
package dev.musicplayer.audio;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import dev.musicplayer.local.LocalLibrary;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;

/** Picks a decoder for local files by container. */
public final class Decoders {
    private Decoders() {}

    public static StreamPlayer.Source open(LocalLibrary.Kind kind, byte[] data) throws Exception {
        if (kind == null) return PcmPlayer.open(data, 0L);  // unknown — try as raw PCM
        // As a switch expression over the enum, every Kind constant must have a case here.
        return switch (kind) {
            case MP3 -> new Mp3Source(data);
            case FLAC -> FlacPlayer.open(data, 0L);
            case OGG -> OggPlayer.open(data, 0L);
            case MP4 -> AacPlayer.open(data, 0L);
            case PCM -> PcmPlayer.open(data, 0L);
        };
    }

    /** MP3 via JLayer. */
    private static final class Mp3Source implements StreamPlayer.Source {
        private final Bitstream bs;
        private final Decoder dec = new Decoder();
        private byte[] pending = new byte[0];
        private int at;
        private AudioFormat format;
        private boolean done;

        Mp3Source(byte[] data) throws Exception {
            bs = new Bitstream(new ByteArrayInputStream(data));
            // The first frame must be decoded before the format is built, because the output rate
            // and channel count are only known after decodeFrame.
            if (!next()) throw new IllegalStateException("в файле нет MP3-кадров");
            // 16-bit, signed and little-endian, matching the byte order written in next.
            format = new AudioFormat(dec.getOutputFrequency(), 16, dec.getOutputChannels(), true, false);
        }

        public AudioFormat format() { return format; }

        public void close() {
            try { bs.close(); } catch (Exception ignored) {}
        }

        /**
         * Returns at most one frame's remaining bytes per call. With a 4096-byte buf and 2304
         * bytes pending at 0, it returns 2304, and the next call decodes a new frame.
         */
        public int read(byte[] buf) throws Exception {
            while (at >= pending.length) if (done || !next()) return -1;
            int n = Math.min(buf.length, pending.length - at);
            System.arraycopy(pending, at, buf, 0, n);
            at += n;
            return n;
        }

        private boolean next() throws Exception {
            // Counts read and decode failures within this refill only; the 41st failure ends the
            // stream.
            int bad = 0;
            while (true) {
                Header h;
                try { h = bs.readFrame(); }
                catch (BitstreamException e) { if (++bad > 40) { done = true; return false; } continue; }
                // A null header means the stream ended cleanly.
                if (h == null) { done = true; return false; }
                try {
                    SampleBuffer out = (SampleBuffer) dec.decodeFrame(h, bs);
                    short[] s = out.getBuffer();
                    int n = out.getBufferLength();
                    // Each short becomes two bytes, low byte first; 0x1234 is written as 0x34 then
                    // 0x12.
                    byte[] b = new byte[n * 2];
                    for (int i = 0; i < n; i++) {
                        b[2 * i] = (byte) s[i];
                        b[2 * i + 1] = (byte) (s[i] >> 8);
                    }
                    pending = b;
                    at = 0;
                    return true;
                } catch (DecoderException | IndexOutOfBoundsException e) {
                    if (++bad > 40) { done = true; return false; }
                } finally {
                    // Runs whether or not decoding threw, so the next readFrame starts past this
                    // frame.
                    try { bs.closeFrame(); } catch (Throwable ignored) {}
                }
            }
        }
    }
}
