/*
 * Decodes Ogg Vorbis with LWJGL's STBVorbis and hands StreamPlayer a Source of 16-bit
 * little-endian PCM. open copies the encoded bytes into off-heap memory and opens a decoder on it;
 * that buffer, the decoder handle and a reusable PCM buffer live until Source.close frees all
 * three. durationMs opens a temporary decoder only to read the stream length.
 */
package dev.musicplayer.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Ogg Vorbis playback via STBVorbis from LWJGL. */
public final class OggPlayer extends StreamPlayer {
    private static final int CHUNK = 4096;

    public OggPlayer() {
        super(OggPlayer::open, "lunifymusic-audio-ogg");
    }

    static StreamPlayer.Source open(byte[] raw, long startMs) throws Exception {
        // The decoder reads straight from this native copy, so it must stay allocated until close.
        ByteBuffer mem = MemoryUtil.memAlloc(raw.length);
        mem.put(raw).flip();
        long handle;
        int channels, rate;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer err = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(mem, err, null);
            if (handle == 0) {
                MemoryUtil.memFree(mem);
                throw new IOException("Ogg Vorbis: cannot open (error " + err.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            rate = info.sample_rate();
        }
        // Output is clamped to one or two channels; the decoder is asked for that many interleaved
        // channels.
        int out = Math.min(2, Math.max(1, channels));
        // Seeks by sample frame, e.g. 1500 ms at 44100 Hz gives frame 66150.
        if (startMs > 0) STBVorbis.stb_vorbis_seek(handle, (int) Math.min(Integer.MAX_VALUE, startMs * rate / 1000));
        ShortBuffer pcm = MemoryUtil.memAllocShort(CHUNK * out);
        AudioFormat format = new AudioFormat(rate, 16, out, true, false);
        return new StreamPlayer.Source() {
            private boolean closed;

            @Override
            public AudioFormat format() { return format; }

            @Override
            public int read(byte[] buf) {
                // Frames are limited by both CHUNK and the bytes buf can take, e.g. an 8192-byte
                // buffer in stereo allows 2048 frames.
                int frames = Math.min(CHUNK, buf.length / (2 * out));
                pcm.clear();
                pcm.limit(frames * out);
                // Returns frames per channel, so the sample count is got times out.
                int got = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, out, pcm);
                if (got <= 0) return -1;
                int n = got * out;
                for (int i = 0; i < n; i++) {
                    short v = pcm.get(i);
                    // Writes the low byte first to match the little-endian format.
                    buf[i * 2] = (byte) v;
                    buf[i * 2 + 1] = (byte) (v >> 8);
                }
                return n * 2;
            }

            @Override
            public synchronized void close() {
                if (closed) return;
                closed = true;
                STBVorbis.stb_vorbis_close(handle);
                MemoryUtil.memFree(pcm);
                MemoryUtil.memFree(mem);
            }
        };
    }

    public static long durationMs(byte[] raw) {
        ByteBuffer mem = MemoryUtil.memAlloc(raw.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            mem.put(raw).flip();
            IntBuffer err = stack.mallocInt(1);
            long h = STBVorbis.stb_vorbis_open_memory(mem, err, null);
            // An undecodable stream reports 0; the outer finally still frees the buffer.
            if (h == 0) return 0;
            try {
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(h, info);
                int samples = STBVorbis.stb_vorbis_stream_length_in_samples(h);
                return info.sample_rate() <= 0 ? 0 : (long) samples * 1000L / info.sample_rate();
            } finally {
                STBVorbis.stb_vorbis_close(h);
            }
        } finally {
            MemoryUtil.memFree(mem);
        }
    }
}
