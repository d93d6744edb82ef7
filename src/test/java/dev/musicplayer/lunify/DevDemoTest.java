package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;
import dev.musicplayer.ui.RadioScreen;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The developer demo: -Dlunify.demo=true opens the radio screen on its made-up radios and stations. */
class DevDemoTest {

    @Test
    void demoOpensTheRadioScreenWithItsStations() throws Exception {
        // Set before the host starts.
        System.setProperty("lunify.demo", "true");
        Host host = TestDirs.host();
        // Sixty-five ticks: three seconds at 20 ticks a second is 60, plus a margin.
        for (int i = 0; i < 65; i++) host.tick(); // the demo opens its screen after three seconds of ticks

        assertInstanceOf(RadioScreen.class, Game.screen());
        assertEquals(7, RadioClient.I.stations.size());
        // One more tick draws the screen, so lastGraphics holds its text.
        host.tick();
        assertTrue(Minecraft.getInstance().lastGraphics().drawnText().contains("Radio · Mira"),
                () -> String.join(" | ", Minecraft.getInstance().lastGraphics().drawnText()));
    }
}
