package net.minecraft.client;

// Stand-in for net.minecraft.client.KeyboardHandler (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** Keyboard and clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String s) { clipboard = s; }
    public String getClipboard() { return clipboard; }
}
