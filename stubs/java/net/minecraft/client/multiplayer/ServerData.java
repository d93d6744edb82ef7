package net.minecraft.client.multiplayer;

// Stand-in for net.minecraft.client.multiplayer.ServerData (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A server entry: name and address. */
public class ServerData {
    public enum Type { LAN, REALM, OTHER }

    public String name;
    public String ip;
    public final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }
}
