package net.minecraft.network.protocol.common.custom;

// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.resources.Identifier;

/** A mod's own packet on a named channel. */
public interface CustomPacketPayload {
    record Type<T extends CustomPacketPayload>(Identifier id) {}

    Type<? extends CustomPacketPayload> type();
}
