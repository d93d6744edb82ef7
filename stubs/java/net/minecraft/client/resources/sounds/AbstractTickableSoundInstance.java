package net.minecraft.client.resources.sounds;

// Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound ticked by the sound manager each client tick until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    public abstract void tick();

    public boolean isStopped() { return stopped; }

    protected final void stop() { stopped = true; }
}
