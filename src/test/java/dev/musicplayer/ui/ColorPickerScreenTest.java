/*
 * Checks the colour picker and the player screen's GUI scale by calling the screens directly,
 * without the host. In the first test, a click in the square and then Enter hands the picked
 * colour to the callback exactly once and returns to the parent screen, while Esc returns without
 * calling it. The second test opens the player in a large window, expects the GUI scale to drop
 * while it is open, and expects the old scale back once no screen is shown.
 */
package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;

class ColorPickerScreenTest {

    /**
     * Sends a press and then a release at the same point with button 0, so a widget that acts on
     * either half of the click sees it.
     */
    static void click(Screen s, double x, double y) {
        MouseButtonEvent e = new MouseButtonEvent(x, y, 0);
        s.mouseClicked(e, false);
        s.mouseReleased(e);
    }

    @Test
    void pickConfirmAndEscape() throws Exception {
        TestDirs.init();
        // A fixed window size and scale give the screen a known GUI size, so the click offsets
        // computed from p.width and p.height below land on known parts of the layout.
        Minecraft.getInstance().getWindow().setSize(854, 480);
        Minecraft.getInstance().getWindow().setGuiScale(2);
        Screen parent = new TitleScreen();
        List<Integer> picked = new ArrayList<>();
        ColorPickerScreen p = new ColorPickerScreen(parent, 0xFF0000, picked::add);
        Game.open(p);
        // Bottom-right of the square: full saturation, least brightness; then the top of the hue bar (red).
        click(p, p.width / 2 - 110 + 14 + 109, p.height / 2 - 90 + 32 + 109);
        int chosen = p.rgb();
        // The mask keeps only the high four bits of each channel, so any colour whose channels are
        // all below 16 passes, not just exact black.
        assertEquals(0x000000, chosen & 0xF0F0F0);
        p.keyPressed(new KeyEvent(257, 0, 0)); // Enter confirms
        // Exactly one entry, equal to what rgb() reported before Enter.
        assertEquals(List.of(chosen), picked);
        assertSame(parent, Game.screen());

        ColorPickerScreen again = new ColorPickerScreen(parent, 0x00FF00, picked::add);
        Game.open(again);
        // A fresh picker starts exactly on the colour it was given.
        assertEquals(0x00FF00, again.rgb());
        again.keyPressed(new KeyEvent(256, 0, 0)); // Esc leaves without a pick
        assertSame(parent, Game.screen());
        // The size is still 1, so Esc never called the callback.
        assertEquals(1, picked.size());
    }

    @Test
    void bigWindowLowersTheGuiScaleUntilItCloses() throws Exception {
        TestDirs.init();
        var window = Minecraft.getInstance().getWindow();
        window.setSize(1280, 720);
        // At scale 4 this window is only 320x180 GUI pixels.
        window.setGuiScale(4);
        Game.open(new PlayerScreen(null));
        assertEquals(2, window.getGuiScale());
        assertInstanceOf(PlayerScreen.class, Game.screen());
        // 640 is 1280 divided by the lowered scale of 2.
        assertEquals(640, Game.screen().width);
        Game.open(null);
        assertEquals(4, window.getGuiScale());
    }
}
