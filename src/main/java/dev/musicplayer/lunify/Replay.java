package dev.musicplayer.lunify;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

/**
 * Detects Flashback replays through reflection (no compile dependency) and supplies the replay clock.
 */
public final class Replay {

    private Replay() {}

    private static boolean looked;
    private static Method isInReplay;
    private static Method isExporting;

    /** Is Flashback playing a replay? */
    public static boolean active() {
        if (!looked) {
            looked = true;
            try {
                Class<?> fb = Class.forName("com.moulberry.flashback.Flashback");
                isInReplay = fb.getMethod("isInReplay");
                isExporting = fb.getMethod("isExporting");
            } catch (Throwable ignored) {
                isInReplay = null;
            }
        }
        if (isInReplay == null) return false;
        try {
            return (boolean) isInReplay.invoke(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Game time in milliseconds during a replay, wall clock otherwise.
     */
    public static long clock() {
        if (active()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) return mc.level.getGameTime() * 50L;
        }
        return System.currentTimeMillis();
    }

    /** Is Flashback exporting a recording? */
    public static boolean exporting() {
        active();
        if (isExporting == null) return false;
        try {
            return (boolean) isExporting.invoke(null);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
