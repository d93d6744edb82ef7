package net.minecraft.client.multiplayer.chat;

// Stand-in for net.minecraft.client.multiplayer.chat.ChatListener (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Receives chat and system messages; the stand-in keeps them in order. */
public class ChatListener {
    private final List<Component> messages = new ArrayList<>();

    public synchronized void handleSystemMessage(Component message, boolean overlay) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public synchronized List<Component> messages() { return new ArrayList<>(messages); }
}
