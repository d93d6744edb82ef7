package net.fabricmc.loader.api;

// Stand-in for Fabric Loader ModContainer (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
