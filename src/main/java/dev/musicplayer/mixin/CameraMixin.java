/*
 * Runs at the end of Camera.setup, so the position and rotation from Cinematic.frame replace the
 * pose the game just computed for this frame. When Cinematic.frame returns null, the game's pose
 * is left as it is.
 */
package dev.musicplayer.mixin;

import dev.musicplayer.cinema.Cinematic;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The cinematic camera takes over the camera's pose once the game has set it up. */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setPosition(Vec3 pos);

    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void lunify$cinematic(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity,
                                  boolean detached, boolean mirrored, float partialTick, CallbackInfo ci) {
        // Given the same partialTick that setup received for this frame.
        Cinematic.View v = Cinematic.frame(partialTick);
        if (v == null) return;
        setPosition(v.pos());
        setRotation(v.yaw(), v.pitch());
    }
}
