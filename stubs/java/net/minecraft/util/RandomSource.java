package net.minecraft.util;

// Stand-in for net.minecraft.util.RandomSource (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public interface RandomSource {
    long nextLong();

    static RandomSource create() {
        java.util.Random r = new java.util.Random();
        return r::nextLong;
    }
}
