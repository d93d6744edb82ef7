package dev.musicplayer.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.web.WebServer;

/** SoundCloud through the player against the stand-in service. */
class SoundCloudTest {
    static WebServer web;

    @BeforeAll
    static void up() throws Exception {
        TestDirs.init();
        web = TestDirs.web();
    }

    @AfterAll
    static void down() { web.stop(); }

    @Test
    void searchPlayLinkLikeAndUnlink() throws Exception {
        PlayerController ctl = PlayerController.I;
        ctl.selectPlatform(Platform.SOUNDCLOUD);
        // The player counts as logged in before any account is linked, so anonymous search and
        // play work.
        assertTrue(ctl.soundcloud.isLoggedIn());
        ctl.search("moonlight");
        TestDirs.waitFor(() -> ctl.results.size() == 1, 10000);
        Track t = ctl.results.get(0);
        assertEquals("Moonlight Drive", t.title());   // "Night Band - Moonlight Drive" split
        assertEquals("Night Band", t.artist());
        ctl.playFrom(List.of(t), 0);
        TestDirs.waitFor(() -> ctl.soundcloud.isPlaying() && ctl.status.isEmpty(), 10000);
        TestDirs.waitFor(() -> ctl.idle, 10000);

        // `signIn(true)` gives a session that includes the likes scope.
        ctl.linkSoundCloud(web.soundcloud.signIn(true));
        TestDirs.waitFor(() -> ctl.soundcloud.canLike(), 10000);
        assertEquals("scuser", ctl.soundcloud.accountName());
        // The web client's id changes: the linked account keeps liking, playing a listed track and searching.
        web.soundcloud.newClientId();
        ctl.soundcloud.setLiked(t, true).join();
        assertEquals(List.of("9001"), ctl.soundcloud.likedTracks().join().stream().map(Track::id).toList());
        assertTrue(ctl.isLiked(t));
        web.soundcloud.newClientId();
        ctl.playFrom(List.of(t), 0);
        TestDirs.waitFor(() -> ctl.soundcloud.isPlaying() && ctl.status.isEmpty(), 10000, () -> ctl.status);
        web.soundcloud.newClientId();
        ctl.search("silver rain");
        TestDirs.waitFor(() -> ctl.results.size() == 1 && ctl.results.get(0).title().equals("Silver Rain"), 10000, () -> ctl.status);
        assertTrue(ctl.soundcloud.isLinked());

        ctl.logout();
        assertFalse(ctl.soundcloud.isLinked());
        // Logging out unlinks the account but leaves the search results.
        assertEquals(1, ctl.results.size()); // the list stays
    }

    @Test
    void previewOnlyAndRefusedToken() throws Exception {
        PlayerController ctl = PlayerController.I;
        ctl.selectPlatform(Platform.SOUNDCLOUD);
        ctl.search("city lights");
        TestDirs.waitFor(() -> ctl.results.size() == 1 && ctl.results.get(0).title().equals("City Lights"), 10000);
        ctl.playFrom(ctl.results, 0);
        // A preview-only track plays, but with the preview status shown.
        TestDirs.waitFor(() -> ctl.status.equals(T.get("status.sc_preview")), 10000);
        assertTrue(SoundCloudProvider.isPreviewOnly("9003"));
        TestDirs.waitFor(() -> ctl.idle, 10000);

        ctl.linkSoundCloud("2-not-a-session");
        // The failure message is matched on its fixed prefix, got by formatting it with an empty
        // argument and trimming.
        TestDirs.waitFor(() -> ctl.status.startsWith(T.get("status.login_failed", "").trim()), 10000);
        assertFalse(ctl.soundcloud.isLinked());

        // A session without the likes scope links, but cannot like.
        ctl.linkSoundCloud(web.soundcloud.signIn(false));
        TestDirs.waitFor(() -> ctl.soundcloud.isLinked(), 10000);
        // Without the likes scope the account links, but `canLike` stays false.
        assertFalse(ctl.soundcloud.canLike());
    }
}
