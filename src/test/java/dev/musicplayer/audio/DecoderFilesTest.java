package dev.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The self-contained FLAC decoder and the MP4 demuxer refuse what is not theirs. */
public class DecoderFilesTest {

    static byte[] resource(String name) throws IOException {
        try (InputStream in = DecoderFilesTest.class.getResourceAsStream("/audio/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Zero crossings per second of the left channel of little-endian stereo PCM16, halved. */
    static double frequency(byte[] pcm, int bytes, int rate) {
        int crossings = 0;
        short prev = 0;
        for (int i = 0; i + 3 < bytes; i += 4) {
            // Little-endian: the low byte is masked so it does not sign-extend, and the shifted
            // high byte carries the sign.
            short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (i > 0 && (prev < 0) != (s < 0)) crossings++;
            prev = s;
        }
        // A sine crosses zero twice per cycle. 880 crossings over one second gives 880 / 2 / 1 =
        // 440 Hz.
        return crossings / 2.0 / (bytes / 4.0 / rate);
    }

    @Test
    void flacRejectsOtherData() {
        assertThrows(IOException.class, () -> new FlacDecoder("RIFF....WAVEfmt ".getBytes()));
    }

    @Test
    void mp4WithoutAudioIsRefused() {
        // Sixty-four zero bytes hold no audio track to find.
        assertThrows(IOException.class, () -> Mp4Audio.parse(new byte[64]));
    }
}
