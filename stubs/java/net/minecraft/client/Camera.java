package net.minecraft.client;

// Stand-in for net.minecraft.client.Camera (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.phys.Vec3;

/** The camera; it sits at the player's eyes. */
public class Camera {
    public Vec3 position() {
        var p = Minecraft.getInstance().player;
        return p == null ? Vec3.ZERO : p.getEyePosition(1f);
    }
}
