package net.minecraft.client.multiplayer;

// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.network.Connection;

/** The client side of a server connection. */
public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public void sendCommand(String command) { connection.command(command); }
}
