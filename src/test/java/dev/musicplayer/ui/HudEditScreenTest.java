/*
 * Runs the HUD editor in the host, drags the widget by a point 5 pixels inside its top-left corner
 * and reads the saved HUD settings file to check that the stored offsets moved by the drag
 * distance.
 */
package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.Env;
import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;
import dev.musicplayer.hud.HudBounds;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The HUD editor: a dragged element stays where it was dropped, in the saved settings. */
class HudEditScreenTest {

    @Test
    void dragMovesTheWidgetAndSavesItsPlace() throws Exception {
        Host host = TestDirs.host();
        Game.open(new HudEditScreen(Game.screen()));
        // The box is read only after the open editor has had one tick.
        host.tick();
        HudBounds.Box b = HudBounds.widget;
        host.run("drag " + (b.x + 5) + " " + (b.y + 5) + " " + (b.x + 45) + " " + (b.y + 35));

        JsonObject saved = JsonParser.parseString(Files.readString(Env.configDir().resolve("lunifymusic-hud.json"))).getAsJsonObject();
        // The drag goes from (x+5, y+5) to (x+45, y+35), a move of (40, 30); for a box at (10, 20)
        // the test expects offsets of 50 and 50.
        assertEquals(b.x + 40, saved.get("offsetX").getAsInt());
        assertEquals(b.y + 30, saved.get("offsetY").getAsInt());
    }
}
