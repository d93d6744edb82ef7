package net.minecraft.client.gui.screens;

// Stand-in for net.minecraft.client.gui.screens.PauseScreen (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.network.chat.Component;

/** The in-game menu. */
public class PauseScreen extends Screen {
    public PauseScreen(boolean showMenu) { super(Component.literal("Game Menu")); }
}
