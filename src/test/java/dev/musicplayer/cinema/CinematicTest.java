/*
 * Runs the host as a separate JVM on this test's classpath and feeds it a script on standard
 * input. The script joins a server, presses the camera key twice with waits in between, and prints
 * the screen state three times; the test then parses those prints. The camera must move by more
 * than 1, widen its field of view by the configured cinematic amount and hide the HUD, then return
 * to its exact starting x and field of view. The screenshot taken in cinematic mode must have
 * black bars at the top and bottom.
 */
package dev.musicplayer.cinema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.config.HudConfig;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import standin.web.WebServer;

/** V in the world, through the host example with the mod's mixins applied: the cinematic camera and back. */
class CinematicTest {
    /**
     * Captures the camera x, y, z, the field of view and the HUD word from each world line. Yaw
     * and pitch are matched but not kept.
     */
    private static final Pattern WORLD = Pattern.compile(
            "host: world: camera at (\\S+) (\\S+) (\\S+), yaw \\S+, pitch \\S+; fov (\\S+); hud (\\w+);");

    @Test
    void vTogglesTheCinematicCamera() throws Exception {
        Path root = Files.createTempDirectory("lunify-cine");
        Path shot = root.resolve("cine.png");
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // Copies these system properties to the child so it resolves host names and trusts
        // certificates the same way this JVM does.
        for (String p : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        cmd.addAll(List.of("standin.host.Host", root.resolve("config").toString(), root.resolve("game").toString()));
        WebServer web = TestDirs.web();
        String out;
        try {
            Process host = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The two 2500 ms waits give the camera time to settle before each screen print. The
            // final empty string gives quit a trailing newline.
            host.getOutputStream().write(String.join("\n", "join play.musichub.example", "wait 500", "screen", "key 86", "wait 2500",
                    "screen", "shot " + shot, "key 86", "wait 2500", "screen", "quit", "").getBytes(StandardCharsets.UTF_8));
            // Closing standard input ends the script the child reads.
            host.getOutputStream().close();
            // Output is read to its end before waitFor, so the child cannot stall on a full pipe.
            // Standard error is merged into it.
            out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            host.waitFor();
        } finally {
            web.stop();
        }
        List<double[]> frames = new ArrayList<>();
        List<String> hud = new ArrayList<>();
        for (Matcher m = WORLD.matcher(out); m.find(); ) {
            frames.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)),
                    Double.parseDouble(m.group(4))});
            hud.add(m.group(5));
        }
        // Exactly three world lines are expected, one per screen command. The whole output serves
        // as the failure message.
        assertEquals(3, frames.size(), out);
        double[] before = frames.get(0), cine = frames.get(1), after = frames.get(2);
        // Straight-line distance between the first two camera positions.
        double moved = Math.sqrt(Math.pow(cine[0] - before[0], 2) + Math.pow(cine[1] - before[1], 2) + Math.pow(cine[2] - before[2], 2));
        assertTrue(moved > 1, out);
        // The cinematic field of view is the normal one plus HudConfig's default cineFov, within
        // 0.5.
        assertEquals(before[3] + new HudConfig().cineFov, cine[3], 0.5);
        assertEquals(List.of("shown", "hidden", "shown"), hud);
        assertEquals(before[0], after[0], 1e-6);
        assertEquals(before[3], after[3], 1e-6);

        BufferedImage img = ImageIO.read(shot.toFile());
        int h = img.getHeight();
        // The pixel two in from the left, in the third row and in the third row from the bottom,
        // must be opaque black: the letterbox bars.
        for (int y : new int[]{2, h - 3}) assertEquals(0xFF000000, img.getRGB(2, y), "letterbox bar at y " + y);
    }
}
