package net.fabricmc.fabric.api.client.event.lifecycle.v1;

// Stand-in for Fabric API ClientLifecycleEvents (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    public interface ClientStarted { void onClientStarted(Minecraft client); }

    public static final Event<ClientStarted> CLIENT_STARTED =
            new Event<>(ls -> mc -> ls.forEach(l -> l.onClientStarted(mc)));
}
