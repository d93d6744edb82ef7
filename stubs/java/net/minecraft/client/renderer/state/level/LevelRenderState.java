package net.minecraft.client.renderer.state.level;

// Stand-in for net.minecraft.client.renderer.state.level.LevelRenderState (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
