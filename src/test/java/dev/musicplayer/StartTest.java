/*
 * Starts the host as the game would start the mod and exercises both title-screen buttons. It
 * ticks a few frames and checks that the first child widget is the mod's button, then clicks it to
 * reach the player screen. It presses Escape until the title screen is back, then clicks the
 * second child to connect to the server. The web server runs only around that join click and is
 * stopped in a finally block, so its port is freed even when the join assertions fail.
 */
package dev.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.compat.Game;
import dev.musicplayer.ui.PlayerScreen;
import dev.musicplayer.util.T;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/**
 * The mod starts as Fabric starts it and puts its buttons on the title screen: one opens the player,
 * the other joins the Lunify server.
 */
class StartTest {

    @Test
    void startPathAddsTheLunifyButtonsWhichOpenThePlayerAndJoinTheServer() throws Exception {
        Host host = TestDirs.host();
        assertInstanceOf(TitleScreen.class, Game.screen());
        // Five ticks give the start path time to add its widgets before children are read, and
        // index 0 must then be the mod's button.
        for (int i = 0; i < 5; i++) host.tick();

        AbstractWidget button = Game.screen().children().get(0);
        assertEquals("☾ Lunify", button.getMessage().getString());
        assertTrue(Minecraft.getInstance().lastFrame() != null);

        // Clicks two pixels inside the top-left corner so the point falls within the widget's
        // bounds.
        host.run("click " + (button.getX() + 2) + " " + (button.getY() + 2));
        assertInstanceOf(PlayerScreen.class, Game.screen());

        // Allows up to 80 ticks and sends Escape on ticks 0, 20, 40 and 60, so nested screens can
        // close one per press. The loop ends as soon as the title screen returns.
        for (int i = 0; i < 80 && !(Game.screen() instanceof TitleScreen); i++) { // Esc, as often as screens close
            if (i % 20 == 0) host.run("key 256");
            host.tick();
        }
        assertInstanceOf(TitleScreen.class, Game.screen());
        AbstractWidget play = Game.screen().children().get(1);
        assertEquals(T.get("radio.play_lunify"), play.getMessage().getString());
        var web = TestDirs.web(); // its hosts file names the Lunify server
        try {
            host.run("click " + (play.getX() + 2) + " " + (play.getY() + 2));
            // A live connection with no screen open means the join went through and the title
            // screen was closed.
            assertNotNull(Minecraft.getInstance().getConnection());
            assertNull(Game.screen());
        } finally {
            web.stop();
        }
    }
}
