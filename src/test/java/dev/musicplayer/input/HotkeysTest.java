/*
 * Sets up the hotkeys in the order create, then onClientStarted, then drives them. A press and
 * release of the player key followed by a tick opens the player screen. A rebinding is stored in
 * PlayerConfig's keys map and written to the player file, and a binding of -1 leaves the old key
 * unbound. resetAll restores every default and empties the map.
 */
package dev.musicplayer.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.ui.PlayerScreen;

import java.nio.file.Files;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;

class HotkeysTest {

    static KeyInput key(int code) {
        return new KeyInput(new KeyEvent(code, 0, 0));
    }

    @Test
    void playerKeyOpensThePlayerAndBindingsPersist() throws Exception {
        TestDirs.init();
        Hotkeys.create();
        Hotkeys.onClientStarted();

        // M pressed in the world opens the player, as the game's key handler reports it.
        KeyMapping.set(77, true);
        KeyMapping.set(77, false);
        Hotkeys.tick();
        assertInstanceOf(PlayerScreen.class, Game.screen());
        assertEquals("M", Hotkeys.keyName(Hotkeys.Action.OPEN_PLAYER));

        Hotkeys.setKey(Hotkeys.Action.NEXT, 78);
        assertEquals(Hotkeys.Action.NEXT, Hotkeys.actionFor(key(78)));
        assertFalse(Hotkeys.isDefault(Hotkeys.Action.NEXT));
        // The map stores the binding under the action's lower-case name.
        assertEquals(78, PlayerConfig.get().keys.get("next"));
        assertTrue(Files.readString(TestDirs.config.resolve("lunifymusic-player.json")).contains("\"next\": 78"));
        // Binding PAUSE to -1 makes its default key map to no action.
        Hotkeys.setKey(Hotkeys.Action.PAUSE, -1);
        assertNull(Hotkeys.actionFor(key(325)));

        Hotkeys.resetAll();
        for (Hotkeys.Action a : Hotkeys.Action.values()) assertTrue(Hotkeys.isDefault(a), a.name());
        // After reset, the key that was bound to NEXT maps to nothing and the pause key works
        // again.
        assertNull(Hotkeys.actionFor(key(78)));
        assertEquals(Hotkeys.Action.PAUSE, Hotkeys.actionFor(key(325)));
        // Default bindings are not stored, so the map ends empty.
        assertTrue(PlayerConfig.get().keys.isEmpty());
    }
}
