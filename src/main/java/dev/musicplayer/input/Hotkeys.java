package dev.musicplayer.input;

import dev.musicplayer.cinema.Cinematic;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.VolumeRenderer;
import dev.musicplayer.ui.PlayerScreen;
import dev.musicplayer.ui.RadioScreen;
import dev.musicplayer.util.T;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;

/**
 * The mod's key bindings: one {@link KeyMapping} per action, shown in the game's controls
 * and rebindable from the settings screen. The mod's own bindings live in
 * {@link PlayerConfig#keys} and win over the game's options file.
 */
public final class Hotkeys {
    private Hotkeys() {}

    /** Bumped when the defaults change: saved bindings of an older version are dropped. */
    private static final int KEYS_VERSION = 1;
    private static final float VOLUME_STEP = 0.05f;

    /** In the order of the keys page. */
    public enum Action {
        OPEN_PLAYER(77),       // M
        OPEN_RADIO(82),        // R
        PREV(324),             // keypad 4
        NEXT(326),             // keypad 6
        PAUSE(325),            // keypad 5
        VOL_DOWN(333),         // keypad -
        VOL_UP(334),           // keypad +
        CINEMATIC(86);         // V

        final int defaultKey;

        Action(int defaultKey) { this.defaultKey = defaultKey; }

        String id() { return name().toLowerCase(Locale.ROOT); }

        public String label() { return T.get("keys." + id()); }

        /** Playback controls, which only act where a track list is shown. */
        public boolean isTransport() { return this == PREV || this == NEXT || this == PAUSE; }
    }

    private static final Map<Action, KeyMapping> MAPPINGS = new EnumMap<>(Action.class);

    /** At mod init: the bindings, registered with the game. */
    public static void create() {
        for (Action a : Action.values()) {
            MAPPINGS.put(a, KeyBindingHelper.registerKeyBinding(Keys.create("overtone.keys." + a.id(), a.defaultKey)));
        }
    }

    /** Once the game has read its options: the mod's saved bindings win. */
    public static void onClientStarted() {
        PlayerConfig pc = PlayerConfig.get();
        if (pc.keysVersion != KEYS_VERSION) {
            pc.keys.clear();
            pc.keysVersion = KEYS_VERSION;
            pc.save();
        }
        for (Action a : Action.values()) {
            Integer code = pc.keys.get(a.id());
            bind(a, code == null ? a.defaultKey : code);
        }
        KeyMapping.resetMapping();
    }

    /** Each client tick: the actions whose keys were pressed in the world. */
    public static void tick() {
        for (Map.Entry<Action, KeyMapping> e : MAPPINGS.entrySet()) {
            while (e.getValue().consumeClick()) {
                if (!Game.guiOpen()) perform(e.getKey(), null);
            }
        }
    }

    /** The action bound to this key press, or null. */
    public static Action actionFor(KeyInput in) {
        for (Map.Entry<Action, KeyMapping> e : MAPPINGS.entrySet()) {
            if (in.matches(e.getValue())) return e.getKey();
        }
        return null;
    }

    /** Runs an action; {@code from} is the screen it was pressed on, or null in the world. */
    public static void perform(Action a, Screen from) {
        PlayerController ctl = PlayerController.I;
        switch (a) {
            case OPEN_PLAYER -> Game.open(new PlayerScreen(from));
            case OPEN_RADIO -> Game.open(new RadioScreen(from));
            case PREV -> ctl.prev();
            case NEXT -> ctl.next();
            case PAUSE -> ctl.togglePause();
            case VOL_DOWN, VOL_UP -> {
                ctl.changeVolume(a == Action.VOL_UP ? VOLUME_STEP : -VOLUME_STEP);
                VolumeRenderer.poke();
            }
            case CINEMATIC -> Cinematic.toggle();
        }
    }

    /** The bound key's name as the game shows it. */
    public static String keyName(Action a) {
        KeyMapping km = MAPPINGS.get(a);
        return km == null ? "" : km.getTranslatedKeyMessage().getString();
    }

    public static boolean isDefault(Action a) {
        KeyMapping km = MAPPINGS.get(a);
        return km == null || km.isDefault();
    }

    /** Rebinds an action; -1 unbinds it. Saved at once. */
    public static void setKey(Action a, int glfwKey) {
        bind(a, glfwKey);
        KeyMapping.resetMapping();
        PlayerConfig pc = PlayerConfig.get();
        pc.keys.put(a.id(), glfwKey);
        pc.keysVersion = KEYS_VERSION;
        pc.save();
    }

    /** Every action back to its default key. */
    public static void resetAll() {
        for (Action a : Action.values()) bind(a, a.defaultKey);
        KeyMapping.resetMapping();
        PlayerConfig pc = PlayerConfig.get();
        pc.keys.clear();
        pc.save();
    }

    private static void bind(Action a, int glfwKey) {
        KeyMapping km = MAPPINGS.get(a);
        if (km != null) km.setKey(Keys.key(glfwKey));
    }
}
