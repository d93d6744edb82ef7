/*
 * Holds the entry points the platform glue calls: init once at startup, onClientStarted when the
 * client is ready, and onClientTick on every client tick. Each one fans out to the subsystems in a
 * fixed order. Env.init runs first, so directory paths are set before config loading, hotkeys or
 * presence start.
 */
package dev.musicplayer;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.discord.DiscordPresence;
import dev.musicplayer.hud.CoverArt;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.RadioClient;
import dev.musicplayer.lunify.UpdateCheck;
import dev.musicplayer.viz.Visualizer;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MusicPlayerMod {
    private MusicPlayerMod() {}

    public static final String MOD_ID = "musicplayer";
    public static final String NAME = "Lunify Music";
    public static final String AUTHORS = "Lunify";
    /**
     * Shared by other classes, including Env, for migration messages.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(NAME);

    public static void init(Path configDir, Path gameDir) {
        Env.init(configDir, gameDir);
        LOGGER.info("{} by {}", NAME, AUTHORS);
        // The returned value is discarded; the call is made only for its side effects at init.
        HudConfig.get();
        Hotkeys.create();
        DiscordPresence.start();
    }

    public static void onClientStarted() {
        Hotkeys.onClientStarted();
        UpdateCheck.start();
    }

    /**
     * Runs on every client tick, so each call here should return quickly.
     */
    public static void onClientTick() {
        CoverArt.tick();
        Hotkeys.tick();
        Cinematic.tick();
        PlayerController.I.tickPersist();
        Visualizer.tick();
        RadioClient.I.tick();
    }
}
