package net.minecraft.client.sounds;

// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Plays sound instances; tickable ones are ticked each client tick until they stop themselves.
 * A sound with its own audio stream ({@link FabricSoundInstance}) is pulled and played on the
 * sound device at its volume, like the game's streaming sounds.
 */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    public synchronized void play(SoundInstance s) {
        active.add(s);
        if (s instanceof FabricSoundInstance f) {
            Thread t = new Thread(() -> stream(s, f), "sound-stream");
            t.setDaemon(true);
            t.start();
        }
    }

    private void stream(SoundInstance s, FabricSoundInstance f) {
        try (AudioStream in = f.getAudioStream(new SoundBufferLibrary(), s.getLocation(), false).join()) {
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, in.getFormat()));
            line.open(in.getFormat());
            line.start();
            while (isActive(s)) {
                ByteBuffer b = in.read(8192);
                if (!b.hasRemaining()) break;
                byte[] pcm = new byte[b.remaining()];
                b.get(pcm);
                float v = Math.max(0f, Math.min(1f, s.getVolume()));
                for (int i = 0; i + 1 < pcm.length; i += 2) { // 16-bit little-endian, scaled by the volume
                    int x = Math.round(((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) * v);
                    pcm[i] = (byte) x;
                    pcm[i + 1] = (byte) (x >> 8);
                }
                line.write(pcm, 0, pcm.length);
            }
            line.drain();
            line.close();
        } catch (Exception e) {
            System.err.println("stand-in sound: " + e);
        } finally {
            stop(s);
        }
    }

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
