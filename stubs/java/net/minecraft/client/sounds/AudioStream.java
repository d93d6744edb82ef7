package net.minecraft.client.sounds;

// Stand-in for net.minecraft.client.sounds.AudioStream (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** PCM the sound engine pulls from a streamed sound. */
public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of PCM; an empty buffer at the end. */
    ByteBuffer read(int size) throws IOException;
}
