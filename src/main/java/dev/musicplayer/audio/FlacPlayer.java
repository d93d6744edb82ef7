package dev.musicplayer.audio;

import javax.sound.sampled.AudioFormat;

/** Streams FLAC files through {@link FlacDecoder} as 16-bit signed little-endian PCM. */
public final class FlacPlayer extends StreamPlayer {

    public FlacPlayer() {
        // The base class receives open as a method reference, so it can build a Source from the
        // raw file bytes and a start position.
        super(FlacPlayer::open, "lunifymusic-audio-flac");
    }

    /** Open a FLAC source positioned at startMs. */
    static StreamPlayer.Source open(byte[] raw, long startMs) throws Exception {
        FlacDecoder dec = new FlacDecoder(raw);
        // Multiplying before dividing keeps millisecond precision in the sample index; for
        // example, 1500 ms at 44100 Hz seeks to sample 66150. A start of zero skips the seek.
        if (startMs > 0) dec.seekToSample(startMs * dec.sampleRate / 1000);
        AudioFormat format = new AudioFormat(dec.sampleRate, 16, dec.outChannels, true, false);
        return new StreamPlayer.Source() {
            @Override
            public AudioFormat format() {
                return format;
            }

            @Override
            public int read(byte[] buf) throws Exception {
                return dec.read(buf);
            }

            // Nothing is released here, since the decoder reads from the byte array handed to
            // open.
            @Override
            public void close() {}
        };
    }
}
