package net.fabricmc.api;

// Stand-in for Fabric Loader ClientModInitializer (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A mod's client entrypoint, named in {@code fabric.mod.json}. */
public interface ClientModInitializer {
    void onInitializeClient();
}
