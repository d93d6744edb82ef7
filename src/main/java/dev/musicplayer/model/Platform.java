package dev.musicplayer.model;

import dev.musicplayer.util.T;

/** A music source, in the order the player's picker shows its cards. */
public enum Platform {
    LUNIFY("lunify", false),
    YANDEX("yandex", true),
    SOUNDCLOUD("soundcloud", false),
    LOCAL("local", false),
    SPOTIFY("spotify", true);

    /** Stable id, saved in configs and used as {@link Track#provider()}. */
    public final String id;
    /** Whether the platform is unusable before signing in. */
    public final boolean needsLogin;

    Platform(String id, boolean needsLogin) {
        this.id = id;
        this.needsLogin = needsLogin;
    }

    /** Display name in the UI language. */
    public String title() {
        return T.get("platform." + id);
    }

    /** The platform with this id, or Yandex for an unknown or null one. */
    public static Platform byId(String id) {
        Platform p = byIdOrNull(id);
        return p == null ? YANDEX : p;
    }

    /** The platform with this id, or null. */
    public static Platform byIdOrNull(String id) {
        for (Platform p : values()) if (p.id.equals(id)) return p;
        return null;
    }
}
