package dev.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.host.Host;
import standin.web.WebServer;

/** Fresh config and game folders for the mod, as the loader would hand them over. */
public final class TestDirs {
    private TestDirs() {}

    public static Path config, game;

    /** Creates the folders (once per test JVM) and points {@link Env} at them. */
    public static synchronized void init() throws IOException {
        // Only the first call creates the folders. Later calls in the same JVM reuse them, but
        // Env.init still runs every time.
        if (config == null) {
            Path root = Files.createTempDirectory("lunify-test");
            config = Files.createDirectories(root.resolve("config"));
            game = Files.createDirectories(root.resolve("game"));
        }
        Env.init(config, game);
    }

    /** The stand-in online services, started on the catalogue in stubs/data (once the last test JVM's port is free). */
    public static WebServer web() throws Exception {
        WebServer w = new WebServer(Path.of("stubs/data"));
        // A previous test JVM may still hold the port. This retries 50 times, 100 ms apart (about
        // five seconds), then rethrows the BindException.
        for (int tries = 0; ; tries++) {
            try {
                w.start();
                return w;
            } catch (java.net.BindException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The host example, started on fresh config and game folders as the README's command starts it. */
    public static Host host() throws Exception {
        Path root = Files.createTempDirectory("lunify-host");
        Host h = new Host();
        h.start(root.resolve("config"), root.resolve("game"));
        return h;
    }

    public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        waitFor(done, ms, () -> "");
    }

    /** Waits until {@code done}; on time-out fails with what {@code state} says. */
    public static void waitFor(BooleanSupplier done, long ms, Supplier<String> state) throws InterruptedException {
        // The condition is polled every 50 ms, so a time-out is noticed up to about 50 ms after
        // the deadline.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out " + state.get());
            Thread.sleep(50);
        }
    }
}
