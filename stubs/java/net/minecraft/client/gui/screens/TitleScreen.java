package net.minecraft.client.gui.screens;

// Stand-in for net.minecraft.client.gui.screens.TitleScreen (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
