/*
 * Records the config and game directory paths at startup and renames legacy-named files and
 * folders inside each one to their new names. A rename happens only when the old entry exists and
 * the new one does not, so data already under a new name is never overwritten and running it again
 * changes nothing. A failed move is logged and the remaining entries are still tried. Both getters
 * return null until init has run.
 */
package dev.musicplayer;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One-shot filesystem bootstrap. This holds the resolved paths and runs the old → new mod
 * rename so nothing existing is orphaned.
 */
public final class Env {
    private Env() {}

    private static Path config;
    private static Path game;

    /**
     * Each row is {old name, new name}, resolved against the config directory; a row may name a
     * file or a directory.
     */
    private static final String[][] CONFIG_RENAMES = {
        {"musicplayer.json", "lunifymusic.json"},
        {"musicplayer-hud.json", "lunifymusic-hud.json"},
        {"musicplayer-player.json", "lunifymusic-player.json"},
        {"musicplayer-session.json", "lunifymusic-session.json"},
        {"musicplayer-track-lyrics.json", "lunifymusic-track-lyrics.json"},
        {"musicplayer-lyrics", "lunifymusic-lyrics"},
        {"musicplayer-local", "lunifymusic-local"},
        {"musicplayer-cache", "lunifymusic-cache"}
    };

    /**
     * Resolved against the game directory, separately from the config table, so the cache row is
     * checked in both places.
     */
    private static final String[][] GAME_RENAMES = {
        {"musicplayer-cache", "lunifymusic-cache"},
        {"overtone-music", "lunify-music"}
    };

    /** Called once at mod init. */
    public static void init(Path configDir, Path gameDir) {
        config = configDir;
        game = gameDir;
        migrate(configDir, CONFIG_RENAMES);
        migrate(gameDir, GAME_RENAMES);
    }

    private static void migrate(Path dir, String[][] renames) {
        // A null directory skips migration, and the matching getter then returns null.
        if (dir == null) return;
        for (String[] r : renames) {
            Path from = dir.resolve(r[0]);
            Path to = dir.resolve(r[1]);
            // If both musicplayer.json and lunifymusic.json exist, the old file is left where it
            // is and never merged into the new one.
            if (Files.exists(from) && !Files.exists(to)) {
                try {
                    // Called without options, this move fails rather than replacing a target that
                    // appears after the check; that failure goes to the catch.
                    Files.move(from, to);
                    MusicPlayerMod.LOGGER.info("Lunify Music: moved {} -> {}", r[0], r[1]);
                } catch (Exception e) {
                    MusicPlayerMod.LOGGER.warn("Lunify Music: could not move {} -> {}", r[0], r[1], e);
                }
            }
        }
    }

    /** The mod's config directory. */
    public static Path configDir() { return config; }

    /** The game directory. */
    public static Path gameDir() { return game; }
}
