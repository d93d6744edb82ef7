package net.minecraft.client.renderer.state.level;

// Stand-in for net.minecraft.client.renderer.state.level.CameraRenderState (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import org.joml.Matrix4f;

/** The camera's matrices for the frame being drawn. */
public class CameraRenderState {
    public Matrix4f projectionMatrix = new Matrix4f();
    public Matrix4f viewRotationMatrix = new Matrix4f();
}
