/*
 * Shares one web server and one host across all tests. Before the tests, the host joins the main
 * server and the game loop is ticked until the radio client is connected and knows its radios; the
 * web server stops after all tests. Each test drives the host's server object or the radio client,
 * then ticks the loop until the expected state appears. Audio reaching the device is measured by
 * the size of the WAV file named by the lunify.audio.out property. Because state is shared, a test
 * can see what earlier ones left behind, such as the followed radio or the copied local track.
 */
package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;
import dev.musicplayer.ui.RadioScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.web.WebServer;

/** The Lunify server radio, from joining through the start path to headphones, zones and casts. */
class RadioTest {
    static WebServer web;
    static Host host;
    static Path out;

    @BeforeAll
    static void up() throws Exception {
        web = TestDirs.web();
        Path root = Files.createTempDirectory("lunify-radio");
        out = root.resolve("heard.wav");
        // Set before the host starts, so its audio goes to this file. heard() reports the file's
        // size.
        System.setProperty("lunify.audio.out", out.toString());
        host = new Host();
        host.start(root.resolve("config"), root.resolve("game"));
        host.run("join " + LunifyServers.MAIN_HOST);
        // If this times out, the AssertionError fails the whole class setup.
        tickUntil(() -> RadioClient.I.connected && !RadioClient.I.radios.isEmpty(), 10000);
    }

    @AfterAll
    static void down() { web.stop(); }

    /** Runs the game loop until {@code done}. */
    static void tickUntil(BooleanSupplier done, long ms) throws Exception {
        // Unlike TestDirs.waitFor, each 50 ms poll also advances the host by one tick, so work
        // done on the game thread can progress.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            host.tick();
            Thread.sleep(50);
        }
    }

    static long heard() throws Exception {
        // Returns 0 until the file exists, so a measurement taken before any audio is valid.
        return Files.exists(out) ? Files.size(out) : 0;
    }

    @Test
    void joinFollowControlAndListen() throws Exception {
        RadioClient rc = RadioClient.I;
        assertEquals("Lunify Test Server", rc.serverName);
        assertEquals(2, rc.stations.size());
        Radio mine = rc.radios.get(0);
        // The first radio is the player's own and can be controlled.
        assertTrue(mine.mine() && mine.ctl());

        // The own radio nearby is followed: the player shows what it plays.
        PlayerController ctl = PlayerController.I;
        tickUntil(() -> ctl.current != null && ctl.current.title().equals("Moonlight Drive"), 10000);

        // Next, pressed on the radio screen (opened with its key), changes the server's state.
        host.run("key 82");
        tickUntil(() -> Game.screen() instanceof RadioScreen, 2000);
        host.run("key 326");
        tickUntil(() -> ctl.current != null && ctl.current.title().equals("Silver Rain"), 10000);
        // The host's server recorded an act message from the client.
        assertTrue(host.server.received.contains("act"));

        // Headphones: the radio's track streams from the server's media host to the sound device.
        long before = heard();
        rc.headphones(mine.id());
        // Waits until the headphones are active and done loading, then allows 1.5 s of playback,
        // which must add more than 88200 bytes to the output.
        tickUntil(() -> Headphones.I.active() && !Headphones.I.loading(), 10000);
        Thread.sleep(1500);
        assertTrue(heard() - before > 44100 * 2, "PCM reached the device");
        // Passing null turns the headphones off at once.
        rc.headphones(null);
        assertFalse(Headphones.I.active());
    }

    @Test
    void zoneWithVolumeAndLiveStreamPlaysAndAnEmptyIdLeaves() throws Exception {
        long before = heard();
        // Enters zone z1 at volume 0.8 with the last flag set for a live stream.
        host.server.zone("z1", "Market", "https://media.lunify.example/live", 0.8, true);
        tickUntil(() -> Headphones.ZONE.active(), 5000);
        tickUntil(() -> {
            try { return heard() - before > 44100; } catch (Exception e) { return false; }
        }, 10000);
        // Left and entered again while it fades out: the music goes on.
        host.server.zone("", "", "", 0, false);
        host.server.zone("z1", "Market", "https://media.lunify.example/live", 0.8, true);
        host.server.toast("Back in the market");
        tickUntil(() -> RadioClient.I.notice.equals("Back in the market"), 5000);
        // 100 ticks outlast a fade-out, so a zone still active afterwards shows the re-entry
        // cancelled the fade.
        for (int i = 0; i < 100; i++) host.tick(); // longer than a fade-out
        assertTrue(Headphones.ZONE.active());
        host.server.zone("", "", "", 0, false);
        tickUntil(() -> !Headphones.ZONE.active(), 5000);
    }

    @Test
    void castEncodesOpusAndStopsWhenTheRadioDoesNotSwitch() throws Exception {
        Track t = localTrack();
        // Cast to the own radio: the server switches it to "local" and decodes every frame.
        Radio mine = RadioClient.I.radios.get(0);
        LocalCast.I.start(mine.id(), t);
        tickUntil(() -> !LocalCast.I.active(), 15000);
        // Counts 48 samples per millisecond of track and allows a margin of three 960-sample
        // frames.
        assertEquals(t.durationMs() * 48, host.server.castSamples, 960 * 3);
        assertTrue(host.server.castFrames >= 49);

        // Cast to a radio that is not ours: it never turns "local", so the cast stops itself.
        Radio other = RadioClient.I.radios.get(1);
        LocalCast.I.start(other.id(), localTrack());
        // Waits for the cast to start, then times how long it runs before stopping by itself; it
        // must stop in under 7 s.
        tickUntil(() -> LocalCast.I.active(), 2000);
        long start = System.currentTimeMillis();
        tickUntil(() -> !LocalCast.I.active(), 10000);
        assertTrue(System.currentTimeMillis() - start < 7000);
    }

    static Track localTrack() throws Exception {
        PlayerController ctl = PlayerController.I;
        // Uses the library's default folder and copies the tone file in only if it is absent, so
        // later calls reuse it.
        Path f = dev.musicplayer.local.LocalLibrary.defaultFolder().resolve("Caster - Long Tone.mp3");
        if (!Files.exists(f)) {
            Files.createDirectories(f.getParent());
            Files.copy(Path.of("stubs/data/audio/tone392.mp3"), f);
        }
        ctl.local.refresh();
        tickUntil(() -> !ctl.local.likedTracks().join().isEmpty(), 10000);
        return ctl.local.likedTracks().join().get(0);
    }

    @Test
    void aReplayPlaysHeadphoneAudioThroughTheGameSoundEngine() throws Exception {
        // The replay flag is set for this test only and cleared in finally, so later tests see
        // normal playback.
        com.moulberry.flashback.Flashback.replaying = true;
        try {
            Radio mine = RadioClient.I.radios.get(0);
            long before = heard();
            // The recording's headphone packet, played back through the same channel.
            com.google.gson.JsonObject hp = new com.google.gson.JsonObject();
            // Builds an hpStream packet with the radio id, media URL, start position and key, and
            // delivers it as if it had arrived on the radio channel.
            hp.addProperty("t", "hpStream");
            hp.addProperty("d", mine.id());
            hp.addProperty("url", "https://media.lunify.example/radio/tone330.mp3");
            hp.addProperty("pos", 0);
            hp.addProperty("key", "replayed");
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.receive(
                    net.minecraft.resources.Identifier.parse(RadioNet.CHANNEL), hp.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // ReplayAudio must take over, and then more than 88200 bytes must reach the output.
            tickUntil(ReplayAudio::active, 5000);
            tickUntil(() -> {
                try { return heard() - before > 44100 * 2; } catch (Exception e) { return false; }
            }, 10000);
            // Stopping the headphones also ends the replay audio.
            Headphones.I.stop();
            assertFalse(ReplayAudio.active());
        } finally {
            com.moulberry.flashback.Flashback.replaying = false;
        }
    }

    @Test
    void staleStateUnfollowsThenResetsAndSaysHelloAgain() throws Exception {
        PlayerController ctl = PlayerController.I;
        tickUntil(() -> ctl.current != null && RadioClient.I.followedId != null, 10000);
        // Counts the hello messages so far; a later increase shows the client greeted the server
        // again.
        long hellos = host.server.received.stream().filter("hello"::equals).count();
        // A silent server stops answering, so within 9 s the client must stop following the radio
        // and clear the current track.
        host.server.silent = true;
        tickUntil(() -> RadioClient.I.followedId == null, 9000);
        assertNull(ctl.current);
        tickUntil(() -> host.server.received.stream().filter("hello"::equals).count() > hellos, 15000);
        host.server.silent = false;
        // Turning answers back on lets the client reconnect, leaving the shared host connected for
        // the other tests.
        tickUntil(() -> RadioClient.I.connected, 5000);
    }
}
