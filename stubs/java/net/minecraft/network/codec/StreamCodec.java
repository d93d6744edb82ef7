package net.minecraft.network.codec;

// Stand-in for net.minecraft.network.codec.StreamCodec (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    interface Encoder<B, V> { void encode(B buf, V value); }

    interface Decoder<B, V> { V decode(B buf); }

    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }
}
