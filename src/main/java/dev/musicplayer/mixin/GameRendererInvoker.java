package dev.musicplayer.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The view-bobbing transforms of the game renderer, for lyrics drawn in screen space. */
@Mixin(GameRenderer.class)
public interface GameRendererInvoker {
    @Invoker("bobHurt")
    void lunify$bobHurt(CameraRenderState camera, PoseStack pose);

    @Invoker("bobView")
    void lunify$bobView(CameraRenderState camera, PoseStack pose);
}
