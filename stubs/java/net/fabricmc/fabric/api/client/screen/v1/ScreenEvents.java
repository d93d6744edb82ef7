package net.fabricmc.fabric.api.client.screen.v1;

// Stand-in for Fabric API ScreenEvents (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {}

    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int width, int height); }

    /** After a screen's {@code init}, on open and on resize. */
    public static final Event<AfterInit> AFTER_INIT =
            new Event<>(ls -> (mc, s, w, h) -> ls.forEach(l -> l.afterInit(mc, s, w, h)));
}
