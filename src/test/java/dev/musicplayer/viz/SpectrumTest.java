/*
 * Feeds synthetic stereo tones into Spectrum through its static methods, then checks that the
 * log-spaced bands of each channel peak where that channel's frequency falls. The second test
 * checks that bands reports false for the mixed signal after a 300 ms pause with nothing fed in
 * that test.
 */
package dev.musicplayer.viz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpectrumTest {

    /** Little-endian stereo PCM16: {@code leftHz} on the left, {@code rightHz} on the right. */
    static byte[] tone(double leftHz, double rightHz, int frames, float rate) {
        // Four bytes per frame: two 16-bit channels.
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // An amplitude of 12000 stays within the short range.
            short l = (short) (12000 * Math.sin(2 * Math.PI * leftHz * i / rate));
            short r = (short) (12000 * Math.sin(2 * Math.PI * rightHz * i / rate));
            // Low byte first, then high byte, for each channel.
            b[4 * i] = (byte) l; b[4 * i + 1] = (byte) (l >> 8);
            b[4 * i + 2] = (byte) r; b[4 * i + 3] = (byte) (r >> 8);
        }
        return b;
    }

    static int peak(float[] bands) {
        int best = 0;
        // On ties the first band wins; all-equal input gives 0.
        for (int i = 1; i < bands.length; i++) if (bands[i] > bands[best]) best = i;
        return best;
    }

    /** The band that holds {@code hz} among {@code n} log-spaced bands from 40 Hz to 16 kHz. */
    static int bandOf(double hz, int n) {
        // For 1000 Hz and 32 bands: ln(25) / ln(400) ≈ 0.537, times 32 ≈ 17.2, so band 17. For
        // 5000 Hz: ≈ 0.806 × 32 ≈ 25.8, so band 25.
        return (int) Math.floor(Math.log(hz / 40.0) / Math.log(16000.0 / 40.0) * n);
    }

    @Test
    void toneFedPeaksInItsBandPerChannel() {
        byte[] pcm = tone(1000, 5000, 4096, 44100f);
        Spectrum.feedPcm16(pcm, pcm.length, 2, 44100f, 0);
        float[] bands = new float[32];
        assertTrue(Spectrum.bands(bands, 40f, 16000f, Spectrum.LEFT));
        // A delta of 1 allows the peak to fall in a neighbouring band.
        assertEquals(bandOf(1000, 32), peak(bands), 1);
        assertTrue(Spectrum.bands(bands, 40f, 16000f, Spectrum.RIGHT));
        assertEquals(bandOf(5000, 32), peak(bands), 1);
    }

    @Test
    void silentWhenNothingWasFed() throws InterruptedException {
        Thread.sleep(300);
        assertFalse(Spectrum.bands(new float[8], 40f, 16000f, Spectrum.MIX));
    }
}
