package net.minecraft.client.resources.sounds;

// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound the sound manager plays. */
public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getLocation();

    SoundSource getSource();

    float getVolume();

    static RandomSource createUnseededRandom() { return RandomSource.create(); }
}
