package dev.musicplayer.compat;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

/** Reads the main camera's position, finding the camera getter on {@link GameRenderer}
 *  by reflection so either of its method names works. */
public final class CameraPos {
    private CameraPos() {}

    private static Method cameraMethod; // a no-arg GameRenderer method returning the Camera
    private static boolean resolved;

    public static Vec3 get() {
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        if (renderer == null) return null;
        try {
            if (!resolved) {
                resolved = true;
                // Prefer the known getter names, then fall back to any no-arg Camera getter.
                for (Method m : GameRenderer.class.getMethods()) {
                    if (m.getParameterCount() == 0
                            && Camera.class.isAssignableFrom(m.getReturnType())
                            && (m.getName().equals("getMainCamera") || m.getName().equals("mainCamera"))) {
                        cameraMethod = m;
                        break;
                    }
                }
                if (cameraMethod == null) {
                    for (Method m : GameRenderer.class.getMethods()) {
                        if (m.getParameterCount() == 0
                                && Camera.class.isAssignableFrom(m.getReturnType())) {
                            cameraMethod = m;
                            break;
                        }
                    }
                }
            }
            if (cameraMethod == null) return null;
            Camera cam = (Camera) cameraMethod.invoke(renderer);
            return cam.position();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
