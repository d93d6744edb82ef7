package net.fabricmc.fabric.api.client.keybinding.v1;

// Stand-in for Fabric API KeyBindingHelper (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Adds a mod's key bindings to the game's controls. */
public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    /**
     * Returns a copy; Fabric's KeyBindingHelper has no such method.
     */
    public static synchronized KeyMapping registerKeyBinding(KeyMapping km) {
        for (KeyMapping k : REGISTERED) {
            if (k.getName().equals(km.getName())) throw new IllegalArgumentException("Duplicate key binding " + km.getName());
        }
        REGISTERED.add(km);
        return km;
    }

    public static synchronized List<KeyMapping> registered() { return new ArrayList<>(REGISTERED); }
}
