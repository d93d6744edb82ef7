package net.fabricmc.fabric.api.networking.v1;

// Stand-in for Fabric API PayloadTypeRegistry (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The codecs of custom payloads, one registry per direction. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload already registered: " + type.id());
        }
    }

    /**
     * This stub ignores maxSize and registers the codec just as register does, unlike Fabric API,
     * which takes it as the largest size the payload may have.
     */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, int maxSize) {
        register(type, codec);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> StreamCodec<RegistryFriendlyByteBuf, T> codec(Identifier id) {
        return (StreamCodec<RegistryFriendlyByteBuf, T>) codecs.get(id);
    }
}
