/*
 * Builds an index of the raw AAC frames of the first sound track in an MP4 byte array, together
 * with that track's decoder configuration. walkTopLevel scans the top-level boxes. A moov box
 * yields the track id, timescale, decoder config and flat sample tables of the first sound trak
 * with an mp4a entry, plus the trex defaults in mvex. Each moof fragment then appends that track's
 * samples through traf and trun. Every sample passes through add, which fills parallel growable
 * arrays of offset, size and start tick that frame, indexAt and durationMs read after parse
 * returns.
 */
package dev.musicplayer.audio;

import dev.musicplayer.util.T;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The audio stream of an ISO-BMFF file: raw AAC frames + AudioSpecificConfig. */
public final class Mp4Audio {
    private final byte[] data;
    /**
     * Stays null until a sound track with an mp4a entry and a decoder config is found; it also
     * stops later trak boxes from being read.
     */
    private byte[] config;
    /**
     * Ticks per second; the default of 1000 makes ticks equal milliseconds when no mdhd was read.
     */
    private long timescale = 1000L;
    /**
     * Stays -1 until a track is chosen, so a trex or tfhd seen before that cannot match.
     */
    private int trackId = -1;
    private long defaultDuration, defaultSize;
    /**
     * Parallel arrays indexed by sample number: byte offset, byte length and start tick; they
     * begin at 2048 entries and double in add.
     */
    private long[] offsets = new long[2048];
    private int[] sizes = new int[2048];
    private long[] starts = new long[2048];
    /**
     * Running sum of sample durations in timescale ticks; it is both the next sample's start and
     * the total length.
     */
    private long clock;
    private int count;

    private Mp4Audio(byte[] data) {
        this.data = data;
    }

    /**
     * Rejects input that yields no decoder config or no frames, so a returned instance always has
     * count() at least 1.
     */
    public static Mp4Audio parse(byte[] data) throws IOException {
        Mp4Audio m = new Mp4Audio(data);
        m.walkTopLevel();
        if (m.config == null) throw new IOException(T.get("err.no_aac"));
        if (m.count == 0) throw new IOException(T.get("err.no_frames"));
        return m;
    }

    public static boolean looksLikeMp4(byte[] bytes) {
        // Needs 12 bytes so that a box size and type, plus four more bytes, are present; the type
        // sits at offset 4.
        if (bytes.length < 12) return false;
        String t = new String(bytes, 4, 4, StandardCharsets.ISO_8859_1);
        return t.equals("ftyp") || t.equals("styp") || t.equals("moov") || t.equals("moof");
    }

    public byte[] decoderConfig() { return config; }
    public int count() { return count; }
    /**
     * Copies the frame out of data; i must be below count(), and add already kept every range
     * inside data.
     */
    public byte[] frame(int i) { return Arrays.copyOfRange(data, (int) offsets[i], (int) offsets[i] + sizes[i]); }
    /**
     * Ticks to milliseconds, e.g. clock 441000 at timescale 44100 gives 10000 ms.
     */
    public long durationMs() { return clock * 1000L / timescale; }

    /** Index of the sample that is playing (or next to play/stream) at ms position. */
    public int indexAt(long ms) {
        // Converts ms to ticks, e.g. 30 ms at timescale 44100 gives tick 1323.
        long target = ms * timescale / 1000L;
        int lo = 0, hi = count - 1;
        while (lo < hi) {
            // Rounds mid up so that lo = mid always advances when hi = lo + 1; the search finds
            // the last sample whose start is at or before the target, e.g. starts 0, 1024, 2048
            // and target 1323 give index 1, and a target before the first start gives 0.
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= target) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    private void walkTopLevel() {
        int pos = 0;
        while (pos + 8 <= data.length) {
            long size = u32(pos);
            int header = 8;
            // A size of 1 means a 64-bit size follows the type; if those 8 bytes are missing, size
            // stays 1 and the check below ends the scan.
            if (size == 1 && pos + 16 <= data.length) { size = u64(pos + 8); header = 16; }
            else if (size == 0) size = data.length - pos;
            if (size < header) return;
            int end = (int) Math.min(pos + size, data.length);
            String type = type(pos + 4);
            if (type.equals("moov")) readMoov(pos + header, end);
            else if (type.equals("moof") && end == pos + size) readMoof(pos, pos + header, end);
            pos = end;
        }
    }

    private void readMoov(int start, int end) {
        for (int p = start; p + 8 <= end; ) {
            int size = (int) u32(p);
            if (size < 8 || p + size > end) return;
            String type = type(p + 4);
            // Only the first trak that sets config is used, since the guard skips every trak after
            // that.
            if (type.equals("trak") && config == null) readTrak(p + 8, p + size);
            else if (type.equals("mvex")) readMvex(p + 8, p + size);
            p += size;
        }
    }

    private void readMvex(int start, int end) {
        for (int p = start; p + 8 <= end; ) {
            int size = (int) u32(p);
            if (size < 8 || p + size > end) return;
            // trex body: version and flags at p+8, track id at p+12, default sample description
            // index at p+16, then default duration and size; matching needs trackId to be set
            // already, so mvex must follow the chosen trak.
            if (type(p + 4).equals("trex") && u32(p + 12) == trackId) {
                defaultDuration = u32(p + 20);
                defaultSize = u32(p + 24);
            }
            p += size;
        }
    }

    private void readTrak(int start, int end) {
        int[] tkhd = child(start, end, "tkhd"), mdia = child(start, end, "mdia");
        if (tkhd == null || mdia == null) return;
        int[] hdlr = child(mdia[0], mdia[1], "hdlr");
        // The handler type follows the 4-byte version/flags and a 4-byte predefined field;
        // anything other than soun is skipped.
        if (hdlr == null || !type(hdlr[0] + 8).equals("soun")) return;
        int[] mdhd = child(mdia[0], mdia[1], "mdhd"), minf = child(mdia[0], mdia[1], "minf");
        int[] stbl = minf == null ? null : child(minf[0], minf[1], "stbl");
        int[] stsd = stbl == null ? null : child(stbl[0], stbl[1], "stsd");
        if (mdhd == null || stsd == null) return;
        // stsd body begins with version/flags and entry count, so +8 reaches the first sample
        // entry; only that entry is checked.
        byte[] cfg = readEntryConfig(stsd[0] + 8, stsd[1]);
        if (cfg == null) return;
        // tkhd and mdhd put 8-byte times before the wanted field in version 1 and 4-byte times in
        // version 0, so the offset is 20 or 12.
        trackId = (int) u32(tkhd[0] + (data[tkhd[0]] == 1 ? 20 : 12));
        // Clamped to at least 1 so that durationMs and indexAt never divide by zero.
        timescale = Math.max(1, u32(mdhd[0] + (data[mdhd[0]] == 1 ? 20 : 12)));
        config = cfg;
        readFlatSamples(stbl[0], stbl[1]);
    }

    private byte[] readEntryConfig(int start, int end) {
        if (start + 36 > end || !type(start + 4).equals("mp4a")) return null;
        // Reads the sound sample entry version that follows the 8-byte box header and 8 bytes of
        // reserved and data reference index.
        int version = ((data[start + 8 + 8] & 0xff) << 8) | (data[start + 8 + 9] & 0xff);
        // Children follow the fixed 28-byte audio entry; version 1 adds 16 bytes and version 2
        // adds 36.
        int children = start + 8 + 28 + (version == 1 ? 16 : version == 2 ? 36 : 0);
        int[] esds = child(children, start + (int) u32(start), "esds");
        // Skips the 4-byte version/flags of esds before the descriptor list.
        return esds == null ? null : readDescriptors(esds[0] + 4, esds[1]);
    }

    /**
     * Walks MPEG-4 descriptors depth-first and returns the body of the first tag 0x05 found, which
     * holds the decoder-specific config.
     */
    private byte[] readDescriptors(int pos, int end) {
        while (pos + 2 <= end) {
            int tag = data[pos++] & 0xff, len = 0;
            // The length takes up to four bytes with 7 bits each, and a set high bit means another
            // byte follows, e.g. 0x80 0x80 0x80 0x22 gives 34.
            for (int i = 0; i < 4 && pos < end; i++) {
                int b = data[pos++] & 0xff;
                len = (len << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) break;
            }
            int bodyEnd = Math.min(end, pos + len);
            if (tag == 0x05) return Arrays.copyOfRange(data, pos, bodyEnd);
            if (tag == 0x03) {
                // For tag 0x03 the body is a 2-byte stream id and a flags byte; flag 0x80 adds a
                // 2-byte dependency id, 0x40 a length-prefixed URL and 0x20 two more bytes before
                // the nested descriptors.
                int flags = data[pos + 2] & 0xff, inner = pos + 3 + ((flags & 0x80) != 0 ? 2 : 0);
                if ((flags & 0x40) != 0) inner += 1 + (data[inner] & 0xff);
                if ((flags & 0x20) != 0) inner += 2;
                byte[] r = readDescriptors(inner, bodyEnd);
                if (r != null) return r;
            } else if (tag == 0x04) {
                // Tag 0x04 has 13 fixed bytes (object type, stream type, buffer size, max and
                // average bitrate) before its nested descriptors.
                byte[] r = readDescriptors(pos + 13, bodyEnd);
                if (r != null) return r;
            }
            pos = bodyEnd;
        }
        return null;
    }

    private void readFlatSamples(int start, int end) {
        int[] stsz = child(start, end, "stsz"), stsc = child(start, end, "stsc");
        int[] stts = child(start, end, "stts"), stco = child(start, end, "stco"), co64 = child(start, end, "co64");
        if (stsz == null || stsc == null || stts == null || (stco == null && co64 == null)) return;
        // stsz body: version/flags, fixed sample size at +4, sample count at +8, per-sample sizes
        // from +12.
        int n = (int) u32(stsz[0] + 8);
        if (n <= 0) return;
        long fixed = u32(stsz[0] + 4);
        // Caps the count by what data can hold at the fixed size, or by the size entries present
        // in the box.
        n = (int) Math.min(n, fixed != 0 ? data.length / fixed : (stsz[1] - stsz[0] - 12) / 4);
        if (n <= 0) return;
        int[] co = stco != null ? stco : co64;
        // Chunk offset count, capped by the box length; stco entries take 4 bytes and co64 entries
        // 8.
        int chunks = (int) Math.min(u32(co[0] + 4), (co[1] - co[0] - 8) / (stco != null ? 4 : 8));
        int runs = (int) Math.min(u32(stsc[0] + 4), (stsc[1] - stsc[0] - 8) / 12);
        long[] durations = new long[n];
        int di = 0, e = 0, p = stts[0] + 8;
        int entries = (int) Math.min(u32(stts[0] + 4), (stts[1] - stts[0] - 8) / 8);
        // Expands stts runs of (count, delta) into one duration per sample; samples past the
        // listed runs keep duration 0.
        while (e < entries && di < n) {
            long cnt = u32(p), delta = u32(p + 4);
            for (long k = 0; k < cnt && di < n; k++) durations[di++] = delta;
            e++;
            p += 8;
        }
        int sample = 0;
        for (int run = 0; run < runs && sample < n; run++) {
            int rp = stsc[0] + 8 + run * 12;
            int firstChunk = (int) Math.max(1, u32(rp)), perChunk = (int) u32(rp + 4);
            // A run covers chunks up to just before the next entry's first chunk, the last run up
            // to the final chunk, e.g. entries {1,2},{3,1} over 4 chunks give 2 samples in chunks
            // 1 and 2 and 1 sample in chunks 3 and 4.
            int lastChunk = (int) Math.min(chunks, run + 1 < runs ? u32(rp + 12) - 1 : chunks);
            if (perChunk <= 0) continue;
            for (int c = firstChunk; c <= lastChunk && sample < n; c++) {
                long off = stco != null ? u32(stco[0] + 8 + (c - 1) * 4) : u64(co64[0] + 8 + (c - 1) * 8);
                for (int k = 0; k < perChunk && sample < n; k++, sample++) {
                    int size = fixed != 0 ? (int) fixed : (int) u32(stsz[0] + 12 + sample * 4);
                    add(off, size, durations[sample]);
                    // Samples in a chunk are stored back to back, so each one starts where the
                    // previous ended.
                    off += size;
                }
            }
        }
    }

    /**
     * moofStart is passed down as the default base offset for fragments whose tfhd has no explicit
     * base.
     */
    private void readMoof(int moofStart, int start, int end) {
        for (int p = start; p + 8 <= end; ) {
            int size = (int) u32(p);
            if (size < 8 || p + size > end) return;
            if (type(p + 4).equals("traf")) readTraf(moofStart, p + 8, p + size);
            p += size;
        }
    }

    private void readTraf(int moofStart, int start, int end) {
        int[] tfhd = child(start, end, "tfhd");
        if (tfhd == null) return;
        // The lower 24 bits of the first word hold the full-box flags; the tfhd fields that follow
        // appear only when their flag is set, in this order.
        int flags = (int) (u32(tfhd[0]) & 0xffffff);
        if (u32(tfhd[0] + 4) != trackId) return;
        int at = tfhd[0] + 8;
        long base = moofStart, duration = defaultDuration, size = defaultSize;
        if ((flags & 0x01) != 0) { base = u64(at); at += 8; }
        if ((flags & 0x02) != 0) at += 4;
        if ((flags & 0x08) != 0) { duration = u32(at); at += 4; }
        if ((flags & 0x10) != 0) size = u32(at);
        long cursor = base;
        for (int p = start; p + 8 <= end; ) {
            int boxSize = (int) u32(p);
            if (boxSize < 8 || p + boxSize > end) return;
            // The cursor carries across trun boxes, so a run without its own data offset continues
            // right after the previous run.
            if (type(p + 4).equals("trun")) cursor = readTrun(p + 8, base, cursor, duration, size);
            p += boxSize;
        }
    }

    private long readTrun(int at, long base, long cursor, long defDuration, long defSize) {
        int flags = (int) (u32(at) & 0xffffff), samples = (int) u32(at + 4);
        at += 8;
        // The data offset is read as a signed 32-bit value relative to base, so the int cast keeps
        // negative offsets.
        if ((flags & 0x001) != 0) { cursor = base + (int) u32(at); at += 4; }
        if ((flags & 0x004) != 0) at += 4;
        for (int i = 0; i < samples; i++) {
            long duration = defDuration, size = defSize;
            // Per-sample fields appear in order duration, size, flags and composition offset; the
            // last two are skipped.
            if ((flags & 0x100) != 0) { duration = u32(at); at += 4; }
            if ((flags & 0x200) != 0) { size = u32(at); at += 4; }
            if ((flags & 0x400) != 0) at += 4;
            if ((flags & 0x800) != 0) at += 4;
            add(cursor, (int) size, duration);
            cursor += size;
        }
        return cursor;
    }

    private void add(long offset, int size, long duration) {
        // Drops empty samples and any that would reach past data, so frame() never reads out of
        // range.
        if (size <= 0 || offset < 0 || offset + size > data.length) return;
        if (count == offsets.length) {
            int cap = count * 2;
            offsets = Arrays.copyOf(offsets, cap);
            sizes = Arrays.copyOf(sizes, cap);
            starts = Arrays.copyOf(starts, cap);
        }
        offsets[count] = offset;
        sizes[count] = size;
        // A sample's start is the clock before its own duration is added.
        starts[count] = clock;
        clock += duration;
        count++;
    }

    /**
     * Returns the body start and end of the first direct child of the given type, or null if none
     * is found or a size is out of range; 64-bit sizes are not handled here.
     */
    private int[] child(int start, int end, String type) {
        for (int p = start; p + 8 <= end; ) {
            long size = u32(p);
            if (size < 8 || p + size > end) return null;
            if (type(p + 4).equals(type)) return new int[] {p + 8, (int) (p + size)};
            p += (int) size;
        }
        return null;
    }

    /**
     * Out-of-range reads return 0 instead of throwing, so truncated boxes read as zero fields.
     */
    private long u32(int p) { return p < 0 || p > data.length - 4 ? 0 : ((data[p] & 0xffL) << 24) | ((data[p + 1] & 0xffL) << 16)
            | ((data[p + 2] & 0xffL) << 8) | (data[p + 3] & 0xffL); }

    private long u64(int p) { return (u32(p) << 32) | u32(p + 4); }

    private String type(int p) { return p < 0 || p > data.length - 4 ? "" : new String(data, p, 4, StandardCharsets.ISO_8859_1); }
}
