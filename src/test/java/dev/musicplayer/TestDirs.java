package dev.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Fresh config and game folders for the mod, as the loader would hand them over. */
public final class TestDirs {
    private TestDirs() {}

    public static Path config, game;

    /** Creates the folders (once per test JVM) and points {@link Env} at them. */
    public static synchronized void init() throws IOException {
        if (config == null) {
            Path root = Files.createTempDirectory("lunify-test");
            config = Files.createDirectories(root.resolve("config"));
            game = Files.createDirectories(root.resolve("game"));
        }
        Env.init(config, game);
    }
}
