package dev.musicplayer.audio;

import dev.musicplayer.config.PlayerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

/** Convenience for tracking Minecraft's own music/master volume. */
public final class GameVolume {
    private GameVolume() {}

    /** 0..1 factor from the configured game-volume tracking + inactivity duck. */
    public static float factor() {
        PlayerConfig pc = PlayerConfig.get();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return 1f;
        if (pc.duckWhenInactive && (!mc.isWindowActive() || mc.isPaused())) return 0f;
        if (!pc.useGameVolume || mc.options == null) return 1f;
        return mc.options.getSoundSourceVolume(SoundSource.MASTER)
                * mc.options.getSoundSourceVolume(SoundSource.MUSIC);
    }
}
