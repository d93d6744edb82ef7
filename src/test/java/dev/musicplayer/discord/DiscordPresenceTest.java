/*
 * Plays a silent 30-second WAV from the local library, starts the presence, and reads what a local
 * Discord IPC endpoint under XDG_RUNTIME_DIR received. The activity's details and state must come
 * from the title and artist parts of the file name, and the client id must come from the system
 * property. Turning the discordPresence setting off must clear the activity to JSON null.
 */
package dev.musicplayer.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import dev.musicplayer.TestDirs;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordIpc;

/** The playing track shows in Discord; switching presence off clears it. */
class DiscordPresenceTest {


    @Test
    void playingTrackBecomesTheActivityAndOffClearsIt() throws Exception {
        TestDirs.init();
        // try-with-resources closes the IPC endpoint after the test, even when an assertion fails.
        try (DiscordIpc discord = new DiscordIpc(Path.of(System.getenv("XDG_RUNTIME_DIR")))) {
            System.setProperty("lunify.discord.clientId", "123456789012345678");
            // The WAV carries no tags, so the artist "Quiet Hours" and title "Long Night" can only
            // come from the name around " - ".
            Path wav = TestDirs.game.resolve("lunify-music/Quiet Hours - Long Night.wav");
            Files.createDirectories(wav.getParent());
            AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
            // 8000 Hz, 16-bit mono: 480000 zero bytes make 240000 frames, which is thirty seconds
            // of silence.
            AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[8000 * 2 * 30]), f, 8000 * 30),
                    AudioFileFormat.Type.WAVE, wav.toFile());
            PlayerController ctl = PlayerController.I;
            ctl.local.refresh();
            // The test polls up to ten seconds after refresh until the liked list is not empty,
            // then plays its first track.
            TestDirs.waitFor(() -> !ctl.local.likedTracks().join().isEmpty(), 10000);
            Track t = ctl.local.likedTracks().join().get(0);
            ctl.playFrom(List.of(t), 0);
            TestDirs.waitFor(() -> ctl.local.isPlaying(), 5000);

            // Started only once playback is confirmed; the test then waits for an object activity
            // to arrive.
            DiscordPresence.start();
            TestDirs.waitFor(() -> discord.activity().isJsonObject(), 10000);
            JsonElement a = discord.activity();
            assertEquals("Long Night", a.getAsJsonObject().get("details").getAsString());
            assertEquals("Quiet Hours", a.getAsJsonObject().get("state").getAsString());
            assertEquals("123456789012345678", discord.clientId());

            PlayerConfig.get().discordPresence = false;
            TestDirs.waitFor(() -> discord.activity().isJsonNull(), 10000);
            // At least two updates arrive: the activity being set and then cleared.
            assertTrue(discord.updates() >= 2);
        }
    }
}
