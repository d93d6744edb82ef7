/*
 * Writes config files under their old names with out-of-range values, a session file, and a music
 * folder under its old name. Env.init must then rename the files and folder and load the hud and
 * player configs with each value clamped. It must also restore the controller's volume, shuffle,
 * repeat, platform, current track and queue. The files must exist before Env.init runs, since both
 * the migration and the loading happen inside it.
 */
package dev.musicplayer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.Env;
import dev.musicplayer.TestDirs;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Config files: old names move over, out-of-range values are clamped, the session comes back. */
class ConfigTest {

    @Test
    void oldFilesMoveClampedValuesLoadAndSessionRestores() throws Exception {
        TestDirs.init();
        Path cfg = TestDirs.config;
        // An install of the older mod: its files carry the old names.
        Files.writeString(cfg.resolve("musicplayer-hud.json"),
                "{\"scale\": 9.0, \"backgroundOpacity\": 500, \"lyricsShiftMs\": 99999, \"layout\": \"BAR\"}");
        Files.writeString(cfg.resolve("musicplayer-player.json"),
                "{\"windowScale\": 500, \"prefetchCount\": 0, \"customAccent\": 99999999}");
        Files.writeString(cfg.resolve("musicplayer-session.json"), """
                {"volume": 0.35, "shuffle": true, "repeat": "ONE", "platform": "local",
                 "track": {"id": "b", "title": "B", "artist": "X", "durationMs": 1000, "provider": "local"},
                 "results": [{"id": "a", "title": "A", "provider": "local"}, {"id": "b", "title": "B", "provider": "local"}],
                 "userQueue": [{"id": "q", "title": "Q"}, {"id": "r", "title": "R", "provider": "lunify"}]}""");
        Files.createDirectories(TestDirs.game.resolve("overtone-music"));

        Env.init(cfg, TestDirs.game);
        // The old hud file is gone and the session exists under the new name, so the files were
        // moved, not left in place.
        assertFalse(Files.exists(cfg.resolve("musicplayer-hud.json")));
        assertTrue(Files.exists(cfg.resolve("lunifymusic-session.json")));
        assertTrue(Files.isDirectory(TestDirs.game.resolve("lunify-music")));

        HudConfig hud = HudConfig.get();
        // A scale of 9.0 is clamped to 2.0, an opacity of 500 to 100, and a lyrics shift of 99999
        // ms to 5000.
        assertEquals(2.0f, hud.scale);
        assertEquals(100, hud.backgroundOpacity);
        assertEquals(5000, hud.lyricsShiftMs);
        assertEquals(HudConfig.Layout.BAR, hud.layout);
        PlayerConfig pc = PlayerConfig.get();
        // windowScale 500 clamps to 150, prefetchCount 0 rises to 1, and the oversized
        // customAccent falls back to -1.
        assertEquals(150, pc.windowScale);
        assertEquals(1, pc.prefetchCount);
        assertEquals(-1, pc.customAccent);
        // keys was absent from the old file yet loads as a non-null map.
        assertNotNull(pc.keys);
        hud.offsetX = 42;
        // Saving writes to the new file name, with the spacing the contains check matches.
        hud.save();
        assertTrue(Files.readString(cfg.resolve("lunifymusic-hud.json")).contains("\"offsetX\": 42"));

        PlayerController ctl = PlayerController.I;
        assertEquals(0.35f, ctl.volume, 1e-6);
        assertTrue(ctl.shuffle);
        assertEquals(PlayerController.Repeat.ONE, ctl.repeat);
        assertEquals(Platform.LOCAL, ctl.platform);
        assertEquals("b", ctl.current.id());
        // Of the two queued entries, the one whose provider is the radio's is dropped and the one
        // without a provider is kept.
        assertEquals(1, ctl.queueSnapshot().size()); // radio tracks are not restored
        assertEquals("q", ctl.queueSnapshot().get(0).id());
    }
}
