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
    }
}
