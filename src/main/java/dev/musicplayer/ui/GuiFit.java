package dev.musicplayer.ui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Lowers the GUI scale while a big window is open, so it fits the game window; the
 * user's scale comes back when the window closes.
 */
final class GuiFit {
    private GuiFit() {}

    /** The user's GUI scale while a fit is in force, else 0. */
    private static int saved;

    /** Call in {@code init} before reading {@code width}/{@code height}. */
    static void fit(Screen s, int needW, int needH) {
        Window w = Minecraft.getInstance().getWindow();
        if (saved == 0) saved = w.getGuiScale();
        int scale = saved;
        while (scale > 1 && (w.getWidth() / scale < needW || w.getHeight() / scale < needH)) scale--;
        if (scale != w.getGuiScale()) w.setGuiScale(scale);
        s.width = w.getGuiScaledWidth();
        s.height = w.getGuiScaledHeight();
    }

    /** Puts the user's scale back. */
    static void restore() {
        if (saved == 0) return;
        Minecraft.getInstance().getWindow().setGuiScale(saved);
        saved = 0;
    }
}
