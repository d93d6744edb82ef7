package dev.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;

import org.junit.jupiter.api.Test;

/** The self-contained FLAC decoder and the MP4 demuxer on a one-second 440 Hz stereo tone. */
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
            short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (i > 0 && (prev < 0) != (s < 0)) crossings++;
            prev = s;
        }
        return crossings / 2.0 / (bytes / 4.0 / rate);
    }

    @Test
    void flacDecodesToneAndSeeks() throws IOException {
        FlacDecoder d = new FlacDecoder(resource("tone.flac"));
        assertEquals(44100, d.sampleRate);
        assertEquals(2, d.outChannels);
        assertEquals(1000, d.durationMs());

        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = d.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] pcm = out.toByteArray();
        assertEquals(d.totalSamples * 4, pcm.length);
        assertEquals(440, frequency(pcm, pcm.length, 44100), 5);

        d.seekToSample(33075); // 3/4 of the way in
        int rest = 0;
        for (int n; (n = d.read(buf)) > 0; ) rest += n;
        assertEquals((d.totalSamples - 33075) * 4, rest);
    }

    @Test
    void flacRejectsOtherData() {
        assertThrows(IOException.class, () -> new FlacDecoder("RIFF....WAVEfmt ".getBytes()));
    }

    @Test
    void mp4GivesAacFramesThatDecode() throws Exception {
        byte[] file = resource("tone.m4a");
        assertTrue(Mp4Audio.looksLikeMp4(file));
        Mp4Audio m = Mp4Audio.parse(file);
        assertEquals(1000, m.durationMs(), 30);
        assertEquals(m.count() - 1, m.indexAt(10_000));
        assertTrue(m.indexAt(500) > 0 && m.indexAt(500) < m.count() - 1);

        Decoder dec = Decoder.create(m.decoderConfig());
        SampleBuffer sb = new SampleBuffer();
        long samples = 0;
        for (int i = 0; i < m.count(); i++) {
            dec.decodeFrame(m.frame(i), sb);
            samples += sb.getData().length / 4;
        }
        assertEquals(44100, sb.getSampleRate());
        assertEquals(2, sb.getChannels());
        assertEquals(44100, samples, 2048);
    }

    @Test
    void mp4WithoutAudioIsRefused() {
        assertThrows(IOException.class, () -> Mp4Audio.parse(new byte[64]));
    }
}
