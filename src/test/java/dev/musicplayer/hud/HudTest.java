/*
 * Renders the HUD into offscreen images and the world lyrics into a recording WorldText. Before
 * each test, the shared controller is set to a local track with two timed lyric lines. One test
 * checks that the card layout sets HudBounds.widget and the hotbar layout clears it, and that a
 * volume readout appears after a hotkey and disappears after volumeSeconds. The other checks the
 * letter and word units of world lyrics, and when they make the HUD step aside.
 */
package dev.musicplayer.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.CanvasImpl;
import dev.musicplayer.compat.WorldText;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HUD composed over a frame, and lyrics in the world. */
class HudTest {

    /** Draws {@code n} HUD frames 20 ms apart; returns the text of the last. */
    static List<String> frames(int n) throws InterruptedException {
        List<String> text = List.of();
        for (int i = 0; i < n; i++) {
            // A fresh canvas for each frame, so drawnText holds only that frame's text.
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB), 2);
            HudLayers.render(new CanvasImpl(g));
            text = g.drawnText();
            // 20 ms between frames lets time-based effects advance. Only the last frame's text is
            // returned.
            Thread.sleep(20);
        }
        return text;
    }

    @BeforeEach
    void playing() throws Exception {
        TestDirs.init();
        PlayerController ctl = PlayerController.I;
        ctl.current = new Track("t1", "Moonlight Walk", "Night Band", "Skies", 180_000, null, "local");
        ctl.idle = false;
        // The first line starts at 0 ms and the second at 60000 ms.
        ctl.lyrics = List.of(new LyricLine(0, "hello world"), new LyricLine(60_000, "later"));
    }

    @Test
    void widgetPerLayoutAndVolumeReadout() throws Exception {
        HudConfig cfg = HudConfig.get();
        cfg.layout = HudConfig.Layout.CARD;
        // Fifteen frames are drawn, and the title must be in the text of the last one.
        assertTrue(frames(15).stream().anyMatch(s -> s.contains("Moonlight Walk")));
        assertNotNull(HudBounds.widget);

        cfg.layout = HudConfig.Layout.HOTBAR;
        assertTrue(frames(3).stream().anyMatch(s -> s.contains("Moonlight Walk")));
        // The hotbar layout draws the title but leaves no widget bounds.
        assertNull(HudBounds.widget);

        cfg.volumeSeconds = 1;
        PlayerController.I.setVolume(0.5f);
        Hotkeys.perform(Hotkeys.Action.VOL_UP, null);
        // VOL_UP raises 0.5 by 0.05 to 0.55, which is read out as 55%.
        assertEquals(0.55f, PlayerController.I.volume, 1e-4);
        assertTrue(frames(10).contains("55%"));
        Thread.sleep(1000);
        // More than one second of volumeSeconds has passed since the change, so the last of forty
        // further frames must lack the readout.
        assertFalse(frames(40).contains("55%"));
    }

    /** Keeps what the world renderer emits. */
    static final class Recorder extends WorldText {
        /**
         * Holds the text of the latest frame only, since world() clears it before each render.
         * flushes counts across all frames.
         */
        final List<String> text = new ArrayList<>();
        int flushes;

        @Override public void text(PoseStack pose, float x, float y, FormattedCharSequence seq, boolean shadow,
                                   boolean seeThrough, int argb) { text.add(seq.text()); }
        /**
         * Rotations are ignored; only the emitted text and the flush count are checked.
         */
        @Override public void rotateY(PoseStack pose, float radians) { }
        @Override public void rotateZ(PoseStack pose, float radians) { }
        @Override public void flush() { flushes++; }
    }

    static Recorder world(int frames) throws InterruptedException {
        Recorder r = new Recorder();
        for (int i = 0; i < frames; i++) {
            r.text.clear();
            WorldLyricsRenderer.render(new PoseStack(), r);
            Thread.sleep(40);
        }
        return r;
    }

    @Test
    void worldLyricsByLetterOrWordAndTheHudStepsAside() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Gives the client a level and a player before world lyrics are rendered.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, null);
        HudConfig cfg = HudConfig.get();
        cfg.worldLyrics = true;
        cfg.lyricsWithWorld = false;
        // With world lyrics on and lyricsWithWorld off, the renderer hides the HUD.
        assertTrue(WorldLyricsRenderer.hidesHud());

        cfg.worldUnit = HudConfig.WorldUnit.LETTERS;
        Recorder r = world(20);
        // After twenty frames 40 ms apart, each letter of "hello world" is emitted separately,
        // without the space.
        assertEquals(List.of("h", "e", "l", "l", "o", "w", "o", "r", "l", "d"), r.text);
        // One flush per render call.
        assertEquals(20, r.flushes);

        cfg.worldUnit = HudConfig.WorldUnit.WORDS;
        // Replacing the list makes the same text start again as a new line.
        PlayerController.I.lyrics = List.of(new LyricLine(0, "hello world"));
        // The new line comes first; the letters of the old one linger on behind it.
        assertEquals(List.of("hello ", "world"), world(20).text.subList(0, 2));

        // With lyricsWithWorld on the HUD stays, and with world lyrics off nothing is hidden
        // either.
        cfg.lyricsWithWorld = true;
        assertFalse(WorldLyricsRenderer.hidesHud());
        cfg.lyricsWithWorld = false;
        cfg.worldLyrics = false;
        assertFalse(WorldLyricsRenderer.hidesHud());
    }
}
