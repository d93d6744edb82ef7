package dev.musicplayer.mixin;

import dev.musicplayer.MusicPlayerClient;
import dev.musicplayer.compat.Game;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The HUD callback does not run while the game's HUD is hidden; the mod's HUD (letterbox) still draws then. */
@Mixin(Gui.class)
public abstract class GuiMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void lunify$hiddenHud(GuiGraphicsExtractor g, DeltaTracker delta, CallbackInfo ci) {
        if (Game.hudHidden()) MusicPlayerClient.hud(g);
    }
}
