package net.fabricmc.loader.api.metadata;

// Stand-in for Fabric Loader ModMetadata (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();
    Version getVersion();
}
