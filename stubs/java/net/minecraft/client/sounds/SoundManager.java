package net.minecraft.client.sounds;

// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sound instances; tickable ones are ticked each client tick until they stop themselves. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    public synchronized void play(SoundInstance s) { active.add(s); }

    public synchronized void stop(SoundInstance s) { active.remove(s); }

    public synchronized boolean isActive(SoundInstance s) { return active.contains(s); }

    public synchronized void tick() {
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof AbstractTickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) active.remove(s);
            }
        }
    }
}
