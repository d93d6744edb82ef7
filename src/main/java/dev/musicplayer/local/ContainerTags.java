/*
 * Pulls duration, title, artist, album, lyrics and cover bytes out of FLAC, Ogg Vorbis and MP4
 * files through positional reads on one read-only channel, so no stream position is shared between
 * helpers. read picks a parser by extension and turns any exception into Info.NONE. FLAC metadata
 * blocks and the Ogg comment packet both feed a Comments accumulator, which also decodes FLAC
 * PICTURE bodies. MP4 atoms set the Comments fields directly. Each parser ends with
 * Comments.tags() to build the result.
 */
package dev.musicplayer.local;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Locale;

/**
 * Reads the total time, title/artist/album, lyrics and the embedded cover art from FLAC,
 * OGG Vorbis and MP4/M4A containers, walking only as far as needed to find them.
 */
final class ContainerTags {

    private ContainerTags() {}

    /** Anything near a real cover or lyric block is megabytes, not this. */
    private static final int MAX_META = 24 << 20;

    /**
     * Result pair; NONE (zero duration, empty tags) stands for an unknown extension or any failure
     * while reading.
     */
    record Info(long durationMs, TagReader.Tags tags) {
        static final Info NONE = new Info(0, TagReader.Tags.EMPTY);
    }

    /**
     * The extension must match one of the listed lowercase strings exactly, so "FLAC" yields NONE.
     * Any exception, including an EOFException from a truncated file or a runtime exception from a
     * malformed FLAC picture, discards every partial result.
     */
    static Info read(Path file, String ext) {
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            return switch (ext) {
                case "flac"           -> flac(ch);
                case "ogg", "oga"     -> ogg(ch);
                case "m4a", "mp4", "m4b" -> mp4(ch);
                default               -> Info.NONE;
            };
        } catch (Exception ignored) {
            return Info.NONE;
        }
    }

    // ---- FLAC -------------------------------------------------------------------------------

    private static Info flac(FileChannel ch) throws IOException {
        long p = 0;

        // An ID3v2 header can precede the fLaC marker.
        byte[] head = bytes(ch, 0, 10);
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // The ID3v2 size is syncsafe, seven bits per byte: size bytes 00 00 02 01 give 2<<7|1
            // = 257, so the fLaC marker is looked for at 10+257 = 267.
            p = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                     | (head[8] & 0x7f) << 7  | (head[9] & 0x7f));
            // Flag bit 0x10 means a 10-byte footer follows the tag body.
            if ((head[5] & 0x10) != 0) p += 10;   // footer
        }

        byte[] magic = bytes(ch, p, 4);
        if (magic[0] != 'f' || magic[1] != 'L' || magic[2] != 'a' || magic[3] != 'C')
            return Info.NONE;
        p += 4;

        long duration = 0;
        Comments c = new Comments();
        boolean last = false;
        // Block headers are read until one has the last-block bit set; running off the end throws
        // and read returns NONE.
        while (!last) {
            byte[] h = bytes(ch, p, 4);
            last = (h[0] & 0x80) != 0;
            int type = h[0] & 0x7f;
            // Block length is a 24-bit big-endian value following the type byte.
            int len = (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff);
            p += 4;

            if (type == 0 && len >= 18) {
                // STREAMINFO: sample rate and total samples are bit-packed across eight bytes.
                byte[] si = bytes(ch, p, 18);
                long v = 0;
                // Bytes 10..17 of STREAMINFO form one big-endian 64-bit word. Its top 20 bits are
                // the sample rate and its low 36 bits are the total samples.
                for (int i = 0; i < 8; i++) v = (v << 8) | (si[10 + i] & 0xff);
                long rate = v >>> 44;
                long total = v & 0xFFFFFFFFFL;
                // Example: rate 44100 and total 441000 samples give 441000*1000/44100 = 10000 ms.
                // A zero rate leaves duration at 0.
                if (rate > 0) duration = total * 1000 / rate;
            } else if (type == 4 && len <= MAX_META) {
                // FLAC comment blocks have no packet prefix, so parsing starts at offset 0. Only
                // the first picture block is kept.
                c.parse(bytes(ch, p, len), 0);
            } else if (type == 6 && len <= MAX_META && c.cover == null) {
                c.cover = picture(bytes(ch, p, len));
            }
            // Every block is skipped by its declared length, whether it was handled or not.
            p += len;
        }
        return new Info(duration, c.tags());
    }

    /** Body of a FLAC PICTURE block (type, mime, desc, geometry, image bytes). */
    private static byte[] picture(byte[] b) {
        // The default big-endian order matches the FLAC picture layout. An out-of-range length
        // makes the buffer throw instead of returning null.
        var bb = ByteBuffer.wrap(b);
        bb.getInt();          // picture type
        skip(bb);             // mime
        skip(bb);             // description
        bb.position(bb.position() + 16);   // width, height, depth, colors
        int n = bb.getInt();
        // A missing, empty or oversized image length yields no cover.
        if (n <= 0 || n > bb.remaining()) return null;
        byte[] img = new byte[n];
        bb.get(img);
        return img;
    }

    /**
     * Skips a field prefixed by a 32-bit length in the buffer's own byte order: big-endian for
     * pictures, little-endian for comments.
     */
    private static void skip(ByteBuffer bb) {
        int len = bb.getInt();
        bb.position(bb.position() + len);
    }

    // ---- OGG Vorbis -------------------------------------------------------------------------

    private static Info ogg(FileChannel ch) throws IOException {
        var r = new OggPackets(ch);

        // Vorbis: the identification header carries the sample rate at bytes 12..15.
        byte[] ident = r.next();
        // The first packet must be a Vorbis identification header, type 1 followed by "vorbis", or
        // the file is treated as unknown.
        if (ident == null || ident.length < 16 || ident[0] != 1
                || !"vorbis".equals(new String(ident, 1, 6, StandardCharsets.US_ASCII)))
            return Info.NONE;
        // Sample rate is little-endian.
        long rate = (ident[12] & 0xffL) | (ident[13] & 0xffL) << 8
                | (ident[14] & 0xffL) << 16 | (ident[15] & 0xffL) << 24;

        Comments c = new Comments();
        byte[] comment = r.next();   // comment header
        // The comment packet carries type 3 plus "vorbis", 7 bytes in all, before the comment
        // block.
        if (comment != null && comment.length > 7 && comment[0] == 3) c.parse(comment, 7);

        // The last page's granule position is the stream's length in samples.
        long granule = lastGranule(ch);
        // Example: rate 48000 and granule 9,600,000 give 200000 ms.
        long duration = rate > 0 && granule > 0 ? granule * 1000 / rate : 0;
        return new Info(duration, c.tags());
    }

    private static long lastGranule(FileChannel ch) throws IOException {
        long size = ch.size();
        // Only the last 128 KiB is read. The scan starts 14 bytes from the end because the granule
        // occupies bytes 6..13 after each "OggS".
        int tail = (int) Math.min(size, 128 << 10);
        byte[] b = bytes(ch, size - tail, tail);
        for (int i = b.length - 14; i >= 0; i--) {
            if (b[i] != 'O' || b[i + 1] != 'g' || b[i + 2] != 'g' || b[i + 3] != 'S') continue;
            long g = 0;
            for (int k = 7; k >= 0; k--) g = (g << 8) | (b[i + 6 + k] & 0xff);
            // Pages are checked from the end backwards; the first one with a positive granule
            // wins.
            if (g > 0) return g;   // -1 means "no packet ends here"
        }
        return 0;
    }

    /** Reads complete packets out of an Ogg page stream. */
    private static final class OggPackets {
        private final FileChannel ch;
        /**
         * File offset of the next page header to load.
         */
        private long pos;
        private final ByteArrayOutputStream cur = new ByteArrayOutputStream();
        /**
         * Lacing table of the current page; segAt indexes it and dataAt is the file offset of the
         * next segment's data.
         */
        private byte[] segs = new byte[0];
        private int segAt;
        private long dataAt;

        OggPackets(FileChannel ch) { this.ch = ch; }

        /**
         * A packet is the concatenation of segments up to the first one shorter than 255 bytes.
         * That can continue across page boundaries, because the outer loop loads another page when
         * the table is exhausted. Returns null past MAX_META, at end of file, or on a non-Ogg
         * page.
         */
        byte[] next() throws IOException {
            cur.reset();
            for (;;) {
                while (segAt < segs.length) {
                    int len = segs[segAt++] & 0xff;
                    if (cur.size() + len > MAX_META) return null;
                    cur.write(ContainerTags.bytes(ch, dataAt, len));
                    dataAt += len;
                    if (len < 255) return cur.toByteArray();   // packet ends on a short segment
                }
                if (!page()) return null;
            }
        }

        private boolean page() throws IOException {
            // A page header is 27 bytes, and byte 26 is the number of lacing values that follow
            // it.
            if (pos + 27 > ch.size()) return false;
            byte[] h = ContainerTags.bytes(ch, pos, 27);
            if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') return false;
            int n = h[26] & 0xff;
            segs = ContainerTags.bytes(ch, pos + 27, n);
            segAt = 0;
            dataAt = pos + 27 + n;
            long body = 0;
            for (byte s : segs) body += s & 0xff;
            // The next page starts after the lacing table plus the sum of all segment lengths.
            pos = dataAt + body;
            return true;
        }
    }

    // ---- MP4 / M4A mov atom tree ------------------------------------------------------------

    private static Info mp4(FileChannel ch) throws IOException {
        Comments c = new Comments();
        // A one-element array lets the recursive walk report the mvhd duration.
        long[] dur = {0};
        atoms(ch, 0, ch.size(), c, dur, 0);
        // A fragmented file leaves mvhd at zero: its length is the sum of its fragments' samples.
        if (dur[0] <= 0 && ch.size() <= MAX_META) {
            // The fallback reads the whole file into memory, hence the MAX_META bound.
            try { dur[0] = dev.musicplayer.audio.Mp4Audio.parse(bytes(ch, 0, (int) ch.size())).durationMs(); }
            catch (IOException ignored) {}
        }
        return new Info(dur[0], c.tags());
    }

    private static void atoms(FileChannel ch, long from, long to, Comments c, long[] dur, int depth)
            throws IOException {
        long p = from;
        // Depth is capped at 8 nested levels.
        while (p + 8 <= to && depth < 8) {
            byte[] h = bytes(ch, p, 8);
            long size = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16)
                      | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
            String type = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
            int hdr = 8;
            // A size of 1 means a 64-bit size follows and the header grows to 16 bytes. A size of
            // 0 extends the atom to the end of the enclosing range.
            if (size == 1) {   // 64-bit size follows
                byte[] big = bytes(ch, p + 8, 8);
                size = ByteBuffer.wrap(big).getLong();
                hdr = 16;
            } else if (size == 0) {
                size = to - p;   // runs to end of file
            }
            // An atom that overruns its parent stops the walk at this level. Fields already found
            // are kept.
            if (size < hdr || p + size > to) return;   // corrupt, or unsupported >2^63 atom
            long body = p + hdr;
            long end = p + size;

            switch (type) {
                case "moov", "udta", "ilst" -> atoms(ch, body, end, c, dur, depth + 1);
                // meta carries 4 bytes of version and flags before its child atoms.
                case "meta" -> atoms(ch, body + 4, end, c, dur, depth + 1);   // version + flags
                case "mvhd" -> {
                    // Version 0 puts the timescale at 12 and a 32-bit length at 16. Version 1 uses
                    // 64-bit times, so the timescale is at 20 and the length at 24, which needs
                    // all 32 bytes. Example: scale 44100 and length 13,230,000 give 300000 ms.
                    byte[] m = bytes(ch, body, (int) Math.min(32, end - body));
                    var bb = ByteBuffer.wrap(m);
                    int version = m[0];
                    long scale, length;
                    if (version == 1) {
                        bb.position(20);
                        scale = bb.getInt() & 0xffffffffL;
                        length = bb.getLong();
                    } else {
                        bb.position(12);
                        scale = bb.getInt() & 0xffffffffL;
                        length = bb.getInt() & 0xffffffffL;
                    }
                    if (scale > 0) dur[0] = length * 1000 / scale;
                }
                case "©nam", "©ART", "aART", "©alb", "©lyr", "covr" -> {
                    if (end - body > MAX_META) break;
                    byte[] v = itemData(bytes(ch, body, (int) (end - body)));
                    if (v == null) break;
                    String s = new String(v, StandardCharsets.UTF_8);
                    switch (type) {
                        // A later atom of the same type overwrites an earlier one. aART fills
                        // artist only while it is empty, so a following ©ART still replaces it.
                        case "©nam" -> c.title = s;
                        case "©ART" -> c.artist = s;
                        case "aART" -> { if (c.artist.isEmpty()) c.artist = s; }
                        case "©alb" -> c.album = s;
                        case "©lyr" -> c.lyrics = s;
                        default -> c.cover = v;   // covr holds the raw image
                    }
                }
                default -> {}
            }
            p = end;
        }
    }

    /** An ilst item wraps a "data" sub-atom; the value starts 16 bytes in. */
    private static byte[] itemData(byte[] b) {
        // A data atom holds a 4-byte size, "data", 4 bytes of type and flags, and 4 bytes of
        // locale, so the value length is size-16. Only the first data atom is used.
        if (b.length < 16) return null;
        int size = ByteBuffer.wrap(b, 0, 4).getInt();
        if (!"data".equals(new String(b, 4, 4, StandardCharsets.ISO_8859_1))) return null;
        if (size < 16 || size > b.length) return null;
        byte[] v = new byte[size - 16];
        System.arraycopy(b, 16, v, 0, v.length);
        return v;
    }

    // ---- shared Vorbis-style comment block --------------------------------------------------

    private static final class Comments {
        /**
         * Fields start empty so that the only-if-empty rules in parse keep the first value seen.
         */
        String title = "", artist = "", album = "", lyrics = "";
        byte[] cover;

        /** Vendor string + repeated {@code KEY=value} fields (FLAC blocks, OGG comment packet). */
        void parse(byte[] b, int at) {
            try {
                // Vorbis comment lengths and counts are little-endian.
                var bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                bb.position(at);
                skip(bb);   // vendor
                int n = bb.getInt();
                // The count comes from the file, so the loop also stops once fewer than 4 bytes
                // remain.
                for (int i = 0; i < n && bb.remaining() >= 4; i++) {
                    int len = bb.getInt();
                    if (len < 0 || len > bb.remaining()) return;
                    String kv = new String(b, bb.position(), len, StandardCharsets.UTF_8);
                    bb.position(bb.position() + len);
                    int eq = kv.indexOf('=');
                    // Entries with no '=' or an empty key are ignored. Keys are matched
                    // case-insensitively.
                    if (eq <= 0) continue;
                    String k = kv.substring(0, eq).toUpperCase(Locale.ROOT);
                    String v = kv.substring(eq + 1);
                    switch (k) {
                        case "TITLE" -> { if (title.isEmpty()) title = v; }
                        // Repeated ARTIST fields are joined: "A" then "B" gives "A, B". An earlier
                        // ALBUMARTIST becomes the first name in that list.
                        case "ARTIST" -> artist = artist.isEmpty() ? v : artist + ", " + v;
                        case "ALBUMARTIST" -> { if (artist.isEmpty()) artist = v; }
                        case "ALBUM" -> { if (album.isEmpty()) album = v; }
                        case "LYRICS", "UNSYNCEDLYRICS" -> { if (lyrics.isEmpty()) lyrics = v; }
                        case "METADATA_BLOCK_PICTURE" -> {
                            // Base64 FLAC picture block, used to carry art inside OGG streams.
                            if (cover == null) {
                                // The MIME decoder tolerates line breaks in the Base64 text. A
                                // decode or layout error leaves cover null so that a later picture
                                // can still be tried.
                                try { cover = picture(Base64.getMimeDecoder().decode(v)); }
                                catch (RuntimeException ignored) {}
                            }
                        }
                        default -> {}
                    }
                }
            } catch (RuntimeException ignored) {}   // malformed comments; keep what we have
        }

        TagReader.Tags tags() {
            // Lyrics are passed through untrimmed.
            return new TagReader.Tags(title.trim(), artist.trim(), album.trim(), cover, lyrics);
        }
    }

    // ---- IO ---------------------------------------------------------------------------------

    private static byte[] bytes(FileChannel ch, long at, int n) throws IOException {
        if (n < 0 || at < 0) throw new IOException("bad offset");
        var bb = ByteBuffer.allocate(n);
        while (bb.hasRemaining()) {
            // Reads at absolute offsets never move the channel position. The loop repeats because
            // a single read may fill only part of the buffer.
            int r = ch.read(bb, at + bb.position());
            if (r < 0) throw new EOFException();
        }
        return bb.array();
    }
}
