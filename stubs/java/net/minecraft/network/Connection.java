package net.minecraft.network;

// Stand-in for net.minecraft.network.Connection (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.resources.Identifier;

/** The link to a server: custom payloads go out as channel + bytes. */
public interface Connection {
    void send(Identifier channel, byte[] data);

    /** A chat command typed by the player. */
    default void command(String command) { }

    default void close() { }
}
