package dev.musicplayer.compat;

import dev.musicplayer.lunify.Replay;

import java.lang.reflect.Method;

/**
 * Shader pack detection through Iris's public API (looked up by reflection).
 */
public final class ShaderCompat {

    private static boolean looked;
    private static Object api;
    private static Method inUse, shadowPass;

    private ShaderCompat() {
    }

    private static void lookup() {
        if (looked) return;
        looked = true;

        try {
            Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");

            api = c.getMethod("getInstance").invoke(null);
            inUse = c.getMethod("isShaderPackInUse");
            shadowPass = c.getMethod("isRenderingShadowPass");

        } catch (Throwable ignored) {
            api = null;
        }
    }

    public static boolean shadersOn() {
        if (Boolean.getBoolean("lunify.test.screenText")) return true;
        lookup();

        if (api == null) return false;

        try {
            return (Boolean) inUse.invoke(api);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when shaders are on and no export is running.
     */
    public static boolean screenText() {
        return shadersOn() && !Replay.exporting();
    }

    /**
     * Whether Iris is currently rendering a shadow map pass.
     */
    public static boolean shadowPass() {
        lookup();

        if (api == null) return false;

        try {
            return (Boolean) shadowPass.invoke(api);
        } catch (Throwable e) {
            return false;
        }
    }
}
