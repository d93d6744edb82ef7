package net.minecraft.client.multiplayer.resolver;

// Stand-in for net.minecraft.client.multiplayer.resolver.ServerAddress (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** host[:port], port 25565 by default. */
public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String s) {
        int i = s.lastIndexOf(':');
        if (i > 0 && s.indexOf(':') == i) {
            try {
                return new ServerAddress(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
            } catch (NumberFormatException ignored) { }
        }
        return new ServerAddress(s, 25565);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
}
