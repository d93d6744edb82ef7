package net.minecraft.client.gui.screens;

// Stand-in for net.minecraft.client.gui.screens.ConnectScreen (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Connects to a server. */
public class ConnectScreen {
    private ConnectScreen() {}

    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transfer) {
        mc.connect(parent, address, data);
    }
}
