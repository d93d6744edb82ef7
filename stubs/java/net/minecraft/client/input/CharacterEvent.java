package net.minecraft.client.input;

// Stand-in for net.minecraft.client.input.CharacterEvent (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
