package net.fabricmc.fabric.api.client.rendering.v1;

// Stand-in for Fabric API HudRenderCallback (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Called after the vanilla HUD is drawn (not while it is hidden). */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (g, d) -> ls.forEach(l -> l.onHudRender(g, d)));

    void onHudRender(GuiGraphicsExtractor graphics, DeltaTracker delta);
}
