package net.fabricmc.fabric.api.client.sound.v1;

// Stand-in for Fabric API FabricSoundInstance (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

/** A sound that supplies its own audio stream. */
public interface FabricSoundInstance {
    default CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id, boolean repeatInstantly) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("no custom stream"));
    }
}
