package net.minecraft.client.resources.sounds;

// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent event, float volume) {
        super(event, SoundSource.MASTER, SoundInstance.createUnseededRandom());
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event, 0.25f);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, volume);
    }
}
