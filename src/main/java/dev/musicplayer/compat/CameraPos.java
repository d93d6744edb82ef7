/*
 * Looks up the main camera's world position from the client's game renderer through one static
 * call.
 */
package dev.musicplayer.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

/** Reads the main camera's position. */
public final class CameraPos {
    private CameraPos() {}

    public static Vec3 get() {
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        // A null renderer yields null, so callers must check the result before using it.
        if (renderer == null) return null;
        return renderer.getMainCamera().position();
    }
}
