package net.minecraft.client.gui;

// Stand-in for net.minecraft.client.gui.Gui (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

/** The game's GUI: the open screen, the HUD and chat. */
public class Gui {
    public final Hud hud = new Hud();
    private final ChatListener chat = new ChatListener();
    private Screen screen;

    public Screen screen() { return screen; }

    public ChatListener chatListener() { return chat; }

    /** Draws the HUD each frame; Fabric's HUD callback runs only while the HUD is shown. */
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!hud.isHidden()) net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT.invoker().onHudRender(g, delta);
    }

    /** Closes the open screen ({@code removed}) and opens {@code next}: {@code init} at the GUI size, then {@code added}. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            Minecraft mc = Minecraft.getInstance();
            next.added();
            next.init(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
    }
}
