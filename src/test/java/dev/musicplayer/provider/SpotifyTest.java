package dev.musicplayer.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.spotify.SpotifyApp;
import standin.web.WebServer;

/** Spotify through the player: PKCE sign-in in the browser, the library, and playback both ways. */
class SpotifyTest {
    /**
     * A 32-character hexadecimal client id passed to `loginSpotify`.
     */
    static final String CLIENT = "0123456789abcdef0123456789abcdef";
    static final Path STANDIN = Path.of("target/standin");
    static WebServer web;

    @BeforeAll
    static void up() throws Exception {
        TestDirs.init();
        web = TestDirs.web();
        // Removes a `tamper` file left by an earlier run, so that sign-in succeeds.
        Files.deleteIfExists(STANDIN.resolve("tamper"));
    }

    @AfterAll
    static void down() { web.stop(); }

    static void signIn(PlayerController ctl) throws InterruptedException {
        ctl.loginSpotify(CLIENT);
        // Sign-in is complete when the provider reports logged in and no status message remains.
        TestDirs.waitFor(() -> ctl.spotify.isLoggedIn() && ctl.status.isEmpty(), 20000, () -> ctl.status);
    }

    /** Connects to the sign-in callback port as soon as it listens. */
    static Socket idleConnection() throws Exception {
        // Retries every 5 ms. After 10 s, the last `ConnectException` is rethrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            try {
                return new Socket("127.0.0.1", SpotifyProvider.PORT);
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Test
    void signInLibraryAndPlayOnAConnectDeviceThenThroughTheApp() throws Exception {
        PlayerController ctl = PlayerController.I;
        ctl.spotify.logout();
        web.spotify.signedIn = "premium";
        signIn(ctl);
        TestDirs.waitFor(() -> ctl.spotify.accountName().equals("Sky Listener"), 10000, () -> ctl.spotify.accountName());
        ctl.selectPlatform(Platform.SPOTIFY);

        ctl.search("moonlight");
        TestDirs.waitFor(() -> ctl.results.size() == 1, 10000);
        Track t = ctl.results.get(0);
        // The own-library entry is listed first among the playlists.
        assertEquals(MusicEntity.MINE, ctl.playlists.get(0));
        ctl.spotify.setLiked(t, true).join();
        assertEquals(List.of(t.id()), ctl.spotify.likedTracks().join().stream().map(Track::id).toList());
        List<MusicEntity> mine = ctl.spotify.open(MusicEntity.MINE).join().entities();
        assertEquals(2, ctl.spotify.open(mine.get(0)).join().tracks().size());

        // Not on Linux: the Web API plays it on the Connect device.
        String os = System.getProperty("os.name");
        // Any name other than Linux makes playback go through the Web API on the Connect device.
        System.setProperty("os.name", "Stand-in OS");
        try {
            ctl.playFrom(List.of(t), 0);
            TestDirs.waitFor(() -> t.id().equals(web.spotify.playingId) && web.spotify.playing, 10000, () -> ctl.status);
            ctl.togglePause();
            TestDirs.waitFor(() -> !web.spotify.playing, 5000);
            Thread.sleep(1500); // a poll under way when pausing may still report playing once
            TestDirs.waitFor(() -> !ctl.spotify.isPlaying(), 5000);
            ctl.seekTo(1500);
            // The position is read back from the service, within 300 ms of the seek target.
            TestDirs.waitFor(() -> Math.abs(ctl.spotify.positionMs() - 1500) < 300, 5000);
            ctl.togglePause();
            TestDirs.waitFor(() -> web.spotify.playing, 5000);
            // After resuming, the position keeps advancing past the seek point.
            TestDirs.waitFor(() -> ctl.spotify.positionMs() > 1800, 5000);
        } finally {
            // Restored even on failure, so later code sees the real OS name again.
            System.setProperty("os.name", os);
        }
        ctl.spotify.stop();

        // On Linux: without the desktop app the code asks for it; with it, it plays over MPRIS.
        ctl.playFrom(List.of(t), 0);
        // On Linux with no app on the bus, the status asks the user to open the Spotify app.
        TestDirs.waitFor(() -> ctl.status.contains(T.get("err.sp_open_app")), 10000, () -> ctl.status);
        Process bus = SpotifyApp.startBus(STANDIN.resolve("bus").toAbsolutePath());
        try (SpotifyApp app = new SpotifyApp("unix:path=" + STANDIN.resolve("bus").toAbsolutePath(), web.catalogue)) {
            Thread.sleep(5500); // the mod tries the bus again five seconds after it found none
            long started = System.currentTimeMillis();
            ctl.playFrom(List.of(t), 0);
            TestDirs.waitFor(() -> t.id().equals(app.track()) && app.playing(), 10000, () -> ctl.status);
            TestDirs.waitFor(() -> ctl.spotify.isPlaying(), 5000);
            ctl.togglePause();
            TestDirs.waitFor(() -> !app.playing(), 5000);
            ctl.setVolume(0.5f);
            ctl.togglePause();
            // The volume set while paused reaches the app once playback resumes.
            TestDirs.waitFor(() -> app.volume() < 0.99, 5000);

            // Paused in the app itself: the mod reads it back and stays on the track, past the settling time too.
            TestDirs.waitFor(() -> ctl.spotify.positionMs() > 1000, 5000);
            // The pause is sent straight to the app, so the player learns of it only by reading
            // the app's state.
            app.app.Pause();
            TestDirs.waitFor(() -> !ctl.spotify.isPlaying() && ctl.spotify.positionMs() > 1000, 5000, () -> ctl.status);
            long at = ctl.spotify.positionMs();
            // Sleeps until 8 s after playback started, then checks that the track, the paused
            // state and the position are all still held.
            Thread.sleep(Math.max(0, started + 8000 - System.currentTimeMillis()));
            assertEquals(t, ctl.current);
            assertFalse(ctl.spotify.isPlaying());
            // The position may drift by at most 300 ms while paused.
            assertEquals(at, ctl.spotify.positionMs(), 300);
        } finally {
            bus.destroy();
        }
    }

    @Test
    void wrongVerifierAndFreeAccount() throws Exception {
        PlayerController ctl = PlayerController.I;
        Files.createDirectories(STANDIN);
        Files.writeString(STANDIN.resolve("tamper"), "");
        try {
            ctl.spotify.logout();
            ctl.loginSpotify(CLIENT);
            TestDirs.waitFor(() -> ctl.status.contains("code_verifier was incorrect"), 20000, () -> ctl.status);
            assertFalse(ctl.spotify.isLoggedIn());
        } finally {
            Files.deleteIfExists(STANDIN.resolve("tamper"));
        }

        // The next sign-in returns a free account, which cannot control playback.
        web.spotify.signedIn = "free";
        // A connection to the callback port that sends nothing does not end the wait for the callback.
        ctl.loginSpotify(CLIENT);
        // The connection is held open without sending anything for the whole wait, and sign-in
        // must still finish through the real callback.
        try (Socket idle = idleConnection()) {
            TestDirs.waitFor(() -> ctl.spotify.isLoggedIn() && ctl.status.isEmpty(), 20000, () -> ctl.status);
        }
        ctl.selectPlatform(Platform.SPOTIFY);
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Stand-in OS");
        try {
            ctl.search("silver");
            TestDirs.waitFor(() -> ctl.results.size() == 1 && ctl.results.get(0).title().equals("Silver Rain"), 10000);
            ctl.playFrom(ctl.results, 0);
            TestDirs.waitFor(() -> ctl.status.contains(T.get("err.sp_premium")), 10000, () -> ctl.status);
            // The refused play must not have started the track on the service.
            assertTrue(web.spotify.playingId == null || !web.spotify.playing);
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
