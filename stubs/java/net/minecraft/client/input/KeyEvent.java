package net.minecraft.client.input;

// Stand-in for net.minecraft.client.input.KeyEvent (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A key press: GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
