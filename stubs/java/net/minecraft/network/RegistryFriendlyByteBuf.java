package net.minecraft.network;

// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.io.ByteArrayOutputStream;

/** A byte buffer written and read in order. */
public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int read;

    public RegistryFriendlyByteBuf() { }

    public RegistryFriendlyByteBuf(byte[] data) { this.data = data; }

    public RegistryFriendlyByteBuf writeBytes(byte[] b) {
        out.writeBytes(b);
        return this;
    }

    public int readableBytes() { return data == null ? out.size() : data.length - read; }

    public RegistryFriendlyByteBuf readBytes(byte[] b) {
        if (data == null) data = out.toByteArray();
        if (b.length > readableBytes()) throw new IndexOutOfBoundsException("not enough bytes");
        System.arraycopy(data, read, b, 0, b.length);
        read += b.length;
        return this;
    }

    /** All bytes written so far. */
    public byte[] written() { return out.toByteArray(); }
}
