package net.minecraft.client;

// Stand-in for net.minecraft.client.DeltaTracker (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The frame's partial tick. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
