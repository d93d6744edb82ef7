package dev.musicplayer.hud;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.config.HudConfig;
import dev.musicplayer.ui.HudConfigScreen;

/**
 * Composes every HUD element with the right cinematic awareness — the single
 * place where the Cinematic system and the individual renderers meet.
 */
public final class HudLayers {
    private HudLayers() {
    }

    public static void render(Canvas c) {
        Cinematic.drawBars(c);

        // Skip the HUD while the HUD editor screen is open.
        if (HudConfigScreen.OPEN && Game.guiOpen()) return;

        HudConfig cfg = HudConfig.get();
        float hidden = Cinematic.hudHidden();

        // Widget and volume fade out as cinema mode hides the HUD.
        c.setAlpha(1f - hidden);
        WidgetRenderer.render(c, false);
        VolumeRenderer.render(c, false);

        // Keep-music-HUD: lyrics and visualizer stay fully visible during cinema mode.
        c.setAlpha(cfg.cineKeepMusicHud ? 1f : 1f - hidden);
        LyricsRenderer.render(c, false);
        VisualizerRenderer.render(c, false);
        c.setAlpha(1f); // restore full alpha for whatever draws next
    }
}
