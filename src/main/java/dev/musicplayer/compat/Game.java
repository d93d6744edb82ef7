package dev.musicplayer.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;

/**
 * The client's GUI lifecycle — the current screen, whether a menu is up,
 * opening screens, HUD visibility, and whether the Tab list is held.
 */
public final class Game {
    private Game() {}

    /** The open GUI, or {@code null} when no screen is up. */
    public static Screen screen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gui.screen();
    }

    /** Whether any screen is open. */
    public static boolean guiOpen() {
        return screen() != null;
    }

    /** Whether the player HUD is presently hidden. */
    public static boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    /** Shows/hides the whole player HUD, toggling only when it differs from {@code hidden}. */
    public static void setHudHidden(boolean hidden) {
        Hud hud = Minecraft.getInstance().gui.hud;
        if (hud.isHidden() != hidden) hud.toggle();
    }

    /** Whether the player-list (Tab) key is held. */
    public static boolean playerListHeld() {
        return Minecraft.getInstance().options.keyPlayerList.isDown();
    }

    /** Open {@code screen}, closing whatever is up. */
    public static void open(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(screen);
    }
}
