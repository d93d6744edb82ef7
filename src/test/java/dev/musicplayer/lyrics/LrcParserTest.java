/*
 * Exercises LRC parsing into timed `LyricLine`s, the lookup of the line that is current at a
 * playback position, and word timings from enhanced LRC. It also covers per-track custom lyrics
 * and timing shifts kept by `TrackLyrics`. The shifts stored per track and the `HudConfig` shift
 * add up into the one total that moves `currentIndex`. Custom lyrics and shifts are written to a
 * JSON file in the config folder.
 */
package dev.musicplayer.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** LRC parsing, the line lookup, per-track lyrics and shifts, word timings. */
class LrcParserTest {

    @Test
    void plainLrcWithStackedTimesHeadersAndOffset() {
        // The `ar` header and the untimed line are dropped. Stacked stamps give line "a" twice,
        // and the lines come back sorted by time. Each stamp loses the 500 ms offset: 10.5 s gives
        // 10000, and 20.123 s gives 19623.
        List<LyricLine> l = LrcParser.parse("[ar:Someone]\n[offset:+500]\n[00:10.5]b\n[00:02.25][00:20.123]a\nno time\n");
        assertEquals(3, l.size());
        assertEquals(1750, l.get(0).timeMs());   // 2.25 s less the 500 ms offset
        assertEquals("a", l.get(0).text());
        assertEquals(10000, l.get(1).timeMs());
        assertEquals(19623, l.get(2).timeMs());
        assertFalse(l.get(0).hasWordTimings());
        // Plain text has no stamps, so each line gets `Long.MAX_VALUE` as its time. That value is
        // how callers tell unsynced lyrics apart.
        assertEquals(Long.MAX_VALUE, LrcParser.plain("x\ny").get(1).timeMs());
    }

    @Test
    void enhancedLrcGivesWordTimings() {
        List<LyricLine> l = LrcParser.parse("[01:20.98]<01:20.98>lyrics <01:21.19>in <01:21.45>Japanese\n[01:23.00]next");
        LyricLine line = l.get(0);
        assertEquals("lyrics in Japanese", line.text());
        assertEquals(List.of(80980L, 81190L, 81450L), line.words().stream().map(LyricLine.Word::timeMs).toList());

        WordTimings wt = WordTimings.of(line, l.get(1));
        assertEquals("Japanese", wt.words[2]);
        // A word ends where the next word starts: 81190 is the start of "in".
        assertEquals(81190, wt.end[0]);
        assertEquals(83000, wt.end[2]); // the last word lasts until the next line
        // A line without word stamps yields null rather than empty timings.
        assertNull(WordTimings.of(l.get(1), null));
    }

    @Test
    void ownLyricsAndShiftsPerTrackSurviveAndMoveTheLookup() throws Exception {
        TestDirs.init();
        Track t = new Track("42", "Song", "Artist", null, 60000, null, "local");
        PlayerController.I.current = t;
        List<LyricLine> lines = LrcParser.parse("[00:01.00]one\n[00:02.00]two\n[00:03.00]three");
        // The index is the last line starting at or before the position: 2500 falls after 2000, so
        // index 1. A position before the first line gives -1.
        assertEquals(1, LrcParser.currentIndex(lines, 2500));
        assertEquals(-1, LrcParser.currentIndex(lines, 500));

        TrackLyrics.addShift(t, 500);
        TrackLyrics.addShift(t, 500);
        HudConfig.get().lyricsShiftMs = -200;
        // Two shifts of +500 on the same track add up to 1000. The global -200 then brings the
        // total down to 800.
        assertEquals(1000, TrackLyrics.shiftMs(t));
        assertEquals(800, TrackLyrics.totalShift());
        // The lookup uses the position less the total shift: 2500 - 800 = 1700, which falls after
        // 1000 but before 2000, so index 0.
        assertEquals(0, LrcParser.currentIndex(lines, 2500)); // 2.5 s, shown 0.8 s later

        Path file = Files.writeString(TestDirs.game.resolve("own.lrc"), "[00:05.00]mine");
        assertTrue(TrackLyrics.isLyricsFile(file));
        assertFalse(TrackLyrics.isLyricsFile(Path.of("x.mp3")));
        assertEquals("mine", TrackLyrics.importFile(t, file).get(0).text());
        assertTrue(TrackLyrics.hasCustom(t));
        assertFalse(TrackLyrics.hasCustom(null));
        // A restart reads them back from the config folder.
        String saved = Files.readString(TestDirs.config.resolve("lunifymusic-track-lyrics.json"));
        // The saved JSON must hold both the imported text and the summed shift, for both to come
        // back after a restart.
        assertTrue(saved.contains("mine") && saved.contains("\"shift\":1000"), saved);

        TrackLyrics.removeCustom(t);
        TrackLyrics.resetShift(t);
        assertEquals(List.of(), TrackLyrics.custom(t));
        assertEquals(0, TrackLyrics.shiftMs(t));
        Path empty = Files.writeString(TestDirs.game.resolve("empty.txt"), "  \n");
        // A file holding only whitespace gives no lines, and the import rejects it with an
        // `IOException`.
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> TrackLyrics.importFile(t, empty));
    }
}
