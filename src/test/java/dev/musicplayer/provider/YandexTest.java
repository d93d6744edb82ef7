package dev.musicplayer.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.web.WebServer;

/** Yandex Music through the player against the stand-in service. */
class YandexTest {
    static WebServer web;

    @BeforeAll
    static void up() throws Exception {
        TestDirs.init();
        // Played audio goes to this WAV file.
        System.setProperty("lunify.audio.out", TestDirs.game.resolve("yandex.wav").toString());
        web = TestDirs.web();
    }

    @AfterAll
    static void down() { web.stop(); }

    /** What the browser shows after signing in on the Yandex page: the address with the token. */
    static String signInAddress() throws Exception {
        // The default HttpClient does not follow redirects, so the Location header of the redirect
        // itself is read.
        HttpResponse<Void> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("https://oauth.yandex.ru/authorize?response_type=token&client_id=x")).build(),
                HttpResponse.BodyHandlers.discarding());
        return r.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void signInSearchBrowseLikeWaveAndPlay() throws Exception {
        PlayerController ctl = PlayerController.I;
        // The whole address is passed, not just the token.
        ctl.submitToken(signInAddress());
        TestDirs.waitFor(() -> ctl.yandex.isLoggedIn() && ctl.status.isEmpty(), 10000);
        assertEquals("Test Listener", ctl.yandex.accountName());
        // The sign-in is kept as one saved account.
        assertEquals(1, ctl.yandex.savedAccounts().size());
        ctl.selectPlatform(Platform.YANDEX);

        ctl.search("night band");
        // Both tracks come back, and the artist list is filled as well.
        TestDirs.waitFor(() -> ctl.results.size() == 2, 10000);
        assertEquals(List.of("Moonlight Drive", "Silver Rain"), ctl.results.stream().map(Track::title).toList());
        assertEquals("Night Band", ctl.artists.get(0).title());

        ctl.search("skies");
        TestDirs.waitFor(() -> !ctl.albums.isEmpty(), 10000);
        ctl.open(ctl.albums.get(0));
        // page() stays null until the album has loaded.
        TestDirs.waitFor(() -> ctl.page() != null, 10000);
        assertEquals(2, ctl.page().tracks().size());

        Track silver = ctl.page().tracks().get(1);
        ctl.yandex.setLiked(silver, true).join();
        assertEquals(List.of("Silver Rain"), ctl.yandex.likedTracks().join().stream().map(Track::title).toList());
        assertTrue(ctl.isLiked(silver));

        List<MusicEntity> mine = ctl.yandex.open(MusicEntity.MINE).join().entities();
        assertEquals("Evening", mine.get(0).title());
        assertEquals(2, ctl.yandex.open(mine.get(0)).join().tracks().size());
        assertEquals("genre:rock", ctl.yandex.waveStations().join().get(0).id());

        // My wave: a batch from the catalogue, then the next without what was heard.
        ctl.startWave();
        TestDirs.waitFor(() -> ctl.waveActive && ctl.current != null, 10000);
        // Starting the wave is reported to the service as "radioStarted".
        TestDirs.waitFor(() -> web.yandex.feedback.contains("radioStarted"), 5000);
        Track first = ctl.current;
        TestDirs.waitFor(() -> ctl.yandex.isPlaying(), 10000);
        ctl.next();
        TestDirs.waitFor(() -> ctl.current != first, 5000);
        // Going to the next track is reported as "skip".
        TestDirs.waitFor(() -> web.yandex.feedback.contains("skip"), 5000);
        // Back in a wave started on its own (no list behind it): the track heard before.
        ctl.prev();
        TestDirs.waitFor(() -> ctl.current == first, 5000);
        // The wave is stopped so the play below is a plain list.
        ctl.stopWave();

        // A track plays to its end: downloaded through the signed link, cached on disk.
        ctl.playFrom(List.of(silver), 0);
        TestDirs.waitFor(() -> ctl.current != null && ctl.current.title().equals("Silver Rain") && ctl.yandex.isPlaying(), 10000);
        // The track is cached on disk while it plays.
        TestDirs.waitFor(() -> ctl.yandex.isCached(silver.id()), 10000);
        TestDirs.waitFor(() -> ctl.idle, 10000);
        assertEquals("Silver rain is falling", ctl.yandex.lyrics(silver, false).join().get(0).text());

        // A list track picked while the wave is still starting: the late start answer is dropped.
        int sessions = web.yandex.seeds.size();
        // Holding the service's lock keeps it from answering, so the start answer arrives after
        // the list track is picked.
        synchronized (web.yandex) { // the service answers nothing meanwhile
            ctl.startWave();
            ctl.playFrom(List.of(silver), 0);
        }
        // The start request reaches the service only once the lock is released.
        TestDirs.waitFor(() -> web.yandex.seeds.size() > sessions, 5000);
        Thread.sleep(1000); // the answer reaches the player
        // The late answer neither turned the wave on nor replaced the track.
        assertFalse(ctl.waveActive);
        assertEquals(silver, ctl.current);

        // The next batch fails while a wave track plays: the player is not idle, the track plays on.
        ctl.yandex.setLiked(silver, false).join(); // My wave: the whole catalogue
        ctl.startWave();
        TestDirs.waitFor(() -> ctl.waveSnapshot().size() == 4, 10000, () -> ctl.waveSnapshot().toString());
        Track second = ctl.waveSnapshot().get(1);
        // Waits until the second track is cached, so it can play with the service gone.
        TestDirs.waitFor(() -> ctl.yandex.isCached(second.id()), 10000);
        synchronized (web.yandex) {
            ctl.next();
            TestDirs.waitFor(() -> ctl.current == second && ctl.yandex.isPlaying() && ctl.status.isEmpty(), 5000, () -> ctl.status);
            // The service is stopped while still locked, so the batch request never gets an
            // answer.
            web.stop(); // gone before it answers the batch
        }
        TestDirs.waitFor(() -> ctl.status.startsWith("The wave did not answer"), 10000, () -> ctl.status);
        assertFalse(ctl.idle);
        assertTrue(ctl.yandex.isPlaying());
        ctl.stopWave();
        // A new server serves later tests, and @AfterAll stops this one.
        web = TestDirs.web();
    }

    @Test
    void refusedTokenCancelledCodeAndEmptySearch() throws Exception {
        PlayerController ctl = PlayerController.I;
        ctl.yandex.logout();
        ctl.submitToken("not-a-real-token");
        // A refused token leaves a "not valid" status and no sign-in.
        TestDirs.waitFor(() -> ctl.status.contains("not valid"), 10000);
        assertFalse(ctl.yandex.isLoggedIn());

        AtomicReference<YandexMusicProvider.DeviceCode> shown = new AtomicReference<>();
        // The device code is handed to shown once the service gives it.
        var pending = ctl.yandex.loginWithCode(shown::set);
        TestDirs.waitFor(() -> shown.get() != null, 10000);
        ctl.yandex.cancelCodeLogin();
        // Cancelling ends the pending sign-in with a CancellationException.
        assertThrows(CancellationException.class, pending::join);

        // The code confirmed on the page signs in.
        shown.set(null);
        var again = ctl.yandex.loginWithCode(shown::set);
        TestDirs.waitFor(() -> shown.get() != null, 10000);
        // Confirming the user code on the service completes the sign-in.
        web.yandex.confirm(shown.get().userCode());
        again.join();
        assertTrue(ctl.yandex.isLoggedIn());

        ctl.selectPlatform(Platform.YANDEX);
        ctl.search("zzzz nothing like this");
        // A search with no results shows the "nothing found" status.
        TestDirs.waitFor(() -> ctl.status.equals(T.get("status.nothing_found")), 10000);
    }
}
