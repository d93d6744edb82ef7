package net.minecraft.client.player;

// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The player of this client. */
public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;
    private Component overlay;

    public LocalPlayer(Level level, ClientPacketListener connection) {
        this.level = level;
        this.connection = connection;
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
        overlay = message;
        System.out.println("[overlay] " + message.getString());
    }

    public Component overlayMessage() { return overlay; }
}
