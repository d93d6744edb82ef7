package net.minecraft.client.renderer;

// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final GameRenderState state = new GameRenderState();

    public Camera getMainCamera() { return camera; }
    public GameRenderState gameRenderState() { return state; }
}
