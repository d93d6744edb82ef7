package net.minecraft.client.renderer;

// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders a frame: the camera's set-up and field of view in the world, then the world, GUI and screen. */
public class GameRenderer {
    private static final float FOV = 70f;

    private final Camera camera = new Camera();
    private final GameRenderState state = new GameRenderState();
    private float lastFov = FOV;

    public Camera getMainCamera() { return camera; }
    public GameRenderState gameRenderState() { return state; }
    /** The field of view of the last frame drawn in the world. */
    public float lastFov() { return lastFov; }

    public void render(DeltaTracker delta, boolean advance) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            float partial = delta.getGameTimeDeltaPartialTick(true);
            CameraType type = mc.options.getCameraType();
            camera.setup(mc.level, mc.player, type != CameraType.FIRST_PERSON, type == CameraType.THIRD_PERSON_FRONT, partial);
            lastFov = getFov(camera, partial, true);
            CameraRenderState cs = state.levelRenderState.cameraRenderState;
            cs.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(lastFov),
                    mc.getWindow().getWidth() / (float) mc.getWindow().getHeight(), 0.05f, 1024f);
            cs.viewRotationMatrix = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        }
        mc.drawFrame(delta);
    }

    private float getFov(Camera camera, float partialTick, boolean useFovSetting) { return FOV; }

    /** The stand-in player is never hurt and does not walk: neither tilts the view. */
    private void bobHurt(CameraRenderState camera, PoseStack pose) { }

    private void bobView(CameraRenderState camera, PoseStack pose) { }
}
