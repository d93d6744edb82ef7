package dev.musicplayer.ui;

import dev.musicplayer.compat.Game;
import dev.musicplayer.lunify.LunifyConfig;
import dev.musicplayer.lunify.LunifyServer;
import dev.musicplayer.util.T;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Кнопки мода на vanilla-меню: кнопка плеера в левом верхнем углу и,
 * на главном меню, кнопка входа на Lunify-сервер.
 */
public final class MenuIntegration {

    private MenuIntegration() {}

    private static final int BTN_W = 86, BTN_H = 20, MARGIN = 6;

    /** Где уместна кнопка Lunify: главное меню, пауза, disconnect-экран. */
    public static boolean isMenu(Screen s) {
        return s instanceof TitleScreen || s instanceof PauseScreen
                || s instanceof DisconnectedScreen;
    }

    /** Кнопка «☾ Lunify» в верхнем-левом углу, открывает плеер поверх текущего экрана. */
    public static Button button(Screen screen) {
        return Button.builder(Component.literal("☾ Lunify"),
                        b -> Game.open(new PlayerScreen(screen)))
                .bounds(MARGIN, MARGIN, BTN_W, BTN_H).build();
    }

    /** Кнопка входа на Lunify-сервер — только на главном меню и если она включена в настройках. */
    public static Button playButton(Screen screen) {
        if (screen instanceof TitleScreen && LunifyConfig.get().playButton) {
            return Button.builder(Component.literal(T.get("radio.play_lunify")),
                            b -> LunifyServer.join(screen))
                    .bounds(MARGIN, MARGIN + BTN_H + 4, 120, BTN_H).build();
        }
        return null;
    }
}
