package net.minecraft.client.input;

// Stand-in for net.minecraft.client.input.MouseButtonEvent (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A mouse button event at GUI coordinates. */
public record MouseButtonEvent(double x, double y, int button) {
}
