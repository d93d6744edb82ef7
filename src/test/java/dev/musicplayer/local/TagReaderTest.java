/*
 * Builds ID3 tags byte by byte in front of a real MP3 resource and checks what TagReader reads. It
 * covers text frames in each encoding, picture selection, lyrics, an ID3v1 trailer that fills a
 * missing album, and the frame-based duration. The helpers build on each other: frame wraps a body
 * with id, size and flags, tag wraps frames in the ID3 header, and write joins the parts into a
 * temporary file that TagReader reads.
 */
package dev.musicplayer.local;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagReaderTest {
    @TempDir Path dir;

    static byte[] mp3() throws IOException {
        try (InputStream in = TagReaderTest.class.getResourceAsStream("/audio/tone.mp3")) {
            return in.readAllBytes();
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static byte[] size(int n, boolean syncsafe) {
        // Syncsafe sizes keep 7 bits per byte with the top bit clear, as the ID3 header and
        // version 4 frames use; otherwise the size is a plain big-endian int. For 200, syncsafe
        // gives 0, 0, 1, 72 and plain gives 0, 0, 0, 0xC8.
        return syncsafe ? new byte[]{(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)}
                : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** An ID3v2.{version} frame. */
    static byte[] frame(int version, String id, byte[] body) {
        // Id, four size bytes, two zero flag bytes, then the body.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size(body.length, version == 4), new byte[2], body);
    }

    static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(frames);
        // "ID3", the version, revision 0, flags 0, then the syncsafe size of the frames, which
        // excludes this 10-byte header.
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0}, size(body.length, true), body);
    }

    Path write(byte[]... parts) throws IOException {
        // Files go in the JUnit temporary directory, which is removed after each test.
        Path f = Files.createTempFile(dir, "t", ".mp3");
        Files.write(f, concat(parts));
        return f;
    }

    @Test
    void id3v23WithUtf16AndLatin1FramesCoverAndLyrics() throws IOException {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // Text frames start with an encoding byte: 1 is UTF-16 with a BOM, ended here by two zero
        // bytes, and 0 is Latin-1. The first picture has type 0; the second has type 3, the front
        // cover, with an empty description. Java's UTF_16 encoder writes a big-endian BOM before
        // the text.
        byte[] tag = tag(3,
                frame(3, "TIT2", concat(new byte[]{1}, "Привет".getBytes(StandardCharsets.UTF_16), new byte[2])),
                frame(3, "TPE1", concat(new byte[]{0}, "Café Band".getBytes(StandardCharsets.ISO_8859_1))),
                frame(3, "APIC", concat(new byte[]{0}, "image/png\0".getBytes(), new byte[]{0}, "x\0".getBytes(), new byte[]{9, 9})),
                frame(3, "APIC", concat(new byte[]{0}, "image/jpeg\0".getBytes(), new byte[]{3}, "\0".getBytes(), jpeg)),
                frame(3, "USLT", concat(new byte[]{1}, "eng".getBytes(), new byte[]{(byte) 0xFF, (byte) 0xFE, 0, 0},
                        "[00:01.00]Строка".getBytes(StandardCharsets.UTF_16))));
        TagReader.Tags t = TagReader.read(write(tag, mp3()));
        assertEquals("Привет", t.title());
        assertEquals("Café Band", t.artist());
        // With no album frame and no ID3v1 trailer, the album is an empty string, not null.
        assertEquals("", t.album());
        assertArrayEquals(jpeg, t.cover()); // the front cover, not the first picture
        assertEquals("[00:01.00]Строка", t.lyrics());
    }

    @Test
    void id3v24Utf8AndUtf16BeWithId3v1Fallback() throws IOException {
        // Encoding 3 is UTF-8 with one terminating zero, and 2 is UTF-16BE without a BOM. Version
        // 4 frames take syncsafe sizes.
        byte[] tag = tag(4,
                frame(4, "TIT2", concat(new byte[]{3}, "Ёлка".getBytes(StandardCharsets.UTF_8), new byte[1])),
                frame(4, "TPE1", concat(new byte[]{2}, "Дед".getBytes(StandardCharsets.UTF_16BE))));
        // A 128-byte ID3v1 trailer after the audio: "TAG", then the album field at offset 63,
        // written in windows-1251.
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, v1, 0, 3);
        byte[] album = "Зима".getBytes(Charset.forName("windows-1251"));
        System.arraycopy(album, 0, v1, 63, album.length);
        // The v2 tag has no album, so the album must come from the v1 trailer.
        TagReader.Tags t = TagReader.read(write(tag, mp3(), v1));
        assertEquals("Ёлка", t.title());
        assertEquals("Дед", t.artist());
        assertEquals("Зима", t.album());
        assertNull(t.cover());
        // A missing cover gives null, but missing lyrics give an empty string.
        assertEquals("", t.lyrics());
    }

    @Test
    void untaggedFileHasEmptyStrings() throws IOException {
        TagReader.Tags t = TagReader.read(write(mp3()));
        // An untagged file yields the EMPTY defaults, with the artist as the empty string.
        assertEquals(TagReader.Tags.EMPTY.title(), t.title());
        assertEquals("", t.artist());
    }

    @Test
    void mp3DurationFromFrames() throws IOException {
        byte[] tag = tag(3, frame(3, "TIT2", concat(new byte[]{0}, "x".getBytes())));
        // The duration must be within 30 ms of 2037 even with a tag in front of the audio.
        assertEquals(2037, TagReader.durationMs(write(tag, mp3()), true), 30);
        // 4000 zero bytes hold no MP3 frames, so the duration is 0.
        assertEquals(0, TagReader.durationMs(write(new byte[4000]), true));
    }

    @Test
    void lyricsTextEncodings() {
        String s = "[00:01.00]Привет";
        // EF BB BF is the UTF-8 byte order mark.
        byte[] bom = concat(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, s.getBytes(StandardCharsets.UTF_8));
        assertEquals(s, TagReader.decodeText(bom));
        assertEquals(s, TagReader.decodeText(s.getBytes(StandardCharsets.UTF_8)));
        // Without a BOM, plain UTF-8 bytes and windows-1251 bytes must both decode to the same
        // text.
        assertEquals(s, TagReader.decodeText(s.getBytes(Charset.forName("windows-1251"))));
        // FF FE marks UTF-16 little-endian.
        assertEquals(s, TagReader.decodeText(concat(new byte[]{(byte) 0xFF, (byte) 0xFE}, s.getBytes(StandardCharsets.UTF_16LE))));
        // A BOM alone decodes to an empty string.
        assertEquals("", TagReader.decodeText(Arrays.copyOf(bom, 3)));
    }
}
