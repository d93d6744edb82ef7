package net.minecraft.client.renderer;

// Stand-in for net.minecraft.client.renderer.RenderPipelines (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    private RenderPipelines() {}

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
}
