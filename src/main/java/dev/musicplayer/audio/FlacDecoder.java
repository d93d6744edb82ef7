/*
 * Decodes a complete FLAC file held in memory into 16-bit little-endian interleaved PCM. The
 * constructor skips any ID3v2 tag, reads stream parameters and seek points from the metadata
 * blocks, and puts one bit cursor at the first audio frame. read() drains the current decoded
 * block and calls decodeFrame() whenever it runs out. decodeFrame parses a header, decodes each
 * channel's subframe into chData and undoes stereo decorrelation, resyncing to the next valid
 * header on any error. seekToSample moves that same cursor and then decodes and discards samples,
 * so reads and seeks share bitPos and the block counters with no locking.
 */
package dev.musicplayer.audio;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Self-contained FLAC decoder -> 16-bit interleaved PCM. */
public final class FlacDecoder {

    /**
     * Stream parameters taken from STREAMINFO; outChannels is the channel count that read() emits,
     * capped at two.
     */
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    public final int maxBlock;
    public final long totalSamples;
    public final int outChannels;

    /**
     * The entire file, including any leading ID3 tag; all offsets below index into it.
     */
    private final byte[] d;
    /**
     * Byte offset of the first audio frame, just past the last metadata block; seek table offsets
     * are relative to it.
     */
    private final int audioStart;
    private final int fixedBlock;       // >0 when constant block size
    /**
     * Parallel arrays of the usable seek points: first sample number and byte offset of each
     * frame.
     */
    private final long[] seekSamples;
    private final long[] seekOffsets;

    /**
     * Decoded samples of the current frame, one row per channel, sized to hold the largest block a
     * header can declare (65536).
     */
    private final int[][] chData;
    private int bitPos;                 // absolute bit position into d
    /**
     * blockSize is the per-channel sample count of the last parsed header; blockRead..blockFilled
     * is the range of decoded samples not yet emitted.
     */
    private int blockSize, blockRead, blockFilled;

    public FlacDecoder(byte[] data) throws IOException {
        this.d = data;
        // Metadata starts after the ID3v2 tag, or at offset 0 when there is none.
        int p = skipId3(d);
        if (p + 4 > d.length || d[p] != 'f' || d[p + 1] != 'L' || d[p + 2] != 'a' || d[p + 3] != 'C')
            throw new IOException("not a FLAC file");
        p += 4;
        int rate = 0, chans = 0, bps = 0, minB = 0, maxB = 0;
        long total = 0;
        List<long[]> seek = new ArrayList<>();
        boolean last = false;
        while (!last) {
            if (p + 4 > d.length) throw new EOFException("truncated FLAC metadata");
            int h = d[p] & 0xff;
            // Each block header holds a last-block flag in the top bit, a 7-bit type and a 24-bit
            // length.
            last = (h & 0x80) != 0;
            int type = h & 0x7f;
            int len = u24(p + 1);
            p += 4;
            if (p + len > d.length) throw new EOFException("truncated FLAC metadata");
            if (type == 0) {                       // STREAMINFO
                minB = u16(p);
                maxB = u16(p + 2);
                long v = 0;
                // Bytes 10..17 of STREAMINFO pack a 20-bit sample rate, 3-bit channels-1, 5-bit
                // bits-per-sample-1 and a 36-bit total sample count.
                for (int i = 0; i < 8; i++) v = (v << 8) | (d[p + 10 + i] & 0xff);
                rate = (int) (v >>> 44);
                chans = (int) ((v >>> 41) & 0x7) + 1;
                bps = (int) ((v >>> 36) & 0x1f) + 1;
                total = v & 0xfffffffffL;
            } else if (type == 3) {                // SEEKTABLE
                // Seek points are 18 bytes each: 8-byte sample number, 8-byte offset, then a
                // 2-byte frame length that is ignored; all-ones sample numbers mark placeholders
                // and are dropped.
                for (int i = 0; i + 18 <= len; i += 18) {
                    long s = u64(p + i);
                    if (s != 0xffffffffffffffffL)
                        seek.add(new long[]{s, u64(p + i + 8)});
                }
            }
            p += len;
        }
        if (rate <= 0 || chans <= 0) throw new IOException("FLAC without STREAMINFO");
        this.sampleRate = rate;
        this.channels = chans;
        this.bitsPerSample = bps;
        this.maxBlock = Math.max(16, maxB);
        this.totalSamples = total;
        // Zero means block sizes vary, so frame numbers in headers cannot be turned into sample
        // numbers by multiplying.
        this.fixedBlock = minB == maxB ? minB : 0;
        this.outChannels = Math.min(2, chans);
        this.audioStart = p;
        this.seekSamples = new long[seek.size()];
        this.seekOffsets = new long[seek.size()];
        for (int i = 0; i < seek.size(); i++) {
            seekSamples[i] = seek.get(i)[0];
            seekOffsets[i] = seek.get(i)[1];
        }
        this.chData = new int[chans][Math.max(maxBlock, 65536)];
        this.bitPos = audioStart * 8;
    }

    public long durationMs() {
        // Integer milliseconds; for example 441000 samples at 44100 Hz gives 10000. A zero total
        // means STREAMINFO left the length unknown.
        return totalSamples <= 0 ? 0 : (totalSamples * 1000L / sampleRate);
    }

    /**
     * Seek to the given sample: jump via the seek table (or, when no seek table
     * exists, a backward search from a proportional position estimate) to a
     * decodable frame at or before the target, then decode and discard samples
     * until the target is reached.
     */
    public void seekToSample(long target) throws IOException {
        // Non-positive targets rewind to the first frame with no decoding.
        if (target <= 0) {
            bitPos = audioStart * 8;
            blockRead = blockFilled = 0;
            return;
        }
        int from = audioStart;
        long fromSample = 0;
        // Keeps the seek point with the largest sample number not past the target whose offset
        // lies inside the data.
        for (int i = 0; i < seekSamples.length; i++) {
            if (seekSamples[i] <= target && seekSamples[i] >= fromSample
                    && audioStart + seekOffsets[i] < d.length) {
                from = (int) (audioStart + seekOffsets[i]);
                fromSample = seekSamples[i];
            }
        }
        // No seek table: estimate the byte position proportionally, then step
        // back by a growing distance until a frame at or before the target is found.
        if (seekSamples.length == 0 && totalSamples > 0) {
            double k = Math.min(1.0, target / (double) totalSamples);
            // Example: one million audio bytes and a target halfway through give audioStart +
            // 500000 - 4096.
            long est = (long) audioStart + (long) ((d.length - audioStart) * k) - 4096;
            // Steps back 32 KiB, 64 KiB and so on, doubling up to 2 MiB per step, for at most 24
            // tries.
            for (int tries = 0; tries < 24 && est > audioStart; est -= 32768L << Math.min(tries, 6), tries++) {
                long[] f = findFrame((int) est);
                if (f != null && f[1] <= target) {
                    from = (int) f[0];
                    fromSample = f[1];
                    break;
                }
            }
        }
        bitPos = from * 8;
        blockRead = blockFilled = 0;
        long skip = target - fromSample;
        // Example: from sample 40960 with 4096-sample blocks and target 50000, two whole frames
        // are consumed, then the third stops at blockRead 848, where read() resumes.
        while (skip > 0) {
            if (!decodeFrame()) return;
            int n = (int) Math.min(skip, blockFilled);
            blockRead = n;
            skip -= n;
            if (blockRead < blockFilled) break;
        }
    }

    /** Scan for the next valid frame header at or after 'from'; returns {byteOffset, firstSample}. */
    private long[] findFrame(int from) {
        // A header needs at least 16 bytes after its start to be tried; the first two bytes must
        // be the 14-bit sync code plus the reserved zero bit.
        for (int i = Math.max(audioStart, from); i + 16 < d.length; i++) {
            if ((d[i] & 0xff) != 0xff || ((d[i + 1] & 0xff) >> 1) != 0x7C) continue;
            int save = bitPos;
            bitPos = i * 8;
            try {
                long s = readHeaderSample();
                if (s >= 0) return new long[]{i, s};
            } catch (IOException ignored) {
            } finally {
                // Restores the cursor so that probing never moves the caller's read position.
                bitPos = save;
            }
        }
        return null;
    }

    /** Decode interleaved 16-bit little-endian PCM. Returns bytes written, or -1 at EOF. */
    public int read(byte[] out) throws IOException {
        int o = 0;
        int frame = outChannels * 2;
        while (o + frame <= out.length) {
            if (blockRead < blockFilled) {
                // Rescales to 16 bits: a 24-bit block shifts right by 8, so 0x123456 becomes
                // 0x1234, while an 8-bit block shifts left by 8.
                int shift = bitsPerSampleOfBlock - 16;
                // Only the first outChannels channels are written, low byte first.
                for (int c = 0; c < outChannels; c++) {
                    int v = chData[c][blockRead];
                    v = shift > 0 ? (v >> shift) : (v << (-shift));
                    out[o++] = (byte) v;
                    out[o++] = (byte) (v >> 8);
                }
                blockRead++;
            } else if (!decodeFrame()) break;
        }
        // Zero bytes means no frame could be decoded before the buffer filled, which is reported
        // as end of stream.
        return o == 0 ? -1 : o;
    }

    /**
     * Bit depth of the block now in chData, set only after its subframes decode.
     */
    private int bitsPerSampleOfBlock = 16;
    /**
     * Values from the last parsed header, consumed by decodeSubframes.
     */
    private int hdrChannels, hdrAssign, hdrBps;

    private boolean decodeFrame() throws IOException {
        for (;;) {
            // Frames start on byte boundaries, so the cursor is rounded up to the next whole byte.
            int start = (bitPos + 7) >> 3;
            if (start + 4 >= d.length) return false;
            bitPos = start * 8;
            try {
                long first = readHeaderSample();
                if (first < 0) throw new IOException("bad frame header");
                decodeSubframes();
                bitPos = (((bitPos + 7) >> 3) * 8) + 16; // 16-bit frame CRC (not verified)
                blockFilled = blockSize;
                blockRead = 0;
                return true;
            } catch (IOException | ArrayIndexOutOfBoundsException ex) {
                long[] f = findFrame(start + 1);
                if (f == null) return false;
                bitPos = (int) f[0] * 8;
            }
        }
    }

    /** Parse a frame header at bitPos; returns sample offset (or -1 if not a valid header). */
    private long readHeaderSample() throws IOException {
        int startByte = bitPos >> 3;
        if (bits(15) != 0x7FFC) return -1;         // sync
        boolean variable = bits(1) == 1;
        int bsCode = bits(4), srCode = bits(4), chCode = bits(4), ssCode = bits(3);
        // Rejects reserved values: a nonzero reserved bit, block size code 0, sample rate code 15,
        // channel codes above 10 and sample size code 3.
        if (bits(1) != 0 || bsCode == 0 || srCode == 15 || chCode > 10 || ssCode == 3) return -1;
        long num = utf8();
        if (num < 0) return -1;
        int bs;
        // Codes 2..5 give 576, 1152, 2304 and 4608; codes 8..15 give 256 up to 32768; codes 6 and
        // 7 read the size minus one from the header.
        if (bsCode == 1) bs = 192;
        else if (bsCode <= 5) bs = 576 << (bsCode - 2);
        else if (bsCode == 6) bs = bits(8) + 1;
        else if (bsCode == 7) bs = bits(16) + 1;
        else bs = 256 << (bsCode - 8);
        // The sample rate from STREAMINFO is used, so any explicit rate in the header is read and
        // discarded.
        if (srCode == 12) bits(8);
        else if (srCode == 13 || srCode == 14) bits(16);
        // Verify the header CRC-8 over [startByte, crcAt) and reject corrupt headers.
        int crcAt = bitPos >> 3;
        int crc = bits(8);
        if (crc8(startByte, crcAt) != crc) return -1;

        if (bs > chData[0].length) return -1;
        int bps;
        switch (ssCode) {
            case 0 -> bps = bitsPerSample;
            case 1 -> bps = 8;
            case 2 -> bps = 12;
            case 4 -> bps = 16;
            case 5 -> bps = 20;
            case 6 -> bps = 24;
            default -> bps = 32;
        }
        int chans = chCode < 8 ? chCode + 1 : 2;
        // Channel codes 8..10 are two-channel stereo modes; a count unlike STREAMINFO's marks a
        // false sync.
        if (chans != channels) return -1;
        blockSize = bs;
        hdrChannels = chans;
        hdrAssign = chCode;
        hdrBps = bps;
        // Example: fixed 4096-sample blocks and frame number 10 give first sample 40960.
        return variable ? num : num * (fixedBlock > 0 ? fixedBlock : bs);
    }

    private void decodeSubframes() throws IOException {
        for (int c = 0; c < hdrChannels; c++) {
            int bps = hdrBps;
            // The side channel carries one extra bit: channel 1 for left/side and
            // mid/side, channel 0 for right/side.
            if ((hdrAssign == 8 && c == 1) || (hdrAssign == 9 && c == 0) || (hdrAssign == 10 && c == 1))
                bps++;
            subframe(chData[c], bps);
        }
        int[] ch0 = chData[0];
        int[] ch1 = hdrChannels > 1 ? chData[1] : null;
        int n = blockSize;
        switch (hdrAssign) {
            case 8 -> { // left-side
                // Channel 0 is left and channel 1 holds left minus right, so right = left - side.
                for (int i = 0; i < n; i++) ch1[i] = ch0[i] - ch1[i];
            }
            case 9 -> { // right-side
                // Channel 0 holds the side value and channel 1 is right, so left = side + right.
                for (int i = 0; i < n; i++) ch0[i] += ch1[i];
            }
            case 10 -> { // mid-side
                for (int i = 0; i < n; i++) {
                    // Mid was stored as (L+R)>>1, so the dropped low bit is restored from side's
                    // parity. Example: L=5, R=2 gives stored mid 3 and side 3; mid becomes 7, so
                    // L=(7+3)>>1=5 and R=(7-3)>>1=2.
                    int mid = (ch0[i] << 1) | (ch1[i] & 1);
                    int side = ch1[i];
                    ch0[i] = (mid + side) >> 1;
                    ch1[i] = (mid - side) >> 1;
                }
            }
            default -> { }
        }
        bitsPerSampleOfBlock = hdrBps;
    }

    private void subframe(int[] out, int bps) throws IOException {
        // The leading padding bit must be zero.
        if (bits(1) != 0) throw new IOException("bad subframe");
        int type = bits(6);
        int wasted = 0;
        // A set flag is followed by a unary count of wasted low bits, which are removed from the
        // sample width and shifted back in at the end.
        if (bits(1) == 1) {
            wasted = 1;
            while (bits(1) == 0) wasted++;
        }
        bps -= wasted;
        int n = blockSize;
        if (type == 0) {                 // CONSTANT
            int v = sbits(bps);
            for (int i = 0; i < n; i++) out[i] = v;
        } else if (type == 1) {          // VERBATIM
            for (int i = 0; i < n; i++) out[i] = sbits(bps);
        } else if (type >= 8 && type <= 12) { // FIXED
            int order = type - 8;
            for (int i = 0; i < order; i++) out[i] = sbits(bps);
            residual(out, order);
            fixed(out, order);
        } else if (type >= 32) {         // LPC
            // Types 32..63 give prediction orders 1..32; the first order samples are stored
            // verbatim as warm-up.
            int order = type - 31;
            for (int i = 0; i < order; i++) out[i] = sbits(bps);
            int precision = bits(4) + 1;
            if (precision == 16) throw new IOException("bad LPC precision");
            int shift = sbits(5);
            int[] coef = new int[order];
            for (int i = 0; i < order; i++) coef[i] = sbits(precision);
            residual(out, order);
            // A negative quantization shift from the signed 5-bit field is treated as zero.
            lpc(out, order, coef, Math.max(0, shift));
        } else throw new IOException("reserved subframe type");

        if (wasted > 0) {
            for (int i = 0; i < n; i++) out[i] <<= wasted;
        }
    }

    private void fixed(int[] s, int order) {
        int n = blockSize;
        switch (order) {
            case 0 -> { }
            case 1 -> { for (int i = 1; i < n; i++) s[i] += s[i - 1]; }
            // Example: previous samples 10 and 12 with residual 1 give 1 + 2*12 - 10 = 15.
            case 2 -> { for (int i = 2; i < n; i++) s[i] += 2 * s[i - 1] - s[i - 2]; }
            case 3 -> { for (int i = 3; i < n; i++) s[i] += 3 * s[i - 1] - 3 * s[i - 2] + s[i - 3]; }
            case 4 -> { for (int i = 4; i < n; i++) s[i] += 4 * s[i - 1] - 6 * s[i - 2] + 4 * s[i - 3] - s[i - 4]; }
            default -> { }
        }
    }

    private void lpc(int[] s, int order, int[] coef, int shift) {
        int n = blockSize;
        for (int i = order; i < n; i++) {
            long sum = 0;
            // The products are summed in a long so that wide coefficients times wide samples do
            // not overflow before the shift.
            for (int j = 0; j < order; j++) sum += (long) coef[j] * s[i - 1 - j];
            s[i] += (int) (sum >> shift);
        }
    }

    private void residual(int[] out, int order) throws IOException {
        int method = bits(2);
        if (method > 1) throw new IOException("bad residual coding");
        int paramBits = method == 0 ? 4 : 5;
        int escape = method == 0 ? 15 : 31;
        int partOrder = bits(4);
        int parts = 1 << partOrder;
        // Example: 4096 samples with partition order 4 give 16 partitions of 256 each; the first
        // holds 256 - order because the warm-up samples fill its start.
        int per = blockSize >> partOrder;
        int i = order;                   // out[order..] holds residual
        for (int p = 0; p < parts; p++) {
            int count = p == 0 ? per - order : per;
            if (count < 0) throw new IOException("bad partition");
            int param = bits(paramBits);
            // The escape parameter means the partition is stored as raw signed values of the given
            // width, or as all zeros when that width is 0.
            if (param == escape) {
                int raw = bits(5);
                for (int k = 0; k < count; k++)
                    out[i++] = raw == 0 ? 0 : sbits(raw);
            } else {
                for (int k = 0; k < count; k++) {
                    int q = unary();
                    int v = (q << param) | (param == 0 ? 0 : bits(param));
                    // Maps the unsigned Rice value back to a signed one: 4 becomes 2 and 5 becomes
                    // -3.
                    out[i++] = (v >>> 1) ^ -(v & 1);   // zigzag
                }
            }
        }
    }

    private int bits(int n) throws IOException {
        if (n == 0) return 0;
        int end = bitPos + n;
        // Fails before reading if the requested bits would run past the end of the data.
        if ((end + 7) >> 3 > d.length) throw new EOFException();
        int v = 0;
        while (n > 0) {
            int off = bitPos & 7;
            int avail = 8 - off;
            int take = Math.min(avail, n);
            // Reads most-significant bit first, taking at most the rest of the current byte each
            // pass.
            int b = ((d[bitPos >> 3] & 0xff) >>> (avail - take)) & ((1 << take) - 1);
            v = (v << take) | b;
            n -= take;
            bitPos += take;
        }
        return v;
    }

    private int sbits(int n) throws IOException {
        if (n == 0) return 0;
        if (n > 32) throw new IOException("sample too wide");
        // Full-width values are assembled from two 16-bit halves.
        if (n == 32) return (bits(16) << 16) | bits(16);
        int v = bits(n);
        // Sign-extends: a 5-bit value of 30 becomes -2.
        return (v << (32 - n)) >> (32 - n);
    }

    private int unary() throws IOException {
        int q = 0;
        for (;;) {
            int idx = bitPos >> 3;
            if (idx >= d.length) throw new EOFException();
            int off = bitPos & 7;
            // Shifting by the bit offset discards bits already consumed in this byte; if the rest
            // is all zeros, the count moves on to the next byte.
            int b = (d[idx] << off) & 0xff;
            if (b != 0) {
                // Example: byte 0x05 at offset 0 has five leading zeros, so q grows by 5 and the
                // cursor passes the terminating 1 bit as well.
                int lead = Integer.numberOfLeadingZeros(b) - 24;
                q += lead;
                bitPos += lead + 1;
                return q;
            }
            q += 8 - off;
            bitPos += 8 - off;
        }
    }

    private long utf8() throws IOException {
        int b = bits(8);
        // The frame or sample number uses UTF-8-style coding of up to seven bytes, where a lead of
        // 0xFE carries six continuation bytes and no payload bits.
        if ((b & 0x80) == 0) return b;
        int extra;
        long v;
        if ((b & 0xE0) == 0xC0) { extra = 1; v = b & 0x1F; }
        else if ((b & 0xF0) == 0xE0) { extra = 2; v = b & 0x0F; }
        else if ((b & 0xF8) == 0xF0) { extra = 3; v = b & 0x07; }
        else if ((b & 0xFC) == 0xF8) { extra = 4; v = b & 0x03; }
        else if ((b & 0xFE) == 0xFC) { extra = 5; v = b & 0x01; }
        else if (b == 0xFE) { extra = 6; v = 0; }
        else return -1;
        for (int i = 0; i < extra; i++) {
            int c = bits(8);
            // Each continuation byte must begin with the bits 10, otherwise the header is
            // rejected.
            if ((c & 0xC0) != 0x80) return -1;
            v = (v << 6) | (c & 0x3F);
        }
        return v;
    }

    /** FLAC CRC-8 (poly 0x07, init 0) over the header bytes [from, to). */
    private int crc8(int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= d[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                // The byte is shifted out most-significant bit first, and the polynomial is XORed
                // in whenever a set bit leaves the top.
                if ((crc & 0x80) != 0) crc = ((crc << 1) ^ 0x07) & 0xff;
                else crc = (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    private int u16(int p) {
        return ((d[p] & 0xff) << 8) | (d[p + 1] & 0xff);
    }

    private int u24(int p) {
        return ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
    }

    private long u64(int p) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (d[p + i] & 0xff);
        return v;
    }

    static int skipId3(byte[] d) {
        if (d.length <= 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') return 0;
        // ID3v2 sizes are syncsafe, seven bits per byte, and do not count the 10-byte header.
        int size = ((d[6] & 0x7f) << 21) | ((d[7] & 0x7f) << 14) | ((d[8] & 0x7f) << 7) | (d[9] & 0x7f);
        int total = 10 + size;
        // Flag 0x10 means a 10-byte footer follows the tag.
        if ((d[5] & 0x10) != 0) total += 10;
        return total;
    }
}
