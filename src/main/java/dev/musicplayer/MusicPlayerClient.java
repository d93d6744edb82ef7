/*
 * Wires the mod into the Fabric client. onInitializeClient first initializes MusicPlayerMod with
 * the config and game directories and registers RadioNet. It then subscribes lifecycle, tick, HUD,
 * screen and world-render callbacks that forward to MusicPlayerMod, MenuIntegration and the HUD
 * renderers. hud is public and static so it can be called outside the HUD callback as well,
 * drawing the HUD layers and then the screen-space world text for one frame.
 */
package dev.musicplayer;

import dev.musicplayer.compat.CanvasImpl;
import dev.musicplayer.compat.ScreenWorldText;
import dev.musicplayer.compat.ShaderCompat;
import dev.musicplayer.compat.WorldTextImpl;
import dev.musicplayer.hud.HudLayers;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.lunify.RadioNet;
import dev.musicplayer.ui.MenuIntegration;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

/** The Fabric client entrypoint: starts the mod and joins it to the game's events. */
public final class MusicPlayerClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        // Init runs before any callback is registered, so every later event sees an initialized
        // mod.
        MusicPlayerMod.init(loader.getConfigDir(), loader.getGameDir());
        RadioNet.register();
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> MusicPlayerMod.onClientStarted());
        ClientTickEvents.END_CLIENT_TICK.register(mc -> MusicPlayerMod.onClientTick());
        HudRenderCallback.EVENT.register((g, delta) -> hud(g));
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Only menu screens get the mod's buttons, and the play button is added only when
            // MenuIntegration returns one.
            if (!MenuIntegration.isMenu(screen)) return;
            Screens.getButtons(screen).add(MenuIntegration.button(screen));
            Button play = MenuIntegration.playButton(screen);
            if (play != null) Screens.getButtons(screen).add(play);
        });
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // Nothing is drawn into the world in ShaderCompat's screen-text mode or during a
            // shadow pass; otherwise each frame gets a fresh WorldTextImpl over that frame's
            // command queue.
            if (ShaderCompat.screenText() || ShaderCompat.shadowPass()) return;
            WorldLyricsRenderer.render(ctx.matrices(), new WorldTextImpl(ctx.commandQueue()));
        });
    }

    /** The mod's HUD over the game's; also drawn while the game's HUD is hidden (GuiMixin). */
    public static void hud(GuiGraphicsExtractor g) {
        // ScreenWorldText draws after the HUD layers, so its text lies over them.
        HudLayers.render(new CanvasImpl(g));
        ScreenWorldText.frame(g);
    }
}
