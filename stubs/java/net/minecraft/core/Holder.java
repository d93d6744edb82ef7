package net.minecraft.core;

// Stand-in for net.minecraft.core.Holder (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A reference to a registered value. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
