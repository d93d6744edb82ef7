package net.fabricmc.fabric.api.client.networking.v1;

// Stand-in for Fabric API ClientPlayNetworking (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-side custom payloads: receivers by channel, and sending through the server connection. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public interface Context { Minecraft client(); }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether a server is joined and the payload has a codec to go out with. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    public static void send(CustomPacketPayload payload) {
        var conn = Minecraft.getInstance().getConnection();
        if (conn == null) throw new IllegalStateException("Cannot send packets when not in game!");
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload not registered: " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        conn.getConnection().send(id, buf.written());
    }

    /** A payload arriving from the server: decoded and handed to its receiver (network thread). */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] data) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(channel);
        PlayPayloadHandler<CustomPacketPayload> h;
        synchronized (ClientPlayNetworking.class) { h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel); }
        if (codec == null || h == null) return;
        h.receive(codec.decode(new RegistryFriendlyByteBuf(data)), Minecraft::getInstance);
    }
}
