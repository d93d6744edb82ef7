package dev.musicplayer.lunify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.MusicPlayerMod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client side of {@code lunify:radio} (protocol {@link #PROTOCOL}).
 */
public final class RadioNet {

    /** Version of the wire protocol, sent in the hello. */
    public static final int PROTOCOL = 1;

    public static final String CHANNEL = "lunify:radio";
    /** radio payloads can be large, so clientbound ones are registered with a raised limit. */
    public static final CustomPacketPayload.Type<Raw> TYPE = new CustomPacketPayload.Type<>(Identifier.parse(CHANNEL));

    // channel for cast audio frames
    public static final String CAST_CHANNEL = "lunify:cast";
    public static final CustomPacketPayload.Type<Cast> CAST = new CustomPacketPayload.Type<>(Identifier.parse(CAST_CHANNEL));
    private static final StreamCodec<RegistryFriendlyByteBuf, Cast> CAST_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeBytes(p.data()),
                    buf -> {
                        byte[] b = new byte[buf.readableBytes()];
                        buf.readBytes(b);
                        return new Cast(b);
                    });

    private RadioNet() {}

    /** Registers the payload types and the radio receiver. */
    public static void register() {
        // Clientbound radio payloads may reach 1 << 20 = 1,048,576 bytes. Serverbound ones keep
        // the default limit. Cast frames are registered serverbound only.
        PayloadTypeRegistry.clientboundPlay().registerLarge(TYPE, CODEC, 1 << 20);
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CAST, CAST_CODEC);
        // Runs off the client thread. Bad JSON, or a value that is not an object, is logged and
        // dropped. Only parsed objects reach onPacket, on the client thread via execute().
        ClientPlayNetworking.registerGlobalReceiver(TYPE, (p, ctx) -> {
            JsonObject o;
            try {
                o = JsonParser.parseString(new String(p.data(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                MusicPlayerMod.LOGGER.warn("Lunify radio: bad packet", e);
                return;
            }
            ctx.client().execute(() -> RadioClient.I.onPacket(o));
        });
    }

    /** Is the channel open: we are in the world of the server that has the mod. */
    public static boolean available() {
        try {
            // Any throw from canSend counts as unavailable.
            return ClientPlayNetworking.canSend(TYPE);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Sends cast frames: 16-byte radio UUID, 1-byte frame count, then the body. */
    public static void sendCast(UUID radio, int count, byte[] body) {
        // Example: a 100-byte body gives 117 bytes, with the UUID at 0–15, the count at 16 and the
        // body from 17.
        byte[] b = new byte[17 + body.length];
        long hi = radio.getMostSignificantBits();
        long lo = radio.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            // Big-endian: ">>>" binds looser than "-", so i = 0 shifts by 56 and takes the top
            // byte.
            b[i] = (byte) (hi >>> 56 - 8 * i);
            b[8 + i] = (byte) (lo >>> 56 - 8 * i);
        }
        // Only the low 8 bits are kept, so a count of 256 is sent as 0.
        b[16] = (byte) count;
        System.arraycopy(body, 0, b, 17, body.length);
        try { if (Minecraft.getInstance().getConnection() != null) ClientPlayNetworking.send(new Cast(b)); }
        catch (Throwable e) { MusicPlayerMod.LOGGER.debug("Lunify cast: send failed", e); }
    }

    /**
     * Silently does nothing without a connection or during a replay. Failures are logged at debug
     * level, never thrown.
     */
    public static void send(JsonObject o) {
        try {
            if (Minecraft.getInstance().getConnection() == null) return;
            // nothing goes to the server while a replay plays
            if (Replay.active()) return;
            ClientPlayNetworking.send(new Raw(o.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            MusicPlayerMod.LOGGER.debug("Lunify radio: send failed", e);
        }
    }

    public record Raw(byte[] data) implements CustomPacketPayload {
        @Override
        public Type<Raw> type() {
            return TYPE;
        }
    }

    /** Cast frame on the channel {@link #CAST_CHANNEL}: radio UUID (16 bytes), frame count byte, audio body. */
    public record Cast(byte[] data) implements CustomPacketPayload {
        @Override
        public Type<Cast> type() {
            return CAST;
        }
    }

    private static final StreamCodec<RegistryFriendlyByteBuf, Raw> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.data()),
            buf -> {
                // There is no length prefix: the payload is every remaining byte.
                byte[] b = new byte[buf.readableBytes()];
                buf.readBytes(b);
                return new Raw(b);
            });
}
