package dev.musicplayer.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.audio.DecodersTest;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.local.LocalLibrary;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Local platform: a dropped folder is scanned, listed, played to its end on the sound device, and trimmed. */
class LocalMusicTest {



    @Test
    void dropFolderListPlayEachKindAndRemove() throws Exception {
        TestDirs.init();
        // The temp file is deleted so that only the name is kept. The output file then does not
        // exist until the first track plays.
        Path out = Files.createTempFile("played", ".wav");
        Files.delete(out);
        System.setProperty("lunify.audio.out", out.toString());
        Path dir = Files.createDirectories(TestDirs.game.resolve("dropped"));
        Files.write(dir.resolve("01. Artist One - Song Mp3.mp3"), DecodersTest.file(LocalLibrary.Kind.MP3));
        Files.write(dir.resolve("Flac Song.flac"), DecodersTest.file(LocalLibrary.Kind.FLAC));
        Files.write(dir.resolve("Ogg Song.ogg"), DecodersTest.file(LocalLibrary.Kind.OGG));
        Files.write(dir.resolve("Aac Song.m4a"), DecodersTest.file(LocalLibrary.Kind.MP4));
        Files.write(dir.resolve("Wave Song.wav"), DecodersTest.file(LocalLibrary.Kind.PCM));
        Files.copy(Path.of("src/test/resources/audio/frag.m4a"), dir.resolve("Fragmented Song.m4a"));
        Files.writeString(dir.resolve("notes.txt"), "not audio");

        PlayerController ctl = PlayerController.I;
        assertTrue(ctl.addLocalPaths(List.of(dir)));
        assertEquals(Platform.LOCAL, ctl.platform);
        // Six audio files are counted. `notes.txt` is not audio, so it is not listed.
        TestDirs.waitFor(() -> ctl.local.likedTracks().join().size() == 6, 15000);
        Map<String, Track> byTitle = ctl.local.likedTracks().join().stream()
                .collect(Collectors.toMap(Track::title, t -> t));
        // The name "01. Artist One - Song Mp3" loses its track number and is split at " - " into
        // artist and title.
        assertEquals("Artist One", byTitle.get("Song Mp3").artist());
        assertEquals(2037, byTitle.get("Song Mp3").durationMs(), 60);
        for (String s : new String[]{"Flac Song", "Ogg Song", "Aac Song", "Wave Song", "Fragmented Song"}) {
            assertEquals(1000, byTitle.get(s).durationMs(), 60, s);
        }
        assertEquals(List.of("Ogg Song"), ctl.local.search("ogg").join().stream().map(Track::title).toList());

        // Each kind plays on the stand-in device; the one-track list ends by itself.
        for (String s : new String[]{"Flac Song", "Ogg Song", "Aac Song", "Wave Song", "Song Mp3"}) {
            // If nothing has been written yet, the start point is 44, the size of a WAV header.
            long before = Files.exists(out) ? Files.size(out) : 44;
            ctl.playFrom(List.of(byTitle.get(s)), 0);
            TestDirs.waitFor(() -> ctl.local.isPlaying(), 5000);
            TestDirs.waitFor(() -> ctl.idle, 8000);
            // 44100 frames of 4 bytes each is one second of audio. Integer division rounds down,
            // so 176400 new bytes count as 1 s.
            long seconds = (Files.size(out) - before) / (44100 * 4);
            // For a 1000 ms track the bound is 0.8, so at least one whole second must have been
            // played.
            assertTrue(seconds >= 0.9 * byTitle.get(s).durationMs() / 1000 - 0.1, s + ": " + seconds);
        }

        Track gone = byTitle.get("Wave Song");
        ctl.removeLocal(gone);
        TestDirs.waitFor(() -> ctl.local.likedTracks().join().size() == 5, 5000);
        // Removing a track only drops it from the list: the file stays on disk.
        assertTrue(Files.exists(dir.resolve("Wave Song.wav")));

        // Removed while a rescan runs, before the pass reaches its folder: the pass does not put it back.
        Path many = Files.createDirectories(TestDirs.game.resolve("many"));
        // Three hundred files make a rescan pass long enough to remove a track while it runs.
        for (int i = 0; i < 300; i++) Files.write(many.resolve("Many " + i + ".mp3"), DecodersTest.file(LocalLibrary.Kind.MP3));
        Path late = Files.createDirectories(TestDirs.game.resolve("late"));
        Files.write(late.resolve("Late Song.wav"), DecodersTest.file(LocalLibrary.Kind.PCM));
        ctl.addLocalPaths(List.of(many));
        // 300 new tracks plus the 5 left after the removal give 305.
        TestDirs.waitFor(() -> ctl.local.accountName().equals(T.tracks(305)), 30000, () -> ctl.local.accountName());
        ctl.addLocalPaths(List.of(late)); // admitted last, scanned last
        TestDirs.waitFor(() -> ctl.local.accountName().equals(T.tracks(306)), 30000, () -> ctl.local.accountName());
        // New modification times make the following refresh read every file again, rather than
        // skip files it already knows.
        for (int i = 0; i < 300; i++) Files.setLastModifiedTime(many.resolve("Many " + i + ".mp3"), FileTime.fromMillis(1_000_000L * i));
        ctl.local.refresh(); // every file in "many" is read anew
        // The wait spins without sleeping because the indexing pass is short, and a sleep could
        // miss it. It fails after 10 s if no pass is seen.
        for (long end = System.currentTimeMillis() + 10000; !ctl.local.accountName().startsWith("Indexing"); Thread.onSpinWait())
            assertTrue(System.currentTimeMillis() < end, "no pass"); // the pass is short: look at every moment
        ctl.removeLocal(ctl.local.search("late song").join().get(0));
        // The count returns to 305 and stays there, so the pass, which reaches "late" last, did
        // not add the removed track back.
        TestDirs.waitFor(() -> ctl.local.accountName().equals(T.tracks(305)), 30000, () -> ctl.local.accountName());
    }
}
