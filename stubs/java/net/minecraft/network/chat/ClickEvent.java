package net.minecraft.network.chat;

// Stand-in for net.minecraft.network.chat.ClickEvent (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.net.URI;

/** What clicking a piece of chat does. */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}
}
