package net.minecraft.sounds;

// Stand-in for net.minecraft.sounds.SoundSource (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public enum SoundSource { MASTER, MUSIC, RECORDS, AMBIENT }
