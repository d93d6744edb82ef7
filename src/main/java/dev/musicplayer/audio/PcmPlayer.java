/*
 * Decodes PCM, WAV and AIFF with the JDK's AudioSystem and exposes them to StreamPlayer as signed
 * 16-bit little-endian PCM at the file's own rate and channel count. open parses the container,
 * converts when needed, then skips to the start position.
 */
package dev.musicplayer.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** PCM/WAV/AIFF playback through the JDK built-in decoders. */
public final class PcmPlayer extends StreamPlayer {
    public PcmPlayer() {
        super(PcmPlayer::open, "lunifymusic-audio-pcm");
    }

    static StreamPlayer.Source open(byte[] raw, long startMs) throws Exception {
        AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(raw));
        AudioFormat base = source.getFormat();
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(),
                16, base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
        AudioInputStream in = base.matches(pcm) ? source : AudioSystem.getAudioInputStream(pcm, source);
        // Start offset in bytes, e.g. 2000 ms at 44100 Hz stereo is 88200 frames of 4 bytes,
        // 352800 bytes.
        long left = (long) (startMs * pcm.getFrameRate() / 1000.0) * pcm.getFrameSize();
        // Loops because skip may skip fewer bytes than asked; it stops when skip returns 0.
        for (long n; left > 0 && (n = in.skip(left)) > 0; left -= n) {}
        return new StreamPlayer.Source() {
            @Override
            public AudioFormat format() { return pcm; }

            @Override
            public int read(byte[] buf) throws IOException { return in.read(buf); }

            @Override
            public void close() {
                try { in.close(); source.close(); } catch (IOException ignored) {}
            }
        };
    }
}
