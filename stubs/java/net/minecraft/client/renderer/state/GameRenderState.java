package net.minecraft.client.renderer.state;

// Stand-in for net.minecraft.client.renderer.state.GameRenderState (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
