package net.minecraft.client.multiplayer;

// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The player's game mode; survival by default. */
public class MultiPlayerGameMode {
    public boolean creative;

    public boolean canHurtPlayer() { return !creative; }
}
