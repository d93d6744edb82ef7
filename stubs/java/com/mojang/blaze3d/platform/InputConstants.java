package com.mojang.blaze3d.platform;

// Stand-in for Blaze3D InputConstants (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.HashMap;
import java.util.Map;

/** Input types and keys. */
public final class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key of one input type. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }

        /** GLFW's key name: the character for printable keys, else a word. */
        public String getDisplayName() {
            if (value < 0) return "Not Bound";
            if (value == 32) return "Space";
            if (value > 32 && value < 97) return String.valueOf((char) value);
            if (value >= 320 && value <= 329) return "Keypad " + (value - 320);
            if (value >= 290 && value <= 314) return "F" + (value - 289);
            return switch (value) {
                case 333 -> "Keypad -";
                case 334 -> "Keypad +";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 262 -> "Right Arrow";
                case 263 -> "Left Arrow";
                case 264 -> "Down Arrow";
                case 265 -> "Up Arrow";
                default -> "Key " + value;
            };
        }
    }
}
