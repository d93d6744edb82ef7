package net.minecraft.client.gui;

// Stand-in for net.minecraft.client.gui.Hud (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The in-game HUD; F1 hides it. */
public class Hud {
    private boolean hidden;

    public boolean isHidden() { return hidden; }

    public void toggle() { hidden = !hidden; }
}
