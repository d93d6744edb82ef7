/*
 * Holds a sound's id, source, volume, pitch, looping and attenuation; the random argument is
 * dropped in this stub, unlike Minecraft, which keeps it.
 */
package net.minecraft.client.resources.sounds;

// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource source;
    protected float volume = 1f;
    protected float pitch = 1f;
    protected boolean looping;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.location = event.location();
        this.source = source;
    }

    @Override public Identifier getLocation() { return location; }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
}
