package net.minecraft;

// Stand-in for net.minecraft.ChatFormatting (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public enum ChatFormatting {
    GRAY(0xAAAAAA), LIGHT_PURPLE(0xFF55FF), WHITE(0xFFFFFF);

    public final int color;

    ChatFormatting(int color) { this.color = color; }
}
