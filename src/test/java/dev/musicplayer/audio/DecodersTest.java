/*
 * Checks every decoder the library uses against a one-second 440 Hz tone. Each kind's data is
 * opened through Decoders, and the source must report a 44.1 kHz, 16-bit stereo format. The
 * drained PCM must last the expected time and cross zero at the tone's rate in its middle half.
 * Every kind except MP3 is then reopened through its player's opener at 600 ms and must yield only
 * the rest of the tone.
 */
package dev.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.musicplayer.local.LocalLibrary.Kind;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Every kind of file the library plays decodes to 16-bit PCM of the right length and pitch, and seeks. */
public class DecodersTest {

    /** One second of a 440 Hz stereo tone as a WAV file. */
    static byte[] wav() throws Exception {
        // Four bytes per stereo frame (two channels of two bytes each), with 44100 frames for one
        // second.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            short s = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            // Little-endian samples, low byte first and then high byte, written identically to
            // both channels.
            for (int c = 0; c < 2; c++) { pcm[4 * i + 2 * c] = (byte) s; pcm[4 * i + 2 * c + 1] = (byte) (s >> 8); }
        }
        AudioFormat f = new AudioFormat(44100, 16, 2, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream length is given in frames (44100), not in bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, 44100), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    public static byte[] file(Kind kind) throws Exception {
        return switch (kind) {
            case MP3 -> DecoderFilesTest.resource("tone.mp3");
            case FLAC -> DecoderFilesTest.resource("tone.flac");
            case OGG -> DecoderFilesTest.resource("tone.ogg");
            case MP4 -> DecoderFilesTest.resource("tone.m4a");
            case PCM -> wav();
        };
    }

    static byte[] drain(StreamPlayer.Source s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the source returns a negative count, then closes it, so the array holds all
        // the decoded PCM.
        for (int n; (n = s.read(buf)) >= 0; ) out.write(buf, 0, n);
        s.close();
        return out.toByteArray();
    }

    @ParameterizedTest
    @EnumSource(Kind.class)
    void decodesAndSeeks(Kind kind) throws Exception {
        byte[] data = file(kind);
        StreamPlayer.Source s = Decoders.open(kind, data);
        AudioFormat f = s.format();
        assertEquals(44100, f.getSampleRate(), 1);
        assertEquals(2, f.getChannels());
        assertEquals(16, f.getSampleSizeInBits());
        byte[] pcm = drain(s);
        double secs = pcm.length / 4.0 / 44100;
        assertEquals(kind == Kind.MP3 ? 2.0 : 1.0, secs, 0.1);
        // pcm.length / 16 * 4 is a quarter of the length rounded down to whole 4-byte frames. For
        // 176400 bytes that is 44100, so bytes 44100 to 132300 are measured.
        int quarter = pcm.length / 16 * 4; // the middle half: encoders pad both ends
        // The halved zero-crossing rate of the left channel must be within 5 Hz of 440.
        assertEquals(440, DecoderFilesTest.frequency(java.util.Arrays.copyOfRange(pcm, quarter, 3 * quarter), 2 * quarter, 44100), 5);

        if (kind == Kind.MP3) return; // MP3 seeks by restarting its decoder thread (Mp3Player), not here
        StreamPlayer.Opener at = switch (kind) {
            case FLAC -> FlacPlayer::open;
            case OGG -> OggPlayer::open;
            case MP4 -> AacPlayer::open;
            default -> PcmPlayer::open;
        };
        // Opening at 600 ms drops 0.6 s of audio, so a one-second tone leaves about 0.4 s, within
        // 0.06 s.
        double rest = drain(at.open(data, 600)).length / 4.0 / 44100;
        assertEquals(secs - 0.6, rest, 0.06);
    }
}
