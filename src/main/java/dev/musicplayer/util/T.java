package dev.musicplayer.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Translation helper for {@code overtone.*} keys.
 *
 * <p>Lookups whose arguments are only strings and numbers are cached; any
 * other argument resolves live every time. Switching language clears the
 * whole cache.
 */
public final class T {
    private T() {}

    /** Hard ceiling on cached formats; past it the map simply restarts. */
    private static final int MAX_CACHED = 1024;
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static Language cachedFor;

    /** The literal translation in the UI language. */
    public static String get(String key, Object... args) {
        Language now = Language.getInstance();
        if (now != cachedFor || CACHE.size() > MAX_CACHED) {
            CACHE.clear();
            cachedFor = now;
        }
        String id = key;
        for (Object a : args) {
            if (!(a instanceof String) && !(a instanceof Number)) {
                id = null;
                break;
            }
            id += "\0" + a;
        }
        if (id == null) {
            return Component.translatable("overtone." + key, args).getString();
        }
        return CACHE.computeIfAbsent(id, k -> Component.translatable("overtone." + key, args).getString());
    }

    /** The raw translatable component. */
    public static Component component(String key, Object... args) {
        return Component.translatable("overtone." + key, args);
    }

    /**
     * A track count with its one/few/many form picked by the last two
     * digits, under the {@code overtone.local.count.} keys.
     */
    public static String tracks(int n) {
        int m100 = n % 100;
        int m10 = n % 10;
        String form = m100 >= 11 && m100 <= 14 ? "many"
                : m10 == 1 ? "one" : m10 >= 2 && m10 <= 4 ? "few" : "many";
        return get("local.count." + form, n);
    }
}
