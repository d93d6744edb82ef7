package dev.musicplayer.compat;

import com.mojang.blaze3d.platform.InputConstants;

import dev.musicplayer.MusicPlayerMod;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * The GLFW key-code constants screens compare a {@link KeyInput#key()} against, plus
 * the helpers for creating the mod's key bindings.
 */
public final class Keys {
    private Keys() {}

    public static final int ENTER = 257;   // GLFW_KEY_ENTER
    public static final int KP_ENTER = 335; // GLFW_KEY_KP_ENTER
    public static final int ESCAPE = 256;  // GLFW_KEY_ESCAPE
    public static final int DELETE = 261;  // GLFW_KEY_DELETE
    public static final int BACKSPACE = 259;
    public static final int SPACE = 32;
    public static final int LEFT = 263;
    public static final int RIGHT = 262;
    public static final int UP = 265;
    public static final int DOWN = 264;

    /** The keyboard {@link InputConstants.Key} for a GLFW key code. */
    public static InputConstants.Key key(int glfwCode) {
        // getOrCreate returns the same Key for the same code each time it is called.
        return InputConstants.Type.KEYSYM.getOrCreate(glfwCode);
    }

    /**
     * The category is registered once, when the class loads, under the mod's namespace with the
     * path "main".
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MusicPlayerMod.MOD_ID, "main"));

    /** The mod's own controls category. */
    public static KeyMapping.Category category() {
        return CATEGORY;
    }

    /** A keyboard key binding in the mod's category. */
    public static KeyMapping create(String translationKey, int defaultKey) {
        // Bindings are keyboard-type only. translationKey serves as the binding's name, and
        // defaultKey should be one of the GLFW codes above.
        return new KeyMapping(translationKey, InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }
}
