package net.minecraft.client;

// Stand-in for net.minecraft.client.KeyMapping (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding: its bound key, whether it is held, and the clicks not yet consumed. */
public class KeyMapping {
    /** A group of bindings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) { ALL.add(this); }
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key.getValue() < 0; }
    /**
     * Compares by identity; Minecraft's compares the keys with equals.
     */
    public boolean isDefault() { return key == defaultKey; }

    /** The bound key's name, as the controls screen shows it. */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getDisplayName()); }

    /** Rebuilds the key -> binding lookup after keys changed (the stand-in looks keys up directly). */
    public static void resetMapping() { }

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    /** True once per press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent e) {
        return !isUnbound() && key.getValue() == e.key();
    }

    /** The game's keyboard handler: a press or release of {@code keyCode} reaches every binding on it. */
    public static void set(int keyCode, boolean pressed) {
        synchronized (ALL) {
            for (KeyMapping k : ALL) {
                if (k.isUnbound() || k.key.getValue() != keyCode) continue;
                k.down = pressed;
                // Counting the press here differs from Minecraft, whose set changes only the held
                // state and leaves counting to click.
                if (pressed) k.clickCount++;
            }
        }
    }
}
