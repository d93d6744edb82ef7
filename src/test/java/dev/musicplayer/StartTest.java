package dev.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.compat.Game;
import dev.musicplayer.ui.PlayerScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The mod starts as Fabric starts it, puts its button on the title screen, and the button opens the player. */
class StartTest {

    @Test
    void startPathAddsTheLunifyButtonWhichOpensThePlayer() throws Exception {
        Path root = Files.createTempDirectory("lunify-start");
        Host host = new Host();
        host.start(root.resolve("config"), root.resolve("game"));
        assertInstanceOf(TitleScreen.class, Game.screen());
        for (int i = 0; i < 5; i++) host.tick();

        AbstractWidget button = Game.screen().children().get(0);
        assertEquals("☾ Lunify", button.getMessage().getString());
        assertTrue(Minecraft.getInstance().lastFrame() != null);

        host.run("click " + (button.getX() + 2) + " " + (button.getY() + 2));
        assertInstanceOf(PlayerScreen.class, Game.screen());
    }
}
