package dev.musicplayer.lunify;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** The built-in server and a way to join it. */
public final class LunifyServer {
    public static final String NAME = "Lunify", ADDRESS = "play.musichub.example";

    private LunifyServer() {}

    /** Opens Minecraft's normal connection screen. */
    public static void join(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) return; // already in — don't rip out the active connection
        ConnectScreen.startConnecting(parent, mc,
                ServerAddress.parseString(ADDRESS),
                new ServerData(NAME, ADDRESS, ServerData.Type.OTHER), false, null);
    }
}
