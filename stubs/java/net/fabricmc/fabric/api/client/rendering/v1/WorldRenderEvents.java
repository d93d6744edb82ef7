package net.fabricmc.fabric.api.client.rendering.v1;

// Stand-in for Fabric API WorldRenderEvents (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public interface AfterEntities { void afterEntities(WorldRenderContext context); }

    public static final Event<AfterEntities> AFTER_ENTITIES =
            new Event<>(ls -> c -> ls.forEach(l -> l.afterEntities(c)));
}
