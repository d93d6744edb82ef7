package net.minecraft.client.gui.screens;

// Stand-in for net.minecraft.client.gui.screens.DisconnectedScreen (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.network.chat.Component;

/** Shown after a connection ends; closing it returns to {@code parent}. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public Component reason() { return reason; }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
}
