package net.fabricmc.fabric.api.client.event.lifecycle.v1;

// Stand-in for Fabric API ClientTickEvents (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public interface EndTick { void onEndTick(Minecraft client); }

    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(ls -> mc -> ls.forEach(l -> l.onEndTick(mc)));
}
