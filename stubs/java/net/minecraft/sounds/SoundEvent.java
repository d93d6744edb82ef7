package net.minecraft.sounds;

// Stand-in for net.minecraft.sounds.SoundEvent (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id); }
}
