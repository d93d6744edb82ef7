package net.fabricmc.fabric.api.client.rendering.v1;

// Stand-in for Fabric API WorldRenderContext (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** What a world render listener draws with. */
public interface WorldRenderContext {
    PoseStack matrices();

    SubmitNodeCollector commandQueue();
}
