package dev.musicplayer.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.web.WebServer;

/** Lyrics of the playing track from the best source, the disk cache, and the rules between sources. */
class LyricsTest {
    /**
     * Shared by every test here. `playingTrackGetsSyncedLyricsThenFromTheDiskCache` stops and
     * restarts it.
     */
    static WebServer web;

    @BeforeAll
    static void up() throws Exception {
        TestDirs.init();
        web = TestDirs.web();
    }

    @AfterAll
    static void down() { web.stop(); }


    /**
     * Plain lyrics carry `Long.MAX_VALUE` as their time, so a first line with a real time means
     * synced lyrics.
     */
    static boolean synced(List<LyricLine> l) { return !l.isEmpty() && l.get(0).timeMs() != Long.MAX_VALUE; }

    @Test
    void playingTrackGetsSyncedLyricsThenFromTheDiskCache() throws Exception {
        // A file of the player's that is also in the lyrics sites' catalogue.
        Path f = TestDirs.game.resolve("lunify-music/Night Band - Moonlight Drive.mp3");
        Files.createDirectories(f.getParent());
        Files.copy(Path.of("stubs/data/audio/tone330.mp3"), f);
        PlayerController ctl = PlayerController.I;
        ctl.local.refresh();
        // Scanning the music folder is asynchronous, so the copied file shows up as a liked track
        // only after the scan.
        TestDirs.waitFor(() -> !ctl.local.likedTracks().join().isEmpty(), 10000);
        Track t = ctl.local.likedTracks().join().get(0);

        ctl.playFrom(List.of(t), 0);
        // Lyrics arrive asynchronously after playback starts, in `ctl.lyrics`.
        TestDirs.waitFor(() -> !ctl.lyrics.isEmpty(), 15000);
        assertTrue(synced(ctl.lyrics));
        assertEquals("Under the moon", ctl.lyrics.get(0).text());
        assertTrue(ctl.lyrics.get(0).hasWordTimings());

        // With the server down, lyrics for the second play can only come from the disk cache
        // written by the first fetch.
        web.stop();
        try {
            // Clearing the list first keeps the wait from passing on the lyrics left over from the
            // first play.
            ctl.lyrics = List.of();
            ctl.playFrom(List.of(t), 0);
            TestDirs.waitFor(() -> !ctl.lyrics.isEmpty(), 5000);
            assertEquals("Under the moon", ctl.lyrics.get(0).text());
        } finally {
            // Restarted even when the asserts fail, so the later tests still have a server.
            web.start();
        }
    }

    @Test
    void sourcesRankAndOnlyARealMissIsRemembered() throws Exception {
        // The local provider, passed as the second argument of `fetch` for these local-platform
        // tracks.
        var none = PlayerController.I.local;
        // Plain text only: LRCLIB's plain lyrics.
        Track silver = new Track("s", "Silver Rain", "Night Band", "Skies", 3000, null, "local");
        List<LyricLine> plain = LyricsService.fetch(silver, none).join();
        assertEquals("Silver rain is falling", plain.get(0).text());
        assertFalse(synced(plain));

        // LRCLIB slow: after two seconds KuGou's synced lines no longer wait for it.
        dev.musicplayer.config.PlayerConfig.get().kugouLyrics = true;
        web.lyrics.lrclibDelayMs = 6000;
        long start = System.currentTimeMillis();
        Track city = new Track("c", "City Lights", "Echo Park", "Downtown", 3000, null, "local");
        List<LyricLine> fromKugou = LyricsService.fetch(city, none).join();
        assertTrue(synced(fromKugou));
        // LRCLIB was delayed 6 s, so finishing within 5 s proves KuGou's lines were taken without
        // waiting for LRCLIB.
        assertTrue(System.currentTimeMillis() - start < 5000);
        web.lyrics.lrclibDelayMs = 0;

        // A failing LRCLIB is no reason to stop asking; "not found" is.
        web.lyrics.lrclibDown = true;
        Track unknown = new Track("u", "No Such Song", "Nobody", null, 3000, null, "local");
        assertEquals(List.of(), LyricsService.fetch(unknown, none).join());
        // The lookup failed rather than finding nothing, so the track is not marked missing and
        // will be asked for again.
        assertFalse(LyricsCache.missing(unknown));
        web.lyrics.lrclibDown = false;
        assertEquals(List.of(), LyricsService.fetch(unknown, none).join());
        // With LRCLIB up, a real "not found" is cached as missing.
        assertTrue(LyricsCache.missing(unknown));

        // Own lyrics win over every source.
        Path own = Files.writeString(TestDirs.game.resolve("mine.lrc"), "[00:00.50]my own words");
        TrackLyrics.importFile(silver, own);
        assertEquals("my own words", LyricsService.fetch(silver, none).join().get(0).text());
        // Own lyrics replace LRCLIB's plain lines for the same track.
        assertNotEquals(plain, LyricsService.fetch(silver, none).join());
    }

    @Test
    void amllGivesWordTimedLinesForSpotifyTracks() throws Exception {
        Track sp = new Track("4uLU6hMCjMI75M1A2tKUQC", "Moonlight Drive", "Night Band", "Skies", 3000, null, "spotify");
        List<LyricLine> l = AmllClient.fetch(sp).join();
        assertEquals(List.of("Under the moon", "We drive on"), l.stream().map(LyricLine::text).toList());
        assertEquals(List.of("We", "drive", "on"), l.get(1).words().stream().map(w -> w.text().trim()).toList());
        assertEquals(1900, l.get(1).words().get(1).timeMs());
        // A track from a platform other than Spotify gets an empty list from AMLL.
        assertEquals(List.of(), AmllClient.fetch(new Track("x", "t", "a", null, 0, null, "yandex")).join());
    }
}
