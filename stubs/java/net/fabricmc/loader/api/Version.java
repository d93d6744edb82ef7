package net.fabricmc.loader.api;

// Stand-in for Fabric Loader Version (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public interface Version {
    String getFriendlyString();
}
