/*
 * Hooks the game renderer twice. At the head of render, MusicTint.frame runs once per rendered
 * frame before drawing starts. At the return of getFov, the game's field of view is replaced.
 */
package dev.musicplayer.mixin;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.lunify.MusicTint;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Each frame drives the bass pulse; the field of view takes the cinematic offset and the pulse. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void lunify$frame(DeltaTracker delta, boolean advance, CallbackInfo ci) {
        MusicTint.frame();
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void lunify$fov(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
        // Cinematic.fov adjusts the game's value first and MusicTint.fov works on that result, so
        // the pulse is applied on top of any cinematic offset.
        cir.setReturnValue(MusicTint.fov(Cinematic.fov(cir.getReturnValue())));
    }
}
