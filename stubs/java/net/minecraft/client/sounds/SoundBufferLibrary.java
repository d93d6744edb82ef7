package net.minecraft.client.sounds;

// Stand-in for net.minecraft.client.sounds.SoundBufferLibrary (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The sound engine's loader of sound files; the mod only receives it. */
public class SoundBufferLibrary {
}
