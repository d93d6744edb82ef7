/*
 * Drives the player screen through the host's scripted clicks, keys, mouse moves and folder drops.
 * One Host is made for the whole class, and the PlayerController singleton carries its state from
 * test to test. openPlayer reaches the player screen from whatever screen an earlier test left: it
 * goes through the title screen's first button and past the first-run help. The tests check the
 * Yandex sign-in error for an empty token, that the LUNAR window style paints nothing outside its
 * rounded corners, and that Delete removes only the track under the mouse.
 */
package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.musicplayer.TestDirs;
import dev.musicplayer.audio.DecodersTest;
import dev.musicplayer.compat.CanvasImpl;
import dev.musicplayer.compat.Game;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.local.LocalLibrary;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The player screen through the host: the Yandex sign-in form's error, Delete under the mouse, the styled window's corners. */
class PlayerScreenTest {
    static Host host;

    @BeforeAll
    static void up() throws Exception { host = TestDirs.host(); }

    /** Opens the player from the title screen's Lunify button, past the first-time help. */
    static void openPlayer() throws Exception {
        if (Game.screen() instanceof PlayerScreen) host.run("key 256"); // back to the title screen
        // Closing can take several ticks, so the host is ticked while waiting for the title
        // screen.
        TestDirs.waitFor(() -> { host.tick(); return Game.screen() instanceof TitleScreen; }, 5000, () -> String.valueOf(Game.screen()));
        // The title screen's first child is taken to be the Lunify button; clicking 2 pixels
        // inside its corner hits it.
        AbstractWidget lunify = Game.screen().children().get(0);
        host.run("click " + (lunify.getX() + 2) + " " + (lunify.getY() + 2));
        host.tick(); // the player's first tick opens the help on a first run
        // Esc only starts the help's closing animation, which is why the next wait keeps ticking
        // until the player shows.
        if (Game.screen() instanceof HelpScreen) host.run("key 256"); // it closes in an animation
        TestDirs.waitFor(() -> { host.tick(); return Game.screen() instanceof PlayerScreen; }, 5000, () -> String.valueOf(Game.screen()));
    }

    @Test
    void emptyYandexTokenShowsItsError() throws Exception {
        PlayerController ctl = PlayerController.I;
        ctl.selectPlatform(Platform.YANDEX);
        openPlayer();

        List<AbstractWidget> w = Game.screen().children();
        // The confirm button is taken as the child right after the first EditBox, the token field,
        // which is still empty when clicked.
        AbstractWidget confirm = w.get(w.indexOf(w.stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()) + 1);
        host.run("click " + (confirm.getX() + 2) + " " + (confirm.getY() + 2));
        // The status must match exactly: the login-failed message filled in with the no-token
        // error text.
        String error = T.get("status.login_failed", T.get("err.ya_no_token"));
        TestDirs.waitFor(() -> ctl.status.equals(error), 5000, () -> ctl.status);
        assertFalse(ctl.yandex.isLoggedIn());
    }

    @Test
    void styledWindowPaintsNothingOutsideItsRoundedCorners() {
        // windowStyle is shared config, so the earlier style is saved here and put back at the
        // end.
        PlayerConfig.WindowStyle before = PlayerConfig.get().windowStyle;
        PlayerConfig.get().windowStyle = PlayerConfig.WindowStyle.LUNAR;
        // A window radius of r - 1 = 8 is passed to paint.
        int w = 200, h = 100, r = 9; // the style's corner radius for a window radius of 8
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        WindowStyles.paint(new CanvasImpl(new GuiGraphicsExtractor(img, 1)), 0, 0, w, h, r - 1, 0x9B7BFF);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // dx is how far x lies inside the 9-column corner strip on the left or right, and
                // dy is the same for the top or bottom rows. Both are positive only inside a
                // corner square. For pixel (0, 0): dx = 9 and dy = 9, and 162 > 81, so it must be
                // clear. For (5, 5): 16 + 16 = 32 ≤ 81, so it is not checked.
                int dx = r - Math.min(x, w - 1 - x), dy = Math.max(r - y, y - (h - 1 - r));
                // Only the alpha byte has to be zero there; the message names the failing pixel.
                if (dx > 0 && dy > 0 && dx * dx + dy * dy > r * r) assertEquals(0, img.getRGB(x, y) >>> 24, x + "," + y);
            }
        PlayerConfig.get().windowStyle = before;
    }

    @Test
    void deleteRemovesOnlyTheShownTrackUnderTheMouse() throws Exception {
        Path dir = Files.createTempDirectory("eight");
        // Eight identical PCM WAV files named Track 1 to Track 8.
        for (int i = 1; i <= 8; i++) Files.write(dir.resolve("Track " + i + ".wav"), DecodersTest.file(LocalLibrary.Kind.PCM));
        PlayerController ctl = PlayerController.I;
        openPlayer();
        host.run("drop " + dir);
        // The dropped folder loads while the host ticks; the status is shown if all 8 never
        // appear.
        TestDirs.waitFor(() -> { host.tick(); return ctl.results.size() == 8; }, 15000, () -> ctl.status);
        // Seven rows a page (1 / 2): just below the last row is no track; the first row is Track 1.
        host.run("move 200 358");
        host.run("key 261");
        host.run("move 200 200");
        host.run("key 261");
        // The wait ends once any track is gone; the assertion then requires that only Track 1
        // left, so it fails if the first Delete removed a track or the second removed the wrong
        // one.
        TestDirs.waitFor(() -> ctl.local.likedTracks().join().size() < 8, 5000);
        assertEquals(List.of("Track 2", "Track 3", "Track 4", "Track 5", "Track 6", "Track 7", "Track 8"),
                ctl.local.likedTracks().join().stream().map(Track::title).sorted().toList());
    }
}
